/*
 * Opens a payment currency picker. When LorvifenNpc.drm() holds and the "drm.payment.picker" path
 * is ready and reports a successful run, that path handles the request. Otherwise it falls back to
 * NpcFactoryItemPicker, starting from the current currencyItem or emerald, and writes the chosen
 * item into the payment object.
 */
package net.lorvifen.npc.client;

import com.google.gson.JsonObject;

import net.lorvifen.npc.LorvifenNpc;
import net.lorvifen.npc.compat.NpcOptionalApi;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.component.CustomData;

public final class NpcEmploymentUi {
    public static void pickPayment(final Screen parent, final JsonObject payment, final Runnable changed) {
        if (LorvifenNpc.drm()
                && NpcOptionalApi.ready("drm.payment.picker", "net.lorvifen.npc.client.NpcDrmEmploymentUi")
                && NpcOptionalApi.run("drm.payment.picker",
                        () -> NpcDrmEmploymentUi.pickPayment(parent, payment, changed))) {
            return;
        }
        Minecraft.getInstance().gui.setScreen(new NpcFactoryItemPicker(parent,
                payment.has("currencyItem") ? payment.get("currencyItem").getAsString() : "minecraft:emerald", stack -> {
                    // An empty stack leaves the payment unchanged, but changed still runs. Custom
                    // data is stored as its tag string, or as "" when the stack has none.
                    if (!stack.isEmpty()) {
                        final CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
                        final String nbt = tag.isEmpty() ? "" : tag.toString();
                        payment.addProperty("currencyItem", BuiltInRegistries.ITEM.getKey(stack.getItem()).toString());
                        payment.addProperty("currencyItemNbt", nbt);
                    }
                    changed.run();
                }));
    }
}
