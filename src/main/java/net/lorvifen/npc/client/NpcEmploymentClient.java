/*
 * Drives the employment screens from the client side: a key binding that opens or closes the
 * employment screen, helpers that open the editor, and request and response handling over
 * NpcNetwork. tick tracks the current connection and resets per-connection state when it changes.
 * send records the latest request ID in pending, and accept routes employment responses to
 * whichever NpcEmploymentView is showing.
 */
package net.lorvifen.npc.client;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.UUID;

import net.lorvifen.npc.LorvifenNpc;
import net.lorvifen.npc.NpcNetwork;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.multiplayer.ClientPacketListener;

public final class NpcEmploymentClient {
    public static final KeyMapping.Category CATEGORY = KeyMapping.Category.register(LorvifenNpc.id("main"));
    public static final KeyMapping OPEN = new KeyMapping(
            "key.lorvifen_npc.employment", 11, CATEGORY);
    private static UUID pending = NpcNetwork.NONE;
    private static boolean held;
    private static boolean ordered;
    private static ClientPacketListener connection;

    private NpcEmploymentClient() {
    }

    public static void categories() {
        ordered = true;
    }

    public static void tick() {
        Minecraft minecraft = Minecraft.getInstance();
        if (!ordered) {
            categories();
        }
        // A new or dropped connection discards the pending request ID and the key state.
        if (connection != minecraft.getConnection()) {
            connection = minecraft.getConnection();
            pending = NpcNetwork.NONE;
            held = false;
        }
        boolean key = OPEN.isDown();
        // Queued clicks are drained; only the held state matters.
        while (OPEN.consumeClick()) {
        }
        // key && !held fires once per press. With no screen open it opens the employment screen;
        // with that screen open it closes it, unless an EditBox has focus, so typing the key into
        // a text field does not close it.
        if (key && !held && NpcClientPreferences.employmentKeyEnabled
                && minecraft.player != null && minecraft.level != null && minecraft.gui.screen() == null) {
            open(false);
        } else if (key && !held && NpcClientPreferences.employmentKeyEnabled
                && minecraft.gui.screen() instanceof NpcEmploymentScreen screen
                && screen.children().stream().noneMatch(child -> child instanceof EditBox edit && edit.isFocused())) {
            screen.onClose();
        }
        held = key;
    }

    public static void clear() {
        pending = NpcNetwork.NONE;
        connection = null;
        held = false;
    }

    public static void open(boolean builder) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null || minecraft.level == null) {
            return;
        }
        minecraft.gui.setScreen(builder ? new NpcEmploymentEditorScreen("") : new NpcEmploymentScreen());
    }

    public static void openEditor(String definition) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null || minecraft.level == null) {
            return;
        }
        minecraft.gui.setScreen(new NpcEmploymentEditorScreen(definition));
    }

    public static UUID send(String action, long expected, JsonObject data) {
        // Each call replaces pending with a fresh ID, so only the latest request is tracked; -1
        // and expected go into the request as given.
        pending = UUID.randomUUID();
        NpcNetwork.sendToServer(new NpcNetwork.Request(
                action, -1, pending, expected, data.toString()));
        return pending;
    }

    /**
     * Returns true for the two employment actions it handles, even when no matching screen is
     * open, and false for any other action.
     */
    public static boolean accept(NpcNetwork.Response response) {
        Minecraft minecraft = Minecraft.getInstance();
        if (response.action().equals("employment_open")) {
            if (minecraft.player != null && minecraft.level != null) {
                minecraft.gui.setScreen(new NpcRecruitmentScreen(
                        JsonParser.parseString(response.data()).getAsJsonObject()));
            }
            return true;
        }
        if (!response.action().equals("employment")) {
            return false;
        }
        if (minecraft.gui.screen() instanceof NpcEmploymentView screen) {
            screen.accept(response);
        }
        return true;
    }
}
