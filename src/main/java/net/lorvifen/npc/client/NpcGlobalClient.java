/*
 * Routes server responses for the global NPC settings and rebuilds the settings snapshot from a
 * begin message, chunk messages and an end message, which all carry one revision. Responses go
 * first to the draft, changing and admin handlers. Of the rest, only actions starting with g_ are
 * handled here. An open request stores the wanted section and then asks the server. The screen is
 * shown only when the g_open revision equals the settings that have been loaded, so the snapshot
 * has to arrive before the open reply.
 */
package net.lorvifen.npc.client;

import java.util.UUID;

import net.lorvifen.npc.LorvifenNpc;
import net.lorvifen.npc.NpcGlobalSettings;
import net.lorvifen.npc.NpcNetwork;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

public final class NpcGlobalClient {
    /**
     * Replaced only by clear or by a complete g_end whose parsed revision matches. A rejected
     * transfer leaves the previous settings in place.
     */
    public static NpcGlobalSettings settings = new NpcGlobalSettings();
    private static StringBuilder incoming;
    private static long revision;
    private static int expected;

    public static void clear() {
        settings = new NpcGlobalSettings();
        incoming = null;
        NpcEditorConfigDraft.clear();
        NpcChangingClient.clear();
    }

    public static void send(String action, long revision, String data) {
        // Requests for the whole settings use entity -1 and the NONE slot. Every action is
        // prefixed with global_ before it is sent.
        NpcGlobalClient.send(action, -1, NpcNetwork.NONE, revision, data);
    }

    static void send(String action, int entity, UUID slot, long revision, String data) {
        NpcNetwork.sendToServer(new NpcNetwork.Request("global_" + action, entity, slot, revision, data));
    }

    public static void open() {
        NpcGlobalClient.openSection("poser");
    }

    public static void openRelations() {
        NpcGlobalClient.openSection("factions");
    }

    static void openSection(String section) {
        requestedSection = section;
        NpcGlobalClient.send("open", 0L, "");
    }

    /**
     * Returns false only for responses that no handler claims. Every g_ action counts as handled,
     * even if it is rejected or ignored.
     */
    public static boolean accept(NpcNetwork.Response response) {
        if (NpcEditorConfigDraft.accept(response)) {
            return true;
        }
        if (NpcChangingClient.accept(response)) {
            return true;
        }
        if (NpcAdminScreen.accept(response)) {
            return true;
        }
        if (!response.action().startsWith("g_")) {
            return false;
        }
        Minecraft mc = Minecraft.getInstance();
        if (response.action().startsWith("g_names_")) {
            // Name-pool replies are consumed even when that screen is not open; in that case they
            // are dropped.
            if (mc.gui.screen() instanceof NpcNamePoolScreen pools) {
                pools.receive(response);
            }
            return true;
        }
        try {
            switch (response.action()) {
                case "g_begin": {
                    // The begin message announces the total snapshot length, which must be between
                    // 2 and NpcGlobalSettings.MAX_JSON_LENGTH characters.
                    expected = Integer.parseInt(response.data());
                    if (expected < 2 || expected > NpcGlobalSettings.MAX_JSON_LENGTH) {
                        throw new IllegalArgumentException();
                    }
                    incoming = new StringBuilder();
                    revision = response.revision();
                    break;
                }
                case "g_chunk": {
                    // A chunk is rejected when no transfer is open, when its revision differs, or
                    // when it would exceed the announced length. With 5000 expected, chunks of
                    // 2000, 2000 and 1000 fit exactly, and one more character fails.
                    if (incoming == null || response.revision() != revision || incoming.length() + response.data().length() > expected) {
                        throw new IllegalArgumentException();
                    }
                    incoming.append(response.data());
                    break;
                }
                case "g_end": {
                    // The end message needs the exact announced length, and the parsed JSON must
                    // have the same revision.
                    if (incoming == null || response.revision() != revision || incoming.length() != expected) {
                        throw new IllegalArgumentException();
                    }
                    NpcGlobalSettings next = NpcGlobalSettings.fromJson(incoming.toString());
                    if (next.revision != revision) {
                        throw new IllegalArgumentException();
                    }
                    settings = next;
                    incoming = null;
                    break;
                }
                case "g_open": {
                    if (response.revision() == settings.revision) {
                        NpcGlobalScreen screen = new NpcGlobalScreen();
                        mc.gui.setScreen(screen);
                        screen.showSection(requestedSection);
                    }
                    break;
                }
                case "g_saved":
                case "g_error": {
                    // Saved and error replies go to an open settings screen. Without one, only
                    // errors are shown, as an overlay keyed by the response info, and a saved
                    // reply is dropped.
                    if (mc.gui.screen() instanceof NpcGlobalScreen screen) {
                        screen.accept(response);
                        break;
                    }
                    if (response.action().equals("g_error") && mc.player != null) {
                        mc.player.sendOverlayMessage(Component.translatable("lorvifen_npc.error." + response.info()));
                    }
                }
            }
        } catch (RuntimeException error) {
            // Any failure discards the partial buffer, so chunks that come later are rejected
            // until a new begin message.
            incoming = null;
            LorvifenNpc.LOGGER.warn("Rejected incomplete NPC global snapshot", error);
        }
        return true;
    }

    private static String requestedSection = "poser";
}
