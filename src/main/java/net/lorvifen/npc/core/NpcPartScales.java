/*
 * Stores per-axis scale triples for six model parts, reachable by name through PARTS. Writes
 * through set are range-checked, while validate also catches arrays that were replaced directly,
 * since the fields are public.
 */
package net.lorvifen.npc.core;

import java.util.List;

/** Six finite positive visible model-part scale triples. */
public final class NpcPartScales {
	public static final List<String> PARTS=List.of("head","body","right_arm","left_arm","right_leg","left_leg");
	public static final double MIN=0.1,MAX=4;
	public double[] head={1,1,1};
	public double[] body={1,1,1};
	public double[] right_arm={1,1,1};
	public double[] left_arm={1,1,1};
	public double[] right_leg={1,1,1};
	public double[] left_leg={1,1,1};
	private double[] vector(String part){switch(part){case "head":return head;case "body":return body;case "right_arm":return right_arm;case "left_arm":return left_arm;case "right_leg":return right_leg;case "left_leg":return left_leg;default:throw new IllegalArgumentException("part_scale_part");}}
	public static double checked(double value){if(!Double.isFinite(value)||value<MIN||value>MAX)throw new IllegalArgumentException("part_scale_value");return value;}
	/**
	 * Each array must have exactly three entries within [MIN, MAX].
	 */
	public void validate(){for(var part:PARTS){var value=vector(part);if(value==null||value.length!=3)throw new IllegalArgumentException("part_scale_axes");for(double axis:value)checked(axis);}}
	/**
	 * An unknown part throws, and an axis outside 0..2 throws ArrayIndexOutOfBoundsException.
	 */
	public double value(String part,int axis){return vector(part)[axis];}
	public void set(String part,int axis,double value){vector(part)[axis]=checked(value);}
	/**
	 * Returns the largest scale on the axis over all parts, never below 1.
	 */
	public double previewFactor(int axis){double result=1;for(var part:PARTS)result=Math.max(result,value(part,axis));return result;}
	public double previewWidthFactor(){return Math.max(previewFactor(0),previewFactor(2));}
}
