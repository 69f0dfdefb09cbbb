/*
 * Draws up to five rows of nine slots that show saved items, lets the player pick a slot and dims
 * slots the predicate rejects. Availability, the current selection and the choice are all supplied
 * by the caller, so the grid keeps only positions and the decoded stacks. Each slot takes 20
 * pixels with a 2-pixel gap, and slot and render use the same layout.
 */
package net.lorvifen.npc.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.function.IntConsumer;
import java.util.function.IntPredicate;
import java.util.function.IntSupplier;

import net.lorvifen.npc.NpcNbt;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.TagParser;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

/** Inventory grid for choosing a slot; unavailable slots are dimmed. */
final class NpcDropInventoryGrid {
    private final int x;
    private final int y;
    private final int capacity;
    private final ItemStack[] items;
    private final IntPredicate available;
    private final IntSupplier selected;
    private final IntConsumer choose;

    NpcDropInventoryGrid(int x, int y, int capacity, JsonArray saved, IntPredicate available,
                         IntSupplier selected, IntConsumer choose) {
        this.x = x;
        this.y = y;
        this.capacity = capacity;
        this.available = available;
        this.selected = selected;
        this.choose = choose;
        // Stacks are decoded once here, so later changes to the saved JSON are not shown.
        items = new ItemStack[capacity];
        for (int slot = 0; slot < capacity; slot++) {
            items[slot] = stack(saved, slot);
        }
    }

    /**
     * Returns the first entry whose slot matches. A "stack" entry is parsed as SNBT; otherwise the
     * item id and count are used. A parse failure, a bad id or no matching entry gives an empty
     * stack.
     */
    static ItemStack stack(JsonArray saved, int slot) {
        for (JsonElement element : saved) {
            JsonObject object = element.getAsJsonObject();
            if (object.get("slot").getAsInt() != slot) {
                continue;
            }
            try {
                if (object.has("stack")) {
                    return NpcNbt.decode(Minecraft.getInstance().level.registryAccess(),
                        TagParser.parseCompoundFully(object.get("stack").getAsString()));
                }
                Identifier id = Identifier.tryParse(object.get("item").getAsString());
                return id == null ? ItemStack.EMPTY
                    : new ItemStack(BuiltInRegistries.ITEM.getValue(id), object.get("count").getAsInt());
            } catch (Exception ignored) {
                return ItemStack.EMPTY;
            }
        }
        return ItemStack.EMPTY;
    }

    private int slot(double mouseX, double mouseY) {
        // With a 22-pixel pitch, an offset of 47 falls in column 2 at 3 pixels in; an offset of 64
        // is 20 pixels into column 2, which is the gap, so the point misses.
        int column = (int) ((mouseX - x) / 22);
        int row = (int) ((mouseY - y) / 22);
        // The negative checks are needed because the int cast truncates toward zero, so -0.5 would
        // otherwise give column 0.
        if (mouseX < x || mouseY < y || column >= 9 || row > 4
            || mouseX - x - column * 22 >= 20 || mouseY - y - row * 22 >= 20) {
            return -1;
        }
        int slot = row * 9 + column;
        // Points past capacity in the last row return -1.
        return slot < capacity ? slot : -1;
    }

    /**
     * Any left click on a slot is consumed, even on a dimmed slot that is not chosen.
     */
    boolean click(double mouseX, double mouseY, int button) {
        int slot = slot(mouseX, mouseY);
        if (button != 0 || slot < 0) {
            return false;
        }
        if (available.test(slot)) {
            choose.accept(slot);
        }
        return true;
    }

    void render(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        for (int slot = 0; slot < capacity; slot++) {
            int sx = x + slot % 9 * 22, sy = y + slot / 9 * 22;
            // If the skin cannot draw a slot frame, a plain bordered box is drawn instead.
            if (!NpcSkin.drawClientItemSlot(g, sx, sy, 20, 20)) {
                g.fill(sx, sy, sx + 20, sy + 20, 0xFF58606A);
                g.fill(sx + 1, sy + 1, sx + 19, sy + 19, 0xFF171A20);
            }
            if (!items[slot].isEmpty()) {
                g.item(items[slot], sx + 2, sy + 2);
                g.itemDecorations(Minecraft.getInstance().font, items[slot], sx + 2, sy + 2);
            }
            // The dimming overlay is drawn after the item, so unavailable items show through it
            // faded.
            if (!available.test(slot)) {
                g.fill(sx + 1, sy + 1, sx + 19, sy + 19, 0xAA10161B);
            }
            if (slot == selected.getAsInt()) {
                g.outline(sx - 1, sy - 1, 22, 22, 0xFF52E3C1);
            }
        }
        int slot = slot(mouseX, mouseY);
        // The tooltip uses the same hit test as clicks, so gaps show no tooltip.
        if (slot >= 0 && !items[slot].isEmpty()) {
            NpcItemTooltip.schedule(g, items[slot], mouseX, mouseY);
        }
    }
}
