/*
 * Builds the NPC editor's addon panel entries from the game editor's NpcEditorAddonRegistry for
 * one client-side entity. Each registry entry becomes an NpcAddonPanels.Entry that is placed after
 * its own id. Its panel is created lazily by a supplier that wraps the registry panel in an
 * Adapter.
 */
package net.lorvifen.npc.client;

import java.util.List;

import net.lorvifen.gameeditor.api.client.NpcEditorAddonRegistry;
import net.lorvifen.npc.api.client.NpcEditorAddonPlacement;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.LivingEntity;

final class DrmNpcAddonIntegration {

	/**
	 * Returns an empty list when there is no client level or when the id does not resolve to a
	 * LivingEntity.
	 */
	static List<NpcAddonPanels.Entry> entries(int entityId, Screen owner) {
		ClientLevel level = Minecraft.getInstance().level;
		if (level != null && level.getEntity(entityId) instanceof LivingEntity live) {
			return NpcEditorAddonRegistry.forNpc(live).stream().map(entry ->
					new NpcAddonPanels.Entry(entry.id(), entry.title(), NpcEditorAddonPlacement.after(entry.id()), () -> new Adapter(entry.factory().create(entityId, owner)))).toList();
		}
		return List.of();
	}

	/**
	 * Forwards every NpcAddonPanels.Panel method one to one to the registry panel. The
	 * int-codepoint character overload is not overridden, so it comes from the interface default
	 * and reaches the char method here.
	 */
	private record Adapter(NpcEditorAddonRegistry.Panel delegate) implements NpcAddonPanels.Panel {
		public void resize(int width, int height, double scale, int left) { delegate.resize(width, height, scale, left); }
		public void render(GuiGraphicsExtractor g, int mx, int my, float pt) { delegate.render(g, mx, my, pt); }
		public void tick() { delegate.tick(); }
		public boolean changed() { return delegate.changed(); }
		public boolean canSave() { return delegate.canSave(); }
		public boolean save() { return delegate.save(); }
		public boolean busy() { return delegate.busy(); }
		public void reset() { delegate.reset(); }
		public boolean modal() { return delegate.modal(); }
		public boolean click(double x, double y, int b) { return delegate.click(x, y, b); }
		public boolean drag(double x, double y, int b, double dx, double dy) { return delegate.drag(x, y, b, dx, dy); }
		public boolean release(double x, double y, int b) { return delegate.release(x, y, b); }
		public boolean scroll(double x, double y, double h, double v) { return delegate.scroll(x, y, h, v); }
		public boolean key(int k, int s, int m) { return delegate.key(k, s, m); }
		public boolean character(char c, int m) { return delegate.character(c, m); }
	}
}
