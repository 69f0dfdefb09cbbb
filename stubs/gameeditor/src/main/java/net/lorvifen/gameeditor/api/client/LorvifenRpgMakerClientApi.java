// Stand-in for the game editor mod (outside code, not part of this mod): only what the mod calls.
package net.lorvifen.gameeditor.api.client;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.client.gui.screens.Screen;

/**
 * The editor's client API. Its item picker and GUI maker screens are not part of the stand-in, so
 * opening them shows nothing; config tabs are kept for the config screen.
 */
public final class LorvifenRpgMakerClientApi {
    public record ItemStackPick(String itemId, String nbt, int count) {}

    public record ConfigTab(String id, String titleKey, int sortOrder, Supplier<? extends LorvifenConfigTab> factory) {}

    private static final Map<String, ConfigTab> TABS = new ConcurrentHashMap<>();

    public static void registerConfigTab(String id, String titleKey, int sortOrder, Supplier<? extends LorvifenConfigTab> factory) {
        TABS.put(id, new ConfigTab(id, titleKey, sortOrder, factory));
    }

    public static List<ConfigTab> configTabs() {
        return TABS.values().stream().sorted(Comparator.comparingInt(ConfigTab::sortOrder)).toList();
    }

    public static void openItemStackPicker(Screen parent, String itemId, String nbt, int count, Consumer<ItemStackPick> picked) {
    }

    public static void openGuiMaker(GuiMakerOpenRequest request) {
    }
}
