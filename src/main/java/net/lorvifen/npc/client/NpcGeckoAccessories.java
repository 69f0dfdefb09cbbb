/*
 * Hooks run around one model render: `begin` before the model is submitted, `bone` with each
 * bone's pose, and `end` afterward; NONE leaves every hook empty.
 */
package net.lorvifen.npc.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;

/** Client-state anchored decorations positioned relative to model bones. */
public interface NpcGeckoAccessories {
    NpcGeckoAccessories NONE = new NpcGeckoAccessories() {};

    default void begin(PoseStack poseStack) {}

    default void bone(String boneName, PoseStack poseStack) {}

    default void end(PoseStack poseStack, SubmitNodeCollector collector) {}
}
