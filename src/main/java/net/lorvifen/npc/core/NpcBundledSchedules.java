/*
 * Tells whether a named schedule's JSON text matches the copy bundled for that name by hashing the
 * text with SHA-256 and comparing the hex digest with a fixed table. The text is hashed exactly as
 * given, so any difference in whitespace, key order or number format gives another digest and
 * reads as not original.
 */
package net.lorvifen.npc.core;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Map;
import java.util.Set;

/** Recognizes the exact schedule originals bundled with the mod by their SHA-256 digests. */
public final class NpcBundledSchedules {
    /**
     * Maps each schedule name to its expected digest. "default" and "resident" carry the same
     * digest, so one text counts as original under either name.
     */
    private static final Map<String, String> ORIGINALS = Map.ofEntries(
            Map.entry("companion", "994c8039d1d8972cfcde920d53702085ac20f58950fc50d0c1a659e95aa7ad60"),
            Map.entry("default", "bdfdfd7cbfc64af997dc07e151cff87c721a7acf0669b7c7d7eeec8055a158a9"),
            Map.entry("farmer", "ba50f5d6a2fd7f84fcaa664b21ae80c378c3b8a5ab6d060e4f94130b372a3955"),
            Map.entry("ground_gatherer", "e424651cdc36b66d34fb597c15dd91beb781df6448881fc50cc4a19e2dbe871e"),
            Map.entry("hauler", "1374af82101f94e4f13419fd70e0daa49df6a5e7742da1118a8b191eeb9aca2c"),
            Map.entry("lumberjack", "5790af81fbf36663ea2f7d556573c0b960dfb9d47000f8cc653d793f624d8cab"),
            Map.entry("nearby_gatherer", "5ab9166caed47a274aa8b1253abace04601e0850fcf781e7a2a78de991f167f1"),
            Map.entry("nearby_miner", "2c0d8999642cff218c4a8019db50e80deefaebca1688f63710bac789cc198487"),
            Map.entry("resident", "bdfdfd7cbfc64af997dc07e151cff87c721a7acf0669b7c7d7eeec8055a158a9"));

    public static Set<String> names() {
        return ORIGINALS.keySet();
    }

    /**
     * An unknown name or null text gives false instead of throwing. HexFormat.of() formats in
     * lowercase, which is the form the stored digests use.
     */
    public static boolean isOriginal(String name, String canonicalJson) {
        String expected = ORIGINALS.get(name);
        if (expected == null || canonicalJson == null) return false;
        try {
            return expected.equals(HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(canonicalJson.getBytes(StandardCharsets.UTF_8))));
        } catch (NoSuchAlgorithmException impossible) {
            // Every Java platform is required to provide SHA-256, so this branch is not expected
            // to run.
            throw new IllegalStateException(impossible);
        }
    }

    private NpcBundledSchedules() {}
}
