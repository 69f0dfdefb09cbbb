// Stand-in for Minecraft (outside code, not part of this mod): only what the mod calls.
package net.minecraft.client.model.geom;

/** A part's position and rotation. */
public final class PartPose {
    public static final PartPose ZERO = offset(0, 0, 0);
    /**
     * Lacks Minecraft's scale fields, so resets leave scale 1.
     */
    public final float x, y, z, xRot, yRot, zRot;

    public PartPose(float x, float y, float z, float xRot, float yRot, float zRot) {
        this.x = x; this.y = y; this.z = z; this.xRot = xRot; this.yRot = yRot; this.zRot = zRot;
    }

    public static PartPose offset(float x, float y, float z) { return new PartPose(x, y, z, 0, 0, 0); }
}
