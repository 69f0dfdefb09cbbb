package net.lorvifen.npc;

/**
 * Platform-specific steps run before an actor snapshot.
 */
final class NpcActorSnapshotPlatform {
    static final String ID = "neoforge/26.3";
    private NpcActorSnapshotPlatform() {}

    static void prepareSnapshot(final LorvifenNpcEntity npc) {
        // Makes sure the persistent data map exists before the snapshot is taken.
        npc.getPersistentData();
    }
}
