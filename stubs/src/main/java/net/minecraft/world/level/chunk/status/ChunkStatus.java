// Stand-in for Minecraft (outside code, not part of this mod): only what the mod calls.
package net.minecraft.world.level.chunk.status;

import java.util.Locale;

// The steps a chunk goes through while it is generated, in order.
public enum ChunkStatus {
    EMPTY, STRUCTURE_STARTS, STRUCTURE_REFERENCES, BIOMES, NOISE, SURFACE, CARVERS, FEATURES, INITIALIZE_LIGHT, LIGHT, SPAWN, FULL;

    public static ChunkStatus byName(String name) {
        for (ChunkStatus s : values()) if (s.name().equalsIgnoreCase(name) || ("minecraft:" + s.name()).equalsIgnoreCase(name)) return s;
        return null;
    }
    public boolean isOrAfter(ChunkStatus other) { return ordinal() >= other.ordinal(); }
    @Override public String toString() { return "minecraft:" + name().toLowerCase(Locale.ROOT); }
}
