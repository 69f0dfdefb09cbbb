/*
 * Pairs an integer time with an integer action.
 */
package net.lorvifen.npc.client;

record Row(int time, int action) {
}
