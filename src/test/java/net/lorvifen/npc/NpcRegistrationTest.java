/*
 * Starts the host once for the class and reads back what the mod put into the game's registries
 * while loading. The first test finds the NPC entity type, the three one-per-stack
 * LorvifenCoreItem items, two ticket types, the inventory menu and the creative tab under the
 * mod's ids. The second test checks the entity's base attributes, the payload maps for each
 * direction and the dnpc command tree through tab completion.
 */
package net.lorvifen.npc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.List;
import java.util.Set;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.loading.StandInLauncher;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** What the mod registers while the host loads it. */
class NpcRegistrationTest {
    /**
     * Static so both tests share one started host and read its server and player.
     */
    private static StandInLauncher host;

    @BeforeAll
    static void load() throws Exception {
        // Starting the host loads the mod, which fills the registries every assertion below reads.
        host = StandInLauncher.start(null);
    }

    @Test
    void registersTheEntityCoreItemsTicketsMenuAndTab() {
        assertNotNull(LorvifenNpc.NPC);
        // Looking the type up by id shows it is registered, not only held in the field.
        assertSame(LorvifenNpc.NPC, BuiltInRegistries.ENTITY_TYPE.getValue(LorvifenNpc.id("npc")));
        assertSame(LorvifenNpc.CORE, BuiltInRegistries.ITEM.getValue(LorvifenNpc.id("lorvifen_core")));
        // Each item must be a LorvifenCoreItem with a stack size of 1; the id is passed as the
        // failure message so a broken entry names itself.
        for (String id : new String[] {"lorvifen_core", "npc_wand", "npc_spawn_egg"}) {
            Item item = BuiltInRegistries.ITEM.getValue(LorvifenNpc.id(id));
            assertInstanceOf(LorvifenCoreItem.class, item, id);
            assertEquals(1, new ItemStack(item).getMaxStackSize(), id);
        }
        assertSame(NpcTickets.CHANGING, BuiltInRegistries.TICKET_TYPE.getValue(LorvifenNpc.id("changing")));
        assertSame(NpcTickets.CLIPBOARD, BuiltInRegistries.TICKET_TYPE.getValue(LorvifenNpc.id("clipboard")));
        assertSame(NpcInventoryMenu.TYPE, BuiltInRegistries.MENU.getValue(LorvifenNpc.id("inventory")));

        CreativeModeTab tab = BuiltInRegistries.CREATIVE_MODE_TAB.getValue(LorvifenNpc.id("main"));
        assertSame(NpcCreativeTab.TAB, tab);
        assertEquals("Lorvifen NPC", tab.getDisplayName().getString());
        assertSame(LorvifenNpc.CORE, tab.getIconItem().getItem());
        // The tab's display items are filled by buildContents, so it runs before the first one is
        // read; the core is expected in first place.
        tab.buildContents(new CreativeModeTab.ItemDisplayParameters(null, true));
        assertSame(LorvifenNpc.CORE, tab.getDisplayItems().iterator().next().getItem());
    }

    @Test
    void registersAttributesPayloadsAndCommands() throws CommandSyntaxException {
        // forType only answers for a type whose attributes the mod registered; the three base
        // values are checked exactly.
        AttributeSupplier attributes = AttributeSupplier.forType(LorvifenNpc.NPC);
        assertEquals(20D, attributes.getBaseValue(Attributes.MAX_HEALTH));
        assertEquals(0.25D, attributes.getBaseValue(Attributes.MOVEMENT_SPEED));
        assertEquals(4D, attributes.getBaseValue(Attributes.ATTACK_DAMAGE));

        // Request travels client to server and Response server to client, so each must sit in the
        // map for its own direction.
        assertTrue(PayloadRegistrar.TO_SERVER.containsKey(NpcNetwork.Request.TYPE));
        assertTrue(PayloadRegistrar.TO_CLIENT.containsKey(NpcNetwork.Response.TYPE));

        // Completions are asked for as the host's player, so the suggestions are those that
        // player's command source sees.
        var dispatcher = host.server.getCommands().getDispatcher();
        var source = host.player.createCommandSourceStack();
        // The top-level literals are compared as sets, so their order is not checked; the mode
        // values below are compared as a list, order included.
        assertEquals(Set.of("create", "core", "wand", "edit", "info", "clone", "remove", "mode", "name"),
                Set.copyOf(dispatcher.getCompletionSuggestions("dnpc ", source).texts()));
        assertEquals(List.of("stand", "wander", "guard", "follow"), dispatcher.getCompletionSuggestions("dnpc mode ", source).texts());
    }
}
