// Stand-in for Minecraft (outside code, not part of this mod): only what the mod calls.
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.VoxelShape;

// A block kind: its hardness, its shape, and its states (built on demand, one instance per set of values).
public class Block implements ItemLike {
    private static final List<BlockState> IDS = new ArrayList<>();
    private final Map<Map<Property<?>, Comparable<?>>, BlockState> states = new HashMap<>();
    private final StateDefinition definition;
    private final BlockState defaultState;
    private final float destroySpeed;
    private final VoxelShape shape;
    private final boolean requiresTool;

    public Block(float destroySpeed, VoxelShape shape, boolean requiresTool, Property<?>... properties) {
        this.destroySpeed = destroySpeed; this.shape = shape; this.requiresTool = requiresTool;
        definition = new StateDefinition(List.of(properties));
        Map<Property<?>, Comparable<?>> values = new LinkedHashMap<>();
        // Each property's first possible value becomes the default, unlike the game, where every
        // block sets its own default state.
        for (Property<?> p : properties) values.put(p, p.getPossibleValues().get(0));
        defaultState = state(values);
    }

    public BlockState state(Map<Property<?>, Comparable<?>> values) {
        // States are made and numbered on first request, so ids follow the order of use, unlike
        // the game, which numbers every state at startup.
        return states.computeIfAbsent(values, v -> { BlockState s = new BlockState(this, v); IDS.add(s); return s; });
    }
    public static int getId(BlockState state) { return IDS.indexOf(state); }
    public final BlockState defaultBlockState() { return defaultState; }
    public StateDefinition getStateDefinition() { return definition; }
    public float getDestroySpeed() { return destroySpeed; }
    public boolean requiresCorrectToolForDrops() { return requiresTool; }
    public FluidState getFluidState(BlockState state) { return FluidState.EMPTY; }
    public boolean canSurvive(BlockState state, BlockGetter level, BlockPos pos) { return true; }
    /**
     * The outline is the collision shape here; in the game the two can differ, as for an open
     * door.
     */
    public VoxelShape getShape(BlockState state) { return getCollisionShape(state); }
    public VoxelShape getCollisionShape(BlockState state) { return shape; }
    // The item of the same id, or air when the block has none.
    @Override public Item asItem() { Item item = BuiltInRegistries.ITEM.getValue(BuiltInRegistries.BLOCK.getKey(this)); return item == null ? Items.AIR : item; }
    public MutableComponent getName() { Identifier id = BuiltInRegistries.BLOCK.getKey(this); return Component.translatable("block." + id.getNamespace() + "." + id.getPath()); }
    // Breaking a block drops its own item; the stand-in has no loot tables for blocks.
    public static List<ItemStack> getDrops(BlockState state, Level level, BlockPos pos, BlockEntity be, Entity breaker, ItemStack tool) {
        Item item = state.getBlock().asItem();
        return item == Items.AIR ? List.of() : List.of(new ItemStack(item));
    }
    @Override public String toString() { return "Block{" + BuiltInRegistries.BLOCK.getKey(this) + "}"; }
}
