// Stand-in for Minecraft (outside code, not part of this mod): only what the mod calls.
package net.minecraft.world.item;

import java.util.function.Consumer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class Item implements ItemLike {
    private final ResourceKey<Item> id;
    private final int maxStackSize;

    public Item(Properties properties) { id = properties.id; maxStackSize = properties.maxStackSize; }

    /**
     * An item with no id gets item.unknown here; Minecraft refuses to build an item without one.
     */
    public String getDescriptionId() { return id == null ? "item.unknown" : "item." + id.identifier().getNamespace() + "." + id.identifier().getPath(); }
    /**
     * Always translates the description id; Minecraft reads the stack's item name component
     * instead.
     */
    public Component getName(ItemStack stack) { return Component.translatable(getDescriptionId()); }
    public int getDefaultMaxStackSize() { return maxStackSize; }
    public ItemStack getDefaultInstance() { return new ItemStack(this); }
    @Override public Item asItem() { return this; }
    public boolean isEnabled(net.minecraft.world.flag.FeatureFlagSet features) { return true; }
    public InteractionResult use(Level level, Player player, InteractionHand hand) { return InteractionResult.PASS; }
    public InteractionResult useOn(UseOnContext context) { return InteractionResult.PASS; }
    public void releaseUsing(ItemStack stack, Level level, LivingEntity user, int ticks) {}
    public float getDestroySpeed(ItemStack stack, BlockState state) { return 1F; }
    public boolean isCorrectToolForDrops(ItemStack stack, BlockState state) { return false; }
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display, Consumer<Component> lines, TooltipFlag flag) {}
    @Override public String toString() { return id == null ? super.toString() : id.identifier().toString(); }

    public interface TooltipContext {}

    public static class Properties {
        private ResourceKey<Item> id;
        private int maxStackSize = 64;

        public Properties setId(ResourceKey<Item> id) { this.id = id; return this; }
        public Properties stacksTo(int size) { maxStackSize = size; return this; }
    }
}
