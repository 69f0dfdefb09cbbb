/*
 * Holds one NPC transfer action's settings, and validate throws IllegalArgumentException on null
 * fields or values out of range.
 */
package net.lorvifen.npc;

public final class NpcTransferSettings {
	public enum Amount { BATCH, ALL_AVAILABLE }

	public Amount amount = Amount.BATCH;
	public NpcActionFilter filter = new NpcActionFilter();
	public boolean area = false;
	public int kinds = 1;
	public int count = 1;
	public int interval = 40;
	public Hand hand = Hand.MAIN;
	public enum Hand { NONE, MAIN, OFF }
	public boolean destinationSet = false;
	public NpcDayCycle.Point destination = new NpcDayCycle.Point();

	public void validate() {
		if (amount == null || filter == null || hand == null || destination == null
			|| kinds < 1 || kinds > 16 || count < 1 || count > 4096 || interval < 20 || interval > 1200)
			throw new IllegalArgumentException("transfer");
		filter.validate();
		// x and z are widened to long first, so Math.abs of Integer.MIN_VALUE cannot stay negative
		// and pass the check.
		if (Math.abs((long) destination.x) > 30000000L
			|| Math.abs((long) destination.z) > 30000000L
			|| destination.y < -2048 || destination.y > 2048)
			throw new IllegalArgumentException("transfer_destination");
	}
}
