/*
 * Serves PNG textures stored under assets/textures to players, either as a page of matching
 * texture ids or as one file sent in Base64 chunks. handle charges a per-player request budget and
 * passes the work to a single background thread. Replies go back through server.execute and are
 * dropped if clear() has raised the generation since, or if the player has disconnected.
 * relative() maps an id to a path, and load() and validate() check the size and PNG header before
 * any bytes are sent.
 */
package net.lorvifen.npc;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import net.lorvifen.npc.core.NpcTexturePaths;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class NpcTextureAssets {
    public static final String PREFIX = "lorvifen_npc_assets:textures/";
    /**
     * 8 MiB cap on any single texture file.
     */
    public static final int MAX_BYTES = 8_388_608;
    /**
     * The eight-byte PNG file signature, compared as one big-endian long.
     */
    private static final long PNG_SIGNATURE = 0x89504E470D0A1A0AL;
    /**
     * One worker thread with a 32-task queue; AbortPolicy makes execute throw when the queue is
     * full, and handle reports that as busy. The thread is a daemon, so it does not keep the JVM
     * alive.
     */
    private static final ExecutorService IO = new ThreadPoolExecutor(1, 1, 30, TimeUnit.SECONDS,
            new ArrayBlockingQueue<>(32), runnable -> {
                Thread thread = new Thread(runnable, "DNPC assets");
                thread.setDaemon(true);
                return thread;
            }, new ThreadPoolExecutor.AbortPolicy());
    /**
     * Start of the current 10-second window and the number of requests made in it.
     */
    private record Budget(long time, int count) {
    }
    private static final Map<UUID, Budget> BUDGET = new HashMap<>();
    /**
     * Each task captures this value as epoch; a change from clear() makes pending replies drop. It
     * is volatile because tasks read it on other threads.
     */
    private static volatile long generation;
    private static final long MIB = 1024L * 1024L;
    /**
     * Per player: {window start in nanoseconds, bytes charged in that window}.
     */
    private static final Map<UUID, long[]> BYTES = new HashMap<>();

    /**
     * Charges amount against a 32 MiB budget per 10-second window and returns false without
     * charging when it would overflow; for example, with 30 MiB used a 3 MiB request is refused.
     */
    private static synchronized boolean bytes(UUID id, long amount) {
        long now = System.nanoTime();
        var window = BYTES.get(id);
        if (window == null || now - window[0] > 10_000_000_000L) {
            window = new long[]{now, 0L};
            BYTES.put(id, window);
        }
        if (window[1] + amount > 32L * MIB) return false;
        window[1] += amount;
        return true;
    }

    /**
     * Raising the generation invalidates every queued or running reply and resets all budgets.
     */
    public static synchronized void clear() {
        generation++;
        BUDGET.clear();
        BYTES.clear();
    }

    public static synchronized void disconnect(UUID id) {
        BUDGET.remove(id);
        BYTES.remove(id);
    }

    /**
     * Ids must start with PREFIX, end in .png, be at most 256 characters and use only lowercase
     * letters, digits, _, ., / and -; for example, "lorvifen_npc_assets:textures/npc/guard.png"
     * maps to "assets/textures/npc/guard.png".
     */
    public static String relative(String id) throws IOException {
        if (id == null || !id.startsWith(PREFIX) || !id.endsWith(".png") || id.length() > 256
                || !id.substring(PREFIX.length()).matches("[a-z0-9_./-]+")) throw new IOException("asset_id");
        String relative = "assets/textures/" + id.substring(PREFIX.length());
        // The resolved path is discarded; the call stays so that any exception resolve throws for
        // this path reaches the caller before the relative form is returned.
        NpcFiles.resolve(relative);
        return relative;
    }

    public static byte[] load(String id) throws IOException {
        Path path = NpcFiles.resolve(relative(id));
        long size = Files.size(path);
        // 24 bytes is the least that holds the signature and the header width and height.
        if (size < 24 || size > MAX_BYTES) throw new IOException("asset_size");
        byte[] bytes;
        try (InputStream input = Files.newInputStream(path)) {
            // Reads at most one byte past the cap, so a file that grew after the size check fails
            // validate instead of being read in full.
            bytes = input.readNBytes(MAX_BYTES + 1);
        }
        validate(bytes);
        return bytes;
    }

    public static void validate(byte[] bytes) throws IOException {
        if (bytes.length < 24 || bytes.length > MAX_BYTES || ByteBuffer.wrap(bytes).getLong() != PNG_SIGNATURE) {
            throw new IOException("asset_png");
        }
        var buffer = ByteBuffer.wrap(bytes);
        // In a PNG the first (IHDR) chunk stores width and height at byte offsets 16 and 20.
        int w = buffer.getInt(16);
        int h = buffer.getInt(20);
        // Each side may be at most 4096 pixels and the area at most 4,194,304 pixels; for example,
        // 4096×1024 passes and 4096×2048 fails.
        if (w < 1 || h < 1 || w > 4096 || h > 4096 || (long) w * h > 4_194_304L) {
            throw new IOException("asset_dimensions");
        }
    }

    public static String hash(byte[] bytes) {
        try {
            // The digest is written as lowercase hex.
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (NoSuchAlgorithmException exception) {
            // SHA-256 is required on every Java platform, so this branch is not expected to run.
            throw new IllegalStateException(exception);
        }
    }

    /**
     * Walks at most 16 levels deep and takes the first 16,384 regular files. Each path gets
     * forward slashes, and ids that relative() rejects are skipped before sorting.
     */
    public static List<String> list() throws IOException {
        Path root = NpcFiles.directory("assets/textures");
        var ids = new ArrayList<String>();
        try (Stream<Path> files = Files.walk(root, 16)) {
            for (Path file : files.filter(p -> Files.isRegularFile(p, LinkOption.NOFOLLOW_LINKS)).limit(16_384).toList()) {
                String id = PREFIX + root.relativize(file).toString().replace('\\', '/');
                try {
                    relative(id);
                    ids.add(id);
                } catch (IOException ignored) {
                }
            }
        }
        ids.sort(String::compareTo);
        return ids;
    }

    public static void handle(ServerPlayer player, NpcNetwork.Request packet) {
        // Overlong texture ids are refused before they count against the request budget.
        if (packet.action().equals("asset_texture") && packet.data().length() > 256) {
            NpcNetwork.sendGlobal(player, "a_error", 0, "asset_id", "");
            return;
        }
        long now = System.nanoTime();
        var budget = BUDGET.get(player.getUUID());
        // Each player may make 24 requests in a 10-second window.
        if (budget == null || now - budget.time > 10_000_000_000L) budget = new Budget(now, 0);
        if (budget.count >= 24) {
            NpcNetwork.sendGlobal(player, "a_error", 0, "rate", packet.action().equals("asset_texture") ? packet.data() : "catalog");
            return;
        }
        // The request is counted before it is queued, so rejected or failing requests still use up
        // the budget.
        BUDGET.put(player.getUUID(), new Budget(budget.time, budget.count + 1));
        long epoch = generation;
        MinecraftServer server = player.level().getServer();
        try {
            IO.execute(() -> {
                try {
                    if (packet.action().equals("asset_page")) {
                        JsonObject input = JsonParser.parseString(packet.data()).getAsJsonObject();
                        String query = input.get("query").getAsString().toLowerCase(Locale.ROOT);
                        if (query.length() > 128) throw new IOException("query");
                        // offset is clamped to 0..16,384 and limit to 1..20.
                        int offset = Math.max(0, Math.min(16_384, input.get("offset").getAsInt()));
                        int limit = Math.max(1, Math.min(20, input.get("limit").getAsInt()));
                        String folder = input.has("folder") ? input.get("folder").getAsString() : "";
                        if (!folder.isEmpty() && (folder.length() > 256 || !folder.startsWith(PREFIX) || !folder.endsWith("/"))) {
                            throw new IOException("folder");
                        }
                        List<String> list = folder.isEmpty()
                                ? list().stream().filter(entry -> entry.toLowerCase(Locale.ROOT).contains(query)).toList()
                                : NpcTexturePaths.entries(list(), folder, query);
                        // An offset past the end gives an empty page that still reports the total.
                        int start = Math.min(offset, list.size());
                        var page = new JsonObject();
                        page.addProperty("query", query);
                        page.addProperty("offset", offset);
                        page.addProperty("limit", limit);
                        page.addProperty("total", list.size());
                        page.add("entries", NpcMotion.JSON.toJsonTree(list.subList(start, Math.min(list.size(), start + limit))));
                        if (!folder.isEmpty()) page.addProperty("folder", folder);
                        // The reply is built on the worker thread but sent from the server thread,
                        // and only while the epoch and the player connection still hold.
                        server.execute(() -> { if (epoch == generation && !player.hasDisconnected()) NpcNetwork.sendGlobal(player, "a_page", 0, page.toString(), ""); });
                    } else if (packet.action().equals("asset_texture")) {
                        String id = packet.data();
                        long size = Files.size(NpcFiles.resolve(relative(id)));
                        // The file size is charged before reading; a refused charge throws and is
                        // reported as unavailable by the catch below.
                        if (size > MAX_BYTES || !bytes(player.getUUID(), size)) throw new IOException("byte_budget");
                        byte[] bytes = load(id);
                        String encoded = Base64.getEncoder().encodeToString(bytes);
                        String digest = hash(bytes);
                        server.execute(() -> {
                            if (epoch != generation || player.hasDisconnected()) return;
                            // a_begin carries the encoded length and the SHA-256 hex so the client
                            // can check the reassembled data.
                            NpcNetwork.sendGlobal(player, "a_begin", 0, encoded.length() + ":" + digest, id);
                            // Chunks are 24,000 characters, and each carries its character offset
                            // as the index.
                            for (int i = 0; i < encoded.length(); i += 24_000) NpcNetwork.sendGlobal(player, "a_chunk", i, encoded.substring(i, Math.min(i + 24_000, encoded.length())), id);
                            NpcNetwork.sendGlobal(player, "a_end", 0, "", id);
                        });
                    }
                } catch (Exception exception) {
                    // Every failure in the task reaches the client only as "unavailable", tagged
                    // with the texture id or "catalog".
                    server.execute(() -> { if (epoch == generation && !player.hasDisconnected()) NpcNetwork.sendGlobal(player, "a_error", 0, "unavailable", packet.action().equals("asset_texture") ? packet.data() : "catalog"); });
                }
            });
        } catch (RejectedExecutionException exception) {
            // A full queue is reported right away on the calling thread.
            NpcNetwork.sendGlobal(player, "a_error", 0, "busy", packet.action().equals("asset_texture") ? packet.data() : "catalog");
        }
    }

}
