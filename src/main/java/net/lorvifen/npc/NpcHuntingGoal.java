/*
 * Runs the HUNT work entry: while it applies, the NPC walks to the work area through
 * NpcWorkRoutine, scans for living entities of the configured types within the radius, and hands
 * the chosen prey to an inner NpcCombatGoal. start resolves hunt target ids to entity types only
 * when the entry object changed, so stopping and resuming under one entry keeps that state. Each
 * tick either drives combat on the current prey or arrives, scans and idles. release ends a chase,
 * stops combat, and, when the chase failed, rejects the prey for a timed pause so later scans skip
 * it.
 */
package net.lorvifen.npc;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.lorvifen.npc.core.NpcAiLimits;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.AABB;

/** Hunts the scheduled mob types inside the work area, reusing the combat goal. */
final class NpcHuntingGoal extends Goal {
        private final LorvifenNpcEntity npc;
        private final NpcCombatGoal combat;
        /**
         * Walks to and idles inside the work area when no prey is engaged.
         */
        private final NpcWorkRoutine routine = new NpcWorkRoutine();
        /**
         * Entity types resolved from the entry's hunt target ids.
         */
        private final Set<EntityType<?>> types = new HashSet<>();
        private final List<LivingEntity> candidates = new ArrayList<>(64);
        /**
         * Prey UUID to the game time its rejection expires; cleared once it reaches 64 entries.
         */
        private final Map<UUID, Long> rejected = new HashMap<>();
        private NpcDayCycle.Entry entry;
        private LivingEntity prey;
        private long scanAt;
        /**
         * Ticks without getting closer or into striking range; distance is the last squared
         * distance.
         */
        private int stalled;
        private double distance = Double.MAX_VALUE;

        NpcHuntingGoal(LorvifenNpcEntity npc) {
            this.npc = npc;
            combat = new NpcCombatGoal(npc);
            setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
        }

        /**
         * Ticking every game tick makes the stall counter count real ticks.
         */
        @Override
        public boolean requiresUpdateEveryTick() {
            return true;
        }

        static boolean scheduled(NpcDayCycle.Entry e) {
            return e != null && e.activity == NpcDayCycle.Activity.WORK
                    && e.work == NpcDayCycle.Work.HUNT;
        }

        /**
         * Non-relative entries need a located area in the NPC's current dimension. An existing
         * target blocks the goal unless it is the current prey, so other combat is not overridden.
         */
        @Override
        public boolean canUse() {
            NpcDayCycle.Entry e = npc.dayEntryInternal();
            return scheduled(e)
                    && (e.relativeToNpc || e.located
                            && e.dimension.equals(npc.level().dimension().identifier().toString()))
                    && npc.level().hasChunkAt(e.center(npc))
                    && NpcActionRange.allows(npc, e.center(npc))
                    && !npc.isSleeping()
                    && !npc.interactionPaused()
                    && (npc.getTarget() == null || npc.getTarget() == prey);
        }

        @Override
        public boolean canContinueToUse() {
            // Stops as soon as the schedule switches to a different entry object.
            return npc.dayEntryInternal() == entry && canUse();
        }

        /**
         * Ids that don't parse or aren't registered are skipped. The first scan is delayed by a
         * per-id offset so NPCs don't all scan on the same tick.
         */
        @Override
        public void start() {
            NpcDayCycle.Entry current = npc.dayEntryInternal();
            if (entry != current) {
                entry = current;
                routine.reset();
                routine.begin(npc, entry);
                rejected.clear();
                types.clear();
                for (String id : entry.job.huntTargets) {
                    Identifier key = Identifier.tryParse(id);
                    if (key != null && BuiltInRegistries.ENTITY_TYPE.containsKey(key)) {
                        types.add(BuiltInRegistries.ENTITY_TYPE.getValue(key));
                    }
                }
            }
            scanAt = npc.level().getGameTime()
                    + NpcAiLimits.initialScanDelay(npc.getId());
        }

        private boolean inArea(LivingEntity e) {
            return inArea(e, entry.center(npc));
        }

        /**
         * Candidates must be another living entity of a configured type, within radius of the
         * center (squared compare), in a loaded chunk, in action range, and fightable.
         */
        private boolean inArea(LivingEntity e, BlockPos center) {
            BlockPos pos = e.blockPosition();
            return e != npc && e.isAlive()
                    && types.contains(e.getType())
                    && pos.distSqr(center) <= (double) entry.radius * entry.radius
                    && npc.level().hasChunkAt(pos)
                    && NpcActionRange.allows(npc, pos)
                    && npc.canFight(e);
        }

        /**
         * Sorts candidates nearest first and takes the first one; with requireSight, unseen ones
         * are skipped. Prey stays null if none qualifies.
         */
        private void findPrey(ServerLevel level) {
            rejected.entrySet().removeIf(e -> e.getValue() <= level.getGameTime());
            candidates.clear();
            BlockPos center = entry.center(npc);
            level.getEntities(EntityTypeTest.forClass(LivingEntity.class),
                    new AABB(center).inflate(entry.radius),
                    e -> !rejected.containsKey(e.getUUID())
                            && inArea(e, center), candidates, NpcAiLimits.ENTITY_CANDIDATES);
            candidates.sort(Comparator.comparingDouble(npc::distanceToSqr));
            for (LivingEntity candidate : candidates) {
                if (npc.aiSettings().requireSight
                        && !npc.getSensing().hasLineOfSight(candidate)) continue;
                prey = candidate;
                return;
            }
        }

        /**
         * Only a failed chase rejects the prey; combat and the NPC's target are cleared only while
         * that target is still the prey, and the next scan waits TARGET_SCAN_TICKS.
         */
        private void release(boolean failed) {
            if (prey != null && failed) {
                if (rejected.size() >= 64) rejected.clear();
                rejected.put(prey.getUUID(), npc.level().getGameTime() + NpcAiLimits.FAILED_TARGET_PAUSE);
            }
            if (prey != null) {
                combat.stop();
                if (npc.getTarget() == prey) npc.setTarget(null);
            }
            npc.huntingTarget(null, null);
            prey = null;
            candidates.clear();
            stalled = 0;
            distance = Double.MAX_VALUE;
            scanAt = npc.level().getGameTime() + NpcAiLimits.TARGET_SCAN_TICKS;
        }

        @Override
        public void tick() {
            if (!(npc.level() instanceof ServerLevel level)) return;
            npc.activity("");
            if (prey != null) {
                // Losing the area or the target ends the chase; it counts as failed only if the
                // prey is still alive, so a kill never rejects it.
                if (!inArea(prey) || npc.getTarget() != prey) {
                    release(prey.isAlive());
                    return;
                }
                double now = npc.distanceToSqr(prey);
                // Striking range is squared: ranged style uses maxCombatDistance, otherwise
                // attackReach, e.g. reach 3 allows 9.
                boolean canStrike = npc.getSensing().hasLineOfSight(prey)
                        && (npc.aiSettings().combatStyle == NpcSettings.CombatStyle.RANGED
                        ? now <= npc.aiSettings().maxCombatDistance
                                * npc.aiSettings().maxCombatDistance
                        : now <= npc.aiSettings().attackReach
                                * npc.aiSettings().attackReach);
                // Progress means being able to strike or closing by more than 0.05 squared;
                // deferred range handling doesn't count as a stall.
                if (canStrike || now < distance - 0.05) {
                    stalled = 0;
                } else if (!NpcActionRange.deferred(npc)) {
                    stalled++;
                }
                distance = now;
                if (stalled > 100) {
                    release(true);
                    return;
                }
                combat.tick();
                // Combat may retarget the NPC during its tick, which also ends the hunt.
                if (npc.getTarget() != prey) release(prey.isAlive());
                return;
            }
            // Nothing is scanned until the routine reports arrival in the work area.
            if (!routine.arrive(npc)) return;
            // With no resolved types it never scans and just idles.
            if (level.getGameTime() >= scanAt && !types.isEmpty()
                    && NpcActionBudget.entities(level, npc.getId())) {
                scanAt = level.getGameTime() + NpcAiLimits.TARGET_SCAN_TICKS;
                findPrey(level);
                if (prey != null) {
                    npc.huntingTarget(entry, prey);
                    npc.setTarget(prey);
                    combat.start();
                    distance = npc.distanceToSqr(prey);
                    return;
                }
            }
            routine.idle(npc, entry);
        }

        @Override
        public void stop() {
            // Entry and routine survive a stop under the same entry, so resuming skips the reset.
            if (npc.dayEntryInternal() != entry) {
                entry = null;
                routine.reset();
            }
            release(false);
            npc.getNavigation().stop();
            npc.activity("");
        }
    }
