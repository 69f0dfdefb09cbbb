/*
 * Runs a per-server conversion workflow driven by operator JSON requests and by a per-tick call.
 * handle checks permission and the session token, dispatches an action that moves the session's
 * phase (idle, scanning, ready, converting, paused, stopped, completed, failed), then answers with
 * a state reply, while catalog sends its own paged listing instead. scan hands the folder list to
 * a single io thread, and tick polls that future, passes the result to finishScan, then drains the
 * queue one row at a time within a time budget. convert writes each source to a backup file,
 * builds the replacement under a derived UUID and adds it before discarding the source, with
 * finish recording the outcome counters. The chunk-ticket fields in Session are shared by convert,
 * release and stop.
 */
package net.lorvifen.npc;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import net.lorvifen.npc.core.NpcChangingPolicy;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.storage.LevelResource;

/**
 * Server side of the changing tool (global_changing): scans the world's entity files for
 * CustomNPCs actors, lets an operator holding the core select them, and converts the selected
 * ones into this mod's NPCs one at a time, keeping each original as an SNBT backup. One session
 * per server, ticked by NpcNetwork; replies go out as g_changing and g_changing_catalog.
 */
final class NpcChangingService {
    /**
     * Relative to the world root, and also sent to the client in every state reply so the backup
     * location is shown.
     */
    private static final String BACKUP = "data/dnpc-changing/";
    /** Catalog pages and state replies stay below this many characters. */
    private static final int PAGE_CHARS = 24_000;
    /**
     * Keyed by the identity of the server object, and the map is only touched through the
     * synchronized session() and clear().
     */
    private static final Map<MinecraftServer, Session> SESSIONS = new IdentityHashMap<>();

    /**
     * Mutable state for one server: the phase string, the token clients must echo, the scanned
     * rows, the conversion queue and counters, and the ticket held for the row being converted.
     */
    private static final class Session {
        /**
         * A single daemon thread, so scans and preview reads run one after another and never keep
         * the JVM alive at shutdown.
         */
        final ExecutorService io = Executors.newSingleThreadExecutor(task -> {
            Thread thread = new Thread(task, "dnpc-changing-io");
            thread.setDaemon(true);
            return thread;
        });
        final NpcChangingPreview preview = new NpcChangingPreview(io);
        final NpcChangingTravel travel = new NpcChangingTravel();
        final Path directory;
        final List<NpcChangingScan.Folder> folders = new ArrayList<>();
        /**
         * Replaced on every scan, so any request still carrying an older token is refused as
         * stale.
         */
        UUID token = UUID.randomUUID();
        String phase = "idle";
        String error = "";
        NpcChangingScan scan;
        Future<List<NpcChangingScan.Row>> reading;
        /**
         * LinkedHashMap keeps scan order, which is the order catalog pages through by offset and
         * the order start queues rows in.
         */
        final Map<UUID, NpcChangingScan.Row> rows = new LinkedHashMap<>();
        final ArrayDeque<NpcChangingScan.Row> queue = new ArrayDeque<>();
        /**
         * queued is the queue size at start; processed counts rows that tick finished, so it
         * equals converted plus failed plus skipped for that run.
         */
        int queued, processed, converted, failed, skipped;
        /** The row being converted, and the chunk ticket held while its chunk loads. */
        NpcChangingScan.Row current;
        ServerLevel level;
        ChunkPos chunk;
        /**
         * Ticks spent waiting for the current row's entity to appear; release sets it back to 0.
         */
        int waited;

        /**
         * Builds one folder entry per loaded level from the world root: its entities and region
         * directories and the dimension id that convert later matches rows against.
         */
        Session(MinecraftServer server) {
            Path root = server.getWorldPath(LevelResource.ROOT);
            directory = root.resolve(BACKUP);
            for (ServerLevel level : server.getAllLevels()) {
                Path folder = DimensionType.getStorageFolder(level.dimension(), root);
                folders.add(new NpcChangingScan.Folder(folder.resolve("entities"), folder.resolve("region"),
                        level.dimension().identifier().toString()));
            }
        }
    }

    private NpcChangingService() {
    }

    /** Ends every session: scans stop, chunk tickets are released and the readers shut down. */
    static synchronized void clear() {
        // The cancel flag lets a running read stop on its own, and shutdownNow then interrupts the
        // io thread.
        for (Session session : SESSIONS.values()) {
            if (session.scan != null) session.scan.cancelled.set(true);
            session.travel.cancel();
            release(session);
            session.io.shutdownNow();
        }
        // The next operator request creates a fresh session with a new token and the idle phase.
        SESSIONS.clear();
    }

    /**
     * handle passes true; tick passes false, so a server where nobody has opened the tool never
     * gets a session from ticking.
     */
    private static synchronized Session session(MinecraftServer server, boolean create) {
        return create ? SESSIONS.computeIfAbsent(server, Session::new) : SESSIONS.get(server);
    }

    /**
     * Writes every field a client list needs, with warnings and mapped as string arrays; catalog
     * and reply both measure page size by the length of this JSON.
     */
    static JsonObject rowJson(NpcChangingScan.Row row) {
        JsonObject json = new JsonObject();
        json.addProperty("id", row.id.toString());
        json.addProperty("name", row.name);
        json.addProperty("type", row.type);
        json.addProperty("dimension", row.dimension);
        json.addProperty("x", row.x);
        json.addProperty("y", row.y);
        json.addProperty("z", row.z);
        json.addProperty("blocked", row.blocked);
        json.addProperty("selected", row.selected);
        json.addProperty("reason", row.reason);
        json.addProperty("detail", row.detail);
        json.addProperty("result", row.result);
        JsonArray warnings = new JsonArray();
        row.warnings.forEach(warnings::add);
        json.add("warnings", warnings);
        JsonArray mapped = new JsonArray();
        row.mapped.forEach(mapped::add);
        json.add("mapped", mapped);
        return json;
    }

    /**
     * Refused players get only a permission error and no session is created for them. Otherwise a
     * body that fails to parse or has no action is answered with the error request. The id is
     * looked up in the current rows, and an unknown or badly formed id leaves row null, which
     * preview, visit and select turn into target.
     */
    static void handle(ServerPlayer player, NpcNetwork.Request packet) {
        MinecraftServer server = player.level().getServer();
        if (!NpcPermissions.operator(player) || !LorvifenNpc.isCore(player.getMainHandItem())) {
            JsonObject denied = new JsonObject();
            denied.addProperty("error", "permission");
            NpcNetwork.sendGlobal(player, "g_changing", 0L, denied.toString(), "permission");
            return;
        }
        Session session = session(server, true);
        JsonObject body;
        String action;
        try {
            body = JsonParser.parseString(packet.data()).getAsJsonObject();
            action = body.get("action").getAsString();
        } catch (RuntimeException malformed) {
            // Still sends the full state, so the client can resynchronize.
            reply(player, session, null, List.of(), "request");
            return;
        }
        String token = body.has("token") ? body.get("token").getAsString() : "";
        List<String> visible = new ArrayList<>();
        if (body.has("visible") && body.get("visible").isJsonArray())
            body.getAsJsonArray("visible").forEach(id -> { if (visible.size() < 32) visible.add(id.getAsString()); });
        NpcChangingScan.Row row = null;
        try {
            if (body.has("id")) row = session.rows.get(UUID.fromString(body.get("id").getAsString()));
        } catch (IllegalArgumentException malformed) {
            row = null;
        }
        String error = "";
        try {
            // Everything but status, catalog and a new scan must come from the current session.
            if (!Set.of("status", "catalog", "scan").contains(action) && !token.equals(session.token.toString()))
                throw new IllegalArgumentException("stale");
            // A refused action throws IllegalArgumentException with a short code, which becomes
            // the reply's error while the state is sent anyway. catalog returns early because it
            // sends its own packet instead of the state reply.
            switch (action) {
                case "status" -> { }
                case "catalog" -> { catalog(player, session, token, body.has("offset") ? body.get("offset").getAsInt() : 0); return; }
                case "scan" -> scan(session);
                case "select" -> select(session, row, body.has("partial") && body.get("partial").getAsBoolean());
                case "clear" -> {
                    require(session, "ready");
                    session.rows.values().forEach(value -> value.selected = false);
                }
                case "start" -> start(session, body.has("partial") && body.get("partial").getAsBoolean());
                // Only the phase changes: tick stops taking rows, but current and its chunk ticket
                // stay, so resume continues with the same row.
                case "pause" -> { require(session, "converting"); session.phase = "paused"; }
                case "resume" -> { require(session, "paused"); session.phase = "converting"; }
                case "stop" -> stop(server, session);
                case "preview" -> { if (row == null) throw new IllegalArgumentException("target"); session.preview.request(player, row); }
                case "visit" -> { if (row == null) throw new IllegalArgumentException("target"); session.travel.request(player, row, session.token); }
                default -> throw new IllegalArgumentException("request");
            }
        } catch (IllegalArgumentException refused) {
            // An exception without a message is reported as request.
            error = refused.getMessage() == null ? "request" : refused.getMessage();
        }
        // inspectedRow is included only when the request carried an id and that id matched a row.
        reply(player, session, body.has("id") ? row : null, visible, error);
    }

    private static void require(Session session, String phase) {
        if (!session.phase.equals(phase)) throw new IllegalArgumentException("phase");
    }

    /**
     * A new scan is refused in these phases; idle, ready, stopped, completed and failed all allow
     * one.
     */
    private static boolean running(Session session) {
        return Set.of("scanning", "converting", "paused").contains(session.phase);
    }

    /**
     * Whether the source entity type is registered; start refuses with missing_source without it,
     * and every reply reports it as available.
     */
    private static boolean available() {
        return BuiltInRegistries.ENTITY_TYPE.containsKey(Identifier.parse("customnpcs:customnpc"));
    }

    /** Starts a fresh session token and reads the entity files on the io thread. */
    private static void scan(Session session) {
        if (running(session)) throw new IllegalArgumentException("phase");
        // The new token makes every earlier client's non-status request fail as stale.
        session.token = UUID.randomUUID();
        session.rows.clear();
        session.queue.clear();
        // Counters and the stored error are reset, so replies reflect only this scan.
        session.queued = session.processed = session.converted = session.failed = session.skipped = 0;
        session.error = "";
        session.phase = "scanning";
        NpcChangingScan scan = new NpcChangingScan();
        // The io thread gets its own copy, so it never iterates the session's list.
        List<NpcChangingScan.Folder> folders = List.copyOf(session.folders);
        session.scan = scan;
        // tick notices completion through reading.isDone() and runs finishScan on the server
        // thread.
        session.reading = session.io.submit(() -> scan.read(folders));
    }

    /**
     * Toggles a row. Deselecting is always allowed. Selecting needs the row's result to still be
     * pending and NpcChangingPolicy.selectable to accept the blocked flag, whether there are
     * warnings and the partial flag.
     */
    private static void select(Session session, NpcChangingScan.Row row, boolean partial) {
        require(session, "ready");
        if (row == null) throw new IllegalArgumentException("target");
        if (!row.selected && (!row.result.equals("pending") || !NpcChangingPolicy.selectable(row.blocked, !row.warnings.isEmpty(), partial)))
            throw new IllegalArgumentException("unsupported");
        row.selected = !row.selected;
    }

    /** Queues the selected rows; rows with warnings need the partial consent. */
    private static void start(Session session, boolean partial) {
        require(session, "ready");
        if (!available()) throw new IllegalArgumentException("missing_source");
        // Taken in scan order, so rows convert in the order the catalog lists them.
        List<NpcChangingScan.Row> chosen = session.rows.values().stream().filter(value -> value.selected).toList();
        if (chosen.isEmpty()) throw new IllegalArgumentException("selection");
        // A single warned row in the selection refuses the whole start unless partial is set.
        if (!partial && chosen.stream().anyMatch(value -> !value.warnings.isEmpty())) throw new IllegalArgumentException("partial");
        session.queue.clear();
        // Rows stay selected while queued; finish clears selected as each one completes.
        session.queue.addAll(chosen);
        session.queued = chosen.size();
        session.processed = session.converted = session.failed = session.skipped = 0;
        session.phase = "converting";
    }

    /**
     * From scanning it sets the cancel flag and cancels the future without interrupting; because
     * the phase is no longer scanning, tick never calls finishScan for it. From converting or
     * paused it drops the queue and the held ticket. Any other phase is refused with phase.
     */
    private static void stop(MinecraftServer server, Session session) {
        if (session.phase.equals("scanning")) {
            session.scan.cancelled.set(true);
            session.reading.cancel(false);
        } else if (!session.phase.equals("converting") && !session.phase.equals("paused")) {
            throw new IllegalArgumentException("phase");
        }
        // Rows left in the queue stay pending and show as cancelled.
        session.queue.clear();
        release(session);
        session.current = null;
        session.travel.cancel(server, session.token);
        session.phase = "stopped";
    }

    /**
     * Removes the ticket convert added, with the same type, position and radius 0, if one is held,
     * and zeroes waited so the next row gets the full timeout.
     */
    private static void release(Session session) {
        if (session.level != null && session.chunk != null)
            session.level.getChunkSource().removeTicketWithRadius(NpcTickets.CHANGING, session.chunk, 0);
        session.level = null;
        session.chunk = null;
        session.waited = 0;
    }

    /**
     * Sends one page of rows starting at offset, with next as the offset for the following request
     * and total as the row count. If the given token is not the current one, the page is empty and
     * next equals the clamped offset, so the client receives the new token and can start over.
     */
    private static void catalog(ServerPlayer player, Session session, String token, int offset) {
        JsonObject out = new JsonObject();
        out.addProperty("token", session.token.toString());
        List<NpcChangingScan.Row> all = new ArrayList<>(session.rows.values());
        int next = Math.max(0, offset);
        JsonArray page = new JsonArray();
        int size = 0;
        // Whole rows until the page would pass PAGE_CHARS; at least one row a page.
        while (token.equals(session.token.toString()) && next < all.size()) {
            JsonObject row = rowJson(all.get(next));
            // The +1 counts the comma between array elements. Example: with 10,000-character rows
            // the size reaches 10,001 and then 20,002, and the third row brings it to 30,003,
            // which passes 24,000 and ends the page at two rows.
            size += row.toString().length() + 1;
            if (size > PAGE_CHARS && page.size() > 0) break;
            page.add(row);
            next++;
        }
        out.add("rows", page);
        out.addProperty("next", next);
        out.addProperty("total", all.size());
        NpcNetwork.sendGlobal(player, "g_changing_catalog", 0L, out.toString(), "");
    }

    /**
     * The state reply carries the phase, scan progress, selection totals, conversion counters and
     * the JSON of the requested visible rows. A request error takes precedence over the session's
     * stored error, and only the request error is passed as the packet's error argument.
     */
    private static void reply(ServerPlayer player, Session session, NpcChangingScan.Row inspected, List<String> visible, String error) {
        JsonObject out = new JsonObject();
        out.addProperty("token", session.token.toString());
        out.addProperty("phase", session.phase);
        out.addProperty("available", available());
        out.addProperty("total", session.rows.size());
        out.addProperty("selected", session.rows.values().stream().filter(row -> row.selected).count());
        // Tells the client whether starting will need the partial consent.
        out.addProperty("selectedWarnings", session.rows.values().stream().filter(row -> row.selected && !row.warnings.isEmpty()).count());
        NpcChangingScan scan = session.scan;
        out.addProperty("scanned", scan == null ? 0 : scan.done);
        out.addProperty("scanTotal", scan == null ? 0 : scan.total);
        out.addProperty("processed", session.processed);
        out.addProperty("queued", session.queued);
        out.addProperty("converted", session.converted);
        out.addProperty("failed", session.failed);
        out.addProperty("skipped", session.skipped);
        out.addProperty("backup", BACKUP);
        String shown = error.isEmpty() ? session.error : error;
        if (!shown.isEmpty()) out.addProperty("error", shown);
        if (inspected != null) out.add("inspectedRow", rowJson(inspected));
        JsonArray rows = new JsonArray();
        int size = 0;
        for (String id : visible) {
            NpcChangingScan.Row row;
            try {
                row = session.rows.get(UUID.fromString(id));
            } catch (IllegalArgumentException malformed) {
                continue;
            }
            if (row == null) continue;
            JsonObject json = rowJson(row);
            // Unlike catalog, there is no minimum of one row: the first row that would pass
            // PAGE_CHARS ends the list and drops every later id. Unknown or malformed ids are
            // skipped and not counted.
            if ((size += json.toString().length()) > PAGE_CHARS) break;
            rows.add(json);
        }
        out.add("rows", rows);
        NpcNetwork.sendGlobal(player, "g_changing", 0L, out.toString(), error);
    }

    /**
     * Called every server tick. It finishes a completed scan, ticks preview and travel, then
     * converts rows until NpcChangingPolicy.TICK_NANOS of wall time has passed.
     */
    static void tick(MinecraftServer server) {
        Session session = session(server, false);
        if (session == null) return;
        if (session.phase.equals("scanning") && session.reading.isDone()) finishScan(session);
        session.preview.tick(server, session.token, session.directory, session.folders);
        session.travel.tick(server, session.token);
        long until = System.nanoTime() + NpcChangingPolicy.TICK_NANOS;
        // One row at a time; a row whose chunk is still loading ends this tick's work.
        while (session.phase.equals("converting") && System.nanoTime() < until) {
            if (session.current == null) {
                session.current = session.queue.pollFirst();
                // completed is not ready, so selecting or starting again needs a new scan.
                if (session.current == null) { session.phase = "completed"; break; }
            }
            // false means the actor's chunk is still loading; current and its ticket are kept for
            // the next tick.
            if (!convert(server, session, session.current)) break;
            release(session);
            session.current = null;
            session.processed++;
        }
    }

    /**
     * Runs on the server thread once the read future is done, and moves the phase from scanning to
     * ready, stopped or failed.
     */
    private static void finishScan(Session session) {
        try {
            if (session.scan.cancelled.get()) { session.phase = "stopped"; return; }
            List<NpcChangingScan.Row> found = session.reading.get();
            for (NpcChangingScan.Row row : found) {
                // Actors already converted before keep their row but cannot be chosen again.
                if (!row.blocked && session.scan.knownTargets.contains(NpcChangingPolicy.target(row.id))) {
                    row.blocked = true;
                    row.reason = "converted";
                    row.result = "skipped";
                }
                // putIfAbsent keeps the first row when the same UUID appears twice in the files.
                session.rows.putIfAbsent(row.id, row);
            }
            session.phase = "ready";
        } catch (ExecutionException failed) {
            LorvifenNpc.LOGGER.warn("NPC Changing scan failed", failed.getCause());
            String code = failed.getCause() == null ? null : failed.getCause().getMessage();
            // Only the reader's two known codes pass through to the client; any other cause is
            // shown as scan.
            session.error = Set.of("region_limit", "region_header").contains(String.valueOf(code)) ? code : "scan";
            session.phase = "failed";
        } catch (InterruptedException | RuntimeException failed) {
            session.phase = session.scan.cancelled.get() ? "stopped" : "failed";
            if (session.phase.equals("failed")) session.error = "scan";
        }
    }

    /** Converts one row; false while its chunk is still loading. */
    private static boolean convert(MinecraftServer server, Session session, NpcChangingScan.Row row) {
        // The level is found by comparing dimension id strings; a row whose dimension is no longer
        // loaded fails as missing.
        ServerLevel level = null;
        for (ServerLevel candidate : server.getAllLevels())
            if (candidate.dimension().identifier().toString().equals(row.dimension)) level = candidate;
        if (level == null) return finish(session, row, "failed", "missing");
        UUID target = NpcChangingPolicy.target(row.id);
        // The target UUID is derived from the source id, so a target already in the level or
        // recorded during this session marks the row skipped instead of creating a second NPC.
        if (level.getEntity(target) != null || session.scan.knownTargets.contains(target))
            return finish(session, row, "skipped", "converted");
        Entity source = level.getEntity(row.id);
        if (source == null) {
            // The chunk is loaded with a ticket and given CHUNK_TIMEOUT ticks to bring the actor.
            if (session.chunk == null) {
                session.level = level;
                // The >> 4 shift turns block coordinates into chunk coordinates and rounds down,
                // so x = -17 gives chunk -2.
                session.chunk = new ChunkPos(row.x >> 4, row.z >> 4);
                level.getChunkSource().addTicketWithRadius(NpcTickets.CHANGING, session.chunk, 0);
            }
            // Returns false while waited is at or below CHUNK_TIMEOUT. On the tick that passes it,
            // finish records missing and returns true, so tick releases the ticket and moves on.
            // If the timeout were 100, ticks 1 to 100 return false and tick 101 fails the row.
            return ++session.waited > NpcChangingPolicy.CHUNK_TIMEOUT && finish(session, row, "failed", "missing");
        }
        String type = BuiltInRegistries.ENTITY_TYPE.getKey(source.getType()).toString();
        if (!(source instanceof LivingEntity living) || !source.isAlive() || !NpcChangingPolicy.supported(type))
            return finish(session, row, "failed", "entity_type");
        // Mounted actors and actors carrying passengers are refused, not dismounted.
        if (source.isPassenger() || source.isVehicle()) return finish(session, row, "failed", "riding");
        CompoundTag tag = new CompoundTag();
        // The same tag feeds both the backup file and the mapper.
        NpcNbt.save(source, tag);
        tag.putString("id", type);
        try {
            // The original is written before anything changes in the world.
            CompoundTag backup = new CompoundTag();
            backup.put("original", tag.copy());
            backup.putString("dimension", row.dimension);
            Files.createDirectories(session.directory);
            // One file per source UUID; Files.writeString truncates an existing file, so a later
            // attempt for the same id overwrites it.
            Files.writeString(session.directory.resolve(row.id + ".snbt"), backup.toString(), StandardCharsets.UTF_8);
        } catch (IOException failed) {
            LorvifenNpc.LOGGER.warn("NPC Changing backup of {} failed", row.id, failed);
            return finish(session, row, "failed", "backup");
        }
        // A null from create is reported as space, the same code as a refused spawn.
        LorvifenNpcEntity npc = LorvifenNpc.NPC.create(level, EntitySpawnReason.COMMAND);
        if (npc == null) return finish(session, row, "failed", "space");
        try {
            // The NPC takes the derived UUID, which is what the target checks above look for on
            // later rows and scans.
            npc.setUUID(target);
            NpcChangingMapper.apply(living, npc, tag);
            npc.setHome();
        } catch (RuntimeException invalid) {
            // The unspawned NPC is thrown away; the source has not been touched, and only the
            // backup file has been written.
            npc.discard();
            String code = invalid.getMessage();
            row.detail = code == null ? "" : code;
            // A short message becomes the reason code; a null message or one over 64 characters
            // becomes invalid, with the full text kept in detail.
            return finish(session, row, "failed", code == null || code.length() > 64 ? "invalid" : code);
        }
        // The NPC joins the world before the source leaves it, so a refused spawn keeps the source.
        if (!level.addFreshEntity(npc)) return finish(session, row, "failed", "space");
        source.discard();
        NpcWorldData.track(npc);
        // Recorded so that a duplicate row of the same actor is skipped later in the run.
        session.scan.knownTargets.add(target);
        return finish(session, row, "converted", "");
    }

    /**
     * Always returns true, so convert can end with a return through it. It also clears selected,
     * and select accepts the row again only while its result is pending.
     */
    private static boolean finish(Session session, NpcChangingScan.Row row, String result, String reason) {
        row.result = result;
        row.reason = reason;
        row.selected = false;
        if (result.equals("converted")) session.converted++;
        else if (result.equals("skipped")) session.skipped++;
        else session.failed++;
        return true;
    }
}
