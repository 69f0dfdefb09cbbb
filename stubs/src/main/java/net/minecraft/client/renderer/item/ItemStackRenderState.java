// Stand-in for Minecraft (outside code, not part of this mod): only what the mod calls.
package net.minecraft.client.renderer.item;

import java.util.function.Consumer;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.world.item.ItemStack;
import org.joml.Vector3fc;

/** The item to draw, as the resolver set it; it has no geometry and draws nothing. */
public class ItemStackRenderState {
    ItemStack stack;

    public boolean isEmpty() { return stack == null; }
    public void clear() { stack = null; }
    public void visitExtents(Consumer<Vector3fc> visitor) { }
    public void submit(PoseStack pose, SubmitNodeCollector nodes, int light, int overlay, int outlineColor) { }
}
