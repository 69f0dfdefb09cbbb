/*
 * Computes divider positions and an editor scale for a screen. fit keeps minimum column widths
 * that depend on the mappings flag.
 */
package net.lorvifen.npc.core;

public final class NpcPanelGeometry{
	public record Columns(int left,int right){}
	private NpcPanelGeometry(){}
	public static Columns fit(int width,double leftWidth,double inspectorWidth,boolean mappings){
		int leftMinimum=mappings?304:166,middleMinimum=mappings?220:280,rightMinimum=mappings?252:280;
		// When the width is too small, clamp lets the minimum win, so columns can extend past the
		// width.
		int left=clamp((int)leftWidth,leftMinimum,width-middleMinimum-rightMinimum);
		// Example: width 1200, leftWidth 200, inspector 300, no mappings gives left 200 and right
		// 900.
		int right=clamp(width-(int)inspectorWidth,left+middleMinimum,width-rightMinimum);
		return new Columns(left,right);
	}
	/** Returns the largest whole-GUI-pixel multiplier that fits, or a smaller fit below one. */
	public static double editorScale(int width,int height,double guiScale){
		// Example: 480x540 at GUI scale 3 gives fit 0.5 and one whole pixel, so the result is 1/3.
		double fit=Math.min(1.0,Math.min(Math.max(1,width)/960.0,Math.max(1,height)/540.0));
		double gui=Math.max(1.0,guiScale);int pixels=(int)Math.floor(fit*gui+1e-6);
		return fit>=1.0?1.0:pixels>=1?pixels/gui:fit;
	}
	public static int form(int width,double requested){return clamp((int)requested,342,width-342);}
	private static int clamp(int value,int minimum,int maximum){return Math.max(minimum,Math.min(value,maximum));}
}
