package net.lorvifen.npc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.lorvifen.npc.client.NpcAdminScreen;
import net.lorvifen.npc.client.NpcCoreControls;
import net.lorvifen.npc.client.NpcGlobalClient;
import net.lorvifen.npc.client.NpcGlobalScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.EntityHitResult;
import net.neoforged.fml.loading.StandInLauncher;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.common.NeoForge;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The global settings screen and the core's clipboard, driven as the player drives them with the core in hand. */
class NpcGlobalActionsTest {
    /** The copy, paste and delete keys as the game window reports them. */
    private static final int CTRL_C = 6, CTRL_V = 25, CTRL_X = 27;
    private StandInLauncher host;
    /**
     * Every response the client received since the last clear; the helpers read its last entry.
     */
    private final List<NpcNetwork.Response> seen = new ArrayList<>();
    /**
     * The receiver in place before the test, restored in putBack.
     */
    private Consumer<NpcNetwork.Response> receiver;

    @BeforeEach
    void holdCore() throws Exception {
        host = StandInLauncher.start(null);
        receiver = NpcNetwork.clientReceiver;
        // The wrapper records each response and then forwards it, so screens still open and update
        // as they would without the test.
        NpcNetwork.clientReceiver = response -> { seen.add(response); receiver.accept(response); };
        // Global, clipboard and NPC requests share one window of 10 a second per player.
        Thread.sleep(1_050);
        // Both sides hold a core: the client sends clipboard requests only when its player holds
        // one, and the server answers core when its own player does not.
        hold(new ItemStack(LorvifenNpc.CORE), new ItemStack(LorvifenNpc.CORE));
        // Yaw -90 faces east (+x), the direction in which the paste test expects the copy to land.
        host.player.setYRot(-90);
    }

    @AfterEach
    void putBack() {
        NpcNetwork.clientReceiver = receiver;
        // Runs before the player is moved back, because mine searches around the player and the
        // teleport test leaves the player beside its NPC.
        for (String name : List.of("Clip Source", "Clip Ground", "Clip Deleted", "Admin Listed")) mine(name).forEach(LorvifenNpcEntity::discard);
        NpcClipboard.clear(host.player.getUUID());
        host.client.gui.setScreen(null);
        host.client.hitResult = null;
        hold(ItemStack.EMPTY, ItemStack.EMPTY);
        // Restores operator level 4 and creative mode, which several tests drop to check refusals.
        host.player.permissions = new PermissionSet(4);
        host.player.creative = true;
        host.player.snapTo(0.5, 0, 0.5, 0, 0);
        host.run("");
    }

    private void hold(ItemStack server, ItemStack client) {
        host.player.setItemSlot(EquipmentSlot.MAINHAND, server);
        host.client.player.setItemSlot(EquipmentSlot.MAINHAND, client);
    }

    /** The attack key with the core in hand opens the utility screen; its Settings button opens the global screen. */
    private NpcGlobalScreen openGlobal() {
        NeoForge.EVENT_BUS.post(new InputEvent.InteractionKeyMappingTriggered(true));
        assertTrue(host.run("").contains("screen: NpcUtilityScreen"));
        String opened = host.run("click Settings");
        // The printed output must show a g_open answer before the screen is looked at.
        assertTrue(opened.contains("action=g_open"), opened);
        return assertInstanceOf(NpcGlobalScreen.class, host.client.gui.screen());
    }

    /** Sends a global request as the client does and returns the answer's action and reason. */
    private String global(String action, long revision, String data) {
        seen.clear();
        NpcGlobalClient.send(action, revision, data);
        host.run("");
        NpcNetwork.Response answer = seen.getLast();
        // For a request with an old revision this reads, for example, "g_error conflict".
        return answer.action() + " " + answer.info();
    }

    /** Sends a clipboard request as the core controls do and returns the reason the clipboard came back with. */
    private String clip(String action, String data) {
        seen.clear();
        NpcCoreControls.send(action, data);
        host.run("");
        // When the client does not send (no core in its hand), no answer arrives and the marker
        // string is returned instead of failing on an empty list.
        return seen.isEmpty() ? "nothing sent" : seen.getLast().info();
    }

    private NpcGlobalSettings stored() {
        return NpcGlobalStore.get(host.server);
    }

    @Test
    void posesAndDisplaySettingsAreSavedFromTheGlobalScreen() throws Exception {
        NpcGlobalScreen screen = openGlobal();
        // Pose ids before the copy, so the new pose is the one id not in this list.
        List<String> before = List.copyOf(stored().motions.keySet());
        host.run("click Copy pose");
        String saved = host.run("click Save");
        assertTrue(saved.contains("action=g_begin") && saved.contains("action=g_saved"), saved);
        String copy = stored().motions.keySet().stream().filter(id -> !before.contains(id)).findFirst().orElseThrow();
        // The copy is recognised by its name ending in " +".
        assertTrue(stored().motions.get(copy).name.endsWith(" +"));
        // Saving writes each pose to poses/<id>.json, and deleting the pose removes that file.
        assertTrue(Files.exists(NpcFiles.resolve("poses/" + copy + ".json")));
        // After the save, the client's cached settings hold the server's revision.
        assertEquals(stored().revision, NpcGlobalClient.settings.revision);

        assertTrue(host.run("click Delete pose").contains("action=g_saved"));
        assertFalse(stored().motions.containsKey(copy));
        assertFalse(Files.exists(NpcFiles.resolve("poses/" + copy + ".json")));

        screen.showSection("display");
        // Toggles whatever value is stored and later toggles it back, so the test works from
        // either starting value and leaves the setting as it found it.
        boolean forced = stored().forceNameplate;
        host.run("click Always show nameplates");
        assertTrue(host.run("click Save").contains("action=g_saved"));
        assertEquals(!forced, stored().forceNameplate);
        // The check matches the file's JSON formatting, with a space after the colon.
        assertTrue(Files.readString(NpcFiles.resolve("global.json")).contains("\"forceNameplate\": " + !forced));
        host.run("click Always show nameplates");
        host.run("click Save");
        assertEquals(forced, stored().forceNameplate);
    }

    @Test
    void namePoolsAreEditedFromTheNamesSection() throws Exception {
        openGlobal().showSection("names");
        assertTrue(host.run("click Edit name lists").contains("screen: NpcNamePoolScreen"));
        // Focuses the name field, types the new name and adds it to the list before Apply saves
        // it.
        host.run("click Name");
        host.run("type Zebulon");
        host.run("click Add");
        String saved = host.run("click Apply");
        assertTrue(saved.contains("action=g_names_saved") && saved.contains("screen: NpcGlobalScreen"), saved);
        Path pool = NpcFiles.resolve("names/en_us.txt");
        assertTrue(Files.readString(pool).contains("Zebulon"));
        // The revision the names save answered with; one less than it is stale.
        long revision = seen.getLast().revision();
        // Sent with the previous revision, the names save is refused as conflict, and the file
        // check below shows Yusuf never reached the file.
        assertEquals("g_names_error conflict", global("names_save", revision - 1,
                "{\"language\":\"en_us\",\"edits\":[{\"index\":-1,\"value\":\"Yusuf\"}]}"));

        host.run("click Edit name lists");
        // The list button's label has a trailing space after the name.
        host.run("click Zebulon ");
        host.run("click Remove");
        assertTrue(host.run("click Apply").contains("action=g_names_saved"));
        assertFalse(Files.readString(pool).contains("Zebulon") || Files.readString(pool).contains("Yusuf"));
    }

    @Test
    void theExperimentalSectionScansTheWorldForActorsToConvert() throws Exception {
        openGlobal().showSection("experimental");
        host.run("");
        // The panel's first status answer reports the idle phase, before any scan.
        assertTrue(seen.getLast().data().contains("\"phase\":\"idle\""), seen.getLast().data());
        assertTrue(host.run("click Scan").contains("\"phase\":\"scanning\""));
        // The panel asks for the state once a second; the server finishes the scan in its tick.
        Thread.sleep(1_050);
        // Two ticks let the server finish the scan; the test world holds nothing to convert, so
        // the total is 0.
        host.run("tick 2");
        assertTrue(seen.getLast().data().contains("\"phase\":\"ready\",\"available\":false,\"total\":0"), seen.getLast().data());
        // A request from another session is refused; so is one from a player who is no operator.
        assertEquals("g_changing stale", global("changing", 0, "{\"action\":\"clear\",\"token\":\"" + UUID.randomUUID() + "\"}"));
        host.player.permissions = new PermissionSet(0);
        assertEquals("g_changing permission", global("changing", 0, "{\"action\":\"status\"}"));
    }

    @Test
    void theWorldSectionListsLiveNpcsAndTeleportsTheAdminToOne() {
        host.run("/dnpc create Admin Listed");
        // Closes whatever screen the command opened, so the attack key later starts from no
        // screen.
        host.client.gui.setScreen(null);
        LorvifenNpcEntity npc = mine("Admin Listed").getFirst();
        // A live NPC is recorded in the world data once a second.
        host.run("tick 20");
        openGlobal().showSection("world");
        // The first admin request scans the saved entity files off the server thread first.
        for (long end = System.currentTimeMillis() + 5_000; !(host.client.gui.screen() instanceof NpcAdminScreen); host.tick())
            assertTrue(System.currentTimeMillis() < end, "the admin screen did not open");
        // The rows answer lists the NPC by its UUID and name.
        assertTrue(seen.stream().anyMatch(response -> response.action().equals("g_admin_rows")
                && response.data().contains("{\"id\":\"" + npc.getUUID() + "\",\"name\":\"Admin Listed\"")));
        assertTrue(host.run("click Admin Listed").contains("action=g_admin_preview_end"));
        assertTrue(host.run("click Teleport to NPC").contains("action=g_admin_end"));
        // The teleport puts the player near the NPC but not on it: within about 2.8 blocks
        // (squared 8) and more than about 0.7 blocks (squared 0.5) away.
        assertTrue(host.player.distanceToSqr(npc) <= 8 && host.player.distanceToSqr(npc) > 0.5, host.player.position().toString());

        host.player.permissions = new PermissionSet(0);
        assertEquals("g_admin_error permission", global("admin_open", 0, "{\"world\":true}"));
    }

    @Test
    void globalRequestsNeedEditRightsTheCoreTheCurrentRevisionAndValidData() throws Exception {
        openGlobal();
        long revision = stored().revision;
        // A stale revision is refused as conflict, and the answer carries the current revision.
        assertEquals("g_error conflict", global("config", revision - 1, "{}"));
        assertEquals(revision, seen.getLast().revision());
        // A zero edit distance and an unknown pose name are both invalid, and neither failure
        // raises the stored revision.
        assertEquals("g_error invalid", global("config", revision, "{\"editDistance\":0}"));
        assertEquals("g_error invalid", global("remove", revision, "no such pose!"));
        assertEquals(revision, stored().revision);

        // Editor config needs no core and takes a number.
        hold(ItemStack.EMPTY, ItemStack.EMPTY);
        // Without the core, config is refused as core, while editor_config below still goes
        // through.
        assertEquals("g_error core", global("config", revision, "{}"));
        // A value that is not a number is answered invalid.
        assertEquals("g_editor_error invalid", global("editor_config", revision, "far"));
        int distance = stored().editDistance;
        assertEquals("g_editor_saved saved", global("editor_config", revision, Integer.toString(distance + 1)));
        assertEquals(distance + 1, stored().editDistance);
        assertEquals(distance + 1, NpcGlobalClient.settings.editDistance);
        // Puts the distance back, reading the revision afresh because the previous save may have
        // moved it.
        global("editor_config", stored().revision, Integer.toString(distance));

        host.player.permissions = new PermissionSet(0);
        // Without operator level or creative mode, even a valid number is refused as permission
        // and the stored distance stays.
        host.player.creative = false;
        assertEquals("g_error permission", global("editor_config", stored().revision, "20"));
        assertEquals(distance, stored().editDistance);
    }

    @Test
    void globalAndClipboardRequestsShareTenASecond() throws Exception {
        // Nine unanswered global requests use nine of the ten slots. The clipboard list is the
        // tenth and is still answered, with empty info. The next global request and the next
        // clipboard request are both refused as rate, which shows the window is shared.
        for (int i = 0; i < 9; i++) NpcGlobalClient.send("config", 0, "{}");
        assertEquals("", clip("list", ""));
        assertEquals("g_error rate", global("config", 0, "{}"));
        assertEquals("rate", clip("list", ""));
        // Waits out the window so the next test starts with a fresh count.
        Thread.sleep(1_050);
    }

    /** Presses a key with Ctrl held on the game window, as the player does with the core in hand. */
    private String control(int key) {
        seen.clear();
        NeoForge.EVENT_BUS.post(new InputEvent.Key(new KeyEvent(key, 0, 0x40), 1));
        host.run("");
        return seen.getLast().info();
    }

    @Test
    void copiesOneNpcAndPastesItAsASecond() {
        host.run("/dnpc create Clip Source");
        host.client.gui.setScreen(null);
        host.run("/dnpc mode guard");
        LorvifenNpcEntity source = mine("Clip Source").getFirst();
        // Health 7 is set so the paste can be shown to carry health over.
        source.setHealth(7);
        // The client's crosshair target is set directly to the source NPC.
        host.client.hitResult = new EntityHitResult(source, source.position());
        assertEquals("copied", control(CTRL_C));
        // The copy answer's data ends its list with the source's entry.
        assertTrue(seen.getLast().data().contains("\"name\":\"Clip Source\"}]"));

        // Looking down at the floor in front of the player places the copy there.
        host.client.hitResult = null;
        host.player.setXRot(60);
        assertEquals("pasted", control(CTRL_V));
        List<LorvifenNpcEntity> both = mine("Clip Source");
        assertEquals(2, both.size());
        LorvifenNpcEntity pasted = both.stream().filter(npc -> npc != source).findFirst().orElseThrow();
        assertNotEquals(source.getUUID(), pasted.getUUID());
        assertEquals(NpcSettings.Mode.GUARD, pasted.settings().mode);
        assertEquals(7, pasted.getHealth());
        // With the player at x 0.5 facing +x and looking down, the copy lands one block ahead at x
        // 1.5; its home x is 1, the block that spot lies in.
        assertEquals(1.5, pasted.getX(), 1e-6);
        assertEquals(1, pasted.settings().homeX);

        // The clipboard list of the utility screen clears it in two clicks.
        pasted.discard();
        NeoForge.EVENT_BUS.post(new InputEvent.InteractionKeyMappingTriggered(true));
        host.run("click Clipboard");
        // Clearing asks for confirmation: only the click on "Really clear?" empties the list.
        host.run("click Clear list");
        host.run("click Really clear?");
        assertTrue(NpcClipboard.json(host.player).startsWith("{\"entries\":[],"));
    }

    @Test
    void deletesTheNpcUnderTheCrosshairAndRestoresItFromTheDeletedList() {
        host.run("/dnpc create Clip Deleted");
        host.client.gui.setScreen(null);
        LorvifenNpcEntity npc = mine("Clip Deleted").getFirst();
        host.client.hitResult = new EntityHitResult(npc, npc.position());
        // Ctrl+X on the targeted NPC removes it and records it in the clipboard's deleted list by
        // UUID and name.
        assertEquals("deleted", control(CTRL_X));
        assertTrue(npc.isRemoved());
        assertEquals(List.of(), mine("Clip Deleted"));
        assertTrue(NpcClipboard.json(host.player).contains("\"deleted\":[{\"id\":\"" + npc.getUUID() + "\",\"name\":\"Clip Deleted\""));

        host.client.hitResult = null;
        NeoForge.EVENT_BUS.post(new InputEvent.InteractionKeyMappingTriggered(true));
        host.run("click Deleted NPCs");
        host.run("click Restore");
        host.run("tick 1");
        assertEquals("restored", seen.getLast().info());
        LorvifenNpcEntity restored = mine("Clip Deleted").getFirst();
        // The restored NPC keeps the deleted one's UUID and position.
        assertEquals(npc.getUUID(), restored.getUUID());
        assertEquals(npc.position(), restored.position());
    }

    @Test
    void clipboardRequestsNeedTheCoreATargetAnEntryAndGround() {
        // With nothing copied, paste and select of an unknown id answer empty; copy with no
        // crosshair target answers target.
        assertEquals("empty", clip("paste", ""));
        assertEquals("target", clip("copy", ""));
        assertEquals("empty", clip("select", UUID.randomUUID().toString()));
        host.run("/dnpc create Clip Ground");
        host.client.gui.setScreen(null);
        LorvifenNpcEntity npc = mine("Clip Ground").getFirst();
        host.client.hitResult = new EntityHitResult(npc, npc.position());
        // The server's own ray from the player's eyes must meet the NPC the client saw.
        host.player.setXRot(-90);
        // Looking straight up, the server's ray misses the NPC, so the copy is refused even though
        // the client names it.
        assertEquals("target", clip("copy", ""));
        host.player.setXRot(0);
        assertEquals("copied", clip("copy", ""));
        host.player.setXRot(-90);
        // Looking straight up, there is no ground to paste onto, so the paste is refused and no
        // second NPC appears.
        assertEquals("ground", clip("paste", ""));
        assertEquals(1, mine("Clip Ground").size());

        // Core only on the client: the request is sent, the server refuses it as core, and the
        // answer still carries the clipboard list.
        hold(ItemStack.EMPTY, new ItemStack(LorvifenNpc.CORE));
        assertEquals("core", clip("list", ""));
        assertTrue(seen.getLast().data().contains("\"name\":\"Clip Ground\""));
        hold(ItemStack.EMPTY, ItemStack.EMPTY);
        assertEquals("nothing sent", clip("list", ""));
        hold(new ItemStack(LorvifenNpc.CORE), new ItemStack(LorvifenNpc.CORE));
        host.player.permissions = new PermissionSet(0);
        host.player.creative = false;
        // Without edit rights the answer is permission, and its data is an empty clipboard rather
        // than the copied entry.
        assertEquals("permission", clip("list", ""));
        assertEquals("{\"entries\":[],\"selected\":\"\"}", seen.getLast().data());
    }

    private List<LorvifenNpcEntity> mine(String name) {
        // Only living NPCs within 8 blocks of the player whose settings name matches; removed ones
        // are left out.
        return host.level.getEntitiesOfClass(LorvifenNpcEntity.class, host.player.getBoundingBox().inflate(8),
                npc -> npc.isAlive() && npc.settings().name.equals(name));
    }
}
