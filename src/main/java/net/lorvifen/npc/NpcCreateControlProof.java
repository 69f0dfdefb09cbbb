/*
 * Computes the sensor value that conditional control acts on, returning NaN whenever it cannot be
 * proven from blocks the NPC may reach. An unrestricted NPC reads through the factory access layer
 * directly; a restricted one needs the sensor inside its world-access domain with the broker
 * ready, and only already-loaded chunks are inspected.
 */
package net.lorvifen.npc;

import net.lorvifen.npc.compat.NpcCreateKinetics;
import net.lorvifen.npc.core.NpcCreateFactorySettings;
import net.lorvifen.npc.core.NpcCreateJobSettings;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.entity.BarrelBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.level.chunk.LevelChunk;

final class NpcCreateControlProof {
	/**
	 * True when the NPC works under background permission and its location is not watched; such
	 * NPCs get the stricter checks in reading.
	 */
	static boolean bounded(LorvifenNpcEntity npc) {
		return npc.backgroundPermission() && npc.level() instanceof ServerLevel level
				&& !NpcBackgroundDefinition.watched(level, NpcActorAuthorityService.location(npc));
	}

	static double reading(LorvifenNpcEntity npc, NpcDayCycle.Entry entry) {
		ServerLevel level = (ServerLevel) npc.level();
		NpcCreateFactorySettings policy = entry.createJob.factory;
		NpcCreateJobSettings.Point point = policy.sensor;
		BlockPos at = new BlockPos(point.x, point.y, point.z);
		if (!bounded(npc)) {
			return NpcCreateFactoryAccess.reading(level, at, policy, npc);
		}
		var domain = NpcWorldAccessBroker.domain(npc.level().getServer(), npc.getUUID());
		if (domain == null || !domain.contains(at) || !NpcWorldAccessBroker.ready(npc.level().getServer(), npc.getUUID())) {
			return Double.NaN;
		}
		// getChunkNow returns only a loaded chunk, so reading never loads terrain; floorDiv by 16
		// gives chunk coordinates, e.g. x = -1 is chunk -1.
		LevelChunk chunk = level.getChunkSource().getChunkNow(Math.floorDiv(at.getX(), 16), Math.floorDiv(at.getZ(), 16));
		if (chunk == null) {
			return Double.NaN;
		}
		BlockEntity entity = chunk.getBlockEntity(at);
		BlockState block = chunk.getBlockState(at);
		if (policy.sensorKind.equals("ITEMS")) {
			// Only a barrel or a single chest is counted; a double chest or any other block gives
			// NaN.
			if (!(entity instanceof BarrelBlockEntity)
					&& !(entity instanceof ChestBlockEntity
							&& block.hasProperty(ChestBlock.TYPE)
							&& block.getValue(ChestBlock.TYPE) == ChestType.SINGLE)) {
				return Double.NaN;
			}
			net.minecraft.world.Container inventory = (net.minecraft.world.Container) entity;
			// Containers over 128 slots are refused, and each slot spends search budget, so an
			// exhausted budget aborts with NaN.
			if (inventory.getContainerSize() > 128) {
				return Double.NaN;
			}
			int count = 0;
			for (int i = 0; i < inventory.getContainerSize(); i++) {
				if (!NpcActionBudget.search(level, npc.getId())) {
					return Double.NaN;
				}
				net.minecraft.world.item.ItemStack stack = inventory.getItem(i);
				// Stacks are matched by their item registry id string against the configured item
				// and their counts summed.
				if (!stack.isEmpty() && net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(stack.getItem())
						.toString().equals(policy.sensorItem)) {
					count += stack.getCount();
				}
			}
			return count;
		}
		if (policy.sensorKind.equals("REDSTONE")) {
			// Every face neighbour must be in the domain, loaded, and air, stone, a redstone
			// block, a lever or a stone or oak button; only then is the strongest neighbour signal
			// read.
			for (net.minecraft.core.Direction face : net.minecraft.core.Direction.values()) {
				BlockPos next = at.relative(face);
				if (!domain.contains(next)) {
					return Double.NaN;
				}
				LevelChunk adjacent = level.getChunkSource()
						.getChunkNow(Math.floorDiv(next.getX(), 16), Math.floorDiv(next.getZ(), 16));
				if (adjacent == null) {
					return Double.NaN;
				}
				BlockState state = adjacent.getBlockState(next);
				net.minecraft.world.level.block.Block type = state.getBlock();
				if (!state.isAir() && type != Blocks.STONE && type != Blocks.REDSTONE_BLOCK && type != Blocks.LEVER
						&& type != Blocks.STONE_BUTTON && type != Blocks.OAK_BUTTON) {
					return Double.NaN;
				}
				// Stone conducts, so its own neighbours must also be inside the domain and loaded.
				if (type == Blocks.STONE) {
					for (net.minecraft.core.Direction side : net.minecraft.core.Direction.values()) {
						BlockPos beyond = next.relative(side);
						if (!domain.contains(beyond) || level.getChunkSource()
								.getChunkNow(Math.floorDiv(beyond.getX(), 16), Math.floorDiv(beyond.getZ(), 16)) == null) {
							return Double.NaN;
						}
					}
				}
			}
			return level.getBestNeighborSignal(at);
		}
		if (policy.sensorKind.equals("SPEED") || policy.sensorKind.equals("OVERSTRESS")) {
			// Kinetic readings need a device at the sensor that the kinetic proof allows.
			var sample = NpcCreateKinetics.sample(level, at, 0.0f);
			return sample == null || !NpcCreateKineticProof.allows(npc, sample) ? Double.NaN
					: NpcCreateFactoryAccess.reading(level, at, policy, npc);
		}
		return Double.NaN;
	}

	private NpcCreateControlProof() {}
}
