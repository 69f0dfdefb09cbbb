/*
 * Drives a running host through commands and ticks to check how an NPC moves and fights in each
 * mode. create and npc make NPCs through the player's /dnpc commands and record them in made so
 * cleanUp can discard them afterwards. save changes settings the way the editor does: it sends a
 * save request and sends it again while the server reports a rate limit. Each test places its NPCs
 * at its own coordinates, then moves the player, runs ticks and checks positions, targets and
 * health.
 */
package net.lorvifen.npc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.StandInLauncher;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The NPC's modes over ticks: stand, wander, follow and guard, set as the player sets them. */
class NpcModesTest {
    private final StandInLauncher host;
    private final List<LorvifenNpcEntity> made = new ArrayList<>();

    /**
     * JUnit makes a new instance for each test method by default, so each test gets a host started
     * here.
     */
    NpcModesTest() throws Exception { host = StandInLauncher.start(null); }

    /** The player stands at (x, z) looking south, creates the NPC 2 blocks ahead and closes the editor. */
    static LorvifenNpcEntity create(StandInLauncher host, String name, double x, double z) {
        host.player.snapTo(x, 0, z, 0, 0);
        host.run("/dnpc create " + name);
        // Creating can leave a screen open, which is closed so later commands and ticks run
        // without it.
        if (host.client.gui.screen() != null) host.client.gui.screen().onClose();
        // The box reaches 3 blocks each way around the player, so it holds the NPC made 2 blocks
        // ahead; the name filter picks it out, and getFirst throws if nothing matched.
        return host.level.getEntitiesOfClass(LorvifenNpcEntity.class, new AABB(x - 3, -1, z - 3, x + 3, 3, z + 3),
                npc -> npc.settings().name.equals(name)).getFirst();
    }

    /**
     * Sends the editor's save request with the changed settings, as the editor screen builds it, from beside the NPC.
     * The server takes 10 requests a second from a player, so a refused one is sent again a second later.
     */
    static void save(StandInLauncher host, LorvifenNpcEntity npc, Consumer<NpcSettings> change) throws InterruptedException {
        // Yaw 0 faces south, so from 2 blocks north of the NPC the player looks at it.
        host.player.snapTo(npc.getX(), 0, npc.getZ() - 2, 0, 0);
        NpcSettings draft = npc.settings();
        change.accept(draft);
        String answer;
        while ((answer = send(host, npc, draft)).contains("info=rate")) Thread.sleep(1000);
        assertTrue(answer.contains("action=saved"), answer);
    }

    private static String send(StandInLauncher host, LorvifenNpcEntity npc, NpcSettings draft) {
        NpcNetwork.sendToServer(new NpcNetwork.Request("save", npc.getId(), npc.getUUID(), npc.revision(), draft.toJson()));
        // One tick lets the server handle the request, and the command's output is the answer that
        // save inspects.
        return host.run("tick 1");
    }

    private LorvifenNpcEntity npc(String name, double x, double z, String mode) {
        LorvifenNpcEntity npc = create(host, name, x, z);
        made.add(npc);
        host.run("/dnpc mode " + mode);
        return npc;
    }

    @AfterEach
    void cleanUp() {
        // Each test places its NPCs at fixed points, and discarding them keeps one test's NPCs
        // from being targets or obstacles in the next.
        made.forEach(LorvifenNpcEntity::discard);
        host.player.snapTo(0.5, 0, 0.5, 0, 0);
    }

    @Test
    void standingNpcStaysWhereItStands() {
        LorvifenNpcEntity npc = npc("Stan", 10.5, -12.5, "stand");
        assertEquals(NpcSettings.Mode.STAND, npc.settings().mode);
        Vec3 start = npc.position();
        // The player ends up about 16.4 blocks from the NPC, so nothing nearby gives it cause to
        // move.
        host.player.snapTo(0.5, 0, 0.5, 0, 0);
        host.run("tick 400");
        assertEquals(start, npc.position());
    }

    @Test
    void wanderingNpcWalksAboutWithinItsHomeRadius() throws Exception {
        LorvifenNpcEntity npc = npc("Wanda", 10.5, -12.5, "wander");
        save(host, npc, s -> { s.homeRadius = 4; s.wanderInterval = 20; });
        var home = npc.getHomePosition();
        Vec3 start = npc.position();
        double farthest = 0, moved = 0;
        for (int i = 0; i < 1200; i++) {
            host.tick();
            // The home is a block position, so adding .5 measures the horizontal distance from the
            // block's centre; farthest must stay under 5, one block beyond the radius of 4.
            farthest = Math.max(farthest, Math.hypot(npc.getX() - home.getX() - .5, npc.getZ() - home.getZ() - .5));
            moved = Math.max(moved, npc.position().distanceTo(start));
        }
        assertTrue(moved > 2, "moved " + moved);
        assertTrue(farthest < 5, "farthest " + farthest);
    }

    @Test
    void followingNpcKeepsUpWithThePlayer() {
        LorvifenNpcEntity npc = npc("Fay", 10.5, -12.5, "follow");
        assertEquals(host.player.getUUID(), npc.followPlayer());
        // Within the start distance (6) it stays; beyond it, it walks until within the stop distance (3).
        Vec3 start = npc.position();
        // At 5 blocks the player is inside the start distance 6, so the NPC must stay exactly
        // where it was.
        host.player.setPos(npc.getX() + 5, 0, npc.getZ());
        host.run("tick 60");
        assertEquals(start, npc.position());
        // The offset (3, 12) is about 12.4 blocks away, beyond 6, so it walks; 3.5 allows half a
        // block past the stop distance 3.
        host.player.setPos(npc.getX() + 3, 0, npc.getZ() + 12);
        host.run("tick 200");
        assertTrue(npc.distanceTo(host.player) <= 3.5, "distance " + npc.distanceTo(host.player));
        host.player.setPos(npc.getX() - 14, 0, npc.getZ());
        host.run("tick 200");
        assertTrue(npc.distanceTo(host.player) <= 3.5, "distance " + npc.distanceTo(host.player));
    }

    @Test
    void aScheduledFollowEntryOverridesTheModeWithItsOwnDistances() throws Exception {
        LorvifenNpcEntity npc = npc("Flint", -10.5, -2.5, "stand");
        save(host, npc, s -> {
            var entry = new NpcDayCycle.Entry();
            entry.activity = NpcDayCycle.Activity.FOLLOW; entry.end = 23999;
            entry.followDistances = true; entry.followStart = 10; entry.followStop = 8;
            s.dayCycle.enabled = true; s.dayCycle.entries.add(entry);
        });
        assertEquals(host.player.getUUID(), npc.followPlayer());
        Vec3 start = npc.position();
        // At 9 blocks the player is inside the entry's start distance 10, which overrides the
        // mode's 6, so the NPC stays.
        host.player.setPos(npc.getX() + 9, 0, npc.getZ());
        host.run("tick 60");
        assertEquals(start, npc.position());
        host.player.setPos(npc.getX() + 20, 0, npc.getZ());
        host.run("tick 200");
        double distance = npc.distanceTo(host.player);
        // Stopping between 7 and 8.5 blocks shows it used the entry's stop distance 8, not the
        // mode's 3.
        assertTrue(distance > 7 && distance <= 8.5, "distance " + distance);
    }

    /** Gives the NPC a rule that counts the group "raiders" as hostile. */
    private static void hostileToRaiders(NpcSettings s) {
        var rule = new NpcRelations.Rule();
        rule.target = "raiders";
        rule.attitude = NpcRelations.Attitude.HOSTILE;
        s.relations.rules.add(rule);
    }

    @Test
    void guardAttacksAnNpcItsRulesCallHostile() throws Exception {
        LorvifenNpcEntity raider = npc("Rex", 12.5, 2.5, "stand");
        save(host, raider, s -> s.relations.group = "raiders");
        LorvifenNpcEntity guard = npc("Gus", 8.5, 2.5, "guard");
        save(host, guard, NpcModesTest::hostileToRaiders);
        // Within 40 ticks the guard must pick the raider and have hit it at least once.
        host.run("tick 40");
        assertSame(raider, guard.getTarget());
        assertTrue(raider.getHealth() < raider.getMaxHealth(), "health " + raider.getHealth());
        // After 100 more ticks the raider must be dead and the guard's target cleared.
        host.run("tick 100");
        assertFalse(raider.isAlive());
        assertNull(guard.getTarget());
    }

    @Test
    void guardChoosesOnlyHostilesWithinRangeAndOnlyWhileGuarding() throws Exception {
        // It roams within 2 blocks of home, so it never comes within 16 of the far one.
        LorvifenNpcEntity guard = npc("Gil", -12.5, 8.5, "guard");
        save(host, guard, s -> { hostileToRaiders(s); s.homeRadius = 2; });
        LorvifenNpcEntity bystander = npc("Bea", -8.5, 8.5, "stand");
        LorvifenNpcEntity raider = npc("Ray", 8.5, 8.5, "stand");
        save(host, raider, s -> s.relations.group = "raiders");
        // A neutral NPC near by and a hostile one beyond the range (16) are left alone.
        host.run("tick 200");
        assertNull(guard.getTarget());
        // A hostile one in range is left alone while the NPC stands rather than guards.
        raider.setPos(guard.getX() + 4, 0, guard.getZ());
        save(host, guard, s -> s.mode = NpcSettings.Mode.STAND);
        host.run("tick 40");
        assertNull(guard.getTarget());
        save(host, guard, s -> s.mode = NpcSettings.Mode.GUARD);
        host.run("tick 40");
        assertSame(raider, guard.getTarget());
        // The bystander is neutral, so it must be left at full health while the guard fights
        // nearby.
        assertEquals(bystander.getMaxHealth(), bystander.getHealth());
    }
}
