/*
 * Client-side controls and state for the clipboard actions of the core item held in the main hand.
 * open() shows NpcUtilityScreen and asks the server for the list. key() and send() turn shortcuts
 * and screen actions into "clip_" requests aimed at the NPC under the crosshair. The server's
 * "clipboard" reply goes through accept(), which replaces the static lists and status that the
 * screens read. accept() then refreshes whichever of the two screens is open. clear() resets every
 * field to empty.
 */
package net.lorvifen.npc.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

import net.lorvifen.npc.LorvifenNpc;
import net.lorvifen.npc.LorvifenNpcEntity;
import net.lorvifen.npc.NpcNetwork;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.EntityHitResult;

public final class NpcCoreControls {
    /**
     * Built from an object in the reply's "entries" or "deleted" array, taking its "id" and "name"
     * strings.
     */
    public record Entry(String id, String name) {
    }

    /**
     * Package-private so screens in this package can read them. accept() replaces each list whole
     * with an immutable copy and never edits one in place.
     */
    static List<Entry> entries = List.of();
    static List<Entry> deleted = List.of();
    /**
     * A reply without a "templates" array leaves this list unchanged, while a reply without
     * "deleted" empties that list.
     */
    static List<String> templates = List.of();
    static String selected = "";
    static String status = "";

    /**
     * Every request path checks this first, so nothing is sent without a player, a level and a
     * core item in the main hand.
     */
    public static boolean available() {
        Minecraft minecraft = Minecraft.getInstance();
        return minecraft.player != null && minecraft.level != null
            && LorvifenNpc.isCore(minecraft.player.getMainHandItem());
    }

    public static void clear() {
        entries = List.of();
        deleted = List.of();
        templates = List.of();
        selected = "";
        status = "";
    }

    /**
     * When the crosshair is not on a LorvifenNpcEntity, the request carries id -1 and
     * NpcNetwork.NONE. For example, send("list", "") with no target sends action "clip_list" with
     * -1, NONE, 0L and empty data.
     */
    public static void send(String action, String data) {
        Minecraft minecraft = Minecraft.getInstance();
        if (!available()) {
            return;
        }
        Entity target = minecraft.hitResult instanceof EntityHitResult hit
            && hit.getEntity() instanceof LorvifenNpcEntity ? hit.getEntity() : null;
        NpcNetwork.sendToServer(new NpcNetwork.Request("clip_" + action,
            target == null ? -1 : target.getId(), target == null ? NpcNetwork.NONE : target.getUUID(), 0L, data));
    }

    // Modifier shortcuts: key 6 copies, 25 pastes, 27 deletes.
    public static boolean key(int key, int action, int modifiers) {
        Minecraft minecraft = Minecraft.getInstance();
        // A false return leaves the key for other handlers: it happens with any screen open, no
        // core in hand, no bit of mask 0xc0 set, or any other key.
        if (minecraft.gui.screen() != null || !available()
            || (modifiers & 0xc0) == 0
            || key != 6 && key != 25 && key != 27) {
            return false;
        }
        // Only action value 1 sends a request; other action values for the three keys still return
        // true, so the key is consumed without a second send.
        if (action == 1) {
            send(key == 6 ? "copy" : key == 25 ? "paste" : "delete", "");
        }
        return true;
    }

    public static boolean open() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.gui.screen() != null || !available() || NpcBedSelection.active() || NpcCookingBlockPicker.active()) {
            return false;
        }
        // The screen is set before the list request goes out, so the reply's refresh() call finds
        // it open.
        minecraft.gui.setScreen(new NpcUtilityScreen());
        send("list", "");
        return true;
    }

    /**
     * Returns false for any other response action so the caller can route the packet elsewhere.
     * The data must parse as a JSON object with "entries" and "selected"; "deleted" and
     * "templates" are optional.
     */
    public static boolean accept(NpcNetwork.Response packet) {
        if (!packet.action().equals("clipboard")) {
            return false;
        }
        JsonObject payload = JsonParser.parseString(packet.data()).getAsJsonObject();
        ArrayList<Entry> loaded = new ArrayList<>();
        for (JsonElement element : payload.getAsJsonArray("entries")) {
            JsonObject object = element.getAsJsonObject();
            loaded.add(new Entry(object.get("id").getAsString(), object.get("name").getAsString()));
        }
        entries = List.copyOf(loaded);
        ArrayList<Entry> removed = new ArrayList<>();
        if (payload.has("deleted")) {
            for (JsonElement element : payload.getAsJsonArray("deleted")) {
                JsonObject object = element.getAsJsonObject();
                removed.add(new Entry(object.get("id").getAsString(), object.get("name").getAsString()));
            }
        }
        deleted = List.copyOf(removed);
        selected = payload.get("selected").getAsString();
        status = packet.info();
        if (payload.has("templates")) {
            ArrayList<String> names = new ArrayList<>();
            for (JsonElement element : payload.getAsJsonArray("templates")) {
                names.add(element.getAsString());
            }
            templates = List.copyOf(names);
        }
        // Screens are told only after every field is updated, so refresh() and response() read the
        // new state.
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.gui.screen() instanceof NpcUtilityScreen screen) {
            screen.refresh();
        }
        if (minecraft.gui.screen() instanceof NpcTemplateSpawnScreen screen) {
            screen.response(status);
        }
        // An empty status shows nothing; a status s shows translation key "lorvifen_npc.clip."
        // followed by s.
        if (!status.isEmpty() && minecraft.player != null) {
            minecraft.player.sendOverlayMessage(Component.translatable("lorvifen_npc.clip." + status));
        }
        return true;
    }
}
