/*
 * Helps a custom NPC reach and leave a bed. It finds the bed's head, lists the horizontal
 * neighbours of both bed halves, tests which of them can be stood on, and opens wooden doors when
 * sleepOpenDoors allows. navigate() paths to the nearest standable neighbour, touching() checks
 * that a bed half is close and visible, and wakePosition() picks where to stand on waking. A block
 * in an unloaded chunk counts as unusable and is never read.
 */
package net.lorvifen.npc;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.phys.Vec3;

final class NpcResidenceAccess {
    /**
     * Either half of a bed resolves to the head: the foot steps one block along FACING. The result
     * is null if either chunk is unloaded or either block is not a bed.
     */
    static BlockPos head(LorvifenNpcEntity npc, BlockPos bed) {
        var level = npc.level();
        if (!level.hasChunkAt(bed)) return null;
        var state = level.getBlockState(bed);
        if (!(state.getBlock() instanceof BedBlock)) return null;
        var head = state.getValue(BedBlock.PART) == BedPart.HEAD ? bed : bed.relative(state.getValue(BedBlock.FACING));
        return level.hasChunkAt(head) && level.getBlockState(head).getBlock() instanceof BedBlock ? head : null;
    }

    /**
     * From the head, the foot lies opposite FACING; from the foot, the head lies along FACING. A
     * non-bed block gives an empty list.
     */
    private static List<BlockPos> parts(LorvifenNpcEntity npc, BlockPos bed) {
        var state = npc.level().getBlockState(bed); if (!(state.getBlock() instanceof BedBlock)) return List.of();
        var facing = state.getValue(BedBlock.FACING); return List.of(bed, bed.relative(state.getValue(BedBlock.PART) == BedPart.HEAD ? facing.getOpposite() : facing));
    }

    /**
     * Only neighbours within 2 blocks (squared distance 4) that pass the planning floor test are
     * checked. A closed wooden door there is opened only if its upper half is visible from the
     * NPC's eyes.
     */
    static void approachDoor(LorvifenNpcEntity npc, BlockPos bed) {
        if (!npc.aiSettings().sleepOpenDoors) return;
        for (var pos : neighbors(npc, bed)) {
            if (npc.distanceToSqr(Vec3.atBottomCenterOf(pos)) > 4 || !floor(npc, pos, true)) continue;
            var door = npc.level().getBlockState(pos); if (door.is(BlockTags.WOODEN_DOORS) && door.getBlock() instanceof DoorBlock block && !door.getValue(DoorBlock.OPEN) && NpcBlockWork.visible(npc, pos.above(), npc.getEyePosition())) block.setOpen(npc, npc.level(), door, pos, true);
        }
    }

    static boolean touching(LorvifenNpcEntity npc, BlockPos bed) {
        for (var pos : parts(npc, bed)) if (npc.distanceToSqr(Vec3.atCenterOf(pos)) < 4 && NpcBlockWork.visible(npc, pos, npc.getEyePosition())) return true;
        return false;
    }

    /**
     * A position is standable when its own, upper and lower blocks are loaded and it is within
     * action range. The block below must have a sturdy top face, and the standing box must be free
     * of collisions and liquid. While planning, a two-block wooden door also passes the collision
     * test, but wake placement needs space that is actually free.
     */
    private static boolean floor(LorvifenNpcEntity npc, BlockPos pos, boolean planning) {
        var level = npc.level();
        if (!level.hasChunkAt(pos) || !level.hasChunkAt(pos.above()) || !level.hasChunkAt(pos.below()) || !NpcActionRange.allows(npc, pos) || !level.getBlockState(pos.below()).isFaceSturdy(level, pos.below(), Direction.UP)) return false;
        var box = npc.getDimensions(Pose.STANDING).makeBoundingBox(Vec3.atBottomCenterOf(pos));
        boolean openableDoor = planning && npc.aiSettings().sleepOpenDoors && level.getBlockState(pos).is(BlockTags.WOODEN_DOORS) && level.getBlockState(pos.above()).is(BlockTags.WOODEN_DOORS);
        return (level.noCollision(npc, box) || openableDoor) && !level.containsAnyLiquid(box);
    }

    /**
     * Two bed halves give 8 neighbour positions, and each half lists the other among them. The
     * linked set drops duplicates and keeps a fixed order.
     */
    private static Set<BlockPos> neighbors(LorvifenNpcEntity npc, BlockPos bed) {
        var result = new LinkedHashSet<BlockPos>();
        for (var segment : parts(npc, bed)) for (var dir : Direction.Plane.HORIZONTAL) result.add(segment.relative(dir));
        return result;
    }

    static Vec3 wakePosition(LorvifenNpcEntity npc, BlockPos bed) {
        var candidates = neighbors(npc, bed);
        // Only if no neighbour is free are all adjacent wooden doors opened, without the
        // visibility or distance checks used by approachDoor.
        if (npc.aiSettings().sleepOpenDoors && candidates.stream().noneMatch(pos -> floor(npc, pos, false))) {
            // No free spot beside the bed: open adjacent wooden doors so one becomes usable
            for (var pos : candidates) {
                if (!npc.level().hasChunkAt(pos)) continue;
                var door = npc.level().getBlockState(pos);
                if (door.is(BlockTags.WOODEN_DOORS) && door.getBlock() instanceof DoorBlock block) block.setOpen(npc, npc.level(), door, pos, true);
            }
        }
        // Returns the free neighbour nearest to the NPC by squared distance, or null if there is
        // none.
        return candidates.stream().filter(pos -> floor(npc, pos, false)).min(Comparator.comparingDouble(pos -> npc.distanceToSqr(Vec3.atBottomCenterOf(pos)))).map(Vec3::atBottomCenterOf).orElse(null);
    }

    /**
     * Candidates are tried nearest first. A path that cannot reach its candidate is stopped and
     * the next candidate is tried, and the method gives up as soon as NpcActionRange.deferred
     * returns true.
     */
    static boolean navigate(LorvifenNpcEntity npc, BlockPos bed) {
        var candidates = new ArrayList<BlockPos>();
        for (var pos : neighbors(npc, bed)) if (floor(npc, pos, true)) candidates.add(pos);
        candidates.sort(Comparator.comparingDouble(pos -> npc.distanceToSqr(Vec3.atBottomCenterOf(pos))));
        for (var pos : candidates) {
            if (NpcActionRange.navigateExact(npc, pos, 1.0)) { var path = npc.getNavigation().getPath(); if (path != null && path.canReach()) return true; npc.getNavigation().stop(); }
            if (NpcActionRange.deferred(npc)) return false;
        }
        return false;
    }
}
