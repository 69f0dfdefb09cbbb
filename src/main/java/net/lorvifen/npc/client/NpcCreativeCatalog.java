/*
 * Keeps a static, lowercase-searchable list of the enabled items and the category creative tabs
 * for the current level and language. ensure clears the cache when the level object or the
 * language changes. tick then fills entries step by step from the item registry, so a large
 * registry is spread over many calls. prepareCategory rebuilds creative tab contents at most once
 * per such reset.
 */
package net.lorvifen.npc.client;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

final class NpcCreativeCatalog {
    record Entry(String id, Item item, String search) {}
    /**
     * world is held only to compare level instances by identity.
     */
    private static Object world; private static String language = "";
    private static List<CreativeModeTab> tabs = List.of();
    private static final List<Entry> entries = new ArrayList<>();
    private static Iterator<Item> cursor = Collections.emptyIterator();
    private static boolean contentsReady;
    static List<CreativeModeTab> tabs() { ensure(); return tabs; }
    static List<Entry> entries() { ensure(); return entries; }
    static void ensure() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) return;
        String lang = mc.options.languageCode;
        // Any new level instance or language change restarts the catalog, even within the same
        // game session.
        if (world == mc.level && language.equals(lang)) return;
        world = mc.level; language = lang; contentsReady = false;
        tabs = CreativeModeTabs.allTabs().stream().filter(t -> t.getType()
                == CreativeModeTab.Type.CATEGORY).toList();
        entries.clear(); cursor = BuiltInRegistries.ITEM.iterator();
    }
    /**
     * Returns how many entries this call added, which is 0 once the registry iterator is
     * exhausted.
     */
    static int tick() {
        ensure(); Minecraft mc = Minecraft.getInstance(); int before = entries.size(); int batch = 0;
        // 2,000,000 nanoseconds gives each call a budget of about 2 ms.
        long deadline = System.nanoTime() + 2_000_000L;
        while (cursor.hasNext() && batch++ < 128 && System.nanoTime() < deadline) {
            Item item = cursor.next();
            // Air and items disabled by the level's features are skipped, but they still count
            // toward the 128-item batch.
            if (item == Items.AIR || !item.isEnabled(mc.level.enabledFeatures())) continue;
            String id = BuiltInRegistries.ITEM.getKey(item).toString();
            // The search key is the id and display name lowercased, such as "minecraft:stone
            // stone".
            entries.add(new Entry(id, item, (id + " " + item.getName(item.getDefaultInstance()).getString())
                    .toLowerCase(Locale.ROOT)));
        }
        return entries.size() - before;
    }
    static void prepareCategory() {
        ensure(); Minecraft mc = Minecraft.getInstance();
        // contentsReady is cleared only by ensure, so tab contents are rebuilt again after a level
        // or language change.
        if (contentsReady || mc.level == null || mc.player == null) return;
        CreativeModeTabs.tryRebuildTabContents(mc.level.enabledFeatures(),
                mc.player.isCreative(), mc.level.registryAccess());
        contentsReady = true;
    }
}
