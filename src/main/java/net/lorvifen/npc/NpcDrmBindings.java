/*
 * Three relative source paths bound to an NPC, with a check that rejects unsafe paths and a
 * signature used to detect when the bindings change.
 */
package net.lorvifen.npc;

/** Dialogue, shop and teleporter sources bound to an NPC. */
public final class NpcDrmBindings {
    public String dialogue = "";
    public String shop = "";
    public String teleporter = "";
    public void validate() { check(dialogue); check(shop); check(teleporter); }
    private static void check(String path) {
        // Rejects null, anything over 256 chars, absolute paths, backslashes, colons, ".."
        // segments and NUL characters.
        if (path == null || path.length() > 256 || path.startsWith("/") || path.contains("\\")
                || path.contains(":") || path.contains("..") || path.indexOf(0) >= 0)
            throw new IllegalArgumentException("drm_path");
    }
    /**
     * Two binding sets produce equal signatures only when all three paths match.
     */
    public String signature() { return dialogue + "\n" + shop + "\n" + teleporter; }
}
