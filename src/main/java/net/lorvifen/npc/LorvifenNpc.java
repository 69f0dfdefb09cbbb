/*
 * Mod entry point that wires everything up from the constructor. On the mod bus it registers the
 * network payloads, the NPC entity type, the three core items, the ticket types, the menu, the
 * creative tab, the NPC attributes and the deferred common setup. On the game bus it adds
 * editor-tool interaction and command registration. NPC and CORE are static and stay unset until
 * the registry callbacks run.
 */
package net.lorvifen.npc;

import net.lorvifen.npc.compat.DrmBridge;
import net.lorvifen.npc.compat.DrmCapabilities;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Mod(LorvifenNpc.ID)
public final class LorvifenNpc {
	public static final String ID = "lorvifen_npc";
	public static final Logger LOGGER = LoggerFactory.getLogger(ID);
	/**
	 * Assigned inside the ENTITY_TYPE registration callback. The attribute listener reads it
	 * later, so it depends on registration having run first.
	 */
	public static EntityType<LorvifenNpcEntity> NPC;
	public static Item CORE;

	/**
	 * Every LorvifenCoreItem instance counts, including the npc_wand and npc_spawn_egg items, not
	 * just CORE.
	 */
	public static boolean isCore(ItemStack stack) {
		return stack.getItem() instanceof LorvifenCoreItem;
	}

	public static boolean drm() {
		return DrmCapabilities.has("net.lorvifen.gameeditor.LorvifenPersistentData");
	}

	public static Identifier id(String path) {
		return Identifier.fromNamespaceAndPath(ID, path);
	}

	public LorvifenNpc(IEventBus bus) {
		bus.addListener(NpcNetwork::registerPayloads);
		bus.addListener((RegisterEvent event) -> {
			event.register(Registries.ENTITY_TYPE, helper -> {
				// The hitbox is 0.6 wide and 1.8 tall, tracked out to 16 chunks, with position
				// updates sent every 3 ticks.
				NPC = EntityType.Builder.of(LorvifenNpcEntity::new, MobCategory.CREATURE)
					.sized(0.6f, 1.8f).clientTrackingRange(16).updateInterval(3)
					.build(ResourceKey.create(Registries.ENTITY_TYPE, id("npc")));
				helper.register(id("npc"), NPC);
			});
			event.register(Registries.ITEM, helper -> {
				CORE = new LorvifenCoreItem(new Item.Properties().setId(ResourceKey.create(Registries.ITEM, id("lorvifen_core"))).stacksTo(1));
				helper.register(id("lorvifen_core"), CORE);
				// These extra ids get separate LorvifenCoreItem instances with the same behaviour.
				// Only lorvifen_core is kept in CORE.
				helper.register(id("npc_wand"), new LorvifenCoreItem(new Item.Properties()
					.setId(ResourceKey.create(Registries.ITEM, id("npc_wand"))).stacksTo(1)));
				helper.register(id("npc_spawn_egg"), new LorvifenCoreItem(new Item.Properties()
					.setId(ResourceKey.create(Registries.ITEM, id("npc_spawn_egg"))).stacksTo(1)));
			});
			event.register(Registries.TICKET_TYPE, helper -> {
				helper.register(id("changing"), NpcTickets.CHANGING);
				helper.register(id("clipboard"), NpcTickets.CLIPBOARD);
			});
			event.register(Registries.MENU, helper -> helper.register(id("inventory"), NpcInventoryMenu.TYPE));
			event.register(Registries.CREATIVE_MODE_TAB, helper -> helper.register(id("main"), NpcCreativeTab.create()));
		});
		// Uses NPC, which has been set by this point because entity registration fires before
		// attribute creation.
		bus.addListener((EntityAttributeCreationEvent event) -> event.put(NPC, LorvifenNpcEntity.attributes().build()));
		// enqueueWork defers these calls to the main thread. They run in this order: name config,
		// network, residence binding, then the DRM bridge.
		bus.addListener((FMLCommonSetupEvent event) -> event.enqueueWork(() -> {
			NpcNames.loadConfig();
			NpcNetwork.register();
			ResidenceBinding.register();
			DrmBridge.initialize();
		}));
		// HIGHEST priority makes an editing tool reach npc.mobInteract before other handlers.
		// Cancelling the event with that result stops the normal interaction from also running.
		NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, (PlayerInteractEvent.EntityInteract event) -> {
			if (event.getTarget() instanceof LorvifenNpcEntity npc && NpcEditorTools.editing(event.getEntity().getItemInHand(event.getHand()))) {
				event.setCancellationResult(npc.mobInteract(event.getEntity(), event.getHand()));
				event.setCanceled(true);
			}
		});
		NeoForge.EVENT_BUS.addListener((RegisterCommandsEvent event) -> NpcCommands.register(event.getDispatcher()));
	}
}
