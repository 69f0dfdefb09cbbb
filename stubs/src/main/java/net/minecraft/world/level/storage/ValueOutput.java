// Stand-in for Minecraft (outside code, not part of this mod): only what the mod calls.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

// Where saved values are written.
public interface ValueOutput {
    <T> void store(String key, Codec<T> codec, T value);
    <T> void store(MapCodec<T> codec, T value);
    void putString(String key, String value);
    void putDouble(String key, double value);
    void putFloat(String key, float value);
}
