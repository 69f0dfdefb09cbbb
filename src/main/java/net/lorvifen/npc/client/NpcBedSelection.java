/*
 * Runs a bed-picking mode for the NPC editor: start closes the editor and remembers it with the
 * target NPC, use sends the block the player shift-uses, and the tick listener cancels on the
 * pause screen or after five minutes. A cancel waits up to five seconds for the server; accept
 * then reopens the editor with a "resume" response carrying the server's data, and clear ends the
 * mode.
 */
package net.lorvifen.npc.client;

import net.lorvifen.npc.NpcNetwork;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.util.Util;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.common.NeoForge;

final class NpcBedSelection {
	private static NpcEditorScreen owner;
	private static NpcNetwork.Response target;
	private static long expires;
	private static long cancelDeadline;
	private static boolean cancelling;

	/**
	 * Reads target, so it expects start to have run; uses are ignored while a cancel is pending or
	 * when not sneaking, and the block position goes out packed by BlockPos.asLong as a decimal
	 * string.
	 */
	static void use() {
		var mc = Minecraft.getInstance();
		if (!cancelling && mc.player.isShiftKeyDown() && mc.hitResult instanceof BlockHitResult hit)
			NpcNetwork.sendToServer(new NpcNetwork.Request("select_bed", target.entityId(), target.uuid(), 0,
					Long.toString(hit.getBlockPos().asLong())));
	}

	static boolean active() {
		return owner != null;
	}

	/**
	 * Each call adds another overlay listener and tick listener.
	 */
	static void register() {
		NeoForge.EVENT_BUS.addListener((RenderGuiEvent.Post event) -> {
			var g = event.getGuiGraphics();
			if (owner == null)
				return;
			var mc = Minecraft.getInstance();
			// The panel is at most 380 wide, keeps 12 px margins on each side and is centred
			// horizontally.
			int w = Math.min(380, mc.getWindow().getGuiScaledWidth() - 24);
			int x = (mc.getWindow().getGuiScaledWidth() - w) / 2;
			g.fill(x, 10, x + w, 66, 0xFF111820);
			DrmClientBridge.panel(g, x, 10, w, 56);
			g.text(mc.font, NpcEditorScreen.t("bed.select.title"), x + 10, 19, 0xFFFFDC78, false);
			g.textWithWordWrap(mc.font, NpcEditorScreen.t("bed.select.hint"), x + 10, 34, w - 20,
					0xFFE6EBF0);
		});
		NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post event) -> {
			var mc = Minecraft.getInstance();
			// If the server never answers a cancel, the mode is dropped locally after five
			// seconds.
			if (cancelling && Util.getMillis() > cancelDeadline) {
				clear();
				return;
			}
			if (owner != null && !cancelling
					&& (mc.gui.screen() instanceof PauseScreen || Util.getMillis() > expires)) {
				// Setting cancelling first keeps the cancel request from being resent every tick.
				cancelling = true;
				cancelDeadline = Util.getMillis() + 5000;
				NpcNetwork.sendToServer(new NpcNetwork.Request("cancel_bed", target.entityId(), target.uuid(), 0,
						""));
				mc.gui.setScreen(null);
			}
		});
	}

	static void start(NpcEditorScreen screen, NpcNetwork.Response packet) {
		owner = screen;
		target = packet;
		cancelling = false;
		expires = Util.getMillis() + 300000;
		Minecraft.getInstance().gui.setScreen(null);
	}

	static boolean accept(NpcNetwork.Response packet) {
		if (owner == null || !owner.matches(packet)
				|| !(packet.action().equals("bed_bound") || packet.action().equals("bed_cancel")))
			return false;
		// The owner is saved before clear wipes it, then handed the server's revision and data as
		// a resume packet.
		var screen = owner;
		clear();
		screen.accept(new NpcNetwork.Response("resume", packet.entityId(), packet.uuid(), packet.revision(),
				packet.data(), ""));
		Minecraft.getInstance().gui.setScreen(screen);
		return true;
	}

	static void clear() {
		owner = null;
		target = null;
		cancelling = false;
	}
}
