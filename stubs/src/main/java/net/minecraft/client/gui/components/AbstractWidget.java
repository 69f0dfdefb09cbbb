// Stand-in for Minecraft (outside code, not part of this mod): only what the mod calls.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/** A widget keeps its bounds, message and flags; it draws nothing. */
public abstract class AbstractWidget implements Renderable, GuiEventListener {
    private int x, y;
    protected int width, height;
    private Component message;
    public boolean active = true, visible = true;
    protected boolean isHovered;
    private boolean focused;

    public AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x; this.y = y; this.width = width; this.height = height; this.message = message;
    }

    public int getX() { return x; }
    public int getY() { return y; }
    public void setX(int x) { this.x = x; }
    public void setY(int y) { this.y = y; }
    public void setPosition(int x, int y) { this.x = x; this.y = y; }
    public int getWidth() { return width; }
    public int getHeight() { return height; }
    public void setWidth(int width) { this.width = width; }
    public void setHeight(int height) { this.height = height; }
    public Component getMessage() { return message; }
    public void setMessage(Component message) { this.message = message; }
    public boolean isFocused() { return focused; }
    public void setFocused(boolean focused) { this.focused = focused; }
    public boolean isHoveredOrFocused() { return isHovered || focused; }

    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partial) {
        if (!visible) return;
        isHovered = isMouseOver(mouseX, mouseY);
        extractWidgetRenderState(graphics, mouseX, mouseY, partial);
    }

    protected abstract void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partial);
    protected void updateWidgetNarration(NarrationElementOutput output) { }
    protected MutableComponent createNarrationMessage() { return message.copy(); }

    public boolean isMouseOver(double mx, double my) {
        return active && visible && mx >= x && my >= y && mx < x + width && my < y + height;
    }

    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Any button counts here; the game's widget accepts only its valid click button and plays
        // the click sound.
        if (!isMouseOver(event.x(), event.y())) return false;
        onClick(event, doubleClick);
        return true;
    }

    public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
        if (!active || !visible) return false;
        onDrag(event, dx, dy);
        return true;
    }

    public boolean mouseReleased(MouseButtonEvent event) {
        // Runs for every button and always claims the event; the game's widget does so only for
        // its valid click button.
        onRelease(event);
        return true;
    }

    public void onClick(MouseButtonEvent event, boolean doubleClick) { }
    protected void onDrag(MouseButtonEvent event, double dx, double dy) { }
    public void onRelease(MouseButtonEvent event) { }
}
