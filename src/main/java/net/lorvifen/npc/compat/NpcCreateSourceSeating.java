/*
 * Calls a carrier's public addSittingPassenger(Entity, int) through a method handle cached for
 * each runtime class.
 */
package net.lorvifen.npc.compat;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import net.minecraft.world.entity.Entity;

public final class NpcCreateSourceSeating {
    private static final ClassValue<MethodHandle> MOUNT = new ClassValue<>() {
        @Override protected MethodHandle computeValue(Class<?> type) {
            try {
                // A missing method becomes an IllegalStateException thrown from ClassValue.get.
                return MethodHandles.publicLookup().findVirtual(type, "addSittingPassenger", MethodType.methodType(void.class, Entity.class, int.class));
            } catch (ReflectiveOperationException error) {
                throw new IllegalStateException("native_source_seating_descriptor", error);
            }
        }
    };

    private NpcCreateSourceSeating() {
    }

    /**
     * Runtime exceptions and errors, including that IllegalStateException, pass unchanged; only
     * other throwables are wrapped.
     */
    public static void mount(Entity carrier, Entity original, int seat) throws ReflectiveOperationException {
        try {
            MethodHandle method = MOUNT.get(carrier.getClass());
            method.invoke(carrier, original, seat);
        } catch (RuntimeException | Error error) {
            throw error;
        } catch (Throwable error) {
            // Other checked throwables from the handle are wrapped.
            throw new ReflectiveOperationException(error);
        }
    }
}
