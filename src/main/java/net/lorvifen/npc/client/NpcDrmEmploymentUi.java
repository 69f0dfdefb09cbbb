/*
 * Opens the host's item picker for an employment payment, starting from the saved currency item or
 * emerald with empty NBT, then writes the chosen item id and NBT back into the JSON and runs the
 * change callback.
 */
package net.lorvifen.npc.client;

import com.google.gson.JsonObject;

import net.lorvifen.gameeditor.api.client.LorvifenRpgMakerClientApi;
import net.minecraft.client.gui.screens.Screen;

public final class NpcDrmEmploymentUi {
    public static void pickPayment(Screen parent, JsonObject payment, Runnable changed) {
        LorvifenRpgMakerClientApi.openItemStackPicker(parent,
                payment.has("currencyItem") ? payment.get("currencyItem").getAsString() : "minecraft:emerald",
                payment.has("currencyItemNbt") ? payment.get("currencyItemNbt").getAsString() : "",
                1, pick -> { payment.addProperty("currencyItem", pick.itemId());
                    payment.addProperty("currencyItemNbt", pick.nbt()); changed.run(); });
    }
}
