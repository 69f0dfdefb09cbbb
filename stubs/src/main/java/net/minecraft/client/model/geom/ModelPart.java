// Stand-in for Minecraft (outside code, not part of this mod): only what the mod calls.
package net.minecraft.client.model.geom;

import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.core.Direction;
import org.joml.Quaternionf;

/** A model part: cubes, named children and a pose that can be reset to its initial one. */
public class ModelPart {
    public float x, y, z, xRot, yRot, zRot;
    public float xScale = 1, yScale = 1, zScale = 1;
    public boolean visible = true;
    private final List<Cube> cubes;
    private final Map<String, ModelPart> children;
    private PartPose initialPose = PartPose.ZERO;

    public ModelPart(List<Cube> cubes, Map<String, ModelPart> children) {
        this.cubes = cubes;
        this.children = children;
    }

    public boolean hasChild(String name) { return children.containsKey(name); }

    public ModelPart getChild(String name) {
        ModelPart child = children.get(name);
        if (child == null) throw new NoSuchElementException("Can't find part " + name);
        return child;
    }

    public PartPose getInitialPose() { return initialPose; }
    public void setInitialPose(PartPose pose) { initialPose = pose; }

    public void resetPose() {
        setPos(initialPose.x, initialPose.y, initialPose.z);
        setRotation(initialPose.xRot, initialPose.yRot, initialPose.zRot);
        // Scale always returns to 1 here, since this stub's PartPose has no scale; Minecraft's
        // pose carries one that a reset restores.
        xScale = yScale = zScale = 1;
        children.values().forEach(ModelPart::resetPose);
    }

    public void copyFrom(ModelPart other) {
        setPos(other.x, other.y, other.z);
        setRotation(other.xRot, other.yRot, other.zRot);
        xScale = other.xScale; yScale = other.yScale; zScale = other.zScale;
    }

    public void setPos(float x, float y, float z) { this.x = x; this.y = y; this.z = z; }
    public void setRotation(float xRot, float yRot, float zRot) { this.xRot = xRot; this.yRot = yRot; this.zRot = zRot; }

    /** Moves the pose to this part: position in sixteenths of a block, then rotation, then scale. */
    public void translateAndRotate(PoseStack pose) {
        pose.translate(x / 16, y / 16, z / 16);
        if (xRot != 0 || yRot != 0 || zRot != 0) pose.mulPose(new Quaternionf().rotationZYX(zRot, yRot, xRot));
        if (xScale != 1 || yScale != 1 || zScale != 1) pose.scale(xScale, yScale, zScale);
    }

    public record Cube(int texU, int texV, float x, float y, float z, float width, float height, float depth,
            float growX, float growY, float growZ, boolean mirror, float textureWidth, float textureHeight,
            Set<Direction> visibleFaces) {
    }
}
