/*
 * EditBox drawn without its own border inside a padded surface. The text area is inset 5 pixels on
 * the left and top, and is 10 narrower and 9 shorter than the requested box, so width 200 and
 * height 18 give 190 by 9. Hit tests cover the outer box, and clicks are clamped inward.
 */
package net.lorvifen.npc.client;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public class NpcTextField extends EditBox {
	public NpcTextField(Font font, int x, int y, int w, int h, Component label) {
		super(font, x + 5, y + 5, Math.max(10, w - 10), h - 9, label);
		this.setBordered(false);
	}

	public void extractWidgetRenderState(GuiGraphicsExtractor g, int mx, int my, float partial) {
		// The surface is drawn at the outer box by reversing the constructor's inset.
		drawFieldSurface(g, getX() - 5, getY() - 5, getWidth() + 10, getHeight() + 9, isFocused());
		g.nextStratum();
		super.extractWidgetRenderState(g, mx, my, partial);
	}

	protected void drawFieldSurface(GuiGraphicsExtractor g, int x, int y, int w, int h, boolean active) {
		DrmClientBridge.textField(g, x, y, w, h, active);
	}

	@Override
	public boolean isMouseOver(double mouseX, double mouseY) {
		return visible && mouseX >= getX() - 5 && mouseX < getX() + getWidth() + 5
			&& mouseY >= getY() - 5 && mouseY < getY() + getHeight() + 4;
	}

	@Override
	public boolean mouseClicked(MouseButtonEvent event, boolean repeat) {
		if (!isMouseOver(event.x(), event.y())) return false;
		// Clicks on the padding are pulled to the nearest point inside the text area, so they
		// still focus the field and place the cursor.
		double x = Math.max(getX(), Math.min(getX() + getWidth() - 1, event.x()));
		double y = Math.max(getY(), Math.min(getY() + getHeight() - 1, event.y()));
		return super.mouseClicked(new MouseButtonEvent(x, y, event.buttonInfo()), repeat);
	}
}
