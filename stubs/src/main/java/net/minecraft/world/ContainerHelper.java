// Stand-in for Minecraft (outside code, not part of this mod): only what the mod calls.
package net.minecraft.world;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;
import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

// Saves the non-empty stacks of a list under "Items", each with its slot number.
public final class ContainerHelper {
    private static final Codec<List<Map.Entry<Integer, ItemStack>>> SLOTS = new Codec<>() {
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, List<Map.Entry<Integer, ItemStack>> slots) {
            return DataResult.success(ops.createList(slots.stream().map(e -> {
                Map<String, T> row = new HashMap<>(ops.getMap(ItemStack.CODEC.encodeStart(ops, e.getValue()).getOrThrow()).getOrThrow());
                // The slot is written here as an int number, whereas Minecraft stores the Slot key
                // as a byte.
                row.put("Slot", ops.createNumeric(e.getKey()));
                return ops.createMap(row);
            })));
        }
        public <T> DataResult<List<Map.Entry<Integer, ItemStack>>> parse(DynamicOps<T> ops, T input) {
            return DataResult.success(ops.getStream(input).getOrThrow().map(row -> Map.entry(
                ops.getNumberValue(ops.getMap(row).getOrThrow().get("Slot")).getOrThrow().intValue(), ItemStack.OPTIONAL_CODEC.parse(ops, row).getOrThrow())).toList());
        }
    };

    private ContainerHelper() {}

    public static void saveAllItems(ValueOutput output, NonNullList<ItemStack> items) {
        output.store("Items", SLOTS, IntStream.range(0, items.size()).filter(i -> !items.get(i).isEmpty()).mapToObj(i -> Map.entry(i, items.get(i))).toList());
    }
    public static void loadAllItems(ValueInput input, NonNullList<ItemStack> items) {
        input.read("Items", SLOTS).ifPresent(slots -> slots.forEach(e -> { if (e.getKey() >= 0 && e.getKey() < items.size()) items.set(e.getKey(), e.getValue()); }));
    }
}
