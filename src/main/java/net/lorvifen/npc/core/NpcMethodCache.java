/*
 * Reflection helper that caches each class's public and declared method lists and resolves calls
 * by name and runtime argument classes. Results are memoized per class, misses included, in a
 * bounded map keyed by name, static-ness and argument classes. invoke and invokeStatic resolve the
 * method and then call Method.invoke.
 */
package net.lorvifen.npc.core;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

public final class NpcMethodCache {

    /**
     * Null arguments are recorded as Void.class, so a null and a non-null value in the same slot
     * are cached under separate keys.
     */
    private record Key(String name, boolean statics, List<Class<?>> arguments) {}

    /**
     * ClassValue computes the list once per class. getMethods includes inherited public methods.
     */
    private static final ClassValue<List<Method>> PUBLIC = new ClassValue<>() {
        @Override
        protected List<Method> computeValue(Class<?> type) {
            return List.of(type.getMethods());
        }
    };

    private static final ClassValue<List<Method>> DECLARED = new ClassValue<>() {
        @Override
        protected List<Method> computeValue(Class<?> type) {
            return List.of(type.getDeclaredMethods());
        }
    };

    /**
     * One concurrent map per class, so resolve can run on several threads at once.
     */
    private static final ClassValue<Map<Key, Optional<Method>>> RESOLVED = new ClassValue<>() {
        @Override
        protected Map<Key, Optional<Method>> computeValue(Class<?> type) {
            return new ConcurrentHashMap<>();
        }
    };

    private NpcMethodCache() {}

    public static List<Method> publicMethods(Class<?> type) {
        return PUBLIC.get(type);
    }

    public static List<Method> declaredMethods(Class<?> type) {
        return DECLARED.get(type);
    }

    public static Object invoke(Object owner, String name, Object... args)
            throws ReflectiveOperationException {
        // Looks up on the receiver's runtime class; a null owner throws NullPointerException from
        // getClass.
        return resolve(owner.getClass(), name, false, args).invoke(owner, args);
    }

    public static Object invokeStatic(Class<?> owner, String name, Object... args)
            throws ReflectiveOperationException {
        return resolve(owner, name, true, args).invoke(null, args);
    }

    private static Method resolve(Class<?> type, String name, boolean statics, Object[] args)
            throws NoSuchMethodException {
        ArrayList<Class<?>> types = new ArrayList<>();
        for (Object arg : args) {
            types.add(arg == null ? Void.class : arg.getClass());
        }
        Key key = new Key(name, statics, List.copyOf(types));
        Map<Key, Optional<Method>> cache = RESOLVED.get(type);
        // When a class's cache already holds 256 keys and a new key arrives, the whole map is
        // wiped rather than trimmed.
        if (cache.size() >= 256 && !cache.containsKey(key)) {
            cache.clear();
        }
        // No most-specific overload is chosen; the first match in getMethods order is cached and
        // used.
        Optional<Method> method = cache.computeIfAbsent(key, ignored -> {
            for (Method candidate : PUBLIC.get(type)) {
                if (!candidate.getName().equals(name)
                        || candidate.getParameterCount() != args.length
                        || Modifier.isStatic(candidate.getModifiers()) != statics) {
                    continue;
                }
                Class<?>[] parameters = candidate.getParameterTypes();
                boolean fits = true;
                for (int i = 0; i < args.length; i++) {
                    // A null fits any reference parameter but no primitive one. A non-null
                    // argument is tested against the boxed parameter type, so an Integer fits int
                    // but not long, because there is no widening.
                    if (args[i] == null ? parameters[i].isPrimitive()
                            : !box(parameters[i]).isInstance(args[i])) {
                        fits = false;
                        break;
                    }
                }
                if (fits) {
                    // Access is requested once, when the method is first cached.
                    candidate.trySetAccessible();
                    return Optional.of(candidate);
                }
            }
            // A miss is cached as empty, so repeat lookups throw NoSuchMethodException without
            // scanning again.
            return Optional.empty();
        });
        if (method.isEmpty()) {
            throw new NoSuchMethodException(type.getName() + '.' + name);
        }
        return method.get();
    }

    private static Class<?> box(Class<?> type) {
        if (!type.isPrimitive()) {
            return type;
        }
        if (type == int.class) {
            return Integer.class;
        }
        if (type == boolean.class) {
            return Boolean.class;
        }
        if (type == double.class) {
            return Double.class;
        }
        if (type == long.class) {
            return Long.class;
        }
        if (type == float.class) {
            return Float.class;
        }
        if (type == short.class) {
            return Short.class;
        }
        if (type == byte.class) {
            return Byte.class;
        }
        if (type == char.class) {
            return Character.class;
        }
        // void.class is the only primitive left at this point.
        return Void.class;
    }
}
