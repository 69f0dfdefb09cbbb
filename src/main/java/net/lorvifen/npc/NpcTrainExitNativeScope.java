/*
 * Gives one NPC on the server thread short-lived permission to leave its vehicle and, for a DEATH
 * request, to die, while the authority store still backs the operation. open validates the
 * operation and registers the scope in a thread-local, and static hooks given the entity or
 * passenger look it up there. finish is the only place that sets calling and grants the one-shot
 * permits. A detach must pass takeDetach, then allowDetach, then location, in that order, and the
 * flags set along the way feed unseated, died and definiteNoEffect after finish returns. close
 * must run, because open refuses while a scope is set on the thread.
 */
package net.lorvifen.npc;

import java.io.IOException;
import java.util.Objects;

import net.lorvifen.npc.core.NpcActorAuthorityPolicy;
import net.lorvifen.npc.core.NpcCreateLiveExitPolicy;
import net.lorvifen.npc.core.NpcTrainExitOperation;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;

/** Thread-bound source authority for both native train-exit invocations. */
final class NpcTrainExitNativeScope implements AutoCloseable {
    private static final ThreadLocal<NpcTrainExitNativeScope> CURRENT = new ThreadLocal<>();
    /**
     * The scope that was current when this one was created; close restores it.
     */
    private final NpcTrainExitNativeScope previous;
    final LorvifenNpcEntity npc;
    final NpcTrainExitOperation operation;
    private final CompoundTag expected;
    /**
     * Vehicle at open time; detach approval and location are checked against this exact instance.
     */
    private final Entity vehicle;
    /**
     * Whether the NPC was already dead at open; such an NPC is not killed again and can't report
     * died().
     */
    private final boolean initiallyDead;
    /**
     * calling is true only inside finish. The permits are one-shot, and the invocation flags
     * record that a hook consumed one. finalApproved and locationConsumed track the detach
     * sequence, and explicitVeto records any refusal.
     */
    private boolean calling, detachPermit, deathPermit, detachInvocation, deathInvocation,
            finalApproved, locationConsumed, explicitVeto, entered, detachReturnedNormally;

    private NpcTrainExitNativeScope(LorvifenNpcEntity npc, NpcTrainExitOperation operation,
            CompoundTag expected) {
        this.npc = npc;
        this.operation = operation;
        this.expected = expected.copy();
        this.vehicle = npc.getVehicle();
        this.initiallyDead = npc.nativeTrainExitDead();
        previous = CURRENT.get();
        CURRENT.set(this);
    }

    static NpcTrainExitNativeScope open(
            LorvifenNpcEntity npc, NpcTrainExitOperation operation, CompoundTag expected) {
        Objects.requireNonNull(npc);
        Objects.requireNonNull(operation);
        Objects.requireNonNull(expected);
        // Only one scope per thread is allowed, the operation must be STARTED, and the live body
        // must still equal expected.
        if (CURRENT.get() != null || operation.stage() != NpcTrainExitOperation.Stage.STARTED
                || !current(npc, operation)
                || !NpcTrainExitBodies.sameBefore(expected, body(npc), operation, true)) {
            throw new IllegalStateException("train_exit_native_scope");
        }
        return new NpcTrainExitNativeScope(npc, operation, expected);
    }

    private static CompoundTag body(LorvifenNpcEntity npc) {
        try { return NpcCreateLiveExit.currentNativeSource(npc); }
        catch (IOException invalid) {
            throw new IllegalStateException("train_exit_native_body", invalid);
        }
    }

    /**
     * Re-checks authority: server thread, entity not removed and still the registered original for
     * its UUID, a durable store entry matching the operation root, the active request still the
     * latest, and priority held.
     */
    private static boolean current(LorvifenNpcEntity npc, NpcTrainExitOperation operation) {
        MinecraftServer server = npc.level().getServer();
        if (server == null || !server.isSameThread() || npc.isRemoved()
                || NpcActorAuthorityService.registeredOriginal(server, npc.getUUID()) != npc) {
            return false;
        }
        var store = NpcActorAuthorityService.store(server);
        NpcActorAuthorityPolicy.State root = store.state(npc.getUUID());
        return store.available() && store.durable(npc.getUUID()) && operation.matchesRoot(root)
                && operation.latest().equals(operation.active().request())
                && NpcCreateLiveExit.priorityCurrent(npc, operation);
    }

    private boolean freshBefore() {
        return current(npc, operation)
                && NpcTrainExitBodies.sameBefore(expected, body(npc), operation, true);
    }

    static boolean active(LorvifenNpcEntity npc) {
        var scope = CURRENT.get();
        return scope != null && scope.npc == npc;
    }

    static boolean natural(LorvifenNpcEntity npc) {
        var scope = CURRENT.get();
        return scope != null && scope.npc == npc
                && scope.operation.active().request().reason()
                        == NpcCreateLiveExitPolicy.Reason.NATURAL;
    }

    /**
     * True only after a natural exit has unseated the NPC, and only while the store's operation
     * for this entity still has an active request with the same effect identity.
     */
    static boolean naturalApplied(LorvifenNpcEntity npc) {
        var scope = CURRENT.get();
        if (scope == null || scope.npc != npc
                || scope.operation.active().request().reason()
                        != NpcCreateLiveExitPolicy.Reason.NATURAL || !scope.unseated()) {
            return false;
        }
        var root = NpcActorAuthorityService.store(npc.level().getServer()).state(npc.getUUID());
        var current = NpcTrainExitRuntime.operation(root);
        return current != null && current.active() != null
                && current.effectIdentity().equals(scope.operation.effectIdentity());
    }

    static void vetoBeforeDetach(Object passenger) {
        var scope = CURRENT.get();
        if (scope != null && scope.npc == passenger) scope.explicitVeto = true;
    }

    /**
     * Hands out the detach token at most once per scope, and only while finish is calling with a
     * vehicle present at open.
     */
    static boolean takeDetach(LorvifenNpcEntity npc) {
        var scope = CURRENT.get();
        if (scope == null || scope.npc != npc || !scope.calling || !scope.detachPermit
                || scope.detachInvocation) return false;
        scope.detachPermit = false;
        scope.detachInvocation = true;
        return true;
    }

    /**
     * The death token also needs a DEATH request, the NPC off its vehicle, and authority
     * re-checked at that moment.
     */
    static boolean takeDeath(LorvifenNpcEntity npc) {
        var scope = CURRENT.get();
        if (scope == null || scope.npc != npc || !scope.calling || !scope.deathPermit
                || scope.deathInvocation || scope.operation.active().request().reason()
                        != NpcCreateLiveExitPolicy.Reason.DEATH || npc.isPassenger()
                || !current(npc, scope.operation)) return false;
        scope.deathPermit = false;
        scope.deathInvocation = true;
        return true;
    }

    /**
     * Passengers other than this scope's NPC pass through. For the NPC, approval needs the detach
     * token already taken, no earlier approval, the same vehicle and an unchanged before-body; any
     * failure records a veto.
     */
    static boolean allowDetach(Object passenger) {
        var scope = CURRENT.get();
        if (scope == null || scope.npc != passenger) return true;
        if (!scope.calling || !scope.detachInvocation || scope.finalApproved
                || scope.locationConsumed || scope.npc.getVehicle() != scope.vehicle
                || !scope.freshBefore()) {
            scope.explicitVeto = true;
            return false;
        }
        scope.finalApproved = true;
        return true;
    }

    /**
     * Leaves the location value unchanged. For the scope's NPC it enforces, once, that approval
     * came first and the vehicle matches, and it throws otherwise.
     */
    static Object location(Object original, Object passenger, Object vehicle) {
        var scope = CURRENT.get();
        if (scope == null || scope.npc != passenger) return original;
        if (!scope.calling || !scope.finalApproved || scope.locationConsumed
                || scope.vehicle != vehicle) {
            throw new IllegalStateException("train_exit_native_location_scope");
        }
        scope.locationConsumed = true;
        return original;
    }

    /**
     * A re-entrant call or a stale body vetoes without acting.
     */
    void finish(DamageSource damage) {
        if (calling || !freshBefore()) {
            explicitVeto = true;
            return;
        }
        entered = true;
        calling = true;
        // With no vehicle at open there is nothing to detach, so no detach token is offered.
        detachPermit = vehicle != null;
        try {
            if (npc.isPassenger()) {
                npc.stopRiding();
                // Set only if stopRiding returned without throwing.
                detachReturnedNormally = true;
            }
            detachPermit = false;
            // Still seated means the detach was refused, so the exit is not finished.
            if (npc.isPassenger()) return;
            npc.finishCreateLiveExit(NpcCreateLiveExitPolicy.Reason.FORCED, null);
            // Only a DEATH request on an NPC alive at open goes on to kill it.
            if (operation.active().request().reason() != NpcCreateLiveExitPolicy.Reason.DEATH
                    || initiallyDead) return;
            // Authority is checked again right before the kill; losing it vetoes the death.
            if (!current(npc, operation)) {
                explicitVeto = true;
                return;
            }
            deathPermit = true;
            npc.setHealth(0.0F);
            npc.die(damage == null ? npc.damageSources().generic() : damage);
        } finally {
            detachPermit = false;
            deathPermit = false;
            calling = false;
        }
    }

    /**
     * With no vehicle at open, entering finish and not riding is enough; otherwise the approved
     * detach and its location step must both have happened. For example, vehicle null and not a
     * passenger after finish gives true while finalApproved is still false.
     */
    boolean unseated() {
        return entered && (vehicle == null
                ? !npc.isPassenger()
                : finalApproved && locationConsumed && !npc.isPassenger());
    }

    boolean died() {
        return unseated() && !initiallyDead && deathInvocation && npc.nativeTrainExitDead();
    }

    /**
     * True when the attempt was refused, or its detach returned without any approval, location or
     * death step, and the NPC still rides the same vehicle with an unchanged before-body. body may
     * throw IllegalStateException here.
     */
    boolean definiteNoEffect() {
        return (explicitVeto || detachInvocation && detachReturnedNormally)
                && !finalApproved && !locationConsumed && !deathInvocation
                && npc.getVehicle() == vehicle
                && NpcTrainExitBodies.sameBefore(expected, body(npc), operation, true);
    }

    /**
     * Restores the scope that was current at creation, or clears the thread-local so a later open
     * on this thread can succeed.
     */
    @Override public void close() {
        if (previous == null) CURRENT.remove(); else CURRENT.set(previous);
    }
}
