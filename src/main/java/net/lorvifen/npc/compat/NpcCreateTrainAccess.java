/*
 * Reads carriages, trains and seats from a train mod by reflection, under either of two package
 * prefixes, and turns them into checked Model records and NpcCreatePassengerPolicy seat values.
 * Entry points (model, parent, find, current) build a Model through resolve, which checks that the
 * railway manager's train map, the train's carriage list and the carriage all point at each other.
 * Later calls (seat, seats, seatClaim, observe) run resolve again before reading anything. Getter
 * and accessor handles are cached per class, and seat catalogs are cached per carriage, keyed by
 * game tick and by the identity of the seat list they came from. Reflective and runtime failures
 * inside the try blocks become null or UNKNOWN.
 */
package net.lorvifen.npc.compat;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.lorvifen.npc.LorvifenNpcEntity;
import net.lorvifen.npc.core.NpcActorAuthorityPolicy;
import net.lorvifen.npc.core.NpcCreatePassengerPolicy;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public final class NpcCreateTrainAccess {
    // carriage별 좌석 catalog 캐시. 같은 tick과 같은 seat source일 때만 재사용한다.
    private static final Map<Object, Cached> CATALOGS = Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * A snapshot holding the manager, train and carriage objects, the matched package prefix, the
     * train UUID and the carriage's position in the train's list; methods that take a Model pass
     * it back through resolve before trusting it.
     */
    public record Model(Object manager, Object train, Object carriage,
            String prefix, UUID id, int index) {
    }

    private NpcCreateTrainAccess() {
    }

    /**
     * Throws IllegalStateException when the caller is not on the server's main thread; public
     * entry points call this before their try block, so the exception reaches the caller instead
     * of becoming null.
     */
    private static void thread(final MinecraftServer server) {
        if (!server.isSameThread()) throw new IllegalStateException("passenger_server_thread");
    }

    /**
     * Matches the exact runtime class name against prefix plus suffix, so null input and
     * subclasses both give null; for example, a Carriage loaded under the first prefix returns
     * that prefix.
     */
    private static String prefix(final Object value, final String suffix) {
        if (value == null) return null;
        final String name = value.getClass().getName();
        for (String prefix : List.of("com.simibubi.create", "com.zurrtum.create")) {
            if (name.equals(prefix + suffix)) return prefix;
        }
        return null;
    }

    /**
     * Unlike prefix, this accepts any class under the namespace and throws instead of returning
     * null; it exists to find sibling types next to an object already known.
     */
    private static String namespace(final Class<?> type) {
        final String name = type.getName();
        for (String prefix : List.of("com.simibubi.create", "com.zurrtum.create")) {
            if (name.startsWith(prefix + ".")) return prefix;
        }
        throw new IllegalArgumentException("passenger_namespace");
    }

    /**
     * Loads the sibling class without initializing it, through the owner's class loader, so the
     * handle types match the classes the native object was actually loaded with.
     */
    private static Class<?> nativeType(final Class<?> owner, final String suffix)
            throws ClassNotFoundException {
        return Class.forName(namespace(owner) + suffix, false, owner.getClassLoader());
    }

    /**
     * Passes unchecked exceptions and errors through unchanged and wraps any other Throwable, so
     * callers only need to catch ReflectiveOperationException along with runtime errors.
     */
    private static Object invoke(final MethodHandle handle, final Object owner) throws ReflectiveOperationException {
        try {
            return handle.invoke(owner);
        } catch (final RuntimeException | Error error) {
            throw error;
        } catch (final Throwable error) {
            throw new ReflectiveOperationException(error);
        }
    }

    // private 필드 getter와 no-arg accessor 핸들을 클래스별로 캐시한다.
    private static final ClassValue<Map<String, MethodHandle>> FIELDS =
            new ClassValue<>() {
                @Override
                protected Map<String, MethodHandle> computeValue(final Class<?> type) {
                    return new HashMap<>();
                }
            };

    private static final ClassValue<Map<String, MethodHandle>> METHODS =
            new ClassValue<>() {
                @Override
                protected Map<String, MethodHandle> computeValue(final Class<?> type) {
                    return new HashMap<>();
                }
            };

    /**
     * findGetter needs the field's exact declared type, so each known field name is mapped to its
     * type here, and an unlisted name throws NoSuchFieldException before any lookup; the resolved
     * handle is stored per runtime class and name.
     */
    private static Object get(final Object owner, final String name)
            throws ReflectiveOperationException {
        final Map<String, MethodHandle> fields = FIELDS.get(owner.getClass());
        MethodHandle field = fields.get(name);
        if (field == null) {
            final Class<?> value = switch (name) {
                // this$0 is the hidden outer-instance reference of an inner class, here the owning
                // Carriage, resolved in the owner's own namespace.
                case "this$0" -> nativeType(owner.getClass(), ".content.trains.entity.Carriage");
                case "carriages" -> List.class;
                case "speed" -> double.class;
                case "currentStation", "id", "trainId" -> UUID.class;
                case "trains", "entities", "serialisedPassengers" -> Map.class;
                case "train" -> nativeType(owner.getClass(), ".content.trains.entity.Train");
                case "entity" -> WeakReference.class;
                case "serialisedEntity" -> CompoundTag.class;
                case "positionAnchor" -> Vec3.class;
                case "carriageIndex" -> int.class;
                case "invalid" -> boolean.class;
                default -> throw new NoSuchFieldException(name);
            };
            // privateLookupIn only succeeds if the target package is open to this module;
            // otherwise it throws IllegalAccessException, which the public callers catch as a
            // ReflectiveOperationException.
            field = MethodHandles.privateLookupIn(owner.getClass(), MethodHandles.lookup())
                    .findGetter(owner.getClass(), name, value);
            fields.put(name, field);
        }
        return invoke(field, owner);
    }

    /**
     * Same caching scheme as get, but for public no-argument instance methods found through
     * publicLookup, with the return type fixed by the switch below.
     */
    private static Object call(final Object owner, final String name)
            throws ReflectiveOperationException {
        final Map<String, MethodHandle> methods = METHODS.get(owner.getClass());
        MethodHandle method = methods.get(name);
        if (method == null) {
            final Class<?> result = switch (name) {
                case "getCurrentStation" -> nativeType(owner.getClass(), ".content.trains.station.GlobalStation");
                case "getCarriage" -> nativeType(owner.getClass(), ".content.trains.entity.Carriage");
                case "getPresentTrain" -> nativeType(owner.getClass(), ".content.trains.entity.Train");
                case "getContraption" -> nativeType(owner.getClass(), ".content.contraptions.Contraption");
                case "getSeats" -> List.class;
                case "getSeatMapping" -> Map.class;
                default -> throw new NoSuchMethodException(name);
            };
            method = MethodHandles.publicLookup().findVirtual(owner.getClass(), name, MethodType.methodType(result));
            methods.put(name, method);
        }
        return invoke(method, owner);
    }

    /**
     * Reads the static RAILWAYS field of the namespace's Create class, typed as its
     * GlobalRailwayManager; the handle is looked up again on every call and is not cached.
     */
    private static Object manager(final String prefix) throws ReflectiveOperationException {
        final Class<?> create = Class.forName(prefix + ".Create",
                false, NpcCreateTrainAccess.class.getClassLoader());
        final MethodHandle handle = MethodHandles.publicLookup().findStaticGetter(
                create, "RAILWAYS", nativeType(create, ".content.trains.GlobalRailwayManager"));
        try {
            return handle.invoke();
        } catch (final RuntimeException | Error error) {
            throw error;
        } catch (final Throwable error) {
            throw new ReflectiveOperationException(error);
        }
    }

    private static Model resolve(final Object manager,
            final Object train, final Object carriage, final String prefix, final int hinted)
            throws ReflectiveOperationException {
        // Every ownership link must hold: the carriage's exact class, a ready profile for the
        // prefix, carriage.train being this very train object, the train's exact class, the
        // manager's trains map returning this same train for its id, and at most 1,024 carriages.
        if (prefix(carriage, ".content.trains.entity.Carriage") == null
                || !NpcCreatePassengerApi.profile(prefix).ready()
                || get(carriage, "train") != train
                || !train.getClass().getName().equals(prefix + ".content.trains.entity.Train")
                || !(get(train, "id") instanceof UUID id)
                || !(get(manager, "trains") instanceof Map<?, ?> trains)
                || trains.get(id) != train
                || !(get(train, "carriages") instanceof List<?> siblings) || siblings.size() > 1_024) {
            return null;
        }
        // A negative hint means the carriage is located by indexOf; otherwise the hint must point
        // at this exact object, for example hint 2 in a three-carriage list passes only if
        // siblings.get(2) == carriage.
        final int actual = hinted < 0 ? siblings.indexOf(carriage) : hinted;
        if (actual < 0 || actual >= siblings.size() || siblings.get(actual) != carriage) return null;
        return new Model(manager, train, carriage, prefix, id, actual);
    }

    /** native carriage에서 모델을 다시 조회한다. */
    public static Model model(final MinecraftServer server, final Object nativeCarriage) {
        thread(server);
        try {
            final String prefix = prefix(nativeCarriage, ".content.trains.entity.Carriage");
            if (prefix == null || !NpcCreatePassengerApi.profile(prefix).ready()) return null;
            // Passing -1 makes resolve search the train's carriage list instead of trusting any
            // index.
            return resolve(manager(prefix), get(nativeCarriage, "train"), nativeCarriage, prefix, -1);
        } catch (final ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            return null;
        }
    }

    /** DimensionalCarriageEntity에서 부모를 조회하되 양방향 소유를 다시 대조한다. */
    public static Model parent(final MinecraftServer server, final Object nativeDimension) {
        thread(server);
        try {
            if (prefix(nativeDimension, ".content.trains.entity.Carriage$DimensionalCarriageEntity") == null) return null;
            // this$0 gives the owning carriage; the loop then requires that carriage's entities
            // map to hold this same dimension object, so ownership is checked in both directions.
            final Model model = model(server, get(nativeDimension, "this$0"));
            if (model == null) return null;
            for (Object value : dimensions(model).values())
                if (value == nativeDimension) return model;
            return null;
        } catch (final ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            return null;
        }
    }

    public static Model find(final MinecraftServer server, final NpcCreatePassengerPolicy.Seat reference) {
        // A null reference returns null before the thread check; otherwise the seat's train id and
        // carriage index drive the lookup.
        return reference == null ? null : find(server, reference.train(), reference.carriage());
    }

    public static Model find(final MinecraftServer server,
            final UUID trainId, final int hintedIndex) {
        thread(server);
        // The index range 0 to 1,023 matches resolve's cap of 1,024 carriages.
        if (trainId == null || hintedIndex < 0 || hintedIndex > 1_023) return null;
        Model winner = null;
        // Both namespaces are tried; if both produce a model the answer is ambiguous and null is
        // returned, while an exception in one namespace only skips that namespace.
        for (String prefix : List.of("com.simibubi.create", "com.zurrtum.create")) {
            try {
                if (!NpcCreatePassengerApi.profile(prefix).ready()) continue;
                final Object manager = manager(prefix);
                if (!(get(manager, "trains") instanceof Map<?, ?> trains)) continue;
                final Object train = trains.get(trainId);
                if (train == null || !(get(train, "carriages") instanceof List<?> carriages)
                        || hintedIndex >= carriages.size()) continue;
                final Model model = resolve(manager, train, carriages.get(hintedIndex), prefix, hintedIndex);
                if (model == null) continue;
                if (winner != null) return null;
                winner = model;
            } catch (final ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            }
        }
        return winner;
    }

    private static Map<Object, Object> dimensions(final Model model)
            throws ReflectiveOperationException {
        // Returns the carriage's own per-dimension map without copying, after rejecting more than
        // 16 entries or any value of the wrong class or whose this$0 is not this carriage; these
        // failures throw, and public callers turn them into null or UNKNOWN.
        final Object value = get(model.carriage, "entities");
        if (!(value instanceof Map<?, ?> map) || map.size() > 16) {
            throw new IllegalArgumentException("passenger_dimensions");
        }
        for (Object item : map.values()) {
            if (!model.prefix.equals(prefix(item, ".content.trains.entity.Carriage$DimensionalCarriageEntity"))
                    || get(item, "this$0") != model.carriage) throw new IllegalArgumentException("passenger_dimension_owner");
        }
        @SuppressWarnings("unchecked")
        final Map<Object, Object> values = (Map<Object, Object>) map;
        return values;
    }

    private static String dimension(final Object key) {
        // Dimension keys must be ResourceKey instances; their identifier string, such as
        // "minecraft:overworld", is what the dimension parameters of the public methods are
        // compared against.
        if (!(key instanceof ResourceKey<?> dimension)) throw new IllegalArgumentException("passenger_dimension");
        return dimension.identifier().toString();
    }

    /** DimensionalCarriageEntity가 약하게 참조하는 살아 있는 carrier entity를 반환한다. */
    public static Entity carrier(final Object nativeDimension) {
        try {
            if (prefix(nativeDimension, ".content.trains.entity.Carriage$DimensionalCarriageEntity") == null) return null;
            final Object value = get(nativeDimension, "entity");
            if (!(value instanceof WeakReference<?> reference)) return null;
            final Object entity = reference.get();
            return entity instanceof Entity live && !live.isRemoved() ? live : null;
        } catch (final ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            return null;
        }
    }

    /**
     * Gives an unmodifiable list of live carriers, which may be empty, or null when the dimension
     * map fails validation; callers treat null as unknown and an empty list as no loaded carrier.
     */
    public static List<Entity> carriers(final Model model) {
        try {
            final ArrayList<Entity> result = new ArrayList<>();
            for (Object value : dimensions(model).values()) {
                final Entity carrier = carrier(value);
                if (carrier != null) result.add(carrier);
            }
            return List.copyOf(result);
        } catch (final ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            return null;
        }
    }

    public static Object nativeDimension(final Model model, final String identifier) {
        try {
            Object result = null;
            // Scans all entries, so a second key with the same identifier makes the result
            // ambiguous and returns null; no match also returns null.
            for (Map.Entry<Object, Object> entry : dimensions(model).entrySet()) {
                if (dimension(entry.getKey()).equals(identifier)) {
                    if (result != null) return null;
                    result = entry.getValue();
                }
            }
            return result;
        } catch (final ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            return null;
        }
    }

    /** 해당 차원의 carriage positionAnchor 좌표를 반환한다. */
    public static NpcActorAuthorityPolicy.Location location(final Model model, final String dimension) {
        try {
            // The first entry in the requested dimension whose positionAnchor is a Vec3 is
            // returned; if there is none, the result is null.
            for (Map.Entry<Object, Object> entry : dimensions(model).entrySet()) {
                if (dimension(entry.getKey()).equals(dimension)
                        && get(entry.getValue(), "positionAnchor") instanceof Vec3 anchor) {
                    return new NpcActorAuthorityPolicy.Location(dimension, anchor.x, anchor.y, anchor.z);
                }
            }
            return null;
        } catch (final ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            return null;
        }
    }

    /** 저장된 승객 compound를 복사 없이 반환한다. */
    public static CompoundTag stored(final Model model, final int index) {
        try {
            final Object value = get(model.carriage, "serialisedPassengers");
            // Uses the seat index as a boxed Integer key; a missing entry or a value that is not a
            // compound gives null.
            return value instanceof Map<?, ?> map && map.get(index) instanceof CompoundTag compound ? compound : null;
        } catch (final ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            return null;
        }
    }

    private static int coordinate(final CompoundTag value, final String key) {
        // Requires an actual IntTag under the key, so a missing or differently typed coordinate
        // throws instead of quietly becoming 0.
        if (!(value.get(key) instanceof IntTag)) throw new IllegalArgumentException("passenger_seat_coordinate");
        return value.getIntOr(key, 0);
    }

    /**
     * Accepts a three-int IntArrayTag, either directly or under "Pos", a compound under "Pos" with
     * X, Y and Z, or, when "Pos" is absent, the entry compound itself; for example {Pos:[I;1,2,3]}
     * gives Point(1,2,3), and an array of any other length throws.
     */
    private static NpcCreatePassengerPolicy.Point point(final Tag entry) {
        final Tag value = entry instanceof CompoundTag compound ? compound.get("Pos") : entry;
        if (value instanceof IntArrayTag raw) {
            final int[] values = raw.getAsIntArray();
            if (values.length != 3) throw new IllegalArgumentException("passenger_seat_position");
            return new NpcCreatePassengerPolicy.Point(values[0], values[1], values[2]);
        }
        final CompoundTag position = value instanceof CompoundTag compound ? compound
                : value == null && entry instanceof CompoundTag seat ? seat : null;
        if (position == null) throw new IllegalArgumentException("passenger_seat_position");
        return new NpcCreatePassengerPolicy.Point(coordinate(position, "X"),
                coordinate(position, "Y"), coordinate(position, "Z"));
    }

    /**
     * seats is an immutable copy; digest comes from NpcCreatePassengerPolicy.catalog over the same
     * points and is copied into every Seat built from this catalog.
     */
    private record Catalog(List<NpcCreatePassengerPolicy.Point> seats, String digest) {}

    /**
     * source is held weakly so the cache does not keep an old seat list alive; a hit needs both
     * the same tick and the very same list object.
     */
    private record Cached(long tick, WeakReference<Object> source, Catalog value) {}

    /**
     * Prefers the live seat list of the first carrier's contraption and falls back to the Seats
     * list in the carriage's serialised entity only when no live carrier exists; authoritative
     * skips the cache read but still stores the new result.
     */
    private static Catalog catalog(final Model model, final long tick, final boolean authoritative)
            throws ReflectiveOperationException {
        Object seatSource = null;
        List<NpcCreatePassengerPolicy.Point> points = null;
        final List<Entity> carriers = carriers(model);
        if (carriers == null) return null;
        // 살아 있는 첫 carrier의 contraption 좌석 목록을 우선 사용한다.
        if (!carriers.isEmpty()) {
            final Entity carrier = carriers.get(0);
            // Exact class check before getContraption is looked up on the carrier's class.
            if (!carrier.getClass().getName().equals(model.prefix + ".content.trains.entity.CarriageContraptionEntity"))
                throw new IllegalArgumentException("passenger_carrier_class");
            final Object contraption = call(carrier, "getContraption");
            if (contraption == null) throw new IllegalArgumentException("passenger_contraption_unavailable");
            final Object values = call(contraption, "getSeats");
            if (!(values instanceof List<?> raw) || raw.size() > 4_096)
                throw new IllegalArgumentException("passenger_seat_catalog");
            seatSource = values;
            final Cached live = CATALOGS.get(model.carriage);
            // The cache is checked only after the seat source has been read, because that list's
            // identity is part of the key; within the same tick, a replaced seat list forces a
            // rebuild.
            if (!authoritative && live != null && live.tick == tick && live.source.get() == seatSource) return live.value;
            points = new ArrayList<>(raw.size());
            for (Object value : raw) {
                // Any element that is not a BlockPos rejects the whole catalog instead of being
                // skipped, keeping seat numbers aligned with positions in the native list.
                if (value instanceof BlockPos position) points.add(new NpcCreatePassengerPolicy.Point(
                        position.getX(), position.getY(), position.getZ()));
                else throw new IllegalArgumentException("passenger_seat_type");
            }
        }
        if (points == null) {
            final Object value = get(model.carriage, "serialisedEntity");
            // A missing or oversized serialised seat list gives null rather than an exception.
            if (!(value instanceof CompoundTag serialised)
                    || !(serialised.get("Contraption") instanceof CompoundTag data)
                    || !(data.get("Seats") instanceof ListTag raw) || raw.size() > 4_096) return null;
            seatSource = raw;
            final Cached live = CATALOGS.get(model.carriage);
            if (!authoritative && live != null && live.tick == tick && live.source.get() == seatSource) return live.value;
            points = new ArrayList<>(raw.size());
            for (Tag item : raw) points.add(point(item));
        }
        final Catalog result = new Catalog(List.copyOf(points), NpcCreatePassengerPolicy.catalog(points));
        // A new carriage is cached only while fewer than 256 entries are held, but an entry that
        // already exists is always replaced with the fresh result.
        if (CATALOGS.containsKey(model.carriage) || CATALOGS.size() < 256)
            CATALOGS.put(model.carriage, new Cached(tick, new WeakReference<>(seatSource), result));
        return result;
    }

    /** 모델과 차원을 다시 확인한 뒤 좌석 index에 해당하는 Seat 참조를 만든다. */
    public static NpcCreatePassengerPolicy.Seat seat(final Model model,
            final int seat, final String dimension, final long tick, final boolean authoritative) {
        try {
            // Resolving again with the stored index makes a stale Model, for example one whose
            // train left the manager or whose carriage moved, give null.
            if (resolve(model.manager, model.train, model.carriage, model.prefix, model.index) == null) return null;
            boolean allowed = false;
            // The carriage must currently have an entity registered under the requested dimension
            // identifier.
            for (Object key : dimensions(model).keySet())
                if (dimension(key).equals(dimension)) allowed = true;
            if (!allowed) return null;
            final Catalog catalog = catalog(model, tick, authoritative);
            // Seat numbers are positions in the catalog list; a number outside 0 to size-1 gives
            // null.
            if (catalog == null || seat < 0 || seat >= catalog.seats.size()) return null;
            final NpcCreatePassengerPolicy.Point point = catalog.seats.get(seat);
            return new NpcCreatePassengerPolicy.Seat(model.id, model.index, seat, dimension,
                    point.x(), point.y(), point.z(), catalog.digest);
        } catch (final ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            return null;
        }
    }

    /**
     * Unlike seat, this checks for a null model, requires exactly one matching dimension through
     * nativeDimension, and always rebuilds the catalog; the seats are numbered by their position
     * in the list.
     */
    public static List<NpcCreatePassengerPolicy.Seat> seats(final Model model,
            final String dimension, final long tick) {
        try {
            if (model == null || resolve(model.manager, model.train,
                    model.carriage, model.prefix, model.index) == null
                    || nativeDimension(model, dimension) == null) return null;
            final Catalog catalog = catalog(model, tick, true);
            if (catalog == null) return null;
            final ArrayList<NpcCreatePassengerPolicy.Seat> result = new ArrayList<>(catalog.seats.size());
            for (int index = 0; index < catalog.seats.size(); index++) {
                final NpcCreatePassengerPolicy.Point point = catalog.seats.get(index);
                result.add(new NpcCreatePassengerPolicy.Seat(model.id, model.index,
                        index, dimension, point.x(), point.y(), point.z(), catalog.digest));
            }
            return List.copyOf(result);
        } catch (final ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            return null;
        }
    }

    /** NPC가 타고 있는 carriage carrier에서 현재 좌석을 조회한다. */
    public static NpcCreatePassengerPolicy.Seat current(final LorvifenNpcEntity entity,
            final boolean authoritative) {
        // A level without a server gives null before the thread check.
        final MinecraftServer server = entity.level().getServer();
        if (server == null) return null;
        thread(server);
        final Entity carrier = entity.getVehicle();
        // The vehicle's exact class must be the carriage contraption entity; no vehicle or any
        // other class gives null.
        final String prefix = prefix(carrier, ".content.trains.entity.CarriageContraptionEntity");
        if (prefix == null) return null;
        try {
            // The train id and carriage index are read from the carrier itself and later compared
            // with what resolve finds through the carriage, so the entity's claimed train must be
            // the carriage's real train.
            final Object trainId = get(carrier, "trainId");
            final Object hint = get(carrier, "carriageIndex");
            final Object carriage = call(carrier, "getCarriage");
            if (!(trainId instanceof UUID) || !(hint instanceof Integer value)) return null;
            final Object manager = manager(prefix);
            final Model model = resolve(manager, get(carriage, "train"), carriage, prefix, value);
            // The carrier must also be one of the live carriers the carriage lists across its
            // dimensions.
            if (model == null || !model.id.equals(trainId) || !carriers(model).contains(carrier)) return null;
            final Object mapping = call(call(carrier, "getContraption"), "getSeatMapping");
            // The seat mapping is keyed by passenger UUID; the NPC's own entry supplies its seat
            // index.
            if (!(mapping instanceof Map<?, ?> values) || !(values.get(entity.getUUID()) instanceof Integer seat)) return null;
            // The NPC's level dimension identifier and game time become the dimension check and
            // the catalog cache tick.
            return seat(model, seat, entity.level().dimension().identifier().toString(),
                    entity.level().getGameTime(), authoritative);
        } catch (final ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            return null;
        }
    }

    /**
     * UNKNOWN covers any state that cannot be checked; seatUncontested treats both CONFLICT and
     * UNKNOWN as false.
     */
    public enum SeatClaim {
        UNCONTESTED,
        CONFLICT,
        UNKNOWN
    }

    public static boolean seatUncontested(final Model model, final int seat, final UUID actor) {
        return seatClaim(model, seat, actor) == SeatClaim.UNCONTESTED;
    }

    /** live mapping에서 같은 좌석의 다른 승객이나 actor의 다른 좌석을 감지한다. */
    public static SeatClaim seatClaim(final Model model, final int seat, final UUID actor) {
        return seatClaim(model, seat, actor, false);
    }

    /** 저장소와 live mapping 모두에서 해당 좌석이 비어 있는지 확인한다. */
    public static SeatClaim vacantSeat(final Model model, final int seat) {
        return seatClaim(model, seat, null, true);
    }

    private static SeatClaim seatClaim(final Model model, final int seat,
            final UUID actor, final boolean vacancy) {
        // A seat beyond 4,095, or a missing actor outside vacancy mode, gives UNKNOWN before any
        // reflection.
        if (seat < 0 || seat > 4_095 || !vacancy && actor == null) return SeatClaim.UNKNOWN;
        try {
            if (resolve(model.manager, model.train, model.carriage, model.prefix, model.index) == null) return SeatClaim.UNKNOWN;
            if (vacancy) {
                final Object stored = get(model.carriage, "serialisedPassengers");
                // Every stored key must be an int from 0 to 4,095 with a compound value; a single
                // malformed entry makes the whole answer UNKNOWN.
                if (!(stored instanceof Map<?, ?> values) || values.size() > 4_096) return SeatClaim.UNKNOWN;
                for (Map.Entry<?, ?> entry : values.entrySet()) {
                    if (!(entry.getKey() instanceof Integer index) || index < 0 || index > 4_095
                            || !(entry.getValue() instanceof CompoundTag)) return SeatClaim.UNKNOWN;
                }
                // In vacancy mode a saved passenger on the seat is already a conflict, even if no
                // carrier is loaded.
                if (values.containsKey(seat)) return SeatClaim.CONFLICT;
            }
            final List<Entity> carriers = carriers(model);
            // Without a live carrier the live mapping cannot be checked, so the answer is UNKNOWN
            // instead of UNCONTESTED.
            if (carriers == null || carriers.isEmpty()) return SeatClaim.UNKNOWN;
            for (Entity carrier : carriers) {
                final Object contraption = call(carrier, "getContraption");
                if (contraption == null) return SeatClaim.UNKNOWN;
                final Object value = call(contraption, "getSeatMapping");
                if (!(value instanceof Map<?, ?> mapping) || mapping.size() > 4_096) return SeatClaim.UNKNOWN;
                for (Map.Entry<?, ?> entry : mapping.entrySet()) {
                    if (!(entry.getKey() instanceof UUID seated) || !(entry.getValue() instanceof Integer occupied)
                            || occupied < 0 || occupied > 4_095) return SeatClaim.UNKNOWN;
                    // Example for seat 3: actor A mapped to 3 is no conflict, A mapped to 5 is a
                    // conflict, and another UUID mapped to 3 is a conflict; in vacancy mode any
                    // entry on 3 is a conflict.
                    if (vacancy ? occupied == seat
                            : seated.equals(actor) ? occupied != seat : occupied == seat) return SeatClaim.CONFLICT;
                }
                final List<Entity> passengers = carrier.getPassengers();
                if (passengers.size() > 4_096) return SeatClaim.UNKNOWN;
                // Every rider of the carrier must have an integer seat index in the mapping; a
                // rider without one gives UNKNOWN.
                for (Entity passenger : passengers) {
                    final Object index = mapping.get(passenger.getUUID());
                    if (!(index instanceof Integer)) return SeatClaim.UNKNOWN;
                }
            }
            return SeatClaim.UNCONTESTED;
        } catch (final ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            return SeatClaim.UNKNOWN;
        }
    }

    public static NpcCreatePassengerPolicy.Observation observe(final Model model,
            final NpcCreatePassengerPolicy.Seat expected, final long tick, final boolean authoritative) {
        try {
            // Reads the expected seat again through seat, so a changed model, dimension or catalog
            // gives null before any train state is read.
            final NpcCreatePassengerPolicy.Seat read =
                    seat(model, expected.index(), expected.dimension(), tick, authoritative);
            if (read == null || Boolean.TRUE.equals(get(model.train, "invalid"))) return null;
            final Object destination = get(model.train, "currentStation");
            final Object velocity = get(model.train, "speed");
            if ((destination != null && !(destination instanceof UUID)) || !(velocity instanceof Double)) return null;
            // The station id is kept only when getCurrentStation returns this namespace's
            // GlobalStation whose present train is this train; otherwise it becomes null even if
            // the currentStation field is set.
            final Object station = call(model.train, "getCurrentStation");
            UUID durable = (UUID) destination;
            if (station == null) durable = null;
            else if (!station.getClass().getName().equals(model.prefix + ".content.trains.station.GlobalStation")
                    || call(station, "getPresentTrain") != model.train) durable = null;
            final List<Entity> carriers = carriers(model);
            if (carriers == null) return null;
            // The flags record whether any live carrier exists, whether saved passengers hold an
            // entry for this seat, and whether the carriage spans exactly one dimension, along
            // with the tick passed in.
            return new NpcCreatePassengerPolicy.Observation(read, durable, (Double) velocity,
                    !carriers.isEmpty(), stored(model, expected.index()) != null,
                    dimensions(model).size() == 1, tick);
        } catch (final ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            return null;
        }
    }
}
