/*
 * Identity mapping of block-entity ids, applied before the create: prefix test in kinetic
 * admission.
 */
package net.lorvifen.npc;

final class NpcCreateKineticIds {
    static String canonical(String id) { return id; }

    private NpcCreateKineticIds() {}
}
