// Stand-in for the game editor mod (outside code, not part of this mod): only what the mod calls.
package net.lorvifen.gameeditor.api.client;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;

/** Panels that other mods add to an NPC's editor. */
public final class NpcEditorAddonRegistry {
    public interface Panel {
        void resize(int width, int height, double scale, int left);
        void render(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick);
        void tick();
        boolean changed();
        boolean canSave();
        boolean save();
        boolean busy();
        void reset();
        boolean modal();
        boolean click(double x, double y, int button);
        boolean drag(double x, double y, int button, double dx, double dy);
        boolean release(double x, double y, int button);
        boolean scroll(double x, double y, double horizontal, double vertical);
        boolean key(int key, int scanCode, int modifiers);
        boolean character(char character, int modifiers);
    }

    public interface Factory {
        Panel create(int entityId, Screen owner);
    }

    public record Entry(String id, Component title, Factory factory) {}

    private static final List<Entry> ENTRIES = new CopyOnWriteArrayList<>();

    public static void register(Entry entry) {
        ENTRIES.add(entry);
    }

    public static List<Entry> forNpc(LivingEntity npc) {
        return List.copyOf(ENTRIES);
    }
}
