/*
 * Opens the DRM-backed config screen when DrmCapabilities.ui() allows it. If those classes fail to
 * link, a warning is logged and the standalone screen is used instead. Registration follows the
 * same check and logs a warning on a link failure.
 */
package net.lorvifen.npc.client;

import net.lorvifen.npc.LorvifenNpc;
import net.lorvifen.npc.compat.DrmCapabilities;
import net.minecraft.client.gui.screens.Screen;

public final class NpcConfigAccess {
	private NpcConfigAccess() {
	}

	public static Screen create(Screen parent) {
		if (DrmCapabilities.ui())
			try {
				return NpcDrmConfig.create(parent);
			} catch (LinkageError error) {
				LorvifenNpc.LOGGER.warn("Optional DRM config unavailable", error);
			}
		return new NpcStandaloneConfigScreen(parent);
	}

	public static void register() {
		if (DrmCapabilities.ui())
			try {
				NpcDrmConfig.register();
			} catch (LinkageError error) {
				LorvifenNpc.LOGGER.warn("Optional DRM config registration unavailable", error);
			}
	}
}
