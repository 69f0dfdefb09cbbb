/*
 * Decides whether an NPC may take part in a cold train restore, either from a saved body or as the
 * live entity stands. Both paths first fetch the actor's authority record on the server thread.
 * They accept it only when it is stable, owned by the world entity and carrying a decodable
 * pending restore transition. header then matches trip, epoch and revision against that
 * transition's cold capture. readAllowed takes those values from saved tags, nativeAdmission from
 * the live entity.
 */
package net.lorvifen.npc;

import java.util.List;

import net.lorvifen.npc.core.NpcActorAuthorityPolicy;
import net.lorvifen.npc.core.NpcCreatePassengerPolicy;
import net.lorvifen.npc.core.NpcTrainColdCapture;
import net.lorvifen.npc.core.NpcTrainColdRuntime;
import net.lorvifen.npc.core.NpcTrainColdTransition;
import net.lorvifen.npc.core.NpcTrainJourneyPlan;
import net.lorvifen.npc.core.NpcTrainTripRuntime;
import net.lorvifen.npc.core.NpcTrainTripState;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.server.MinecraftServer;

final class NpcTrainColdRestoreReadGate {
    private NpcTrainColdRestoreReadGate() {
    }

    /**
     * Returns null off the server thread, when no record exists, when any stability check fails,
     * or when the execution string lacks the CT1| prefix. It also returns null when the string
     * does not decode to a RESTORE_PENDING transition whose pending data matches the record;
     * decode failures are swallowed as null.
     */
    private static NpcTrainColdTransition transition(LorvifenNpcEntity npc) {
        MinecraftServer server = npc.level().getServer();
        if (server == null || !server.isSameThread()) return null;
        NpcActorAuthorityStore store = NpcActorAuthorityService.store(server);
        NpcActorAuthorityPolicy.State root = store.state(npc.getUUID());
        if (root == null || root.phase() != NpcActorAuthorityPolicy.Phase.STABLE
                || root.token().owner() != NpcActorAuthorityPolicy.Owner.WORLD_ENTITY
                || !root.execution().startsWith("CT1|")) {
            return null;
        }
        try {
            NpcTrainColdTransition value = NpcTrainColdTransition.decode(root.execution());
            return value.kind() == NpcTrainColdTransition.Kind.RESTORE_PENDING
                    && value.matchesPendingData(root) ? value : null;
        } catch (IllegalArgumentException invalid) {
            return null;
        }
    }

    /**
     * Requires agreement across the entity, the capture, the trip state and the capture frame. The
     * walk stage must be WAIT_STOP, or ARRIVED with the cursor at the end of the point list, e.g.
     * cursor 5 with five points. The trip phase name must equal the capture role name.
     */
    private static boolean header(
            LorvifenNpcEntity npc,
            NpcTrainColdTransition value,
            long epoch,
            long revision,
            NpcTrainTripRuntime runtime
    ) {
        NpcTrainColdRuntime cold = value.cold();
        NpcTrainColdCapture c = cold.capture();
        if (runtime == null || epoch != value.preparedToken().epoch()
                || revision != cold.revision()) {
            return false;
        }
        NpcTrainTripState t = runtime.trip();
        NpcTrainColdCapture.Frame f = c.frame();
        NpcCreatePassengerPolicy.Seat s = t.seat();
        return t.actor().equals(npc.getUUID()) && c.actor().equals(t.actor())
                && t.journey().equals(c.journey()) && t.epoch() == epoch
                && t.revision() == revision && t.occurrence() == cold.occurrence()
                && t.walk().cursor() == cold.cursor()
                && (t.walk().stage() == NpcTrainJourneyPlan.Stage.WAIT_STOP
                || t.walk().stage() == NpcTrainJourneyPlan.Stage.ARRIVED
                && t.walk().cursor() == t.walk().points().size())
                && s.train().equals(f.train()) && s.carriage() == f.carriage()
                && s.dimension().equals(f.dimension()) && s.catalog().equals(f.catalog())
                && t.phase().name().equals(c.role().name());
    }

    /**
     * The saved body must carry a four-int UUID equal to the entity's, long epoch and revision
     * tags and a string trip tag, and must not record passengers or a root vehicle.
     */
    static boolean readAllowed(LorvifenNpcEntity npc, CompoundTag body) {
        NpcTrainColdTransition v = transition(npc);
        if (v == null) return false;
        try {
            if (!(body.get("UUID") instanceof IntArrayTag uuid)
                    || uuid.getAsIntArray().length != 4
                    || !NpcNbt.uuid(body, "UUID").equals(npc.getUUID())
                    || !(body.get("LorvifenNpcAuthorityEpoch") instanceof LongTag)
                    || !(body.get("LorvifenNpcRevision") instanceof LongTag)
                    || !(body.get("LorvifenNpcTrainTrip") instanceof StringTag)
                    || body.get("Passengers") != null || body.get("RootVehicle") != null) {
                return false;
            }
            // Passenger and live exit markers may be absent or empty strings; any other value or
            // tag type refuses the read.
            for (String key : List.of("LorvifenNpcCreatePassenger", "LorvifenNpcCreateLiveExit")) {
                if (body.get(key) != null && !(body.get(key) instanceof StringTag
                        && body.getStringOr(key, "").isEmpty())) {
                    return false;
                }
            }
            // The epoch is compared with the live entity's, while revision and trip come from the
            // body. The 0L and empty defaults are not reached because the tag types were already
            // checked. Any IllegalArgumentException raised while reading the UUID or decoding the
            // trip refuses the read.
            return body.getLongOr("LorvifenNpcAuthorityEpoch", 0L) == npc.actorAuthorityEpoch()
                    && header(npc, v, npc.actorAuthorityEpoch(),
                    body.getLongOr("LorvifenNpcRevision", 0L),
                    NpcTrainTripRuntime.decode(body.getStringOr("LorvifenNpcTrainTrip", "")));
        } catch (IllegalArgumentException invalid) {
            return false;
        }
    }

    /**
     * Admits the live entity without a saved body. It must not be rejected, must hold no passenger
     * receipt or live exit marker, and its current epoch, revision and trip state must pass
     * header.
     */
    static boolean nativeAdmission(LorvifenNpcEntity npc) {
        NpcTrainColdTransition v = transition(npc);
        return v != null && !npc.actorAuthorityRejected()
                && npc.createPassengerReceipt().isEmpty()
                && npc.createLiveExitMarker().isEmpty()
                && header(npc, v, npc.actorAuthorityEpoch(), npc.revision(),
                npc.ride().trip().state());
    }
}
