/*
 * Lets an NPC lift a placed block, carry it as saved NBT data, and set it down at a chosen empty
 * spot. pickup checks the block and the route, records the block state, source, destination,
 * dimension, hand and any block entity data in one tag, then clears the source. Each tick walks
 * the NPC toward the destination and places the block once it is within 2.5 blocks. If the
 * destination becomes unusable, progress stalls or placement fails, it tries to put the block back
 * at the source; if that also fails, the cargo becomes an item that is handed to
 * NpcTransferTask.store or dropped.
 */
package net.lorvifen.npc;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.piston.MovingPistonBlock;
import net.minecraft.world.level.block.piston.PistonBaseBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.neoforged.neoforge.event.EventHooks;

public final class NpcBlockCargo {

	/**
	 * The whole carried block lives in this tag, and a "state" compound in it is what present()
	 * tests; an empty tag means nothing is carried. save and load copy it so no caller shares the
	 * live tag.
	 */
	private CompoundTag data = new CompoundTag();
	/**
	 * Ticks left until the next path request to the destination.
	 */
	private int delay;
	/**
	 * Ticks in a row without getting closer; past 200 the block is carried back.
	 */
	private int stuck;
	/**
	 * Closest squared distance to the destination so far; infinity makes the first reading always
	 * count as progress.
	 */
	private double lastDistance = Double.POSITIVE_INFINITY;

	public boolean present() {
		return NpcNbt.has(data, "state", 10);
	}

	public CompoundTag save() {
		return data.copy();
	}

	/**
	 * The counters are reset so a restored cargo starts a fresh approach.
	 */
	public void load(CompoundTag tag) {
		data = tag.copy();
		stuck = 0;
		delay = 0;
		lastDistance = Double.POSITIVE_INFINITY;
	}

	/**
	 * Rules out the block under the NPC's feet, fluids, blocks with a negative destroy speed,
	 * blocks with no item, beds, pistons, two-half blocks and halves of double chests, as well as
	 * spots outside range or in unloaded chunks.
	 */
	public static boolean movable(LorvifenNpcEntity npc, BlockPos pos) {
		if (!(npc.level() instanceof ServerLevel level)
				|| !level.hasChunkAt(pos)
				|| !NpcActionRange.allows(npc, pos)
				|| pos.equals(npc.blockPosition().below())) {
			return false;
		}
		var s = level.getBlockState(pos);
		return !s.isAir()
				&& s.getFluidState().isEmpty()
				&& s.getDestroySpeed(level, pos) >= 0
				&& s.getBlock().asItem() != Items.AIR
				&& !(s.getBlock() instanceof BedBlock)
				&& !(s.getBlock() instanceof PistonBaseBlock)
				&& !(s.getBlock() instanceof MovingPistonBlock)
				&& !s.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF)
				&& (!s.hasProperty(BlockStateProperties.CHEST_TYPE)
				|| s.getValue(BlockStateProperties.CHEST_TYPE) == ChestType.SINGLE)
				&& EventHooks.canEntityGrief(level, npc);
	}

	public static boolean pickup(
			LorvifenNpcEntity npc, BlockPos source, BlockPos destination,
			NpcTransferSettings.Hand hand) {
		var cargo = npc.blockCargo();
		if (cargo.present()
				|| source.equals(destination)
				|| !movable(npc, source)
				|| !NpcActionRange.route(npc, source, destination)
				|| !(npc.level() instanceof ServerLevel level)
				|| !level.hasChunkAt(destination)
				|| !level.getBlockState(destination).isAir()) {
			return false;
		}
		var state = level.getBlockState(source);
		// The destination is checked first, so a block that could not stand there is never lifted.
		if (!state.canSurvive(level, destination)) {
			return false;
		}
		var saved = new CompoundTag();
		saved.put("state", NbtUtils.writeBlockState(state));
		saved.putLong("source", source.asLong());
		saved.putLong("destination", destination.asLong());
		saved.putString("dimension", level.dimension().identifier().toString());
		saved.putString("hand", hand.name());
		var be = level.getBlockEntity(source);
		if (be != null) {
			saved.put("entity", be.saveWithFullMetadata(level.registryAccess()));
		}
		cargo.data = saved;
		cargo.stuck = 0;
		cargo.delay = 0;
		cargo.lastDistance = Double.POSITIVE_INFINITY;
		// The block entity is removed before the block is cleared; its full data is already in
		// saved and is put back if clearing fails.
		level.removeBlockEntity(source);
		// Roll back the cargo if the source block could not be cleared
		if (!level.setBlock(source, Blocks.AIR.defaultBlockState(), 3)) {
			cargo.data = new CompoundTag();
			if (be != null) level.setBlockEntity(be);
			return false;
		}
		npc.inventoryChanged();
		return true;
	}

	private BlockState state(LorvifenNpcEntity npc) {
		return NbtUtils.readBlockState(
				npc.level().holderLookup(Registries.BLOCK),
				data.getCompoundOrEmpty("state"));
	}

	public ItemStack display(LorvifenNpcEntity npc) {
		return present()
				? new ItemStack(state(npc).getBlock().asItem())
				: ItemStack.EMPTY;
	}

	/**
	 * A missing or unknown name makes valueOf throw, so MAIN is the fallback.
	 */
	public NpcTransferSettings.Hand hand() {
		try {
			return NpcTransferSettings.Hand.valueOf(data.getStringOr("hand", ""));
		} catch (RuntimeException ignored) {
			return NpcTransferSettings.Hand.MAIN;
		}
	}

	public void tick(LorvifenNpcEntity npc) {
		if (!present() || !(npc.level() instanceof ServerLevel level)) return;
		npc.activity("carry");
		// A missing destination reads as 0, which decodes to the origin.
		var pos = BlockPos.of(data.getLongOr("destination", 0));
		// Cargo carried into another dimension cannot be placed here, so it becomes an item.
		if (!level.dimension().identifier().toString().equals(
				data.getStringOr("dimension", ""))) {
			release(npc);
			return;
		}
		if (!NpcActionRange.allows(npc, pos)
				|| !level.hasChunkAt(pos) || !level.getBlockState(pos).isAir()) {
			returnToSource(npc);
			return;
		}
		// 6.25 is 2.5 squared, so the NPC keeps walking while it is more than 2.5 blocks from the
		// destination centre.
		if (npc.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) > 6.25) {
			if (--delay <= 0) {
				delay = 20;
				NpcActionRange.navigate(npc, pos, 0.8);
				delay = NpcActionRange.retryTicks(npc, delay);
			}
			// Give up and carry the block back when no progress is made for too long
			var distance = npc.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);
			// Progress must cut the squared distance by more than 0.04; for example, from 16.0 a
			// reading of 15.97 counts as no progress, while 15.9 resets stuck.
			if (distance < lastDistance - 0.04) {
				stuck = 0;
				lastDistance = distance;
			} else if (!NpcActionRange.deferred(npc) && ++stuck > 200) {
				returnToSource(npc);
			}
			return;
		}
		npc.getNavigation().stop();
		if (place(npc, pos)) {
			data = new CompoundTag();
			npc.inventoryChanged();
			npc.activity("");
		} else {
			returnToSource(npc);
		}
	}

	/**
	 * The block is set with flag 2, block entity data is loaded into the new entity, and
	 * neighbours are updated only after that succeeds. A missing entity or a load failure turns
	 * the spot back to air.
	 */
	private boolean place(LorvifenNpcEntity npc, BlockPos pos) {
		var level = (ServerLevel) npc.level();
		if (!level.hasChunkAt(pos) || !level.getWorldBorder().isWithinBounds(pos)
				|| level.isOutsideBuildHeight(pos) || !level.getBlockState(pos).isAir()
				|| !EventHooks.canEntityGrief(level, npc)) return false;
		var state = state(npc);
		if (!state.canSurvive(level, pos)
				|| !level.isUnobstructed(state, pos, CollisionContext.empty())
				|| !level.setBlock(pos, state, 2)) return false;
		if (NpcNbt.has(data, "entity", 10)) {
			var entity = level.getBlockEntity(pos);
			if (entity == null) {
				level.removeBlockEntity(pos);
				level.setBlock(pos, Blocks.AIR.defaultBlockState(), 2);
				return false;
			}
			var tag = data.getCompoundOrEmpty("entity").copy();
			// The saved position fields are replaced so the loaded data points at the new spot,
			// not the source.
			tag.putInt("x", pos.getX());
			tag.putInt("y", pos.getY());
			tag.putInt("z", pos.getZ());
			try {
				entity.loadWithComponents(NpcNbt.input(tag, level.registryAccess()));
				entity.setChanged();
			} catch (RuntimeException failure) {
				level.removeBlockEntity(pos);
				level.setBlock(pos, Blocks.AIR.defaultBlockState(), 2);
				return false;
			}
		}
		level.sendBlockUpdated(pos, state, state, 3);
		level.updateNeighborsAt(pos, state.getBlock());
		return true;
	}

	/**
	 * Wraps the tag under NpcNbt.ROOT so BlockItem.setBlockEntityData can read it.
	 */
	private static TagValueOutput blockOutput(CompoundTag tag, LorvifenNpcEntity npc) {
		var out = NpcNbt.output(npc.registryAccess());
		out.store(NpcNbt.ROOT, tag);
		return out;
	}

	/**
	 * The source is tried only in the saved dimension; any failure falls through to release.
	 */
	private void returnToSource(LorvifenNpcEntity npc) {
		var source = BlockPos.of(data.getLongOr("source", 0));
		if (npc.level().dimension().identifier().toString().equals(
				data.getStringOr("dimension", ""))
				&& place(npc, source)) {
			data = new CompoundTag();
			npc.inventoryChanged();
			npc.getNavigation().stop();
		} else {
			release(npc);
		}
	}

	public void drop(LorvifenNpcEntity npc) {
		release(npc, false);
	}

	public void release(LorvifenNpcEntity npc) {
		release(npc, true);
	}

	/**
	 * Builds the item from the carried state and attaches block entity data when the saved "id"
	 * names a registered type. With store set, the stack is first handed to NpcTransferTask.store,
	 * and whatever stack is still non-empty is dropped at the NPC; the cargo is cleared in every
	 * case.
	 */
	private void release(LorvifenNpcEntity npc, boolean store) {
		if (!present()) return;
		var stack = display(npc);
		if (NpcNbt.has(data, "entity", 10)) {
			var tag = data.getCompoundOrEmpty("entity").copy();
			var type = BuiltInRegistries.BLOCK_ENTITY_TYPE.getValue(
					Identifier.tryParse(tag.getStringOr("id", "")));
			if (type != null) {
				BlockItem.setBlockEntityData(stack, type, blockOutput(tag, npc));
			}
		}
		if (store) NpcTransferTask.store(npc, stack);
		if (!stack.isEmpty()) npc.spawnAtLocation((ServerLevel) npc.level(), stack);
		data = new CompoundTag();
		npc.inventoryChanged();
		npc.getNavigation().stop();
	}

}
