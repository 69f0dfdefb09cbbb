/*
 * Wires up the client side of the NPC mod through mod-bus events: the key mapping, the inventory
 * menu screen, the entity renderer and a deferred setup step. Setup installs the network receiver,
 * which offers each packet to a chain of client handlers and stops at the first one that claims
 * it. Packets no handler claims are routed to an editor. The two static fields carry an editor
 * screen and an optional follow-up action across a trip away from the editor. They are cleared on
 * logout, together with every client cache listed there.
 */
package net.lorvifen.npc.client;

import net.lorvifen.npc.LorvifenNpc;
import net.lorvifen.npc.NpcInventoryMenu;
import net.lorvifen.npc.NpcNetwork;
import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;

@EventBusSubscriber(modid = "lorvifen_npc", value = Dist.CLIENT)
public final class LorvifenNpcClient {
	/**
	 * Editor to put back on screen when a matching "resume" or "error" packet arrives; it is
	 * consumed and cleared the first time it is used.
	 */
	static NpcEditorScreen returningEditor;
	/**
	 * Runs after returningEditor is restored, and only for "resume"; an "error" packet discards
	 * it.
	 */
	static Runnable returningAction;

	@SubscribeEvent
	public static void keys(RegisterKeyMappingsEvent event) {
		event.register(NpcEmploymentClient.OPEN);
	}

	@SubscribeEvent
	public static void menus(RegisterMenuScreensEvent event) {
		event.register(NpcInventoryMenu.TYPE, NpcInventoryScreen::new);
	}

	@SubscribeEvent
	public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
		event.registerEntityRenderer(LorvifenNpc.NPC, LorvifenNpcRenderer::new);
	}

	@SubscribeEvent
	public static void setup(FMLClientSetupEvent event) {
		// enqueueWork runs these registrations on the main thread rather than on the parallel
		// setup worker.
		event.enqueueWork(() -> {
			NpcTextureCatalog.register();
			NpcBedSelection.register();
			NpcCookingBlockPicker.register();
			NpcClientPreferences.load();
			NpcConfigAccess.register();
			ModList.get().getModContainerById("lorvifen_npc")
					.orElseThrow().registerExtensionPoint(
							IConfigScreenFactory.class,
							(container, parent) -> NpcConfigAccess.create(parent));
			NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post e) -> NpcEmploymentClient.tick());
			// Handler order matters: the first accept that returns true consumes the packet, so
			// the editor routing below only sees packets that no earlier handler claimed.
			NpcNetwork.clientReceiver = packet -> {
				var client = Minecraft.getInstance();
				if (NpcTrainBindingScreen.acceptPacket(packet)) return;
				if (NpcEmploymentClient.accept(packet)) return;
				if (NpcAssetClient.accept(packet)) return;
				if (NpcCookingRecipeClient.accept(packet)) return;
				if (NpcGlobalClient.accept(packet)) return;
				if (NpcCoreControls.accept(packet)) return;
				if (NpcBedSelection.accept(packet)) return;
				if (returningEditor != null && returningEditor.matches(packet)
						&& (packet.action().equals("resume") || packet.action().equals("error"))) {
					// Both fields are copied to locals and cleared before the editor and action
					// run, so anything set during those calls is not wiped out afterwards.
					var editor = returningEditor;
					returningEditor = null;
					editor.accept(packet);
					client.gui.setScreen(editor);
					var action = returningAction;
					returningAction = null;
					if (action != null && packet.action().equals("resume")) action.run();
					return;
				}
				// An "open" packet always builds a new editor; other packets go to an editor on
				// screen, or to the one held by the inventory screen, and are otherwise dropped.
				if (packet.action().equals("open"))
					client.gui.setScreen(new NpcEditorScreen(packet));
				else if (client.gui.screen() instanceof NpcEditorScreen editor)
					editor.accept(packet);
				else if (client.gui.screen() instanceof NpcInventoryScreen screen
						&& screen.editor() != null)
					screen.editor().accept(packet);
			};
			if (LorvifenNpc.drm()) DrmClientBridge.register();
			// Dropping the pending return state and every cache on logout keeps data from one
			// server session out of the next.
			NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut e) -> {
				returningEditor = null;
				returningAction = null;
				NpcBedSelection.clear();
				NpcCookingRecipeClient.clear();
				NpcCookingBlockPicker.clear();
				NpcTrainBindingScreen.clear();
				NpcTextureCatalog.invalidate();
				NpcCoreControls.clear();
				NpcGlobalClient.clear();
				NpcAssetClient.clear();
				NpcEmploymentClient.clear();
			});
			NeoForge.EVENT_BUS.addListener((InputEvent.Key e) ->
					NpcCoreControls.key(e.getKey(), e.getAction(), e.getModifiers()));
			// HIGHEST priority lets this listener see the event first; a use is swallowed while
			// block selection consumes it, and an attack opens the core controls instead of
			// swinging the hand.
			NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, (InputEvent.InteractionKeyMappingTriggered e) -> {
				if (e.isUseItem() && NpcBlockSelectionInput.use()) {
					e.setSwingHand(false);
					e.setCanceled(true);
				} else if (e.isAttack() && NpcCoreControls.available()) {
					NpcCoreControls.open();
					e.setSwingHand(false);
					e.setCanceled(true);
				}
			});
		});
	}
}
