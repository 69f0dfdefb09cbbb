/*
 * Classifies block states for tree work using the species table. A log is a log-tagged block with
 * a known leaf type, leaves count only when they match that trunk's leaf id, and dirt-tagged
 * blocks or mangrove roots count as ground.
 */
package net.lorvifen.npc;

import net.lorvifen.npc.core.NpcTreeSpecies;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.state.BlockState;

/** Predeclared tree semantics; leaf adjacency is never used to decide identity. */
public final class NpcTreeBlocks {
	private NpcTreeBlocks() {
	}

	public static boolean log(BlockState state) {
		return state.is(BlockTags.LOGS)
				&& !NpcTreeSpecies.leaves(BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString()).isEmpty();
	}

	/**
	 * True only for pillar blocks whose axis is Y.
	 */
	public static boolean vertical(BlockState state) {
		return state.hasProperty(RotatedPillarBlock.AXIS)
				&& state.getValue(RotatedPillarBlock.AXIS) == Direction.Axis.Y;
	}

	public static boolean ground(BlockState state) {
		return state.is(BlockTags.DIRT)
				|| state.is(Blocks.MANGROVE_ROOTS)
				|| state.is(Blocks.MUDDY_MANGROVE_ROOTS);
	}

	/**
	 * Leaf blocks are matched against the trunk's leaf id from the species table; a trunk with no
	 * leaf id matches no leaves.
	 */
	public static boolean leaf(BlockState state, Block trunk) {
		if (!(state.getBlock() instanceof LeavesBlock)) {
			return false;
		}
		String leaves = NpcTreeSpecies.leaves(BuiltInRegistries.BLOCK.getKey(trunk).toString());
		// Oak trunks also accept both azalea leaf kinds.
		if (leaves.equals("minecraft:oak_leaves")
				&& (state.is(Blocks.AZALEA_LEAVES) || state.is(Blocks.FLOWERING_AZALEA_LEAVES))) {
			return true;
		}
		return !leaves.isEmpty() && leaves.equals(BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString());
	}
}
