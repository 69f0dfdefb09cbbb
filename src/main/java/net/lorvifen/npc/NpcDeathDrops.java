/*
 * Configures the items an NPC drops on death. Each rule rolls its chance independently, then
 * either removes up to count items from an inventory slot or builds an item from the registry,
 * optionally from encoded stack data. Non-empty results are spawned at the NPC's location.
 */
package net.lorvifen.npc;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** 死亡時のドロップ設定。 */
public final class NpcDeathDrops {
	public enum Source { INVENTORY, ITEM }
	public static final class Rule { public String stack = ""; public Source source = Source.ITEM; public int slot = 0; public int count = 1; public String item = "minecraft:stone"; public double chance = 1.0; }
	public List<Rule> rules = new ArrayList<>();
	public void validate() { if (rules == null || rules.size() > 32) throw new IllegalArgumentException("drops");
		var slots = new HashSet<Integer>();
		// Chance must lie in 0..1, and INVENTORY rules must name distinct slots.
		for (var r : rules) if (r == null || r.stack == null || r.stack.length() > 16384 || r.source == null || r.slot < 0 || r.slot >= NpcSettings.MAX_INVENTORY_SLOTS
				|| r.count < 1 || r.count > 64 || !Double.isFinite(r.chance) || r.chance < 0 || r.chance > 1 || r.item == null || r.item.length() > 128
				|| Identifier.tryParse(r.item) == null || (r.source == Source.INVENTORY && !slots.add(r.slot))) throw new IllegalArgumentException("drop_rule");
	}
	public void drop(LorvifenNpcEntity npc) {
		// nextDouble is in [0, 1), so chance 1.0 always drops, 0 never does, and 0.25 drops when
		// the roll is below 0.25.
		for (var r : rules) { if (npc.getRandom().nextDouble() >= r.chance) continue; ItemStack stack;
			if (r.source == Source.INVENTORY) stack = npc.inventory().removeItem(r.slot, r.count);
			else { var id = Identifier.tryParse(r.item); if (!BuiltInRegistries.ITEM.containsKey(id)) continue; Item item = BuiltInRegistries.ITEM.getValue(id);
				// Count is capped at the stack limit: 64 of an item that stacks to 16 yields 16.
				if (r.stack.isBlank()) stack = new ItemStack(item, Math.min(r.count, item.getDefaultInstance().getMaxStackSize()));
				else { try { stack = NpcStackData.decode(r.stack, npc.level().registryAccess()); if (!BuiltInRegistries.ITEM.getKey(stack.getItem()).toString().equals(r.item)) stack = new ItemStack(item); stack.setCount(Math.min(r.count, stack.getMaxStackSize())); }
					catch (RuntimeException invalid) { LorvifenNpc.LOGGER.warn("Invalid imported drop", invalid); continue; } } }
			// An empty result, such as an empty inventory slot, spawns nothing.
			if (!stack.isEmpty()) npc.spawnAtLocation((ServerLevel)npc.level(), stack); }
	}
}
