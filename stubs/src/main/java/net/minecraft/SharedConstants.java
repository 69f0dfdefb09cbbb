// Stand-in for Minecraft (outside code, not part of this mod): only what the mod calls.
package net.minecraft;

public final class SharedConstants {
    /** The data version of the stand-in game. */
    private static final Version CURRENT = new Version(new DataVersion(1));

    private SharedConstants() {}

    public static Version getCurrentVersion() { return CURRENT; }

    public record Version(DataVersion dataVersion) {
    }

    public record DataVersion(int version) {
    }
}
