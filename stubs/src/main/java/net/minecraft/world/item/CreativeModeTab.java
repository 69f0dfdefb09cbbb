// Stand-in for Minecraft (outside code, not part of this mod): only what the mod calls.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Supplier;
import net.minecraft.network.chat.Component;

public class CreativeModeTab {
    private final Component displayName;
    private final Supplier<ItemStack> icon;
    private final DisplayItemsGenerator generator;
    private final Type type;
    private final List<ItemStack> displayItems = new ArrayList<>();

    private CreativeModeTab(Component displayName, Supplier<ItemStack> icon, DisplayItemsGenerator generator, Type type) {
        this.displayName = displayName; this.icon = icon; this.generator = generator; this.type = type;
    }

    public static Builder builder() { return new Builder(); }
    public Component getDisplayName() { return displayName; }
    public ItemStack getIconItem() { return icon.get(); }
    public Type getType() { return type; }
    public Collection<ItemStack> getDisplayItems() { return displayItems; }
    /**
     * Adds stacks as given; Minecraft's also rejects duplicates and items whose features are
     * disabled.
     */
    public void buildContents(ItemDisplayParameters parameters) { displayItems.clear(); generator.accept(parameters, displayItems::add); }

    public enum Type { CATEGORY, INVENTORY, HOTBAR, SEARCH }

    public record ItemDisplayParameters(net.minecraft.world.flag.FeatureFlagSet enabledFeatures, boolean hasPermissions) {}

    public interface Output {
        void accept(ItemStack stack);
        default void accept(net.minecraft.world.level.ItemLike item) { accept(new ItemStack(item)); }
    }

    public interface DisplayItemsGenerator {
        void accept(ItemDisplayParameters parameters, Output output);
    }

    public static class Builder {
        private Component title = Component.empty();
        private Supplier<ItemStack> icon = () -> ItemStack.EMPTY;
        private DisplayItemsGenerator generator = (parameters, output) -> {};

        public Builder title(Component title) { this.title = title; return this; }
        public Builder icon(Supplier<ItemStack> icon) { this.icon = icon; return this; }
        public Builder displayItems(DisplayItemsGenerator generator) { this.generator = generator; return this; }
        /**
         * Always a CATEGORY tab here, and builder() takes no row or column as Minecraft's does.
         */
        public CreativeModeTab build() { return new CreativeModeTab(title, icon, generator, Type.CATEGORY); }
    }
}
