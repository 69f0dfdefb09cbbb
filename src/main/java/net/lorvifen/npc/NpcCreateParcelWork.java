/*
 * Manages the reserved single-item parcel an NPC carries for a container route, from choosing a
 * batch to delivering or returning it. candidate creates or resets the parcel state, recording the
 * source, destination and return storage blocks and their identities; valid, original and
 * originalTarget keep checking that the cargo slot and those blocks are unchanged. picked
 * registers the picked item as factory cargo, returning switches the carry to the return phase,
 * and insert moves the one item into the target storage through a NpcFactoryWork effect. Errors
 * with unknown results leave a fault on the parcel state, which keeps it pending.
 */
package net.lorvifen.npc;

import java.util.Objects;
import java.util.UUID;

import net.lorvifen.npc.compat.NpcCreateJobs;
import net.lorvifen.npc.core.NpcActorAuthorityPolicy;
import net.lorvifen.npc.core.NpcCreateJobSettings;
import net.lorvifen.npc.core.NpcCreateJobState;
import net.lorvifen.npc.core.NpcCreateParcelState;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;

final class NpcCreateParcelWork {
    /**
     * An NPC counts as enrolled when its work is tracked or a parcel is still carried or faulted.
     */
    static boolean enrolled(LorvifenNpcEntity npc, NpcCreateJobState state) {
        return NpcWorkExecution.tracked(npc) || pending(state);
    }

    private static BlockPos pos(NpcCreateJobSettings.Point p) {
        return new BlockPos(p.x, p.y, p.z);
    }

    private static boolean storage(BlockEntity be) {
        return NpcFactoryMachines.inventory(be);
    }

    static boolean watched(LorvifenNpcEntity npc) {
        return npc.level() instanceof ServerLevel l && NpcBackgroundDefinition.watched(l,
                NpcActorAuthorityService.location(npc));
    }

    /**
     * A custom work site takes priority; otherwise only an absolute located entry gives a portal,
     * and anything else throws, which candidate turns into "unavailable".
     */
    private static NpcCreateJobSettings.Point portal(NpcDayCycle.Entry e) {
        NpcCreateJobSettings.Point p = new NpcCreateJobSettings.Point();
        p.set = true;
        if (e.workSite.origin == NpcWorkSiteSettings.Origin.CUSTOM) {
            p.dimension = e.workSite.dimension;
            p.x = e.workSite.point.x;
            p.y = e.workSite.point.y;
            p.z = e.workSite.point.z;
        } else if (e.located && !e.relativeToNpc) {
            p.dimension = e.dimension;
            p.x = e.x;
            p.y = e.y;
            p.z = e.z;
        } else {
            throw new IllegalArgumentException("parcel_portal");
        }
        return p;
    }

    /**
     * Returns "" when the parcel state is usable, "changed" for a faulted or moved setup,
     * "waiting" while a handoff or suspension blocks a reset, and "unavailable" when storage
     * cannot be read.
     */
    static String candidate(LorvifenNpcEntity npc, NpcDayCycle.Entry entry, NpcCreateJobState state,
                            NpcCreateJobSettings plan, NpcCreateJobSettings.Route route, ItemStack probe) {
        NpcCreateParcelState previous = state.parcel;
        if (!previous.fault.isEmpty()) {
            return "changed";
        }
        boolean container = route.target.equals("CONTAINER");
        boolean enrolled = enrolled(npc, state);
        if (!container && enrolled && !watched(npc)) {
            return "unavailable";
        }
        // Leaving the parcel flow cancels a pending pickup's extract adapter and waits for any
        // busy handoff before wiping the state.
        if (!enrolled || !container) {
            if (previous.managed && previous.phase.equals("PICKUP")) {
                NpcWorkExecution.cancelAdapter(npc, "create_parcel_extract", "parcel_route_changed");
                if (NpcWorkExecution.handoffBusy(npc)
                        || NpcWorkExecution.suspended(npc.level().getServer(), npc.getUUID())) {
                    return "waiting";
                }
            }
            state.parcel = new NpcCreateParcelState();
            return "";
        }
        String fingerprint = NpcWorkExecution.item(npc, probe);
        // The same item and the same three storage blocks keep the existing pickup, but only while
        // the recorded block identities still match.
        if (previous.managed && previous.phase.equals("PICKUP")
                && previous.fingerprint.equals(fingerprint)
                && previous.source.key().equals(plan.source.key())
                && previous.destination.key().equals(route.destination.key())
                && previous.returns.key().equals(plan.returns.key())) {
            return original(npc, previous) ? "" : "changed";
        }
        if (previous.managed && previous.phase.equals("PICKUP")
                && (NpcWorkExecution.handoffBusy(npc)
                || NpcWorkExecution.suspended(npc.level().getServer(), npc.getUUID()))) {
            return "waiting";
        }
        ServerLevel level = (ServerLevel) npc.level();
        try {
            NpcCreateParcelState value = new NpcCreateParcelState();
            value.managed = true;
            value.phase = "PICKUP";
            // Each new plan gets a fresh batch id, and definition hashes the entry's JSON, so any
            // edit to the entry changes it.
            value.batch = UUID.randomUUID().toString();
            value.definition = NpcWorkExecution.hash(NpcSettings.GSON.toJson(entry));
            value.fingerprint = fingerprint;
            value.address = NpcCreateJobs.address(probe);
            value.source = plan.source.copy();
            value.destination = route.destination.copy();
            value.returns = plan.returns.copy();
            value.portal = portal(entry);
            // Registered at the block centre: a portal at x=10, z=-4 becomes 10.5, -3.5.
            NpcWorkDomainRegistry.parcel(
                    value,
                    new NpcActorAuthorityPolicy.Location(value.portal.dimension, value.portal.x + 0.5D,
                            value.portal.y, value.portal.z + 0.5D)
            );
            BlockEntity source = NpcFactoryMachines.peek(level, pos(value.source));
            BlockEntity destination = NpcFactoryMachines.peek(level, pos(value.destination));
            BlockEntity returns = NpcFactoryMachines.peek(level, pos(value.returns));
            if (!storage(source) || !storage(destination) || !storage(returns)) {
                return "unavailable";
            }
            value.sourceIdentity = NpcFactoryIdentityData.ensure(source);
            value.destinationIdentity = NpcFactoryIdentityData.ensure(destination);
            value.returnsIdentity = NpcFactoryIdentityData.ensure(returns);
            value.validate();
            // The state is replaced only after validate succeeds; an exception earlier keeps the
            // previous parcel state.
            state.parcel = value;
            return "";
        } catch (RuntimeException unsupported) {
            return "unavailable";
        }
    }

    /**
     * False in any dimension other than the portal's, or when any of the three blocks no longer
     * carries its recorded identity.
     */
    static boolean original(LorvifenNpcEntity npc, NpcCreateParcelState p) {
        if (!(npc.level() instanceof ServerLevel l) || !l.dimension().identifier().toString().equals(p.portal.dimension)) {
            return false;
        }
        return NpcFactoryIdentityData.matches(NpcFactoryMachines.peek(l, pos(p.source)), p.sourceIdentity)
                && NpcFactoryIdentityData.matches(NpcFactoryMachines.peek(l, pos(p.destination)), p.destinationIdentity)
                && NpcFactoryIdentityData.matches(NpcFactoryMachines.peek(l, pos(p.returns)), p.returnsIdentity);
    }

    static boolean originalTarget(LorvifenNpcEntity npc, NpcCreateParcelState p, boolean returning) {
        if (!(npc.level() instanceof ServerLevel l) || !l.dimension().identifier().toString().equals(p.portal.dimension)) {
            return false;
        }
        NpcCreateJobSettings.Point target = returning ? p.returns : p.destination;
        BlockEntity device = NpcFactoryMachines.peek(l, pos(target));
        return storage(device) && NpcFactoryIdentityData.matches(
                device, returning ? p.returnsIdentity : p.destinationIdentity);
    }

    /**
     * The slot must hold exactly one item whose fingerprint and address match the parcel and that
     * the cargo ledger lists as one unit of this batch.
     */
    private static boolean ownsCargo(LorvifenNpcEntity npc, NpcCreateJobState state) {
        if (state.parcelSlot < 0 || state.parcelSlot >= npc.inventorySlots()) {
            return false;
        }
        NpcCreateParcelState p = state.parcel;
        ItemStack item = npc.inventory().getItem(state.parcelSlot);
        return item.getCount() == 1 && NpcWorkExecution.item(npc, item).equals(p.fingerprint)
                && Objects.equals(NpcCreateJobs.address(item), p.address)
                && npc.workCargo().factory(state.parcelSlot, p.fingerprint, p.batch) == 1;
    }

    /**
     * A recoverable device fault with the cargo still owned and no handoff or suspension is turned
     * back into a return trip before the final check.
     */
    static boolean valid(LorvifenNpcEntity npc, NpcCreateJobState state) {
        NpcCreateParcelState p = state.parcel;
        if (!p.managed) {
            return true;
        }
        if (p.recoverableDeviceFault() && ownsCargo(npc, state) && !NpcWorkExecution.handoffBusy(npc)
                && !NpcWorkExecution.suspended(npc.level().getServer(), npc.getUUID())) {
            p.resumeReturnAfterDeviceFault();
        }
        return p.carrying() && p.fault.isEmpty() && ownsCargo(npc, state);
    }

    /**
     * Mixing in the block entity's identity hash makes the evidence differ when the block entity
     * object at that position is replaced, even if its data looks the same.
     */
    static String evidence(LorvifenNpcEntity npc, NpcCreateJobState state, BlockPos point,
                           NpcContainerAccess.Access access, int slot) {
        return !NpcWorkExecution.tracked(npc) ? "" : NpcWorkExecution.hash(
                NpcWorkExecution.evidence(npc, point, access, slot) + "|" + NpcSettings.GSON.toJson(state.parcel)
                        + "|" + state.parcelSlot + "|" + System.identityHashCode(npc.level().getBlockEntity(point)));
    }

    /**
     * The cargo entry needs the current operation id; without one the pickup throws instead of
     * leaving untracked cargo.
     */
    static void picked(LorvifenNpcEntity npc, NpcCreateJobState state, int slot) {
        NpcCreateParcelState p = state.parcel;
        if (!p.managed) {
            return;
        }
        p.picked(1);
        UUID operation = NpcWorkExecution.operation(npc);
        if (operation == null) {
            throw new IllegalStateException("parcel_receipt_missing");
        }
        npc.workCargo().addFactory(operation, p.fingerprint, slot, 1,
                NpcWorkExecution.address(npc, pos(p.destination), -1),
                NpcWorkExecution.address(npc, pos(p.source), -1), p.batch, p.definition);
        npc.workCargo().validate();
    }

    static void returning(NpcCreateJobState state) {
        if (state.parcel.managed && state.parcel.phase.equals("CARRY")) {
            state.parcel.returning();
        }
    }

    /**
     * Returns -2 when the parcel, the phase or the target block does not match, -1 when the effect
     * is not ready, otherwise the 0 or 1 items moved.
     */
    static int insert(LorvifenNpcEntity npc, NpcCreateJobState state, NpcContainerAccess.Access access,
                      int targetSlot, boolean returning) {
        NpcCreateParcelState p = state.parcel;
        if (!valid(npc, state) || returning != p.phase.equals("RETURN")
                || !originalTarget(npc, p, returning)) {
            return -2;
        }
        NpcCreateJobSettings.Point target = returning ? p.returns : p.destination;
        BlockPos at = pos(target);
        ItemStack stack = npc.inventory().getItem(state.parcelSlot);
        String adapter = returning
                ? "create_parcel_return"
                : "create_parcel_deliver";
        try (NpcFactoryWork.Effect effect = NpcFactoryWork.prepare(
                npc, npc.dayEntryInternal(), adapter,
                NpcWorkExecution.address(npc, npc.blockPosition(), state.parcelSlot),
                NpcWorkExecution.address(npc, at, targetSlot), p.fingerprint, 1,
                evidence(npc, state, at, access, targetSlot))) {
            if (!effect.ready()) {
                return -1;
            }
            int moved = access.insert(targetSlot, stack.copyWithCount(1), state.parcelSlot);
            if (moved < 0 || moved > 1) {
                throw new IllegalStateException("parcel_native_count");
            }
            // One moved item consumes the cargo entry, records the delivery and clears the parcel
            // and the carried item.
            if (moved == 1) {
                stack.shrink(1);
                npc.workCargo().factoryConsumed(state.parcelSlot, p.fingerprint, p.batch, 1);
                p.delivered(returning, 1);
                state.clearParcel();
                npc.clearItemCarry();
            }
            npc.inventoryChanged();
            // Evidence is recomputed after the insertion so the effect records the state it
            // produced.
            effect.finish(evidence(npc, state, at, access, targetSlot), moved);
            return moved;
        } catch (RuntimeException | LinkageError unknown) {
            p.fail("parcel_native_result_unknown");
            throw unknown;
        }
    }

    /**
     * A parcel is pending while managed, bound to a slot, and either carrying or faulted.
     */
    static boolean pending(NpcCreateJobState state) {
        return state.parcel.managed && state.parcelSlot >= 0 && (state.parcel.carrying() || !state.parcel.fault.isEmpty());
    }

    static boolean originalDuty(NpcCreateJobState state, NpcDayCycle.Entry entry) {
        return pending(state) && NpcCreateJobsController.handles(entry);
    }

    /**
     * Unmanaged parcels are left unchanged; a managed one gets the same unknown-result fault
     * insert uses.
     */
    static void fault(NpcCreateJobState state) {
        if (state.parcel.managed) {
            state.parcel.fail("parcel_native_result_unknown");
        }
    }

    private NpcCreateParcelWork() {
    }
}
