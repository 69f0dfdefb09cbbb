/*
 * Defines the panel contract and entry record the NPC editor uses for optional addon panels, and
 * gates access to them. entries returns an empty list unless DrmCapabilities.ui() reports the UI
 * is available. Even then, a LinkageError raised while running DrmNpcAddonIntegration is logged
 * and also yields an empty list.
 */
package net.lorvifen.npc.client;

import java.util.List;
import java.util.function.Supplier;

import net.lorvifen.npc.LorvifenNpc;
import net.lorvifen.npc.compat.DrmCapabilities;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Optional editor addon panels, offered only when the DRM UI is available. */
final class NpcAddonPanels {
	interface Panel {
		void resize(int width, int height, double scale, int left);
		void render(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick);
		void tick();
		boolean changed();
		boolean canSave();
		boolean save();
		boolean busy();
		void reset();
		boolean modal();
		boolean click(double x, double y, int button);
		boolean drag(double x, double y, int button, double dx, double dy);
		boolean release(double x, double y, int button);
		boolean scroll(double x, double y, double horizontal, double vertical);
		boolean key(int key, int scanCode, int modifiers);
		boolean character(char character, int modifiers);
		/**
		 * Codepoints outside the Basic Multilingual Plane, such as 0x1F600, return false without
		 * reaching the char method. BMP codepoints are cast and forwarded.
		 */
		default boolean character(int codepoint, int modifiers) { return Character.isBmpCodePoint(codepoint) && character((char) codepoint, modifiers); }
	}

	/**
	 * afterCategory names the entry the panel is placed after, and factory creates the panel only
	 * when it is called.
	 */
	record Entry(String id, Component title, String afterCategory, Supplier<Panel> factory) {}

	private NpcAddonPanels() {}

	static List<Entry> entries(int entityId, Screen owner) {
		// The capability check runs before DrmNpcAddonIntegration is touched at all.
		if (!DrmCapabilities.ui()) {
			return List.of();
		}
		try {
			return DrmNpcAddonIntegration.entries(entityId, owner);
		} catch (LinkageError error) {
			LorvifenNpc.LOGGER.warn("Optional editor addons unavailable", error);
			return List.of();
		}
	}
}
