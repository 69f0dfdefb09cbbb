/*
 * Recognises hand crank and valve handle block entities from either of two namespaces by their
 * class hierarchy, binds their turning methods and angle fields through reflection, and exposes a
 * read and control API over them. An Access is built once per block entity class and cached in a
 * ClassValue, and a class missing any required member is marked unsupported. sample() reads a
 * Sample from a loaded position, and action(), operate() and dirty() then work on that Sample's
 * entity. Reflective failures yield null, an empty string or false instead of an exception.
 */
package net.lorvifen.npc.compat;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.Vec3;

/**
 * Resolves Create's kinetic block entities lazily through reflection. Missing optional classes cannot be
 * promoted to JVM NoClassDefFoundError during direct NPC linkage.
 */
public final class NpcCreateKinetics {
    /**
     * Snapshot of one crank: kind 1 is a hand crank and 2 a valve handle; cooldown and
     * configuredAngle stay 0 for hand cranks.
     */
    public record Sample(
        Object entity,
        String block,
        int kind,
        Direction facing,
        float angle,
        float speed,
        int inUse,
        int cooldown,
        int configuredAngle
    ) {}

    private static final class Access {
        // 0 = unsupported, 1 = hand crank, 2 = valve handle
        int kind;
        Method turn;
        Method activate;
        Method angle;
        Method speed;
        Field inUse;
        Field cooldown;
        Field input;
        Field independent;
        Field velocity;
        Field start;
        Field target;
        Field total;
        Field backwards;

        /**
         * Scans from the concrete class upward and stops at the nearest class in either namespace
         * whose name ends in the valve handle or hand crank name; classes outside both namespaces
         * are skipped, and finding neither leaves kind 0.
         */
        Access(final Class<?> type) {
            try {
                for (var current = type; current != null; current = current.getSuperclass()) {
                    if (
                        !current.getName().startsWith("com.simibubi.create.")
                            && !current.getName().startsWith("com.zurrtum.create.")
                    ) {
                        continue;
                    }
                    if (current.getName().endsWith(".crank.ValveHandleBlockEntity")) {
                        kind = 2;
                        break;
                    }
                    if (current.getName().endsWith(".crank.HandCrankBlockEntity")) {
                        kind = 1;
                        break;
                    }
                }
                if (kind == 0) {
                    return;
                }
                // Required members are looked up with getMethod and getField, so they must be
                // public; any missing one reaches the catch, which marks the whole class
                // unsupported.
                turn = type.getMethod("turn", boolean.class);
                speed = type.getMethod("getSpeed");
                inUse = type.getField("inUse");
                independent = type.getField("independentAngle");
                try {
                    // The angular velocity field is accepted under either of two names.
                    velocity = type.getField("chasingAngularVelocity");
                } catch (final NoSuchFieldException classicVelocity) {
                    velocity = type.getField("chasingVelocity");
                }
                try {
                    // The interpolating angle getter is optional; without it sample() computes the
                    // angle itself.
                    angle = type.getMethod("getIndependentAngle", float.class);
                } catch (final NoSuchMethodException ignored) {}
                if (kind == 2) {
                    activate = type.getMethod("activate", boolean.class);
                    cooldown = type.getField("cooldown");
                    input = type.getField("angleInput");
                    // These three may be non-public and are found through field(), which also
                    // searches superclasses.
                    start = field(type, "startAngle");
                    target = field(type, "targetAngle");
                    total = field(type, "totalUseTicks");
                    backwards = type.getField("backwards");
                }
            } catch (ReflectiveOperationException | LinkageError unavailable) {
                kind = 0;
            }
        }
    }

    /**
     * Builds each Access once per block entity class and keeps it with that class.
     */
    private static final ClassValue<Access> ACCESS = new ClassValue<>() {
        @Override
        protected Access computeValue(final Class<?> type) {
            return new Access(type);
        }
    };

    public static Sample sample(final Level level, final BlockPos pos, final float partialTicks) {
        // Null levels and positions without a loaded chunk give null, as do missing or unsupported
        // block entities.
        if (level == null || !level.hasChunkAt(pos)) {
            return null;
        }
        final var entity = level.getBlockEntity(pos);
        if (entity == null) {
            return null;
        }
        final var access = ACCESS.get(entity.getClass());
        if (access.kind == 0) {
            return null;
        }
        try {
            var facing = Direction.UP;
            final var state = level.getBlockState(pos);
            // Uses the last property named facing that holds a Direction; blocks without one keep
            // UP.
            for (final Property<?> property : state.getProperties()) {
                if (
                    property.getName().equals("facing")
                        && state.getValue(property) instanceof Direction direction
                ) {
                    facing = direction;
                }
            }
            var configured = 0;
            if (access.kind == 2) {
                // The configured angle comes from getValue() found on the runtime class of
                // whatever angleInput holds; a null input leaves 0.
                final var input = access.input.get(entity);
                if (input != null) {
                    configured = ((Number) input.getClass().getMethod("getValue").invoke(input)).intValue();
                }
            }
            // On the client with the getter, the getter interpolates; otherwise the angle is
            // extrapolated, for example a stored angle of 90 with velocity 4 at partialTicks 0.5
            // gives 92.
            final float angle = level.isClientSide() && access.angle != null
                ? ((Number) access.angle.invoke(entity, partialTicks)).floatValue()
                : access.independent.getFloat(entity)
                + partialTicks * access.velocity.getFloat(entity);
            return new Sample(
                entity,
                BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString(),
                access.kind,
                facing,
                angle,
                ((Number) access.speed.invoke(entity)).floatValue(),
                access.inUse.getInt(entity),
                access.kind == 2 ? access.cooldown.getInt(entity) : 0,
                configured
            );
        } catch (ReflectiveOperationException | RuntimeException | LinkageError unavailable) {
            return null;
        }
    }

    public static int kind(final Level level, final BlockPos pos) {
        // Samples at partialTicks 0 only to learn the kind, so an unreadable crank reports 0.
        final var value = sample(level, pos, 0);
        return value == null ? 0 : value.kind;
    }

    // Finds a possibly non-public field declared on the type or one of its superclasses.
    private static Field field(final Class<?> type, final String name)
        throws NoSuchFieldException {
        for (var current = type; current != null; current = current.getSuperclass()) {
            try {
                final var field = current.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (final NoSuchFieldException ignored) {}
        }
        throw new NoSuchFieldException(name);
    }

    public static String action(final Sample sample) {
        // Joins block id, start angle, target angle, total use ticks and the backwards flag with
        // pipes for a valve; hand cranks, null samples and read failures give an empty string.
        if (sample == null || sample.kind() != 2) {
            return "";
        }
        try {
            final var a = ACCESS.get(sample.entity().getClass());
            return sample.block()
                + "|"
                + a.start.get(sample.entity())
                + "|"
                + a.target.get(sample.entity())
                + "|"
                + a.total.get(sample.entity())
                + "|"
                + a.backwards.getBoolean(sample.entity());
        } catch (ReflectiveOperationException | RuntimeException unavailable) {
            return "";
        }
    }

    public static void dirty(final Sample sample) {
        // setChanged marks the block entity as needing to be saved; an entity that is not a
        // BlockEntity is ignored.
        if (sample.entity() instanceof BlockEntity nativeEntity) {
            nativeEntity.setChanged();
        }
    }

    public static boolean operate(
        final Sample sample,
        final boolean backwards
    ) {
        try {
            final var access = ACCESS.get(sample.entity.getClass());
            // A valve reports whether activate accepted the request; a hand crank's turn returns
            // nothing, so reaching the next line counts as success.
            if (sample.kind == 2) {
                return Boolean.TRUE.equals(access.activate.invoke(sample.entity, backwards));
            }
            access.turn.invoke(sample.entity, backwards);
            return true;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError unavailable) {
            return false;
        }
    }

    public static Vec3 center(final BlockPos pos, final Direction facing) {
        // Moves the block centre 0.05 toward the facing side: at pos 0,0,0 facing north the point
        // is 0.5, 0.5, 0.45.
        return Vec3.atCenterOf(pos).add(
            facing.getStepX() * 0.05,
            facing.getStepY() * 0.05,
            facing.getStepZ() * 0.05
        );
    }

    private NpcCreateKinetics() {}
}
