/*
 * Decides whether an item stack or block state passes a configurable filter. ALL accepts anything
 * that is not empty or air. INCLUDE accepts only matches, and EXCLUDE accepts only non-matches.
 * Entries are registry ids, or tag ids prefixed with '#'. They are compiled lazily into tokens,
 * which are rebuilt whenever the hash of ids changes, and both accepts methods share that cache.
 */
package net.lorvifen.npc;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public final class NpcActionFilter {
	public enum Mode { ALL, INCLUDE, EXCLUDE }

	public Mode mode = Mode.ALL;
	public List<String> ids = new ArrayList<>();
	/**
	 * Transient cache of parsed ids, so the raw strings are not parsed again on every check.
	 */
	private transient List<Token> compiled;
	private transient int signature;

	private record Token(Identifier id, boolean tag, TagKey<Item> item, TagKey<Block> block) {}

	private List<Token> tokens() {
		// The hash of the list acts as the change signature. Editing ids changes it, which
		// triggers a rebuild on the next check.
		int hash = ids.hashCode();
		if (compiled == null || signature != hash) {
			ArrayList<Token> result = new ArrayList<>();
			for (String raw : ids) {
				boolean tag = raw.startsWith("#");
				// For example, '#minecraft:logs' becomes a tag token for minecraft:logs. Entries
				// that fail to parse are dropped without an error.
				Identifier id = Identifier.tryParse(tag ? raw.substring(1) : raw);
				// Both an item tag key and a block tag key are built from the same id, so a single
				// token works for either accepts method.
				if (id != null) result.add(new Token(id, tag, TagKey.create(Registries.ITEM, id), TagKey.create(Registries.BLOCK, id)));
			}
			compiled = result;
			signature = hash;
		}
		return compiled;
	}

	public void validate() {
		// Allows at most 1024 entries, each at most 128 characters long and parseable once any
		// leading '#' is removed.
		if (mode == null || ids == null || ids.size() > 1024) throw new IllegalArgumentException("action_filter");
		for (String id : ids) {
			if (id == null || id.length() > 128 || Identifier.tryParse(id.startsWith("#") ? id.substring(1) : id) == null) {
				throw new IllegalArgumentException("action_filter_id");
			}
		}
		// Clearing the cache forces a full recompile, so the tokens reflect the ids that were just
		// validated.
		compiled = null;
		tokens();
	}

	public boolean accepts(ItemStack stack) {
		// Empty stacks are rejected in every mode, including ALL.
		if (stack.isEmpty()) return false;
		if (mode == Mode.ALL) return true;
		boolean match = false;
		for (Token token : tokens()) {
			// Tag tokens test tag membership, while plain tokens compare the item's registry key
			// for equality.
			if (token.tag() ? stack.is(token.item()) : BuiltInRegistries.ITEM.getKey(stack.getItem()).equals(token.id())) {
				match = true;
				break;
			}
		}
		// Example: EXCLUDE with ["#minecraft:logs"] rejects an oak log, which matches, and accepts
		// stone, which does not.
		return mode == Mode.ALL || (mode == Mode.INCLUDE && match) || mode == Mode.EXCLUDE && !match;
	}

	public boolean accepts(BlockState state) {
		// Air is rejected in every mode, including ALL.
		if (state.isAir()) return false;
		if (mode == Mode.ALL) return true;
		boolean match = false;
		for (Token token : tokens()) {
			if (token.tag() ? state.is(token.block()) : BuiltInRegistries.BLOCK.getKey(state.getBlock()).equals(token.id())) {
				match = true;
				break;
			}
		}
		return mode == Mode.ALL || (mode == Mode.INCLUDE && match) || mode == Mode.EXCLUDE && !match;
	}
}
