// Stand-in for the game editor mod (outside code, not part of this mod): only what the mod calls.
package net.lorvifen.gameeditor.shop;

import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

/**
 * Takes and pays shop currency: items from and into the player's inventory (matched by item id),
 * and named currencies from a balance per player.
 */
public final class ShopCurrencyService {
    private static final Map<ServerPlayer, Map<String, Long>> BALANCES = new WeakHashMap<>();

    public static ShopCurrencySpec saleCurrency(JsonObject payment) {
        return new ShopCurrencySpec(ShopCurrencySpec.Mode.fromWireName(text(payment, "currencyType", "item")),
                text(payment, "currencyItem", ""), text(payment, "currencyItemNbt", ""), text(payment, "currencyId", ""));
    }

    private static String text(JsonObject json, String key, String fallback) {
        return json.has(key) ? json.get(key).getAsString() : fallback;
    }

    public static String displayName(ShopCurrencySpec spec) {
        return switch (spec.mode()) {
            case ITEM -> spec.itemId();
            case CURRENCY -> spec.currencyId();
            case COBBLEDOLLARS -> "CobbleDollars";
        };
    }

    private static Map<String, Long> balances(ServerPlayer player) {
        return BALANCES.computeIfAbsent(player, ignored -> new HashMap<>());
    }

    private static String currency(ShopCurrencySpec spec) {
        return spec.mode() == ShopCurrencySpec.Mode.CURRENCY ? spec.currencyId() : "cobbledollars";
    }

    private static boolean item(ItemStack stack, ShopCurrencySpec spec) {
        return !stack.isEmpty() && spec.itemId().equals(String.valueOf(BuiltInRegistries.ITEM.getKey(stack.getItem())));
    }

    private static long owned(ServerPlayer player, ShopCurrencySpec spec) {
        if (spec.mode() != ShopCurrencySpec.Mode.ITEM) return balances(player).getOrDefault(currency(spec), 0L);
        Inventory inventory = player.getInventory();
        long count = 0;
        for (int i = 0; i < inventory.getContainerSize(); i++) if (item(inventory.getItem(i), spec)) count += inventory.getItem(i).getCount();
        return count;
    }

    public static synchronized boolean canTake(ServerPlayer player, ShopCurrencySpec spec, long amount) {
        return spec.valid() && amount >= 0 && owned(player, spec) >= amount;
    }

    public static synchronized boolean take(ServerPlayer player, ShopCurrencySpec spec, long amount) {
        if (!canTake(player, spec, amount)) return false;
        if (spec.mode() != ShopCurrencySpec.Mode.ITEM) {
            balances(player).merge(currency(spec), -amount, Long::sum);
            return true;
        }
        Inventory inventory = player.getInventory();
        for (int i = 0; i < inventory.getContainerSize() && amount > 0; i++) {
            ItemStack stack = inventory.getItem(i);
            if (!item(stack, spec)) continue;
            int taken = (int) Math.min(amount, stack.getCount());
            stack.shrink(taken);
            amount -= taken;
        }
        return true;
    }

    /** False when the currency is invalid or unknown, or when not all items fit into the inventory. */
    public static synchronized boolean credit(ServerPlayer player, ShopCurrencySpec spec, long amount) {
        if (!spec.valid() || amount < 0) return false;
        if (spec.mode() != ShopCurrencySpec.Mode.ITEM) {
            balances(player).merge(currency(spec), amount, Long::sum);
            return true;
        }
        var item = BuiltInRegistries.ITEM.getValue(Identifier.parse(spec.itemId()));
        if (item == null) return false;
        while (amount > 0) {
            ItemStack stack = new ItemStack(item, (int) Math.min(amount, 64));
            amount -= stack.getCount();
            player.getInventory().add(stack);
            if (!stack.isEmpty()) return false;
        }
        return true;
    }
}
