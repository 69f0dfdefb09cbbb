// Stand-in for Minecraft (outside code, not part of this mod): only what the mod calls.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Quaternionfc;

/** A stack of transforms: the matrix work is real, nothing is drawn with it. */
public class PoseStack {
    private final Deque<Pose> stack = new ArrayDeque<>();

    public PoseStack() { stack.add(new Pose(new Matrix4f())); }

    public void pushPose() { stack.addLast(new Pose(new Matrix4f(last().pose()))); }
    public void popPose() { stack.removeLast(); }
    public Pose last() { return stack.getLast(); }
    public boolean isEmpty() { return stack.size() == 1; }
    public void translate(double x, double y, double z) { translate((float) x, (float) y, (float) z); }
    public void translate(float x, float y, float z) { last().pose().translate(x, y, z); }
    public void scale(float x, float y, float z) { last().pose().scale(x, y, z); }
    public void mulPose(Quaternionfc rotation) { last().pose().rotate(rotation); }
    public void mulPose(Matrix4fc matrix) { last().pose().mul(matrix); }
    public void rotate(Quaternionfc rotation) { mulPose(rotation); }

    /**
     * Holds only the pose matrix; Minecraft's Pose also keeps a normal matrix that scale and
     * rotations update.
     */
    public record Pose(Matrix4f pose) {
        public void set(Pose other) { pose.set(other.pose); }
    }
}
