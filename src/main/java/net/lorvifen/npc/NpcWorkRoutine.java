/*
 * Runs the parts of a work action for one NPC that surround the work itself. A caller compares the
 * current entry with changed and calls begin when it differs; begin stops any roaming, clears the
 * walk state and records the anchor. arrive is then polled until it returns true, after which the
 * work may run, and idle is called on ticks when the work had nothing to do. arrive and idle share
 * one throttle counter through walk, and roaming is handed to an NpcWorkRoam that is stopped
 * whenever the NPC should walk back instead.
 */
package net.lorvifen.npc;

import net.minecraft.core.BlockPos;

/**
 * The part of a work action around the work itself: walking to a custom work site before the
 * work begins, and, while the work has nothing to do, walking back to the anchor
 * (returnToStart) or roaming the work area.
 */
final class NpcWorkRoutine {
	private final NpcWorkRoam roam = new NpcWorkRoam();
	/**
	 * The entry of the action in progress, compared by reference in changed; after reset it is
	 * null, which makes arrive return true at once.
	 */
	private NpcDayCycle.Entry entry;
	/**
	 * Latches on the first arrival at a custom site, so later ticks skip the walk even after the
	 * NPC leaves the point.
	 */
	private boolean arrived;
	/**
	 * Calls left before walk may plan again; reset and begin set it to 0, so the first walk of an
	 * action plans at once.
	 */
	private int delay;

	void reset() {
		entry = null;
		arrived = false;
		delay = 0;
		roam.reset();
	}

	/** A different entry object is a new action, as in NpcWorkTask. */
	boolean changed(NpcDayCycle.Entry current) {
		return current != entry;
	}

	void begin(LorvifenNpcEntity npc, NpcDayCycle.Entry current) {
		roam.stop(npc);
		entry = current;
		arrived = false;
		delay = 0;
		// Records the anchor where the action begins.
		current.center(npc);
	}

	/**
	 * True once the NPC may work. With a custom work site it first walks there; after that it may
	 * leave the point for the rest of the action.
	 */
	boolean arrive(LorvifenNpcEntity npc) {
		if (arrived || entry == null || entry.workSite.origin != NpcWorkSiteSettings.Origin.CUSTOM) return true;
		// The site's dimension text is compared with the level's identifier; on a mismatch
		// navigation stops and the work is reported blocked on every call until the dimensions
		// match.
		if (!entry.workSite.dimension.equals(npc.level().dimension().identifier().toString())) {
			npc.getNavigation().stop();
			npc.workBlocked("work_site_dimension");
			return false;
		}
		BlockPos site = entry.workSite.point.position();
		if (NpcActionRange.arrived(npc, site)) {
			npc.getNavigation().stop();
			return arrived = true;
		}
		npc.activity("");
		walk(npc, site);
		return false;
	}

	/** Called on ticks when the work found nothing to do. */
	void idle(LorvifenNpcEntity npc, NpcDayCycle.Entry current) {
		// Roaming and walking back exclude each other, so the return branch below stops any roam
		// first.
		if (!current.workSite.returnToStart) {
			roam.tick(npc, current);
			return;
		}
		roam.stop(npc);
		BlockPos start = npc.workSites().start(npc, current);
		npc.activity("");
		if (NpcActionRange.arrived(npc, start)) npc.getNavigation().stop();
		else walk(npc, start);
	}

	/** Navigation is throttled to every 20 ticks, or the next tick after a deferred plan. */
	private void walk(LorvifenNpcEntity npc, BlockPos target) {
		// Pre-decrement: after a plan sets 20, the next 19 calls return early and the 20th plans
		// again.
		if (--delay > 0) return;
		delay = 20;
		if (NpcActionRange.allows(npc, target)) NpcActionRange.navigateExact(npc, target, 0.8);
		else npc.workBlocked("work_site_range");
		// The final delay is whatever NpcActionRange.retryTicks gives for the default 20, whether
		// or not the target was in range.
		delay = NpcActionRange.retryTicks(npc, delay);
	}
}
