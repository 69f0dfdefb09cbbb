// Stand-in for Minecraft (outside code, not part of this mod): only what the mod calls.
package net.minecraft.client.renderer.texture;

import java.util.function.Supplier;

import com.mojang.blaze3d.platform.NativeImage;

/** A texture made from an image in memory; it owns the image. */
public class DynamicTexture implements AutoCloseable {
    private final NativeImage pixels;

    /**
     * The label is ignored and nothing is uploaded to the GPU, unlike Minecraft.
     */
    public DynamicTexture(Supplier<String> label, NativeImage pixels) { this.pixels = pixels; }

    public void close() { pixels.close(); }
}
