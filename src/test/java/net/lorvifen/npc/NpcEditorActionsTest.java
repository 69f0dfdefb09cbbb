/*
 * Sends the server the requests that the NPC editor screen makes through NpcNetwork, each with the
 * NPC's entity id, UUID and revision, then checks the answer and the NPC's state. Before each
 * test, listen wraps the client receiver, so every response is both recorded in answers and passed
 * on to the screen; cleanUp puts the receiver back, ends any edit, discards the NPC and closes the
 * screen. Every request or button click first goes through pace, which keeps to the server's rate
 * limit and clears answers. Because of this, send returns the last response to its own request, or
 * null when none came. The host, player and the static answers, printed and SENT state are shared
 * by all tests.
 */
package net.lorvifen.npc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;
import net.lorvifen.npc.client.NpcEditorScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.animal.pig.Pig;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.fml.loading.StandInLauncher;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The editor requests of NpcNetwork, sent as the editor screen sends them, and what the server answers. */
class NpcEditorActionsTest {
    /**
     * Started once and shared by every test.
     */
    static StandInLauncher host;
    /** The responses the client received since the last request. */
    static final List<NpcNetwork.Response> answers = new ArrayList<>();
    /** What the host printed while the last request was handled. */
    static String printed = "";
    /**
     * Send times from System.nanoTime, oldest first, of up to the last 10 requests; pace reads and
     * trims them.
     */
    private static final Deque<Long> SENT = new ArrayDeque<>();
    /**
     * The client receiver in place before listen wraps it. cleanUp restores it, so each test wraps
     * the real receiver rather than the previous test's wrapper, which would record each answer
     * twice.
     */
    private static Consumer<NpcNetwork.Response> receiver;
    /**
     * The current test's NPC. cleanUp ends its edit and discards it if it is still there.
     */
    LorvifenNpcEntity npc;

    @BeforeAll
    static void startHost() throws Exception {
        host = StandInLauncher.start(null);
        // Requests of earlier tests leave the server's rate window open for up to a second.
        Thread.sleep(1100);
    }

    @BeforeEach
    void listen() {
        receiver = NpcNetwork.clientReceiver;
        // The wrapper records the response first and then forwards it, so the screen still reacts
        // to every answer.
        NpcNetwork.clientReceiver = response -> { answers.add(response); receiver.accept(response); };
    }

    @AfterEach
    void cleanUp() {
        NpcNetwork.clientReceiver = receiver;
        // end_edit releases the editor hold before the NPC is discarded. The empty run after
        // setScreen lets the host handle both.
        if (npc != null && !npc.isRemoved()) { send(npc, "end_edit", ""); npc.discard(); }
        host.client.gui.setScreen(null);
        host.run("");
    }

    /** Creates an NPC with the command, which opens its editor, and finds it by its name. */
    static LorvifenNpcEntity create(String name) {
        // The editor screen that the command opens stays open, so tests can click its buttons.
        host.run("/dnpc create " + name);
        return host.level.getEntitiesOfClass(LorvifenNpcEntity.class, host.player.getBoundingBox().inflate(8)).stream()
                .filter(each -> each.settings().name.equals(name)).findFirst().orElseThrow();
    }

    /** Sends a request as the editor screen builds it (its entity, UUID and revision) and returns the last answer. */
    static NpcNetwork.Response send(LorvifenNpcEntity npc, String action, String data) {
        return send(new NpcNetwork.Request(action, npc.getId(), npc.getUUID(), npc.revision(), data));
    }

    static NpcNetwork.Response send(NpcNetwork.Request request) {
        pace();
        NpcNetwork.sendToServer(request);
        // The empty command only lets the host handle the request, and it returns what the host
        // printed. answers then holds the responses received meanwhile; an empty list gives null.
        printed = host.run("");
        return answers.isEmpty() ? null : answers.getLast();
    }

    /** Presses a button of the open screen, which may send a request. */
    static String click(String text) {
        pace();
        return host.run("click " + text);
    }

    /** Keeps to at most 10 requests in any second, so the server's rate window never refuses one unasked. */
    static void pace() {
        long now = System.nanoTime();
        // Once 10 sends are recorded and the oldest is less than a second old, pace sleeps until
        // that send is a second old, plus 1 ms to make up for rounding down to whole milliseconds.
        // Example: with the oldest sent 400 ms ago, it waits (1,000,000,000 − 400,000,000) /
        // 1,000,000 + 1 = 601 ms.
        while (SENT.size() >= 10 && now - SENT.peekFirst() < 1_000_000_000L) {
            sleep((1_000_000_000L - (now - SENT.peekFirst())) / 1_000_000L + 1);
            now = System.nanoTime();
        }
        while (SENT.size() >= 10) SENT.removeFirst();
        SENT.addLast(now);
        // Clearing here means that send and click see only answers to the request they make.
        answers.clear();
    }

    static void sleep(long millis) {
        // An interrupt is rethrown as an unchecked exception, so the helper needs no throws
        // clause.
        try { Thread.sleep(millis); } catch (InterruptedException exception) { throw new IllegalStateException(exception); }
    }

    static JsonObject json(String text) {
        return JsonParser.parseString(text).getAsJsonObject();
    }

    @Test
    void openResumeHeartbeatAndEndEditHoldAndReleaseTheEditor() {
        npc = create("Opal");
        // The open response returns the NPC's settings as data and repeats create_new in info.
        NpcNetwork.Response open = send(npc, "open", "create_new");
        assertEquals("open", open.action());
        assertEquals("Opal", json(open.data()).get("name").getAsString());
        assertEquals("create_new", open.info());
        assertTrue(host.client.gui.screen() instanceof NpcEditorScreen);
        // An open whose data is 32 x's is answered with an empty info, and the NPC stays held.
        assertEquals("", send(npc, "open", "x".repeat(32)).info());
        assertTrue(npc.editorHeld());

        assertEquals("resume", send(npc, "resume", "").action());
        // A hold lasts 120 ticks; the open screen's heartbeat, every 40 ticks, renews it.
        for (int i = 0; i < 3; i++) pace();
        host.run("tick 130");
        assertTrue(npc.editorHeld());
        // Closing the editor ends the edit.
        pace();
        host.client.gui.screen().onClose();
        host.run("");
        assertFalse(npc.editorHeld());
    }

    @Test
    void saveAppliesTheDraftAndAFollowModeFollowsTheEditor() {
        npc = create("Sage");
        JsonObject draft = json(npc.settings().toJson());
        draft.addProperty("title", "Guard");
        draft.addProperty("mode", "FOLLOW");
        long revision = npc.revision();
        // The draft sets FOLLOW mode, so the NPC follows the player who sent the save.
        NpcNetwork.Response saved = send(npc, "save", draft.toString());
        assertEquals("saved", saved.action());
        assertEquals("Guard", npc.settings().title);
        assertEquals(host.player.getUUID(), npc.followPlayer());
        // The saved response carries the new revision, which differs from the one before and
        // equals the NPC's.
        assertNotEquals(revision, saved.revision());
        assertEquals(npc.revision(), saved.revision());

        // A draft that does not parse changes nothing and is answered "invalid".
        assertEquals("invalid", send(npc, "save", "{").info());
        assertEquals("Guard", npc.settings().title);
    }

    @Test
    void textureChangesOnlyFromTheTextureTheEditorShows() {
        npc = create("Tex");
        String steve = npc.texture();
        JsonObject change = new JsonObject();
        change.addProperty("texture", "minecraft:textures/entity/player/slim/alex.png");
        // original is the texture the editor showed; the change is judged against the NPC's
        // current texture.
        change.addProperty("original", steve);
        NpcNetwork.Response answer = send(npc, "texture", change.toString());
        assertEquals("texture", answer.action());
        assertEquals("minecraft:textures/entity/player/slim/alex.png", npc.texture());
        assertEquals(npc.texture(), answer.data());
        // Sent again from the old texture, the change conflicts with the new one.
        change.addProperty("texture", steve);
        assertEquals("conflict", send(npc, "texture", change.toString()).info());
        change.addProperty("original", npc.texture());
        // With original now current, only the new value is checked. "no texture" is not a valid
        // resource location, so the answer is invalid and the texture stays Alex's.
        change.addProperty("texture", "no texture");
        assertEquals("invalid", send(npc, "texture", change.toString()).info());
        assertEquals("minecraft:textures/entity/player/slim/alex.png", npc.texture());
    }

    @Test
    void presetSaveListAndLoadCarryOneCategoryIntoTheDraft() {
        npc = create("Pia");
        JsonObject settings = json(npc.settings().toJson());
        settings.addProperty("title", "Baker");
        JsonObject preset = new JsonObject();
        preset.addProperty("category", "identity");
        preset.addProperty("name", "pia_identity");
        preset.add("settings", settings);
        assertEquals("preset_saved", send(npc, "preset_save", preset.toString()).info());
        // A saved preset is never overwritten.
        assertEquals("invalid", send(npc, "preset_save", preset.toString()).info());

        // The screen asks for its category's list, then loads the chosen one into its draft; Save keeps it.
        NpcEditorScreen screen = (NpcEditorScreen) host.client.gui.screen();
        answers.clear();
        // openCategoryPreset(false) makes the screen send its own list request. The answer's info
        // names the identity category, and its data lists pia_identity.
        screen.openCategoryPreset(false);
        host.run("");
        NpcNetwork.Response listed = answers.getLast();
        assertEquals("preset_list", listed.action());
        assertEquals("identity", listed.info());
        assertTrue(listed.data().contains("\"pia_identity\""), listed.data());
        // The load request carries only the category and the name.
        preset.remove("settings");
        NpcNetwork.Response loaded = send(npc, "preset_load", preset.toString());
        assertEquals("preset_loaded", loaded.action());
        assertEquals("Baker", json(loaded.data()).getAsJsonObject("settings").get("title").getAsString());
        // Loading fills only the client's draft. The NPC's title stays empty until Save sends the
        // draft.
        assertEquals("", npc.settings().title);
        assertTrue(click("Save").contains("Response[action=saved"));
        assertEquals("Baker", npc.settings().title);
    }

    @Test
    void aFieldCorrectedAfterAFailedSaveIsSaved() {
        npc = create("Rhea");
        // Opens the respawn section and focuses its delay field before the two key presses.
        click("Respawn");
        click("Delay (seconds)");
        host.run("key 42");
        host.run("key 42");
        // The emptied delay does not parse, so Save sends nothing; typed again, it is saved.
        assertFalse(click("Save").contains("Response[action=saved"));
        host.run("type 45");
        assertTrue(click("Save").contains("Response[action=saved"));
        // The retyped 45 is stored as the respawn delay in seconds.
        assertEquals(45, npc.settings().respawn.delaySeconds);
    }

    @Test
    void exportListsAndLoadsATemplate() throws Exception {
        npc = create("Tess");
        JsonObject settings = json(npc.settings().toJson());
        settings.addProperty("title", "Smith");
        JsonObject export = new JsonObject();
        export.addProperty("name", "tess_template");
        export.add("settings", settings);
        NpcNetwork.Response exported = send(npc, "export", export.toString());
        // An export is answered with a notice whose info is exported. A second export under the
        // same name is invalid.
        assertEquals("notice", exported.action());
        assertEquals("exported", exported.info());
        assertEquals("invalid", send(npc, "export", export.toString()).info());

        // The Load button asks for the list; choosing a template loads it into the draft, and Save applies it.
        assertTrue(click("Load").contains("Response[action=templates"));
        assertTrue(answers.getLast().data().contains("\"tess_template\""), answers.getLast().data());
        NpcNetwork.Response loaded = send(npc, "load", "tess_template");
        assertEquals("loaded", loaded.action());
        assertEquals("tess_template", json(loaded.data()).get("templateName").getAsString());
        // As with presets, loading changes only the draft until Save.
        assertEquals("", npc.settings().title);
        assertTrue(click("Save").contains("Response[action=saved"));
        assertEquals("Smith", npc.settings().title);
        // An unknown template name is answered invalid.
        assertEquals("invalid", send(npc, "load", "no_such_template").info());

        // "Save as" over a loaded template needs one captured from an NPC, not bare settings.
        NpcTemplates.save(host.server, "tess_settings", npc.settings());
        export.addProperty("name", "tess_copy");
        export.addProperty("templateName", "tess_settings");
        // A templateName that names a settings-only template gets template_save_npc_first. Naming
        // the NPC-captured tess_template lets the export succeed under the new name tess_copy.
        assertEquals("template_save_npc_first", send(npc, "export", export.toString()).info());
        export.addProperty("templateName", "tess_template");
        assertEquals("exported", send(npc, "export", export.toString()).info());
    }

    @Test
    void equipmentCopiesThePlayersItemsToTheNpc() {
        npc = create("Eve");
        // The player's items are set before the request and cleared in finally, so later tests
        // start with an empty head and main hand.
        host.player.setItemSlot(EquipmentSlot.HEAD, new ItemStack(Items.BOOK));
        host.player.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.FISHING_ROD));
        try {
            long revision = npc.revision();
            NpcNetwork.Response answer = send(npc, "equipment", "");
            assertEquals("equipment", answer.action());
            assertEquals(Items.BOOK, npc.getItemBySlot(EquipmentSlot.HEAD).getItem());
            assertEquals(Items.FISHING_ROD, npc.getItemBySlot(EquipmentSlot.MAINHAND).getItem());
            // The NPC gets its own stack objects, not the player's.
            assertNotSame(host.player.getItemBySlot(EquipmentSlot.HEAD), npc.getItemBySlot(EquipmentSlot.HEAD));
            // Changing the equipment moves the revision on.
            assertNotEquals(revision, npc.revision());
        } finally {
            host.player.setItemSlot(EquipmentSlot.HEAD, ItemStack.EMPTY);
            host.player.setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
        }
    }

    @Test
    void inventoryOpensTheNpcMenuAndItemPickFillsTheCursor() {
        npc = create("Ivy");
        JsonObject pick = new JsonObject();
        pick.addProperty("id", "minecraft:book");
        pick.addProperty("count", 3);
        // Without the NPC's menu open a pick is refused.
        assertEquals("item_pick", send(npc, "item_pick", pick.toString()).info());
        try {
            assertEquals("inventory_opened", send(npc, "inventory", "").action());
            // The server opens the NPC's inventory menu as the player's container menu, tied to
            // the NPC's entity id.
            NpcInventoryMenu menu = (NpcInventoryMenu) host.player.containerMenu;
            assertEquals(npc.getId(), menu.entityId);
            // A pick that succeeds gets no response, so send returns null; the 3 books are then on
            // the cursor.
            assertNull(send(npc, "item_pick", pick.toString()));
            assertEquals(Items.BOOK, menu.getCarried().getItem());
            assertEquals(3, menu.getCarried().getCount());
            // A pick onto a full cursor is refused.
            assertEquals("item_pick", send(npc, "item_pick", pick.toString()).info());
        } finally {
            // The cursor is emptied and the menu closed even if an assertion fails, so later tests
            // start with no open container.
            host.player.containerMenu.setCarried(ItemStack.EMPTY);
            host.player.closeContainer();
        }
    }

    @Test
    void homeMovesTheHomeToWhereTheNpcStands() {
        npc = create("Hal");
        // Moving the NPC 3 blocks along x puts it away from the spot where it was created.
        npc.snapTo(npc.getX() + 3, npc.getY(), npc.getZ(), 0, 0);
        NpcNetwork.Response answer = send(npc, "home", "");
        assertEquals("notice", answer.action());
        assertEquals("home", answer.info());
        assertEquals(npc.blockPosition().getX(), npc.settings().homeX);
        // The editor's JSON reports the same homeX as the settings.
        assertEquals(npc.blockPosition().getX(), json(npc.editorJson()).get("homeX").getAsInt());
    }

    @Test
    void bindBedWaitsForABedAndClearBedDropsTheBoundOne() {
        npc = create("Bea");
        // The NPC's first house id goes into the draft as houseId.
        String house = npc.settings().houses.getFirst().id;
        JsonObject draft = json(npc.settings().toJson());
        draft.addProperty("houseId", house);
        NpcNetwork.Response bind = send(npc, "bind_bed", draft.toString());
        assertEquals("bind_bed", bind.action());
        assertEquals("bed", bind.info());
        // The bind request also prints a chat line on the host.
        assertTrue(printed.contains("chat: "), printed);
        // Cancelling the pick answers with the editor's data again.
        assertEquals("bed_cancel", send(npc, "cancel_bed", "").action());

        // bindResidence sets the bed directly. clear_bed then takes the house id as its data and
        // empties boundBed.
        npc.bindResidence(house, new BlockPos(3, 0, 3));
        assertTrue(npc.house(house).bedAssigned);
        NpcNetwork.Response cleared = send(npc, "clear_bed", house);
        assertEquals("bed", cleared.action());
        assertEquals("bed_cleared", cleared.info());
        assertFalse(npc.house(house).bedAssigned);
        assertEquals("", json(cleared.data()).get("boundBed").getAsString());
    }

    @Test
    void deleteRemovesTheNpcAndClosesTheEditor() {
        npc = create("Dex");
        // Delete asks first; its "Delete permanently" choice sends the request.
        click("Delete");
        assertEquals("deleted", send(npc, "delete", "").action());
        assertTrue(npc.isRemoved());
        assertFalse(host.client.gui.screen() instanceof NpcEditorScreen);
    }

    @Test
    void cookingCatalogRecipeAndHoldAnswerTheCookingScreens() {
        npc = create("Cole");
        // A negative offset comes back as 0 in the catalog page.
        NpcNetwork.Response page = send(npc, "cook_catalog", "{\"offset\":-5}");
        assertEquals("cook_page", page.action());
        assertEquals(0, json(page.data()).get("offset").getAsInt());
        // An unknown recipe id is repeated in info, and the data carries the error recipe_missing.
        NpcNetwork.Response detail = send(npc, "cook_recipe", "{\"id\":\"lorvifen_npc:no_recipe\"}");
        assertEquals("cook_details", detail.action());
        assertEquals("lorvifen_npc:no_recipe", detail.info());
        assertEquals("recipe_missing", json(detail.data()).get("error").getAsString());

        // A hold keeps the editor longer than a heartbeat's 120 ticks.
        host.client.gui.setScreen(null);
        assertNull(send(npc, "cook_hold", ""));
        host.run("tick 130");
        assertTrue(npc.editorHeld());
    }

    @Test
    void rideTargetsListTheVehiclesNearTheNpc() {
        npc = create("Rudi");
        Identifier id = Identifier.withDefaultNamespace("pig");
        @SuppressWarnings("unchecked")
        EntityType<Pig> type = BuiltInRegistries.ENTITY_TYPE.containsKey(id) ? (EntityType<Pig>) BuiltInRegistries.ENTITY_TYPE.getValue(id)
                : BuiltInRegistries.ENTITY_TYPE.register(id, EntityType.Builder.<Pig>of(Pig::new, MobCategory.CREATURE).sized(0.9F, 0.9F)
                        .build(ResourceKey.create(Registries.ENTITY_TYPE, id)));
        Pig pig = type.create(host.level, EntitySpawnReason.COMMAND);
        // The pig stands 2 blocks from the NPC, so it is near enough to be listed.
        pig.snapTo(npc.getX() + 2, npc.getY(), npc.getZ(), 0, 0);
        host.level.addFreshEntity(pig);
        try {
            NpcNetwork.Response answer = send(npc, "ride_targets", "");
            assertEquals("ride_targets", answer.action());
            JsonObject row = JsonParser.parseString(answer.data()).getAsJsonArray().get(0).getAsJsonObject();
            assertEquals(pig.getUUID().toString(), row.get("uuid").getAsString());
            assertEquals("minecraft:pig", row.get("type").getAsString());
            // The pig's row reports one seat.
            assertEquals(1, row.get("seats").getAsInt());
        } finally {
            pig.discard();
        }
    }

    @Test
    void trainBindingEchoesTheQueryAndSaysWhenNoTrainsCanBeListed() {
        npc = create("Tia");
        JsonObject query = new JsonObject();
        // request, generation and action are values that the reply must echo back.
        query.addProperty("request", UUID.randomUUID().toString());
        query.addProperty("generation", 3);
        query.addProperty("action", UUID.randomUUID().toString());
        query.addProperty("kind", "trains");
        query.addProperty("carriage", 0);
        query.addProperty("seat", 0);
        NpcNetwork.Response answer = send(npc, "train_binding", query.toString());
        assertEquals("train_binding", answer.action());
        JsonObject reply = json(answer.data());
        // request and generation come back unchanged, so the client can match the reply to its
        // query.
        assertEquals(query.get("request"), reply.get("request"));
        assertEquals(3, reply.get("generation").getAsLong());
        // No trains can be listed, so the reply has ok set to false and the error
        // train_binding_unavailable.
        assertFalse(reply.get("ok").getAsBoolean());
        assertEquals("train_binding_unavailable", reply.get("error").getAsString());
        // A query made for an older revision is refused before it is read.
        NpcNetwork.Response stale = send(new NpcNetwork.Request("train_binding", npc.getId(), npc.getUUID(), npc.revision() - 1, query.toString()));
        assertEquals("conflict", json(stale.data()).get("error").getAsString());
    }
}
