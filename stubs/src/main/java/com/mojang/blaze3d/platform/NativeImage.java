// Stand-in for Minecraft (outside code, not part of this mod): only what the mod calls.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

/** An image in memory: width, height and ARGB pixels. read decodes a PNG. */
public class NativeImage implements AutoCloseable {
    private final int width, height;
    private int[] pixels;

    public NativeImage(int width, int height, boolean clear) {
        this.width = width;
        this.height = height;
        pixels = new int[width * height];
    }

    public static NativeImage read(InputStream in) throws IOException {
        BufferedImage decoded = ImageIO.read(in);
        if (decoded == null) throw new IOException("Not an image");
        NativeImage image = new NativeImage(decoded.getWidth(), decoded.getHeight(), false);
        decoded.getRGB(0, 0, image.width, image.height, image.pixels, 0, image.width);
        return image;
    }

    public int getWidth() { return width; }
    public int getHeight() { return height; }
    /**
     * No bounds check here: an x past the width reads the next row, where Minecraft throws
     * IllegalArgumentException.
     */
    public int getPixel(int x, int y) { return pixels()[y * width + x]; }
    public void setPixel(int x, int y, int argb) { pixels()[y * width + x] = argb; }

    private int[] pixels() {
        if (pixels == null) throw new IllegalStateException("Image is closed");
        return pixels;
    }

    public void close() { pixels = null; }
}
