// Stand-in for Minecraft (outside code, not part of this mod): only what the mod calls.
package com.mojang.blaze3d.pipeline;

public class RenderPipeline {
}
