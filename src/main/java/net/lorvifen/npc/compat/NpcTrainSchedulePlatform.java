/*
 * Calls a schedule item class and schedule write methods by reflection, using a package prefix and
 * a schedule class that the caller supplies at runtime. held reads the schedule from a copy of the
 * player's held stack. write turns a schedule into its string NBT form and picks between two
 * method shapes based on the schedule class's package. Checked throwables from the invoked handles
 * are wrapped in ReflectiveOperationException, while RuntimeException and Error pass through
 * unchanged.
 */
package net.lorvifen.npc.compat;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import net.lorvifen.npc.NpcNbt;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.ValueOutput;

/** Reflective access to Create's schedule item and schedule serialization. */
final class NpcTrainSchedulePlatform {
    private NpcTrainSchedulePlatform() { }

    /**
     * Returns the key's identifier as a string.
     */
    static String dimension(ResourceKey<?> key) {
        return key.identifier().toString();
    }

    /**
     * off selects the offhand instead of the main hand. The item class is loaded without running
     * its initializer.
     */
    static Object held(ServerPlayer player, String prefix, Class<?> schedule, boolean off)
            throws ReflectiveOperationException {
        Class<?> item = Class.forName(prefix + ".content.trains.schedule.ScheduleItem",
                false, NpcTrainSchedulePlatform.class.getClassLoader());
        // The invoked method gets a copy of the held stack, not the stack the player is holding.
        var stack = (off ? player.getOffhandItem() : player.getMainHandItem()).copy();
        // A public lookup is used, so getSchedule must be public and static, take
        // (HolderLookup.Provider, ItemStack) and return exactly the given schedule class.
        var method = MethodHandles.publicLookup().findStatic(item, "getSchedule",
                    MethodType.methodType(schedule, HolderLookup.Provider.class, ItemStack.class));
        try {
            return (Object) method.invoke(player.registryAccess(), stack);
        } catch (RuntimeException | Error e) {
            throw e;
        } catch (Throwable e) {
            throw new ReflectiveOperationException(e);
        }
    }

    static String write(ServerPlayer player, Class<?> schedule, Object value)
            throws ReflectiveOperationException {
        // Schedule classes under this prefix write into a ValueOutput, and the built result is
        // stringified. All other classes return a CompoundTag from write(HolderLookup.Provider).
        if (schedule.getName().startsWith("com.zurrtum.create.")) {
            var output = NpcNbt.output(player.registryAccess());
            var method = MethodHandles.publicLookup().findVirtual(schedule, "write",
                    MethodType.methodType(void.class, ValueOutput.class));
            try {
                method.invoke(value, output);
                return output.buildResult().toString();
            } catch (RuntimeException | Error e) {
                throw e;
            } catch (Throwable e) {
                throw new ReflectiveOperationException(e);
            }
        }
        var method = MethodHandles.publicLookup().findVirtual(schedule, "write",
                MethodType.methodType(CompoundTag.class, HolderLookup.Provider.class));
        try {
            return ((CompoundTag) method.invoke(value, player.registryAccess())).toString();
        } catch (RuntimeException | Error e) {
            throw e;
        } catch (Throwable e) {
            throw new ReflectiveOperationException(e);
        }
    }
}
