/*
 * Validates beekeeping and fishing settings and computes a fishing wait. The wait is a random tick
 * count in the configured range, minus a seconds-based reduction, floored at 20 ticks. Also checks
 * a 5 by 5 area four layers deep and a squared reach of at most 64.
 */
package net.lorvifen.npc.core;

import java.util.function.IntUnaryOperator;

/** Nature work settings for beekeeping and fishing, with fishing wait calculation. */
public final class NpcNatureWorkSettings{
	public enum HoneyProduct{HONEYCOMB,HONEY_BOTTLE}
	public interface WaterCells{int cell(int x,int y,int z);}
	public HoneyProduct honeyProduct=HoneyProduct.HONEYCOMB;
	public boolean requireSmoke=true;
	public int fishingMinTicks=100,fishingMaxTicks=600;
	public void validate(){
		if(honeyProduct==null||fishingMinTicks<20||fishingMaxTicks>12000||fishingMinTicks>fishingMaxTicks)
			throw new IllegalArgumentException("nature_work");
	}
	public int waitTicks(IntUnaryOperator random,float reductionSeconds){
		validate();
		if(!Float.isFinite(reductionSeconds)||reductionSeconds<0f)reductionSeconds=0f;
		// random receives the count of values in the inclusive range; for example, 100..600 gives
		// 501.
		int sampled=fishingMinTicks+random.applyAsInt(fishingMaxTicks-fishingMinTicks+1);
		// The reduction is seconds*20, capped at 12000 ticks; for example, a sample of 350 with 5
		// s gives 250.
		return Math.max(20,sampled-Math.min(12000,(int)(reductionSeconds*20f)));
	}
	public static boolean openWater(WaterCells cells){
		for(int y=-1;y<=2;y++)for(int x=-2;x<=2;x++)for(int z=-2;z<=2;z++)
			if(cells.cell(x,y,z)!=(y<=0?0:1))return false;
		return true;
	}
	public static boolean handles(String work){return"BEEKEEPER".equals(work)||"FISHER".equals(work);}
	public static boolean fishingReach(double squaredDistance){return Double.isFinite(squaredDistance)&&squaredDistance>=0&&squaredDistance<=64.0;}
}
