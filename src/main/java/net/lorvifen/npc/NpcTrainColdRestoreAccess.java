/*
 * Restores one NPC from a virtual, off-carrier record to a live entity in a level, as a sequence
 * of steps tied together by a Ticket. prepare checks where the body can stand, builds the native
 * snapshot and records it in the authority store as a proposal. create, commit and admit then
 * build the entity, commit the store state and add the entity to the level. requestSave,
 * nativeWritten and finish follow the chunk write until the saved bytes equal the proposal, and
 * abortUnadmitted rolls back before admission. Each step re-checks the ticket against the store
 * through current, and each future's completion is moved back onto the server thread before the
 * ticket is changed.
 */
package net.lorvifen.npc;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.lorvifen.npc.compat.NpcCreateColdGeometryAccess;
import net.lorvifen.npc.compat.NpcCreateWalkAccess;
import net.lorvifen.npc.core.NpcActorAuthorityPolicy;
import net.lorvifen.npc.core.NpcCreatePassengerPolicy;
import net.lorvifen.npc.core.NpcTrainCarrierPose;
import net.lorvifen.npc.core.NpcTrainColdBody;
import net.lorvifen.npc.core.NpcTrainColdMaterializationBody;
import net.lorvifen.npc.core.NpcTrainColdPlacement;
import net.lorvifen.npc.core.NpcTrainColdRuntime;
import net.lorvifen.npc.core.NpcTrainColdShape;
import net.lorvifen.npc.core.NpcTrainColdTransition;
import net.lorvifen.npc.core.NpcTrainColdTripProjection;
import net.lorvifen.npc.core.NpcTrainTripRuntime;
import net.lorvifen.npc.core.NpcTrainWalkGeometry;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.AABB;

/** Proposal, transfer, native admission, and write verification of one off-carrier NPC. */
public final class NpcTrainColdRestoreAccess {
    /**
     * Static entry points only; the class is never instantiated.
     */
    private NpcTrainColdRestoreAccess() {
    }

    /**
     * Holds the ticket only while create is inside createTrainColdCandidate. This lets
     * factoryScope confirm that a creation runs within that call on the same thread. It is cleared
     * in a finally block, so a failed creation leaves no ticket behind.
     */
    private static final ThreadLocal<Ticket> FACTORY = new ThreadLocal<>();

    /**
     * State of one restore attempt. The constructor fields stay fixed, while committed, candidate,
     * write and the three flags change as the steps run. Most steps reach root through current or
     * a direct check, and root requires the server thread.
     */
    public static final class Ticket {
        private final MinecraftServer server;
        private final NpcActorAuthorityPolicy.State virtual;
        private final NpcActorAuthorityPolicy.State prepared;
        /**
         * Source bytes of the virtual body. Their SHA-256 must equal body.sourceDigest() on every
         * current check.
         */
        private final byte[] source;
        private final NpcTrainColdBodyAccess.Decoded decoded;
        private final NpcTrainColdMaterializationBody body;
        private final NpcTrainColdTransition intent;
        private final NpcTrainTripRuntime trip;
        private final NpcTrainWalkGeometry.Vec at;
        /**
         * Null until commit succeeds, or set by resume when the store is already STABLE. Steps use
         * it in place of prepared once it is set.
         */
        private NpcActorAuthorityPolicy.State committed;
        private LorvifenNpcEntity candidate;
        /**
         * Watch on the native region write. It stays null until admission and can also be null
         * when watch finds nothing.
         */
        private NpcNativeRegionWriteAccess.Ticket write;
        /**
         * Random ids fixed for the ticket's lifetime. Repeated finish or abort calls on one ticket
         * pass the store the same id.
         */
        private final UUID finish = UUID.randomUUID();
        private final UUID abortFinish = UUID.randomUUID();
        /**
         * True while a store or write future is outstanding. current rejects the ticket meanwhile,
         * so no second step can overlap.
         */
        private boolean pending;
        private boolean admitted;
        private boolean finished;

        private Ticket(MinecraftServer server, NpcActorAuthorityPolicy.State virtual,
                       NpcActorAuthorityPolicy.State prepared, byte[] source,
                       NpcTrainColdBodyAccess.Decoded decoded, NpcTrainColdMaterializationBody body,
                       NpcTrainColdTransition intent, NpcTrainTripRuntime trip,
                       NpcTrainWalkGeometry.Vec at) {
            this.server = server;
            this.virtual = virtual;
            this.prepared = prepared;
            // Cloned so that a later change to the caller's array cannot alter the bytes digested
            // in current.
            this.source = source.clone();
            this.decoded = decoded;
            this.body = body;
            this.intent = intent;
            this.trip = trip;
            this.at = at;
        }

        public NpcActorAuthorityPolicy.State prepared() {
            return prepared;
        }

        public NpcActorAuthorityPolicy.State committed() {
            return committed;
        }

        /**
         * The created or resumed entity. It is null before create and after abortUnadmitted
         * discards it.
         */
        public LorvifenNpcEntity original() {
            return candidate;
        }

        public boolean admitted() {
            return admitted;
        }
    }

    /**
     * Geometry is null for world-space bodies and holds the carrier observation for
     * carrier-relative ones.
     */
    private record Placement(ServerLevel level, NpcTrainWalkGeometry.Vec point,
                             NpcTrainWalkGeometry.Box bounds,
                             NpcCreateColdGeometryAccess.Observation geometry) {
    }

    /**
     * Every failed precondition throws the same message, so callers cannot tell which check
     * failed.
     */
    private static void require(boolean ok) {
        if (!ok) {
            throw new IllegalStateException("cold_restore_conflict");
        }
    }

    /**
     * Lowercase hex SHA-256 (HexFormat.of() is lowercase). Every Java platform must provide
     * SHA-256, so the catch is not expected to run.
     */
    private static String digest(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (NoSuchAlgorithmException exception) {
            throw new AssertionError(exception);
        }
    }

    /**
     * Runs inline on the server thread and otherwise queues the action on the server executor. All
     * future completions below go through it.
     */
    private static void game(MinecraftServer server, Runnable action) {
        if (server.isSameThread()) {
            action.run();
        } else {
            server.execute(action);
        }
    }

    /**
     * True only when the given state is still exactly the store's current state for the actor,
     * that actor is durable, and the call is on the server thread.
     */
    private static boolean root(MinecraftServer server, NpcActorAuthorityPolicy.State state) {
        NpcActorAuthorityStore store = NpcActorAuthorityService.store(server);
        return server.isSameThread() && store.available()
                && store.durable(state.token().actor())
                && state.equals(store.state(state.token().actor()));
    }

    /**
     * Compares the expected snapshot with a fresh snapshot of the entity. Attribute order is
     * canonicalized on both sides first, so ordering alone cannot cause a mismatch.
     */
    private static boolean same(byte[] expected, LorvifenNpcEntity candidate) throws IOException {
        var left = NpcActorAuthorityService.decode(expected);
        var right = NpcActorAuthorityService.decode(NpcActorAuthorityService.snapshot(candidate));
        NpcActorNbtOrder.canonicalAttributes(left);
        NpcActorNbtOrder.canonicalAttributes(right);
        return left.equals(right);
    }

    /**
     * Maps the eight corners of a world box into carrier-local coordinates and returns their
     * axis-aligned hull. If local only shifted by (-10, 0, 0), box (10,0,0)-(11,2,1) would become
     * (0,0,0)-(1,2,1).
     */
    private static NpcTrainWalkGeometry.Box localBox(NpcTrainCarrierPose pose,
                                                    NpcTrainWalkGeometry.Box box) {
        double minX = Double.POSITIVE_INFINITY;
        double minY = minX;
        double minZ = minX;
        double maxX = Double.NEGATIVE_INFINITY;
        double maxY = maxX;
        double maxZ = maxX;
        for (double x : new double[]{box.minX(), box.maxX()})
            for (double y : new double[]{box.minY(), box.maxY()})
                for (double z : new double[]{box.minZ(), box.maxZ()}) {
                    // A corner the pose cannot map throws NoSuchElementException rather than the
                    // conflict exception.
                    var p = pose.local(new NpcTrainWalkGeometry.Vec(x, y, z)).orElseThrow();
                    minX = Math.min(minX, p.x());
                    minY = Math.min(minY, p.y());
                    minZ = Math.min(minZ, p.z());
                    maxX = Math.max(maxX, p.x());
                    maxY = Math.max(maxY, p.y());
                    maxZ = Math.max(maxZ, p.z());
                }
        return new NpcTrainWalkGeometry.Box(minX, minY, minZ, maxX, maxY, maxZ);
    }

    /**
     * Finds where the body would stand now, or returns empty when the shape or placement is
     * missing or any support check fails. The ignored entity is left out of the space read: null
     * during prepare and the candidate itself afterwards.
     */
    private static Optional<Placement> placement(MinecraftServer server,
                                                 NpcTrainColdBodyAccess.Decoded source,
                                                 NpcTrainColdRuntime cold,
                                                 LorvifenNpcEntity ignored) {
        if (source.body().shape().isEmpty() || source.body().placement().isEmpty()) {
            return Optional.empty();
        }
        var seat = source.trip().trip().seat();
        // World-space body: the level is found by comparing dimension identifier strings with the
        // seat's dimension, and the point is the stored world placement.
        if (source.body().space() == NpcTrainColdBody.Space.WORLD) {
            var point = source.body().placement().get().world();
            var bounds = source.body().shape().get().at(point);
            ServerLevel found = null;
            for (ServerLevel level : server.getAllLevels()) {
                if (level.dimension().identifier().toString().equals(seat.dimension())) {
                    found = level;
                    break;
                }
            }
            // No matching level, or a point outside an active background region, means no
            // placement.
            if (found == null || !NpcBackgroundDefinition.active(found,
                    new NpcActorAuthorityPolicy.Location(seat.dimension(), point.x(),
                            point.y(), point.z()))) {
                return Optional.empty();
            }
            var space = NpcTrainWalkSpace.read(found, ignored, bounds, null);
            // The bounds must be free of obstruction and resting on blocks.
            if (!NpcTrainColdSupportAccess.worldClear(space, bounds)
                    || !NpcTrainWalkGeometry.grounded(bounds, space.blocks())) {
                return Optional.empty();
            }
            return Optional.of(new Placement(found, point, bounds, null));
        }
        // Carrier-relative body: the carrier must be stopped at the trip's walk station, and a
        // null frame means it is not.
        var frame = NpcCreateWalkAccess.stopped(server, seat, source.trip().trip().walk().station());
        if (frame == null) {
            return Optional.empty();
        }
        var shape = source.body().shape().get();
        var geometry = NpcCreateColdGeometryAccess.read(server, seat, shape.region());
        // The geometry must be loaded and not hazardous. It must also belong to the same carrier
        // object as the stopped frame, which is compared by identity.
        if (geometry.isEmpty() || !geometry.get().loaded()
                || geometry.get().geometry().hazardous()
                || geometry.get().carrier() != frame.carrier()) {
            return Optional.empty();
        }
        var candidate = geometry.get();
        // For CARRIAGE space, the stored local point is mapped through the current pose, so the
        // world point follows where the carrier now is.
        var point = source.body().space() == NpcTrainColdBody.Space.CARRIAGE
                ? candidate.pose().global(cold.local()).orElseThrow()
                : source.body().placement().get().world();
        var bounds = shape.at(point);
        // The bounds are checked for clearance against the carrier's own geometry before the world
        // space is read.
        if (!NpcTrainColdSupportAccess.localClear(candidate.pose(), bounds,
                candidate.geometry())) {
            return Optional.empty();
        }
        ServerLevel level = (ServerLevel) frame.carrier().level();
        // The space read is given the carrier, so the world check below is made with that carrier
        // as context.
        var space = NpcTrainWalkSpace.read(level, ignored, bounds, frame.carrier());
        if (!NpcTrainColdSupportAccess.worldClear(space, bounds)
                || !NpcBackgroundDefinition.active(level,
                        new NpcActorAuthorityPolicy.Location(seat.dimension(), point.x(),
                                point.y(), point.z()))) {
            return Optional.empty();
        }
        // Carrier-relative support is tested in carrier-local coordinates: the bounds go through
        // localBox and are checked for contact with the carrier's shapes.
        if (source.body().space() == NpcTrainColdBody.Space.WORLD
                ? !NpcTrainWalkGeometry.grounded(bounds, space.blocks())
                : !NpcTrainWalkGeometry.groundedContact(
                        localBox(candidate.pose(), bounds), candidate.geometry().shapes())) {
            return Optional.empty();
        }
        // Checked again after all reads, so a carrier that left its stopped state during the
        // checks rejects the placement.
        if (!NpcCreateWalkAccess.stillStopped(frame)) {
            return Optional.empty();
        }
        return Optional.of(new Placement(level, point, bounds, candidate));
    }

    /**
     * Builds the native NBT from a copy of the original body. It sets the epoch, trip, revision
     * and position, zero motion, on-ground and zero fall distance. The same inputs give the same
     * result, and resume relies on this to recompute and compare the stored proposal.
     */
    private static byte[] nativeProjection(NpcTrainColdBodyAccess.Decoded source,
                                           NpcTrainColdRuntime cold, long epoch,
                                           NpcTrainTripRuntime trip,
                                           NpcTrainWalkGeometry.Vec at) throws IOException {
        var body = source.copyOriginal();
        body.putLong("LorvifenNpcAuthorityEpoch", epoch);
        body.putString("LorvifenNpcTrainTrip", trip.encode());
        // Only when the cold runtime changed permission: the settings string is unpacked and
        // parsed, dayCycle is required, and unloadedExecution is created when absent or JSON null.
        // Its enabled flag is then overwritten and the settings are packed back.
        if (cold.permissionChanged()) {
            JsonObject settings = JsonParser.parseString(NpcWire.unpack(
                    body.getStringOr("LorvifenNpcSettings", ""))).getAsJsonObject();
            JsonObject day = settings.getAsJsonObject("dayCycle");
            if (day == null) {
                throw new IOException("cold_restore_day_cycle");
            }
            JsonObject permission = day.has("unloadedExecution")
                    && !day.get("unloadedExecution").isJsonNull()
                    ? day.getAsJsonObject("unloadedExecution") : new JsonObject();
            permission.addProperty("enabled", cold.enabled());
            day.add("unloadedExecution", permission);
            body.putString("LorvifenNpcSettings",
                    NpcWire.pack(NpcSettings.GSON.toJson(settings)));
        }
        body.putLong("LorvifenNpcRevision", cold.revision());
        // Pos is written as a list of exactly three doubles, which is the shape resume reads back.
        vector(body, "Pos", at.x(), at.y(), at.z());
        vector(body, "Motion", 0.0, 0.0, 0.0);
        body.putBoolean("OnGround", true);
        body.putDouble("fall_distance", 0.0);
        return NpcActorAuthorityService.encode(body);
    }

    private static void vector(CompoundTag tag, String key,
                               double x, double y, double z) {
        var list = new ListTag();
        list.add(DoubleTag.valueOf(x));
        list.add(DoubleTag.valueOf(y));
        list.add(DoubleTag.valueOf(z));
        tag.put(key, list);
    }

    /** Checks the placement, projects the native body and records it as the store's proposal. */
    public static CompletableFuture<Ticket> prepare(MinecraftServer server,
                                                    NpcActorAuthorityPolicy.State virtual,
                                                    byte[] source) throws IOException {
        // The virtual state must be the store's current durable state, its execution must carry
        // the CW1| prefix, and no original may be registered for the actor. Failures throw
        // synchronously instead of failing the returned future.
        require(server != null && virtual != null && root(server, virtual)
                && virtual.execution().startsWith("CW1|")
                && NpcActorAuthorityService.registeredOriginal(server,
                        virtual.token().actor()) == null);
        NpcTrainColdBodyAccess.Decoded decoded = NpcTrainColdBodyAccess.current(server,
                virtual, source);
        NpcTrainColdRuntime cold = NpcTrainColdRuntime.decode(virtual.execution());
        Placement placement = placement(server, decoded, cold, null)
                .orElseThrow(() -> new IllegalStateException("cold_restore_support"));
        // The target level must not already hold an entity with the actor's UUID.
        require(placement.level.getEntity(virtual.token().actor()) == null);
        // One operation id is shared by the provisional intent, the materialization body and the
        // final intent.
        UUID operation = UUID.randomUUID();
        // The provisional intent serves only to derive preparation and commit data, so the
        // projected trip and epoch match what commit will produce. The final intent below binds
        // the body digest.
        var provisional = NpcTrainColdTransition.restoreIntent(cold, operation,
                virtual.bodyDigest());
        var p = provisional.preparationData(virtual, new NpcActorAuthorityPolicy.Location(
                virtual.location().dimension(), placement.point.x(), placement.point.y(),
                placement.point.z()));
        var c = provisional.commitData(p);
        var trip = NpcTrainColdTripProjection.restoreData(decoded.trip(), provisional, p, c);
        // Uses the preparation token's epoch. current later requires the candidate's authority
        // epoch to equal the expected state's epoch.
        byte[] snapshot = nativeProjection(decoded, cold, p.token().epoch(), trip, placement.point);
        var body = NpcTrainColdMaterializationBody.proposed(virtual.bodyDigest(),
                virtual.token().actor(), operation, p.token().epoch(), cold.revision(), snapshot);
        // The intent carries the digest of the encoded body, so the stored state is bound to these
        // exact proposal bytes.
        var intent = NpcTrainColdTransition.restoreMaterializationIntent(cold, operation,
                virtual.bodyDigest(), digest(body.encode()));
        CompletableFuture<Ticket> out = new CompletableFuture<>();
        // Asynchronous store prepare. On the server thread, the returned state must be the current
        // root and match the intent before a ticket is built. Any error or throwable completes the
        // future exceptionally.
        NpcActorAuthorityService.store(server).prepareTrainCold(virtual, intent, body.encode(),
                p.location()).whenComplete((prepared, error) -> game(server, () -> {
                    if (error != null) {
                        out.completeExceptionally(error);
                        return;
                    }
                    try {
                        require(root(server, prepared) && body.matchesData(intent, prepared));
                        out.complete(new Ticket(server, virtual, prepared, source, decoded, body,
                                intent, trip, placement.point));
                    } catch (Throwable bad) {
                        out.completeExceptionally(bad);
                    }
                }));
        return out;
    }

    /**
     * Shared guard for every step. The ticket must be idle and unfinished, expected must be the
     * store's current state, and the source must hash to the body's source digest. Placement is
     * re-run, and registration and candidate must agree with the admission flag. Returns the fresh
     * placement.
     */
    private static Placement current(Ticket ticket, NpcActorAuthorityPolicy.State expected)
            throws IOException {
        require(ticket != null && !ticket.finished && !ticket.pending
                && root(ticket.server, expected)
                && ticket.body.matchesData(ticket.intent, expected)
                && digest(ticket.source).equals(ticket.body.sourceDigest()));
        Placement actual = placement(ticket.server, ticket.decoded, ticket.intent.cold(),
                ticket.candidate)
                .orElseThrow(() -> new IllegalStateException("cold_restore_support"));
        // Exact double equality: a carriage point recomputed from a pose that moved even slightly
        // fails here.
        require(actual.point.equals(ticket.at));
        LorvifenNpcEntity registered = NpcActorAuthorityService.registeredOriginal(ticket.server,
                ticket.body.actor());
        // Before admission no original may be registered. After admission, the registered original
        // must be this candidate instance.
        require(ticket.admitted ? registered == ticket.candidate : registered == null);
        if (ticket.candidate != null) {
            AABB b = ticket.candidate.getBoundingBox();
            // The candidate must be live, and its epoch, trip, box and canonical snapshot must all
            // match what was proposed.
            require(!ticket.candidate.isRemoved()
                    && ticket.candidate.actorAuthorityEpoch() == expected.token().epoch()
                    && ticket.trip.equals(ticket.candidate.ride().trip().state())
                    && actual.bounds.equals(new NpcTrainWalkGeometry.Box(b.minX, b.minY, b.minZ,
                            b.maxX, b.maxY, b.maxZ))
                    && same(ticket.body.copyNative(), ticket.candidate));
        }
        return actual;
    }

    /** Create and verify one still-unadmitted candidate from the accepted snapshot. */
    public static LorvifenNpcEntity create(MinecraftServer server, Ticket ticket)
            throws IOException {
        require(ticket != null && ticket.server == server
                && ticket.candidate == null && !ticket.admitted);
        // create may run before or after commit, so it checks against whichever state the store
        // should hold.
        var expected = ticket.committed == null ? ticket.prepared : ticket.committed;
        Placement placement = current(ticket, expected);
        // Stops a nested create on the same thread while a factory call is in progress.
        require(FACTORY.get() == null);
        FACTORY.set(ticket);
        try {
            ticket.candidate = NpcActorAuthorityService.createTrainColdCandidate(placement.level,
                    ticket, ticket.body.copyNative());
        } finally {
            FACTORY.remove();
        }
        // Re-verifies the new entity. If this throws, the candidate stays on the ticket, so
        // abortUnadmitted can discard it.
        current(ticket, expected);
        return ticket.candidate;
    }

    /**
     * Used by the creation path. True only inside create's factory call for this ticket, before a
     * candidate is set, while the store state is current. The snapshot must also be byte-identical
     * to the proposal's native bytes, with no canonicalization.
     */
    static boolean factoryScope(ServerLevel level, Ticket ticket, byte[] snapshot) {
        return ticket != null && FACTORY.get() == ticket && ticket.server == level.getServer()
                && ticket.candidate == null && root(ticket.server,
                ticket.committed == null ? ticket.prepared : ticket.committed)
                && Arrays.equals(snapshot, ticket.body.copyNative());
    }

    /**
     * Same canonical comparison as same, applied to two encoded snapshots.
     */
    private static boolean sameNative(byte[] left, byte[] right) throws IOException {
        var a = NpcActorAuthorityService.decode(left);
        var b = NpcActorAuthorityService.decode(right);
        NpcActorNbtOrder.canonicalAttributes(a);
        NpcActorNbtOrder.canonicalAttributes(b);
        return a.equals(b);
    }

    /** Reconstruct the preparation, pending intent, and accepted commit from the stored state. */
    public static Ticket resume(MinecraftServer server,
                                NpcActorAuthorityPolicy.State expected, byte[] proposal,
                                byte[] source, LorvifenNpcEntity original)
            throws IOException {
        // Rebuilds a ticket from the store's pending restore state plus the stored proposal and
        // source bytes. It runs only on the server thread against the current root state.
        require(server != null && server.isSameThread()
                && expected != null && root(server, expected));
        var intent = NpcTrainColdTransition.decode(expected.execution());
        require(intent.kind() == NpcTrainColdTransition.Kind.RESTORE_PENDING
                && intent.matchesPendingData(expected));
        // The proposal must match the intent, and the source must hash to the digest the intent
        // prepared.
        var body = NpcTrainColdMaterializationBody.decode(proposal);
        require(body.matchesData(intent, expected)
                && digest(source).equals(intent.preparedBodyDigest()));
        var decoded = NpcTrainColdBodyAccess.decode(source);
        require(decoded.body().refersTo(intent.cold()));
        var nativeBody = NpcActorAuthorityService.decode(body.copyNative());
        // The position comes from the proposal itself. Anything but a list of three doubles raises
        // IOException.
        var rawPosition = nativeBody.get("Pos");
        if (!(rawPosition instanceof ListTag position)
                || position.size() != 3
                || !(position.get(0) instanceof DoubleTag x)
                || !(position.get(1) instanceof DoubleTag y)
                || !(position.get(2) instanceof DoubleTag z)) {
            throw new IOException("cold_restore_position");
        }
        var at = new NpcTrainWalkGeometry.Vec(x.doubleValue(), y.doubleValue(),
                z.doubleValue());
        // The stored location must equal that Pos exactly and lie in the capture frame's
        // dimension.
        require(expected.location().dimension().equals(
                intent.cold().capture().frame().dimension())
                && expected.location().x() == at.x() && expected.location().y() == at.y()
                && expected.location().z() == at.z());
        // When the store is already STABLE, a PREPARED state is rebuilt with the same token and
        // the source token as STABLE predecessor, so the commit data can be derived again.
        var prepared = expected.phase() == NpcActorAuthorityPolicy.Phase.PREPARED
                ? expected : new NpcActorAuthorityPolicy.State(expected.token(),
                NpcActorAuthorityPolicy.Phase.PREPARED, intent.sourceToken(),
                NpcActorAuthorityPolicy.Phase.STABLE, expected.operation(),
                expected.bodyDigest(), expected.settingsRevision(), expected.location(),
                expected.execution());
        var committed = intent.commitData(prepared);
        var trip = NpcTrainColdTripProjection.restoreData(decoded.trip(), intent, prepared,
                committed);
        // The proposal must equal, after canonical ordering, what these inputs project. This makes
        // a resumed ticket carry the same snapshot prepare would have built.
        require(sameNative(body.copyNative(), nativeProjection(decoded, intent.cold(),
                expected.token().epoch(), trip, at)));
        var oldAt = decoded.body().placement().orElseThrow().world();
        // Reconstructs the virtual source state. Its operation is a fresh random id, and it serves
        // as ticket.virtual, whose location abortUnadmitted passes to the store.
        var previous = new NpcActorAuthorityPolicy.State(intent.sourceToken(),
                NpcActorAuthorityPolicy.Phase.STABLE, null, null, UUID.randomUUID(),
                body.sourceDigest(), intent.cold().revision(),
                new NpcActorAuthorityPolicy.Location(expected.location().dimension(),
                        oldAt.x(), oldAt.y(), oldAt.z()), intent.cold().encode());
        require(intent.cold().refersTo(previous));
        Ticket ticket = new Ticket(server, previous, prepared, source, decoded, body,
                intent, trip, at);
        // A STABLE store state means commit was already accepted.
        if (expected.phase() == NpcActorAuthorityPolicy.Phase.STABLE) {
            ticket.committed = expected;
        }
        // With an original, the restore must be committed and that exact entity registered,
        // admissible and matching the proposal. It is then marked admitted and its write is
        // watched again. Without one, nothing may be registered for the actor.
        if (original != null) {
            require(ticket.committed != null && NpcActorAuthorityService.registeredOriginal(server,
                    body.actor()) == original
                    && NpcTrainColdRestoreReadGate.nativeAdmission(original)
                    && same(body.copyNative(), original));
            ticket.candidate = original;
            ticket.admitted = true;
            ticket.write = NpcNativeRegionWriteAccess.watch(original, expected).orElse(null);
        } else {
            require(NpcActorAuthorityService.registeredOriginal(server, body.actor()) == null);
        }
        return ticket;
    }

    /**
     * Does nothing on a different server, off the server thread, or when no watch is held.
     */
    public static void releaseWatch(MinecraftServer server, Ticket ticket) {
        if (ticket == null || ticket.server != server || !server.isSameThread()
                || ticket.write == null) return;
        NpcNativeRegionWriteAccess.release(server, ticket.write);
        ticket.write = null;
    }

    /** Commits the prepared state; the ticket records the committed state on success. */
    public static CompletableFuture<NpcActorAuthorityPolicy.State> commit(
            MinecraftServer server, Ticket ticket) throws IOException {
        // Needs a created, unadmitted and uncommitted candidate, checked against the prepared
        // state.
        require(ticket != null && ticket.server == server && ticket.candidate != null
                && !ticket.admitted && ticket.committed == null);
        current(ticket, ticket.prepared);
        // Blocks every current-based step until the store answers. On error the ticket stays
        // uncommitted.
        ticket.pending = true;
        CompletableFuture<NpcActorAuthorityPolicy.State> out = new CompletableFuture<>();
        NpcActorAuthorityService.store(server).commitTrainCold(ticket.prepared)
                .whenComplete((committed, error) -> game(server, () -> {
                    ticket.pending = false;
                    if (error != null) {
                        out.completeExceptionally(error);
                    } else {
                        ticket.committed = committed;
                        out.complete(committed);
                    }
                }));
        return out;
    }

    /** Adds the committed candidate to its level; false when the level refuses it. */
    public static boolean admit(MinecraftServer server, Ticket ticket) throws IOException {
        // Needs a committed ticket with a candidate not yet in a level.
        require(ticket != null && ticket.server == server && ticket.committed != null
                && ticket.candidate != null && !ticket.admitted);
        Placement placement = current(ticket, ticket.committed);
        require(NpcTrainColdRestoreReadGate.nativeAdmission(ticket.candidate));
        // A refusal returns false with the ticket unchanged, so admit can be tried again.
        if (!placement.level.addFreshEntity(ticket.candidate)) {
            return false;
        }
        ticket.admitted = true;
        // Re-verified with admitted now true, so the registered original must be this candidate.
        current(ticket, ticket.committed);
        // watch may yield nothing, which leaves write null. requestSave tries again.
        ticket.write = NpcNativeRegionWriteAccess.watch(ticket.candidate, ticket.committed)
                .orElse(null);
        return true;
    }

    /** Discards an unadmitted candidate and aborts the restore back to the virtual source. */
    public static CompletableFuture<NpcActorAuthorityPolicy.State> abortUnadmitted(
            MinecraftServer server, Ticket ticket) {
        // Needs an idle, unadmitted, unfinished ticket whose state is still current, with no
        // registered original. No level may hold an entity with the actor's UUID.
        require(ticket != null && ticket.server == server && !ticket.admitted
                && !ticket.pending && !ticket.finished && server.isSameThread()
                && root(server, ticket.committed == null ? ticket.prepared : ticket.committed)
                && NpcActorAuthorityService.registeredOriginal(server,
                        ticket.body.actor()) == null);
        for (ServerLevel level : server.getAllLevels()) {
            require(level.getEntity(ticket.body.actor()) == null);
        }
        // The created candidate is discarded before the store is asked to abort.
        if (ticket.candidate != null) {
            NpcActorAuthorityService.discardCandidate(ticket.candidate);
            ticket.candidate = null;
        }
        ticket.pending = true;
        CompletableFuture<NpcActorAuthorityPolicy.State> out = new CompletableFuture<>();
        // The abort intent carries the source digest and cold revision. The store abort and the
        // virtual-abort finish are chained, and finished is set only when both succeed.
        var abort = ticket.intent.abortIntent(digest(ticket.source),
                ticket.intent.cold().revision());
        NpcActorAuthorityStore store = NpcActorAuthorityService.store(server);
        store.abortTrainCold(ticket.prepared, abort, ticket.source,
                        ticket.virtual.location())
                .thenCompose(aborted -> store.finishTrainColdVirtualAbort(aborted,
                        ticket.prepared, ticket.abortFinish))
                .whenComplete((clean, error) -> game(server, () -> {
                    ticket.pending = false;
                    if (error != null) {
                        out.completeExceptionally(error);
                    } else {
                        ticket.finished = true;
                        out.complete(clean);
                    }
                }));
        return out;
    }

    /** Watches the admitted candidate's chunk and requests its save. */
    public static boolean requestSave(MinecraftServer server, Ticket ticket)
            throws IOException {
        // Re-watches when the watch was lost or never made. Returns false when there is still no
        // watch or the chunk request fails.
        require(ticket != null && ticket.server == server && ticket.admitted);
        current(ticket, ticket.committed);
        if (!NpcNativeRegionWriteAccess.watching(server, ticket.write)) {
            ticket.write = NpcNativeRegionWriteAccess.watch(ticket.candidate,
                    ticket.committed).orElse(null);
        }
        return ticket.write != null
                && NpcNativeRegionWriteAccess.requestLoadedChunk(server, ticket.write);
    }

    /** Whether a native write has been sampled for the admitted candidate. */
    public static boolean nativeWritten(MinecraftServer server, Ticket ticket)
            throws IOException {
        // Checks registration, trip and canonical snapshot directly instead of calling current, so
        // placement is not re-run here.
        require(ticket != null && ticket.server == server && ticket.admitted
                && !ticket.pending && !ticket.finished && root(server, ticket.committed)
                && ticket.candidate != null
                && NpcActorAuthorityService.registeredOriginal(server,
                        ticket.body.actor()) == ticket.candidate
                && ticket.trip.equals(ticket.candidate.ride().trip().state())
                && same(ticket.body.copyNative(), ticket.candidate));
        return ticket.write != null && NpcNativeRegionWriteAccess.sample(server, ticket.write)
                .isPresent();
    }

    /** Terminal finish requires the durable committed state and the written native bytes to match. */
    public static CompletableFuture<NpcActorAuthorityPolicy.State> finish(
            MinecraftServer server, Ticket ticket) throws IOException {
        // Finish only starts once a write has been sampled. It waits for the write to synchronize,
        // then compares the saved snapshot with the proposal before finishing in the store.
        require(ticket != null && ticket.server == server && ticket.admitted);
        current(ticket, ticket.committed);
        require(ticket.write != null
                && NpcNativeRegionWriteAccess.sample(server, ticket.write).isPresent());
        ticket.pending = true;
        CompletableFuture<NpcActorAuthorityPolicy.State> out = new CompletableFuture<>();
        NpcNativeRegionWriteAccess.synchronize(server, ticket.write)
                .whenComplete((ignored, error) -> game(server, () -> {
                    ticket.pending = false;
                    if (error != null) {
                        out.completeExceptionally(error);
                        return;
                    }
                    try {
                        // Re-checked on the server thread after synchronization, because the
                        // ticket or store may have changed while waiting.
                        current(ticket, ticket.committed);
                        var receipt = NpcNativeRegionWriteAccess.sample(server, ticket.write)
                                .orElseThrow();
                        var saved = NpcActorAuthorityService.decode(receipt.copySnapshot());
                        var expected = NpcActorAuthorityService.decode(
                                ticket.body.copyNative());
                        NpcActorNbtOrder.canonicalAttributes(saved);
                        NpcActorNbtOrder.canonicalAttributes(expected);
                        // Saved and proposed snapshots must be equal after canonical attribute
                        // ordering.
                        require(saved.equals(expected));
                        // Set again because the store finish is a second outstanding call. The
                        // check above needed it false first.
                        ticket.pending = true;
                        NpcActorAuthorityService.store(server).finishTrainColdWorld(
                                        ticket.committed, ticket.prepared,
                                        ticket.body.copyNative(), ticket.body.revision(),
                                        NpcActorAuthorityService.location(ticket.candidate),
                                        ticket.finish)
                                .whenComplete((clean, failed) -> game(server, () -> {
                                    ticket.pending = false;
                                    if (failed != null) {
                                        out.completeExceptionally(failed);
                                    } else {
                                        // Only after the store finish succeeds does the ticket
                                        // become terminal, release its watch and pass the
                                        // candidate to NpcWorldData.track.
                                        ticket.finished = true;
                                        NpcNativeRegionWriteAccess.release(server,
                                                ticket.write);
                                        NpcWorldData.track(ticket.candidate);
                                        out.complete(clean);
                                    }
                                }));
                    } catch (Throwable bad) {
                        out.completeExceptionally(bad);
                    }
                }));
        return out;
    }
}
