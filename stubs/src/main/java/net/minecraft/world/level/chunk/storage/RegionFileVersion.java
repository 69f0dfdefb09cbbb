// Stand-in for Minecraft (outside code, not part of this mod): only what the mod calls.
package net.minecraft.world.level.chunk.storage;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

// How a chunk's data in a region file is compressed: 1 gzip, 2 zlib, 3 none.
public enum RegionFileVersion {
    GZIP(1), DEFLATE(2), NONE(3);

    private final int id;

    RegionFileVersion(int id) { this.id = id; }
    /**
     * Minecraft's LZ4 (4) and custom (127) kinds are missing, so those ids give null.
     */
    public static RegionFileVersion fromId(int id) {
        for (RegionFileVersion v : values()) if (v.id == id) return v;
        return null;
    }
    public InputStream wrap(InputStream in) throws IOException {
        return switch (this) { case GZIP -> new GZIPInputStream(in); case DEFLATE -> new InflaterInputStream(in); case NONE -> in; };
    }
}
