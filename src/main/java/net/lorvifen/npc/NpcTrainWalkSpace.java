/*
 * Takes a bounded snapshot of block collision boxes and entity boxes around a region for the train
 * walk checks, and only on the server thread. read pads the region by one block on each side and
 * refuses regions over 32 cells per axis or 1024 cells in all. Blocks are read only from chunks
 * that are already loaded, through LoadedBlocks. Hazards and fluids are flagged inside the region,
 * and collidable entities are collected. A blown budget, an unloaded or out-of-world block, a
 * block-entity lookup, a tick change or any exception marks the snapshot unknown.
 */
package net.lorvifen.npc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.lorvifen.npc.core.NpcTrainWalkGeometry;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.CollisionContext;

public final class NpcTrainWalkSpace {
	/**
	 * Cell limit after padding. For a region from x 10.2 to 10.8, y 64 to 65.8 and z 10.2 to 10.8,
	 * the padded span is 3 by 4 by 3, which is 36 cells.
	 */
	public static final int MAX_CELLS = 32 * 32;
	/**
	 * Block reads per snapshot, including reads that collision shape lookups make through the
	 * view. Going over throws, and the catch turns that into an unknown snapshot.
	 */
	public static final int MAX_READS = 8192;
	public static final int MAX_SHAPES = 4096;
	/**
	 * The entity query asks for one more than this limit, so an overflow can be detected.
	 */
	public static final int MAX_ACTORS = 64;

	/**
	 * Caches per class whether the class or any superclass has one of two contraption base class
	 * names. Matching by name means neither class has to be loadable.
	 */
	private static final ClassValue<Boolean> CONTRAPTIONS = new ClassValue<>() {
		@Override
		protected Boolean computeValue(Class<?> type) {
			for (Class<?> parent = type; parent != null; parent = parent.getSuperclass())
				if (parent.getName().equals("com.simibubi.create.content.contraptions.AbstractContraptionEntity")
					|| parent.getName().equals("com.zurrtum.create.content.contraptions.AbstractContraptionEntity"))
					return true;
			return false;
		}
	};

	/**
	 * Living, collidable or contraption entities that are still alive count as blocking.
	 */
	static boolean blocksMaterialization(Entity entity, Entity returning) {
		return entity.isAlive() && (entity instanceof LivingEntity
			|| entity.canBeCollidedWith(returning)
			|| CONTRAPTIONS.get(entity.getClass()));
	}

	/**
	 * True when any blocking entity other than the returning one overlaps the returning entity's
	 * box.
	 */
	static boolean materializationBlocked(ServerLevel level, Entity returning) {
		return !level.getEntities(returning, returning.getBoundingBox(),
			entity -> blocksMaterialization(entity, returning)).isEmpty();
	}

	public record Snapshot(
		long tick,
		List<NpcTrainWalkGeometry.Box> blocks,
		List<NpcTrainWalkGeometry.Box> actors,
		boolean unknown,
		boolean hazardous
	) {
	}

	private NpcTrainWalkSpace() {
	}

	private static Snapshot unknown(long tick) {
		return new Snapshot(tick, List.of(), List.of(), true, false);
	}

	public static Snapshot read(LorvifenNpcEntity npc, NpcTrainWalkGeometry.Box region, Entity carrier) {
		// A non-server level or a call off the server thread gives an unknown snapshot with tick
		// -1.
		if (!(npc.level() instanceof ServerLevel level) || !level.getServer().isSameThread()) return unknown(-1L);
		return read(level, npc, region, carrier);
	}

	static Snapshot read(ServerLevel level, LorvifenNpcEntity npc, NpcTrainWalkGeometry.Box region, Entity carrier) {
		if (level == null || !level.getServer().isSameThread()) return unknown(-1L);
		long tick = level.getGameTime();
		try {
			int minX = (int) Math.floor(region.minX()) - 1;
			int maxX = (int) Math.floor(region.maxX()) + 1;
			int minY = (int) Math.floor(region.minY()) - 1;
			int maxY = (int) Math.floor(region.maxY()) + 1;
			int minZ = (int) Math.floor(region.minZ()) - 1;
			int maxZ = (int) Math.floor(region.maxZ()) + 1;
			// Spans are computed as long so extreme coordinates cannot overflow int before the
			// limits are checked.
			long dx = (long) maxX - minX + 1L;
			long dy = (long) maxY - minY + 1L;
			long dz = (long) maxZ - minZ + 1L;
			if (dx < 1L || dy < 1L || dz < 1L || dx > 32L || dy > 32L || dz > 32L
				|| dx * dy * dz > MAX_CELLS) return unknown(tick);
			LoadedBlocks view = new LoadedBlocks(level);
			ArrayList<NpcTrainWalkGeometry.Box> boxes = new ArrayList<>();
			boolean hazardous = false;
			CollisionContext context = npc == null ? CollisionContext.empty() : CollisionContext.of(npc);
			for (int x = minX; x <= maxX; x += 1)
				for (int y = minY; y <= maxY; y += 1)
					for (int z = minZ; z <= maxZ; z += 1) {
						BlockPos pos = new BlockPos(x, y, z);
						BlockState state = view.getBlockState(pos);
						// Only cells inside the region are tested for hazards. Because of y + 1 >=
						// minY, the cell directly under the feet is included: for minY 64.0, cell
						// 63 counts.
						if (x + 1 > region.minX() + 1.0e-7D && x < region.maxX() - 1.0e-7D
							&& z + 1 > region.minZ() + 1.0e-7D && z < region.maxZ() - 1.0e-7D
							&& y + 1 >= region.minY() - 1.0e-7D && y < region.maxY() + 1.0e-7D)
							hazardous |= hazard(state) || !state.getFluidState().isEmpty();
						// Collision shapes are cell-relative, so each one is offset by the cell
						// coordinates to give world boxes.
						for (AABB shape : state.getCollisionShape(view, pos, context).toAabbs()) {
							if (boxes.size() >= MAX_SHAPES) return unknown(tick);
							boxes.add(new NpcTrainWalkGeometry.Box(
								shape.minX + x, shape.minY + y, shape.minZ + z,
								shape.maxX + x, shape.maxY + y, shape.maxZ + z));
						}
					}
			ArrayList<Entity> rows = new ArrayList<>();
			AABB bounds = new AABB(region.minX(), region.minY(), region.minZ(), region.maxX(), region.maxY(),
				region.maxZ());
			level.getEntities(EntityTypeTest.forClass(Entity.class), bounds,
				entity -> entity != npc && entity != carrier && !entity.isRemoved(), rows, MAX_ACTORS + 1);
			if (rows.size() > MAX_ACTORS) return unknown(tick);
			ArrayList<NpcTrainWalkGeometry.Box> actors = new ArrayList<>(rows.size());
			for (Entity entity : rows) {
				// Entities that are not living, not collidable by the NPC and not contraptions are
				// skipped.
				if (!(entity instanceof LivingEntity) && !entity.canBeCollidedWith(npc)
					&& !CONTRAPTIONS.get(entity.getClass())) continue;
				AABB box = entity.getBoundingBox();
				actors.add(new NpcTrainWalkGeometry.Box(box.minX, box.minY, box.minZ, box.maxX, box.maxY, box.maxZ));
			}
			// If the game time moved while reading, the snapshot mixes ticks and is marked
			// unknown.
			return new Snapshot(tick, List.copyOf(boxes), List.copyOf(actors),
				view.unknown || tick != level.getGameTime(), hazardous);
		} catch (RuntimeException | LinkageError failure) {
			return unknown(tick);
		}
	}

	private static boolean hazard(BlockState state) {
		return state.is(Blocks.FIRE) || state.is(Blocks.SOUL_FIRE) || state.is(Blocks.LAVA)
			|| state.is(Blocks.CACTUS) || state.is(Blocks.MAGMA_BLOCK)
			|| state.is(Blocks.CAMPFIRE) || state.is(Blocks.SOUL_CAMPFIRE)
			|| state.is(Blocks.SWEET_BERRY_BUSH) || state.is(Blocks.POWDER_SNOW)
			|| state.is(Blocks.WITHER_ROSE);
	}

	/**
	 * A BlockGetter that never loads chunks. It caches chunks per key, counts reads against
	 * MAX_READS, and sets unknown instead of guessing a block.
	 */
	private static final class LoadedBlocks implements BlockGetter {
		final ServerLevel level;
		final Map<Long, LevelChunk> chunks = new HashMap<>();
		int reads;
		boolean unknown;

		LoadedBlocks(ServerLevel level) {
			this.level = level;
		}

		@Override
		public BlockState getBlockState(BlockPos point) {
			if (++reads > MAX_READS) throw new IllegalArgumentException("train_walk_world_read_budget");
			if (level.isOutsideBuildHeight(point) || !level.getWorldBorder().isWithinBounds(point)) {
				unknown = true;
				return Blocks.AIR.defaultBlockState();
			}
			int x = point.getX() >> 4;
			int z = point.getZ() >> 4;
			// Chunk x goes in the high 32 bits and chunk z, masked, in the low 32 bits, so
			// negative z does not clash with x.
			long key = ((long) x << 32) ^ (z & 0xffffffffL);
			LevelChunk chunk = chunks.get(key);
			if (chunk == null) {
				chunk = level.getChunkSource().getChunkNow(x, z);
				if (chunk == null) {
					unknown = true;
					return Blocks.AIR.defaultBlockState();
				}
				chunks.put(key, chunk);
			}
			return chunk.getBlockState(point);
		}

		@Override
		public BlockEntity getBlockEntity(BlockPos point) {
			// No block entity is ever returned; asking at a position that has one marks the
			// snapshot unknown.
			if (getBlockState(point).hasBlockEntity()) unknown = true;
			return null;
		}

		@Override
		public FluidState getFluidState(BlockPos point) {
			return getBlockState(point).getFluidState();
		}

		@Override
		public int getHeight() {
			return level.getHeight();
		}

		@Override
		public int getMinY() {
			return level.getMinY();
		}
	}
}
