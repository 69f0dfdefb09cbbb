/*
 * Tracks, per level, which NPC holds each device position and which positions a player recently
 * used by hand. An NPC lease expires three game ticks after its last acquire, so an owner has to
 * re-acquire each tick to keep the device. A manual mark lasts 40 ticks, and manualBusy reports
 * it. Both maps are keyed weakly by level and drop expired entries whenever they are touched.
 */
package net.lorvifen.npc;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.lorvifen.npc.compat.NpcCreateKinetics;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

/** One short live lease per physical device and owner. */
public final class NpcKineticWorkLeases {
    private NpcKineticWorkLeases() {}

    /**
     * until is the last game time the lease still counts.
     */
    private record Lease(UUID owner, long until) {}
    private static final Map<Level, Map<BlockPos, Lease>> LEASES = new WeakHashMap<>();
    private static final Map<Level, Map<BlockPos, Long>> MANUAL = new WeakHashMap<>();

    static boolean acquire(LorvifenNpcEntity npc, BlockPos position) {
        var level = npc.level();
        var devices = LEASES.computeIfAbsent(level, ignored -> new HashMap<>());
        long now = level.getGameTime();
        // A lease taken at tick 100 holds until 103; at tick 104 it is removed and another NPC can
        // take the device.
        devices.entrySet().removeIf(lease -> lease.getValue().until < now);
        Lease lease = devices.get(position);
        // The same owner re-acquiring only pushes the expiry forward.
        if (lease != null && !lease.owner.equals(npc.getUUID())) return false;
        devices.put(position.immutable(), new Lease(npc.getUUID(), now + 3L));
        return true;
    }

    static void release(LorvifenNpcEntity npc) {
        var devices = LEASES.get(npc.level());
        // Drops every position this NPC holds in its current level.
        if (devices != null) devices.entrySet().removeIf(lease -> lease.getValue().owner.equals(npc.getUUID()));
    }

    /** Marks a device as manually used by a player for the next 40 ticks. */
    public static void manual(Level level, BlockPos position) {
        // Positions without a device kind are not marked.
        if (NpcCreateKinetics.kind(level, position) == 0) return;
        var devices = MANUAL.computeIfAbsent(level, ignored -> new HashMap<>());
        long now = level.getGameTime();
        devices.entrySet().removeIf(manual -> manual.getValue() < now);
        devices.put(position.immutable(), now + 40L);
    }

    static boolean manualBusy(Level level, BlockPos position) {
        var devices = MANUAL.get(level);
        if (devices == null) return false;
        long now = level.getGameTime();
        devices.entrySet().removeIf(manual -> manual.getValue() < now);
        return devices.containsKey(position);
    }
}
