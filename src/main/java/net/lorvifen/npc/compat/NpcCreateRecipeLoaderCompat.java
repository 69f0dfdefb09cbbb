/*
 * Reads the value() accessor of a registry PendingRegistration entry and returns the left side of
 * the Either it yields. NpcCreateRecipeLoaderPatch rewrites a loader method to call left in place
 * of value().left(). A null entry therefore gives an empty Optional instead of a
 * NullPointerException.
 */
package net.lorvifen.npc.compat;

import com.mojang.datafixers.util.Either;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;
import java.util.Optional;

public final class NpcCreateRecipeLoaderCompat {
    private NpcCreateRecipeLoaderCompat() {}

    private static final ClassValue<MethodHandle> VALUE = new ClassValue<>() {
        @Override
        protected MethodHandle computeValue(Class<?> type) {
            // Only that exact class is accepted. ClassValue records no value when computeValue
            // throws, so a rejected class fails again on every call.
            if (!type.getName().equals("net.minecraft.resources.RegistryLoadTask$PendingRegistration")) {
                throw new IllegalArgumentException("registry_recipe_entry");
            }
            try {
                Method method = type.getDeclaredMethod("value");
                // The return type must be exactly Either, not a subtype, before the handle is
                // built.
                if (method.getReturnType() != Either.class) {
                    throw new IllegalStateException("registry_recipe_value_shape");
                }
                // getDeclaredMethod can return a non-public method, so access is opened before
                // unreflecting.
                method.setAccessible(true);
                return MethodHandles.lookup().unreflect(method);
            }
            catch (ReflectiveOperationException unavailable) {
                throw new IllegalStateException("registry_recipe_value_access", unavailable);
            }
        }
    };

    public static Optional<?> left(Object entry) {
        if (entry == null) {
            return Optional.empty();
        }
        try {
            return (Optional<?>)((Either<?, ?>)VALUE.get(entry.getClass()).invoke(entry)).left();
        }
        catch (RuntimeException|Error failure) {
            throw failure;
        }
        catch (Throwable failure) {
            throw new IllegalStateException("registry_recipe_value", failure);
        }
    }
}
