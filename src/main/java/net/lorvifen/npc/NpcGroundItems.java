/*
 * Picks up item entities lying in the NPC's scheduled work area and stores them in its inventory,
 * one target at a time. tick is called repeatedly: it drops the target when the schedule entry
 * changes or the item stops qualifying, rescans at most every 20 ticks within the shared entity
 * budget, takes the nearest candidate, walks to a stand block beside it, and transfers once within
 * 1.5 blocks (2.25 squared) with a clear line of sight. A target that shows no progress for over
 * 100 ticks goes into a timed reject map that later scans skip. In nearbyOnly mode it never paths
 * and only takes items already in reach and in sight.
 */
package net.lorvifen.npc;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.lorvifen.npc.core.NpcAiLimits;
import net.lorvifen.npc.core.NpcWorkArea;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;

/** Collects nearby ground items into the NPC inventory. */
final class NpcGroundItems {
        /**
         * Item currently being approached; non-null is what busy() reports.
         */
        private ItemEntity target;
        /**
         * Schedule entry of the last tick, compared by identity to detect a schedule change.
         */
        private NpcDayCycle.Entry previous;
        /**
         * Game times before which no rescan (scanAt) or new path request (pathAt) is made.
         */
        private long scanAt, pathAt;
        /**
         * Ticks without approach progress; lastDistance is the best squared distance reached so
         * far.
         */
        private int stuck;
        private double lastDistance = Double.MAX_VALUE;
        /**
         * Item UUID to the game time its rejection expires; cleared entirely once it holds 64
         * entries, which keeps it bounded.
         */
        private final Map<UUID, Long> rejected = new HashMap<>();

        boolean busy() {
            return target != null;
        }

        void reset() {
            target = null;
            previous = null;
            pathAt = scanAt = 0;
            stuck = 0;
            lastDistance = Double.MAX_VALUE;
            rejected.clear();
        }

        /**
         * Pathing variant: walks to items anywhere in the area.
         */
        boolean tick(LorvifenNpcEntity npc, NpcDayCycle.Entry entry, boolean filtered) {
            return tick(npc, entry, filtered, false);
        }

        /**
         * Returns true while it is handling the tick (approaching, picking up, or waiting on a
         * work permit), and false when idle or blocked, so the caller can do other work.
         */
        boolean tick(LorvifenNpcEntity npc, NpcDayCycle.Entry entry, boolean filtered, boolean nearbyOnly) {
            if (!(npc.level() instanceof ServerLevel level)) return false;
            // No pickups while the NPC lacks AI ownership, is fighting a target, or has
            // interaction paused.
            if (!npc.ownsAi() || npc.getTarget() != null || npc.interactionPaused()) return false;
            long now = level.getGameTime();
            // A new entry drops the old target and zeroes both timers so the next scan may run on
            // this same tick.
            if (previous != entry) {
                previous = entry;
                target = null;
                pathAt = scanAt = 0;
                rejected.clear();
            }
            // In nearbyOnly mode the target is also dropped once it leaves reach or sight;
            // navigation is left alone there because that mode never starts it.
            if (target != null && (!valid(npc, entry, target, filtered)
                    || nearbyOnly && (npc.distanceToSqr(target) > 2.25 || !visible(npc, target)))) {
                target = null;
                if (!nearbyOnly) {
                    npc.getNavigation().stop();
                }
            }
            if (target == null) {
                if (now < scanAt) return false;
                // The budget check comes before scanAt is moved, so a denied budget retries on the
                // next tick rather than 20 ticks later.
                if (!NpcActionBudget.entities(level, npc.getId())) return false;
                scanAt = now + 20;
                rejected.entrySet().removeIf(e -> e.getValue() <= now);
                ArrayList<ItemEntity> candidates = new ArrayList<>();
                BlockPos center = entry.center(npc);
                // Search box: nearbyOnly inflates the NPC's own box by 1.5; otherwise the area
                // center is inflated by the radius, plus 2 when unfiltered, e.g. radius 8 gives
                // 10. At most ENTITY_CANDIDATES items are gathered.
                level.getEntities(
                        EntityTypeTest.forClass(ItemEntity.class),
                        nearbyOnly ? npc.getBoundingBox().inflate(1.5)
                                : new AABB(center).inflate(entry.radius + (filtered ? 0 : 2)),
                        item -> (!nearbyOnly || npc.distanceToSqr(item) <= 2.25 && visible(npc, item))
                                && valid(npc, entry, item, filtered) && !rejected.containsKey(item.getUUID()),
                        candidates,
                        NpcAiLimits.ENTITY_CANDIDATES
                );
                target = candidates.stream()
                        .min(Comparator.comparingDouble(npc::distanceToSqr))
                        .orElse(null);
                if (target == null) return false;
                // A fresh target gets fresh progress tracking and an immediate path request.
                stuck = 0;
                lastDistance = Double.MAX_VALUE;
                pathAt = 0;
            }

            double distance = npc.distanceToSqr(target);
            npc.activity("");
            if (distance <= 2.25 && visible(npc, target)) {
                // Works on a copy so the world item is changed only by the amount actually stored.
                ItemStack stack = target.getItem().copy();
                int before = stack.getCount();
                // Batch mode caps the amount per pickup, e.g. a stack of 40 with count 16 offers
                // 16.
                if (filtered && entry.transfer.amount == NpcTransferSettings.Amount.BATCH) {
                    stack.setCount(Math.min(stack.getCount(), entry.transfer.count));
                }
                // Inventory room caps it further: room for 10 of that item makes offered 10.
                int offered = Math.min(stack.getCount(), NpcTransferTask.capacity(npc, stack));
                stack.setCount(offered);
                boolean tracked = NpcWorkExecution.tracked(npc);
                if (tracked) {
                    NpcWorkExecution.Permit permit = NpcWorkExecution.permit(
                            npc,
                            entry,
                            "world_item_pickup",
                            NpcWorkExecution.address(npc, target.blockPosition(), -1),
                            NpcWorkExecution.address(npc, npc.blockPosition(), -1),
                            NpcWorkExecution.item(npc, stack),
                            offered,
                            NpcWorkExecution.itemEvidence(npc, target)
                    );
                    // WAITING returns true with the target kept, so the pickup is retried next
                    // tick; READY keeps tracking on, any other permit proceeds untracked.
                    if (permit == NpcWorkExecution.Permit.WAITING) return true;
                    tracked = permit == NpcWorkExecution.Permit.READY;
                }
                try {
                    // store leaves the unstored remainder in stack, so with 10 offered and 3 left,
                    // taken is 7.
                    int slot = NpcTransferTask.store(npc, stack);
                    int taken = offered - stack.getCount();
                    if (taken > 0) {
                        npc.faceWork(target.position());
                        npc.take(target, taken);
                        // The world item is removed only when all of its original count was taken;
                        // taking 7 of 40 leaves a stack of 33.
                        if (taken == before) target.discard();
                        else {
                            ItemStack rest = target.getItem().copy();
                            rest.shrink(taken);
                            target.setItem(rest);
                        }
                        npc.inventoryChanged();
                        if (filtered) npc.workAnimation(entry.transfer.interval);
                        if (filtered && slot >= 0) npc.itemCarry(slot, entry.transfer.hand);
                    }
                    if (tracked) NpcWorkExecution.completed(npc, NpcWorkExecution.itemEvidence(npc, target), taken);
                } catch (RuntimeException failure) {
                    // Untracked failures propagate; tracked ones are reported to the work
                    // execution instead.
                    if (!tracked) throw failure;
                    NpcWorkExecution.failed(npc, failure);
                }
                // After any pickup attempt the target is cleared; the next scan waits the transfer
                // interval when filtered, else one tick.
                npc.getNavigation().stop();
                target = null;
                scanAt = now + (filtered ? entry.transfer.interval : 1);
                return true;
            }
            if (nearbyOnly) {
                target = null;
                return false;
            }
            // Progress means the squared distance fell by more than 0.03; ticks where range
            // handling is deferred don't count as stuck.
            if (distance < lastDistance - 0.03) {
                stuck = 0;
                lastDistance = distance;
            } else if (!NpcActionRange.deferred(npc)) {
                stuck++;
            }
            // After more than 100 stuck ticks the item is rejected for FAILED_TARGET_PAUSE ticks
            // and the walk stops.
            if (stuck > 100) {
                if (rejected.size() >= 64) rejected.clear();
                rejected.put(target.getUUID(), now + NpcAiLimits.FAILED_TARGET_PAUSE);
                target = null;
                npc.getNavigation().stop();
                return false;
            }
            // Re-paths only when due; the next request time comes from retryTicks with 20 as its
            // base.
            if (now >= pathAt) {
                pathAt = now + 20;
                NpcActionRange.navigateExact(npc, pickupStand(npc, target), 0.9);
                pathAt = now + NpcActionRange.retryTicks(npc, 20);
            }
            return true;
        }

        /**
         * Stands on the item's own block when it has no collision shape, else on the block above,
         * e.g. for an item resting in a solid block's space.
         */
        private static BlockPos pickupStand(LorvifenNpcEntity npc, ItemEntity item) {
            BlockPos feet = item.blockPosition();
            return npc.level().getBlockState(feet).getCollisionShape(npc.level(), feet).isEmpty()
                    ? feet : feet.above();
        }

        /**
         * True only when a ray from the NPC's eyes to 0.1 above the item hits no colliding block;
         * fluids don't block it.
         */
        private static boolean visible(LorvifenNpcEntity npc, ItemEntity item) {
            return npc.level().clip(new ClipContext(
                    npc.getEyePosition(),
                    item.position().add(0, 0.1, 0),
                    ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE,
                    npc
            )).getType() == HitResult.Type.MISS;
        }

        /**
         * MINE and LUMBER drops may scatter, so the area is widened by 2; lumber uses its own area
         * shape, other jobs the general containment test.
         */
        private static boolean ownDropArea(
                LorvifenNpcEntity npc,
                NpcDayCycle.Entry e,
                BlockPos p
        ) {
            BlockPos c = e.center(npc);
            int r = e.radius + 2;
            return e.work == NpcDayCycle.Work.LUMBER
                    ? NpcWorkArea.lumber(
                            r,
                            c.getX(),
                            c.getY(),
                            c.getZ(),
                            p.getX(),
                            p.getY(),
                            p.getZ()
                    )
                    : NpcWorkArea.contains(
                            true,
                            e.relativeToNpc,
                            r,
                            c.getX(),
                            c.getY(),
                            c.getZ(),
                            p.getX(),
                            p.getY(),
                            p.getZ()
                    );
        }

        /**
         * An item qualifies when it is alive, past its pickup delay, non-empty, in a loaded chunk,
         * in action range, inside the area (widened drop area for MINE and LUMBER, else squared
         * distance to center at most radius squared, e.g. radius 6 allows 36), accepted by the
         * transfer filter or, unfiltered, counted as the NPC's own drop, and when the inventory
         * has room for it.
         */
        private boolean valid(LorvifenNpcEntity npc, NpcDayCycle.Entry e, ItemEntity item, boolean filtered) {
            return item.isAlive() && !item.hasPickUpDelay()
                    && !item.getItem().isEmpty()
                    && npc.level().hasChunkAt(item.blockPosition())
                    && NpcActionRange.allows(npc, item.blockPosition())
                    && (
                            e.work == NpcDayCycle.Work.MINE
                                    || e.work == NpcDayCycle.Work.LUMBER
                                    ? ownDropArea(npc, e, item.blockPosition())
                                    : item.blockPosition().distSqr(e.center(npc))
                                    <= (double) e.radius * e.radius
                    )
                    && (filtered ? e.transfer.filter.accepts(item.getItem())
                            : NpcWorkDrops.own(npc, item))
                    && NpcTransferTask.capacity(npc, item.getItem()) > 0;
        }
    }
