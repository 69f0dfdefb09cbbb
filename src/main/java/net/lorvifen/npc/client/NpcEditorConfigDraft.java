/*
 * Holds the edit-distance text and sends changes to the server, keeping the local hotkey save tied
 * to the outcome. The static awaiting field lets only one draft wait for a reply at a time. accept
 * routes server responses to that draft, and tick fails it after 10 seconds. finish saves the
 * hotkey and reloads values from the global settings only on success.
 */
package net.lorvifen.npc.client;

import java.io.IOException;
import java.util.function.Consumer;

import net.lorvifen.npc.NpcNetwork;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/** Keeps the hotkey preference and server-backed edit distance on one config form. */
final class NpcEditorConfigDraft {
    /**
     * Distance and revision are copied from the global settings when the draft is built; the
     * revision goes with the request.
     */
    String distance = "" + NpcGlobalClient.settings.editDistance;
    private long revision = NpcGlobalClient.settings.revision;
    private static NpcEditorConfigDraft awaiting;
    private Consumer<String> status;
    private Runnable complete;
    private boolean enabled;
    private long deadline;

    static String tr(String key) { return Component.translatable("lorvifen_npc.config." + key).getString(); }

    static boolean editable() {
        Minecraft minecraft = Minecraft.getInstance();
        return minecraft.getConnection() != null && NpcNetwork.canEdit(minecraft.player);
    }

    /**
     * True only for the one draft whose request is still waiting for the server.
     */
    boolean pending() { return awaiting == this; }

    void apply(boolean hotkey, Consumer<String> report, Runnable done) {
        // An expired request is cleared first, so a timed-out save does not block a new one.
        tick();
        if (awaiting != null) {
            report.accept(tr("saving"));
            return;
        }
        final int value;
        try {
            value = Integer.parseInt(distance);
            // Only whole numbers from 1 to 256 are accepted; "0", "300" and "abc" all report the
            // invalid message.
            if (value < 1 || value > 256) {
                throw new IllegalArgumentException();
            }
        } catch (RuntimeException ignored) {
            report.accept(tr("edit_distance.invalid"));
            return;
        }
        enabled = hotkey;
        status = report;
        complete = done;
        // An unchanged distance skips the server and only saves the hotkey; without permission
        // nothing is saved.
        if (value == NpcGlobalClient.settings.editDistance) {
            finish(true, "saved");
        } else if (!editable()) {
            report.accept(Component.translatable("lorvifen_npc.error.permission").getString());
        } else {
            awaiting = this;
            // The request waits at most 10 seconds before tick fails it.
            deadline = System.currentTimeMillis() + 10_000;
            report.accept(tr("saving"));
            NpcGlobalClient.send("editor_config", revision, "" + value);
        }
    }

    /**
     * On success the hotkey is saved and the draft reloads distance and revision from the global
     * settings; a save error reports failure without running the completion callback.
     */
    private void finish(boolean success, String key) {
        if (awaiting == this) {
            awaiting = null;
        }
        if (success) {
            try {
                NpcClientPreferences.save(enabled);
                revision = NpcGlobalClient.settings.revision;
                distance = "" + NpcGlobalClient.settings.editDistance;
                status.accept(tr("saved"));
                complete.run();
            } catch (IOException | RuntimeException error) {
                status.accept(tr("failed"));
            }
        } else {
            // On failure, key names the error message: the server's info text, or "timeout".
            status.accept(Component.translatable("lorvifen_npc.error." + key).getString());
        }
    }

    /**
     * Returns whether the packet was handled. Editor saved and error replies are always claimed,
     * but a generic g_error is taken only while a draft is waiting, and then ends it as a failure.
     */
    static boolean accept(NpcNetwork.Response packet) {
        boolean own = packet.action().equals("g_editor_saved") || packet.action().equals("g_editor_error");
        if (awaiting == null) {
            return own;
        }
        if (!own && !packet.action().equals("g_error")) {
            return false;
        }
        awaiting.finish(packet.action().equals("g_editor_saved"), packet.info());
        return true;
    }

    static void tick() {
        if (awaiting != null && System.currentTimeMillis() > awaiting.deadline) {
            awaiting.finish(false, "timeout");
        }
    }

    /**
     * Drops the waiting draft without reporting any result to it.
     */
    static void clear() { awaiting = null; }
}
