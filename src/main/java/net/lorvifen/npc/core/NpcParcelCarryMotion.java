package net.lorvifen.npc.core;

/** Pose constants for carrying a parcel in both hands. */
public final class NpcParcelCarryMotion {
	/**
	 * Fixed pose values. Nothing checks them, so any edit changes the carry pose directly.
	 */
	public static final double GRIP_X=5.2,HEIGHT=9.5,FRONT=-8;
	public static final float SCALE=0.85f;
	private NpcParcelCarryMotion(){}
}
