/*
 * Draws a one-line caption clipped to its box and, while the pointer hovers text that does not
 * fit, scrolls it back and forth; each instance keeps its own hover timer.
 */
package net.lorvifen.npc.client;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

final class NpcCaptionUi {
	private long entered;
	private String previous = "";

	void draw(GuiGraphicsExtractor g, Font font, Component label, int x, int y,
			int width, int height, int color, int mx, int my, boolean centered) {
		width = Math.max(1, width);
		String text = label.getString();
		int textWidth = font.width(label);
		int overflow = Math.max(0, textWidth - width);
		boolean hover = mx >= x && mx < x + width && my >= y && my < y + height;
		long now = System.nanoTime() / 1_000_000L;
		// Restarts the timer when the text changes, the pointer leaves, or nothing overflows; the
		// next check starts it when hovering begins.
		if (!text.equals(previous) || !hover || overflow == 0) {
			entered = hover ? now : 0L;
			previous = text;
		}
		if (hover && entered == 0L)
			entered = now;
		int offset = 0;
		if (overflow > 0 && hover) {
			// Scrolls at 35 ms per pixel with a 700 ms pause, a scroll out, a 700 ms hold and a
			// scroll back; with overflow 20, travel is 700, the cycle is 2800, and phase 1050
			// gives offset 10.
			long travel = Math.max(1L, overflow * 35L);
			long elapsed = Math.max(0L, now - entered);
			long cycle = 1400L + 2L * travel;
			long phase = elapsed % cycle;
			if (phase > 700L && phase < 700L + travel)
				offset = (int) ((phase - 700L) / 35L);
			else if (phase >= 700L + travel && phase < 1400L + travel)
				offset = overflow;
			else if (phase >= 1400L + travel)
				offset = Math.max(0, overflow - (int) ((phase - 1400L - travel) / 35L));
		}
		g.enableScissor(x, y, x + width, y + height);
		try {
			// Centring applies only when the text fits.
			int i = centered && overflow == 0 ? (width - textWidth) / 2 : 0;
			g.text(font, label, x + i - offset, y + Math.max(0, (height - font.lineHeight) / 2),
					color, false);
		} finally {
			g.disableScissor();
		}
	}
}
