/*
 * Hands an open NpcEditorScreen over to an apply screen and draws the editor underneath it. open
 * records a pending owner and target entity with a 10-second deadline, then asks the game-editor
 * client, through the optional API, to show the apply screen. begin binds the pending owner to the
 * first screen drawn for that entity, then redraws the owner behind that screen for as long as the
 * binding lasts; tick forwards ticks. close drops the binding, reopens the owner and calls
 * resumeAfterApply.
 */
package net.lorvifen.npc.client;

import java.util.Map;
import java.util.WeakHashMap;

import net.lorvifen.gameeditor.client.LorvifenGameEditorClient;
import net.lorvifen.npc.compat.DrmCapabilities;
import net.lorvifen.npc.compat.NpcOptionalApi;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.util.Util;

public final class NpcApplyOverlay {
    private static NpcEditorScreen pending;
    private static int target;
    private static long deadline;
    /**
     * Weak keys let discarded screens drop their binding.
     */
    private static final Map<Screen, NpcEditorScreen> owners = new WeakHashMap<>();

    public static void open(NpcEditorScreen owner, int entity) {
        // Does nothing unless UI capability is present and the optional "drm.apply" method is
        // ready.
        if (!DrmCapabilities.ui()
                || !NpcOptionalApi.readyMethod("drm.apply",
                "net.lorvifen.npc.client.NpcApplyOverlay", "apiOpen")) return;
        pending = owner;
        target = entity;
        deadline = Util.getMillis() + 10_000L;
        NpcOptionalApi.run("drm.apply", () -> apiOpen(entity));
    }

    public static boolean begin(Screen screen, int entity, GuiGraphicsExtractor g,
            float partialTick) {
        // A pending owner not claimed within the deadline is dropped.
        if (pending != null && Util.getMillis() > deadline) pending = null;
        if (pending != null && target == entity) {
            owners.put(screen, pending);
            pending = null;
        }
        NpcEditorScreen owner = owners.get(screen);
        if (owner == null) return false;
        Minecraft mc = Minecraft.getInstance();
        if (owner.width != screen.width || owner.height != screen.height)
            owner.resize(screen.width, screen.height);
        // A far off-screen mouse position keeps the background editor from showing hover.
        owner.extractRenderState(g, -10_000, -10_000, partialTick);
        g.nextStratum();
        g.pose().pushMatrix();
        g.pose().translate(0.0F, 0.0F);
        // A true result obliges the caller to call end, which pops this matrix.
        return true;
    }

    public static void end(GuiGraphicsExtractor g) {
        g.nextStratum();
        g.pose().popMatrix();
    }

    public static boolean active(Screen screen) {
        return owners.containsKey(screen);
    }

    public static void tick(Screen screen) {
        NpcEditorScreen owner = owners.get(screen);
        if (owner != null) owner.tick();
    }

    public static boolean close(Screen screen) {
        NpcEditorScreen owner = owners.remove(screen);
        if (owner == null) return false;
        Minecraft.getInstance().gui.setScreen(owner);
        owner.resumeAfterApply();
        return true;
    }

    private static void apiOpen(int entity) {
        LorvifenGameEditorClient.returnToNpcApplyScreen(entity);
    }

}
