// Stand-in for Minecraft (outside code, not part of this mod): only what the mod calls.
package net.minecraft.locale;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/** The translations of the mod's language file (assets/lorvifen_npc/lang/en_us.json on the classpath). */
public final class Language {
    /**
     * The instance is loaded once at class load and never replaced here, while the game swaps its
     * instance when a language is picked or resources reload.
     */
    private static final Language INSTANCE = new Language(load());
    private final Map<String, String> entries;

    private Language(Map<String, String> entries) { this.entries = entries; }

    private static Map<String, String> load() {
        try (InputStream in = Language.class.getResourceAsStream("/assets/lorvifen_npc/lang/en_us.json")) {
            if (in == null) return Map.of();
            Map<String, String> map = new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), new TypeToken<HashMap<String, String>>() {}.getType());
            return map == null ? Map.of() : map;
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    public static Language getInstance() { return INSTANCE; }

    public String getOrDefault(String key, String fallback) { return entries.getOrDefault(key, fallback); }

    public boolean has(String key) { return entries.containsKey(key); }
}
