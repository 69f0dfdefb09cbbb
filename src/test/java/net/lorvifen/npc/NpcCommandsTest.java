/*
 * Drives the /dnpc commands and the core item through the shared host and checks the transcript
 * that host.run returns, which holds the echoed command plus lines for feedback, errors, opened
 * screens and payloads. Each test starts the host, puts the player at (0.5, 0, 0.5) facing yaw 0,
 * and so faces along +Z toward where create places an NPC. spawn and opened link a command to the
 * entity whose editor it opened by reading the UUID from the open action. Everything a test spawns
 * goes into made, and undo discards it and resets the player so the next test starts from the same
 * place.
 */
package net.lorvifen.npc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.StandInLauncher;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The /dnpc commands and the core item, as the player types and uses them on the shared host. */
class NpcCommandsTest {
    /**
     * The exact error lines the transcript carries when an argument is refused or no NPC is under
     * the player's gaze; a test matches them with contains or as the whole second line.
     */
    private static final String INVALID = "error: Invalid request.";
    private static final String NO_TARGET = "error: No NPC targeted.";
    /**
     * Started again in every setup; tests reach the server level, the player and the client screen
     * through it.
     */
    private StandInLauncher host;
    /**
     * Entities a test spawned or dropped, discarded in undo so they do not stand in the next
     * test's line of sight.
     */
    private final List<Entity> made = new ArrayList<>();

    /** The NPC whose editor the output opened. */
    static UUID opened(String output) {
        // The entity id may be negative, and group 1 is the 36-character UUID. Only the first open
        // action in the output is read, and without one the assertion fails and shows the whole
        // output.
        Matcher match = Pattern.compile("action=open, entityId=-?\\d+, uuid=([0-9a-f-]{36})").matcher(output);
        assertTrue(match.find(), output);
        return UUID.fromString(match.group(1));
    }

    @BeforeEach
    void standAtTheCentre() throws Exception {
        host = StandInLauncher.start(null);
        // Yaw 0 and pitch 0 face +Z at eye level, which is where create places the NPC and which
        // targeted commands then look at.
        host.player.snapTo(0.5, 0, 0.5, 0, 0);
        host.take();
    }

    @AfterEach
    void undo() {
        // The screen is null when the test opened none, so it is closed only if present.
        if (host.client.gui.screen() != null) host.client.gui.screen().onClose();
        made.forEach(Entity::discard);
        // The inventory and the main hand are cleared separately, because tests put the core
        // straight into the main-hand slot.
        host.player.getInventory().clearContent();
        host.player.setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
        // Creative is restored because some tests turn it off to fill the inventory or reach
        // survival behaviour.
        host.player.creative = true;
        host.player.snapTo(0.5, 0, 0.5, 0, 0);
        // Runs one tick so the discards and resets go through the server before the next test.
        host.run("tick 1");
    }

    /** Runs the line and returns the NPC whose editor it opened, removed again after the test. */
    private LorvifenNpcEntity spawn(String line) {
        // The NPC is looked up by the UUID from the open action, so this only works for lines that
        // open an editor.
        String output = host.run(line);
        LorvifenNpcEntity npc = (LorvifenNpcEntity) host.level.getEntity(opened(output));
        // The NPC is recorded before the screen assertion, so it is still discarded if that
        // assertion fails.
        made.add(npc);
        assertTrue(output.contains("screen: NpcEditorScreen"), output);
        return npc;
    }

    private List<LorvifenNpcEntity> npcsAt(Vec3 pos) {
        // A zero-size box at the point, grown 0.1 on every side, matches any NPC whose bounding
        // box touches that 0.2-block cube.
        return host.level.getEntitiesOfClass(LorvifenNpcEntity.class, new AABB(pos, pos).inflate(0.1));
    }

    private ServerPlayer stranger(boolean creative) {
        // A player with permission set 0 that is never added to the level; only its creative flag
        // decides what the command tree offers it, and what it is told collects in
        // connection.sent.
        ServerPlayer other = new ServerPlayer(host.server, host.level, ClientInformation.createDefault(), new PermissionSet(0));
        other.creative = creative;
        other.snapTo(0.5, 0, 0.5, 0, 0);
        return other;
    }

    private static String said(ServerPlayer player) {
        // Every packet sent to this player is taken as a system chat message, and the texts are
        // joined as a list string such as "[Unknown command]".
        return player.connection.sent.stream().map(p -> ((ClientboundSystemChatPacket) p).content().getString()).toList().toString();
    }

    @Test
    void noArgumentListsTheCommands() {
        // With no subcommand the command answers with the list of its subcommands as feedback.
        assertEquals("> /dnpc\nfeedback: /dnpc create | core | wand | edit | info | clone | remove | mode | name\n", host.run("/dnpc"));
    }

    @Test
    void createSpawnsTwoBlocksAheadFacingThePlayerWithTheGivenOrARolledName() {
        // A given name switches random naming off.
        LorvifenNpcEntity named = spawn("/dnpc create Ann Lee");
        assertEquals("Ann Lee", named.settings().name);
        assertFalse(named.settings().randomName.enabled);
        // The player stands at z 0.5 facing +Z, so two blocks ahead is z 2.5. Yaw 180 turns the
        // NPC back toward the player.
        assertEquals(new Vec3(0.5, 0, 2.5), named.position());
        assertEquals(180F, named.getYRot());
        assertTrue(named.settings().homeConfigured);
        named.discard();

        LorvifenNpcEntity rolled = spawn("/dnpc create");
        assertTrue(rolled.settings().randomName.enabled);
        // Without a name a rolled name is used, which differs from the default in NpcSettings.
        assertNotEquals(new NpcSettings().name, rolled.settings().name);
    }

    @Test
    void namesOverSixtyFourCharactersAreRefused() {
        // 64 characters is the longest name accepted; the NPC stands straight ahead, so the later
        // name command targets it.
        LorvifenNpcEntity npc = spawn("/dnpc create " + "a".repeat(64));
        int before = npcsAt(npc.position()).size();
        // One character more is refused, and the unchanged count shows the refused create spawned
        // nothing.
        assertTrue(host.run("/dnpc create " + "b".repeat(65)).contains(INVALID));
        assertEquals(before, npcsAt(npc.position()).size());

        // The rename is refused the same way, and the name stays the 64 a's.
        assertTrue(host.run("/dnpc name " + "c".repeat(65)).contains(INVALID));
        assertEquals("a".repeat(64), npc.settings().name);
    }

    @Test
    void createIsRefusedWhereTheNpcWouldNotFit() {
        // containing floors (0.5, 1, 2.5) to block (0, 1, 2), which is head height where create
        // would place the NPC.
        BlockPos wall = BlockPos.containing(0.5, 1, 2.5);
        host.level.setBlock(wall, Blocks.STONE.defaultBlockState(), 3);
        try {
            assertEquals("> /dnpc create Cramped\nerror: There is no room here.\n", host.run("/dnpc create Cramped"));
            assertTrue(npcsAt(new Vec3(0.5, 0, 2.5)).stream().noneMatch(npc -> npc.settings().name.equals("Cramped")));
        } finally {
            // The level outlives the test, so the wall is taken down again even when an assertion
            // fails.
            host.level.setBlock(wall, Blocks.AIR.defaultBlockState(), 3);
        }
    }

    @Test
    void coreAndWandGiveTheCore() {
        // Both subcommands give the same item: the first lands in slot 0, the second in slot 1,
        // and nothing else is added.
        host.run("/dnpc core");
        host.run("/dnpc wand");
        assertSame(LorvifenNpc.CORE, host.player.getInventory().getItem(0).getItem());
        assertSame(LorvifenNpc.CORE, host.player.getInventory().getItem(1).getItem());
        assertTrue(host.player.getInventory().getItem(2).isEmpty());
    }

    @Test
    void aFullInventoryGetsTheCoreDroppedAtThePlayer() {
        // Survival mode, with every slot filled by full coal stacks, leaves no room for the core.
        host.player.creative = false;
        for (int slot = 0; slot < host.player.getInventory().getContainerSize(); slot++)
            host.player.getInventory().setItem(slot, new ItemStack(Items.COAL, 64));
        host.run("/dnpc core");
        // The core falls as an item entity within one block of the player and is collected into
        // made to be discarded.
        List<ItemEntity> dropped = host.level.getEntitiesOfClass(ItemEntity.class, host.player.getBoundingBox().inflate(1),
                item -> item.getItem().getItem() == LorvifenNpc.CORE);
        made.addAll(dropped);
        assertEquals(1, dropped.size());
    }

    @Test
    void editAndInfoAnswerForTheNpcLookedAt() {
        LorvifenNpcEntity npc = spawn("/dnpc create Eda");
        // The editor from create is closed first, so the open action checked next comes from edit.
        host.client.gui.screen().onClose();
        assertEquals(npc.getUUID(), opened(host.run("/dnpc edit")));
        // The info line reads UUID, mode and a third field, for the NPC straight ahead.
        assertTrue(host.run("/dnpc info").contains("feedback: " + npc.getUUID() + " / STAND / Standalone"));
    }

    @Test
    void cloneCopiesTheNpcLookedAtToThePlayer() {
        LorvifenNpcEntity original = spawn("/dnpc create Cleo");
        // Clone opens an editor for the copy, so spawn finds it by a new UUID.
        LorvifenNpcEntity copy = spawn("/dnpc clone");
        assertNotEquals(original.getUUID(), copy.getUUID());
        assertEquals("Cleo", copy.settings().name);
        // The copy stands where the player stands, not at the original's spot.
        assertEquals(host.player.position(), copy.position());
    }

    @Test
    void removeTakesTheNpcLookedAtOutOfTheLevel() {
        LorvifenNpcEntity npc = spawn("/dnpc create Remy");
        host.run("/dnpc remove");
        assertTrue(npc.isRemoved());
        assertNull(host.level.getEntity(npc.getUUID()));
        // It is kept, newest first, among the player's deleted NPCs to restore.
        assertEquals(npc.getUUID().toString(), NpcDeletedNpcs.rows(host.player).get(0).getAsJsonObject().get("id").getAsString());
        // The player's list of deleted NPCs is cleared so later tests do not see this entry.
        NpcDeletedNpcs.clear(host.player.getUUID());
    }

    @Test
    void modeSetsEachModeAndFollowFollowsThePlayer() {
        LorvifenNpcEntity npc = spawn("/dnpc create Moe");
        // Each mode is set in turn by its lower-case name. FOLLOW is checked after the loop, which
        // relies on it coming last in values().
        for (NpcSettings.Mode mode : NpcSettings.Mode.values()) {
            host.run("/dnpc mode " + mode.name().toLowerCase());
            assertEquals(mode, npc.settings().mode);
        }
        // Follow mode follows the player who gave the command.
        assertEquals(host.player.getUUID(), npc.followPlayer());
        // An unknown mode is refused and the mode stays as it was.
        assertTrue(host.run("/dnpc mode fly").contains(INVALID));
        assertEquals(NpcSettings.Mode.FOLLOW, npc.settings().mode);
    }

    @Test
    void nameRenamesTheNpcLookedAt() {
        LorvifenNpcEntity npc = spawn("/dnpc create Nia");
        host.run("/dnpc name Nia Blue");
        assertEquals("Nia Blue", npc.settings().name);
    }

    @Test
    void commandsOnAnNpcNeedOneLookedAt() {
        spawn("/dnpc create Ted");
        // Pitch -90 looks straight up, away from the NPC ahead.
        host.player.snapTo(0.5, 0, 0.5, 0, -90);
        // Each subcommand that acts on an NPC answers with exactly the echo and the no-target
        // error.
        for (String line : List.of("/dnpc edit", "/dnpc info", "/dnpc clone", "/dnpc remove", "/dnpc mode wander", "/dnpc name Tod"))
            assertEquals("> " + line + "\n" + NO_TARGET + "\n", host.run(line));
    }

    @Test
    void onlyOperatorsAndCreativePlayersMayUseTheCommands() {
        ServerPlayer survivor = stranger(false);
        host.server.getCommands().performPrefixedCommand(survivor.createCommandSourceStack(), "/dnpc");
        // A player who is neither operator nor creative is not offered the command at all and is
        // told the command is unknown.
        assertEquals("[Unknown command]", said(survivor));
        ServerPlayer builder = stranger(true);
        host.server.getCommands().performPrefixedCommand(builder.createCommandSourceStack(), "/dnpc");
        assertTrue(said(builder).contains("/dnpc create"), said(builder));
    }

    @Test
    void coreUsedOnABlockSpawnsAnNpcOnItsFaceAndOpensTheEditor() {
        ItemStack core = new ItemStack(LorvifenNpc.CORE);
        host.player.setItemSlot(EquipmentSlot.MAINHAND, core);
        // A hit on the top face of block (3, -1, 3) at (3.5, 0, 3.5); the NPC is placed on that
        // spot, not ahead of the player.
        BlockHitResult floor = new BlockHitResult(new Vec3(3.5, 0, 3.5), Direction.UP, new BlockPos(3, -1, 3), false);
        assertEquals(InteractionResult.CONSUME, core.getItem().useOn(new UseOnContext(host.player, InteractionHand.MAIN_HAND, floor)));
        // Running an empty line collects the output produced after the use, including the editor
        // it opened.
        String output = host.run("");
        LorvifenNpcEntity npc = (LorvifenNpcEntity) host.level.getEntity(opened(output));
        made.add(npc);
        assertEquals(new Vec3(3.5, 0, 3.5), npc.position());
        assertEquals(180F, npc.getYRot());
        assertTrue(output.contains("screen: NpcEditorScreen"), output);
    }

    @Test
    void coreUsedOnAnNpcOpensItsEditor() {
        LorvifenNpcEntity npc = spawn("/dnpc create Cora");
        host.client.gui.screen().onClose();
        host.take();
        host.player.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(LorvifenNpc.CORE));
        // With the core in hand the entity click is cancelled with SUCCESS, so the NPC's own
        // interaction does not run, and the editor opens instead.
        var click = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(host.player, InteractionHand.MAIN_HAND, npc));
        assertTrue(click.isCanceled());
        assertEquals(InteractionResult.SUCCESS, click.getCancellationResult());
        String output = host.run("");
        assertEquals(npc.getUUID(), opened(output));
        assertTrue(output.contains("screen: NpcEditorScreen"), output);
    }

    @Test
    void coreSwungOpensTheUtilityScreenWithTheServersList() {
        host.client.player.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(LorvifenNpc.CORE));
        try {
            // The core is swung on the client player; the event is cancelled, and after one tick
            // the server's clipboard response and the utility screen show in the output.
            assertTrue(NeoForge.EVENT_BUS.post(new InputEvent.InteractionKeyMappingTriggered(true)).isCanceled());
            String output = host.run("tick 1");
            assertTrue(output.contains("payload to client: Response[action=clipboard"), output);
            assertTrue(output.contains("screen: NpcUtilityScreen"), output);
        } finally {
            // The client player's hand is cleared even on failure, because undo only resets the
            // server player.
            host.client.player.setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
        }
    }

    @Test
    void coreSpawnsAndEditsOnlyForEditorsWithRoomOnTheServer() {
        LorvifenNpcEntity npc = spawn("/dnpc create Vic");
        host.client.gui.screen().onClose();
        host.take();
        // A hit on top of block (5, -1, 5), which puts the spot at (5.5, 0, 5.5).
        BlockHitResult floor = new BlockHitResult(new Vec3(5.5, 0, 5.5), Direction.UP, new BlockPos(5, -1, 5), false);
        Vec3 spot = new Vec3(5.5, 0, 5.5);
        // A player who may not edit: the block click fails, the NPC click is taken but opens nothing.
        ServerPlayer survivor = stranger(false);
        survivor.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(LorvifenNpc.CORE));
        // FAIL here means nothing is spawned for this player.
        assertEquals(InteractionResult.FAIL, LorvifenNpc.CORE.useOn(new UseOnContext(survivor, InteractionHand.MAIN_HAND, floor)));
        var click = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(survivor, InteractionHand.MAIN_HAND, npc));
        assertTrue(click.isCanceled());
        assertEquals(InteractionResult.SUCCESS, click.getCancellationResult());
        // On the client the click only succeeds; the server spawns.
        ItemStack core = new ItemStack(LorvifenNpc.CORE);
        // Uses the client level and the client player, so the item only answers on the client
        // side.
        assertEquals(InteractionResult.SUCCESS, LorvifenNpc.CORE.useOn(
                new UseOnContext(host.client.level, host.client.player, InteractionHand.MAIN_HAND, core, floor)));
        // Under a block at head height there is no room.
        BlockPos roof = new BlockPos(5, 1, 5);
        // Stone at (5, 1, 5) fills head height above the spot.
        host.level.setBlock(roof, Blocks.STONE.defaultBlockState(), 3);
        host.player.setItemSlot(EquipmentSlot.MAINHAND, core);
        try {
            assertEquals(InteractionResult.FAIL, LorvifenNpc.CORE.useOn(new UseOnContext(host.player, InteractionHand.MAIN_HAND, floor)));
        } finally {
            // Removed again even if the assertion fails, since the level is shared.
            host.level.setBlock(roof, Blocks.AIR.defaultBlockState(), 3);
        }
        // Neither the refused server calls nor the client call left an NPC on the spot, and no
        // editor was opened.
        assertTrue(npcsAt(spot).isEmpty());
        assertFalse(host.run("").contains("action=open"));
        // Another item in hand leaves the NPC click to the NPC's own interaction.
        host.player.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.COAL));
        assertFalse(NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(host.player, InteractionHand.MAIN_HAND, npc)).isCanceled());
    }
}
