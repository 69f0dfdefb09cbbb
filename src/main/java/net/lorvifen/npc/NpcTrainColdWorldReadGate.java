/*
 * Decides whether an NPC whose authority root records a cold capture-abort-rebase transition may
 * accept a stored body (readAllowed) or keep its live state (nativeAdmission). Both paths first
 * call transition, which reads the root from the server's authority store and decodes it. Both
 * then call header, which compares a train trip runtime against the decoded capture. readAllowed
 * takes the epoch, revision and trip from NBT after checking tag types and markers.
 * nativeAdmission takes them from the entity's own fields. Every failed check, including a decode
 * exception, yields false or null rather than an error.
 */
package net.lorvifen.npc;

import java.util.List;

import net.lorvifen.npc.core.NpcActorAuthorityPolicy;
import net.lorvifen.npc.core.NpcCreatePassengerPolicy;
import net.lorvifen.npc.core.NpcTrainColdCapture;
import net.lorvifen.npc.core.NpcTrainColdTransition;
import net.lorvifen.npc.core.NpcTrainTripRuntime;
import net.lorvifen.npc.core.NpcTrainTripState;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;

final class NpcTrainColdWorldReadGate {
    private NpcTrainColdWorldReadGate() {
    }

    /**
     * Returns null when there is no server, when called off the server thread, or when the root is
     * not stable, not durable, not owned by the world entity, or not a "CT1|" execution. Callers
     * therefore cannot tell a missing transition from an invalid one.
     */
    private static NpcTrainColdTransition transition(LorvifenNpcEntity npc) {
        MinecraftServer server = npc.level().getServer();
        if (server == null || !server.isSameThread()) {
            return null;
        }
        NpcActorAuthorityStore store = NpcActorAuthorityService.store(server);
        NpcActorAuthorityPolicy.State root = store.state(npc.getUUID());
        if (!store.available()
            || !store.durable(npc.getUUID())
            || root == null
            || root.phase() != NpcActorAuthorityPolicy.Phase.STABLE
            || root.token().owner() != NpcActorAuthorityPolicy.Owner.WORLD_ENTITY
            || !root.execution().startsWith("CT1|")) {
            return null;
        }
        try {
            NpcTrainColdTransition value = NpcTrainColdTransition.decode(root.execution());
            // Only a CAPTURE_ABORT_REBASE transition whose result data matches the same root is
            // accepted. A malformed execution string is caught below and also becomes null.
            return value.kind() == NpcTrainColdTransition.Kind.CAPTURE_ABORT_REBASE
                && value.matchesResultData(root) ? value : null;
        } catch (IllegalArgumentException | IllegalStateException invalid) {
            return null;
        }
    }

    private static boolean header(
        LorvifenNpcEntity npc,
        NpcTrainColdTransition value,
        long epoch,
        long revision,
        NpcTrainTripRuntime trip) {
        NpcTrainColdCapture capture = value.cold().capture();
        // Because && binds tighter than ||, the epoch clause rejects only an epoch that differs
        // from both the capture's source epoch and the result token's epoch. The revision must lie
        // in the closed range from the capture revision to the result revision. For example,
        // capture 5 and result 8 accept 5 through 8 but reject 9.
        if (trip == null
            || !capture.actor().equals(npc.getUUID())
            || epoch != capture.sourceEpoch() && epoch != value.resultToken().epoch()
            || revision < capture.revision()
            || revision > value.resultRevision()) {
            return false;
        }
        NpcTrainTripState state = trip.trip();
        NpcCreatePassengerPolicy.Seat seat = state.seat();
        NpcTrainColdCapture.Frame frame = capture.frame();
        // The trip must carry exactly the epoch and revision passed in, not just values in range.
        // Its seat must be in the captured train, carriage and dimension.
        if (!state.actor().equals(capture.actor())
            || !state.journey().equals(capture.journey())
            || state.epoch() != epoch
            || state.revision() != revision
            || !seat.train().equals(frame.train())
            || seat.carriage() != frame.carriage()
            || !seat.dimension().equals(frame.dimension())) {
            return false;
        }
        // Each capture role requires the trip phase of the same name. The switch covers all three
        // roles without a default.
        return switch (capture.role()) {
            case BOARD_WALK -> state.phase() == NpcTrainTripState.Phase.BOARD_WALK;
            case RETURN_WALK -> state.phase() == NpcTrainTripState.Phase.RETURN_WALK;
            case EXIT_WALK -> state.phase() == NpcTrainTripState.Phase.EXIT_WALK;
        };
    }

    static boolean readAllowed(LorvifenNpcEntity npc, CompoundTag body) {
        NpcTrainColdTransition value = transition(npc);
        if (value == null) {
            return false;
        }
        try {
            // The UUID must be a four-int array equal to the entity's UUID. The revision must be a
            // long tag and the trip a string tag. A Passengers or RootVehicle tag rejects the body
            // outright.
            if (!(body.get("UUID") instanceof IntArrayTag uuid)
                || uuid.getAsIntArray().length != 4
                || !NpcNbt.uuid(body, "UUID").equals(npc.getUUID())
                || !(body.get("LorvifenNpcRevision") instanceof LongTag)
                || !(body.get("LorvifenNpcTrainTrip") instanceof StringTag)
                || body.get("Passengers") != null
                || body.get("RootVehicle") != null) {
                return false;
            }
            Tag raw = body.get("LorvifenNpcAuthorityEpoch");
            // A missing epoch counts as 0, but an epoch stored under any other tag type rejects
            // the body.
            if (raw != null && !(raw instanceof LongTag)) {
                return false;
            }
            long epoch = raw == null ? 0L : body.getLongOr("LorvifenNpcAuthorityEpoch", 0L);
            // Create markers must be absent or empty strings.
            for (String key : List.of("LorvifenNpcCreatePassenger", "LorvifenNpcCreateLiveExit")) {
                // The first clause rejects a tag of the wrong type, and the second rejects a
                // non-empty string.
                if (body.get(key) != null
                    && !(body.get(key) instanceof StringTag)
                    || body.get(key) instanceof StringTag
                        && !body.getStringOr(key, "").isEmpty()) {
                    return false;
                }
            }
            // The stored epoch must equal the entity's current authority epoch. header then checks
            // that same epoch against the capture. A trip string that fails to decode throws and
            // is caught below.
            return epoch == npc.actorAuthorityEpoch()
                && header(
                    npc,
                    value,
                    epoch,
                    body.getLongOr("LorvifenNpcRevision", 0L),
                    NpcTrainTripRuntime.decode(body.getStringOr("LorvifenNpcTrainTrip", "")));
        } catch (IllegalArgumentException | IllegalStateException invalid) {
            return false;
        }
    }

    static boolean nativeAdmission(LorvifenNpcEntity npc) {
        NpcTrainColdTransition value = transition(npc);
        // The live path also requires an authority that is not rejected, plus an empty passenger
        // receipt and an empty live-exit marker.
        return value != null
            && !npc.actorAuthorityRejected()
            && npc.createPassengerReceipt().isEmpty()
            && npc.createLiveExitMarker().isEmpty()
            && header(npc, value, npc.actorAuthorityEpoch(), npc.revision(), npc.ride().trip().state());
    }
}
