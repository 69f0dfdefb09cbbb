/*
 * Goal that chases and attacks the NPC's target in melee or ranged style, then may walk it back to
 * where the fight began. start records that origin. Each tick drops the target once chase
 * distance, leash distance from origin, lost sight or canFight fails, and sets returning when the
 * NPC should head back. Returning keeps the goal running with no target until the NPC is near
 * origin or 200 ticks pass. pathDelay limits how often paths are recomputed, and attackDelay
 * spaces attacks.
 */
package net.lorvifen.npc;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;

final class NpcCombatGoal extends Goal {
    private final LorvifenNpcEntity npc;
    private final NpcRangedAttack ranged;
    private Vec3 origin;
    private int pathDelay;
    private int attackDelay;
    /**
     * Consecutive ticks without line of sight; reset to 0 whenever the target is seen.
     */
    private int unseen;
    private boolean returning;
    private int returnTicks;

    NpcCombatGoal(LorvifenNpcEntity npc) {
        this.npc = npc;
        this.ranged = new NpcRangedAttack(npc);
        setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override public boolean requiresUpdateEveryTick() { return true; }

    @Override
    public boolean canUse() {
        // Also runs with no target while returning, so the walk back continues after the target is
        // cleared.
        return npc.ownsAi() && npc.combatEnabled()
            && (returning || npc.getTarget() != null)
            && !npc.huntingTarget(npc.getTarget()) && !npc.isSleeping();
    }

    @Override public boolean canContinueToUse() { return canUse(); }

    @Override
    public void start() {
        if (!returning) origin = npc.position();
        pathDelay = 0;
        unseen = 0;
        returnTicks = 0;
    }

    @Override
    public void tick() {
        var s = npc.aiSettings();
        if (attackDelay > 0) attackDelay--;
        if (returning) {
            npc.setTarget(null);
            // Return ends within about 1.41 blocks of origin (squared distance 2), after 200
            // return ticks, or when there is no origin.
            if (origin == null || npc.position().distanceToSqr(origin) < 2.0 || ++returnTicks > 200) {
                returning = false;
                npc.getNavigation().stop();
                return;
            }
            if (--pathDelay <= 0) {
                pathDelay = s.repathTicks;
                NpcActionRange.navigateExact(npc, BlockPos.containing(origin), 1.0);
                pathDelay = NpcActionRange.retryTicks(npc, pathDelay);
            }
            return;
        }
        var target = npc.getTarget();
        if (target == null) return;
        boolean visible = npc.getSensing().hasLineOfSight(target);
        unseen = visible ? 0 : unseen + 1;
        // Distances are compared squared, e.g. a chaseDistance of 16 is checked against 256; the
        // sight rule applies only when requireSight is set.
        if (!npc.canFight(target)
            || npc.distanceToSqr(target) > s.chaseDistance * s.chaseDistance
            || (origin != null && npc.position().distanceToSqr(origin) > s.leashDistance * s.leashDistance)
            || s.requireSight && unseen > s.lostSightTicks) {
            npc.setTarget(null);
            npc.getNavigation().stop();
            returning = !npc.huntingTarget(target) && s.returnAfterCombat && origin != null
                && npc.position().distanceToSqr(origin) > 2.0;
            return;
        }

        npc.getLookControl().setLookAt(target, 30.0F, 30.0F);
        double distance = npc.distanceTo(target);
        boolean melee = s.combatStyle == NpcSettings.CombatStyle.MELEE;
        if (--pathDelay <= 0) {
            pathDelay = s.repathTicks;
            // A ranged NPC that is too close backs off horizontally: at distance 2 with
            // minCombatDistance 5, the step is min(4, 5 - 2 + 1) = 4 blocks; a zero direction
            // falls back to +X.
            if (!melee && distance < s.minCombatDistance) {
                var away = npc.position().subtract(target.position()).multiply(1, 0, 1);
                if (away.lengthSqr() < 0.001) away = new Vec3(1, 0, 0);
                var pos = npc.position().add(away.normalize()
                    .scale(Math.min(4.0, s.minCombatDistance - distance + 1.0)));
                NpcActionRange.navigateExact(npc, BlockPos.containing(pos), s.chaseSpeed);
            } else if (distance > (melee ? s.attackReach * 0.9 : s.maxCombatDistance)) {
                NpcActionRange.navigate(npc, target.blockPosition(), s.chaseSpeed);
            } else {
                npc.getNavigation().stop();
            }
            pathDelay = NpcActionRange.retryTicks(npc, pathDelay);
        }
        npc.setSprinting(!npc.getNavigation().isDone() && s.chaseSpeed > 1.1);
        if (s.combatStyle == NpcSettings.CombatStyle.RANGED) {
            // The interval restarts only when the ranged attack reports a shot.
            if (attackDelay == 0 && ranged.tick(target, visible, distance)) attackDelay = s.attackInterval;
            return;
        }
        if (visible && distance <= s.attackReach && attackDelay == 0) {
            attackDelay = s.attackInterval;
            NpcMeleeAttack.attack(npc, target, s.meleeKnockback);
        }
    }

    @Override
    public void stop() {
        ranged.cancel();
        if (npc.ownsAi()) {
            npc.getNavigation().stop();
            npc.setSprinting(false);
        }
        returning = false;
        origin = null;
    }
}
