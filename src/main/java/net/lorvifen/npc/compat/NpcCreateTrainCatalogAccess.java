/*
 * Reads trains, stations and schedules from the Create railway data by reflection and shapes them
 * into small immutable records for NPC train bindings. Each public method first requires the
 * server thread, then resolves classes and members through the public lookup. Any reflective,
 * runtime or linkage failure inside the try blocks turns into a null result rather than an
 * exception. Train rows are cross-checked against NpcCreateTrainAccess.find, and the station and
 * guide methods take a Model from that class and re-verify it before reading. List results are
 * keyed by UUID text in a TreeMap, so they come back sorted by that text.
 */
package net.lorvifen.npc.compat;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import net.lorvifen.npc.core.NpcTrainTripSettings;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class NpcCreateTrainCatalogAccess {
    public record Train(UUID id, String name, int carriages) {}
    public record Station(UUID id, String name, String dimension, BlockPos position) {}
    /**
     * The digest is NpcTrainTripSettings.hash of the serialized schedule held in data.
     */
    public record Guide(String kind, String data, String digest) {}

    /**
     * Caps the size of the train map and the station collection; a larger one makes the whole
     * result null instead of being truncated.
     */
    private static final int LIMIT = 4096;

    private NpcCreateTrainCatalogAccess() {}

    /**
     * Lets runtime exceptions and errors from the handle pass through unchanged, and wraps any
     * other Throwable so callers only need to handle ReflectiveOperationException.
     */
    private static Object invoke(MethodHandle method, Object... arguments) throws ReflectiveOperationException {
        try {
            return method.invokeWithArguments(arguments);
        } catch (RuntimeException | Error runtime) {
            throw runtime;
        } catch (Throwable failure) {
            throw new ReflectiveOperationException(failure);
        }
    }

    private static Class<?> type(String prefix, String name) throws ClassNotFoundException {
        // Passing false for initialization means loading a class here does not run its static
        // initializers.
        return Class.forName(prefix + name, false, NpcCreateTrainCatalogAccess.class.getClassLoader());
    }

    private static Object field(Object target, String name, Class<?> type) throws ReflectiveOperationException {
        // The public lookup only reaches public fields, and the type must equal the field's
        // declared type exactly or findGetter fails.
        return invoke(MethodHandles.publicLookup().findGetter(target.getClass(), name, type), target);
    }

    private static Object call(Object target, String name, Class<?> type) throws ReflectiveOperationException {
        // Finds a public no-argument instance method whose return type is exactly the given type.
        return invoke(MethodHandles.publicLookup().findVirtual(target.getClass(), name, MethodType.methodType(type)), target);
    }

    private static String label(String value) {
        // The IllegalArgumentException is a RuntimeException, so inside the public methods an
        // overlong or null name makes the whole result null.
        if (value == null || value.length() > 1024)
            throw new IllegalArgumentException("train_binding_label");
        return value;
    }

    private static void thread(MinecraftServer server) {
        // Called before each try block, so a wrong thread or a null server propagates to the
        // caller instead of becoming null.
        if (server == null || !server.isSameThread())
            throw new IllegalStateException("train_catalog_thread");
    }

    public static List<Train> trains(MinecraftServer server, String dimension) {
        thread(server);
        try {
            // Stays false when no prefix profile is ready, so the method returns null for an
            // absent Create rather than an empty list.
            var found = false;
            var rows = new TreeMap<String, Train>();
            // Shared across both prefixes; a UUID seen twice makes the whole catalog null.
            var identities = new HashSet<UUID>();
            for (var prefix : List.of("com.simibubi.create", "com.zurrtum.create")) {
                if (!NpcCreatePassengerApi.profile(prefix).ready())
                    continue;
                found = true;
                var create = type(prefix, ".Create");
                var railways = invoke(MethodHandles.publicLookup().findStaticGetter(create, "RAILWAYS", type(prefix,
                        ".content.trains.GlobalRailwayManager")));
                var map = field(railways, "trains", Map.class);
                if (!(map instanceof Map<?, ?> trains) || trains.size() > LIMIT)
                    return null;
                for (var entry : trains.entrySet()) {
                    if (!(entry.getKey() instanceof UUID id) || !identities.add(id) || entry.getValue() == null)
                        return null;
                    var train = entry.getValue();
                    // Requires the exact Train class, so a subclass is rejected, and the object's
                    // own id field must match its map key.
                    if (!train.getClass().equals(type(prefix, ".content.trains.entity.Train")) || !id.equals(field(train,
                            "id", UUID.class)))
                        return null;
                    var carriages = field(train, "carriages", List.class);
                    // Trains without a usable carriage list are skipped rather than rejected
                    if (!(carriages instanceof List<?> cars) || cars.isEmpty() || cars.size() > 1024)
                        continue;
                    // The catalog only lists a train that find resolves at carriage index 0 to the
                    // very same train instance; a mismatch voids the whole list.
                    var model = NpcCreateTrainAccess.find(server, id, 0);
                    if (model == null || model.train() != train)
                        return null;
                    // A train outside the requested dimension is skipped, not treated as an error.
                    if (NpcCreateTrainAccess.nativeDimension(model, dimension) == null)
                        continue;
                    var title = field(train, "name", Component.class);
                    if (!(title instanceof Component text))
                        return null;
                    // For example a train with three carriages and name "North" becomes Train(id,
                    // "North", 3), keyed by its UUID string.
                    rows.put(id.toString(), new Train(id, label(text.getString()), cars.size()));
                }
            }
            // List.copyOf gives an unmodifiable list in the TreeMap's key order.
            return found ? List.copyOf(rows.values()) : null;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError absent) {
            return null;
        }
    }

    public static Train train(MinecraftServer server, UUID identity, String dimension) {
        thread(server);
        // Unlike trains, this path skips the profile and exact-class checks and relies on find
        // alone.
        var model = NpcCreateTrainAccess.find(server, identity, 0);
        if (model == null || NpcCreateTrainAccess.nativeDimension(model, dimension) == null)
            return null;
        try {
            // A carriages or name value of the wrong type fails the cast, and a null carriages
            // list fails on isEmpty; both are caught and yield null.
            var cars = (List<?>) field(model.train(), "carriages", List.class);
            var title = (Component) field(model.train(), "name", Component.class);
            if (cars.isEmpty() || cars.size() > 1024 || title == null)
                return null;
            return new Train(identity, label(title.getString()), cars.size());
        } catch (ReflectiveOperationException | RuntimeException | LinkageError absent) {
            return null;
        }
    }

    public static List<Station> stations(MinecraftServer server, NpcCreateTrainAccess.Model model, String dimension) {
        thread(server);
        if (model == null)
            return null;
        try {
            // The model is re-resolved by its id and index, and only a null result is rejected
            // here.
            if (NpcCreateTrainAccess.find(server, model.id(), model.index()) == null)
                return null;
            var prefix = model.prefix();
            var graph = field(model.train(), "graph", type(prefix, ".content.trains.graph.TrackGraph"));
            if (graph == null)
                return null;
            var edgeType = type(prefix, ".content.trains.graph.EdgePointType");
            // The static STATION constant selects which kind of edge point getPoints returns.
            var station = invoke(MethodHandles.publicLookup().findStaticGetter(edgeType, "STATION", edgeType));
            var values = invoke(MethodHandles.publicLookup().findVirtual(graph.getClass(), "getPoints",
                    MethodType.methodType(Collection.class, edgeType)), graph, station);
            if (!(values instanceof Collection<?> points) || points.size() > LIMIT)
                return null;
            var shaped = new TreeMap<String, Station>();
            for (var point : points) {
                // A single null or non-GlobalStation entry makes the whole station list null.
                if (point == null || !point.getClass().equals(type(prefix, ".content.trains.station.GlobalStation")))
                    return null;
                var id = (UUID) call(point, "getId", UUID.class);
                var world = (ResourceKey<?>) call(point, "getBlockEntityDimension", ResourceKey.class);
                var position = (BlockPos) call(point, "getBlockEntityPos", BlockPos.class);
                if (id == null || world == null || position == null)
                    return null;
                // Stations in other dimensions are skipped; the comparison uses the platform's
                // dimension string.
                var current = NpcTrainSchedulePlatform.dimension(world);
                if (!current.equals(dimension))
                    continue;
                var row = new Station(id, label((String) field(point, "name", String.class)), current,
                        position.immutable());
                // A repeated station id voids the list rather than keeping one of the entries.
                if (shaped.put(id.toString(), row) != null)
                    return null;
            }
            return List.copyOf(shaped.values());
        } catch (ReflectiveOperationException | RuntimeException | LinkageError absent) {
            return null;
        }
    }

    public static Station station(MinecraftServer server, NpcCreateTrainAccess.Model model, String dimension,
            UUID identity) {
        thread(server);
        if (model == null || identity == null)
            return null;
        try {
            var startNow = NpcCreateTrainAccess.find(server, model.id(), model.index());
            // The re-resolved model must hold the same train and carriage objects as the caller's
            // model, not merely the same id.
            if (startNow == null || startNow.train() != model.train() || startNow.carriage() != model.carriage())
                return null;
            var prefix = model.prefix();
            var graph = field(model.train(), "graph", type(prefix, ".content.trains.graph.TrackGraph"));
            if (graph == null)
                return null;
            var edgeType = type(prefix, ".content.trains.graph.EdgePointType");
            var result = type(prefix, ".content.trains.signal.TrackEdgePoint");
            var station = invoke(MethodHandles.publicLookup().findStaticGetter(edgeType, "STATION", edgeType));
            // getPoint returns the TrackEdgePoint supertype, so the result is then checked to be
            // exactly a GlobalStation that reports the requested id.
            var point = invoke(MethodHandles.publicLookup().findVirtual(graph.getClass(), "getPoint",
                    MethodType.methodType(result, edgeType, UUID.class)), graph, station, identity);
            if (point == null || !point.getClass().equals(type(prefix, ".content.trains.station.GlobalStation"))
                    || !identity.equals(call(point, "getId", UUID.class)))
                return null;
            var world = (ResourceKey<?>) call(point, "getBlockEntityDimension", ResourceKey.class);
            var position = (BlockPos) call(point, "getBlockEntityPos", BlockPos.class);
            // Unlike stations, a station found in another dimension gives null here instead of
            // being skipped.
            if (world == null || position == null || !NpcTrainSchedulePlatform.dimension(world).equals(dimension))
                return null;
            return new Station(identity, label((String) field(point, "name", String.class)), dimension,
                    position.immutable());
        } catch (ReflectiveOperationException | RuntimeException | LinkageError absent) {
            return null;
        }
    }

    public static Guide guide(ServerPlayer player, NpcCreateTrainAccess.Model model, String kind) {
        // The player must be non-null, and the thread check runs before the try, so its failure
        // propagates.
        thread(player.level().getServer());
        if (model == null || !Set.of("train", "main_hand", "off_hand").contains(kind))
            return null;
        try {
            var scheduleType = type(model.prefix(), ".content.trains.schedule.Schedule");
            Object schedule;
            // The "train" kind reads the schedule from the train's ScheduleRuntime; the hand kinds
            // read it from the held item, with the flag choosing the off hand.
            if (kind.equals("train")) {
                var runtime = field(model.train(), "runtime", type(model.prefix(),
                        ".content.trains.schedule.ScheduleRuntime"));
                schedule = call(runtime, "getSchedule", scheduleType);
            } else {
                schedule = NpcTrainSchedulePlatform.held(player, model.prefix(), scheduleType,
                        kind.equals("off_hand"));
            }
            if (schedule == null || !scheduleType.isInstance(schedule))
                return null;
            var text = NpcTrainSchedulePlatform.write(player, scheduleType, schedule);
            // The limit counts UTF-8 bytes, not characters; for example 3000 three-byte characters
            // make 9000 bytes and are rejected.
            if (text == null || text.isEmpty() || text.getBytes(StandardCharsets.UTF_8)
                    .length > 8192)
                return null;
            return new Guide(kind, text, NpcTrainTripSettings.hash(text));
        } catch (ReflectiveOperationException | RuntimeException | LinkageError absent) {
            return null;
        }
    }
}
