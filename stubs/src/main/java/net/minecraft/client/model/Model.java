// Stand-in for Minecraft (outside code, not part of this mod): only what the mod calls.
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;

/** A model over a tree of parts, posed from a render state S. */
public abstract class Model<S> {
    protected final ModelPart root;

    protected Model(ModelPart root) { this.root = root; }

    public void resetPose() { root.resetPose(); }
    public void setupAnim(S state) { resetPose(); }
}
