/*
 * Plans and applies NPC job inventory changes in two steps. A plan method copies the NPC's active
 * storage slots, removes one input item (a crop's seed or a glass bottle) and fits every drop into
 * the copy, returning null when either fails; commit then writes an accepted plan back. Because
 * planning works only on copies, a rejected plan leaves the real inventory untouched.
 */
package net.lorvifen.npc;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;

final class NpcJobInventory {
	static boolean seed(ItemStack stack, Block crop) {
		// A seed is any block item whose block is the given crop, e.g. wheat seeds for the wheat
		// crop block.
		return !stack.isEmpty() && stack.getItem() instanceof BlockItem item && item.getBlock() == crop;
	}

	static int seeds(LorvifenNpcEntity npc, Block crop) {
		int n = 0;
		// Counts only the slots within the NPC's current size.
		for (int i = 0; i < npc.inventorySlots(); i++)
			if (seed(npc.inventory().getItem(i), crop)) n += npc.inventory().getItem(i).getCount();
		return n;
	}

	/** Plans the inventory after consuming one seed of the crop (if given) and placing
	 * every drop; returns null if either is impossible. */
	static List<ItemStack> plan(LorvifenNpcEntity npc, List<ItemStack> drops, Block seedCrop) {
		List<ItemStack> items = new ArrayList<>();
		for (int i = 0; i < npc.inventorySlots(); i++) items.add(npc.inventory().getItem(i).copy());
		List<ItemStack> output = new ArrayList<>();
		for (ItemStack stack : drops) output.add(stack.copy());
		if (seedCrop != null) {
			boolean consumed = false;
			// The seed comes from the inventory copy first and only then from the drops, so a
			// harvest that drops seeds can replant with none in stock.
			for (List<ItemStack> group : List.of(items, output)) {
				for (ItemStack stack : group)
					if (seed(stack, seedCrop)) { stack.shrink(1); consumed = true; break; }
				if (consumed) break;
			}
			if (!consumed) return null;
		}
		// Pass 0 tops up matching stacks to min(64, max stack size); pass 1 puts the rest in empty
		// slots. E.g. 10 wheat onto a stack of 60 adds 4 there, and the other 6 fill the first
		// empty slot.
		for (ItemStack drop : output) {
			for (int pass = 0; pass < 2 && !drop.isEmpty(); pass++)
				for (int i = 0; i < items.size() && !drop.isEmpty(); i++) {
					ItemStack old = items.get(i);
					if (pass == 0 && !old.isEmpty() && ItemStack.isSameItemSameComponents(old, drop)) {
						int n = Math.min(drop.getCount(), Math.max(0, Math.min(64, old.getMaxStackSize()) - old.getCount()));
						old.grow(n); drop.shrink(n);
					} else if (pass == 1 && old.isEmpty()) items.set(i, drop.split(Math.min(drop.getCount(), Math.min(64, drop.getMaxStackSize()))));
				}
			// Any leftover means the drops do not fit, so the whole plan is rejected.
			if (!drop.isEmpty()) return null;
		}
		return items;
	}

	/** Like {@code plan(...)} with a seed, but consumes a glass bottle from
	 * {@code inputSlot}; {@code inputSlot < 0} consumes nothing. */
	static List<ItemStack> plan(LorvifenNpcEntity npc, List<ItemStack> drops, int inputSlot) {
		List<ItemStack> items = new ArrayList<>();
		for (int i = 0; i < npc.inventorySlots(); i++) items.add(npc.inventory().getItem(i).copy());
		if (inputSlot >= 0) {
			// An index beyond the active slots or a slot without a glass bottle rejects the plan.
			if (inputSlot >= items.size() || !items.get(inputSlot).is(Items.GLASS_BOTTLE)) return null;
			items.get(inputSlot).shrink(1);
		}
		for (ItemStack value : drops) {
			ItemStack drop = value.copy();
			// Same two-pass placement as the seed variant.
			for (int pass = 0; pass < 2 && !drop.isEmpty(); pass++)
				for (int i = 0; i < items.size() && !drop.isEmpty(); i++) {
					ItemStack old = items.get(i);
					if (pass == 0 && !old.isEmpty() && ItemStack.isSameItemSameComponents(old, drop)) {
						int n = Math.min(drop.getCount(), Math.max(0, Math.min(64, old.getMaxStackSize()) - old.getCount()));
						old.grow(n); drop.shrink(n);
					} else if (pass == 1 && old.isEmpty()) items.set(i, drop.split(Math.min(drop.getCount(), Math.min(64, drop.getMaxStackSize()))));
				}
			if (!drop.isEmpty()) return null;
		}
		return items;
	}

	static void commit(LorvifenNpcEntity npc, List<ItemStack> items) {
		// Writes plan entry i to inventory slot i, so the list must come from a plan over the same
		// inventory size.
		for (int i = 0; i < items.size(); i++) npc.inventory().setItem(i, items.get(i));
		npc.inventoryChanged();
	}
}
