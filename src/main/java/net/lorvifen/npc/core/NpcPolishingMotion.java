package net.lorvifen.npc.core;

/** Polishing hand positions: the right hand sweeps an arc while the left hand stays fixed. */
public final class NpcPolishingMotion {
	public record Hands(double rightX,double rightY,double rightZ,double leftX,double leftY,double leftZ){}
	public static Hands sample(double ticks){
		// pi/6 per tick gives a 12-tick cycle. Only the right hand moves.
		double phase=ticks*Math.PI/6.0;
		return new Hands(-0.4+Math.sin(phase)*0.75,8.7+Math.cos(phase)*0.25,-7.6+Math.cos(phase)*0.55,0.55,9.1,-7.35);
	}
	private NpcPolishingMotion(){}
}
