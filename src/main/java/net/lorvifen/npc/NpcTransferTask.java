/*
 * Drives an NPC through repeated trips to a container or block inside a schedule entry's area.
 * Each tick it either walks toward the current target or, once within 2.5 blocks, pulls items from
 * a container slot by slot or picks up a block to carry. The target comes from an incremental
 * search under a shared budget. For container work that search walks each chunk's block-entity
 * positions; for block moving it walks a cube of positions. Positions that failed or whose scan
 * has ended are paused in a time-stamped skip map. Cursors, the batch tally and the cached
 * container access persist across ticks and are cleared when the entry changes, the target drops
 * out of range, or the container block changes. Tracked extraction goes through a permit step that
 * may hold the loop, reserve items and report completion or failure.
 */
package net.lorvifen.npc;

import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.lorvifen.npc.core.NpcAiLimits;
import net.lorvifen.npc.core.NpcWorkPolicy;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.chunk.LevelChunk;

/** Real chest-to-inventory loop. It never teleports items: the NPC walks to the container for every batch. */
public final class NpcTransferTask {
	/**
	 * Positions paused from search, each mapped to the game time at which it becomes eligible
	 * again; pruned and capped in skip.
	 */
	private final Map<BlockPos, Long> skipped = new HashMap<>();
	/**
	 * Center the current search cursors were set up for; a different center restarts the scan.
	 */
	private BlockPos searchCenter;
	private BlockPos target;
	/**
	 * Entry seen on the last tick, compared by identity, so a different entry object resets all
	 * progress.
	 */
	private NpcDayCycle.Entry previous;
	/**
	 * Index into the grid of chunks around the center; wraps to 0 after the last chunk.
	 */
	private int chunkCursor;
	/**
	 * Index into the cube of positions scanned for block moving, wrapping modulo its volume.
	 */
	private int blockCursor;
	/**
	 * Next container slot to examine within access; reaching access.size() ends the visit.
	 */
	private int slotCursor;
	/**
	 * Cached container view; the block entity and block it was built from are kept alongside it to
	 * detect a replaced container.
	 */
	private NpcContainerAccess.Access access;
	private Object sourceEntity;
	private Block sourceBlock;
	/**
	 * Iterator over the current chunk's block-entity positions; set to null whenever the chunk is
	 * unloaded, replaced or exhausted.
	 */
	private Iterator<BlockPos> positions;
	private LevelChunk chunk;
	/**
	 * Ticks to idle before doing anything; set after failures, finished visits and empty scans.
	 */
	private int cooldown;
	private int pathDelay;
	/**
	 * Consecutive walking ticks without enough progress; past 200 the target is skipped.
	 */
	private int stuck;
	/**
	 * Items taken from the current container during this visit, summed over all item ids.
	 */
	private int batchTotal;
	private double lastDistance = Double.POSITIVE_INFINITY;
	/**
	 * Drops the target and per-visit state and clears the carry pose. It keeps the skip map,
	 * cooldown and search cursors; tick clears those itself when the entry changes.
	 */
	public void reset(LorvifenNpcEntity npc) {
		target = null;
		access = null;
		sourceEntity = null;
		batch.clear();
		batchTotal = 0;
		previous = null;
		positions = null;
		chunk = null;
		slotCursor = 0;
		stuck = 0;
		lastDistance = Double.POSITIVE_INFINITY;
		npc.clearItemCarry();
	}
	boolean busy() {
		return target != null;
	}

	/**
	 * Stages run in this order: cargo, entry change, range, cooldown, room, search, walk, then act
	 * at the target. Most stages return as soon as they have done their work.
	 */
	public void tick(LorvifenNpcEntity npc, NpcDayCycle.Entry entry) {
		if (!(npc.level() instanceof ServerLevel level)) {
			return;
		}
		// While a block is being carried, the cargo handles the tick and the transfer loop pauses.
		if (npc.blockCargo().present()) {
			npc.blockCargo().tick(npc);
			return;
		}
		// A new entry also clears skipped positions, so pauses from one entry do not carry over to
		// the next.
		if (previous != entry) {
			reset(npc);
			skipped.clear();
			previous = entry;
			pathDelay = cooldown = blockCursor = chunkCursor = 0;
		}
		// Stops when the entry is tied to a fixed place that is not located or lies in another
		// dimension, or when its center is outside the NPC's allowed action range.
		if (!entry.relativeToNpc && (!entry.located || !level.dimension().identifier().toString().equals(entry.dimension))
				|| !NpcActionRange.allows(npc, entry.center(npc))) {
			npc.getNavigation().stop();
			return;
		}
		if (cooldown > 0) {
			cooldown--;
			return;
		}
		// Taking items pauses for one interval when no inventory slot has room, or when an include
		// filter has an empty id list.
		if (entry.activity == NpcDayCycle.Activity.TAKE_ITEMS
				&& (!hasRoom(npc) || entry.transfer.filter.mode == NpcActionFilter.Mode.INCLUDE && entry.transfer.filter.ids.isEmpty())) {
			target = null;
			access = null;
			batch.clear();
			batchTotal = 0;
			cooldown = entry.transfer.interval;
			npc.getNavigation().stop();
			return;
		}
		// Block moving needs a destination that is set and routable from the center; otherwise
		// this tick does nothing.
		if (entry.activity == NpcDayCycle.Activity.MOVE_BLOCK
				&& (!entry.transfer.destinationSet
						|| !NpcActionRange.route(npc, entry.center(npc), entry.transfer.destination.position()))) {
			return;
		}
		// A held target is dropped if its chunk unloaded, it left the action range, or it is no
		// longer inside the entry's area, as when a relative area moves with the NPC.
		if (target != null && (!level.hasChunkAt(target) || !NpcActionRange.allows(npc, target)
				|| !inArea(npc, entry, target))) {
			target = null;
			access = null;
			sourceEntity = null;
			batch.clear();
			batchTotal = 0;
			slotCursor = 0;
		}
		// A fresh target starts a new visit with an empty batch, no cached access and a reset
		// stuck counter.
		if (target == null) {
			target = search(npc, entry, level);
			if (target == null) {
				return;
			}
			slotCursor = 0;
			batch.clear();
			batchTotal = 0;
			access = null;
			stuck = 0;
			lastDistance = Double.POSITIVE_INFINITY;
		}
		// 6.25 is 2.5 squared, so beyond 2.5 blocks from the block's center the NPC keeps walking.
		if (npc.distanceToSqr(target.getX() + 0.5D, target.getY() + 0.5D, target.getZ() + 0.5D) > 6.25D) {
			npc.activity("");
			// Navigation is requested only when pathDelay runs out, and the next delay comes from
			// retryTicks given the 20-tick default.
			if (--pathDelay <= 0) {
				pathDelay = 20;
				NpcActionRange.navigate(npc, target, 0.8D);
				pathDelay = NpcActionRange.retryTicks(npc, pathDelay);
			}
			double distance = npc.distanceToSqr(target.getX() + 0.5D, target.getY() + 0.5D, target.getZ() + 0.5D);
			// Progress must beat the best distance so far by 0.04 in squared blocks; going from
			// 100 to 99.97 does not count and adds to stuck. Deferred navigation does not add to
			// stuck.
			if (distance < lastDistance - 0.04D) {
				stuck = 0;
				lastDistance = distance;
			} else if (!NpcActionRange.deferred(npc) && ++stuck > 200) {
				// After 200 ticks without progress the target is paused for FAILED_TARGET_PAUSE
				// ticks and the task waits 40 ticks before searching again.
				skip(level, target, NpcAiLimits.FAILED_TARGET_PAUSE);
				target = null;
				access = null;
				batch.clear();
				batchTotal = 0;
				cooldown = 40;
			}
			return;
		}
		npc.getNavigation().stop();
		npc.getLookControl().setLookAt(target.getX() + 0.5D, target.getY() + 0.5D, target.getZ() + 0.5D);
		// Block moving hands the block to the cargo, which runs later ticks; the target is cleared
		// whether or not the pickup succeeded.
		if (entry.activity == NpcDayCycle.Activity.MOVE_BLOCK) {
			if (NpcBlockCargo.pickup(npc, target, entry.transfer.destination.position(),
					entry.transfer.hand)) {
				npc.activity("carry");
			}
			target = null;
			cooldown = entry.transfer.interval;
			return;
		}
		// The cached access is rebuilt when the block entity or block at the target differs by
		// identity, so a replaced container is not read through a stale view.
		if (access != null && (sourceEntity != level.getBlockEntity(target) || sourceBlock != level.getBlockState(target).getBlock())) {
			access = null;
			batch.clear();
			batchTotal = 0;
			slotCursor = 0;
		}
		if (access == null) {
			access = NpcContainerAccess.find(level, target, npc);
			sourceEntity = level.getBlockEntity(target);
			sourceBlock = level.getBlockState(target).getBlock();
		}
		// No container at the target: drop it and try the search again after 20 ticks.
		if (access == null) {
			target = null;
			cooldown = 20;
			return;
		}
		// Examines up to 32 slots per tick and stops early when NpcActionBudget.search refuses;
		// slotCursor carries over, so a large container is scanned over several ticks.
		for (int n = 0; n < 32 && slotCursor < access.size() && NpcActionBudget.search(level, npc.getId()); n++) {
			// Preview looks at up to 64 items without removing them, so slots that are passed over
			// leave the container untouched.
			ItemStack probe = access.preview(slotCursor, 64);
			if (probe.isEmpty() || !entry.transfer.filter.accepts(probe)) {
				slotCursor++;
				continue;
			}
			String id = BuiltInRegistries.ITEM.getKey(probe.getItem()).toString();
			boolean all = entry.transfer.amount == NpcTransferSettings.Amount.ALL_AVAILABLE;
			int taken = batch.getOrDefault(id, 0);
			// A new item id is refused once the batch already holds kinds distinct ids, unless the
			// amount mode takes all available.
			if (!all && !batch.containsKey(id) && batch.size() >= entry.transfer.kinds) {
				slotCursor++;
				continue;
			}
			// Takes the rest of the per-kind count, capped by inventory room; a count of 16 with
			// 10 already taken and room for 64 gives 6.
			int amount = Math.min(all ? Integer.MAX_VALUE : entry.transfer.count - taken, capacity(npc, probe));
			if (amount <= 0) {
				slotCursor++;
				continue;
			}
			// Tracked work needs a permit naming the source address, expected destination, item
			// and count. WAITING returns without advancing slotCursor, so the same slot is tried
			// again next tick.
			boolean tracked = NpcWorkExecution.tracked(npc);
			String item = "";
			String source = "";
			NpcWorkPolicy.Address expected = null;
			int[] before = null;
			int sourceSlot = slotCursor;
			int requested = Math.min(amount, probe.getCount());
			if (tracked) {
				item = NpcWorkExecution.item(npc, probe);
				source = NpcWorkExecution.evidence(npc, target, access, slotCursor);
				// A haul with a set job output expects the items at that output; otherwise the
				// NPC's own position is the expected address.
				expected = entry.work == NpcDayCycle.Work.HAUL && entry.job.outputSet
						? new NpcWorkPolicy.Address(entry.job.dimension, entry.job.output.x, entry.job.output.y,
								entry.job.output.z, -1)
						: NpcWorkExecution.address(npc, npc.blockPosition(), -1);
				NpcWorkExecution.Permit authority = NpcWorkExecution.permit(npc, entry, "container_extract",
						NpcWorkExecution.address(npc, target, slotCursor), expected, item, requested, source);
				if (authority == NpcWorkExecution.Permit.WAITING) {
					return;
				}
				// Any permit other than READY or WAITING lets the extraction run untracked.
				tracked = authority == NpcWorkExecution.Permit.READY;
				if (tracked && entry.work == NpcDayCycle.Work.HAUL) {
					// Inventory counts of the item before extraction, passed to reserve along with
					// the extracted count.
					before = NpcWorkExecution.itemCounts(npc, item);
				}
			}
			try {
				ItemStack extracted = access.extract(sourceSlot, requested);
				int actuallyExtracted = extracted.getCount();
				// For tracked work the result must be the permitted item and no more than
				// requested, or the work is failed below.
				boolean sameItem = !tracked || extracted.isEmpty()
						|| NpcWorkExecution.item(npc, extracted).equals(item);
				boolean evidenceEligible = !tracked || sameItem && actuallyExtracted <= requested;
				if (!extracted.isEmpty()) {
					int moved = extracted.getCount();
					// store returns the last slot written, which is used for the carry pose;
					// whatever does not fit is dropped into the world at the NPC.
					int itemSlot = store(npc, extracted);
					if (!extracted.isEmpty()) {
						npc.spawnAtLocation((ServerLevel) npc.level(), extracted);
					}
					// The batch counts everything that left the container, including any part that
					// was dropped.
					batch.put(id, taken + moved);
					batchTotal += moved;
					if (itemSlot >= 0) {
						npc.itemCarry(itemSlot, entry.transfer.hand);
					}
					if (entry.work == NpcDayCycle.Work.HAUL && entry.workSite != null) {
						npc.workAnimation(entry.transfer.interval);
					} else {
						npc.activity("take_items");
					}
					npc.inventoryChanged();
					// The visit ends once the batch holds kinds ids and at least kinds × count
					// items (2 kinds of 16 needs 32 items across 2 ids), or once the inventory is
					// full. Setting slotCursor to the size makes the check after the loop finish
					// this container.
					if (!all && batch.size() >= entry.transfer.kinds && batchTotal >= entry.transfer.kinds * entry.transfer.count
							|| !hasRoom(npc)) {
						slotCursor = access.size();
						if (!tracked) break;
					}
				}
				// Tracked work records at most one extraction per tick and returns without
				// advancing slotCursor.
				if (tracked) {
					if (!evidenceEligible) {
						throw new IllegalStateException("native_extraction_changed_item_or_count");
					}
					if (before != null && actuallyExtracted > 0) {
						NpcWorkExecution.reserve(npc, NpcWorkExecution.operation(npc), item, before, expected,
								actuallyExtracted);
					}
					NpcWorkExecution.completed(npc,
							NpcWorkExecution.evidence(npc, target, access, sourceSlot), actuallyExtracted);
					return;
				}
			} catch (RuntimeException error) {
				if (tracked) {
					NpcWorkExecution.failed(npc, error);
					return;
				}
				throw error;
			}
			slotCursor++;
		}
		// The scan of this container is over. It is paused for 100 ticks if nothing was taken,
		// otherwise for one interval, and the task cools down for one interval.
		if (slotCursor >= access.size()) {
			skip(level, target, batchTotal == 0 ? 100 : entry.transfer.interval);
			batch.clear();
			batchTotal = 0;
			slotCursor = 0;
			target = null;
			access = null;
			sourceEntity = null;
			cooldown = entry.transfer.interval;
		}
	}
	/**
	 * Items taken from the current container during this visit, keyed by item registry id.
	 */
	private final Map<String, Integer> batch = new HashMap<>();

	/**
	 * Returns one candidate or null and does only a bounded slice of the scan per call, so later
	 * calls resume where this one stopped.
	 */
	private BlockPos search(LorvifenNpcEntity npc, NpcDayCycle.Entry e, ServerLevel level) {
		BlockPos center = e.center(npc);
		if (!center.equals(searchCenter)) {
			searchCenter = center;
			positions = null;
			chunk = null;
			blockCursor = chunkCursor = 0;
		}
		// A single fixed position is checked directly, and a 20-tick cooldown is set whenever the
		// check runs, whether or not it finds anything.
		if (!e.transfer.area && !e.relativeToNpc) {
			if (NpcActionBudget.search(level, npc.getId()) && level.hasChunkAt(e.position())) {
				cooldown = 20;
				return candidate(npc, e, e.position()) ? e.position() : null;
			}
			return null;
		}
		if (e.activity == NpcDayCycle.Activity.MOVE_BLOCK) {
			int r = e.radius;
			int side = 2 * r + 1;
			// The cube holds side³ positions; radius 2 gives side 5 and 125 positions.
			int total = side * side * side;
			for (int i = 0; i < 32 && NpcActionBudget.search(level, npc.getId()); i++) {
				int n = blockCursor;
				blockCursor = (blockCursor + 1) % total;
				// Decodes the cursor with x varying fastest, then z, then y; with side 5, n = 27
				// gives offsets x 0, y -1, z -2.
				BlockPos pos = center.offset(n % side - r, (n / (side * side)) - r, ((n / side) % side) - r);
				if (candidate(npc, e, pos)) {
					return pos;
				}
				// A wrap back to 0 means the whole cube was scanned without a match, so the task
				// pauses for EMPTY_WORK_PAUSE.
				if (blockCursor == 0) {
					cooldown = NpcAiLimits.EMPTY_WORK_PAUSE;
					break;
				}
			}
			return null;
		}
		// Container search covers the chunks that overlap the square of the radius, and >> 4 turns
		// block coordinates into chunk coordinates: x 30 with radius 20 spans chunks 0 to 3.
		int minX = (center.getX() - e.radius) >> 4;
		int maxX = (center.getX() + e.radius) >> 4;
		int minZ = (center.getZ() - e.radius) >> 4;
		int maxZ = (center.getZ() + e.radius) >> 4;
		int width = maxX - minX + 1;
		int total = width * (maxZ - minZ + 1);
		for (int i = 0; i < 32 && NpcActionBudget.search(level, npc.getId()); i++) {
			if (positions == null) {
				int n = chunkCursor;
				chunkCursor = (chunkCursor + 1) % total;
				// getChunkNow only returns chunks already loaded, so the search never loads
				// terrain and passes over unloaded chunks.
				chunk = level.getChunkSource().getChunkNow(minX + n % width, minZ + n / width);
				if (chunk == null) {
					if (chunkCursor == 0) cooldown = NpcAiLimits.EMPTY_WORK_PAUSE;
					continue;
				}
				// Container search visits only positions that hold block entities.
				positions = chunk.getBlockEntities().keySet().iterator();
			}
			try {
				// The iterator is abandoned if its chunk was unloaded or replaced since the
				// iterator was taken.
				if (level.getChunkSource().getChunkNow(chunk.getPos().x(), chunk.getPos().z()) != chunk || !positions.hasNext()) {
					positions = null;
					chunk = null;
					if (chunkCursor == 0) {
						cooldown = NpcAiLimits.EMPTY_WORK_PAUSE;
						return null;
					}
					continue;
				}
				BlockPos pos = positions.next();
				if (inArea(npc, e, pos) && candidate(npc, e, pos)) {
					return pos.immutable();
				}
			} catch (ConcurrentModificationException changed) {
				positions = null;
				chunk = null;
			}
		}
		return null;
	}

	/**
	 * Prunes expired entries first and clears the whole map if 64 still remain, so it never holds
	 * more than 64 entries.
	 */
	private void skip(ServerLevel level, BlockPos pos, int ticks) {
		skipped.entrySet().removeIf(v -> v.getValue() <= level.getGameTime());
		if (skipped.size() >= 64) {
			skipped.clear();
		}
		skipped.put(pos, level.getGameTime() + ticks);
	}

	/**
	 * Checks in order whether the position is still paused, is a haul's own delivery destination,
	 * and is inside the area, loaded and in action range. It then checks for an accepted movable
	 * block or an accessible container.
	 */
	private boolean candidate(LorvifenNpcEntity npc, NpcDayCycle.Entry e, BlockPos pos) {
		if (skipped.getOrDefault(pos, 0L) > npc.level().getGameTime()) {
			return false;
		}
		if (e.work == NpcDayCycle.Work.HAUL && NpcDeliveryTask.destination(npc, e, pos)) {
			return false;
		}
		if (!inArea(npc, e, pos) || !npc.level().hasChunkAt(pos) || !NpcActionRange.allows(npc, pos)) {
			return false;
		}
		return e.activity == NpcDayCycle.Activity.MOVE_BLOCK
				? e.transfer.filter.accepts(npc.level().getBlockState(pos)) && NpcBlockCargo.movable(npc, pos)
				: NpcContainerAccess.find((ServerLevel) npc.level(), pos, npc) != null;
	}

	/**
	 * Relative areas are spheres of the given radius around the NPC's block and fixed areas are
	 * cubes around e.x, e.y, e.z; otherwise only the exact position counts.
	 */
	private static boolean inArea(LorvifenNpcEntity npc, NpcDayCycle.Entry e, BlockPos p) {
		if (e.relativeToNpc) {
			return p.distSqr(npc.blockPosition()) <= (double) e.radius * e.radius;
		}
		return e.transfer.area
				? Math.abs(p.getX() - e.x) <= e.radius && Math.abs(p.getY() - e.y) <= e.radius
						&& Math.abs(p.getZ() - e.z) <= e.radius
				: p.equals(e.position());
	}

	/**
	 * A slot counts as full at 64 or at the item's max stack size, whichever is smaller.
	 */
	private static boolean hasRoom(LorvifenNpcEntity npc) {
		for (int i = 0; i < npc.inventorySlots(); i++) {
			ItemStack stack = npc.inventory().getItem(i);
			if (stack.isEmpty() || stack.getCount() < Math.min(64, stack.getMaxStackSize())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Sums free room for the stack: a full stack per empty slot plus the shortfall of each
	 * matching stack. Two empty slots and a matching stack of 50 give 64 + 64 + 14 = 142 for an
	 * item that stacks to 64.
	 */
	public static int capacity(LorvifenNpcEntity npc, ItemStack stack) {
		int result = 0;
		for (int i = 0; i < npc.inventorySlots(); i++) {
			ItemStack old = npc.inventory().getItem(i);
			if (old.isEmpty()) {
				result += Math.min(64, stack.getMaxStackSize());
			} else if (ItemStack.isSameItemSameComponents(old, stack)) {
				result += Math.max(0, Math.min(64, old.getMaxStackSize()) - old.getCount());
			}
		}
		return result;
	}

	/**
	 * Moves the stack into the inventory, shrinking it in place. Pass 0 tops up matching stacks
	 * and pass 1 fills empty slots, so items merge before they spread. Returns the last slot
	 * touched or -1, and any remainder stays in the stack for the caller.
	 */
	public static int store(LorvifenNpcEntity npc, ItemStack stack) {
		int last = -1;
		for (int pass = 0; pass < 2; pass++) {
			for (int i = 0; i < npc.inventorySlots() && !stack.isEmpty(); i++) {
				ItemStack old = npc.inventory().getItem(i);
				if (pass == 0 && !old.isEmpty() && ItemStack.isSameItemSameComponents(old, stack)) {
					int n = Math.min(stack.getCount(), Math.max(0, Math.min(64, old.getMaxStackSize()) - old.getCount()));
					if (n > 0) {
						old.grow(n);
						stack.shrink(n);
						npc.inventory().setChanged();
						last = i;
					}
				} else if (pass == 1 && old.isEmpty()) {
					int n = Math.min(stack.getCount(), Math.min(64, stack.getMaxStackSize()));
					npc.inventory().setItem(i, stack.split(n));
					last = i;
				}
			}
		}
		return last;
	}
}
