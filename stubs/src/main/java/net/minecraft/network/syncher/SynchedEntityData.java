// Stand-in for Minecraft (outside code, not part of this mod): only what the mod calls.
package net.minecraft.network.syncher;

public class SynchedEntityData {
    public static class Builder {
    }
    public static class DataValue {
    }
}
