// Stand-in for Minecraft (outside code, not part of this mod): only what the mod calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.phys.shapes.VoxelShape;

public interface OrderedSubmitNodeCollector {
    /**
     * Draws nothing here; Minecraft queues the text for the frame.
     */
    default void submitText(PoseStack pose, float x, float y, FormattedCharSequence text, boolean shadow,
            Font.DisplayMode mode, int light, int color, int background, int outlineColor) { }

    default void submitShapeOutline(PoseStack pose, VoxelShape shape, RenderType type, int color, float width,
            boolean onlyVisible) { }
}
