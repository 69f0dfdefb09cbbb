// Stand-in for Minecraft (outside code, not part of this mod): only what the mod calls.
package net.minecraft.nbt;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.block.state.BlockState;

public final class NbtUtils {
    private NbtUtils() {}

    /** The state that writeBlockState wrote; air for an unknown block, unknown properties and values left at the default. */
    public static BlockState readBlockState(Registry<Block> blocks, CompoundTag tag) {
        Identifier id = Identifier.tryParse(tag.getStringOr("Name", ""));
        Block block = id == null ? null : blocks.getValue(id);
        if (block == null) return Blocks.AIR.defaultBlockState();
        BlockState state = block.defaultBlockState();
        CompoundTag properties = tag.getCompoundOrEmpty("Properties");
        for (String name : properties.keySet()) {
            Property<?> property = block.getStateDefinition().getProperty(name);
            if (property != null) state = with(state, property, properties.getStringOr(name, ""));
        }
        return state;
    }

    private static <T extends Comparable<T>> BlockState with(BlockState state, Property<T> property, String value) {
        return property.getValue(value).map(v -> state.setValue(property, v)).orElse(state);
    }

    /** {Name: block id, Properties: {name: value}}; Properties only when the state has any. */
    public static CompoundTag writeBlockState(BlockState state) {
        CompoundTag tag = new CompoundTag();
        tag.putString("Name", BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString());
        CompoundTag properties = new CompoundTag();
        state.getValues().forEach(v -> properties.putString(v.property().getName(), v.valueName()));
        if (!properties.isEmpty()) tag.put("Properties", properties);
        return tag;
    }
}
