/*
 * Builds and validates the encoded cold body of an NPC on a train trip: its serialized NBT bundled
 * with a capture of trip, carriage geometry, local position and fingerprints. inspectPlacedSource
 * snapshots a live, unmounted NPC whose trip matches its epoch and revision. It places that
 * snapshot between two identical geometry reads and encodes the result. decode checks that the
 * stored NBT agrees with its capture. current binds bytes to the durable authority record by
 * digest and execution intent, and unchangedOriginal also confirms the live NPC still matches the
 * capture. Bad stored data surfaces as IOException with a short reason code, while plain refusals
 * return empty or false.
 */
package net.lorvifen.npc;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.Optional;
import java.util.UUID;

import net.lorvifen.npc.compat.NpcCreateColdGeometryAccess;
import net.lorvifen.npc.core.NpcActorAuthorityPolicy;
import net.lorvifen.npc.core.NpcCreatePassengerPolicy;
import net.lorvifen.npc.core.NpcTrainColdBody;
import net.lorvifen.npc.core.NpcTrainColdCapture;
import net.lorvifen.npc.core.NpcTrainColdPlacement;
import net.lorvifen.npc.core.NpcTrainColdRuntime;
import net.lorvifen.npc.core.NpcTrainColdTransition;
import net.lorvifen.npc.core.NpcTrainTripRuntime;
import net.lorvifen.npc.core.NpcTrainWalkGeometry;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;

public final class NpcTrainColdBodyAccess {
    private NpcTrainColdBodyAccess() {}

    /**
     * Result of a successful decode: the envelope, the trip parsed from the saved NBT, and that
     * NBT. The tag is private and handed out only through copyOriginal, so callers cannot alter
     * the held instance.
     */
    public static final class Decoded {
        private final NpcTrainColdBody body;
        private final NpcTrainTripRuntime trip;
        private final CompoundTag original;

        private Decoded(NpcTrainColdBody body, NpcTrainTripRuntime trip, CompoundTag original) {
            this.body = body;
            this.trip = trip;
            this.original = original;
        }

        public NpcTrainColdBody body() {
            return body;
        }

        public NpcTrainTripRuntime trip() {
            return trip;
        }

        public CompoundTag copyOriginal() {
            return original.copy();
        }
    }

    /**
     * Lowercase hex SHA-256, 64 characters, used both for body digests and for snapshot
     * fingerprints. Every Java platform must provide SHA-256, so the checked exception is treated
     * as unreachable.
     */
    private static String digest(byte[] value) {
        try {
            return HexFormat.of().formatHex(
                    MessageDigest.getInstance("SHA-256").digest(value));
        } catch (NoSuchAlgorithmException impossible) {
            throw new AssertionError(impossible);
        }
    }

    /**
     * A missing epoch tag reads as 0. A tag of another type, or a negative long, is rejected.
     * Because the type is checked first, the -1 default is never what gets returned. For example,
     * a stored LongTag of -3 throws, and 7 passes.
     */
    private static long epoch(CompoundTag actor) throws IOException {
        Tag raw = actor.get("LorvifenNpcAuthorityEpoch");
        if (raw == null) {
            return 0L;
        }
        if (!(raw instanceof LongTag)) {
            throw new IOException("cold_body_epoch_type");
        }
        long value = actor.getLongOr("LorvifenNpcAuthorityEpoch", -1L);
        if (value < 0L) {
            throw new IOException("cold_body_epoch");
        }
        return value;
    }

    /**
     * The key may be absent or hold an empty string. Any non-string tag, or a non-empty string,
     * means the saved NPC was under native transport, and the body is refused.
     */
    private static void noReceipt(CompoundTag actor, String key) throws IOException {
        Tag raw = actor.get(key);
        if (raw != null && (!(raw instanceof StringTag)
                || !actor.getStringOr(key, "").isEmpty())) {
            throw new IOException("cold_body_native_transport");
        }
    }

    /**
     * Applies only to bodies with a placement. Pos must be a list of exactly three DoubleTags
     * equal to the recorded world position under Double.compare, so 0.0 and -0.0 differ while NaN
     * equals NaN. Any other shape or value throws the same reason.
     */
    private static void placementPosition(NpcTrainColdBody body, CompoundTag actor) throws IOException {
        if (body.placement().isEmpty()) {
            return;
        }
        Tag raw = actor.get("Pos");
        if (raw instanceof ListTag position && position.size() == 3
                && position.get(0) instanceof DoubleTag x
                && position.get(1) instanceof DoubleTag y
                && position.get(2) instanceof DoubleTag z) {
            NpcTrainWalkGeometry.Vec recorded = body.placement().get().world();
            if (Double.compare(x.doubleValue(), recorded.x()) == 0
                    && Double.compare(y.doubleValue(), recorded.y()) == 0
                    && Double.compare(z.doubleValue(), recorded.z()) == 0) {
                return;
            }
            throw new IOException("cold_body_placed_native_position");
        }
        throw new IOException("cold_body_placed_native_position");
    }

    /**
     * Returns empty unless the NPC is a registered, unmounted original this authority can own,
     * with no passenger receipt or exit marker. Its trip must also match its epoch, revision and
     * dimension, and the carriage geometry must be loaded.
     */
    public static Optional<byte[]> inspectPlacedSource(
            LorvifenNpcEntity npc, UUID captureId, NpcTrainColdBody.Space space,
            NpcTrainWalkGeometry.Box region) throws IOException {
        if (npc == null || captureId == null || space == null || region == null
                || npc.level().getServer() == null) {
            return Optional.empty();
        }
        MinecraftServer server = npc.level().getServer();
        if (!server.isSameThread() || npc.isRemoved() || npc.isPassenger()
                || npc.isVehicle()
                || !npc.createPassengerReceipt().isEmpty()
                || !npc.createLiveExitMarker().isEmpty()
                || NpcActorAuthorityService.registeredOriginal(
                        server, npc.getUUID()) != npc
                || !NpcActorAuthorityService.canOwn(npc)) {
            return Optional.empty();
        }
        NpcTrainTripRuntime trip = npc.ride().trip().state();
        if (trip == null || trip.trip().epoch() != npc.actorAuthorityEpoch()
                || trip.trip().revision() != npc.revision()
                || !trip.trip().seat().dimension()
                        .equals(NpcActorAuthorityService.location(npc).dimension())) {
            return Optional.empty();
        }
        NpcTrainColdCapture.Role role;
        try {
            // Only trip phases whose name is also a capture Role can be captured; any other phase
            // gives empty.
            role = NpcTrainColdCapture.Role.valueOf(trip.trip().phase().name());
        } catch (IllegalArgumentException unsupported) {
            return Optional.empty();
        }
        Optional<NpcCreateColdGeometryAccess.Observation> first =
                NpcCreateColdGeometryAccess.read(server, trip.trip().seat(), region);
        if (first.isEmpty() || !first.get().loaded()) {
            return Optional.empty();
        }
        NpcCreateColdGeometryAccess.Observation observation = first.get();
        byte[] original = NpcActorAuthorityService.snapshot(npc);
        NpcTrainWalkGeometry.Vec world = new NpcTrainWalkGeometry.Vec(
                npc.getX(), npc.getY(), npc.getZ());
        Optional<NpcTrainWalkGeometry.Vec> local = observation.pose().local(world);
        if (local.isEmpty()) {
            return Optional.empty();
        }
        // The second read and the snapshot comparison show that pose, geometry digest, trip state
        // and serialized NPC did not change while the local position was derived. The capture
        // fields therefore describe one consistent moment.
        Optional<NpcCreateColdGeometryAccess.Observation> second =
                NpcCreateColdGeometryAccess.read(server, trip.trip().seat(), region);
        if (second.isEmpty() || !second.get().loaded()
                || !second.get().pose().equals(observation.pose())
                || !second.get().geometry().digest().equals(observation.geometry().digest())
                || !trip.equals(npc.ride().trip().state())
                || !Arrays.equals(original, NpcActorAuthorityService.snapshot(npc))) {
            return Optional.empty();
        }
        NpcCreatePassengerPolicy.Seat seat = trip.trip().seat();
        NpcTrainColdCapture capture = new NpcTrainColdCapture(
                npc.getUUID(), captureId, trip.trip().journey(), npc.actorAuthorityEpoch(),
                npc.revision(), NpcTrainColdCapture.digestTrip(trip), digest(original),
                new NpcTrainColdCapture.Frame(seat.train(), seat.carriage(),
                        seat.dimension(), seat.catalog(),
                        observation.geometry().digest()),
                local.get(), role);
        NpcTrainColdPlacement placement = new NpcTrainColdPlacement(
                observation.pose(), world);
        byte[] encoded = NpcTrainColdBody.placedSource(
                capture, space, original, placement).encode();
        // The fresh bytes are decoded once before being returned, so an envelope that decode would
        // refuse is never handed out. Its IOException propagates to the caller.
        decode(encoded);
        return Optional.of(encoded);
    }

    /**
     * Validation order: envelope, stored actor NBT, identity fields against the capture, the trip
     * the capture must refer to, absence of transport markers and vehicle links, then the placed
     * position.
     */
    public static Decoded decode(byte[] encoded) throws IOException {
        NpcTrainColdBody body;
        try {
            body = NpcTrainColdBody.decode(encoded);
        } catch (IllegalArgumentException malformed) {
            throw new IOException("cold_body_envelope", malformed);
        }
        CompoundTag actor = NpcActorAuthorityService.decode(body.copyOriginal());
        NpcTrainColdCapture capture = body.capture();
        // The UUID must be a four-int array before NpcNbt reads it. The revision must be a
        // LongTag, so its -1 default is never compared against the capture.
        if (!(actor.get("UUID") instanceof IntArrayTag uuid) || uuid.getAsIntArray().length != 4
                || !NpcNbt.uuid(actor, "UUID").equals(capture.actor())
                || epoch(actor) != capture.sourceEpoch()
                || !(actor.get("LorvifenNpcRevision") instanceof LongTag)
                || actor.getLongOr("LorvifenNpcRevision", -1L) != capture.revision()
                || !(actor.get("LorvifenNpcTrainTrip") instanceof StringTag)) {
            throw new IOException("cold_body_source_identity");
        }
        NpcTrainTripRuntime trip;
        try {
            trip = NpcTrainTripRuntime.decode(actor.getStringOr("LorvifenNpcTrainTrip", ""));
        } catch (IllegalArgumentException malformed) {
            throw new IOException("cold_body_source_trip", malformed);
        }
        if (!capture.refersTo(trip)) {
            throw new IOException("cold_body_source_trip");
        }
        noReceipt(actor, "LorvifenNpcCreatePassenger");
        noReceipt(actor, "LorvifenNpcCreateLiveExit");
        // A saved body still linked to passengers or a root vehicle is refused under the same
        // reason as one carrying transport markers.
        if (actor.get("Passengers") != null || actor.get("RootVehicle") != null) {
            throw new IOException("cold_body_native_transport");
        }
        placementPosition(body, actor);
        return new Decoded(body, trip, actor);
    }

    /**
     * Reads the cold runtime named by the state's execution string. A runtime-prefixed string must
     * refer back to the state. A transition-prefixed one must match the state as pending or result
     * data, according to its pending flag. A malformed string, an unknown prefix or a failed match
     * all throw.
     */
    private static NpcTrainColdRuntime intent(NpcActorAuthorityPolicy.State expected)
            throws IOException {
        try {
            if (expected.execution().startsWith("CW1|")) {
                NpcTrainColdRuntime cold = NpcTrainColdRuntime.decode(expected.execution());
                if (cold.refersTo(expected)) {
                    return cold;
                }
            }
            if (expected.execution().startsWith("CT1|")) {
                NpcTrainColdTransition transition =
                        NpcTrainColdTransition.decode(expected.execution());
                if (transition.pending()
                        ? transition.matchesPendingData(expected)
                        : transition.matchesResultData(expected)) {
                    return transition.cold();
                }
            }
        } catch (IllegalArgumentException malformed) {
            throw new IOException("cold_body_root_intent", malformed);
        }
        throw new IOException("cold_body_root_intent");
    }

    public static Decoded current(
            MinecraftServer server, NpcActorAuthorityPolicy.State expected, byte[] encoded
    ) throws IOException {
        // Wrong thread or a null state is a caller error and throws IllegalStateException; all
        // other failures here are data checks throwing IOException.
        if (!server.isSameThread() || expected == null) {
            throw new IllegalStateException("cold_body_server_thread");
        }
        NpcActorAuthorityStore store = NpcActorAuthorityService.store(server);
        // The store must be available and hold the actor durably with state equal to expected, and
        // the bytes' digest must equal the recorded body digest before decoding starts.
        if (!store.available() || !store.durable(expected.token().actor())
                || !expected.equals(store.state(expected.token().actor()))
                || encoded == null || !digest(encoded).equals(expected.bodyDigest())) {
            throw new IOException("cold_body_current_root");
        }
        Decoded result = decode(encoded);
        NpcTrainColdRuntime cold = intent(expected);
        // The body's capture must refer to the cold runtime named by the stored execution, tying
        // the bytes to the intent that recorded them.
        if (!result.body().refersTo(cold)) {
            throw new IOException("cold_body_root_capture");
        }
        return result;
    }

    /**
     * Returns false rather than throwing for a live mismatch, though intent can still throw
     * IOException when the stored execution is unusable. The digest is recomputed from
     * decoded.body().encode(), so it matches only when re-encoding reproduces the recorded bytes.
     */
    public static boolean unchangedOriginal(
            MinecraftServer server, NpcActorAuthorityPolicy.State expected,
            Decoded decoded, LorvifenNpcEntity npc
    ) throws IOException {
        if (!server.isSameThread() || expected == null || decoded == null || npc == null
                || npc.level().getServer() != server || npc.isRemoved() || npc.isPassenger()
                || npc.isVehicle()
                || !npc.createPassengerReceipt().isEmpty()
                || !npc.createLiveExitMarker().isEmpty()
                || NpcActorAuthorityService.registeredOriginal(server, npc.getUUID()) != npc) {
            return false;
        }
        NpcTrainColdCapture capture = decoded.body().capture();
        NpcActorAuthorityStore store = NpcActorAuthorityService.store(server);
        if (!store.available() || !store.durable(capture.actor())
                || !expected.equals(store.state(capture.actor()))
                || !capture.actor().equals(npc.getUUID())
                || npc.actorAuthorityEpoch() != capture.sourceEpoch()
                || npc.revision() != capture.revision()
                || !digest(decoded.body().encode()).equals(expected.bodyDigest())
                || !decoded.trip().equals(npc.ride().trip().state())
                || !decoded.body().refersTo(intent(expected))) {
            return false;
        }
        // Last check: the NPC's current serialized form must fingerprint exactly as at capture
        // time, so any change to its saved data since then gives false.
        return digest(NpcActorAuthorityService.snapshot(npc)).equals(capture.sourceFingerprint());
    }
}
