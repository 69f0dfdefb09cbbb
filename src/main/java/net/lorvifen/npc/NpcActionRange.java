/*
 * Static helpers that put NPC action targets through one range test and start NpcActionNavigation
 * movement. allows combines the access broker, build height, world border and a distance limit
 * taken from the global store. Each navigation entry point clears deferred and rejects unloaded or
 * disallowed targets before delegating; the exact variants also stop current navigation when they
 * reject. An entity whose navigation is not NpcActionNavigation always gets false.
 */
package net.lorvifen.npc;

import net.lorvifen.npc.core.NpcTravelPolicy;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

/**
 * Range checks and navigation helpers shared by NPC actions; access itself is
 * checked through NpcWorldAccessBroker.
 */
public final class NpcActionRange {
    public static boolean deferred(final LorvifenNpcEntity npc) {
        return npc.getNavigation() instanceof NpcActionNavigation navigation
                && navigation.deferred();
    }

    /** Retries on the next tick when path planning was deferred, otherwise after the usual delay. */
    public static int retryTicks(final LorvifenNpcEntity npc, final int normalTicks) {
        // One tick after a budget deferral, so the NPC does not wait out a full delay for a
        // refusal.
        return deferred(npc) ? 1 : normalTicks;
    }

    public static int maximum(final LorvifenNpcEntity npc) {
        // Without a server the limit is 64 blocks; otherwise the stored action distance applies.
        return npc.level().getServer() == null
                ? 64
                : NpcGlobalStore.get(npc.level().getServer()).actionDistance;
    }

    public static boolean allows(final LorvifenNpcEntity npc, final BlockPos position) {
        int maximum = maximum(npc);
        // Distance is measured to the block's bottom center and compared squared. A limit of 64
        // allows a squared distance up to 4096.
        return NpcWorldAccessBroker.allows(npc, position)
                && !npc.level().isOutsideBuildHeight(position)
                && npc.level().getWorldBorder().isWithinBounds(position)
                && npc.distanceToSqr(
                position.getX() + 0.5D,
                position.getY(),
                position.getZ() + 0.5D) <= (double) maximum * maximum;
    }

    public static boolean route(
            final LorvifenNpcEntity npc, final BlockPos start, final BlockPos destination) {
        int maximum = maximum(npc);
        // Both ends must pass allows, and the ends must also lie within the limit of each other.
        return allows(npc, start)
                && allows(npc, destination)
                && start.distSqr(destination) <= (double) maximum * maximum;
    }

    public static boolean navigate(
            final LorvifenNpcEntity npc, final BlockPos destination, final double speed) {
        return navigate(npc, destination, speed, 1);
    }

    public static boolean arrived(final LorvifenNpcEntity npc, final BlockPos destination) {
        return NpcTravelPolicy.arrived(
                npc.getX(), npc.getY(), npc.getZ(),
                destination.getX(), destination.getY(), destination.getZ());
    }

    static boolean navigateMiningStand(final LorvifenNpcEntity npc, final BlockPos destination, final double speed) {
        if (!(npc.getNavigation() instanceof NpcActionNavigation nav)) return false;
        nav.clearDeferred();
        if (!npc.level().hasChunkAt(destination) || !allows(npc, destination)) {
            nav.stop();
            return false;
        }
        return nav.navigateMiningStand(destination, speed);
    }

    /** Reuses exact Minecraft pathfinding when its terminal cell is valid. */
    public static boolean navigateExact(
            final LorvifenNpcEntity npc, final BlockPos destination, final double speed) {
        return navigateExact(npc, destination, speed, false);
    }

    static boolean navigateScheduled(
            final LorvifenNpcEntity npc, final BlockPos destination, final double speed) {
        return navigateExact(npc, destination, speed, true);
    }

    private static boolean navigateExact(
            final LorvifenNpcEntity npc, final BlockPos destination, final double speed,
            final boolean scheduled) {
        if (!(npc.getNavigation() instanceof NpcActionNavigation nav)) return false;
        nav.clearDeferred();
        if (!npc.level().hasChunkAt(destination) || !allows(npc, destination)) {
            nav.stop();
            return false;
        }
        return scheduled ? nav.navigateScheduled(destination, speed)
                : nav.navigateExact(destination, speed);
    }

    private static boolean navigate(
            final LorvifenNpcEntity npc, final BlockPos destination, final double speed,
            final int accuracy) {
        if (!(npc.getNavigation() instanceof NpcActionNavigation nav)) return false;
        nav.clearDeferred();
        // Drops exact mode so tick and stuck detection treat this as an ordinary path.
        nav.releaseExact();
        if (!(npc.level() instanceof ServerLevel level)
                || !allows(npc, destination)
                || !level.hasChunkAt(destination)) return false;
        // Path to a loaded waypoint at most 12 blocks away in the target's direction.
        Vec3 direction = Vec3.atBottomCenterOf(destination).subtract(npc.position());
        // 144 is 12 squared. A destination 30 blocks east becomes a waypoint 12 blocks east;
        // nearer ones are used as they are.
        if (direction.lengthSqr() > 144.0) direction = direction.normalize().scale(12.0);
        var waypoint = BlockPos.containing(npc.position().add(direction));
        if (!level.hasChunkAt(waypoint)) return false;
        var path = nav.actionPathInLoadedRegion(waypoint, accuracy);
        return path != null && nav.moveTo(path, speed);
    }
}
