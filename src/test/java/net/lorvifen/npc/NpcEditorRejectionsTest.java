/*
 * Checks the refusals NpcNetwork sends back for editor requests, and that a refused request leaves
 * the NPC's title, gear and existence as they were. It borrows the host, the answer list and the
 * create, send and json helpers of NpcEditorActionsTest, starting that shared host once before all
 * tests. Listening and clean-up for each test are handed to one instance of that class. Each test
 * stores its NPC in the npc field, and cleanUp passes it to that instance so the NPC is removed
 * afterwards.
 */
package net.lorvifen.npc;

import static net.lorvifen.npc.NpcEditorActionsTest.answers;
import static net.lorvifen.npc.NpcEditorActionsTest.create;
import static net.lorvifen.npc.NpcEditorActionsTest.host;
import static net.lorvifen.npc.NpcEditorActionsTest.json;
import static net.lorvifen.npc.NpcEditorActionsTest.send;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import java.util.UUID;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The editor requests NpcNetwork refuses: no permission, too far, too fast, stale or aimed elsewhere. */
class NpcEditorRejectionsTest {
    private final NpcEditorActionsTest actions = new NpcEditorActionsTest();
    private LorvifenNpcEntity npc;

    @BeforeAll
    static void startHost() throws Exception {
        NpcEditorActionsTest.startHost();
    }

    @BeforeEach
    void listen() {
        actions.listen();
    }

    @AfterEach
    void cleanUp() {
        // The helper's cleanUp acts on its own npc field, so the NPC made here must be handed over
        // first; swapping these two lines would leave this test's NPC in the world.
        actions.npc = npc;
        actions.cleanUp();
    }

    /** A save that would retitle the NPC, for the NPC's current revision. */
    private NpcNetwork.Request retitle(String title) {
        // Starts from the NPC's own settings JSON, so the draft differs only in its title; npc
        // must already be set when this is called.
        JsonObject draft = json(npc.settings().toJson());
        draft.addProperty("title", title);
        // The revision is read at build time, so a request built before another save would carry
        // an old revision.
        return new NpcNetwork.Request("save", npc.getId(), npc.getUUID(), npc.revision(), draft.toString());
    }

    @Test
    void aPlayerWhoIsNeitherOperatorNorCreativeIsRefused() {
        npc = create("Perm");
        // A fresh player at permission level 0, placed one block from the NPC so that distance
        // cannot be the reason for the refusal.
        ServerPlayer stranger = new ServerPlayer(host.server, host.level, ClientInformation.createDefault(), new PermissionSet(0));
        stranger.snapTo(npc.getX(), npc.getY(), npc.getZ() + 1, 0, 0);
        answers.clear();
        // Delivered with the stranger as sender, so the server checks this player's rights rather
        // than the host player's.
        PayloadRegistrar.deliver(PayloadRegistrar.TO_SERVER, retitle("Thief"), stranger);
        // An empty run drives the host so the queued payload is handled and its answer recorded.
        host.run("");
        assertEquals("error", answers.getLast().action());
        assertEquals("permission", answers.getLast().info());
        assertEquals("", npc.settings().title);

        // A train binding query gets its refusal on its own channel, matched to the query.
        JsonObject query = new JsonObject();
        // The random request id lets the client match the refusal to this query.
        query.addProperty("request", UUID.randomUUID().toString());
        query.addProperty("generation", 7);
        query.addProperty("kind", "trains");
        PayloadRegistrar.deliver(PayloadRegistrar.TO_SERVER,
                new NpcNetwork.Request("train_binding", npc.getId(), npc.getUUID(), npc.revision(), query.toString()), stranger);
        host.run("");
        JsonObject refused = json(answers.getLast().data());
        // The refusal echoes the query's request id and puts its reason under error, not in the
        // response info.
        assertEquals(query.get("request"), refused.get("request"));
        assertEquals("permission", refused.get("error").getAsString());

        // Creative mode alone is enough to edit.
        stranger.creative = true;
        PayloadRegistrar.deliver(PayloadRegistrar.TO_SERVER, retitle("Maker"), stranger);
        host.run("");
        assertEquals("saved", answers.getLast().action());
        assertEquals("Maker", npc.settings().title);
    }

    @Test
    void aPlayerOutOfEditRangeIsRefused() {
        npc = create("Far");
        // Shifts the NPC along x by its maximum edit range plus 2, so it lies beyond the host
        // player's edit range.
        npc.snapTo(npc.getX() + NpcEditRange.maximum(npc) + 2, npc.getY(), npc.getZ(), 0, 0);
        assertEquals("distance", send(retitle("Far away")).info());
        // Opening the editor is refused for distance too, not only saving.
        assertEquals("distance", send(npc, "open", "").info());
        assertEquals("", npc.settings().title);
    }

    @Test
    void moreThanTenRequestsInASecondAreRefusedUntilTheSecondIsOver() {
        npc = create("Rate");
        // Waits out the current one-second window so the requests sent while creating the NPC do
        // not count toward the limit.
        NpcEditorActionsTest.sleep(1100);
        answers.clear();
        try {
            // All eleven are queued before the host runs, so they fall in the same second.
            for (int i = 0; i < 11; i++) NpcNetwork.sendToServer(new NpcNetwork.Request("home", npc.getId(), npc.getUUID(), npc.revision(), ""));
            host.run("");
            assertEquals(11, answers.size());
            // The first ten are answered with info home; the eleventh is answered rate.
            assertEquals(10, answers.stream().filter(answer -> answer.info().equals("home")).count());
            assertEquals("rate", answers.getLast().info());
        } finally {
            // Sleeping in finally leaves a fresh window for the check below and for later tests,
            // even when an assertion fails.
            NpcEditorActionsTest.sleep(1100);
        }
        // The next second takes requests again.
        assertEquals("home", send(npc, "home", "").info());
    }

    @Test
    void aRequestForAnOlderRevisionOrAnotherNpcChangesNothing() {
        npc = create("Stale");
        // One below the current revision, so every request below is stale.
        long stale = npc.revision() - 1;
        String draft = retitle("Late").data();
        // The player wears a book; the later check that the NPC's head is still empty shows the
        // refused equipment request copied nothing.
        host.player.setItemSlot(EquipmentSlot.HEAD, new ItemStack(Items.BOOK));
        try {
            // Every action that changes the NPC is tried with the stale revision, and the action
            // name labels any failing assertion.
            for (String action : new String[] {"save", "equipment", "bind_bed", "clear_bed", "delete"}) {
                NpcNetwork.Response answer = send(new NpcNetwork.Request(action, npc.getId(), npc.getUUID(), stale, draft));
                assertEquals("conflict", answer.info(), action);
            }
        } finally {
            host.player.setItemSlot(EquipmentSlot.HEAD, ItemStack.EMPTY);
        }
        assertEquals("", npc.settings().title);
        assertTrue(npc.getItemBySlot(EquipmentSlot.HEAD).isEmpty());
        assertFalse(npc.isRemoved());

        // The entity id must belong to the NPC the request names.
        assertEquals("target", send(new NpcNetwork.Request("save", npc.getId(), UUID.randomUUID(), npc.revision(), retitle("Other").data())).info());
        assertEquals("", npc.settings().title);
    }
}
