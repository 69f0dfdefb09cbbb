// Stand-in for Minecraft (outside code, not part of this mod): only what the mod calls.
package net.minecraft.client.gui;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;
import org.joml.Matrix3x2fStack;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Takes the screen's drawing calls and draws nothing; only the pose stack keeps state. */
public class GuiGraphicsExtractor {
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);

    public Matrix3x2fStack pose() { return pose; }
    public void nextStratum() { }
    public void fill(int x0, int y0, int x1, int y1, int color) { }
    public void outline(int x, int y, int width, int height, int color) { }
    public void enableScissor(int x0, int y0, int x1, int y1) { }
    /**
     * Minecraft keeps a scissor stack and throws on underflow; here, calling this without a
     * matching enableScissor passes silently.
     */
    public void disableScissor() { }
    public void text(Font font, String text, int x, int y, int color, boolean shadow) { }
    public void text(Font font, Component text, int x, int y, int color, boolean shadow) { }
    public void text(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) { }
    public void centeredText(Font font, String text, int x, int y, int color) { }
    public void centeredText(Font font, Component text, int x, int y, int color) { }
    public void centeredText(Font font, FormattedCharSequence text, int x, int y, int color) { }
    public void textWithWordWrap(Font font, Component text, int x, int y, int width, int color) { }
    public void item(ItemStack stack, int x, int y) { }
    public void itemDecorations(Font font, ItemStack stack, int x, int y) { }
    public void setTooltipForNextFrame(Font font, ItemStack stack, int x, int y) { }
    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height,
            int sourceWidth, int sourceHeight, int textureWidth, int textureHeight) { }
    public void entity(EntityRenderState state, float scale, Vector3f translation, Quaternionf rotation,
            Quaternionf cameraRotation, int x0, int y0, int x1, int y1) { }
}
