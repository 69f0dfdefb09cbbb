/*
 * Builds a scrolling category list in which headings are drawn text and other items are buttons.
 * The constructor lays out all rows, clamps the given offset and creates buttons only for rows
 * that intersect the viewport, so a new scroll position needs a new instance. render draws the
 * visible headings and the scrollbar, while scrollbar and dragged let the screen turn pointer
 * drags into a new offset.
 */
package net.lorvifen.npc.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

final class NpcCategoryList {
	record Item(String id, Component label, boolean heading, BooleanSupplier selected, Runnable choose) {
	}

	/**
	 * Keyed by item id; a later item with the same id replaces the earlier button.
	 */
	final Map<String, Button> buttons = new HashMap<>();
	private final Font font;
	private final NpcListViewport viewport;
	private final List<Row> rows = new ArrayList<>();
	final int scroll;
	final int maxScroll;

	private record Row(Item item, int top, int height) {
	}

	NpcCategoryList(Font font, int x, int y, int w, int h, int offset,
			List<Item> items, Consumer<Button> add) {
		this.font = font;
		// Widened 6 px left and 12 px right of the rows so the scrollbar falls inside it.
		viewport = new NpcListViewport(x - 6, y, w + 18, h);
		int top = 0;
		for (var item : items) {
			// Headings size to their wrapped lines plus 10, at least 20; other rows are 20 tall.
			int height = item.heading
					? Math.max(20, font.split(item.label, w - 16).size() * font.lineHeight + 10) : 20;
			rows.add(new Row(item, top, height));
			top += height;
		}
		maxScroll = Math.max(0, top - h);
		scroll = Math.max(0, Math.min(offset, maxScroll));
		for (var row : rows) {
			int yy = y + row.top - scroll;
			// Headings and rows lying wholly outside the viewport get no button.
			if (row.item.heading || yy + row.height <= y || yy >= y + h)
				continue;
			var b = new Button(x, yy, w, row.height, row.item.label, v -> row.item.choose.run(),
					Supplier::get) {
				private final NpcCaptionUi caption = new NpcCaptionUi();

				@Override
				public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
					NpcInput.doubleClick = doubleClick;
					double mx = event.x(), my = event.y();
					int button = NpcInput.legacyButton(event.button());
					// Clicks outside the viewport are ignored, so a partly clipped button cannot
					// be hit through its hidden part.
					return viewport.contains(mx, my)
							&& super.mouseClicked(NpcInput.click(mx, my, button), NpcInput.doubleClick);
				}

				@Override
				protected void extractContents(GuiGraphicsExtractor g, int mx, int my, float partial) {
					viewport.begin(g);
					try {
						DrmClientBridge.row(g, getX(), getY(), getWidth(), getHeight(),
								row.item.selected.getAsBoolean(), isHoveredOrFocused());
						caption.draw(g, font, getMessage(), getX() + 8, getY(),
								getWidth() - 16, getHeight(), 0xFFBBC7D6, mx, my, true);
					} finally {
						viewport.end(g);
					}
				}
			};
			buttons.put(row.item.id, b);
			add.accept(b);
		}
	}

	void render(GuiGraphicsExtractor g) {
		viewport.begin(g);
		try {
			for (var row : rows) {
				if (!row.item.heading)
					continue;
				int yy = viewport.y + row.top - scroll;
				if (yy + row.height > viewport.y && yy < viewport.y + viewport.h)
					g.textWithWordWrap(font, row.item.label, viewport.x, yy + 5,
							viewport.w - 18, 0xFF9DCAC3);
			}
		} finally {
			viewport.end(g);
		}
		if (maxScroll > 0) {
			// Thumb length follows the visible share, at least 18 and at most the track height
			// minus one; with h 100 and maxScroll 100 it is 50.
			int thumb = Math.min(
					Math.max(1, viewport.h - 1),
					Math.max(18, viewport.h * viewport.h / (viewport.h + maxScroll)));
			DrmClientBridge.scrollbar(g, viewport.x + viewport.w - 4, viewport.y, viewport.h,
					viewport.y + (viewport.h - thumb) * scroll / maxScroll, thumb, false);
		}
	}

	boolean contains(double mx, double my) {
		return viewport.contains(mx, my);
	}

	boolean scrollbar(double mx, double my) {
		// The hit zone spans from 8 px left of the viewport's right edge to 6 px beyond it.
		return maxScroll > 0
				&& mx >= viewport.x + viewport.w - 8 && mx < viewport.x + viewport.w + 6
				&& my >= viewport.y && my < viewport.y + viewport.h;
	}

	int dragged(double my) {
		int thumb = Math.min(
				Math.max(1, viewport.h - 1),
				Math.max(18, viewport.h * viewport.h / (viewport.h + maxScroll)));
		// Centres the thumb on the pointer; with h 100, thumb 50 and the pointer 50 px down, (50 -
		// 25) / 50 * 100 gives scroll 50.
		return Math.max(0, Math.min(maxScroll, (int) Math.round(
				(my - viewport.y - thumb / 2.0) / Math.max(1, viewport.h - thumb) * maxScroll)));
	}
}
