// Stand-in for Minecraft (outside code, not part of this mod): only what the mod calls.
package net.minecraft.client.renderer.rendertype;

import net.minecraft.resources.Identifier;

/** A kind of drawing, with the texture it binds (null for none). */
public record RenderType(String name, Identifier texture) {
}
