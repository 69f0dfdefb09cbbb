// Stand-in for Minecraft (outside code, not part of this mod): only what the mod calls.
package net.minecraft.client.renderer.entity;

public class HumanoidMobRenderer<T0, T1, T2> {
}
