// Stand-in for Minecraft (outside code, not part of this mod): only what the mod calls.
package net.minecraft.client.renderer;

/** Takes what renderers submit for drawing; the stand-in draws none of it. */
public interface SubmitNodeCollector extends OrderedSubmitNodeCollector {
}
