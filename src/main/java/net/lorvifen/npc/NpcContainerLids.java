/*
 * Keeps time-limited leases that let cooking NPCs hold chests and barrels open. open records a
 * lease at the position, and for a double chest also at the connected half, then has each block
 * entity recheck its open state. count drops leases that are no longer active and returns how many
 * remain at a position; has checks one NPC's lease. Levels are weak keys and NPCs are held by weak
 * references, so the registry holds neither alive.
 */
package net.lorvifen.npc;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.entity.BarrelBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;

public final class NpcContainerLids {
    /**
     * A lease stores the owning NPC, the game tick at which it expires, and the contact position
     * the NPC must stay close to. For a double chest the contact is the half that was opened.
     */
    private record Lease(WeakReference<LorvifenNpcEntity> owner, long until, BlockPos contact) {}
    private static final Map<Level, Map<BlockPos, Map<UUID, Lease>>> OPEN = new WeakHashMap<>();

    /**
     * Returns false off the server, when the NPC is not close enough, or when a chest yields no
     * container. Other blocks that are neither chest nor barrel return true without a lease.
     */
    static boolean open(LorvifenNpcEntity npc, BlockPos pos, int ticks) {
        if (!(npc.level() instanceof ServerLevel level) || !NpcCookingContact.close(npc, pos)) return false;
        BlockState state = level.getBlockState(pos);
        if (state.getBlock() instanceof net.minecraft.world.level.block.ChestBlock c
                && net.minecraft.world.level.block.ChestBlock.getContainer(c, state, level, pos, false) == null) return false;
        BlockEntity entity = level.getBlockEntity(pos);
        if (!(entity instanceof ChestBlockEntity) && !(entity instanceof BarrelBlockEntity)) return true;
        touch(npc, pos, ticks, pos);
        // The connected half of a double chest gets its own lease with the same contact, so both
        // halves report the NPC.
        if (entity instanceof ChestBlockEntity && state.hasProperty(ChestBlock.TYPE)
                && state.getValue(ChestBlock.TYPE) != ChestType.SINGLE) {
            BlockPos other = pos.relative(ChestBlock.getConnectedDirection(state));
            if (level.hasChunkAt(other) && level.getBlockEntity(other) instanceof ChestBlockEntity) {
                touch(npc, other, ticks, pos);
            }
        }
        // Both halves are refreshed only after their leases are stored.
        refresh(level, pos);
        if (entity instanceof ChestBlockEntity && state.hasProperty(ChestBlock.TYPE)
                && state.getValue(ChestBlock.TYPE) != ChestType.SINGLE) {
            refresh(level, pos.relative(ChestBlock.getConnectedDirection(state)));
        }
        return true;
    }

    /**
     * A lease lasts at least 20 ticks, and a new one from the same NPC replaces the old one at
     * that position. For example, ticks 5 at game time 1000 gives until 1020.
     */
    private static void touch(LorvifenNpcEntity npc, BlockPos pos, int ticks, BlockPos contact) {
        OPEN.computeIfAbsent(npc.level(), k -> new java.util.HashMap<>())
                .computeIfAbsent(pos.immutable(), k -> new java.util.HashMap<>())
                .put(npc.getUUID(), new Lease(new WeakReference<>(npc),
                        npc.level().getGameTime() + Math.max(20, ticks), contact.immutable()));
    }

    private static void refresh(ServerLevel level, BlockPos pos) {
        BlockEntity be = level.getBlockEntity(pos);
        if (be instanceof ChestBlockEntity chest) chest.recheckOpen();
        else if (be instanceof BarrelBlockEntity barrel) barrel.recheckOpen();
    }

    /**
     * Every condition must hold. The owner must still be loaded and alive and the lease unexpired.
     * The NPC must own its AI, have no target, not be paused, be scheduled to cook, and still be
     * close to the contact position.
     */
    private static boolean active(Lease lease, Level level, BlockPos pos) {
        LorvifenNpcEntity npc = lease.owner.get();
        return npc != null && !npc.isRemoved() && npc.isAlive() && lease.until > level.getGameTime()
                && npc.ownsAi() && npc.getTarget() == null && !npc.interactionPaused() && npc.dayEntryInternal() != null
                && npc.dayEntryInternal().work == NpcDayCycle.Work.COOK
                && NpcCookingContact.close(npc, lease.contact);
    }

    /**
     * Expired or inactive leases are removed here as a side effect, and a position left with none
     * is dropped from the level map.
     */
    public static int count(Level level, BlockPos pos) {
        Map<BlockPos, Map<UUID, Lease>> world = OPEN.get(level);
        if (world == null) return 0;
        Map<UUID, Lease> leases = world.get(pos);
        if (leases == null) return 0;
        leases.values().removeIf(v -> !active(v, level, pos));
        int count = leases.size();
        if (count == 0) world.remove(pos);
        return count;
    }

    /**
     * Unlike count, this lookup does not prune stale leases.
     */
    public static boolean has(LorvifenNpcEntity npc, BlockPos pos) {
        Map<BlockPos, Map<UUID, Lease>> world = OPEN.get(npc.level());
        if (world == null) return false;
        Map<UUID, Lease> leases = world.get(pos);
        Lease lease = leases == null ? null : leases.get(npc.getUUID());
        return lease != null && active(lease, npc.level(), pos);
    }

    private NpcContainerLids() {}
}
