// Stand-in for Minecraft (outside code, not part of this mod): only what the mod calls.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/** A slider over 0..1: a click or drag sets the value from the pointer's x. */
public abstract class AbstractSliderButton extends AbstractWidget {
    protected double value;

    public AbstractSliderButton(int x, int y, int width, int height, Component message, double value) {
        super(x, y, width, height, message);
        this.value = value;
    }

    protected abstract void updateMessage();
    protected abstract void applyValue();

    /**
     * There is no keyPressed here, so the arrow keys that move the game's slider do nothing.
     */
    public void onClick(MouseButtonEvent event, boolean doubleClick) { valueAt(event.x()); }
    protected void onDrag(MouseButtonEvent event, double dx, double dy) { valueAt(event.x()); }

    private void valueAt(double mouseX) {
        double old = value;
        value = Math.max(0, Math.min(1, (mouseX - getX() - 4) / (width - 8)));
        if (old != value) applyValue();
        updateMessage();
    }

    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partial) { }
}
