/*
 * Holds one NPC's authored train trip settings as public mutable fields, checks them in validate,
 * and derives lowercase hex SHA-256 digests from them. signature caches its result in transient
 * fields and recomputes it only when the route object or the binding key changes. copy duplicates
 * the authored fields but not that cache.
 */
package net.lorvifen.npc.core;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Set;

/** Authored train trip settings of one NPC: route, seat and waiting binding, and an optional guide item. */
public final class NpcTrainTripSettings {
    /**
     * The payload cap is in bytes as counted by payloadBytes, the guide cap in UTF-8 bytes of
     * guideData, and the label cap in Java chars of each name.
     */
    public static final int MAX_PAYLOAD = 16_384, MAX_GUIDE_BYTES = 8_192, MAX_LABEL = 1_024;
    public boolean selected = true, enabled;
    public NpcTrainTripRoute route;
    public String catalog = "", trainName = "", boardingName = "", alightingName = "";
    public int seatX, seatY, seatZ, waitingX, waitingY, waitingZ;
    public boolean waitingSet;
    /** Guide item kind (empty, train, main_hand or off_hand); data and its SHA-256 digest are set together. */
    public String guideKind = "", guideDigest = "", guideData = "";
    /**
     * The signature cache holds the route and key it was last computed from. It is transient and
     * left empty by copy.
     */
    private transient NpcTrainTripRoute signedRoute;
    private transient String signedKey, signedValue;

    public void validate() {
        if (enabled && route == null) throw new IllegalArgumentException("train_trip_missing_route");
        if (catalog == null || !catalog.isEmpty() && !catalog.matches("[0-9a-f]{64}")) throw new IllegalArgumentException("train_binding_catalog");
        for (String value : new String[]{trainName, boardingName, alightingName}) if (value == null || value.length() > MAX_LABEL) throw new IllegalArgumentException("train_binding_label");
        // Coordinates are widened to long before Math.abs, since Math.abs(Integer.MIN_VALUE) stays
        // negative as an int and would pass the bound; only waitingY has the narrow vertical
        // range.
        if (Math.abs((long)seatX) > 30_000_000L || Math.abs((long)seatY) > 30_000_000L || Math.abs((long)seatZ) > 30_000_000L || Math.abs((long)waitingX) > 30_000_000L || Math.abs((long)waitingZ) > 30_000_000L || waitingY < -2_048 || waitingY > 2_048)
            throw new IllegalArgumentException("train_binding_position");
        // Data and digest must both be empty or both be set, and a set digest must equal
        // hash(guideData).
        if (guideKind == null || !Set.of("","train","main_hand","off_hand").contains(guideKind) || guideDigest == null || guideData == null || guideData.getBytes(StandardCharsets.UTF_8).length > MAX_GUIDE_BYTES || guideData.isEmpty() != guideDigest.isEmpty() || !guideData.isEmpty() && !hash(guideData).equals(guideDigest))
            throw new IllegalArgumentException("train_binding_guide");
        if (route != null && !NpcTrainTripRoute.decode(route.encode()).equals(route)) throw new IllegalArgumentException("train_trip_route");
        if (payloadBytes() > MAX_PAYLOAD) throw new IllegalArgumentException("train_binding_size");
    }
    /**
     * Adds the route encoding's chars, the UTF-8 bytes of the three names and the guide data, then
     * a fixed 512; a 300-char route with 20 name bytes and no guide gives 832.
     */
    public int payloadBytes() { return (route == null ? 0 : route.encode().length()) + bytes(trainName) + bytes(boardingName) + bytes(alightingName)
            + bytes(guideData) + 512; }
    private static int bytes(String value) { return value == null ? 0 : value.getBytes(StandardCharsets.UTF_8).length; }
    /**
     * Seat coordinates play no part here.
     */
    public boolean bound() { return route != null && catalog != null && catalog.matches("[0-9a-f]{64}") && waitingSet; }
    private String key() { return catalog + "|" + seatX + "|" + seatY + "|" + seatZ + "|" + waitingSet + "|" + waitingX + "|" + waitingY + "|" + waitingZ; }
    public String signature() {
        if (!enabled) return "";
        if (route == null) throw new IllegalArgumentException("train_trip_missing_route");
        String key = key();
        // The route is compared by reference, so an equal but new route object still forces a
        // recompute.
        if (signedRoute != route || !key.equals(signedKey)) {
            // An empty catalog with no waiting point hashes the route alone under TRS1; otherwise
            // the key is appended under TRS2, so moving the seat changes the signature.
            signedValue = catalog.isEmpty() && !waitingSet ? "TRS1|" + hash(route.encode()) : "TRS2|" + hash(route.encode() + "|" + key);
            signedRoute = route;
            signedKey = key;
        }
        return signedValue;
    }
    /**
     * Also covers selected, enabled, the guide fields and a null route, and is never cached.
     */
    public String authoredKey() { return hash(selected + "|" + enabled + "|" + (route == null ? "" : route.encode()) + "|" + key() + "|" + guideKind + "|" + guideDigest + "|" + guideData); }
    /**
     * The route is shared by reference.
     */
    public NpcTrainTripSettings copy() {
        NpcTrainTripSettings copy = new NpcTrainTripSettings();
        copy.selected = selected; copy.enabled = enabled; copy.route = route; copy.catalog = catalog; copy.trainName = trainName;
        copy.boardingName = boardingName; copy.alightingName = alightingName; copy.seatX = seatX; copy.seatY = seatY;
        copy.seatZ = seatZ; copy.waitingSet = waitingSet; copy.waitingX = waitingX; copy.waitingY = waitingY;
        copy.waitingZ = waitingZ; copy.guideKind = guideKind; copy.guideDigest = guideDigest; copy.guideData = guideData;
        return copy;
    }
    public static String hash(String text) {
        try { return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))); }
        catch (NoSuchAlgorithmException impossible) { throw new IllegalStateException(impossible); }
    }
}
