/*
 * Registers a dynamic texture with the game's texture manager under a new id made from the name
 * and a random UUID, so repeated registrations of one name get distinct ids, and returns that id.
 */
package net.lorvifen.npc.client;

import java.util.UUID;

import net.lorvifen.npc.LorvifenNpc;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

final class NpcTextures {
    static Identifier register(String name, DynamicTexture texture) {
        Identifier id = LorvifenNpc.id("dynamic/" + name + "/" + UUID.randomUUID());
        Minecraft.getInstance().getTextureManager().register(id, texture);
        return id;
    }
}
