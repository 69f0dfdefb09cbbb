/*
 * Opens and closes an optional gun mod's NPC hand-render scope through reflection, resolved once
 * on first use. begin returns true only when a scope opened for a gun item, and end then closes
 * it.
 */
package net.lorvifen.npc.client;

import java.lang.reflect.Method;

import net.lorvifen.npc.LorvifenNpc;
import net.lorvifen.npc.LorvifenNpcEntity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

final class NpcExternalHandRender {
    private static boolean resolved;
    private static Class<?> gun;
    private static Method begin;
    private static Method end;

    private NpcExternalHandRender() {
    }

    static boolean begin(LorvifenNpcEntity npc, ItemStack stack) {
        if (npc == null || stack.isEmpty()) return false;
        // Any lookup failure clears begin, so a non-null begin means the gun class and both scope
        // methods were found. Resolution is not retried.
        if (!resolved) {
            resolved = true;
            try {
                gun = Class.forName("mod.pbj.item.GunItem");
                Class<?> scope = Class.forName(
                        "net.lorvifen.tacznpcfire.compat.pointblank.client"
                                + ".PointBlankNpcGunRenderContext");
                begin = scope.getMethod("begin", LivingEntity.class, ItemStack.class);
                end = scope.getMethod("end");
            } catch (ReflectiveOperationException | LinkageError absent) {
                begin = null;
            }
        }
        if (begin == null || !gun.isInstance(stack.getItem())) return false;
        try {
            begin.invoke(null, npc, stack);
            return true;
        } catch (ReflectiveOperationException | LinkageError error) {
            // A failed invocation disables the scope for the rest of the session by clearing
            // begin.
            begin = null;
            LorvifenNpc.LOGGER.warn("PointBlank hand render scope unavailable", error);
            return false;
        }
    }

    /**
     * Call only after begin returned true, since that result guarantees end was resolved.
     */
    static void end() {
        try {
            end.invoke(null);
        } catch (ReflectiveOperationException | LinkageError error) {
            begin = null;
            LorvifenNpc.LOGGER.warn("PointBlank hand render scope close failed", error);
        }
    }
}
