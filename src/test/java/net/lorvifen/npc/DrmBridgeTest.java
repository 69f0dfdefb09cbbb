/*
 * Checks, on one running game host where the game editor's mod is registered, that the NPC mod
 * fills the editor's registries and that the editor can drive NPCs through them. The editor's mod
 * id is put into the mod list before the host starts, and each test then makes NPCs through
 * create, which runs the create command, closes the editor screen it opens and finds the NPC by
 * name. Requests reach the server through NpcNetwork or the editor's registries, and running a
 * tick lets their responses reach the client. All tests share the host, its player and its level,
 * so NPCs and registry state stay for later tests, which is why each test uses its own NPC name.
 */
package net.lorvifen.npc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Map;

import net.lorvifen.gameeditor.LorvifenPersistentData;
import net.lorvifen.gameeditor.api.ApplyBindingStateRegistry;
import net.lorvifen.gameeditor.api.DialogueConditionRegistry;
import net.lorvifen.gameeditor.api.EditorActionRegistry;
import net.lorvifen.gameeditor.api.GuiComponentRegistry;
import net.lorvifen.gameeditor.api.GuiTypeRegistry;
import net.lorvifen.gameeditor.api.LorvifenEditorRegistry;
import net.lorvifen.gameeditor.api.NpcRuntimeInteractionRegistry;
import net.lorvifen.gameeditor.api.ServerJsonDomainRegistry;
import net.lorvifen.gameeditor.api.client.ApplyTargetRegistry;
import net.lorvifen.gameeditor.api.client.GuiComponentClientRegistry;
import net.lorvifen.gameeditor.api.client.LorvifenClientEditorRegistry;
import net.lorvifen.gameeditor.api.client.LorvifenRpgMakerClientApi;
import net.lorvifen.gameeditor.api.client.NpcActorClientRegistry;
import net.lorvifen.gameeditor.api.npc.NpcActorAccess;
import net.lorvifen.gameeditor.api.npc.NpcActorRegistry;
import net.lorvifen.gameeditor.api.npc.NpcTemplateRegistry;
import net.lorvifen.npc.client.DrmClientBridge;
import net.lorvifen.npc.compat.DrmCapabilities;
import net.lorvifen.npc.compat.NpcOptionalApi;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.world.InteractionHand;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.StandInLauncher;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import software.bernie.geckolib.animation.Animation;
import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.loading.object.BakedAnimations;

/** Runs in its own JVM with the game editor's stand-in on the class path (the gameeditor-test execution in mod/pom.xml). */
@Tag("gameeditor")
class DrmBridgeTest {
    /**
     * Set once in start and never replaced, so every test acts on the same server, level, player
     * and client.
     */
    static StandInLauncher host;

    /** The game editor is present: its classes are on the class path and its mod is in the mod list. */
    @BeforeAll
    static void start() throws Exception {
        // The mod list entry is added before start, so it is already there when the host starts
        // up.
        ModList.get().mods.put("lorvifen_rpg_maker", new ModContainer());
        host = StandInLauncher.start(null);
    }

    /** Creates an NPC and closes the editor that opens with it, so its edit session no longer holds it. */
    static LorvifenNpcEntity create(String name) {
        host.run("/dnpc create " + name);
        // The command opens the NPC's editor on the client. Closing that screen and running one
        // tick lets the end of the edit reach the server before the NPC is looked up.
        host.client.gui.screen().onClose();
        host.run("tick 1");
        return npc(name);
    }

    /**
     * Looks for the NPC within 8 blocks around the player's bounding box and matches its settings
     * name. orElseThrow fails the test when no such NPC is near. With a repeated name, findFirst
     * takes whichever match the stream meets first.
     */
    static LorvifenNpcEntity npc(String name) {
        return host.level.getEntitiesOfClass(LorvifenNpcEntity.class, host.player.getBoundingBox().inflate(8)).stream()
                .filter(npc -> npc.settings().name.equals(name)).findFirst().orElseThrow();
    }

    /** Clicks the open screen at a point of the editor's logical layout (961 by 540 here), which the screen scales to the window. */
    static void clickAt(int x, int y) {
        var screen = host.client.gui.screen();
        // The layout is shrunk to fit the window but never enlarged: zoom is the smaller of the
        // width and height ratios, capped at 1. For a 480 by 540 window the zoom is 0.5, so the
        // layout point (100, 50) is clicked at (50, 25).
        float zoom = Math.min(1f, Math.min(screen.width / 960f, screen.height / 540f));
        screen.mouseClicked(new MouseButtonEvent(x * zoom, y * zoom, new MouseButtonInfo(1, 0)), false);
    }

    @Test
    void startingWithTheGameEditorRegistersTheBridgeInItsRegistries() {
        create("Ann");
        String info = host.run("/dnpc info");
        // The info text must announce the optional integration and must not mention standalone
        // mode. On failure, the whole text is shown as the message.
        assertTrue(info.contains("DRM optional integration available") && !info.contains("Standalone"), info);

        // Of the two editors the mod registers, only the NPC editor is bound to an entity.
        assertTrue(LorvifenEditorRegistry.get("lorvifen_npc:editor").orElseThrow().entityTarget());
        assertFalse(LorvifenEditorRegistry.get("lorvifen_npc:employment").orElseThrow().entityTarget());
        assertEquals("lorvifen_npc.drm.condition", DialogueConditionRegistry.get("lorvifen_npc:day_cycle").orElseThrow().labelKey());
        assertTrue(NpcTemplateRegistry.get("lorvifen_npc:actor").isPresent());
        // The two JSON domains keep hire definitions and the NPCs used as hire templates in
        // separate folders under lorvifen_npc.
        assertEquals("lorvifen_npc/employment", ServerJsonDomainRegistry.get("lorvifen_npc_hires").orElseThrow().folder());
        assertEquals("lorvifen_npc/employment_npcs", ServerJsonDomainRegistry.get("lorvifen_npc_hire_templates").orElseThrow().folder());
        assertTrue(GuiTypeRegistry.get("lorvifen_npc:recruitment").isPresent());
        assertTrue(GuiComponentRegistry.get("lorvifen_npc:recruit_text", "lorvifen_npc:recruitment").isPresent());
        // The client side: editors, the actor's basic editor, the apply target, previews and the config tab.
        assertTrue(NpcActorClientRegistry.basicEditor("lorvifen_npc:actor").isPresent());
        // The employment apply target names apply as its action, the action that the apply test
        // runs through EditorActionRegistry.
        assertEquals("apply", ApplyTargetRegistry.get("lorvifen_npc:employment").orElseThrow().applyAction());
        assertTrue(GuiComponentClientRegistry.preview("lorvifen_npc:recruit_text", "lorvifen_npc:recruitment").isPresent());
        assertTrue(LorvifenRpgMakerClientApi.configTabs().stream().anyMatch(tab -> tab.id().equals("lorvifen_npc:main")));
    }

    @Test
    void theGameEditorEditsAnNpcThroughTheRegisteredActorAccess() {
        LorvifenNpcEntity npc = create("Cid");
        // Actor access is looked up by provider id and entity. It is present for the NPC and, as
        // checked below, empty for the player.
        var actor = NpcActorRegistry.access("lorvifen_npc:actor", npc).orElseThrow();
        assertEquals("Cid", actor.settings().get("name").getAsString());
        assertEquals("lorvifen_npc:actor", actor.basicData().get("providerId").getAsString());
        assertTrue(actor.capabilities().contains(NpcActorAccess.Capability.SETTINGS));
        assertTrue(NpcActorRegistry.access("lorvifen_npc:actor", host.player).isEmpty());

        JsonObject patch = JsonParser.parseString("{\"name\":\"Dee\"}").getAsJsonObject();
        // prepareSettings checks the patch and returns the change without making it. The name
        // becomes Dee only when the Runnable runs.
        actor.prepareSettings(patch).run();
        assertEquals("Dee", npc.settings().name);

        // Unknown keys, a patch prepared before another change and the basic editor are refused.
        var unknown = assertThrows(IllegalArgumentException.class,
                () -> actor.prepareSettings(JsonParser.parseString("{\"nope\":1}").getAsJsonObject()));
        assertEquals("npc_setting_unknown:nope", unknown.getMessage());
        // stale is prepared against the current revision. The Eve patch then runs first and moves
        // the revision on, so running stale fails with a revision conflict instead of setting the
        // name back to Dee.
        Runnable stale = actor.prepareSettings(patch);
        actor.prepareSettings(JsonParser.parseString("{\"name\":\"Eve\"}").getAsJsonObject()).run();
        assertEquals("npc_revision_conflict", assertThrows(IllegalArgumentException.class, stale::run).getMessage());
        // This provider refuses applyBasic, even for an empty object.
        assertThrows(UnsupportedOperationException.class, () -> actor.applyBasic(new JsonObject()));
    }

    @Test
    void theGameEditorPlacesAnNpcFromATemplateTheModProvides() throws Exception {
        host.run("/dnpc create Gus");
        LorvifenNpcEntity gus = npc("Gus");
        // Editor data is stored on the NPC before the export and is checked again on the placed
        // NPC.
        LorvifenPersistentData.get(gus).putString("lorvifen_rpg_maker.dialogue.greeting", "hello");
        JsonObject body = new JsonObject();
        body.addProperty("name", "gus_template");
        body.add("settings", JsonParser.parseString(gus.settings().toJson()));
        // The editor opened by the command is left open here. The export request carries the NPC's
        // id, UUID and revision, as the editor screen sends them.
        NpcNetwork.sendToServer(new NpcNetwork.Request("export", gus.getId(), gus.getUUID(), gus.revision(), body.toString()));
        // The server handles the request during the tick, and what the host prints for that tick
        // includes the exported notice.
        assertTrue(host.run("tick 1").contains("info=exported"));

        var provider = NpcTemplateRegistry.get("lorvifen_npc:actor").orElseThrow();
        // The exported template is listed under its file name, with the NPC's name, and is marked
        // exact.
        assertTrue(provider.list(host.server).stream().anyMatch(t -> t.id().equals("gus_template") && t.name().equals("Gus") && t.exact()));
        var prepared = provider.prepare(host.server, "gus_template");
        // The fingerprint is checked only for its form: 64 lowercase hex digits.
        assertTrue(prepared.fingerprint().matches("[0-9a-f]{64}"));
        // The prepared template builds the entity itself in the level, without the create command.
        LorvifenNpcEntity placed = (LorvifenNpcEntity) prepared.create(host.level);
        assertEquals("Gus", placed.settings().name);
        // The game editor's own data on the NPC travels with the template.
        assertEquals("hello", LorvifenPersistentData.get(placed).getStringOr("lorvifen_rpg_maker.dialogue.greeting", ""));

        // Only exact templates are offered for placing.
        NpcTemplates.save(host.server, "gus_settings_only", gus.settings());
        var legacy = assertThrows(IllegalArgumentException.class, () -> provider.prepare(host.server, "gus_settings_only"));
        assertEquals("template_exact_required", legacy.getMessage());
    }

    @Test
    void theGameEditorsApplyScreenBindsTheEmploymentFunctionThatAClickOpens() throws Exception {
        LorvifenNpcEntity npc = create("Hal");
        // The player's right-click reaches the game editor's interactions.
        assertFalse(NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(host.player, InteractionHand.MAIN_HAND, npc)).isCanceled());
        // The apply data names the definition by file name without extension. The bound state
        // reports it with .json added and gives the definition's label.
        EditorActionRegistry.run("lorvifen_npc:employment", "apply",
                new EditorActionRegistry.Context(host.player, npc.getId(), "{\"path\":\"default_hired_npcs\"}"));
        var state = ApplyBindingStateRegistry.states("lorvifen_npc:employment", host.player, npc.getId()).getFirst();
        assertTrue(state.bound());
        assertEquals("default_hired_npcs.json", state.path());
        assertEquals("Hired NPCs", state.label());
        assertTrue(NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(host.player, InteractionHand.MAIN_HAND, npc)).isCanceled());
        // The tick carries the server's employment_open response to the client, which shows the
        // recruitment screen. setScreen(null) closes it before the clear step.
        String shown = host.run("tick 1");
        assertTrue(shown.contains("action=employment_open") && shown.contains("screen: NpcRecruitmentScreen"), shown);
        host.client.gui.setScreen(null);

        EditorActionRegistry.run("lorvifen_npc:employment", "clear", new EditorActionRegistry.Context(host.player, npc.getId(), ""));
        assertFalse(ApplyBindingStateRegistry.states("lorvifen_npc:employment", host.player, npc.getId()).getFirst().bound());
        // Only a DNPC takes a function, and only a plain file name of the employment folder.
        assertThrows(IllegalArgumentException.class, () -> EditorActionRegistry.run("lorvifen_npc:employment", "clear",
                new EditorActionRegistry.Context(host.player, host.player.getId(), "")));
        // A path that climbs out of the folder with ../ is refused with the message definition.
        var path = assertThrows(IllegalArgumentException.class, () -> EditorActionRegistry.run("lorvifen_npc:employment", "apply",
                new EditorActionRegistry.Context(host.player, npc.getId(), "{\"path\":\"../default_hired_npcs\"}")));
        assertEquals("definition", path.getMessage());
    }

    @Test
    void aDrmScheduledNpcTakesTheGameEditorsClickAndAnswersTheDayCycleCondition() {
        LorvifenNpcEntity npc = create("Ivy");
        NpcSettings next = npc.settings();
        next.drmScheduled = true;
        // With drmScheduled on, the editor's runtime interaction takes the click: it is consumed
        // and shows no message.
        npc.applySettings(next);
        var click = NpcRuntimeInteractionRegistry.interact(host.player, npc);
        assertTrue(click.consumed());
        assertNull(click.message());

        // Without a day entry the activity reads "", which a condition with no value expects.
        assertTrue(DialogueConditionRegistry.test("lorvifen_npc:day_cycle", host.player, npc, new JsonObject()));
        // With the value work, the empty activity no longer matches.
        assertFalse(DialogueConditionRegistry.test("lorvifen_npc:day_cycle", host.player, npc,
                JsonParser.parseString("{\"value\":\"work\"}").getAsJsonObject()));
        // A condition naming the key mood also fails on this NPC.
        assertFalse(DialogueConditionRegistry.test("lorvifen_npc:day_cycle", host.player, npc,
                JsonParser.parseString("{\"key\":\"mood\"}").getAsJsonObject()));
        // The player is not an NPC, so the condition is false for it.
        assertFalse(DialogueConditionRegistry.test("lorvifen_npc:day_cycle", host.player, host.player, new JsonObject()));
    }

    @Test
    void theGameEditorOpensTheModsEditorThroughItsClientRegistries() {
        LorvifenNpcEntity npc = create("Jo");
        // The basic editor takes an entity id and sends an open request. The next tick brings the
        // open response for that id and shows the NpcEditorScreen.
        NpcActorClientRegistry.basicEditor("lorvifen_npc:actor").orElseThrow().accept(npc.getId());
        String opened = host.run("tick 1");
        assertTrue(opened.contains("Response[action=open, entityId=" + npc.getId()) && opened.contains("screen: NpcEditorScreen"), opened);
        host.client.gui.screen().onClose();
        // Once the NPC is gone the client no longer has it, and refuses it.
        npc.discard();
        // Messages are cleared first, so that getFirst below reads the message this open produces.
        host.client.player.messages.clear();
        // open still returns true for the discarded NPC's id, while the player gets the translated
        // target error.
        assertTrue(LorvifenClientEditorRegistry.open("lorvifen_npc:editor", npc.getId(), "", "{}"));
        assertEquals(Component.translatable("lorvifen_npc.error.target").getString(), host.client.player.messages.getFirst().getString());
    }

    @Test
    void theGeckoClipChooserListsTheClipsOfTheNpcsAnimationFile() {
        LorvifenNpcEntity npc = create("Kip");
        NpcSettings next = npc.settings();
        next.modelKind = NpcSettings.ModelKind.GECKO;
        npc.applySettings(next);
        // GeckoLib has loaded the NPC's animation file.
        GeckoLibCache.getBakedAnimations().put(Identifier.parse(NpcSettings.DEFAULT_ANIMATION),
                new BakedAnimations(Map.of("wave", new Animation("wave", 20), "idle", new Animation("idle", 40))));
        NpcActorClientRegistry.basicEditor("lorvifen_npc:actor").orElseThrow().accept(npc.getId());
        host.run("tick 1");
        host.run("click Animation");
        // The first chooser is the idle clip's; its list is sorted, so "wave" is the second 22 px row. The
        // chooser's own Choose button stands left of the 58 px Cancel at the footer's right, 16 px in.
        host.run("click Choose");
        // loadBounds gives the chooser's rectangle for the 961 by 540 layout.
        var bounds = DrmClientBridge.loadBounds(961, 540);
        // The sorted list is idle, then wave. With 22 px rows, an offset of 27 falls in the second
        // row (22 to 43), so this click picks wave.
        clickAt(bounds.listX() + 10, bounds.listY() + 27);
        // From the right edge, 16 px of inset plus 64 px, which covers the 58 px Cancel and the
        // space before it, reach the Choose button's right end. 10 px more land inside it, and
        // footerY + 5 is inside the footer row.
        clickAt(bounds.x() + bounds.w() - 16 - 64 - 10, bounds.footerY() + 5);
        assertTrue(host.run("click Save").contains("Response[action=saved"));
        assertEquals("wave", npc.settings().idleClip);
        host.client.gui.screen().onClose();
    }

    @Test
    void adminAuthorityComesFromTheGameEditorAndFallsBackToTheOperatorCheck() {
        // The operator's permissions are kept and put back in finally, so later tests keep
        // operator rights even when an assertion fails.
        PermissionSet operator = host.player.permissions;
        try {
            assertTrue(DrmCapabilities.admin(host.player));
            // With no permissions at level 0, the game editor's authority denies admin.
            host.player.permissions = new PermissionSet(0);
            assertFalse(DrmCapabilities.admin(host.player));
            // A game editor call that fails to link disables that feature; the check falls back to operator rights.
            NpcOptionalApi.failed("drm.admin", new NoClassDefFoundError("net/lorvifen/gameeditor/admin/DrmAdminAuthorization"));
            assertFalse(DrmCapabilities.admin(host.player));
            host.player.permissions = operator;
            assertTrue(DrmCapabilities.admin(host.player));
        } finally {
            host.player.permissions = operator;
        }
        // The NoClassDefFoundError thrown inside call gives the fallback value and marks drm.test
        // failed.
        assertEquals("fallback", NpcOptionalApi.call("drm.test", () -> { throw new NoClassDefFoundError("x"); }, "fallback"));
        // drm.test is now marked failed, so run returns false for it even with an empty body.
        assertFalse(NpcOptionalApi.run("drm.test", () -> { }));
        // Exceptions other than link errors, such as this IllegalStateException under drm.test2,
        // pass through call uncaught.
        assertThrows(IllegalStateException.class, () -> NpcOptionalApi.call("drm.test2", () -> { throw new IllegalStateException(); }, "x"));
    }
}
