/*
 * Resolves a skin source, either a player name or a direct image link, to a texture identifier,
 * and does the downloading and decoding off the client thread. A call to resolve returns a cached
 * texture when one is ready. Otherwise it returns the fallback and may start a background job,
 * unless a load for that key is pending, failed recently, or eight loads are already in flight.
 * The job looks up the player profile when needed, downloads and checks the image, and normalises
 * it to 64x64. It never touches the shared maps itself; every change is posted to the client's
 * task queue.
 */
package net.lorvifen.npc.client;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.lorvifen.npc.core.NpcRecentCache;
import net.lorvifen.npc.core.NpcSkinPixels;
import net.lorvifen.npc.core.NpcSkinSource;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.Identifier;

final class NpcUrlSkins {
    /**
     * Holds the image link and whether the arm model is slim. Direct links are always treated as
     * not slim.
     */
    private record Skin(String url, boolean slim) {}

    private static final HttpClient HTTP = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(8)).followRedirects(HttpClient.Redirect.NORMAL).build();
    /**
     * Registered textures by cache key. The last argument is sixty seconds in nanoseconds,
     * matching the nanoTime stamps passed in.
     */
    private static final NpcRecentCache<String, Identifier> READY = new NpcRecentCache<>(64, 512, 60_000_000_000L);
    /**
     * Slim flag for each ready key, removed together with its texture when that texture is
     * evicted.
     */
    private static final Map<String, Boolean> SLIM = new HashMap<>();
    /**
     * Keys with a load in flight. resolve starts no new load once eight are pending.
     */
    private static final Set<String> PENDING = new HashSet<>();
    /**
     * Failure cooldown expiry in wall-clock milliseconds, kept in insertion order so the oldest
     * entry can be evicted first.
     */
    private static final Map<String, Long> FAILED = new LinkedHashMap<>();

    /**
     * Only player-name sources can have a known model. Direct links and players not yet loaded
     * return the caller's fallback.
     */
    static boolean slim(String source, boolean fallback) {
        return NpcSkinSource.type(source) == NpcSkinSource.Type.PLAYER
                ? SLIM.getOrDefault(NpcSkinSource.cacheKey(source), fallback)
                : fallback;
    }

    static String status(String source) {
        String key = NpcSkinSource.cacheKey(source);
        if (READY.containsKey(key)) return "ready";
        // A key with no entry, or whose cooldown has passed, reports loading even if no request
        // was ever made.
        return FAILED.getOrDefault(key, 0L) > System.currentTimeMillis() ? "failed" : "loading";
    }

    static Identifier resolve(String source, Identifier fallback) {
        source = NpcSkinSource.normalize(source);
        if (!NpcSkinSource.validPlayer(source) && !NpcSkinSource.validUrl(source)) return fallback;
        String key = NpcSkinSource.cacheKey(source);
        String value = source;
        long now = System.nanoTime();
        Identifier cached = READY.get(key, now);
        if (cached != null) return cached;
        if (PENDING.contains(key) || FAILED.getOrDefault(key, 0L) > System.currentTimeMillis() || PENDING.size() >= 8) return fallback;
        TextureManager textures = Minecraft.getInstance().getTextureManager();
        // Idle textures are released from the texture manager before admission so the cache can
        // make room, and their slim flags go with them.
        for (String old : READY.idleKeys(now)) {
            textures.release(READY.remove(old));
            SLIM.remove(old);
        }
        // The cache decides admission against the pending count. A refusal only returns the
        // fallback, so a later call can try again.
        if (!READY.canAdmit(PENDING.size())) return fallback;
        PENDING.add(key);
        CompletableFuture.runAsync(() -> {
            NativeImage image = null;
            try {
                // A player name needs two profile lookups to find its skin link. A direct link is
                // used as given.
                Skin skin = NpcSkinSource.validPlayer(value) ? player(NpcSkinSource.name(value)) : new Skin(value, false);
                byte[] data = download(skin.url(), 1024 * 1024);
                // Checks the header before decoding: the first eight bytes must match a fixed
                // value, the width field at offset 16 must be 64, and the height field at offset
                // 20 must be 32 or 64.
                if (data.length < 24 || ByteBuffer.wrap(data).getLong() != -8_552_249_625_308_161_526L
                        || ByteBuffer.wrap(data, 16, 4).getInt() != 64
                        || (ByteBuffer.wrap(data, 20, 4).getInt() != 32 && ByteBuffer.wrap(data, 20, 4).getInt() != 64))
                    throw new IOException("Expected a 64x64 or 64x32 PNG skin");
                try (NativeImage raw = NativeImage.read(new ByteArrayInputStream(data))) {
                    int[] pixels = new int[raw.getWidth() * raw.getHeight()];
                    for (int y = 0; y < raw.getHeight(); y++) for (int x = 0; x < 64; x++) pixels[y * 64 + x] = raw.getPixel(x, y);
                    // The normalised result is read below as a 64 by 64 array, whether the source
                    // was 64x32 or 64x64.
                    pixels = NpcSkinPixels.normalize(raw.getWidth(), raw.getHeight(), pixels);
                    image = new NativeImage(64, 64, true);
                    for (int y = 0; y < 64; y++) for (int x = 0; x < 64; x++) image.setPixel(x, y, pixels[y * 64 + x]);
                }
                // Ownership of the image moves to the posted task. Clearing image stops the
                // finally block from closing it.
                NativeImage decoded = image;
                image = null;
                Minecraft.getInstance().execute(() -> {
                    TextureManager uploads = Minecraft.getInstance().getTextureManager();
                    DynamicTexture texture = null;
                    try {
                        texture = new DynamicTexture(() -> "DNPC server asset", decoded);
                        Identifier id = NpcTextures.register("dnpc_url_skin", texture);
                        // Once registered, the texture owns the image, so a later failure must not
                        // close it here.
                        texture = null;
                        READY.put(key, id, System.nanoTime()); SLIM.put(key, skin.slim()); FAILED.remove(key);
                    }
                    catch (RuntimeException e) { if (texture != null) texture.close(); else decoded.close(); failed(key); }
                    finally { PENDING.remove(key); }
                });
            } catch (Exception e) { Minecraft.getInstance().execute(() -> { PENDING.remove(key); failed(key); }); }
            finally { if (image != null) image.close(); }
        });
        return fallback;
    }

    /**
     * Starts a one-minute cooldown and drops the oldest entries beyond 256. Failing an existing
     * key again keeps its original position in the eviction order.
     */
    private static void failed(String key) {
        FAILED.put(key, System.currentTimeMillis() + 60_000L);
        while (FAILED.size() > 256) FAILED.remove(FAILED.keySet().iterator().next());
    }

    private static byte[] download(String url, int limit) throws IOException, InterruptedException {
        if (!NpcSkinSource.validUrl(url)) throw new IOException("Invalid skin URL");
        HttpRequest request = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(15)).GET().build();
        HttpResponse<InputStream> response = HTTP.send(request, HttpResponse.BodyHandlers.ofInputStream());
        try (InputStream body = response.body()) {
            // The status is checked inside the try so the body stream is still closed on a non-200
            // reply.
            if (response.statusCode() != 200) throw new IOException("HTTP " + response.statusCode());
            // Reading one byte past the limit detects an oversized body without buffering all of
            // it. For example, a 1 MiB limit reads at most 1 MiB plus one byte and rejects that.
            byte[] data = body.readNBytes(limit + 1);
            if (data.length > limit) throw new IOException("Skin response exceeds limit");
            return data;
        }
    }

    private static JsonObject json(String url) throws IOException, InterruptedException {
        // Profile JSON replies are capped at 64 KiB.
        return JsonParser.parseString(new String(download(url, 65536), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static Skin player(String name) throws IOException, InterruptedException {
        // The id from the name lookup must be exactly 32 hex digits before it goes into the second
        // request.
        String uuid = json("https://api.mojang.com/users/profiles/minecraft/" + name).get("id").getAsString();
        if (!uuid.matches("[a-fA-F0-9]{32}")) throw new IOException("Invalid player profile");
        JsonObject profile = json("https://sessionserver.mojang.com/session/minecraft/profile/" + uuid);
        // Only the first property named textures is used. Its value is Base64-encoded JSON that
        // holds the skin entry.
        for (var element : profile.getAsJsonArray("properties")) {
            JsonObject property = element.getAsJsonObject();
            if (!"textures".equals(property.get("name").getAsString())) continue;
            byte[] decoded = Base64.getDecoder().decode(property.get("value").getAsString());
            JsonObject textures = JsonParser.parseString(new String(decoded, StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonObject("textures");
            if (!textures.has("SKIN")) throw new IOException("Player has no uploaded skin");
            JsonObject skin = textures.getAsJsonObject("SKIN");
            String url = skin.get("url").getAsString();
            // The skin link must pass the same link check and name the expected texture host. A
            // plain-http link is then rewritten to https.
            if (!NpcSkinSource.validUrl(url) || !"textures.minecraft.net".equalsIgnoreCase(URI.create(url).getHost())) throw new IOException("Invalid profile skin URL");
            if (url.startsWith("http://")) url = "https://" + url.substring(7);
            // The skin counts as slim only when metadata.model is exactly slim.
            boolean slim = skin.has("metadata") && skin.getAsJsonObject("metadata").has("model") && "slim".equals(skin.getAsJsonObject("metadata").get("model").getAsString());
            return new Skin(url, slim);
        }
        throw new IOException("Player skin unavailable");
    }
}
