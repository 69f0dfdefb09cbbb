/*
 * Wraps a vanilla container at a position as a slot-indexed NpcContainerAccess.Access for the NPC.
 * Chests go through ChestBlock so a double chest acts as one, and other block entities or
 * block-provided containers are used directly. For sided containers the access exposes only the
 * slots for the top face when inserting or the bottom face otherwise, mapping access slot numbers
 * to real indices. Extraction rechecks preview before removing anything, so slots that preview
 * refuses also refuse extraction.
 */
package net.lorvifen.npc;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.Container;
import net.minecraft.world.WorldlyContainer;
import net.minecraft.world.WorldlyContainerHolder;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.state.BlockState;

final class NpcVanillaContainerAccess {
	static NpcContainerAccess.Access find(LorvifenNpcEntity npc, BlockPos pos) {
		return find(npc, pos, false);
	}

	/**
	 * Returns null when the position's chunk is not loaded, when for a chest any horizontal
	 * neighbour chunk is not loaded, or when no container is found.
	 */
	static NpcContainerAccess.Access find(LorvifenNpcEntity npc, BlockPos pos, boolean inserting) {
		Level level = npc.level();
		if (!level.hasChunkAt(pos)) {
			return null;
		}
		BlockState state = level.getBlockState(pos);
		Container container = null;
		if (state.getBlock() instanceof ChestBlock chest) {
			// A double chest reads its neighbour, so every horizontal neighbour chunk must be loaded.
			for (Direction direction : Direction.Plane.HORIZONTAL) {
				if (!level.hasChunkAt(pos.relative(direction))) {
					return null;
				}
			}
			// The true argument lets the chest be used even when something would normally block it
			// from opening.
			container = ChestBlock.getContainer(chest, state, level, pos, true);
		} else if (level.getBlockEntity(pos) instanceof Container stored) {
			container = stored;
		} else if (state.getBlock() instanceof WorldlyContainerHolder holder) {
			container = holder.getContainer(state, level, pos);
		}
		if (container == null) {
			return null;
		}
		Container storage = container;
		Direction face = inserting ? Direction.UP : Direction.DOWN;
		// A null slot table means access slots are the container's own indices.
		int[] slots = storage instanceof WorldlyContainer sided ? sided.getSlotsForFace(face) : null;
		return new NpcContainerAccess.Access() {
			private int index(int slot) {
				return slots == null ? slot : slots[slot];
			}

			@Override
			public int size() {
				// Capped at 8192 slots, which bounds how far a slot scan can run.
				return Math.min(8192, slots == null ? storage.getContainerSize() : slots.length);
			}

			@Override
			public ItemStack peek(int slot) {
				int i = index(slot);
				// Returns a copy, so callers cannot change the stored stack through it.
				return i >= 0 && i < storage.getContainerSize() ? storage.getItem(i).copy() : ItemStack.EMPTY;
			}

			@Override
			public ItemStack preview(int slot, int amount) {
				int index = index(slot);
				if (index < 0 || index >= storage.getContainerSize()) {
					return ItemStack.EMPTY;
				}
				ItemStack stack = storage.getItem(index);
				// Empty when the container or its bottom face refuses removal; otherwise a copy of
				// at most amount items, leaving the container unchanged.
				if (stack.isEmpty() || !storage.canTakeItem(npc.inventory(), index, stack)) {
					return ItemStack.EMPTY;
				}
				if (storage instanceof WorldlyContainer sided
						&& !sided.canTakeItemThroughFace(index, stack, Direction.DOWN)) {
					return ItemStack.EMPTY;
				}
				return stack.copyWithCount(Math.min(amount, stack.getCount()));
			}

			@Override
			public int insert(int slot, ItemStack offered) {
				int index = index(slot);
				if (index < 0 || index >= storage.getContainerSize() || !storage.canPlaceItem(index, offered)) {
					return 0;
				}
				if (storage instanceof WorldlyContainer sided && !sided.canPlaceItemThroughFace(index, offered, face)) {
					return 0;
				}
				ItemStack old = storage.getItem(index);
				if (!old.isEmpty() && !ItemStack.isSameItemSameComponents(old, offered)) {
					return 0;
				}
				// Places up to the smaller of the container's and the item's stack limit; 40
				// offered to a slot holding 50 with limit 64 places 14. Returns the count placed
				// but does not shrink offered.
				int limit = Math.min(storage.getMaxStackSize(), offered.getMaxStackSize());
				int count = Math.min(offered.getCount(), Math.max(0, limit - old.getCount()));
				if (count <= 0) {
					return 0;
				}
				if (old.isEmpty()) {
					storage.setItem(index, offered.copyWithCount(count));
				} else {
					old.grow(count);
				}
				storage.setChanged();
				return count;
			}

			@Override
			public ItemStack extract(int slot, int amount) {
				if (preview(slot, amount).isEmpty()) {
					return ItemStack.EMPTY;
				}
				// removeItem takes fewer than amount when the slot holds less.
				ItemStack stack = storage.removeItem(index(slot), amount);
				storage.setChanged();
				return stack;
			}
		};
	}
}
