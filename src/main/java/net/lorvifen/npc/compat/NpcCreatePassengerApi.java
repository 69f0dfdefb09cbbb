/*
 * Reads the train carriage classes of one of two namespaces as raw bytecode through a class
 * loader, without loading them, and checks their fields, methods and the calls inside two methods
 * against a fixed expected shape. inspect() runs the checks in order and stops at the first
 * failure, returning a Profile whose unavailable field names the failed check. On success the
 * Profile records the entity, tag and level types, the exact loader and add calls and the discard
 * method name. profile() caches one result per namespace, computed with platform verification,
 * which also resolves those three calls through their owners' class hierarchies. A Reader caches
 * parsed classes for one inspect() call.
 */
package net.lorvifen.npc.compat;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;

/**
 * Checks through bytecode that Create's train passenger storage has the expected shape.
 */
public final class NpcCreatePassengerApi {
    /**
     * Class bytes are read as resources of the loader that defined this class.
     */
    private static final ClassLoader LOADER = NpcCreatePassengerApi.class.getClassLoader();
    /**
     * One Profile per prefix, failures included, kept for the life of the process.
     */
    private static final Map<String, Profile> PROFILES = new ConcurrentHashMap<>();

    private NpcCreatePassengerApi() {}

    public record Call(String owner, String name, String descriptor) {}

    /**
     * Type names are internal slash-form names; a failed Profile has empty strings, null calls and
     * a non-empty reason code.
     */
    public record Profile(
        String prefix,
        String entity,
        String tag,
        String level,
        Call loader,
        Call add,
        String discard,
        boolean platformVerified,
        String unavailable
    ) {
        /**
         * Usable only when every check passed and the platform members were resolved.
         */
        public boolean ready() {
            return unavailable.isEmpty() && platformVerified;
        }

        /**
         * True when the bytecode shape matched, even if platform members were never checked.
         */
        public boolean shape() {
            return unavailable.isEmpty();
        }
    }

    public static Profile profile(final String prefix) {
        // Always inspects with platform verification through this class's own loader.
        return PROFILES.computeIfAbsent(prefix, value -> inspect(LOADER, value, true));
    }

    public static Profile inspect(
        final ClassLoader loader,
        final String prefix,
        final boolean verifyPlatform
    ) {
        // Only the two known prefixes are inspected; any other gets the namespace reason.
        if (!Set.of("com.simibubi.create", "com.zurrtum.create").contains(prefix)) {
            return missing(prefix, "namespace");
        }
        try {
            final var input = new Reader(loader);
            // Converts the dotted prefix to an internal name; the inner class is addressed with $
            // as in the class file.
            final var base = prefix.replace('.', '/');
            final var outer = base + "/content/trains/entity/Carriage";
            final var inner = outer + "$DimensionalCarriageEntity";
            final var carrier = base + "/content/trains/entity/CarriageContraptionEntity";
            final var carriage = input.node(outer);
            final var dimension = input.node(inner);
            final var train = input.node(base + "/content/trains/entity/Train");
            if (carriage == null || dimension == null || train == null || input.node(carrier) == null) {
                return missing(prefix, "classes");
            }
            // Fields must be non-static with exact descriptors; the train field's type uses the
            // name from the parsed Train node.
            if (
                !field(carriage, "serialisedPassengers", "Ljava/util/Map;")
                    || !field(carriage, "entities", "Ljava/util/Map;")
                    || !field(carriage, "train", "L" + train.name + ";")
                    || !field(dimension, "this$0", "L" + outer + ";")
                    || !field(dimension, "entity", "Ljava/lang/ref/WeakReference;")
                    || !field(train, "carriages", "Ljava/util/List;")
                    || !field(train, "id", "Ljava/util/UUID;")
                    || !field(train, "currentStation", "Ljava/util/UUID;")
                    || !field(train, "speed", "D")
            ) {
                return missing(prefix, "fields");
            }
            final var update = method(dimension, "updatePassengerLoadout", "()V");
            final var remove = method(
                dimension,
                "removeAndSaveEntity",
                "(L" + carrier + ";Z)V"
            );
            if (update == null || remove == null) {
                return missing(prefix, "storage_methods");
            }
            // Exactly one static call to the entity loader, under any of three accepted names,
            // must appear in updatePassengerLoadout; none or several stop inspection.
            final var loads = calls(
                update,
                call -> call.getOpcode() == Opcodes.INVOKESTATIC
                    && Set.of("loadEntityRecursive", "m_20645_", "method_17842").contains(call.name)
            );
            if (loads.size() != 1) {
                return missing(prefix, "loader_count");
            }
            final var load = loads.get(0);
            final var args = Type.getArgumentTypes(load.desc);
            final var result = Type.getReturnType(load.desc);
            // The loader must return an object type under net/minecraft, be owned there, and take
            // three or four arguments whose first two are objects.
            if (
                result.getSort() != Type.OBJECT
                    || (args.length != 3 && args.length != 4)
                    || args[0].getSort() != Type.OBJECT
                    || args[1].getSort() != Type.OBJECT
                    || !result.getInternalName().startsWith("net/minecraft/")
                    || !load.owner.startsWith("net/minecraft/")
            ) {
                return missing(prefix, "loader_signature");
            }
            // The first argument is the saved data type and must be one of these three; it becomes
            // the profile's tag.
            if (
                !Set.of(
                    "net/minecraft/nbt/CompoundTag",
                    "net/minecraft/class_2487",
                    "net/minecraft/world/level/storage/ValueInput"
                ).contains(args[0].getInternalName())
            ) {
                return missing(prefix, "loader_input");
            }
            // The three-argument form must end with a Function; the four-argument form must
            // instead end with a spawn reason or request followed by an EntityProcessor.
            if (
                args.length == 3
                    && !args[2].getDescriptor().equals("Ljava/util/function/Function;")
            ) {
                return missing(prefix, "loader_callback");
            }
            if (
                args.length == 4
                    && (
                        !Set.of(
                            "net/minecraft/world/entity/EntitySpawnRequest",
                            "net/minecraft/world/entity/EntitySpawnReason"
                        ).contains(args[2].getInternalName())
                            || !args[3].getInternalName().equals("net/minecraft/world/entity/EntityProcessor")
                    )
            ) {
                return missing(prefix, "loader_processor");
            }
            // The loader's return type is taken as the entity type and its second argument as the
            // level type, which the lifecycle methods must then take.
            final var entity = result.getInternalName();
            final var level = args[1].getInternalName();
            if (
                !instance(carriage, "manageEntities", "(L" + level + ";)V")
                    || !instance(dimension, "createEntity", "(L" + level + ";Z)V")
                    || !instance(dimension, "updatePassengerLoadout", "()V")
                    || !instance(dimension, "removeAndSaveEntity", "(L" + carrier + ";Z)V")
            ) {
                return missing(prefix, "lifecycle_methods");
            }
            // The discard call matched by discard() must occur exactly once in each storage
            // method, under the same name in both.
            final var destroys = calls(update, call -> discard(call, entity));
            final var removed = calls(remove, call -> discard(call, entity));
            if (
                destroys.size() != 1
                    || removed.size() != 1
                    || !destroys.get(0).name.equals(removed.get(0).name)
            ) {
                return missing(prefix, "passenger_discard_count");
            }
            // removeAndSaveEntity must also call that same no-argument method exactly once on the
            // carriage contraption entity type.
            if (
                calls(
                    remove,
                    call -> call.owner.equals(carrier)
                        && call.name.equals(destroys.get(0).name)
                        && call.desc.equals("()V")
                ).size() != 1
            ) {
                return missing(prefix, "carrier_discard");
            }
            // updatePassengerLoadout must contain exactly one Set.add call.
            if (
                calls(
                    update,
                    call -> call.owner.equals("java/util/Set")
                        && call.name.equals("add")
                        && call.desc.equals("(Ljava/lang/Object;)Z")
                ).size() != 1
            ) {
                return missing(prefix, "loaded_receipt_count");
            }
            // Exactly one call under any of three names taking the entity type and returning
            // boolean; it becomes the profile's add call.
            final var additions = calls(
                update,
                call -> call.desc.equals("(L" + entity + ";)Z")
                    && Set.of("tryAddFreshEntityWithPassengers", "m_8860_", "method_30736")
                        .contains(call.name)
            );
            if (additions.size() != 1) {
                return missing(prefix, "native_add_count");
            }
            final var add = additions.get(0);
            final var loaderCall = new Call(load.owner, load.name, load.desc);
            final var addCall = new Call(add.owner, add.name, add.desc);
            // The loader must resolve as static and the add and discard calls as instance methods,
            // each searched from its owner through superclasses and interfaces with a fresh
            // visited set.
            if (
                verifyPlatform
                    && (
                        !input.member(load.owner, load.name, load.desc, true, new HashSet<>())
                            || !input.member(add.owner, add.name, add.desc, false, new HashSet<>())
                            || !input.member(entity, destroys.get(0).name, "()V", false, new HashSet<>())
                    )
            ) {
                return missing(prefix, "platform_members");
            }
            // Components in order: prefix, entity type, tag type, level type, loader call, add
            // call, discard name, platform flag, empty reason.
            return new Profile(
                prefix,
                entity,
                args[0].getInternalName(),
                level,
                loaderCall,
                addCall,
                destroys.get(0).name,
                verifyPlatform,
                ""
            );
        } catch (IOException | RuntimeException | LinkageError unsupported) {
            // Unreadable or malformed class bytes end in this reason rather than an exception.
            return missing(prefix, "unreadable_bytecode");
        }
    }

    private static Profile missing(final String prefix, final String reason) {
        return new Profile(prefix, "", "", "", null, null, "", false, reason);
    }

    private static boolean discard(final MethodInsnNode call, final String entity) {
        // Matches a virtual, no-argument, void call on exactly the entity type under any of three
        // accepted names.
        return call.getOpcode() == Opcodes.INVOKEVIRTUAL
            && call.owner.equals(entity)
            && call.desc.equals("()V")
            && Set.of("discard", "m_146870_", "method_31472").contains(call.name);
    }

    private static boolean field(
        final ClassNode type,
        final String name,
        final String descriptor
    ) {
        // Static fields with the same name and descriptor do not count.
        return type.fields.stream().anyMatch(value -> value.name.equals(name)
            && value.desc.equals(descriptor)
            && (value.access & Opcodes.ACC_STATIC) == 0);
    }

    private static MethodNode method(
        final ClassNode type,
        final String name,
        final String descriptor
    ) {
        // Searches only methods declared on this class node, not inherited ones.
        return type.methods.stream()
            .filter(value -> value.name.equals(name) && value.desc.equals(descriptor))
            .findFirst()
            .orElse(null);
    }

    private static boolean instance(
        final ClassNode type,
        final String name,
        final String descriptor
    ) {
        final var value = method(type, name, descriptor);
        return value != null && (value.access & Opcodes.ACC_STATIC) == 0;
    }

    private static List<MethodInsnNode> calls(
        final MethodNode method,
        final Predicate<MethodInsnNode> selected
    ) {
        final var result = new ArrayList<MethodInsnNode>();
        // Collects matching method calls in instruction order; other instruction kinds are
        // skipped.
        for (final var instruction : method.instructions) {
            if (instruction instanceof MethodInsnNode call && selected.test(call)) {
                result.add(call);
            }
        }
        return result;
    }

    private static final class Reader {
        private final ClassLoader loader;
        /**
         * An empty Optional records a class that was looked up and not found, so a missing
         * resource is not requested twice.
         */
        private final Map<String, Optional<ClassNode>> cache = new HashMap<>();

        Reader(final ClassLoader loader) {
            this.loader = loader;
        }

        ClassNode node(final String name) throws IOException {
            final var found = cache.get(name);
            if (found != null) {
                return found.orElse(null);
            }
            try (final var source = loader.getResourceAsStream(name + ".class")) {
                if (source == null) {
                    cache.put(name, Optional.empty());
                    return null;
                }
                final var value = new ClassNode();
                // Debug info and stack frames are skipped; only names, descriptors and
                // instructions are used.
                new ClassReader(source).accept(value, ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
                cache.put(name, Optional.of(value));
                return value;
            }
        }

        // Looks the method up on the owner, its superclasses and interfaces, and checks its static flag.
        boolean member(
            final String owner,
            final String name,
            final String descriptor,
            final boolean isStatic,
            final Set<String> seen
        ) throws IOException {
            // An owner already visited answers false, which ends cycles and repeated interfaces.
            if (!seen.add(owner)) {
                return false;
            }
            final var type = node(owner);
            if (type == null) {
                return false;
            }
            final var value = method(type, name, descriptor);
            if (value != null) {
                // The first declaration found decides: one with the wrong static flag fails
                // without searching further up.
                return (value.access & Opcodes.ACC_STATIC) != 0 == isStatic;
            }
            if (type.superName != null && member(type.superName, name, descriptor, isStatic, seen)) {
                return true;
            }
            for (final var face : type.interfaces) {
                if (member(face, name, descriptor, isStatic, seen)) {
                    return true;
                }
            }
            return false;
        }
    }
}
