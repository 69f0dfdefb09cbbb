/*
 * Bridges an NPC's Curios inventory to the mod's save data and menus. capture and restore store
 * the whole inventory under a "Curios" key. entries flattens every curio slot type into one entry
 * per slot, sorted by slot name. slot wraps a single entry as a one-slot Container and a menu
 * Slot, and every change is reported through npc.inventoryChanged.
 */
package net.lorvifen.npc;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.TagValueOutput;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler;

final class NpcCurios {
    /**
     * If the NPC has no Curios inventory, no "Curios" key is written.
     */
    static void capture(LorvifenNpcEntity npc, CompoundTag output) {
        CuriosApi.getCuriosInventory(npc).ifPresent(inventory -> {
            TagValueOutput value = NpcNbt.output(npc.registryAccess());
            inventory.serialize(value);
            output.put("Curios", value.buildResult());
        });
    }

    static void restore(LorvifenNpcEntity npc, CompoundTag input) {
        // Without a saved "Curios" key the current inventory is left as it is rather than cleared.
        if (!input.contains("Curios")) {
            return;
        }
        CuriosApi.getCuriosInventory(npc).ifPresent(inventory ->
            inventory.deserialize(NpcNbt.input(input.getCompoundOrEmpty("Curios"), npc.registryAccess())));
    }

    /**
     * index is the slot number within the named handler and starts at 0.
     */
    record Entry(String name, int index, IDynamicStackHandler handler) {
    }

    static List<Entry> entries(LorvifenNpcEntity npc) {
        List<Entry> entries = new ArrayList<>();
        CuriosApi.getCuriosInventory(npc).ifPresent(inventory ->
            inventory.getCurios().entrySet().stream()
                .sorted(Map.Entry.comparingByKey())
                .forEach(entry -> {
                    IDynamicStackHandler handler = entry.getValue().getStacks();
                    for (int index = 0; index < handler.getSlots(); index++) {
                        entries.add(new Entry(entry.getKey(), index, handler));
                    }
                }));
        return entries;
    }

    /**
     * Gives one "name number" label per slot, with numbers starting at 1. For example, a "ring"
     * type with two slots gives "ring 1,ring 2". It is empty when the NPC has no Curios inventory.
     */
    static String layout(LorvifenNpcEntity npc) {
        return String.join(",", entries(npc).stream()
            .map(entry -> entry.name() + " " + (entry.index() + 1))
            .toList());
    }

    static Slot slot(LorvifenNpcEntity npc, Entry entry, int x, int y, BooleanSupplier active) {
        // The container ignores its slot argument and always acts on the entry's single slot in
        // the shared handler.
        Container container = new Container() {
            @Override
            public int getContainerSize() {
                return 1;
            }

            @Override
            public boolean isEmpty() {
                return getItem(0).isEmpty();
            }

            @Override
            public ItemStack getItem(int slot) {
                return entry.handler().getStackInSlot(entry.index());
            }

            @Override
            public ItemStack removeItem(int slot, int amount) {
                // The extraction is real (simulate false), and a change is reported only when
                // something was actually removed.
                ItemStack removed = entry.handler().extractItem(entry.index(), amount, false);
                if (!removed.isEmpty()) {
                    setChanged();
                }
                return removed;
            }

            // Empties the slot by writing EMPTY through setItem, which also reports the change.
            @Override
            public ItemStack removeItemNoUpdate(int slot) {
                ItemStack current = getItem(0);
                setItem(0, ItemStack.EMPTY);
                return current;
            }

            @Override
            public void setItem(int slot, ItemStack value) {
                entry.handler().setStackInSlot(entry.index(), value);
                setChanged();
            }

            @Override
            public void setChanged() {
                npc.inventoryChanged();
            }

            @Override
            public boolean stillValid(Player player) {
                return npc.isAlive();
            }

            @Override
            public void clearContent() {
                setItem(0, ItemStack.EMPTY);
            }
        };
        // When the supplier returns false the slot is hidden and refuses both placing and taking.
        return new Slot(container, 0, x, y) {
            @Override
            public boolean isActive() {
                return active.getAsBoolean();
            }

            @Override
            public int getMaxStackSize() {
                // Each curio slot holds at most one item.
                return 1;
            }

            @Override
            public boolean mayPlace(ItemStack stack) {
                return isActive() && entry.handler().isItemValid(entry.index(), stack);
            }

            @Override
            public boolean mayPickup(Player player) {
                // Taking is allowed when the slot is empty or when a simulated extraction of one
                // item succeeds, so items the handler would not release stay in place.
                return isActive() && (getItem().isEmpty() ||
                    !entry.handler().extractItem(entry.index(), 1, true).isEmpty());
            }
        };
    }
}
