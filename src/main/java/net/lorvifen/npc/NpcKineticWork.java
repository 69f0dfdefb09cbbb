/*
 * Drives an NPC's operation of a Create crank or valve for one tick. It keeps session memory so a
 * crank can be turned over consecutive ticks without a new execution permit. operate first checks
 * the run, authority and world-access gates. It then either continues an existing crank session
 * when NpcKineticSessionPolicy.consecutive accepts the remembered state, or starts fresh: it
 * computes a budget, obtains a permit from NpcWorkExecution, performs the action, re-samples the
 * block to confirm the effect, and reports completion or failure. Only a successful crank start
 * sets the session fields, and stop clears part of them.
 */
package net.lorvifen.npc;

import net.lorvifen.npc.compat.NpcCreateKinetics;
import net.lorvifen.npc.core.NpcKineticSessionPolicy;
import net.lorvifen.npc.core.NpcKineticWorkState;
import net.minecraft.core.BlockPos;

final class NpcKineticWork {

    /**
     * Session memory for the current crank run. device and definition are compared by identity,
     * and epoch, revision and ordinal snapshot the NPC at session start.
     */
    private Object device;
    private NpcDayCycle.Entry definition;
    private long epoch;
    private long revision;
    private long ordinal;
    /**
     * -1 means no tick is recorded, and stop restores it. epoch, revision, ordinal and condition
     * are left as they are until the next crank start overwrites them.
     */
    private long lastTick = -1L;
    private int remaining;
    private String condition = "";

    void stop() {
        device = null;
        definition = null;
        lastTick = -1L;
        remaining = 0;
    }

    boolean operate(
        LorvifenNpcEntity npc,
        NpcDayCycle.Entry entry,
        NpcKineticWorkState.Run run,
        NpcCreateKinetics.Sample sample,
        boolean reverse
    ) {
        // An empty condition selects the plain create_crank or create_valve adapter rather than
        // the control variants.
        return operate(npc, entry, run, sample, reverse, "");
    }

    boolean operate(
        LorvifenNpcEntity npc,
        NpcDayCycle.Entry entry,
        NpcKineticWorkState.Run run,
        NpcCreateKinetics.Sample sample,
        boolean reverse,
        String condition
    ) {
        if (!NpcNativeWorkService.canRun(npc) || !NpcActorAuthorityService.canAffect(npc) || !NpcWorldAccessBroker.canAct(npc)) {
            stop();
            return false;
        }
        // Without a tracked execution any remembered session is dropped, so only the fresh-start
        // path below can run.
        boolean finiteContinuation = NpcWorkExecution.tracked(npc);
        if (!finiteContinuation) {
            stop();
        }
        long now = npc.level().getGameTime();
        // Kind 1 is a crank; anything else is treated as a valve.
        boolean crank = sample.kind() == 1;
        String adapter = condition.isEmpty()
            ? crank ? "create_crank" : "create_valve"
            : crank ? "create_control_crank" : "create_control_valve";
        // Continuation applies only to cranks under the same condition. The policy receives the
        // last tick, the current tick, the remaining turns, whether the authority epoch and
        // revision still match, and whether the entry and device are the same objects.
        if (
            finiteContinuation
                && crank
                && this.condition.equals(condition)
                && NpcKineticSessionPolicy.consecutive(
                    lastTick,
                    now,
                    remaining,
                    epoch == npc.actorAuthorityEpoch()
                        && revision == npc.revision(),
                    definition == entry,
                    device == sample.entity(),
                    true,
                    NpcKineticWorkLeases.manualBusy(
                        npc.level(),
                        new BlockPos(run.x, run.y, run.z)
                    )
                )
        ) {
            if (
                !NpcCreateKineticProof.allows(npc, sample)
                    || !NpcWorkExecution.continuingControl(npc, adapter, ordinal)
                    || !NpcWorldAccessBroker.canStart(npc)
            ) {
                stop();
                return false;
            }
            if (!NpcCreateKinetics.operate(sample, reverse)) {
                run.uncertain = true;
                stop();
                return false;
            }
            // Each continued tick uses one turn of the budget set at session start.
            remaining--;
            lastTick = now;
            NpcCreateKinetics.dirty(sample);
            NpcCreateKineticProof.touch(sample);
            NpcWorldAccessBroker.progress(npc);
            return true;
        }
        // Every path from here starts fresh, so the old session is cleared even if this call then
        // returns false.
        stop();
        if (!NpcCreateKineticProof.allows(npc, sample)) {
            return false;
        }
        // A valve always gets a budget of one. A crank's budget comes from the policy, which
        // considers timing only when no condition is set.
        int budget = crank
            ? NpcKineticSessionPolicy.budget(
                condition.isEmpty() && entry.kinetics.timed,
                run.elapsed,
                entry.kinetics.duration
            )
            : 1;
        if (budget == 0) {
            return false;
        }
        if (
            !crank
                && (
                    NpcCreateKinetics.action(sample).isEmpty()
                        || !NpcKineticSessionPolicy.finiteReady(
                            sample.inUse(),
                            sample.cooldown(),
                            sample.speed()
                        )
                )
        ) {
            return false;
        }
        BlockPos at = new BlockPos(run.x, run.y, run.z);
        // The before hash covers actor, block, progress, entry signature, direction and condition,
        // and is reused inside the completion hash below.
        String before = NpcWorkExecution.hash(
            NpcCookingWork.actor(npc) + "|" + sample.block() + "|" + run.elapsed
                + "|" + run.finished + "|" + entry.kinetics.signature()
                + "|" + reverse + "|" + condition
        );
        NpcWorkExecution.Permit permit = NpcWorkExecution.permit(
            npc,
            entry,
            adapter,
            NpcWorkExecution.address(npc, at, -1),
            NpcWorkExecution.address(npc, at, -1),
            NpcWorkExecution.hash(sample.block() + "|" + sample.kind()),
            1,
            before
        );
        if (permit == NpcWorkExecution.Permit.WAITING) {
            return false;
        }
        try {
            if (!NpcCreateKinetics.operate(sample, reverse)) {
                throw new IllegalStateException("create_control_acceptance_unknown");
            }
            // The block is re-sampled at the run position. It must still be the same entity with a
            // positive inUse, or the result counts as unknown and is handled as a failure.
            NpcCreateKinetics.Sample after = NpcCreateKinetics.sample(
                npc.level(),
                at,
                0.0F
            );
            if (after == null || after.entity() != sample.entity() || after.inUse() <= 0) {
                throw new IllegalStateException("create_control_result_unknown");
            }
            if (!crank) {
                String action = NpcCreateKinetics.action(after);
                if (action.isEmpty()) {
                    throw new IllegalStateException("create_valve_token_unavailable");
                }
                run.nativeAction = action;
            }
            NpcCreateKinetics.dirty(after);
            NpcCreateKineticProof.touch(after);
            // Only a READY permit reports completion. The completion hash extends before with the
            // observed state and elapsed plus one.
            if (permit == NpcWorkExecution.Permit.READY) {
                NpcWorkExecution.completed(
                    npc,
                    NpcWorkExecution.hash(
                        before + "|" + after.inUse() + "|" + after.cooldown()
                            + "|" + after.speed() + "|" + run.nativeAction
                            + "|" + (run.elapsed + 1)
                    ),
                    1
                );
            }
            if (crank) {
                device = sample.entity();
                definition = entry;
                epoch = npc.actorAuthorityEpoch();
                revision = npc.revision();
                ordinal = npc.workOrdinal();
                // The start itself uses one turn, so a budget of 5 leaves 4 for consecutive ticks.
                remaining = budget - 1;
                lastTick = now;
                this.condition = condition;
            }
            return true;
        } catch (RuntimeException | LinkageError failure) {
            run.uncertain = true;
            if (permit == NpcWorkExecution.Permit.READY) {
                NpcWorkExecution.failed(npc, failure);
            }
            stop();
            return false;
        }
    }
}
