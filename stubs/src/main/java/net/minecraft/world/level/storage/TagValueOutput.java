// Stand-in for Minecraft (outside code, not part of this mod): only what the mod calls.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.util.ProblemReporter;

// Writes into a compound tag.
public class TagValueOutput implements ValueOutput {
    private final CompoundTag tag = new CompoundTag();

    /**
     * Reporter and registries are ignored, unlike Minecraft: plain NBT ops encode, and failures
     * aren't reported.
     */
    public static TagValueOutput createWithContext(ProblemReporter reporter, HolderLookup.Provider registries) { return new TagValueOutput(); }
    public CompoundTag buildResult() { return tag; }
    @Override public <T> void store(String key, Codec<T> codec, T value) { tag.store(key, codec, value); }
    @Override public <T> void store(MapCodec<T> codec, T value) { tag.merge((CompoundTag) codec.codec().encodeStart(NbtOps.INSTANCE, value).getOrThrow()); }
    @Override public void putString(String key, String value) { tag.putString(key, value); }
    @Override public void putDouble(String key, double value) { tag.putDouble(key, value); }
    @Override public void putFloat(String key, float value) { tag.put(key, FloatTag.valueOf(value)); }
}
