/*
 * Describes where a passenger may stand inside a carriage: a carriage-local walk region plus a
 * body box given as an offset from the actor's position. Construction bounds both boxes. The shape
 * places the body at a world position and checks a placement by mapping the body's corners back
 * into the region. It round-trips through an exact hex-double text form.
 */
package net.lorvifen.npc.core;

import java.util.Objects;

/** Carriage-local walk region plus the actor's bounding offset from its position. */
public record NpcTrainColdShape(NpcTrainWalkGeometry.Box region, NpcTrainWalkGeometry.Box offset) {
    public static final int MAX_TEXT=768;
    /**
     * The offset must start at the feet (minY 0), contain the position horizontally, be at most 2
     * wide in x and z, and reach at most 4 high. Each region extent is rounded out to whole
     * blocks; for example, x from 0.5 to 10.2 gives 11-0 = 11. Each extent must be 1..32, with a
     * product of at most 1024.
     */
    public NpcTrainColdShape { Objects.requireNonNull(region); Objects.requireNonNull(offset); if(region.empty()||offset.empty()||offset.minY()!=0||offset.minX()>0||offset.maxX()<0||offset.minZ()>0||offset.maxZ()<0||offset.maxX()-offset.minX()>2||offset.maxZ()-offset.minZ()>2||offset.maxY()>4) throw new IllegalArgumentException("cold_shape_bounds"); double x=Math.ceil(region.maxX())-Math.floor(region.minX()), y=Math.ceil(region.maxY())-Math.floor(region.minY()), z=Math.ceil(region.maxZ())-Math.floor(region.minZ()); if(x<1||y<1||z<1||x>32||y>32||z>32||x*y*z>1024) throw new IllegalArgumentException("cold_shape_region_budget"); }
    /**
     * Derives the offset by subtracting the observed world position from the observed body box.
     */
    public static NpcTrainColdShape observed(NpcTrainWalkGeometry.Box region, NpcTrainWalkGeometry.Box box, NpcTrainWalkGeometry.Vec world){return new NpcTrainColdShape(region,new NpcTrainWalkGeometry.Box(box.minX()-world.x(),box.minY()-world.y(),box.minZ()-world.z(),box.maxX()-world.x(),box.maxY()-world.y(),box.maxZ()-world.z()));}
    public NpcTrainWalkGeometry.Box at(NpcTrainWalkGeometry.Vec world){Objects.requireNonNull(world);return new NpcTrainWalkGeometry.Box(world.x()+offset.minX(),world.y()+offset.minY(),world.z()+offset.minZ(),world.x()+offset.maxX(),world.y()+offset.maxY(),world.z()+offset.maxZ());}
    /**
     * Tests all eight world corners, mapped into local space, against the region with a 1e-7
     * tolerance. It returns false instead of throwing when a corner cannot be mapped or an invalid
     * box is built.
     */
    public boolean matches(NpcTrainColdPlacement placement){if(placement==null)return false;try{var b=at(placement.world());double e=1e-7; for(double x:new double[]{b.minX(),b.maxX()}) for(double y:new double[]{b.minY(),b.maxY()}) for(double z:new double[]{b.minZ(),b.maxZ()}){var p=placement.pose().local(new NpcTrainWalkGeometry.Vec(x,y,z)); if(p.isEmpty()||p.get().x()<region.minX()-e||p.get().x()>region.maxX()+e||p.get().y()<region.minY()-e||p.get().y()>region.maxY()+e||p.get().z()<region.minZ()-e||p.get().z()>region.maxZ()+e)return false;}return true;}catch(IllegalArgumentException invalid){return false;}}
    /**
     * Hex doubles keep every bound exact through encoding.
     */
    private static String box(NpcTrainWalkGeometry.Box b){return Double.toHexString(b.minX())+"|"+Double.toHexString(b.minY())+"|"+Double.toHexString(b.minZ())+"|"+Double.toHexString(b.maxX())+"|"+Double.toHexString(b.maxY())+"|"+Double.toHexString(b.maxZ());}
    public String encode(){String text="CG1|"+box(region)+"|"+box(offset);if(text.length()>MAX_TEXT)throw new IllegalArgumentException("cold_shape_length");return text;}
    /**
     * Expects the tag and twelve numbers. The result must re-encode to the same text, so decimal
     * or otherwise non-canonical numbers are rejected, and parse or bound failures become
     * cold_shape_text.
     */
    public static NpcTrainColdShape decode(String text){if(text==null||text.length()>MAX_TEXT)throw new IllegalArgumentException("cold_shape_text");try{String[]f=text.split("\\|",-1);if(f.length!=13||!f[0].equals("CG1"))throw new IllegalArgumentException();double[]n=new double[12];for(int i=0;i<n.length;i++)n[i]=Double.parseDouble(f[i+1]);var value=new NpcTrainColdShape(new NpcTrainWalkGeometry.Box(n[0],n[1],n[2],n[3],n[4],n[5]),new NpcTrainWalkGeometry.Box(n[6],n[7],n[8],n[9],n[10],n[11]));if(!value.encode().equals(text))throw new IllegalArgumentException();return value;}catch(IllegalArgumentException malformed){throw new IllegalArgumentException("cold_shape_text",malformed);}}
}
