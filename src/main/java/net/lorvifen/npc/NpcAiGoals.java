/*
 * Builds the goal sets of a Lorvifen NPC and wraps every goal so that it only runs while the NPC
 * owns its own AI. register hands each goal to add, which records the wrapper by weak reference in
 * OWNED under the NPC. beforeTick compares npc.ownsAi() with the value stored in NATIVE_LAST on
 * the previous call, and when control passes away it stops the running wrapped goals through
 * suspend. The wrappers also refuse MOVE goals while the NPC is a passenger or position-locked.
 * The nested goal classes cover following, returning home, scheduled day activities, sleeping in a
 * bed, looking at players and scanning for targets.
 */
package net.lorvifen.npc;

import com.google.common.collect.MapMaker;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.lorvifen.npc.core.NpcAiLimits;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.OpenDoorGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.Vec3;

/** Registers the movement, look and target goals of Lorvifen NPCs. */
final class NpcAiGoals {
    /**
     * Weak keys let an NPC's entry be collected once nothing else holds the entity, and Guava
     * weak-key maps compare keys by identity. The values are weak references, so this list does
     * not keep wrapper goals alive.
     */
    private static final Map<LorvifenNpcEntity, List<WeakReference<OwnedGoal>>> OWNED =
            new MapMaker().weakKeys().makeMap();
    /**
     * Ownership state seen on the previous beforeTick call for each NPC; there is no entry (null)
     * before the first call.
     */
    private static final Map<LorvifenNpcEntity, Boolean> NATIVE_LAST =
            new MapMaker().weakKeys().makeMap();

    /**
     * Adds suspend so that beforeTick can stop a wrapped goal directly, without waiting for the
     * goal selector to stop it.
     */
    private abstract static class OwnedGoal extends Goal {
        abstract void suspend();
    }

    /**
     * Does nothing for an NPC with no recorded goals and skips wrappers that have already been
     * collected; the reference list itself is never pruned here.
     */
    static void suspend(LorvifenNpcEntity npc) {
        List<WeakReference<OwnedGoal>> all = OWNED.get(npc);
        if (all == null) return;
        for (WeakReference<OwnedGoal> ref : all) {
            OwnedGoal goal = ref.get();
            if (goal != null) goal.suspend();
        }
    }

    /** Suspends the NPC's own goals when another controller takes over its AI. */
    static void beforeTick(LorvifenNpcEntity npc) {
        // Cleanup runs only when ownership is false now and was not already false on the last
        // call. With ownsAi() giving true, true, false, false, it runs on the third call only; a
        // first call with no ownership also runs it, because previous is null.
        boolean nativeNow = npc.ownsAi();
        Boolean previous = NATIVE_LAST.put(npc, nativeNow);
        if (nativeNow || Boolean.FALSE.equals(previous)) return;

        // Keep the combat target across the handover.
        LivingEntity target = npc.getTarget();
        // The bed is captured before suspend runs, because suspending ResidenceSleepGoal calls
        // stopSleeping and the sleeping position would be lost.
        BlockPos bed = npc.isSleeping() ? npc.getSleepingPos().orElse(null) : null;

        // The wake position is computed while the NPC is still in bed, so it is ready for the
        // cleanup step.
        Vec3 wake = bed == null ? null : NpcResidenceAccess.wakePosition(npc, bed);
        // Stops every running wrapped goal, then moves the NPC to the wake position, but only if
        // it slept before the handover and is now awake.
        Runnable cleanup = () -> {
            suspend(npc);
            // If the NPC was woken during the handover, move it off the bed.
            if (bed != null && !npc.isSleeping() && wake != null) npc.setPos(wake);
        };
        // An NpcActionNavigation receives the cleanup through retainExternalPath instead of having
        // it run here; any other navigation runs the cleanup at once.
        if (npc.getNavigation() instanceof NpcActionNavigation navigation) {
            navigation.retainExternalPath(cleanup);
        } else {
            cleanup.run();
        }
        // Restores the target captured before cleanup, so stopped goals cannot leave the NPC
        // without its combat target; a target that has died is not set again.
        if (target != null && target.isAlive()) npc.setTarget(target);
    }

    /**
     * The wrapper copies the inner goal's flags so that the selector locks the same controls.
     * running records whether the inner goal has started, so suspend stops it at most once per
     * start.
     */
    private static void add(LorvifenNpcEntity npc, GoalSelector selector, int priority, Goal goal) {
        OwnedGoal wrapped = new OwnedGoal() {
            private boolean running;
            { setFlags(goal.getFlags()); }

            @Override void suspend() {
                if (running) { running = false; goal.stop(); }
            }
            // ownsAi is checked first, so inner canUse side effects (HomeGoal's setHomeTo, the
            // target scan countdown) do not happen while another controller has the NPC. Goals
            // without the MOVE flag, such as look goals, stay usable while the NPC rides or is
            // position-locked.
            @Override public boolean canUse() {
                return npc.ownsAi()
                        && (!npc.isPassenger() || !goal.getFlags().contains(Flag.MOVE))
                        && (!npc.positionLocked() || !goal.getFlags().contains(Flag.MOVE))
                        && goal.canUse();
            }
            @Override public boolean canContinueToUse() {
                return npc.ownsAi()
                        && (!npc.isPassenger() || !goal.getFlags().contains(Flag.MOVE))
                        && (!npc.positionLocked() || !goal.getFlags().contains(Flag.MOVE))
                        && goal.canContinueToUse();
            }
            @Override public boolean isInterruptable() { return goal.isInterruptable(); }
            @Override public boolean requiresUpdateEveryTick() { return goal.requiresUpdateEveryTick(); }
            @Override public void start() { running = true; goal.start(); }
            // Ticks are dropped once the NPC stops owning its AI, even if the selector still runs
            // the wrapper.
            @Override public void tick() { if (running && npc.ownsAi()) goal.tick(); }
            // When the NPC does not own its AI this does nothing, and running stays true until
            // suspend is called.
            @Override public void stop() { if (npc.ownsAi()) suspend(); }
        };
        // Each call appends to the list, so registering the same NPC twice records each goal
        // twice.
        OWNED.computeIfAbsent(npc, key -> new ArrayList<>()).add(new WeakReference<>(wrapped));
        selector.addGoal(priority, wrapped);
    }

    // ====================================================== registry ==

    static void register(LorvifenNpcEntity npc, GoalSelector goals, GoalSelector targets) {
        // --- navigation / positioning ---
        add(npc, goals, 0, new FloatGoal(npc) {
            // The swim setting is read on every check, so changing it takes effect without
            // registering the goals again.
            @Override public boolean canUse() {
                return npc.aiSettings().swim && super.canUse();
            }
        });
        // Looks at the player the NPC is interacting with.
        add(npc, goals, 1, new Goal() {
            { setFlags(EnumSet.of(Flag.LOOK)); }
            // Stands aside during combat, because the look target is only used while getTarget()
            // is null; canContinueToUse repeats the same test each tick.
            @Override public boolean canUse() {
                return npc.interactionLookTarget() != null && !npc.isSleeping()
                        && npc.getTarget() == null;
            }
            @Override public boolean canContinueToUse() { return canUse(); }
            @Override public void tick() {
                Player target = npc.interactionLookTarget();
                if (target != null) npc.getLookControl().setLookAt(target, 30f, 30f);
            }
        });
        // In a GoalSelector a lower number has higher priority, and a running goal is only
        // displaced by one with a strictly lower number, so goals that share a number do not
        // preempt each other.
        add(npc, goals, 1, NpcNativeWorkService.returnGoal(npc));
        add(npc, goals, 1, new ResidenceSleepGoal(npc));
        add(npc, goals, 2, new NpcHuntingGoal(npc));
        add(npc, goals, 2, new NpcCombatGoal(npc));
        // Two DayGoal instances split the work. canUse requires controlsLook to equal needsLook(),
        // so for any one NPC state only one of the pair can start, and only that one takes the
        // LOOK flag.
        add(npc, goals, 3, new DayGoal(npc, true));
        add(npc, goals, 3, new DayGoal(npc, false));
        add(npc, goals, 4, new FollowGoal(npc));
        add(npc, goals, 5, new OpenDoorGoal(npc, true) {
            @Override public boolean canUse() {
                return (npc.aiSettings().openDoors || npc.residenceDoorAccess())
                        && super.canUse();
            }
        });
        add(npc, goals, 6, new HomeGoal(npc));
        // setInterval is called on each check so that a changed wanderInterval applies to the next
        // roll.
        add(npc, goals, 7, new WaterAvoidingRandomStrollGoal(npc, 0.8) {
            @Override public boolean canUse() {
                setInterval(npc.aiSettings().wanderInterval);
                return npc.canRoam() && !npc.wantsSleep() && npc.dayEntryInternal() == null && super.canUse();
            }
            @Override public boolean canContinueToUse() {
                return npc.canRoam() && !npc.wantsSleep() && npc.dayEntryInternal() == null && super.canContinueToUse();
            }
        });
        add(npc, goals, 8, new NearbyPlayerLookGoal(npc));
        add(npc, goals, 9, new RandomLookAroundGoal(npc) {
            @Override public boolean canUse() {
                return !npc.fixedRotation() && !npc.interactionActive()
                        && !npc.isSleeping() && super.canUse();
            }
        });

        // --- target selection ---
        add(npc, targets, 1, new Goal() {
            // The countdown starts from initialScanDelay of the entity id rather than from the
            // full scan interval.
            private int delay = NpcAiLimits.initialScanDelay(npc.getId());
            private int lastHurt = -1;
            private LivingEntity selected;
            { setFlags(EnumSet.of(Flag.TARGET)); }
            @Override public boolean canUse() {
                // The countdown only drops while combat is enabled and there is no target. A scan
                // runs when it reaches zero, for example when delay is 1, --delay gives 0, and
                // then the countdown is reset to TARGET_SCAN_TICKS.
                if (!npc.combatEnabled() || npc.getTarget() != null || --delay > 0) return false;
                delay = NpcAiLimits.TARGET_SCAN_TICKS;
                NpcSettings s = npc.aiSettings();
                LivingEntity attacker = npc.getLastHurtByMob(), protectedAttacker = npc.employment.threat(npc);
                // A threat reported by the NPC's employment comes first. It must be within range
                // (compared squared) and, when requireSight is set, in line of sight.
                if (npc.canFight(protectedAttacker)
                        && npc.distanceToSqr(protectedAttacker) <= s.range * s.range
                        && (!s.requireSight
                        || npc.getSensing().hasLineOfSight(protectedAttacker))) { selected = protectedAttacker; return true; }
                // lastHurt stores the hurt timestamp that has already been answered, so each hit
                // triggers retaliation at most once. This branch does not check line of sight.
                if (s.retaliate
                        && npc.getLastHurtByMobTimestamp() != lastHurt && npc.canFight(attacker)
                        && npc.distanceToSqr(attacker) <= s.range * s.range) {
                    selected = attacker; lastHurt = npc.getLastHurtByMobTimestamp(); return true;
                }
                if (npc.isSleeping()) return false;
                boolean hunt = npc.huntMonsters();
                if (!hunt && !s.relations.helpFriends) return false;
                // If the entity budget refuses the scan, setting delay to 0 makes the next canUse
                // call retry at once instead of waiting a full interval.
                if (!(npc.level() instanceof ServerLevel level)
                        || !NpcActionBudget.entities(level, npc.getId())) { delay = 0; return false; }
                ArrayList<LivingEntity> candidates = new ArrayList<>();
                // Only living entities other than the NPC are collected, from the box grown by
                // range, up to ENTITY_CANDIDATES of them.
                level.getEntities(EntityTypeTest.forClass(LivingEntity.class),
                        npc.getBoundingBox().inflate(s.range),
                        entity -> entity != npc && entity.isAlive(), candidates, NpcAiLimits.ENTITY_CANDIDATES);
                // nearest starts at range squared, so only candidates strictly closer than range
                // can be chosen; with range 16 a candidate must be under 256 squared distance.
                selected = null; double nearest = s.range * s.range;
                // Pick the nearest hostile entity, or the target of a friendly mob.
                for (LivingEntity e : candidates) {
                    LivingEntity candidate = null;
                    if (hunt && s.relations.toward(npc, e) == NpcRelations.Attitude.HOSTILE) {
                        candidate = e;
                    } else if (s.relations.helpFriends
                            && s.relations.toward(npc, e) == NpcRelations.Attitude.FRIENDLY
                            && e instanceof Mob ally) {
                        // For a friendly mob the candidate is that mob's own target, so the NPC
                        // joins the ally's fight rather than attacking the ally.
                        candidate = ally.getTarget();
                    }
                    if (npc.canFight(candidate)
                            && (!s.requireSight
                            || npc.getSensing().hasLineOfSight(candidate))) {
                        double distance = npc.distanceToSqr(candidate);
                        if (distance < nearest) { nearest = distance; selected = candidate; }
                    }
                }
                return selected != null;
            }
            // The goal is one-shot: start sets the chosen target and the goal ends on the next
            // check, which leaves the fighting to other goals.
            @Override public boolean canContinueToUse() { return false; }
            @Override public void start() { npc.setTarget(selected); }
        });
    }

    /** A look goal that can be disabled after it has started. */
    private static final class NearbyPlayerLookGoal extends LookAtPlayerGoal {
        private final LorvifenNpcEntity npc;

        NearbyPlayerLookGoal(LorvifenNpcEntity npc) {
            // Looks at players within 8 blocks, with a start probability of 1.
            super(npc, Player.class, 8f, 1f);
            this.npc = npc;
        }

        private boolean allowed() {
            return !npc.fixedRotation() && npc.aiSettings().lookAtPlayers
                    && !npc.interactionActive()
                    && !npc.isSleeping() && npc.getTarget() == null;
        }

        @Override public boolean canUse() {
            return allowed() && super.canUse();
        }

        /**
         * Replaces the parent's continue test and rechecks allowed() on every tick, so a look that
         * has started ends as soon as the NPC sleeps, fights, interacts or has its rotation fixed.
         */
        @Override public boolean canContinueToUse() {
            return allowed() && lookAt instanceof Player player
                    && player.isAlive() && !player.isSpectator()
                    && player.level() == npc.level()
                    && npc.distanceToSqr(player) <= lookDistance * lookDistance;
        }

        @Override public boolean requiresUpdateEveryTick() { return true; }

        /**
         * Unlike the parent, the tick counts down no look time, so the goal ends only when
         * canContinueToUse fails.
         */
        @Override public void tick() {
            if (lookAt != null) npc.getLookControl().setLookAt(lookAt, 30f, 30f);
        }
    }

    /** Follows the configured player, by schedule entry or by follow mode. */
    private static final class FollowGoal extends Goal {
        private final LorvifenNpcEntity npc; private Player owner; private int delay;
        @Override public boolean requiresUpdateEveryTick() { return true; }
        FollowGoal(LorvifenNpcEntity npc) { this.npc = npc; setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK)); }
        /**
         * A schedule entry, when there is one, decides whether following applies; otherwise the
         * configured mode decides. owner is tested for null before any use.
         */
        private boolean allowed() {
            return (npc.dayEntryInternal() != null
                    ? npc.dayEntryInternal().activity == NpcDayCycle.Activity.FOLLOW
                    : npc.aiSettings().mode == NpcSettings.Mode.FOLLOW)
                    && owner != null
                    && NpcActionRange.allows(npc, owner.blockPosition())
                    && owner.isAlive() && !owner.isSpectator() && npc.getTarget() == null
                    && !npc.interactionPaused() && !npc.wantsSleep();
        }
        @Override public boolean canUse() {
            // The owner is looked up again on each start check, and it resolves to null when no
            // follow player is set or the player is not in this level.
            owner = npc.followPlayer() == null ? null : npc.level().getPlayerByUUID(npc.followPlayer());
            // Start and stop distances differ to avoid flickering. With followStart 6 and
            // followStop 2, following begins beyond 36 squared distance and ends within 4. The
            // schedule's distances are used only when the entry sets followDistances.
            return allowed() && npc.distanceToSqr(owner)
                    > Math.pow(npc.dayEntryInternal() != null
                    && npc.dayEntryInternal().followDistances
                    ? npc.dayEntryInternal().followStart
                    : npc.aiSettings().followStart, 2);
        }
        @Override public boolean canContinueToUse() {
            return allowed() && npc.distanceToSqr(owner)
                    > Math.pow(npc.dayEntryInternal() != null
                    && npc.dayEntryInternal().followDistances
                    ? npc.dayEntryInternal().followStop
                    : npc.aiSettings().followStop, 2);
        }
        @Override public void tick() {
            npc.getLookControl().setLookAt(owner, 30f, 30f);
            // delay begins at 0, so the first tick paths at once. After that it re-paths every 10
            // ticks, or after the interval that retryTicks returns.
            if (--delay <= 0) {
                delay = 10;
                NpcActionRange.navigate(npc, owner.blockPosition(), 1);
                delay = NpcActionRange.retryTicks(npc, delay);
            }
        }
        @Override public void stop() { npc.getNavigation().stop(); owner = null; }
    }

    private static final class HomeGoal extends Goal {
        private final LorvifenNpcEntity npc; private int delay;
        @Override public boolean requiresUpdateEveryTick() { return true; }
        HomeGoal(LorvifenNpcEntity npc) { this.npc = npc; setFlags(EnumSet.of(Flag.MOVE)); }

        @Override public boolean canUse() {
            // The nearest known house becomes the home anchor.
            NpcHouse home = npc.nearestHouseInternal();
            // Re-anchors the home on every check, even when the goal then declines to start.
            if (home != null) npc.setHomeTo(home.position(), npc.aiSettings().homeRadius);
            return home != null && npc.level().hasChunkAt(home.position())
                    && npc.dayEntryInternal() == null
                    && npc.aiSettings().returnHome
                    && npc.hasHome() && !npc.isWithinHome() && npc.getTarget() == null
                    && npc.aiSettings().mode != NpcSettings.Mode.FOLLOW && !npc.wantsSleep()
                    && !npc.interactionPaused();
        }
        /**
         * Repeating canUse keeps the anchor current and ends the goal once the NPC is inside its
         * home radius.
         */
        @Override public boolean canContinueToUse() { return canUse(); }
        @Override public void tick() {
            // Paths toward home at most once every 20 ticks, or after the interval that retryTicks
            // returns.
            if (--delay > 0) return; delay = 20;
            BlockPos pos = npc.getHomePosition();
            NpcActionRange.navigate(npc, pos, 1);
            delay = NpcActionRange.retryTicks(npc, delay);
        }
        @Override public void stop() { npc.getNavigation().stop(); }
    }

    private static final class DayGoal extends Goal {
        private final LorvifenNpcEntity npc; private NpcDayCycle.Entry entry; private int delay;
        @Override public boolean requiresUpdateEveryTick() { return true; }
        private final NpcWorkTask work = new NpcWorkTask();
        private final NpcTransferTask transfer = new NpcTransferTask();
        private final boolean controlsLook;

        DayGoal(LorvifenNpcEntity npc, boolean controlsLook) {
            this.npc = npc; this.controlsLook = controlsLook;
            setFlags(controlsLook ? EnumSet.of(Flag.MOVE, Flag.LOOK) : EnumSet.of(Flag.MOVE));
        }

        private boolean needsLook() {
            // Carried block cargo or a WORK, TAKE_ITEMS or MOVE_BLOCK entry needs look control; &&
            // binds tighter than ||, so the cargo check alone is enough.
            return npc.blockCargo().present() || entry != null
                    && (entry.activity == NpcDayCycle.Activity.WORK
                    || entry.activity == NpcDayCycle.Activity.TAKE_ITEMS
                    || entry.activity == NpcDayCycle.Activity.MOVE_BLOCK);
        }

        @Override public boolean canUse() {
            // The entry is captured here, and canContinueToUse compares it by identity, so a
            // schedule change ends this run and the goal starts again with the new entry.
            entry = npc.dayEntryInternal();
            // SLEEP and FOLLOW entries are left to ResidenceSleepGoal and FollowGoal.
            return controlsLook == needsLook()
                    && (npc.blockCargo().present() || entry != null
                    && entry.activity != NpcDayCycle.Activity.SLEEP
                    && entry.activity != NpcDayCycle.Activity.FOLLOW) && npc.getTarget() == null
                    && !npc.interactionPaused();
        }
        @Override public boolean canContinueToUse() {
            return controlsLook == needsLook() && (npc.blockCargo().present() || npc.dayEntryInternal() == entry) && npc.getTarget() == null
                    && !npc.interactionPaused();
        }
        @Override public void tick() {
            // Carried cargo overrides the schedule entry entirely.
            if (npc.blockCargo().present()) {
                npc.blockCargo().tick(npc);
                return;
            }
            // RIDE entries and those handled by the kinetic or Create controllers do nothing here,
            // but the goal keeps its MOVE flag, so lower-priority movement goals stay locked out.
            if (entry == null || entry.activity == NpcDayCycle.Activity.RIDE
                    || NpcKineticWorkController.handles(entry)
                    || NpcCreateJobsController.handles(entry)) return;
            if (entry.activity == NpcDayCycle.Activity.TAKE_ITEMS
                    || entry.activity == NpcDayCycle.Activity.MOVE_BLOCK) {
                transfer.tick(npc, entry);
                return;
            }
            if (entry.activity == NpcDayCycle.Activity.PLAY_MUSIC) {
                npc.getNavigation().stop(); npc.workBlocked("music_unavailable"); return;
            }
            if (entry.activity == NpcDayCycle.Activity.DRM) {
                npc.getNavigation().stop(); npc.activity("drm"); return;
            }
            // An entry fixed in place needs a located position in the current dimension. Every
            // entry also needs a loaded chunk and a position that NpcActionRange allows; otherwise
            // the NPC halts with an empty activity.
            if ((!entry.relativeToNpc
                    && (!entry.located || !npc.level().dimension().identifier().toString().equals(entry.dimension)))
                    || !npc.level().hasChunkAt(entry.center(npc))
                    || !NpcActionRange.allows(npc, entry.center(npc))) {
                npc.getNavigation().stop(); npc.activity(""); return;
            }
            if (entry.activity == NpcDayCycle.Activity.WORK) {
                if (entry.work == NpcDayCycle.Work.HUNT) return;
                work.tick(npc, entry);
                return;
            }
            BlockPos pos = entry.center(npc);
            // WANDER counts as arrived anywhere within radius of the block centre, so radius 5
            // allows up to 25 squared distance; other activities use NpcActionRange.arrived.
            boolean arrived = entry.activity == NpcDayCycle.Activity.WANDER
                    ? npc.distanceToSqr(pos.getX() + .5, pos.getY(), pos.getZ() + .5)
                    <= (double) entry.radius * entry.radius
                    : NpcActionRange.arrived(npc, pos);
            npc.activity(arrived ? entry.activity.name().toLowerCase(Locale.ROOT) : "");
            // start resets delay to 0, so the first tick after a start acts at once; later path
            // decisions come every 20 ticks or after retryTicks.
            if (--delay > 0) return; delay = 20;
            if (!arrived) {
                if (entry.activity == NpcDayCycle.Activity.WAIT
                        || entry.activity == NpcDayCycle.Activity.REST) {
                    NpcActionRange.navigateScheduled(npc, pos, 0.8);
                } else {
                    NpcActionRange.navigateExact(npc, pos, 0.8);
                }
                delay = NpcActionRange.retryTicks(npc, delay);
            } else if (entry.activity == NpcDayCycle.Activity.WANDER) {
                if (npc.getNavigation().isDone()) {
                    // A new wander point is picked only after the previous path finishes. Using a
                    // uniform distance instead of its square places points more densely near the
                    // centre.
                    double angle = npc.getRandom().nextDouble() * Math.PI * 2.0;
                    double range = npc.getRandom().nextDouble() * entry.radius;
                    NpcActionRange.navigate(npc, BlockPos.containing(
                            pos.getX() + .5 + Math.cos(angle) * range,
                            pos.getY(),
                            pos.getZ() + .5 + Math.sin(angle) * range), 0.7);
                    delay = NpcActionRange.retryTicks(npc, delay);
                }
            } else {
                npc.getNavigation().stop();
            }
        }
        /**
         * Clears any leftover work state so that a new entry does not resume the previous one.
         */
        @Override public void start() { delay = 0; work.reset(npc); }
        @Override public void stop() { work.reset(npc); transfer.reset(npc); npc.getNavigation().stop(); npc.activity(""); }
    }

    private static final class ResidenceSleepGoal extends Goal {
        private final LorvifenNpcEntity npc; private int delay;
        @Override public boolean requiresUpdateEveryTick() { return true; }
        ResidenceSleepGoal(LorvifenNpcEntity npc) {
            this.npc = npc;
            setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK, Flag.JUMP));
        }
        @Override public boolean canUse() {
            // Once the NPC sleeps, its own body marks the bed as occupied, so the isSleeping
            // branch keeps the goal valid.
            return npc.wantsSleep() && NpcActionRange.allows(npc, npc.residenceBed())
                    && (npc.isSleeping() || !npc.level()
                    .getBlockState(npc.residenceBed())
                    .getValue(BedBlock.OCCUPIED));
        }
        @Override public boolean canContinueToUse() { return canUse(); }
        /**
         * Door opening follows sleepOpenDoors only while the NPC heads to bed; stop restores the
         * normal door setting.
         */
        @Override public void start() {
            if (npc.getNavigation() instanceof GroundPathNavigation ground) {
                ground.setCanOpenDoors(npc.aiSettings().sleepOpenDoors);
            }
        }
        @Override public void tick() {
            if (npc.isSleeping()) return;
            BlockPos bed = npc.residenceBed();
            if (bed == null) {
                npc.getNavigation().stop();
                return;
            }
            NpcResidenceAccess.approachDoor(npc, bed);
            // Sleep starts only on contact with the bed. Until then the NPC re-paths every 20
            // ticks, or after retryTicks, while approachDoor runs on each tick.
            if (NpcResidenceAccess.touching(npc, bed)) {
                npc.getNavigation().stop();
                npc.startSleeping(bed);
            } else if (--delay <= 0) {
                delay = 20;
                NpcResidenceAccess.navigate(npc, bed);
                delay = NpcActionRange.retryTicks(npc, delay);
            }
        }
        @Override public void stop() {
            npc.getNavigation().stop();
            if (npc.getNavigation() instanceof GroundPathNavigation ground) {
                ground.setCanOpenDoors(
                        npc.aiSettings().openDoors || npc.residenceDoorAccess());
            }
            // Stopping the goal, including through suspend on a handover, wakes the NPC.
            if (npc.isSleeping()) npc.stopSleeping();
        }
    }

}
