/*
 * Captures a cold train body from a live NPC in two steps that run on the server thread within one
 * game tick. inspect checks the entity, its trip, the carriage geometry, the surrounding world and
 * its footing, then stores those observations and an entity snapshot in a single-use Probe.
 * validate re-reads each of them against the probe and, only when nothing has changed, encodes a
 * supported source body into a Source. unchanged later confirms that a Source still matches the
 * entity, its authority record and its trip in the same tick.
 */
package net.lorvifen.npc;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.lorvifen.npc.compat.NpcCreateColdGeometryAccess;
import net.lorvifen.npc.compat.NpcCreateTrainCollisionAccess;
import net.lorvifen.npc.core.NpcActorAuthorityPolicy;
import net.lorvifen.npc.core.NpcCreatePassengerPolicy;
import net.lorvifen.npc.core.NpcTrainCarrierPose;
import net.lorvifen.npc.core.NpcTrainColdBody;
import net.lorvifen.npc.core.NpcTrainColdCapture;
import net.lorvifen.npc.core.NpcTrainColdGeometry;
import net.lorvifen.npc.core.NpcTrainColdPlacement;
import net.lorvifen.npc.core.NpcTrainColdShape;
import net.lorvifen.npc.core.NpcTrainTripRuntime;
import net.lorvifen.npc.core.NpcTrainWalkGeometry;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.phys.AABB;

public final class NpcTrainColdSupportAccess {
    private NpcTrainColdSupportAccess() {
    }

    /**
     * Holds what inspect observed so that validate can compare it again. The entity is held weakly
     * and matched by identity, and used limits each probe to one validate call, whether or not
     * that call succeeds.
     */
    public static final class Probe {
        private final WeakReference<LorvifenNpcEntity> original;
        private final NpcActorAuthorityPolicy.State root;
        private final UUID capture;
        private final byte[] snapshot;
        private final NpcTrainTripRuntime trip;
        private final NpcTrainColdBody.Space space;
        private final NpcTrainWalkGeometry.Box region;
        private final NpcTrainWalkGeometry.Box bounds;
        private final NpcTrainWalkSpace.Snapshot world;
        private final NpcCreateColdGeometryAccess.Observation geometry;
        private final NpcCreateTrainCollisionAccess.Ticket collision;
        private final long tick;
        private boolean used;

        private Probe(
                LorvifenNpcEntity npc,
                NpcActorAuthorityPolicy.State root,
                UUID capture,
                byte[] snapshot,
                NpcTrainTripRuntime trip,
                NpcTrainColdBody.Space space,
                NpcTrainWalkGeometry.Box region,
                NpcTrainWalkGeometry.Box bounds,
                NpcTrainWalkSpace.Snapshot world,
                NpcCreateColdGeometryAccess.Observation geometry,
                NpcCreateTrainCollisionAccess.Ticket collision
        ) {
            this.original = new WeakReference<>(npc);
            this.root = root;
            this.capture = capture;
            this.snapshot = snapshot;
            this.trip = trip;
            this.space = space;
            this.region = region;
            this.bounds = bounds;
            this.world = world;
            this.geometry = geometry;
            this.collision = collision;
            // The tick comes from the carriage pose, and validate requires it to equal the
            // overworld game time, so a probe from an earlier tick is refused.
            this.tick = geometry.pose().nativeTick();
        }
    }

    /**
     * Result of a successful validate: the encoded body plus the root record, bounds, region and
     * tick it was built from, which unchanged checks again.
     */
    public static final class Source {
        private final WeakReference<LorvifenNpcEntity> original;
        private final NpcActorAuthorityPolicy.State root;
        private final byte[] body;
        private final NpcTrainWalkGeometry.Box bounds;
        private final NpcTrainWalkGeometry.Box region;
        private final long tick;

        private Source(
                LorvifenNpcEntity npc,
                NpcActorAuthorityPolicy.State root,
                byte[] body,
                NpcTrainWalkGeometry.Box bounds,
                NpcTrainWalkGeometry.Box region,
                long tick
        ) {
            this.original = new WeakReference<>(npc);
            this.root = root;
            this.body = body;
            this.bounds = bounds;
            this.region = region;
            this.tick = tick;
        }

        /**
         * Returns a clone so callers cannot alter the bytes that unchanged decodes.
         */
        public byte[] copyBody() {
            return body.clone();
        }

        public NpcTrainWalkGeometry.Box worldBounds() {
            return bounds;
        }

        public NpcTrainWalkGeometry.Box region() {
            return region;
        }

        public long tick() {
            return tick;
        }
    }

    /**
     * Lowercase hex SHA-256 of the bytes. Every Java platform must provide SHA-256, so the checked
     * exception is turned into an AssertionError.
     */
    private static String digest(byte[] b) {
        try {
            return HexFormat.of().formatHex(
                    MessageDigest.getInstance("SHA-256").digest(b));
        } catch (NoSuchAlgorithmException impossible) {
            throw new AssertionError(impossible);
        }
    }

    private static NpcTrainWalkGeometry.Box bounds(LorvifenNpcEntity npc) {
        AABB b = npc.getBoundingBox();
        return new NpcTrainWalkGeometry.Box(b.minX, b.minY, b.minZ, b.maxX, b.maxY, b.maxZ);
    }

    /**
     * Maps all eight corners of the world box into carriage-local coordinates and takes their
     * bounds, because a rotated carriage turns the box. It fails if any corner cannot be mapped or
     * if the local box is empty. It also fails if the box passes the geometry region by more than
     * 1e-7 on any side, or if it overlaps a carriage shape over a zero-length segment.
     */
    static boolean localClear(
            NpcTrainCarrierPose pose,
            NpcTrainWalkGeometry.Box body,
            NpcTrainColdGeometry.Snapshot geometry
    ) {
        // Starting at opposite infinities lets the first corner set every bound.
        double minX = Double.POSITIVE_INFINITY;
        double minY = minX;
        double minZ = minX;
        double maxX = Double.NEGATIVE_INFINITY;
        double maxY = maxX;
        double maxZ = maxX;
        for (double x : new double[]{body.minX(), body.maxX()}) {
            for (double y : new double[]{body.minY(), body.maxY()}) {
                for (double z : new double[]{body.minZ(), body.maxZ()}) {
                    Optional<NpcTrainWalkGeometry.Vec> p = pose
                            .local(new NpcTrainWalkGeometry.Vec(x, y, z));
                    if (p.isEmpty()) return false;
                    NpcTrainWalkGeometry.Vec v = p.get();
                    minX = Math.min(minX, v.x());
                    minY = Math.min(minY, v.y());
                    minZ = Math.min(minZ, v.z());
                    maxX = Math.max(maxX, v.x());
                    maxY = Math.max(maxY, v.y());
                    maxZ = Math.max(maxZ, v.z());
                }
            }
        }
        NpcTrainWalkGeometry.Box box = new NpcTrainWalkGeometry.Box(
                minX, minY, minZ, maxX, maxY, maxZ);
        NpcTrainWalkGeometry.Box r = geometry.region();
        // Tolerance for rounding in the transform; a local minX of r.minX() minus 5e-8 still
        // passes, while minus 2e-7 fails.
        double e = 1.0e-7;
        return !box.empty() && minX >= r.minX() - e && minY >= r.minY() - e
                && minZ >= r.minZ() - e && maxX <= r.maxX() + e
                && maxY <= r.maxY() + e && maxZ <= r.maxZ() + e
                && NpcTrainWalkGeometry.clearSegment(box,
                new NpcTrainWalkGeometry.Vec(0, 0, 0), geometry.shapes());
    }

    /**
     * An entity counts as the original only on its server's thread while alive, not removed,
     * physical, without riders or vehicle and awake. It must also hold no passenger receipt or
     * live exit marker, be registered by identity as the original for its UUID, and be allowed to
     * own its authority.
     */
    private static boolean original(LorvifenNpcEntity npc) {
        return npc != null && npc.level().getServer() != null
                && npc.level().getServer().isSameThread()
                && !npc.isRemoved() && npc.isAlive() && !npc.noPhysics
                && !npc.isPassenger() && !npc.isVehicle() && !npc.isSleeping()
                && npc.createPassengerReceipt().isEmpty()
                && npc.createLiveExitMarker().isEmpty()
                && NpcActorAuthorityService.registeredOriginal(
                npc.level().getServer(), npc.getUUID()) == npc
                && NpcActorAuthorityService.canOwn(npc);
    }

    /**
     * The world counts as clear when the scan is neither unknown nor hazardous and the body, over
     * a zero-length segment, touches no block or actor shapes.
     */
    static boolean worldClear(NpcTrainWalkSpace.Snapshot scene,
                              NpcTrainWalkGeometry.Box body) {
        return !scene.unknown() && !scene.hazardous()
                && NpcTrainWalkGeometry.clearSegment(body,
                new NpcTrainWalkGeometry.Vec(0, 0, 0), scene.blocks())
                && NpcTrainWalkGeometry.clearSegment(body,
                new NpcTrainWalkGeometry.Vec(0, 0, 0), scene.actors());
    }

    /**
     * Footing depends on the target space: in WORLD space the box must rest on the scanned blocks,
     * otherwise the train collision layer must find a floor for the seat.
     */
    private static boolean support(
            MinecraftServer server,
            LorvifenNpcEntity npc,
            NpcTrainColdBody.Space space,
            NpcTrainTripRuntime trip,
            NpcCreateTrainCollisionAccess.Ticket collision,
            NpcTrainWalkGeometry.Box body,
            NpcTrainWalkSpace.Snapshot world
    ) {
        return space == NpcTrainColdBody.Space.WORLD
                ? NpcTrainWalkGeometry.grounded(body, world.blocks())
                : NpcCreateTrainCollisionAccess.floorFor(
                server, collision, npc, trip.trip().seat());
    }

    public static Optional<Probe> inspect(
            LorvifenNpcEntity npc,
            UUID capture,
            NpcTrainColdBody.Space space,
            NpcTrainWalkGeometry.Box region,
            NpcCreateTrainCollisionAccess.Ticket collision
    ) throws IOException {
        if (capture == null || space == null || region == null || !original(npc)) {
            return Optional.empty();
        }
        MinecraftServer server = npc.level().getServer();
        NpcTrainTripRuntime trip = npc.ride().trip().state();
        // The trip must belong to the entity's current authority epoch and revision and sit in the
        // same dimension as the entity.
        if (trip == null || trip.trip().epoch() != npc.actorAuthorityEpoch()
                || trip.trip().revision() != npc.revision()
                || !trip.trip().seat().dimension().equals(
                NpcActorAuthorityService.location(npc).dimension())) {
            return Optional.empty();
        }
        try {
            // Only trip phases whose name is also a capture role are supported; valueOf throws for
            // any other, which becomes empty.
            NpcTrainColdCapture.Role.valueOf(trip.trip().phase().name());
        } catch (IllegalArgumentException unsupported) {
            return Optional.empty();
        }
        Optional<NpcCreateColdGeometryAccess.Observation> geometry =
                NpcCreateColdGeometryAccess.read(server, trip.trip().seat(), region);
        if (geometry.isEmpty() || !geometry.get().loaded()
                || geometry.get().geometry().hazardous()) {
            return Optional.empty();
        }
        NpcCreateColdGeometryAccess.Observation actual = geometry.get();
        NpcTrainWalkGeometry.Box body = bounds(npc);
        // The carriage must share the entity's level, and the body must fit clear inside the
        // carriage's local geometry.
        if (actual.carrier().level() != npc.level()
                || !localClear(actual.pose(), body, actual.geometry())) {
            return Optional.empty();
        }
        NpcTrainWalkSpace.Snapshot world = NpcTrainWalkSpace.read(
                npc, body, actual.carrier());
        if (!worldClear(world, body)
                || !support(server, npc, space, trip, collision, body, world)) {
            return Optional.empty();
        }
        // The snapshot is taken only after every spatial check passes. The store must be available
        // and durable for this UUID, and its current state becomes the root that validate and
        // unchanged compare against.
        byte[] snapshot = NpcActorAuthorityService.snapshot(npc);
        NpcActorAuthorityStore store = NpcActorAuthorityService.store(server);
        if (!store.available() || !store.durable(npc.getUUID())) return Optional.empty();
        return Optional.of(new Probe(npc, store.state(npc.getUUID()), capture, snapshot,
                trip, space, region, body, world, actual, collision));
    }

    public static Optional<Source> validate(
            MinecraftServer server,
            LorvifenNpcEntity npc,
            Probe probe
    ) throws IOException {
        // The probe must have come from inspect for this exact entity object.
        if (server == null || !server.isSameThread() || probe == null
                || probe.used || probe.original.get() != npc) {
            return Optional.empty();
        }
        // Marked used before the remaining checks, so a probe that fails any of them cannot be
        // retried.
        probe.used = true;
        // The same tick, the same trip state and the same bounds show that the entity has neither
        // moved nor advanced a tick since inspect.
        if (!original(npc) || npc.level().getServer() != server
                || probe.tick != server.overworld().getGameTime()
                || !probe.trip.equals(npc.ride().trip().state())
                || !probe.bounds.equals(bounds(npc))) {
            return Optional.empty();
        }
        NpcActorAuthorityStore store = NpcActorAuthorityService.store(server);
        if (!store.available() || !store.durable(npc.getUUID())
                || !Objects.equals(probe.root, store.state(npc.getUUID()))) {
            return Optional.empty();
        }
        Optional<NpcCreateColdGeometryAccess.Observation> geometry =
                NpcCreateColdGeometryAccess.read(server, probe.trip.trip().seat(), probe.region);
        // Pose and geometry digest must be exactly as inspected, the new reading must still be
        // hazard-free, and local clearance is checked again against it.
        if (geometry.isEmpty() || !geometry.get().loaded()
                || !geometry.get().pose().equals(probe.geometry.pose())
                || !geometry.get().geometry().digest().equals(probe.geometry.geometry().digest())
                || geometry.get().geometry().hazardous()
                || !localClear(geometry.get().pose(), probe.bounds, geometry.get().geometry())) {
            return Optional.empty();
        }
        NpcTrainWalkSpace.Snapshot world = NpcTrainWalkSpace.read(
                npc, probe.bounds, geometry.get().carrier());
        // The world scan must equal the earlier one, footing must still hold, and the entity
        // snapshot must be byte-identical to the one inspect took.
        if (!world.equals(probe.world) || !worldClear(world, probe.bounds)
                || !support(server, npc, probe.space, probe.trip, probe.collision,
                probe.bounds, world)
                || !Arrays.equals(probe.snapshot, NpcActorAuthorityService.snapshot(npc))) {
            return Optional.empty();
        }
        NpcTrainWalkGeometry.Vec at = new NpcTrainWalkGeometry.Vec(
                npc.getX(), npc.getY(), npc.getZ());
        // The capture stores the entity position in carriage-local coordinates, while the
        // placement keeps the world position.
        Optional<NpcTrainWalkGeometry.Vec> local = geometry.get().pose().local(at);
        if (local.isEmpty()) return Optional.empty();
        NpcCreatePassengerPolicy.Seat seat = probe.trip.trip().seat();
        // Binds actor, capture id, journey, epoch, revision, trip digest, the snapshot hash, the
        // carriage frame with geometry digest, local position and role.
        NpcTrainColdCapture capture = new NpcTrainColdCapture(
                npc.getUUID(), probe.capture, probe.trip.trip().journey(),
                npc.actorAuthorityEpoch(), npc.revision(),
                NpcTrainColdCapture.digestTrip(probe.trip), digest(probe.snapshot),
                new NpcTrainColdCapture.Frame(seat.train(), seat.carriage(), seat.dimension(),
                        seat.catalog(), geometry.get().geometry().digest()),
                local.get(), NpcTrainColdCapture.Role.valueOf(probe.trip.trip().phase().name()));
        byte[] encoded = NpcTrainColdBody.supportedSource(capture, probe.space, probe.snapshot,
                new NpcTrainColdPlacement(geometry.get().pose(), at),
                NpcTrainColdShape.observed(probe.region, probe.bounds, at)).encode();
        // Decodes the freshly encoded body once before it is wrapped; the decoded value is not
        // kept.
        NpcTrainColdBodyAccess.decode(encoded);
        return Optional.of(new Source(npc, probe.root, encoded, probe.bounds,
                probe.region, probe.tick));
    }

    /**
     * Repeats validate's identity, tick, bounds and store checks. It then decodes the stored body
     * and requires its trip to equal the live trip and its source fingerprint to equal the SHA-256
     * hex of a fresh entity snapshot.
     */
    public static boolean unchanged(
            MinecraftServer server,
            LorvifenNpcEntity npc,
            Source source
    ) throws IOException {
        if (server == null || !server.isSameThread() || source == null
                || source.original.get() != npc || !original(npc)
                || npc.level().getServer() != server
                || source.tick != server.overworld().getGameTime()
                || !source.bounds.equals(bounds(npc))) {
            return false;
        }
        NpcActorAuthorityStore store = NpcActorAuthorityService.store(server);
        if (!store.available() || !store.durable(npc.getUUID())
                || !Objects.equals(source.root, store.state(npc.getUUID()))) {
            return false;
        }
        NpcTrainColdBodyAccess.Decoded decoded = NpcTrainColdBodyAccess.decode(source.body);
        return decoded.trip().equals(npc.ride().trip().state())
                && digest(NpcActorAuthorityService.snapshot(npc))
                .equals(decoded.body().capture().sourceFingerprint());
    }
}
