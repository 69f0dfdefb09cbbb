/*
 * Static helpers that move entity, item and UUID data in and out of `CompoundTag` through codecs
 * and value input/output, discarding any problem reports. `save` and `saveItems` build a fresh
 * output and merge it into the caller's tag.
 */
package net.lorvifen.npc;

import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;

import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.Tag;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.level.storage.ValueInput;

public final class NpcNbt {
    /**
     * Treats any `CompoundTag` as a map codec without checking its shape.
     */
    public static final MapCodec<CompoundTag> ROOT = MapCodec.assumeMapUnsafe(CompoundTag.CODEC);

    public static boolean has(CompoundTag tag, String key, int type) {
        // A missing key is false; otherwise the tag's numeric id must match exactly.
        Tag value = tag.get(key);
        // type 99 matches any numeric tag
        return value != null && (type == 99 ? value instanceof NumericTag : value.getId() == type);
    }

    public static boolean hasUuid(CompoundTag tag, String key) { return tag.read(key, UUIDUtil.CODEC).isPresent(); }
    /**
     * Throws when the key is absent or unreadable, so callers check `hasUuid` first.
     */
    public static UUID uuid(CompoundTag tag, String key) { return tag.read(key, UUIDUtil.CODEC).orElseThrow(); }
    public static void uuid(CompoundTag tag, String key, UUID id) { tag.store(key, UUIDUtil.CODEC, id); }

    public static ValueInput input(CompoundTag tag, HolderLookup.Provider registries) {
        return TagValueInput.create(ProblemReporter.DISCARDING, registries, tag);
    }

    public static TagValueOutput output(HolderLookup.Provider registries) {
        return TagValueOutput.createWithContext(ProblemReporter.DISCARDING, registries);
    }

    /**
     * Writes the entity without its type id; merging overwrites keys of the same name already in
     * `target`.
     */
    public static void save(Entity entity, CompoundTag target) {
        TagValueOutput output = output(entity.registryAccess());
        entity.saveWithoutId(output);
        target.merge(output.buildResult());
    }

    public static void saveItems(CompoundTag target, NonNullList<ItemStack> items, HolderLookup.Provider registries) {
        TagValueOutput output = output(registries);
        ContainerHelper.saveAllItems(output, items);
        target.merge(output.buildResult());
    }

    public static void loadItems(CompoundTag source, NonNullList<ItemStack> items, HolderLookup.Provider registries) {
        ContainerHelper.loadAllItems(input(source, registries), items);
    }

    /**
     * `ItemStack.CODEC` refuses empty stacks, so encoding an empty stack throws.
     */
    public static Tag encode(ItemStack stack, HolderLookup.Provider registries) {
        return ItemStack.CODEC.encodeStart(registries.createSerializationContext(NbtOps.INSTANCE), stack)
                .getOrThrow();
    }

    public static ItemStack decode(CompoundTag tag, HolderLookup.Provider registries) {
        // The optional codec accepts the empty stack, unlike `encode`; any other parse error
        // throws.
        return ItemStack.OPTIONAL_CODEC.parse(registries.createSerializationContext(NbtOps.INSTANCE), tag)
                .getOrThrow();
    }

    /**
     * The same decode with the arguments in the other order.
     */
    public static ItemStack decode(HolderLookup.Provider registries, CompoundTag tag) {
        return decode(tag, registries);
    }

    private NpcNbt() {}
}
