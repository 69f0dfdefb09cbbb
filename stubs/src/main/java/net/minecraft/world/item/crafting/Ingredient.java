// Stand-in for Minecraft (outside code, not part of this mod): only what the mod calls.
package net.minecraft.world.item.crafting;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Stream;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

// Accepts a stack whose item is one of the listed items.
public final class Ingredient implements Predicate<ItemStack> {
    public static final Ingredient EMPTY = new Ingredient(List.of());
    /**
     * This stub writes and reads only a list of item ids. Minecraft's codec also takes a single id
     * or an item tag written with a leading #, and it rejects an empty list.
     */
    public static final Codec<Ingredient> CODEC = new Codec<>() {
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Ingredient in) {
            return DataResult.success(ops.createList(in.items.stream().map(i -> ops.createString(BuiltInRegistries.ITEM.getKey(i).toString()))));
        }
        public <T> DataResult<Ingredient> parse(DynamicOps<T> ops, T input) {
            return DataResult.success(new Ingredient(ops.getStream(input).getOrThrow().map(v -> BuiltInRegistries.ITEM.getValue(Identifier.parse(ops.getStringValue(v).getOrThrow()))).toList()));
        }
    };
    private final List<Item> items;

    private Ingredient(List<Item> items) { this.items = items; }
    public static Ingredient of(ItemLike... items) { return new Ingredient(Stream.of(items).map(ItemLike::asItem).toList()); }
    public static Ingredient of(ItemStack... stacks) { return new Ingredient(Stream.of(stacks).map(ItemStack::getItem).toList()); }
    public Stream<Holder<Item>> items() { return items.stream().map(Holder::direct); }
    public boolean isEmpty() { return items.isEmpty(); }
    @Override public boolean test(ItemStack stack) { return items.contains(stack.getItem()); }
}
