package net.lorvifen.npc.core;

/** Pure species naming policy kept separate from Minecraft log objects. */
public final class NpcTreeSpecies {
    private NpcTreeSpecies() {}

    /** Empty when the log family has no explicit leaf family. Never substitute Oak. */
    public static String leaves(String logBlockId) {
        int colon = logBlockId.indexOf(':');
        // No namespace, or nothing after the colon, gives "".
        if (colon <= 0 || colon == logBlockId.length() - 1) return "";
        String path = logBlockId.substring(colon + 1);
        // Example: "a:stripped_birch_wood" becomes "a:birch_leaves".
        if (path.startsWith("stripped_")) path = path.substring("stripped_".length());
        if (path.endsWith("_log")) path = path.substring(0, path.length() - "_log".length());
        else if (path.endsWith("_wood")) path = path.substring(0, path.length() - "_wood".length());
        else return "";
        // A bare suffix such as "a:_log" gives "".
        return path.isEmpty() ? "" : logBlockId.substring(0, colon + 1) + path + "_leaves";
    }
}
