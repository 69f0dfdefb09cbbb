/*
 * Keeps one NPC's progress on a bound ride across ticks: the action id and occurrence it belongs
 * to, a retry time, a navigation countdown and whether it is walking. tick starts over when the
 * schedule entry changes. At most once a second it then validates the binding and walks the NPC to
 * the waiting point until a train stands at the boarding station, after which it starts the trip
 * or sets a waypoint toward the first boarding path point. Between checks it keeps walking and
 * returns the last status.
 */
package net.lorvifen.npc;

import net.lorvifen.npc.compat.NpcCreateWalkAccess;
import net.lorvifen.npc.core.NpcCreatePassengerPolicy;
import net.lorvifen.npc.core.NpcTrainReservations;
import net.lorvifen.npc.core.NpcTrainTripRoute;
import net.lorvifen.npc.core.NpcTrainTripSettings;
import net.minecraft.core.BlockPos;

/**
 * Runs a RIDE entry bound to a Create train (NpcRideController): the NPC waits at the binding's
 * platform point, and once the train stands at the boarding station it walks to the start of the
 * boarding path and hands over to the train trip. Returns the ride status shown in the editor.
 */
final class NpcTrainBindingExecution {
	private String action = "";
	private long occurrence = -1L;
	/**
	 * Game time before which the live train is not checked again.
	 */
	private long retry;
	/**
	 * Ticks left before navigation to the waiting point is issued again.
	 */
	private int delay;
	private boolean walking;
	/**
	 * The last status, returned unchanged between checks.
	 */
	private String status = "ride.idle";

	void clear(LorvifenNpcEntity npc) {
		// Navigation is stopped only when this class started it, so other movement is left alone.
		if (walking) npc.getNavigation().stop();
		action = "";
		occurrence = -1L;
		retry = 0L;
		delay = 0;
		walking = false;
		status = "ride.idle";
	}

	String tick(LorvifenNpcEntity npc, NpcDayCycle.Entry entry) {
		// A new action or occurrence starts over.
		if (!entry.workSite.id.equals(action) || npc.scheduleOccurrence(entry) != occurrence) {
			clear(npc);
			action = entry.workSite.id;
			occurrence = npc.scheduleOccurrence(entry);
		}
		NpcTrainTripSettings binding = entry.ride.train;
		// A disabled binding answers paused and leaves the retry time alone.
		if (!binding.enabled) return status = "ride.paused";
		// While the train walk is active it drives the NPC, so nothing else happens here.
		if (npc.ride().trainWalk().active()) return status = "ride.approaching";
		long now = npc.level().getGameTime();
		// The binding is checked against the live train at most once a second.
		if (now < retry) {
			if (walking) walkToPlatform(npc, binding);
			return status;
		}
		// Even when validation succeeds, the next check is 20 ticks away.
		retry = now + 20L;
		NpcCreatePassengerPolicy.Seat seat;
		try {
			seat = NpcTrainBindingService.validateNative(npc, binding, false);
		} catch (IllegalArgumentException invalid) {
			if (walking) npc.getNavigation().stop();
			walking = false;
			// A rejected binding is checked again after 100 ticks instead of 20.
			retry = now + 100L;
			return status = "ride.rejected";
		}
		NpcTrainTripRoute route = binding.route;
		NpcTrainTripRoute.Stop boarding = route.boarding();
		// With no train stopped at the boarding station the status is searching once the NPC is at
		// the waiting point, and approaching while it is still walking.
		if (NpcCreateWalkAccess.stopped(npc.level().getServer(), seat, boarding.station()) == null)
			return status = walkToPlatform(npc, binding) ? "ride.searching" : "ride.approaching";
		// The train stands at the boarding station: start the trip from the boarding path's
		// start, or walk there first.
		if (walking) npc.getNavigation().stop();
		walking = false;
		// If the trip starts at once the status is approaching. Otherwise trainWaypoint is asked
		// to lead the NPC through the boarding door to the first point of the boarding path, and
		// the status is paused when it refuses.
		if (npc.ride().startTrainTrip(npc, route)) return status = "ride.approaching";
		NpcCreatePassengerPolicy.Point door = boarding.door();
		return status = npc.ride().trainWaypoint(npc, seat, boarding.station(), new BlockPos(door.x(), door.y(), door.z()),
				route.boardPath().get(0), 600, 0.04, NpcTrainReservations.Direction.BOARD) ? "ride.approaching" : "ride.paused";
	}

	/** True once the NPC stands at the waiting point. */
	private boolean walkToPlatform(LorvifenNpcEntity npc, NpcTrainTripSettings binding) {
		BlockPos wait = new BlockPos(binding.waitingX, binding.waitingY, binding.waitingZ);
		if (NpcActionRange.arrived(npc, wait)) {
			if (walking) npc.getNavigation().stop();
			walking = false;
			return true;
		}
		walking = true;
		// The countdown drops once per call, and navigation is issued only when it reaches zero.
		// Starting from 0, the first call navigates at once; after a delay of 20, the next 19
		// calls return early.
		if (--delay > 0) return false;
		delay = 20;
		NpcActionRange.navigateScheduled(npc, wait, 0.8);
		// retryTicks may replace the 20-tick wait with a value that depends on the NPC.
		delay = NpcActionRange.retryTicks(npc, delay);
		return false;
	}
}
