/*
 * Sends a player's interaction with a DRM-scheduled NPC to a dialogue, shop or teleporter, and
 * records a per-player session holding that NPC and a signature of its bindings. permitted()
 * checks later actions against that session, and tick() sweeps all sessions. When the NPC is
 * removed, scheduling turns off or the bindings change, both close the player's open runtime views
 * and drop the session. interactionStarted() discards a stale session before a new interaction
 * begins.
 */
package net.lorvifen.npc;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.lorvifen.gameeditor.LorvifenGameEditorNetwork;
import net.lorvifen.gameeditor.ServerJsonStorage;
import net.lorvifen.gameeditor.api.NpcRuntimeInteractionProvider;
import net.lorvifen.gameeditor.dialogue.DialogueDocument;
import net.lorvifen.gameeditor.runtime.DialogueRuntimeManager;
import net.lorvifen.gameeditor.shop.ShopRuntimeViewTracker;
import net.lorvifen.gameeditor.teleporter.TeleporterRuntimeManager;
import net.lorvifen.npc.compat.DrmCapabilities;
import net.lorvifen.npc.compat.NpcOptionalApi;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

public final class NpcDrmSchedule {
    public static boolean enabled(LorvifenNpcEntity npc) {
        // && binds tighter than ||, so the NPC is enabled if it is DRM-scheduled, or if its
        // current day entry exists and has the DRM activity.
        return npc.drmScheduled() || npc.dayEntryInternal() != null
                && npc.dayEntryInternal().activity == NpcDayCycle.Activity.DRM;
    }
    private record Session(LorvifenNpcEntity npc, String signature) {}
    /**
     * Holds one session per player UUID in a static map that every method here shares.
     */
    private static final Map<UUID, Session> SESSIONS = new HashMap<>();
    public static NpcDrmBindings active(LorvifenNpcEntity npc) {
        NpcDayCycle.Entry entry = npc.dayEntryInternal();
        // Uses the bindings of the current day entry, or the drmAlways settings when there is no
        // entry.
        return npc.exposeOwnedSettings(entry == null ? npc.aiSettings().drmAlways : entry.drm);
    }
    public static NpcRuntimeInteractionProvider.Result interact(ServerPlayer player, LivingEntity entity) {
        if (!(entity instanceof LorvifenNpcEntity npc) || !enabled(npc)) return NpcRuntimeInteractionProvider.Result.pass();
        NpcDrmBindings bindings = active(npc);
        // The session is stored before any view opens, so permitted() already recognises this NPC.
        SESSIONS.put(player.getUUID(), new Session(npc, bindings.signature()));
        try {
            // Only the first non-blank binding opens, in the order dialogue, shop, teleporter; if
            // all three are blank, the click is still consumed.
            if (!bindings.dialogue.isBlank())
                return NpcRuntimeInteractionProvider.Result.openDialogue(DialogueDocument.fromJson(true,
                        ServerJsonStorage.load("dialogue_set", bindings.dialogue)));
            if (!bindings.shop.isBlank()) { DialogueRuntimeManager.openNpcShop(player, npc, bindings.shop); return NpcRuntimeInteractionProvider.Result.consume(); }
            if (!bindings.teleporter.isBlank()) { TeleporterRuntimeManager.open(player, npc, bindings.teleporter); return NpcRuntimeInteractionProvider.Result.consume(); }
            return NpcRuntimeInteractionProvider.Result.consume();
        } catch (LinkageError error) {
            NpcOptionalApi.failed("drm.schedule", error);
            SESSIONS.remove(player.getUUID());
            return NpcRuntimeInteractionProvider.Result.pass();
        } catch (Exception error) {
            LorvifenNpc.LOGGER.warn("Scheduled DRM source unavailable for {}", npc.getUUID(), error);
            return NpcRuntimeInteractionProvider.Result.consume(Component.translatable("lorvifen_npc.drm.unavailable"));
        }
    }
    public static boolean permitted(ServerPlayer player, LivingEntity entity) {
        if (!(entity instanceof LorvifenNpcEntity npc)) return true;
        Session session = SESSIONS.get(player.getUUID());
        // Without a session for this same NPC, the action is allowed only when the NPC is not
        // DRM-enabled.
        if (session == null || session.npc != npc) return !enabled(npc);
        // If scheduling is off or the bindings changed, the player's views are closed and the
        // action is refused.
        if (!enabled(npc) || !session.signature.equals(active(npc).signature())) { release(player); SESSIONS.remove(player.getUUID()); return false; }
        return true;
    }
    public static void tick(MinecraftServer server) {
        // When the schedule capability is off, every session is dropped without closing any views.
        if (!DrmCapabilities.schedule()) { SESSIONS.clear(); return; }
        var iterator = SESSIONS.entrySet().iterator();
        while (iterator.hasNext()) {
            var entry = iterator.next();
            Session session = entry.getValue();
            ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
            // Sessions of players who are no longer online are dropped without a release.
            if (player == null) { iterator.remove(); continue; }
            if (!session.npc.isRemoved() && enabled(session.npc)
                    && session.signature.equals(active(session.npc).signature())) continue;
            release(player); iterator.remove();
        }
    }
    /**
     * The release goes through NpcOptionalApi.run under the "drm.schedule" key.
     */
    private static void release(ServerPlayer player) { NpcOptionalApi.run("drm.schedule", () -> apiRelease(player)); }
    private static void apiRelease(ServerPlayer player) {
        ShopRuntimeViewTracker.releaseAll(player);
        DialogueRuntimeManager.releaseAll(player);
        LorvifenGameEditorNetwork.closeRuntimeDialogue(player);
        TeleporterRuntimeManager.releaseAll(player);
    }
    public static void interactionStarted(ServerPlayer player, net.minecraft.world.entity.LivingEntity npc) {
        Session previous = SESSIONS.get(player.getUUID());
        // An earlier session is discarded when it belongs to another NPC or has gone stale.
        if (previous != null && (previous.npc != npc || !enabled(previous.npc)
                || !previous.signature.equals(active(previous.npc).signature()))) {
            release(player); SESSIONS.remove(player.getUUID());
        }
        if (npc instanceof LorvifenNpcEntity actor) actor.beginInteraction(player);
    }
    public static void clear() { SESSIONS.clear(); }
}
