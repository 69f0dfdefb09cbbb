/*
 * Normalizes and classifies NPC skin sources as player names, HTTP(S) URLs or textures. type, name
 * and cacheKey each normalize first, so they all see the same prefixed form. validPlayer combines
 * type with name. validUrl parses the raw string with URI.
 */
package net.lorvifen.npc.core;

import java.net.URI;
import java.util.Locale;

public final class NpcSkinSource {
    public enum Type { TEXTURE, PLAYER, URL }
    public static final String PLAYER_PREFIX = "player:";
    public static final int MAX_LENGTH = 2048;

    public static boolean playerName(String value) {
        return value != null && value.matches("[A-Za-z0-9_]{1,16}");
    }

    /** Trims the value, prefixes bare player names and lower-cases the player prefix and HTTP(S) scheme. */
    public static String normalize(String value) {
        if (value == null) throw new IllegalArgumentException("texture");
        value = value.trim();
        // A bare name such as "Steve" becomes "player:Steve". This check runs before the prefix
        // check.
        if (playerName(value)) return PLAYER_PREFIX + value;
        // "PLAYER:Steve" becomes "player:Steve". The remainder is kept as given.
        if (value.regionMatches(true, 0, PLAYER_PREFIX, 0, PLAYER_PREFIX.length()))
            return PLAYER_PREFIX + value.substring(PLAYER_PREFIX.length());
        if (value.regionMatches(true, 0, "https://", 0, 8)) return "https://" + value.substring(8);
        if (value.regionMatches(true, 0, "http://", 0, 7)) return "http://" + value.substring(7);
        return value;
    }

    public static Type type(String value) {
        value = normalize(value);
        // A player prefix followed by a slash counts as a texture; for example, "player:a/b" is
        // TEXTURE.
        if (value.startsWith(PLAYER_PREFIX)
                && !value.substring(PLAYER_PREFIX.length()).contains("/")) return Type.PLAYER;
        if (value.startsWith("https://") || value.startsWith("http://")) return Type.URL;
        return Type.TEXTURE;
    }

    public static String name(String source) {
        var value = normalize(source);
        return value.startsWith(PLAYER_PREFIX) ? value.substring(PLAYER_PREFIX.length()) : "";
    }

    public static boolean validPlayer(String source) {
        // type accepts any slash-free text after the prefix, so name must also match 1 to 16 word
        // characters.
        return type(source) == Type.PLAYER && playerName(name(source));
    }

    public static boolean validUrl(String source) {
        try {
            if (source == null || source.length() > MAX_LENGTH) return false;
            var uri = URI.create(source);
            // URI.create throws IllegalArgumentException on malformed syntax, which the catch
            // turns into false. The scheme check is case-insensitive, and a user-info part is
            // rejected.
            return ("https".equalsIgnoreCase(uri.getScheme())
                    || "http".equalsIgnoreCase(uri.getScheme()))
                    && uri.getHost() != null && uri.getUserInfo() == null;
        } catch (RuntimeException invalid) { return false; }
    }

    /** Player sources are keyed case-insensitively; other sources by their normalized form. */
    public static String cacheKey(String source) {
        var value = normalize(source);
        // "player:Steve" and "player:steve" share the key "player:steve".
        return type(value) == Type.PLAYER ? value.toLowerCase(Locale.ROOT) : value;
    }

    private NpcSkinSource() {}
}
