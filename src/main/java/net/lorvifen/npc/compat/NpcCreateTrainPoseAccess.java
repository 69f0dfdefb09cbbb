/*
 * Builds navigation frames, each an origin plus three axis points in world space, for one train
 * carriage. It reads the train mod's objects through cached method handles, because those classes
 * are reached only by name through the carriage's own class loader. Callers first register demand
 * with request, which keeps one Row per carriage in a per-server Session; the travel hook
 * nativeTravelled then stores a tick-stamped Source snapshot of the carriage's anchor and rotation
 * vectors in that Row. sample and savedPose rotate unit points through a captured Source, while
 * loadedPose reads a loaded carrier entity's own transform. Each one revalidates its inputs and
 * spends a fair per-tick budget permit; tick expires stale rows and stopped discards a server's
 * state.
 */
package net.lorvifen.npc.compat;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.lorvifen.npc.core.NpcCreatePassengerPolicy;
import net.lorvifen.npc.core.NpcFairBudget;
import net.lorvifen.npc.core.NpcTrainCarrierPose;
import net.lorvifen.npc.core.NpcTrainWalkGeometry;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * One captured Create graph vector, or one loaded entity's global
 * transform, converted into an immutable navigation frame.
 */
public final class NpcCreateTrainPoseAccess {
    /**
     * Upper bound on rows per server session; request purges stale rows when this is reached and
     * refuses new carriages if the session is still full.
     */
    private static final int CAPACITY = 256;
    /**
     * A row whose last accepted request is more than 40 ticks old, or lies in the future of the
     * current clock, counts as stale. At the usual 20 ticks per second that is two seconds of
     * silence.
     */
    private static final int EXPIRE = 40;
    /**
     * Permit count handed to the capture budget, which nativeTravelled consults with the current
     * tick and the row's requester serial before building a Source.
     */
    private static final int CAPTURES_PER_TICK = 64;
    /**
     * Permit count for the conversion budget shared by sample, savedPose and loadedPose; every
     * real conversion (not a cache hit) spends one permit.
     */
    private static final int SAMPLES_PER_TICK = 16;
    /**
     * One Session per running server, keyed by object identity; request creates the entry and
     * stopped removes it.
     */
    private static final Map<MinecraftServer, Session> SERVERS = new IdentityHashMap<>();

    /**
     * Cache key for a resolved handle: member name, result or field type, and parameter types, so
     * that overloads and getters with the same name stay apart.
     */
    private record Member(String name, Class<?> result, List<Class<?>> args) {
    }

    /**
     * Per runtime class cache of resolved handles, so each field or method lookup happens once per
     * class and member rather than on every call.
     */
    private static final ClassValue<Map<Member, MethodHandle>> HANDLES =
            new ClassValue<>() {
                @Override
                protected Map<Member, MethodHandle> computeValue(Class<?> type) {
                    return new HashMap<>();
                }
            };

    /**
     * Per-carriage demand record: who asked, when they last asked, the latest captured snapshot,
     * and the poses derived from it together with their sequence counters.
     */
    private static final class Row {
        /**
         * Seat that created the row; later requests for the same carriage must match it under
         * same(), or they are refused.
         */
        final NpcCreatePassengerPolicy.Seat reference;
        /**
         * Serial handed out by the session when the row was created; used as the fairness key in
         * every budget acquire for this carriage.
         */
        final int requester;
        /**
         * Game tick of the last accepted request; refreshed on each matching request and compared
         * against EXPIRE everywhere.
         */
        long requested;
        /**
         * Capture counter, pre-incremented on each permitted capture even when the capture itself
         * fails; the travel hook drops the row once it reaches Long.MAX_VALUE.
         */
        long sequence;
        /**
         * Latest capture from the travel hook; it is cleared at the start of every hook call for
         * this row, so a skipped or failed capture leaves it null.
         */
        Source source;
        /**
         * Pose built by sample from the current source; the travel hook clears it, so a non-null
         * value always belongs to the present capture.
         */
        NpcTrainCarrierPose sample;
        /**
         * Last pose from loadedPose; it is not cleared by the travel hook and is compared by value
         * to decide whether loadedSequence advances.
         */
        NpcTrainCarrierPose loadedSample;
        /**
         * Pose built by savedPose; it is reused only while savedWitness is still the current
         * source and its tick equals the current tick.
         */
        NpcTrainCarrierPose savedSample;
        /**
         * Source that savedSample was converted from, compared by identity to the row's current
         * source.
         */
        Source savedWitness;
        /**
         * Carrier entity behind loadedSample; a different entity forces a new sequence even when
         * the transform values match.
         */
        Entity loadedCarrier;
        /**
         * Sequence for loaded-carrier poses; it advances only when the carrier or its transform
         * changes, and loadedPose refuses to sample once it reaches Long.MAX_VALUE.
         */
        long loadedSequence;

        Row(NpcCreatePassengerPolicy.Seat reference, long now, int requester) {
            this.reference = reference;
            this.requester = requester;
            requested = now;
        }
    }

    /**
     * All pose state for one server: the rows and three budgets, one for captures, one for
     * conversions and one for geometry claims.
     */
    private static final class Session {
        /**
         * Keyed by the carriage object itself by identity, so two equal-looking carriages never
         * share a row.
         */
        final IdentityHashMap<Object, Row> rows = new IdentityHashMap<>();
        final NpcFairBudget captures =
                new NpcFairBudget(CAPTURES_PER_TICK);
        final NpcFairBudget budget =
                new NpcFairBudget(SAMPLES_PER_TICK);
        /**
         * Geometry claims get two permits, handed to the budget the same way as the capture and
         * conversion counts.
         */
        final NpcFairBudget geometry = new NpcFairBudget(2);
        /**
         * Last serial issued; request stops creating rows once it reaches Integer.MAX_VALUE, so
         * the pre-increment can never overflow.
         */
        int serial;
        /**
         * Tick at which tick() last purged rows; Long.MIN_VALUE means it has never run, so the
         * first call always purges.
         */
        long maintenance = Long.MIN_VALUE;
    }

    /**
     * Snapshot of every object read for one capture: the train graph, the dimension entry, its
     * position anchor, the rotation pair and its two vectors, the geometry (a contraption, or the
     * saved entity compound when unloaded), the carrier or null, the initial yaw, and the tick and
     * sequence. unchanged() compares the objects by identity.
     */
    private record Source(
            Object graph,
            Object dimension,
            Vec3 position,
            Object rotations,
            Vec3 first,
            Vec3 second,
            Object geometry,
            Entity carrier,
            float initialYaw,
            long tick,
            long sequence
    ) {
    }

    private NpcCreateTrainPoseAccess() {
    }

    /**
     * invokeWithArguments declares Throwable; unchecked exceptions and errors pass through
     * unchanged, and anything else is wrapped, so callers only catch ReflectiveOperationException,
     * RuntimeException and LinkageError.
     */
    private static Object invoke(
            MethodHandle handle,
            Object... args
    ) throws ReflectiveOperationException {
        try {
            return handle.invokeWithArguments(args);
        } catch (RuntimeException | Error error) {
            throw error;
        } catch (Throwable throwable) {
            throw new ReflectiveOperationException(throwable);
        }
    }

    /**
     * Reads a field, private ones included, through a private lookup into the owner's runtime
     * class. The getter handle is cached per class, name and type; a missing field raises
     * ReflectiveOperationException, which every public caller turns into an empty or false result.
     */
    private static Object get(
            Object owner,
            String name,
            Class<?> type
    ) throws ReflectiveOperationException {
        Member key = new Member(name, type, List.of());
        Map<Member, MethodHandle> handles =
                HANDLES.get(owner.getClass());
        MethodHandle handle = handles.get(key);
        if (handle == null) {
            handle = MethodHandles
                    .privateLookupIn(owner.getClass(), MethodHandles.lookup())
                    .findGetter(owner.getClass(), name, type);
            handles.put(key, handle);
        }
        return invoke(handle, owner);
    }

    /**
     * Calls a public instance method found on the owner's runtime class, caching the handle per
     * class, name, result and parameter types. For example, call(rotations, "getFirst",
     * Object.class, new Class[0]) invokes rotations.getFirst() and returns its result boxed.
     */
    private static Object call(
            Object owner,
            String name,
            Class<?> result,
            Class<?>[] types,
            Object... args
    ) throws ReflectiveOperationException {
        Member key = new Member(name, result, List.of(types));
        Map<Member, MethodHandle> handles =
                HANDLES.get(owner.getClass());
        MethodHandle handle = handles.get(key);
        if (handle == null) {
            handle = MethodHandles.publicLookup()
                    .findVirtual(
                            owner.getClass(),
                            name,
                            MethodType.methodType(result, types)
                    );
            handles.put(key, handle);
        }
        // A virtual handle takes the receiver as its leading parameter, so the owner is placed
        // ahead of the caller's arguments.
        ArrayList<Object> values =
                new ArrayList<>(args.length + 1);
        values.add(owner);
        Collections.addAll(values, args);
        return invoke(handle, values.toArray());
    }

    /**
     * Loads a class by name through the carriage's class loader without initializing it, so
     * classes of the train mod resolve even though this code never links against them.
     */
    private static Class<?> type(
            Object carriage,
            String name
    ) throws ClassNotFoundException {
        return Class.forName(
                name,
                false,
                carriage.getClass().getClassLoader()
        );
    }

    /**
     * Two seats share a carriage when train, dimension and catalog are equal and the carriage
     * values match with ==; other seat fields such as the index are not compared, so different
     * seats on one carriage share its row.
     */
    private static boolean same(
            NpcCreatePassengerPolicy.Seat first,
            NpcCreatePassengerPolicy.Seat second
    ) {
        return first.train().equals(second.train())
                && first.carriage() == second.carriage()
                && first.dimension().equals(second.dimension())
                && first.catalog().equals(second.catalog());
    }

    /**
     * Overworld game time is the single clock for requests, captures, budgets and expiry, whatever
     * dimension the carriage is in. request and tick check that the overworld exists before
     * calling it.
     */
    private static long now(MinecraftServer server) {
        return server.overworld()
                .getGameTime();
    }

    /**
     * Rejects NaN, infinities, and any coordinate whose magnitude exceeds 30,000,000; for example
     * x = 30,000,001 fails, while x = -30,000,000 passes.
     */
    private static boolean finite(Vec3 point) {
        return Double.isFinite(point.x)
                && Double.isFinite(point.y)
                && Double.isFinite(point.z)
                && Math.abs(point.x) <= 30_000_000D
                && Math.abs(point.y) <= 30_000_000D
                && Math.abs(point.z) <= 30_000_000D;
    }

    /**
     * Reads two static fields on the carriage class through a private lookup and accepts only when
     * the first holds 2 and the second is false. Nothing is cached here, so every request repeats
     * both lookups, and a missing field surfaces as ReflectiveOperationException.
     */
    private static boolean hook(
            Object carriage
    ) throws ReflectiveOperationException {
        MethodHandles.Lookup lookup = MethodHandles
                .privateLookupIn(
                        carriage.getClass(),
                        MethodHandles.lookup()
                );
        try {
            return (int) lookup.findStaticGetter(
                    carriage.getClass(),
                    "dnpc$logicalPoseHook",
                    int.class
            ).invoke() == 2
                    && !(boolean) lookup.findStaticGetter(
                    carriage.getClass(),
                    "dnpc$logicalPoseFailed",
                    boolean.class
            ).invoke();
        } catch (RuntimeException | Error error) {
            throw error;
        } catch (Throwable throwable) {
            throw new ReflectiveOperationException(throwable);
        }
    }

    /** Registers pose demand without writing either the graph or the entity. */
    public static boolean request(
            MinecraftServer server,
            NpcCreatePassengerPolicy.Seat reference
    ) {
        // now() reads the overworld clock, so a missing overworld refuses the request just as an
        // off-thread call or a null seat does.
        if (server == null
                || !server.isSameThread()
                || reference == null
                || server.overworld() == null) {
            return false;
        }
        try {
            NpcCreateTrainAccess.Model model =
                    NpcCreateTrainAccess.find(server, reference);
            // Without a resolvable carriage whose hook reports ready, no row is created and the
            // travel hook will never capture for it.
            if (model == null
                    || !hook(model.carriage())) {
                return false;
            }
            NpcCreateTrainPoseApi.Profile profile =
                    NpcCreateTrainPoseApi.profile(
                            model.carriage()
                                    .getClass()
                    );
            // The profile must report shape support, and its vector and axis class names must
            // equal the Vec3 and Direction.Axis this code uses, because rotate binds a handle with
            // exactly those parameter types.
            if (!profile.shape()
                    || !profile.vector()
                    .equals(Vec3.class.getName())
                    || !profile.axis()
                    .equals(Direction.Axis.class.getName())) {
                return false;
            }
            // The session is created lazily on the first accepted request and persists until
            // stopped removes it.
            Session session = SERVERS.computeIfAbsent(
                    server,
                    key -> new Session()
            );
            long tick = now(server);
            Row existing = session.rows.get(
                    model.carriage()
            );
            // A stale row is discarded before any seat check, which lets a different seat claim
            // the carriage. Example: requested = 100 at tick 141 gives 41 > 40, so it is removed;
            // at tick 140 it is kept.
            if (existing != null
                    && (tick < existing.requested
                    || tick - existing.requested > EXPIRE)) {
                session.rows.remove(model.carriage());
                existing = null;
            }
            // A live row belongs to its first seat, and a request naming another train, carriage,
            // dimension or catalog is refused rather than taking the row over. A matching request
            // only refreshes the timestamp.
            if (existing != null) {
                if (!same(existing.reference, reference)) {
                    return false;
                }
                existing.requested = tick;
                return true;
            }
            // When the session is full, stale rows are purged first; only if it is still full
            // afterwards is the new carriage refused.
            if (session.rows.size() >= CAPACITY) {
                session.rows.values()
                        .removeIf(row -> tick < row.requested
                                || tick - row.requested > EXPIRE
                        );
            }
            if (session.rows.size() >= CAPACITY
                    || session.serial == Integer.MAX_VALUE) {
                return false;
            }
            // The new row receives the next serial and keeps it for its lifetime as its fairness
            // key.
            session.rows.put(
                    model.carriage(),
                    new Row(reference, tick, ++session.serial)
            );
            return true;
        } catch (
                ReflectiveOperationException
                        | RuntimeException
                        | LinkageError unavailable
        ) {
            // Any lookup or invocation failure means poses are unavailable for this seat; no row
            // is created or changed beyond any stale removal done above.
            return false;
        }
    }

    private static boolean canonical(
            MinecraftServer server,
            Object carriage,
            Row row,
            NpcCreateTrainAccess.Model model,
            NpcCreateTrainPoseApi.Profile profile
    ) throws ReflectiveOperationException {
        // The train is canonical only when it is neither invalid nor derailed, has a graph of the
        // profile's graph type, and its carriage's entities map holds exactly one dimension entry.
        // Boolean.TRUE.equals accepts the boxed field values, and lookup exceptions propagate to
        // the caller.
        if (model == null
                || model.carriage() != carriage
                || !profile.shape()
                || Boolean.TRUE.equals(
                get(
                        model.train(),
                        "invalid",
                        boolean.class
                )
        )
                || Boolean.TRUE.equals(
                get(
                        model.train(),
                        "derailed",
                        boolean.class
                )
        )
                || get(
                model.train(),
                "graph",
                type(carriage, profile.graph())
        )
                == null
                || !(get(
                carriage,
                "entities",
                Map.class
        )
                instanceof Map<?, ?> dimensions)
                || dimensions.size() != 1) {
            return false;
        }
        return true;
    }

    /**
     * Per carriage class, maps each string that the class's own serializer writes under
     * InitialOrientation to a yaw, built by round-tripping every Direction. Unrecognised classes
     * and any failure yield an empty map, which makes initialYaw reject every stored string.
     */
    private static final ClassValue<Map<String, Float>>
            COLD_NAMES =
            new ClassValue<>() {
                @Override
                protected Map<String, Float> computeValue(
                        Class<?> carriage
                ) {
                    String suffix =
                            ".content.trains.entity.Carriage";
                    String name = carriage.getName();
                    // Only a class whose name ends in the carriage suffix and whose remaining
                    // prefix is one of two known package roots gets a table.
                    if (!name.endsWith(suffix)) {
                        return Map.of();
                    }
                    String prefix = name.substring(
                            0,
                            name.length() - suffix.length()
                    );
                    if (!Set.of(
                            "com.simibubi.create",
                            "com.zurrtum.create"
                    ).contains(prefix)) {
                        return Map.of();
                    }
                    try {
                        // One package root serializes directions with Direction.CODEC into NBT,
                        // while the other uses static readEnum and writeEnum helpers that are
                        // looked up privately on its oriented contraption entity class.
                        boolean codec = prefix.equals(
                                "com.zurrtum.create"
                        );
                        MethodHandle read = null;
                        MethodHandle write = null;
                        if (!codec) {
                            Class<?> owner = Class.forName(
                                    prefix
                                            + ".content.contraptions."
                                            + "OrientedContraptionEntity",
                                    false,
                                    carriage.getClassLoader()
                            );
                            MethodHandles.Lookup lookup =
                                    MethodHandles.privateLookupIn(
                                            owner,
                                            MethodHandles.lookup()
                                    );
                            read = lookup.findStatic(
                                    owner,
                                    "readEnum",
                                    MethodType.methodType(
                                            Direction.class,
                                            CompoundTag.class,
                                            String.class,
                                            Direction.class
                                    )
                            );
                            write = lookup.findStatic(
                                    owner,
                                    "writeEnum",
                                    MethodType.methodType(
                                            void.class,
                                            CompoundTag.class,
                                            String.class,
                                            Direction.class
                                    )
                            );
                        }
                        HashMap<String, Float> names =
                                new HashMap<>();
                        // Each direction is written into a fresh tag and read back. The stored
                        // string must be non-empty, must decode to the same direction, and must
                        // not repeat an earlier one; any violation returns the empty map, so a
                        // serializer that disagrees with this table produces no yaw at all.
                        for (Direction direction
                                : Direction.values()) {
                            CompoundTag tag = new CompoundTag();
                            Direction decoded;
                            if (codec) {
                                Tag encoded = Direction.CODEC
                                                .encodeStart(
                                                        NbtOps.INSTANCE,
                                                        direction
                                                )
                                                .result()
                                                .orElseThrow();
                                tag.put(
                                        "InitialOrientation",
                                        encoded
                                );
                                decoded = Direction.CODEC
                                        .parse(
                                                NbtOps.INSTANCE,
                                                encoded
                                        )
                                        .result()
                                        .orElseThrow();
                            } else {
                                invoke(
                                        write,
                                        tag,
                                        "InitialOrientation",
                                        direction
                                );
                                // SOUTH is the fallback default passed to the reader; since the
                                // tag was just written, any result other than the direction itself
                                // means the round trip failed.
                                decoded = (Direction) invoke(
                                        read,
                                        tag,
                                        "InitialOrientation",
                                        Direction.SOUTH
                                );
                            }
                            String encoded =
                                    tag.getStringOr(
                                            "InitialOrientation",
                                            ""
                                    );
                            // UP and DOWN have no horizontal yaw, so they take SOUTH's, the same
                            // yaw used when the tag is absent.
                            float yaw = direction.getAxis()
                                            .isHorizontal()
                                    ? direction.toYRot()
                                    : Direction.SOUTH.toYRot();
                            if (decoded != direction
                                    || encoded.isEmpty()
                                    || names.put(
                                    encoded,
                                    yaw
                            ) != null) {
                                return Map.of();
                            }
                        }
                        return Map.copyOf(names);
                    } catch (
                            ReflectiveOperationException
                                    | RuntimeException
                                    | LinkageError unavailable
                    ) {
                        return Map.of();
                    }
                }
            };

    /**
     * An absent InitialOrientation yields SOUTH's yaw. A non-string tag, or a string missing from
     * the class's table, throws IllegalArgumentException, which the public methods catch as
     * RuntimeException and treat as no pose.
     */
    private static float initialYaw(
            CompoundTag body,
            Class<?> carriage
    ) {
        Tag raw = body.get("InitialOrientation");
        if (raw == null) {
            return Direction.SOUTH.toYRot();
        }
        if (!(raw instanceof StringTag)) {
            throw new IllegalArgumentException(
                    "native_pose_initial_orientation"
            );
        }
        Float yaw = COLD_NAMES.get(carriage)
                .get(
                        body.getStringOr(
                                "InitialOrientation",
                                ""
                        )
                );
        if (yaw == null) {
            throw new IllegalArgumentException(
                    "native_pose_initial_orientation"
            );
        }
        return yaw;
    }

    /**
     * Reads every object a pose depends on and returns null when any of them is missing or out of
     * range. A loaded carrier supplies its contraption and initial yaw; without one, the
     * carriage's saved entity compound stands in as the geometry and its stored orientation
     * supplies the yaw.
     */
    private static Source source(
            MinecraftServer server,
            NpcCreateTrainAccess.Model model,
            Row row,
            NpcCreateTrainPoseApi.Profile profile,
            long tick,
            long sequence
    ) throws ReflectiveOperationException {
        Object dimension =
                NpcCreateTrainAccess.nativeDimension(
                        model,
                        row.reference.dimension()
                );
        if (dimension == null) {
            return null;
        }
        Object position =
                get(dimension, "positionAnchor", Vec3.class);
        Object rotations = get(
                dimension,
                "rotationAnchors",
                type(model.carriage(), profile.couple())
        );
        // The anchor must lie within the coordinate bounds and the rotation pair must exist before
        // its halves are read.
        if (!(position instanceof Vec3 anchor)
                || !finite(anchor)
                || rotations == null) {
            return null;
        }
        Object first = call(
                rotations,
                "getFirst",
                Object.class,
                new Class[0]
        );
        Object second = call(
                rotations,
                "getSecond",
                Object.class,
                new Class[0]
        );
        // Front and back must be finite and at least 1e-6 apart (squared distance of at least
        // 1e-12), because global derives yaw and pitch from their difference and coincident points
        // give no direction.
        if (!(first instanceof Vec3 front)
                || !(second instanceof Vec3 back)
                || !finite(front)
                || !finite(back)
                || front.distanceToSqr(back) < 1.0E-12D
        ) {
            return null;
        }
        Entity carrier =
                NpcCreateTrainAccess.carrier(dimension);
        Object geometry;
        float initial;
        if (carrier != null) {
            // The carrier must live in a ServerLevel of this same server whose dimension id string
            // equals the seat's dimension; otherwise the snapshot is refused.
            if (!(carrier.level()
                    instanceof ServerLevel level)
                    || level.getServer() != server
                    || !level.dimension()
                    .identifier()
                    .toString()
                    .equals(
                            row.reference.dimension()
                    )) {
                return null;
            }
            // The contraption class name is built from the model's package prefix so that it
            // resolves through the carriage's own loader.
            geometry = call(
                    carrier,
                    "getContraption",
                    type(
                            model.carriage(),
                            model.prefix()
                                    + ".content.contraptions."
                                    + "Contraption"
                    ),
                    new Class[0]
            );
            Object yaw = call(
                    carrier,
                    "getInitialYaw",
                    float.class,
                    new Class[0]
            );
            // invokeWithArguments boxes the float result; a non-Float or non-finite yaw refuses
            // the snapshot.
            if (!(yaw instanceof Float value)
                    || !Float.isFinite(value)) {
                return null;
            }
            initial = value;
        } else {
            Object saved = get(
                    model.carriage(),
                    "serialisedEntity",
                    CompoundTag.class
            );
            if (!(saved instanceof CompoundTag body)) {
                return null;
            }
            geometry = body;
            initial = initialYaw(
                    body,
                    model.carriage()
                            .getClass()
            );
        }
        // The graph is read last; nativeTravelled then requires that it is the same object the
        // hook reported.
        Object graph = get(
                model.train(),
                "graph",
                type(model.carriage(), profile.graph())
        );
        if (geometry == null || graph == null) {
            return null;
        }
        return new Source(
                graph,
                dimension,
                anchor,
                rotations,
                front,
                back,
                geometry,
                carrier,
                initial,
                tick,
                sequence
        );
    }

    /**
     * Called from the carriage travel hook; captures the graph vectors for a
     * pending request, or drops the request once it has expired.
     */
    public static void nativeTravelled(
            Object carriage,
            Object nativeLevel,
            Object nativeGraph
    ) {
        // Only server-side levels are handled, and only on that server's own thread.
        if (!(nativeLevel instanceof ServerLevel level)) {
            return;
        }
        MinecraftServer server = level.getServer();
        if (!server.isSameThread()) {
            return;
        }
        Session session = SERVERS.get(server);
        Row row = session == null
                ? null
                : session.rows.get(carriage);
        if (row == null) {
            return;
        }
        long tick = now(server);
        // Every result derived from the previous capture is cleared before any check, so a skipped
        // or failed capture leaves sample and savedPose nothing to use until the next successful
        // hook call. loadedSample is untouched because loadedPose never reads the source.
        row.source = null;
        row.sample = null;
        row.savedSample = null;
        row.savedWitness = null;
        // Expired rows are dropped here as well; a sequence at Long.MAX_VALUE is also dropped,
        // since the pre-increment below would overflow.
        if (tick < row.requested
                || tick - row.requested > EXPIRE
                || row.sequence == Long.MAX_VALUE) {
            session.rows.remove(carriage);
            return;
        }
        try {
            NpcCreateTrainAccess.Model model =
                    NpcCreateTrainAccess.find(server, row.reference);
            NpcCreateTrainPoseApi.Profile profile =
                    NpcCreateTrainPoseApi.profile(
                            carriage.getClass()
                    );
            // The train must be canonical, the graph passed to the hook must be the train's
            // current graph, and a capture permit must be available for this requester in this
            // tick.
            if (!canonical(
                    server,
                    carriage,
                    row,
                    model,
                    profile
            )
                    || get(
                    model.train(),
                    "graph",
                    type(carriage, profile.graph())
            )
                    != nativeGraph
                    || !session.captures.acquire(
                    tick,
                    row.requester
            )) {
                return;
            }
            // The sequence is pre-incremented, so every permitted capture attempt gets a fresh
            // number even if source returns null.
            Source captured = source(
                    server,
                    model,
                    row,
                    profile,
                    tick,
                    ++row.sequence
            );
            // The capture is kept only when its graph is still the one the hook reported.
            if (captured != null
                    && captured.graph == nativeGraph) {
                row.source = captured;
            }
        } catch (
                ReflectiveOperationException
                        | RuntimeException
                        | LinkageError unavailable
        ) {
            // A reflective failure leaves the row without a source, which sample and savedPose
            // treat as waiting.
            row.source = null;
        }
    }

    /**
     * Resolves the profile's helper class and its public static rotate(Vec3, double, Axis),
     * caching the handle under the helper class. The angles passed in by global are in degrees.
     */
    private static Vec3 rotate(
            NpcCreateTrainAccess.Model model,
            NpcCreateTrainPoseApi.Profile profile,
            Vec3 point,
            double angle,
            Direction.Axis axis
    ) throws ReflectiveOperationException {
        Class<?> helper = type(
                model.carriage(),
                profile.vectorHelper()
        );
        Member key = new Member(
                "rotate",
                Vec3.class,
                List.of(
                        Vec3.class,
                        double.class,
                        Direction.Axis.class
                )
        );
        Map<Member, MethodHandle> handles = HANDLES.get(helper);
        MethodHandle handle = handles.get(key);
        if (handle == null) {
            handle = MethodHandles.publicLookup()
                    .findStatic(
                            helper,
                            "rotate",
                            MethodType.methodType(
                                    Vec3.class,
                                    Vec3.class,
                                    double.class,
                                    Direction.Axis.class
                            )
                    );
            handles.put(key, handle);
        }
        return (Vec3) invoke(handle, point, angle, axis);
    }

    /**
     * Maps a carriage-local point to world space: shift so that the block center (0.5, 0.5, 0.5)
     * is the pivot, rotate by the initial yaw about Y, by pitch about Z, then by the negated
     * travel yaw about Y, undo the shift, and add the anchor moved by (-0.5, 0, -0.5).
     */
    private static NpcTrainWalkGeometry.Vec global(
            NpcCreateTrainAccess.Model model,
            NpcCreateTrainPoseApi.Profile profile,
            Source source,
            Vec3 point
    ) throws ReflectiveOperationException {
        Vec3 delta =
                source.first.subtract(source.second);
        // Travel yaw in degrees from the front-minus-back vector, plus 180. Example: delta (1, 0,
        // 0) gives atan2(0, 1) = 0, so the yaw is 180; delta (0, 0, 1) gives 90 + 180 = 270.
        float yaw = (float) (
                Mth.atan2(delta.z, delta.x)
                        * 180D
                        / Math.PI
        ) + 180F;
        // Pitch is the negated elevation of the delta; for example, delta (1, 1, 0) has elevation
        // atan2(1, 1) = 45 degrees, so the pitch is -45.
        float pitch =
                (float) (
                        Math.atan2(
                                delta.y,
                                Math.sqrt(
                                        delta.x * delta.x
                                                + delta.z * delta.z
                                )
                        )
                                * 180D
                                / Math.PI
                ) * -1F;
        Vec3 value = rotate(
                model,
                profile,
                point.subtract(0.5D, 0.5D, 0.5D),
                source.initialYaw,
                Direction.Axis.Y
        );
        value = rotate(
                model,
                profile,
                value,
                pitch,
                Direction.Axis.Z
        );
        value = rotate(
                model,
                profile,
                value,
                -yaw,
                Direction.Axis.Y
        );
        // If every rotation were the identity, Vec3.ZERO would come out as the anchor plus (-0.5,
        // 0, -0.5), because the centering shift cancels and only the anchor offset remains.
        value = value.add(0.5D, 0.5D, 0.5D)
                .add(
                        source.position.subtract(
                                0.5D,
                                0D,
                                0.5D
                        )
                );
        return new NpcTrainWalkGeometry.Vec(
                value.x,
                value.y,
                value.z
        );
    }

    /**
     * Every snapshot object is compared by identity, so a re-read that returns a new but equal
     * Vec3 counts as changed; tick and sequence are not compared, and a null fresh snapshot is
     * never unchanged.
     */
    private static boolean unchanged(
            Source old,
            Source fresh
    ) {
        return fresh != null
                && old.graph == fresh.graph
                && old.dimension == fresh.dimension
                && old.position == fresh.position
                && old.rotations == fresh.rotations
                && old.first == fresh.first
                && old.second == fresh.second
                && old.geometry == fresh.geometry
                && old.carrier == fresh.carrier
                && Float.compare(
                old.initialYaw,
                fresh.initialYaw
        )
                == 0;
    }

    /**
     * Converts the vector captured by the travel hook in the current tick. A
     * request alone can only wait; it never publishes a vector by itself.
     */
    public static Optional<NpcTrainCarrierPose> sample(
            MinecraftServer server,
            NpcCreatePassengerPolicy.Seat reference
    ) {
        // request refreshes the demand timestamp and fails when another seat holds this carriage,
        // the hook is not ready, or the session is full.
        if (!request(server, reference)) {
            return Optional.empty();
        }
        NpcCreateTrainAccess.Model model =
                NpcCreateTrainAccess.find(server, reference);
        if (model == null) {
            return Optional.empty();
        }
        Session session = SERVERS.get(server);
        Row row = session.rows.get(model.carriage());
        long tick = now(server);
        Source witness = row.source;
        // Only a capture made in this very tick is converted; an older one waits for the next
        // travel hook call.
        if (witness == null
                || witness.tick != tick) {
            return Optional.empty();
        }
        try {
            NpcCreateTrainPoseApi.Profile profile =
                    NpcCreateTrainPoseApi.profile(
                            model.carriage()
                                    .getClass()
                    );
            // The snapshot is read again and must consist of the very same objects, so that
            // anything replaced since the hook ran rejects the capture.
            if (!canonical(
                    server,
                    model.carriage(),
                    row,
                    model,
                    profile
            )
                    || !unchanged(
                    witness,
                    source(
                            server,
                            model,
                            row,
                            profile,
                            tick,
                            witness.sequence
                    )
            )) {
                return Optional.empty();
            }
            // The travel hook clears sample on every call, so a cached value belongs to this
            // capture and can be returned without spending a permit.
            if (row.sample != null) {
                return Optional.of(row.sample);
            }
            if (!session.budget.acquire(tick, row.requester)) {
                return Optional.empty();
            }
            // The seat must still resolve to an equal value at its index; otherwise the row is
            // dropped so that a later request can register afresh.
            if (!row.reference.equals(
                    NpcCreateTrainAccess.seat(
                            model,
                            row.reference.index(),
                            row.reference.dimension(),
                            tick,
                            true
                    )
            )) {
                session.rows.remove(model.carriage());
                return Optional.empty();
            }
            // The pose consists of the world images of the local origin and of the unit x, y and z
            // points, all mapped through the same snapshot.
            NpcTrainCarrierPose pose =
                    NpcTrainCarrierPose.sampled(
                    reference,
                    tick,
                    witness.sequence,
                    global(
                            model,
                            profile,
                            witness,
                            Vec3.ZERO
                    ),
                    global(
                            model,
                            profile,
                            witness,
                            new Vec3(1D, 0D, 0D)
                    ),
                    global(
                            model,
                            profile,
                            witness,
                            new Vec3(0D, 1D, 0D)
                    ),
                    global(
                            model,
                            profile,
                            witness,
                            new Vec3(0D, 0D, 1D)
                    )
            );
            // The snapshot is checked once more after the conversion, because rotate runs foreign
            // code; any replaced object discards the pose uncached.
            if (!unchanged(
                    witness,
                    source(
                            server,
                            model,
                            row,
                            profile,
                            tick,
                            witness.sequence
                    )
            )) {
                return Optional.empty();
            }
            // Cached for any further calls until the travel hook next clears it.
            row.sample = pose;
            return Optional.of(pose);
        } catch (
                ReflectiveOperationException
                        | RuntimeException
                        | LinkageError unavailable
        ) {
            return Optional.empty();
        }
    }

    /**
     * Converts only the serialized graph vector already cached at the travel
     * hook. A request alone can only wait; the cached source and the tick must
     * still match the current record.
     */
    public static Optional<NpcTrainCarrierPose> savedPose(
            MinecraftServer server,
            NpcCreatePassengerPolicy.Seat reference
    ) {
        if (!request(server, reference)) {
            return Optional.empty();
        }
        NpcCreateTrainAccess.Model model =
                NpcCreateTrainAccess.find(server, reference);
        if (model == null) {
            return Optional.empty();
        }
        Session session = SERVERS.get(server);
        Row row =
                session.rows.get(model.carriage());
        Source witness = row == null ? null : row.source;
        long tick = now(server);
        // Only captures made without a loaded carrier, where the geometry is the saved compound,
        // qualify. Unlike sample, a capture from an earlier tick is accepted as long as it is not
        // from the future.
        if (witness == null
                || witness.carrier != null
                || witness.tick > tick) {
            return Optional.empty();
        }
        try {
            NpcCreateTrainPoseApi.Profile profile =
                    NpcCreateTrainPoseApi.profile(
                            model.carriage()
                                    .getClass()
                    );
            if (!canonical(
                    server,
                    model.carriage(),
                    row,
                    model,
                    profile
            )
                    || !unchanged(
                    witness,
                    source(
                            server,
                            model,
                            row,
                            profile,
                            tick,
                            witness.sequence
                    )
            )) {
                return Optional.empty();
            }
            // The cached pose is reused only when it came from this same witness object and was
            // stamped with the current tick; a new tick converts again, spending a permit.
            if (row.savedWitness == witness
                    && row.savedSample != null
                    && row.savedSample.nativeTick()
                    == tick) {
                return Optional.of(row.savedSample);
            }
            if (!session.budget.acquire(tick, row.requester)) {
                return Optional.empty();
            }
            NpcTrainCarrierPose pose =
                    NpcTrainCarrierPose.sampled(
                    reference,
                    tick,
                    witness.sequence,
                    global(
                            model,
                            profile,
                            witness,
                            Vec3.ZERO
                    ),
                    global(
                            model,
                            profile,
                            witness,
                            new Vec3(1D, 0D, 0D)
                    ),
                    global(
                            model,
                            profile,
                            witness,
                            new Vec3(0D, 1D, 0D)
                    ),
                    global(
                            model,
                            profile,
                            witness,
                            new Vec3(0D, 0D, 1D)
                    )
            );
            // After the conversion, the snapshot must be unchanged, the row must still hold this
            // witness, and the clock must not have moved; otherwise nothing is cached or returned.
            if (!unchanged(
                    witness,
                    source(
                            server,
                            model,
                            row,
                            profile,
                            tick,
                            witness.sequence
                    )
            )
                    || row.source != witness
                    || now(server) != tick) {
                return Optional.empty();
            }
            row.savedWitness = witness;
            row.savedSample = pose;
            return Optional.of(pose);
        } catch (
                ReflectiveOperationException
                        | RuntimeException
                        | LinkageError unavailable
        ) {
            return Optional.empty();
        }
    }

    /**
     * Asks the carrier entity to map a local vector to world space, with the second argument fixed
     * at 1F.
     */
    private static Vec3 loadedPoint(
            Entity carrier,
            Vec3 local
    ) throws ReflectiveOperationException {
        return (Vec3) call(
                carrier,
                "toGlobalVector",
                Vec3.class,
                new Class[]{
                        Vec3.class,
                        float.class
                },
                local,
                1F
        );
    }

    /**
     * Compares origin and axes by value only; tick, sequence and seat are ignored, and a null left
     * side never matches.
     */
    private static boolean equalTransform(
            NpcTrainCarrierPose left,
            NpcTrainCarrierPose right
    ) {
        return left != null
                && left.origin().equals(right.origin())
                && left.axisX().equals(right.axisX())
                && left.axisY().equals(right.axisY())
                && left.axisZ().equals(right.axisZ());
    }

    /**
     * Reads the loaded carrier's global transform twice in the same tick and
     * rejects it unless both reads agree; an unchanged transform keeps the
     * published sample and its sequence.
     */
    public static Optional<NpcTrainCarrierPose> loadedPose(
            MinecraftServer server,
            NpcCreatePassengerPolicy.Seat reference
    ) {
        if (!request(server, reference)) {
            return Optional.empty();
        }
        try {
            NpcCreateTrainAccess.Model model =
                    NpcCreateTrainAccess.find(server, reference);
            if (model == null) {
                return Optional.empty();
            }
            Session session =
                    SERVERS.get(server);
            Row row =
                    session.rows.get(
                            model.carriage()
                    );
            NpcCreateTrainPoseApi.Profile profile =
                    NpcCreateTrainPoseApi.profile(
                            model.carriage()
                                    .getClass()
                    );
            // Unlike sample, this needs no captured source, only a live row and a canonical train.
            if (row == null
                    || !canonical(
                    server,
                    model.carriage(),
                    row,
                    model,
                    profile
            )) {
                return Optional.empty();
            }
            Object dimension =
                    NpcCreateTrainAccess.nativeDimension(
                            model,
                            reference.dimension()
                    );
            Entity carrier =
                    NpcCreateTrainAccess.carrier(
                            dimension
                    );
            // The carrier must exist, not be removed, and sit in this server's level for the
            // seat's dimension; a sequence at Long.MAX_VALUE stops sampling because a changed
            // transform would overflow it.
            if (carrier == null
                    || carrier.isRemoved()
                    || !(carrier.level()
                    instanceof ServerLevel level)
                    || level.getServer() != server
                    || !level.dimension()
                    .identifier()
                    .toString()
                    .equals(
                            reference.dimension()
                    )
                    || row.loadedSequence
                    == Long.MAX_VALUE) {
                return Optional.empty();
            }
            long tick = now(server);
            // The permit is spent before any transform is read, so failed reads below still
            // consume it.
            if (!session.budget.acquire(
                    tick,
                    row.requester
            )) {
                return Optional.empty();
            }
            Vec3 zero = loadedPoint(
                    carrier,
                    Vec3.ZERO
            );
            Vec3 x = loadedPoint(
                    carrier,
                    new Vec3(1D, 0D, 0D)
            );
            Vec3 y = loadedPoint(
                    carrier,
                    new Vec3(0D, 1D, 0D)
            );
            Vec3 z = loadedPoint(
                    carrier,
                    new Vec3(0D, 0D, 1D)
            );
            // Each of the four points is read a second time and must match exactly; the clock must
            // not have advanced, and the dimension must still return the same carrier, so a
            // transform that moves between reads yields nothing.
            if (!zero.equals(
                    loadedPoint(
                            carrier,
                            Vec3.ZERO
                    )
            )
                    || !x.equals(
                    loadedPoint(
                            carrier,
                            new Vec3(
                                    1D,
                                    0D,
                                    0D
                            )
                    )
            )
                    || !y.equals(
                    loadedPoint(
                            carrier,
                            new Vec3(
                                    0D,
                                    1D,
                                    0D
                            )
                    )
            )
                    || !z.equals(
                    loadedPoint(
                            carrier,
                            new Vec3(
                                    0D,
                                    0D,
                                    1D
                            )
                    )
            )
                    || now(server) != tick
                    || NpcCreateTrainAccess.carrier(
                            dimension
                    )
                    != carrier) {
                return Optional.empty();
            }
            // The provisional sequence assumes a change, at loadedSequence + 1; the branch below
            // either keeps the old number or commits the increment.
            NpcTrainCarrierPose sampled =
                    NpcTrainCarrierPose.sampled(
                    reference,
                    tick,
                    row.loadedSequence + 1L,
                    new NpcTrainWalkGeometry.Vec(
                            zero.x,
                            zero.y,
                            zero.z
                    ),
                    new NpcTrainWalkGeometry.Vec(
                            x.x,
                            x.y,
                            x.z
                    ),
                    new NpcTrainWalkGeometry.Vec(
                            y.x,
                            y.y,
                            y.z
                    ),
                    new NpcTrainWalkGeometry.Vec(
                            z.x,
                            z.y,
                            z.z
                    )
            );
            // Same carrier and same transform: a sample already stamped this tick is returned as
            // the identical object, which geometryCurrent relies on. Otherwise it is re-stamped
            // with this tick but keeps the old sequence. Example: loadedSequence 5 unchanged gives
            // sequence 5; a change moves loadedSequence to 6, matching the provisional 5 + 1.
            if (row.loadedCarrier == carrier
                    && equalTransform(
                    row.loadedSample,
                    sampled
            )) {
                if (row.loadedSample
                        .nativeTick()
                        == tick) {
                    return Optional.of(
                            row.loadedSample
                    );
                }
                sampled =
                        new NpcTrainCarrierPose(
                                sampled.train(),
                                sampled.carriage(),
                                sampled.dimension(),
                                sampled.catalog(),
                                tick,
                                row.loadedSequence,
                                sampled.origin(),
                                sampled.axisX(),
                                sampled.axisY(),
                                sampled.axisZ()
                        );
            } else {
                row.loadedSequence++;
            }
            row.loadedCarrier =
                    carrier;
            row.loadedSample = sampled;
            return Optional.of(sampled);
        } catch (
                ReflectiveOperationException
                        | RuntimeException
                        | LinkageError unavailable
        ) {
            return Optional.empty();
        }
    }

    /** Expires stale pose demand, at most once every 20 ticks. */
    public static void tick(MinecraftServer server) {
        if (server == null
                || !server.isSameThread()
                || server.overworld() == null) {
            return;
        }
        Session session =
                SERVERS.get(server);
        if (session == null) {
            return;
        }
        long tick =
                now(server);
        // The purge is skipped when the last one ran fewer than 20 ticks ago. Example: maintenance
        // 100 skips at tick 119 and runs at tick 120; a clock earlier than maintenance forces a
        // run.
        if (session.maintenance != Long.MIN_VALUE
                && tick >= session.maintenance
                && tick - session.maintenance < 20L) {
            return;
        }
        session.maintenance = tick;
        // Removes rows stale by the same rule request uses: a future request tick or an age above
        // EXPIRE.
        session.rows.values()
                .removeIf(row -> tick < row.requested
                        || tick - row.requested
                        > EXPIRE
                );
    }

    /** Geometry object, carrier and pose for one seat's carriage. */
    public record GeometrySource(
            NpcCreateTrainAccess.Model model,
            Object geometry,
            Entity carrier,
            NpcTrainCarrierPose pose
    ) {
    }

    /**
     * Pairs a current pose with the geometry it was built from. Without a loaded carrier it relies
     * on savedPose and returns the captured saved compound with a null carrier; with one it relies
     * on loadedPose and fetches the carrier's contraption. When claim is false, no geometry permit
     * is taken.
     */
    private static Optional<GeometrySource> geometrySource(
            MinecraftServer server,
            NpcCreatePassengerPolicy.Seat reference,
            boolean claim
    ) {
        if (server == null
                || !server.isSameThread()
                || reference == null) {
            return Optional.empty();
        }
        if (!request(
                server,
                reference
        )) {
            return Optional.empty();
        }
        NpcCreateTrainAccess.Model loadedModel =
                NpcCreateTrainAccess.find(
                        server,
                        reference
                );
        if (loadedModel == null) {
            return Optional.empty();
        }
        Entity loadedCarrier =
                NpcCreateTrainAccess.carrier(
                        NpcCreateTrainAccess.nativeDimension(
                                loadedModel,
                                reference.dimension()
                        )
                );
        // No loaded carrier for the seat's dimension, so only the saved-state pose path can
        // answer.
        if (loadedCarrier == null) {
            Optional<NpcTrainCarrierPose> pose =
                    savedPose(
                            server,
                            reference
                    );
            if (pose.isEmpty()) {
                return Optional.empty();
            }
            NpcCreateTrainAccess.Model model =
                    NpcCreateTrainAccess.find(
                            server,
                            reference
                    );
            if (model == null) {
                return Optional.empty();
            }
            Session session = SERVERS.get(server);
            if (session == null) {
                return Optional.empty();
            }
            Row row = session.rows.get(
                    model.carriage()
            );
            // The pose must be the exact object cached in this row, so the geometry returned is
            // the one it was converted from.
            if (row == null
                    || row.source == null
                    || row.savedSample
                    != pose.get()) {
                return Optional.empty();
            }
            // On this path the geometry permit is taken only after a pose exists.
            return claim
                    && !session.geometry.acquire(
                    now(server),
                    row.requester
            )
                    ? Optional.empty()
                    : Optional.of(
                    new GeometrySource(
                            model,
                            row.source.geometry,
                            row.source.carrier,
                            pose.get()
                    )
            );
        }
        Session session =
                SERVERS.get(server);
        Row row = session.rows.get(
                loadedModel.carriage()
        );
        // On the loaded path the geometry permit is taken before loadedPose, so a permit is spent
        // even when no pose follows.
        if (row == null
                || claim
                && !session.geometry.acquire(
                now(server),
                row.requester
        )) {
            return Optional.empty();
        }
        Optional<NpcTrainCarrierPose> current =
                loadedPose(server, reference);
        if (current.isEmpty()) {
            return Optional.empty();
        }
        try {
            // The contraption is fetched fresh from the carrier and must be non-null while the
            // carrier is still not removed.
            Object geometry = call(
                    loadedCarrier,
                    "getContraption",
                    type(
                            loadedModel.carriage(),
                            loadedModel.prefix()
                                    + ".content.contraptions."
                                    + "Contraption"
                    ),
                    new Class[0]
            );
            if (geometry == null
                    || loadedCarrier.isRemoved()) {
                return Optional.empty();
            }
            return Optional.of(
                    new GeometrySource(
                            loadedModel,
                            geometry,
                            loadedCarrier,
                            current.get()
                    )
            );
        } catch (
                ReflectiveOperationException
                        | RuntimeException
                        | LinkageError unavailable
        ) {
            return Optional.empty();
        }
    }

    /**
     * Requires a current pose, then returns the geometry object and carrier
     * identity, consuming a geometry-pass permit.
     */
    public static Optional<GeometrySource> geometry(
            MinecraftServer server,
            NpcCreatePassengerPolicy.Seat reference
    ) {
        return geometrySource(
                server,
                reference,
                true
        );
    }

    /** Revalidates a geometry result without consuming a geometry-pass permit. */
    public static boolean geometryCurrent(
            MinecraftServer server,
            NpcCreatePassengerPolicy.Seat reference,
            GeometrySource expected
    ) {
        // Every field of the earlier result is compared by identity against a fresh lookup made
        // without a permit. Because pose objects are reused only within one tick, a result from an
        // earlier tick, or from a changed transform, no longer counts as current.
        if (expected == null) {
            return false;
        }
        Optional<GeometrySource> found =
                geometrySource(
                        server,
                        reference,
                        false
                );
        if (found.isEmpty()) {
            return false;
        }
        GeometrySource fresh = found.get();
        return fresh.model.train()
                        == expected.model.train()
                && fresh.model.carriage()
                        == expected.model.carriage()
                && fresh.geometry
                        == expected.geometry
                && fresh.carrier
                        == expected.carrier
                && fresh.pose
                        == expected.pose;
    }

    /**
     * Drops the server's session and all its rows; a later request on that server starts a new
     * session whose serials begin again at 1.
     */
    public static void stopped(MinecraftServer server) {
        SERVERS.remove(server);
    }
}
