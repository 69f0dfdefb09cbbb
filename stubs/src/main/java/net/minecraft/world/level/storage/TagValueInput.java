// Stand-in for Minecraft (outside code, not part of this mod): only what the mod calls.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import java.util.Optional;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.util.ProblemReporter;

// Reads from a compound tag.
public class TagValueInput implements ValueInput {
    private final CompoundTag tag;

    private TagValueInput(CompoundTag tag) { this.tag = tag; }
    /**
     * Reporter and registries are ignored, unlike Minecraft: plain NBT ops parse, and errors go
     * unreported.
     */
    public static ValueInput create(ProblemReporter reporter, HolderLookup.Provider registries, CompoundTag tag) { return new TagValueInput(tag); }
    @Override public <T> Optional<T> read(String key, Codec<T> codec) { return tag.read(key, codec); }
    @Override public <T> Optional<T> read(MapCodec<T> codec) { return codec.codec().parse(NbtOps.INSTANCE, tag).result(); }
    @Override public Optional<String> getString(String key) { return Optional.ofNullable(tag.getStringOr(key, null)); }
    @Override public double getDoubleOr(String key, double fallback) { return tag.getDoubleOr(key, fallback); }
    @Override public float getFloatOr(String key, float fallback) { return tag.getFloat(key).orElse(fallback); }
}
