// Stand-in for Minecraft (outside code, not part of this mod): only what the mod calls.
package net.minecraft.world.item;

import java.util.List;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.flag.FeatureFlagSet;

public final class CreativeModeTabs {
    private CreativeModeTabs() {}

    public static List<CreativeModeTab> allTabs() { List<CreativeModeTab> tabs = new java.util.ArrayList<>(); BuiltInRegistries.CREATIVE_MODE_TAB.forEach(tabs::add); return tabs; }
    /**
     * Always rebuilds and returns true; Minecraft rebuilds only when its arguments changed.
     */
    public static boolean tryRebuildTabContents(FeatureFlagSet features, boolean hasPermissions, HolderLookup.Provider registries) {
        allTabs().forEach(tab -> tab.buildContents(new CreativeModeTab.ItemDisplayParameters(features, hasPermissions)));
        return true;
    }
}
