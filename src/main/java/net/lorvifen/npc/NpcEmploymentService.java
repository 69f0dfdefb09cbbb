/*
 * Serves the server side of NPC employment: admins edit employment definitions, players hire NPCs
 * from a recruiter NPC, and players then steer, renew, end or inspect their contracts. Every
 * client request enters through handle(), which rate-limits it, parses its JSON and dispatches on
 * the action name. Each failure becomes a short message code, and every path except the inventory
 * menu ends in reply(), which builds the matching admin, catalog or contract-list view. Contracts
 * live in NpcEmploymentStore and carry a revision that each change checks and bumps. During hire
 * and renew the store is flushed between steps, so payment and spawning are recorded as they
 * happen; tick() expires contracts whose clock has passed their deadline.
 */
package net.lorvifen.npc;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.lorvifen.npc.compat.NpcEmploymentCompat;
import net.lorvifen.npc.compat.NpcEmploymentFunction;
import net.lorvifen.npc.compat.NpcRecruitmentGui;
import net.lorvifen.npc.core.NpcEmploymentData;
import net.lorvifen.npc.core.NpcEmploymentDefinition;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.player.Player;

/**
 * Static-only holder; the private constructor keeps it from being instantiated.
 */
public final class NpcEmploymentService {
    /**
     * Per-player rate window: index 0 is the overworld game tick when the window opened, and index
     * 1 counts the requests in it. Entries are created on first request and dropped only by
     * clear().
     */
    private static final Map<UUID, long[]> REQUESTS = new HashMap<>();
    private NpcEmploymentService() {}

    /**
     * Default definitions are installed only when the compat layer reports itself available.
     * Failures are logged so that startup continues.
     */
    public static void initialize() {
        if (NpcEmploymentCompat.available()) {
            try {
                NpcEmploymentFunction.installDefaults();
            } catch (RuntimeException | IOException e) {
                LorvifenNpc.LOGGER.error("Could not install employment addon defaults", e);
            }
        }
    }
    /**
     * Only "lorvifen_default_hired_npc" comes from the employment function; every other id is loaded
     * as a template.
     */
    private static NpcTemplates.Blueprint template(MinecraftServer server, String id) throws IOException {
        // Errors from either loader propagate to the caller, where handle() maps them to a reply
        // code.
        return "lorvifen_default_hired_npc".equals(id)
                ? NpcEmploymentFunction.template(id) : NpcTemplates.loadBlueprint(server, id);
    }

    /**
     * Resets both the rate windows and the contract store together.
     */
    public static void clear() { REQUESTS.clear(); NpcEmploymentStore.clear(); }

    /**
     * Captures the entity's block coordinates and yaw only, and marks the point as set so
     * location() will accept it.
     */
    public static NpcEmploymentData.Point point(Entity entity) {
        NpcEmploymentData.Point p = new NpcEmploymentData.Point();
        p.set = true; p.dimension = entity.level().dimension().identifier().toString();
        p.x = entity.blockPosition().getX(); p.y = entity.blockPosition().getY();
        p.z = entity.blockPosition().getZ(); p.yaw = entity.getYRot(); return p;
    }
    public static BlockPos pos(NpcEmploymentData.Point p) { return new BlockPos(p.x, p.y, p.z); }
    /**
     * location() treats a null result here as an invalid location.
     */
    public static ServerLevel level(MinecraftServer server, NpcEmploymentData.Point p) {
        return server.getLevel(ResourceKey.create(Registries.DIMENSION, Identifier.tryParse(p.dimension)));
    }
    /**
     * Returns the SHA-256 digest of the UTF-8 bytes as 64 lowercase hex characters. Catalog quotes
     * and template hashes both come from here, so equal JSON text always yields an equal string to
     * compare.
     */
    public static String hash(String value) {
        try { return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                .digest(value.getBytes(StandardCharsets.UTF_8))); }
        catch (NoSuchAlgorithmException e) { throw new IllegalStateException(e); }
    }
    /**
     * Maps each hireable role name to its serialized day-cycle entry. Only top-level entries and
     * their direct children are scanned, and the first occurrence of a role wins. FOLLOW and GUARD
     * entries (GUARD being a WAIT activity) are always added afterwards.
     */
    public static JsonObject actions(NpcTemplates.Blueprint blueprint) {
        JsonObject result = new JsonObject();
        NpcSettings settings = blueprint.settings();
        for (NpcDayCycle.Entry entry : settings.dayCycle.entries) {
            collect(result, entry);
            for (NpcDayCycle.Entry child : entry.actions) collect(result, child);
        }
        NpcDayCycle.Entry follow = new NpcDayCycle.Entry();
        follow.activity = NpcDayCycle.Activity.FOLLOW; result.add("FOLLOW", NpcSettings.GSON.toJsonTree(follow));
        NpcDayCycle.Entry guard = new NpcDayCycle.Entry();
        guard.activity = NpcDayCycle.Activity.WAIT; result.add("GUARD", NpcSettings.GSON.toJsonTree(guard));
        return result;
    }
    /**
     * Only WORK entries whose work name is a known role, and that are not yet recorded, are added.
     */
    private static void collect(JsonObject out, NpcDayCycle.Entry e) {
        if (e.activity == NpcDayCycle.Activity.WORK && NpcEmploymentData.ROLES.contains(e.work.name())
                && !out.has(e.work.name())) out.add(e.work.name(), NpcSettings.GSON.toJsonTree(e));
    }
    /**
     * A blueprint is usable for an offer only if it is complete and every role the offer lists
     * appears among its actions. This lets hire() later look up roles.get(0) without a missing-key
     * check.
     */
    private static NpcTemplates.Blueprint blueprint(MinecraftServer server, NpcEmploymentData.Offer offer)
            throws IOException {
        NpcTemplates.Blueprint bp = template(server, offer.template);
        if (!bp.complete()) throw new IllegalArgumentException("template");
        JsonObject available = actions(bp);
        if (!offer.roles.stream().allMatch(available::has)) throw new IllegalArgumentException("roles");
        return bp;
    }
    /**
     * Checks run in this order, and each throws the code that handle() reports. Example for the
     * distance check: with startRange 16, a player more than sqrt(256) = 16 blocks from the block
     * centre fails with "distance". When spawn is true, the block below must also be loaded and
     * have a sturdy upward face.
     */
    private static void location(ServerPlayer player, NpcEmploymentData.Point p,
            NpcEmploymentData.Offer offer, boolean spawn) {
        if (p == null || !p.set) throw new IllegalArgumentException("location");
        p.validate();
        ServerLevel world = level(player.level().getServer(), p); BlockPos at = pos(p);
        if (world == null || world != player.level() || world.isOutsideBuildHeight(at)
                || !world.getWorldBorder().isWithinBounds(at) || !world.hasChunkAt(at))
            throw new IllegalArgumentException("location");
        if (player.distanceToSqr(p.x + 0.5, p.y, p.z + 0.5) > (double) offer.startRange * offer.startRange)
            throw new IllegalArgumentException("distance");
        if (!world.mayInteract(player, at)) throw new IllegalArgumentException("permission");
        if (spawn && (!world.hasChunkAt(at.below())
                || !world.getBlockState(at.below()).isFaceSturdy(world, at.below(), Direction.UP)))
            throw new IllegalArgumentException("location");
    }
    /**
     * Returns null when the NPC is not loaded in any level, when canAffect rejects it, or when its
     * employmentId points at another contract. A malformed npc string throws from UUID.fromString.
     */
    public static LorvifenNpcEntity actor(MinecraftServer server, NpcEmploymentData.Contract c) {
        UUID id = UUID.fromString(c.npc);
        for (ServerLevel world : server.getAllLevels()) {
            if (world.getEntity(id) instanceof LorvifenNpcEntity npc && NpcActorAuthorityService.canAffect(npc)
                    && c.id.equals(npc.employmentId)) return npc;
        }
        return null;
    }
    /**
     * Expiry is refreshed before the revision check. A contract that expires here has its revision
     * bumped, so a request sent against the earlier revision fails with "conflict".
     */
    private static NpcEmploymentData.Contract owned(ServerPlayer player, JsonObject data, long revision) {
        String id = data.get("id").getAsString();
        NpcEmploymentData.Contract c = NpcEmploymentStore.get(player.level().getServer()).contracts.get(id);
        if (!NpcEmploymentData.owns(player.getUUID().toString(), c)) throw new IllegalArgumentException("permission");
        if (c.active() && NpcEmploymentCompat.available()) {
            NpcEmploymentCompat.observe(player.level().getServer(), c);
            if (c.lastClock >= c.deadline) {
                c.state = "EXPIRED"; c.order = "PAUSED"; c.revision++; c.event("expired");
                NpcEmploymentStore.get(player.level().getServer()).setDirty();
            }
        }
        if (c.revision != revision) throw new IllegalArgumentException("conflict");
        return c;
    }
    /**
     * Entry point for every employment request. Only the inventory action returns without a reply;
     * the rest end in reply().
     */
    public static void handle(ServerPlayer player, NpcNetwork.Request request) {
        // Dead or spectating players are ignored without any reply.
        if (!player.isAlive() || player.isSpectator()) return;
        // At most 8 requests per player within a 20 tick window
        long[] window = REQUESTS.computeIfAbsent(player.getUUID(),
                id -> new long[] { player.level().getServer().overworld().getGameTime(), 0 });
        long now = player.level().getServer().overworld().getGameTime();
        // The window restarts if game time went backwards or 20 ticks have passed. Example: with a
        // window opened at 100, a request at 119 counts in it, while one at 120 opens a new window
        // with count 0. The ninth request inside one window is answered with "rate".
        if (now < window[0] || now - window[0] >= 20) { window[0] = now; window[1] = 0; }
        if (++window[1] > 8) {
            reply(player, request, new JsonObject(), "rate");
            return;
        }
        JsonObject data;
        try {
            // Blank data becomes an empty object. Non-object JSON makes getAsJsonObject throw,
            // which is answered with "invalid".
            data = request.data().isBlank() ? new JsonObject() : JsonParser.parseString(request.data()).getAsJsonObject();
        } catch (RuntimeException e) {
            reply(player, request, new JsonObject(), "invalid");
            return;
        }
        // Echoed back as the selected contract unless an action replaces it.
        String selected = string(data, "id", "");
        String info = "";
        try {
            // Each case may set info. Any exception's message becomes info in the catch below,
            // provided it is one of the known codes.
            switch (request.action()) {
                // Nothing to change; reply() builds the view from the query data.
                case "emp_open" -> {}
                // Only checks the recruiter. reply() sees "source" in the data and builds the
                // catalog.
                case "emp_catalog" -> { requireAvailable(); recruiter(player, data); }
                // The admin flag is written into data so that it survives into the response query
                // and reply() builds the admin library.
                case "emp_doc_list" -> { requireAdmin(player); requireAvailable(); data.addProperty("admin", true); }
                case "emp_doc_load" -> {
                    requireAdmin(player); requireAvailable(); data.addProperty("admin", true);
                    // Loading here only proves the path is readable; reply() loads it again to
                    // fill in the definition.
                    editorDefinition(data.get("path").getAsString()); }
                case "emp_template" -> { requireAdmin(player); requireAvailable(); data.addProperty("admin", true);
                    NpcTemplates.Blueprint bp = template(player.level().getServer(), data.get("template").getAsString());
                    if (!bp.complete()) throw new IllegalArgumentException("template"); }
                // Validation with saving on stamps each offer's templateHash before saving against
                // the client's revision.
                case "emp_doc_save" -> { requireAdmin(player); requireAvailable(); data.addProperty("admin", true);
                    NpcEmploymentDefinition definition = NpcEmploymentDefinition.parse(data.get("definition").toString());
                    validateDefinition(player, definition); NpcEmploymentFunction.save(definition, request.revision());
                    data.addProperty("path", NpcEmploymentFunction.path(definition.id)); info = "saved"; }
                case "emp_doc_delete" -> { requireAdmin(player); requireAvailable(); data.addProperty("admin", true);
                    NpcEmploymentFunction.delete(data.get("path").getAsString(), request.revision());
                    data.remove("path"); info = "deleted"; }
                // A repeated hire with the same request uuid returns the existing contract, so the
                // same info is reported again. Codes are chosen as: active gives "hired", reason
                // funds gives "funds", state REFUNDED gives "refunded", and anything else gives
                // "review".
                case "emp_hire" -> { requireAvailable(); NpcEmploymentData.Contract c = hire(player, data, request);
                    selected = c.id;
                    info = c.active() ? "hired" : c.reason.equals("funds") ? "funds"
                            : c.state.equals("REFUNDED") ? "refunded" : "review"; }
                case "emp_apply" -> { requireAvailable();
                    NpcEmploymentData.Contract c = owned(player, data, request.revision()); requireActive(c);
                    // apply() only copies fields; the revision bump, event and flush happen here.
                    apply(player, c, data); c.revision++; c.event("updated");
                    NpcEmploymentStore.get(player.level().getServer()).flush(player.level().getServer());
                    info = "applied"; }
                case "emp_order" -> { requireAvailable();
                    NpcEmploymentData.Contract c = owned(player, data, request.revision()); requireActive(c);
                    String order = data.get("order").getAsString();
                    // Only these three orders are accepted. Setting one clears any stored reason.
                    if (!Set.of("WORK", "PAUSED", "RETURN").contains(order)) throw new IllegalArgumentException("invalid");
                    c.order = order; c.reason = ""; c.revision++; c.event(order.toLowerCase(Locale.ROOT));
                    NpcEmploymentStore.get(player.level().getServer()).flush(player.level().getServer()); info = "applied"; }
                case "emp_renew" -> { requireAvailable();
                    NpcEmploymentData.Contract c = owned(player, data, request.revision()); requireActive(c);
                    if (!c.offer.renew) throw new IllegalArgumentException("permission");
                    // addExact throws on int overflow, and that message is not a known code, so it
                    // reports "invalid". Example: termTicks 1,000,000,000 plus durationTicks
                    // 100,000,000 gives 1,100,000,000, which exceeds the cap and fails with
                    // "bounds".
                    int nextTerm = Math.addExact(c.termTicks, c.offer.durationTicks);
                    if (nextTerm > 1073741823) throw new IllegalArgumentException("bounds");
                    // The RENEWING state is flushed before payment is taken, so the stored
                    // contract shows it while payment is in progress. If taking payment fails, the
                    // contract is reverted to ACTIVE and flushed again.
                    c.state = "RENEWING";
                    NpcEmploymentStore store = NpcEmploymentStore.get(player.level().getServer());
                    store.flush(player.level().getServer());
                    if (!NpcEmploymentCompat.take(player, c.offer)) {
                        c.state = "ACTIVE";
                        store.flush(player.level().getServer());
                        throw new IllegalArgumentException("funds");
                    }
                    c.termTicks = nextTerm;
                    // The new deadline is computed from the current deadline, not from the current
                    // clock.
                    c.deadline = NpcEmploymentCompat.deadline(c.deadline, c.offer.durationTicks);
                    c.state = "ACTIVE"; c.revision++; c.event("renewed");
                    store.flush(player.level().getServer());
                    info = "renewed"; }
                // Unlike the other contract actions, ending does not call requireAvailable().
                case "emp_end" -> { NpcEmploymentData.Contract c = owned(player, data, request.revision());
                    requireActive(c); c.state = "DISMISSED"; c.order = "PAUSED"; c.revision++; c.event("dismissed");
                    NpcEmploymentStore.get(player.level().getServer()).flush(player.level().getServer()); info = "dismissed"; }
                // Opens the NPC's inventory menu and returns early, so no reply is sent on
                // success.
                case "emp_inventory" -> { NpcEmploymentData.Contract c = owned(player, data, request.revision());
                    LorvifenNpcEntity npc = actor(player.level().getServer(), c);
                    // An unloaded NPC and a denied inventory check are both reported as
                    // "distance".
                    if (npc == null || !canInventory(player, npc)) throw new IllegalArgumentException("distance");
                    NpcInventoryMenu.open(player, npc); return; }
                default -> throw new IllegalArgumentException("invalid");
            }
        } catch (RuntimeException | IOException e) {
            // Only these codes reach the client. Anything else, such as a JSON type error or an
            // I/O failure, becomes "invalid"; "rate" is absent because that reply was already sent
            // above.
            info = Set.of("permission", "conflict", "template", "roles", "payment", "location", "distance",
                    "funds", "limit", "expired", "unavailable", "invalid", "bounds", "review", "definition").contains(e.getMessage())
                    ? e.getMessage() : "invalid";
            LorvifenNpc.LOGGER.debug("Employment {} rejected: {}", request.action(), e.toString());
        }
        // Only the id and primitive values of the listed keys are passed on. reply() reads its
        // view choices such as admin, source, page and tab from this object alone.
        JsonObject responseQuery = new JsonObject();
        responseQuery.addProperty("id", selected);
        for (String key : List.of("admin", "tab", "page", "template", "path", "source",
                "sourceUuid", "offerId")) {
            if (data.has(key) && data.get(key).isJsonPrimitive()) responseQuery.add(key, data.get(key));
        }
        // If building the reply throws, a bare "invalid" reply is sent instead.
        try { reply(player, request, responseQuery, info); }
        catch (RuntimeException e) { reply(player, request, new JsonObject(), "invalid"); }
    }
    private static void requireAdmin(ServerPlayer p) { if (!NpcNetwork.canEdit(p)) throw new IllegalArgumentException("permission"); }
    private static void requireAvailable() { if (!NpcEmploymentCompat.available()) throw new IllegalArgumentException("unavailable"); }
    private static void requireActive(NpcEmploymentData.Contract c) { if (!c.active()) throw new IllegalArgumentException("expired"); }
    /**
     * Throws if the key holds a non-primitive value.
     */
    private static String string(JsonObject o, String key, String fallback) {
        return o.has(key) ? o.get(key).getAsString() : fallback;
    }
    /**
     * Hiring takes several steps, each flushed to the store: lookup of a repeated request,
     * validation, a PREPARED-style contract, payment, spawn, then activation, with compensation on
     * failure.
     */
    private static NpcEmploymentData.Contract hire(ServerPlayer p, JsonObject data, NpcNetwork.Request request)
            throws IOException {
        // The request uuid forms the deduplication ticket, so the NONE placeholder is refused.
        if (request.uuid().equals(NpcNetwork.NONE)) throw new IllegalArgumentException("invalid");
        NpcEmploymentStore store = NpcEmploymentStore.get(p.level().getServer());
        String ticket = p.getUUID() + ":" + request.uuid();
        // A repeated request returns the contract it already created
        for (NpcEmploymentData.Contract c : store.contracts.values()) if (c.request.equals(ticket)) return c;
        LorvifenNpcEntity broker = recruiter(p, data);
        NpcEmploymentDefinition definition = NpcEmploymentFunction.load(broker.employmentFunction);
        // Both the definition and the chosen offer must match the revision the client sent. The
        // quote must also equal the hash of the current offer JSON, so the client hires exactly
        // the offer it was shown in the catalog.
        if (!definition.enabled || definition.revision != request.revision())
            throw new IllegalArgumentException("conflict");
        NpcEmploymentData.Offer o = definition.offer(data.get("offerId").getAsString());
        if (!o.enabled || o.revision != request.revision() || !data.has("quote")
                || !hash(NpcEmploymentData.JSON.toJson(o)).equals(data.get("quote").getAsString()))
            throw new IllegalArgumentException("conflict");
        NpcTemplates.Blueprint bp = blueprint(p.level().getServer(), o);
        // The template must still hash to the value stamped when the definition was saved.
        if (!o.templateHash.equals(hash(bp.json()))) throw new IllegalArgumentException("template");
        if (!NpcEmploymentCompat.valid(o)) throw new IllegalArgumentException("payment");
        // Global caps: at most 4096 stored contracts and 64 that are not yet returned. Each owner
        // is also limited to playerLimit unreturned contracts.
        if (store.contracts.size() >= 4096
                || store.contracts.values().stream().filter(c -> !c.returned).count() >= 64)
            throw new IllegalArgumentException("limit");
        if (store.contracts.values().stream().filter(c -> c.owner.equals(p.getUUID().toString()) && !c.returned).count() >= o.playerLimit)
            throw new IllegalArgumentException("limit");
        NpcEmploymentData.Point at = NpcEmploymentData.JSON.fromJson(data.get("start"), NpcEmploymentData.Point.class);
        // If the offer does not let the player choose a start, the requested start must equal the
        // offer's spawn point.
        if (!o.playerStart && !NpcEmploymentData.same(at, o.spawn)) throw new IllegalArgumentException("permission");
        location(p, at, o, true);
        // canPay is only a pre-check; the money is taken later by take().
        if (!NpcEmploymentCompat.canPay(p, o)) throw new IllegalArgumentException("funds");
        LorvifenNpcEntity npc = LorvifenNpc.NPC.create(p.level(), EntitySpawnReason.COMMAND);
        if (npc == null) throw new IllegalArgumentException("location");
        // The hired NPC gets a copy of the template settings with respawn, houses, home and day
        // cycle turned off, standing still, and following the hiring player.
        NpcSettings settings = bp.settings().copy(); settings.respawn.enabled = false; settings.houses.clear();
        settings.homeConfigured = false; settings.dayCycle.enabled = false; settings.mode = NpcSettings.Mode.STAND;
        npc.applySettings(settings); bp.applyExtras(npc); NpcNames.created(npc);
        npc.snapTo(at.x + .5, at.y, at.z + .5, at.yaw, 0); npc.follow(p.getUUID());
        // The entity is positioned but not yet added, so collision and liquid checks test the
        // exact spot it would occupy.
        if (NpcAiOwnership.external(npc) || !p.level().noCollision(npc) || p.level().containsAnyLiquid(npc.getBoundingBox()))
            throw new IllegalArgumentException("location");
        NpcEmploymentData.Contract c = new NpcEmploymentData.Contract();
        c.id = UUID.randomUUID().toString(); c.request = ticket; c.owner = p.getUUID().toString();
        c.npc = npc.getUUID().toString(); c.offerId = o.id; c.definition = broker.employmentFunction;
        c.recruiter = broker.getUUID().toString(); c.offer = o.copy(); c.name = o.name;
        // The work radius starts at 4 blocks, or at the offer's maxRadius if that is smaller.
        c.start = at.copy(); c.work = at.copy(); c.home = at.copy(); c.radius = Math.min(4, o.maxRadius);
        // blueprint() guaranteed that the first role is a key of actions, so the lookup below
        // finds an entry.
        c.task = o.roles.get(0); c.actions = actions(bp);
        NpcDayCycle.Entry action = NpcSettings.GSON.fromJson(c.actions.get(c.task), NpcDayCycle.Entry.class);
        c.targets = new ArrayList<>(action.job.huntTargets); c.crop = action.job.crop;
        c.termTicks = o.durationTicks;
        // These clock values are provisional; they are recomputed when the contract becomes
        // ACTIVE.
        c.started = NpcEmploymentCompat.now(p.level().getServer(), o.clock); c.lastClock = c.started;
        c.deadline = NpcEmploymentCompat.deadline(c.started, o.durationTicks); c.event("prepared");
        // The contract is stored and flushed before any payment, so a crash after debiting still
        // leaves a record.
        npc.employmentId = c.id; store.contracts.put(c.id, c);
        store.flush(p.level().getServer());
        boolean paid = false;
        try {
            // When take() refuses, no money was taken. The contract is marked REFUNDED and
            // returned with reason "funds".
            if (!NpcEmploymentCompat.take(p, o)) { c.state = "REFUNDED"; c.returned = true; c.reason = "funds";
                store.flush(p.level().getServer()); return c; }
            paid = true;
            // DEBITED is flushed before the spawn attempt, which is the step that can still fail
            // after payment.
            c.state = "DEBITED"; store.flush(p.level().getServer());
            if (!p.level().noCollision(npc) || !p.level().addFreshEntity(npc))
                throw new IllegalArgumentException("location");
            c.state = "ACTIVE"; c.started = NpcEmploymentCompat.now(p.level().getServer(), o.clock);
            c.lastClock = c.started; c.deadline = NpcEmploymentCompat.deadline(c.started, o.durationTicks);
            c.event("hired"); observe(npc, c); NpcWorldData.track(npc);
            store.flush(p.level().getServer());
            return c;
        } catch (RuntimeException e) {
            npc.discard(); c.state = "REVIEW"; c.reason = "review"; store.flush(p.level().getServer());
            if (paid && NpcEmploymentCompat.refund(p, o)) { c.state = "REFUNDED"; c.returned = true;
                c.reason = ""; c.event("refunded"); store.flush(p.level().getServer()); }
            return c;
        }
    }
    /**
     * Any key outside this list is rejected as "permission". The caller bumps the revision and
     * flushes afterwards.
     */
    private static void apply(ServerPlayer p, NpcEmploymentData.Contract c, JsonObject data) {
        if (!Set.of("id", "task", "alias", "radius", "work", "home", "delivery", "targets", "items", "crop",
                "admin", "page", "tab").containsAll(data.keySet())) throw new IllegalArgumentException("permission");
        // The whole request object is read as a draft contract, and only the fields copied at the
        // end are used.
        NpcEmploymentData.Contract draft = NpcEmploymentData.JSON.fromJson(data, NpcEmploymentData.Contract.class);
        NpcEmploymentData.validateOrder(c, draft);
        // Work, home and a set delivery point must all lie in the contract's start dimension.
        if (!c.start.dimension.equals(draft.work.dimension) || !c.start.dimension.equals(draft.home.dimension)
                || (draft.delivery.set && !c.start.dimension.equals(draft.delivery.dimension)))
            throw new IllegalArgumentException("location");
        // These points are checked with spawn off, so no sturdy floor is required; range and
        // permission still apply.
        location(p, draft.work, c.offer, false); location(p, draft.home, c.offer, false);
        if (draft.delivery.set) {
            location(p, draft.delivery, c.offer, false);
            // The delivery block must hold a block entity that is a Container.
            if (!(level(p.level().getServer(), draft.delivery).getBlockEntity(pos(draft.delivery)) instanceof Container))
                throw new IllegalArgumentException("location");
        }
        NpcDayCycle.Entry original = NpcSettings.GSON.fromJson(c.actions.get(draft.task), NpcDayCycle.Entry.class);
        // When editFilter is off and the task changes, the targets must equal the new task's
        // defaults, no items may be given, and the crop must equal the default crop.
        if (!c.offer.editFilter && !c.task.equals(draft.task) && (!draft.targets.equals(original.job.huntTargets)
                || !draft.items.isEmpty() || !Objects.equals(draft.crop, original.job.crop)))
            throw new IllegalArgumentException("permission");
        // Targets may only be a subset of the task's default hunt targets. Each item id must
        // parse, exist in the item registry and pass the task's transfer filter.
        if (!new HashSet<>(original.job.huntTargets).containsAll(draft.targets)
                || draft.items.stream().anyMatch(id -> {
                    Identifier key = Identifier.tryParse(id);
                    return key == null || !BuiltInRegistries.ITEM.containsKey(key)
                            || !original.transfer.filter.accepts(BuiltInRegistries.ITEM.getValue(key).getDefaultInstance());
                }))
            throw new IllegalArgumentException("permission");
        // A non-blank crop must be one of these four vanilla crops.
        if (draft.crop != null && !draft.crop.isBlank()
                && !Set.of("minecraft:wheat", "minecraft:carrots", "minecraft:potatoes", "minecraft:beetroots")
                        .contains(draft.crop)) throw new IllegalArgumentException("invalid");
        // Fields are copied one by one and points are copied, so the draft object is not kept.
        c.task = draft.task; c.alias = draft.alias; c.radius = draft.radius;
        c.work = draft.work.copy(); c.home = draft.home.copy(); c.delivery = draft.delivery.copy();
        c.targets = new ArrayList<>(draft.targets); c.items = new ArrayList<>(draft.items);
        c.crop = draft.crop; c.reason = "";
    }
    /**
     * An active contract needs editTools; a non-active one must have ended. In both cases the
     * contract must not be returned, the player must own it, and the player must be in the NPC's
     * level within edit range.
     */
    public static boolean canInventory(Player p, LorvifenNpcEntity npc) {
        if (npc.employmentId.isEmpty() || p.level().getServer() == null) return false;
        NpcEmploymentData.Contract c = NpcEmploymentStore.get(p.level().getServer()).contracts.get(npc.employmentId);
        return NpcEmploymentData.owns(p.getUUID().toString(), c) && !c.returned
                && (c.active() ? c.offer.editTools : c.ended()) && p.level() == npc.level() && NpcEditRange.allows(p, npc);
    }
    /**
     * Depositing also needs an active contract with editTools, so after a contract ends its owner
     * may still open the inventory but canDeposit returns false.
     */
    public static boolean canDeposit(Player p, LorvifenNpcEntity npc) {
        if (!canInventory(p, npc)) return false;
        NpcEmploymentData.Contract c = NpcEmploymentStore.get(p.level().getServer()).contracts.get(npc.employmentId);
        return c != null && c.active() && c.offer.editTools;
    }
    public static void tick(MinecraftServer server) {
        // Runs once every 20 overworld ticks. Example: game time 40 runs, 41 does not.
        if (server.overworld().getGameTime() % 20 != 0) return;
        NpcEmploymentStore store = NpcEmploymentStore.get(server);
        boolean changed = false;
        for (NpcEmploymentData.Contract c : store.contracts.values()) {
            if (!c.active() || !NpcEmploymentCompat.available()) continue;
            NpcEmploymentCompat.observe(server, c);
            if (c.lastClock >= c.deadline) { c.state = "EXPIRED"; c.order = "PAUSED"; c.revision++; c.event("expired"); }
            // Any active contract sets changed, so the store is marked dirty on every pass that
            // observes at least one contract.
            changed = true;
        }
        if (changed) store.setDirty();
    }
    /**
     * Snapshots the NPC's position, game time and health into the contract and marks the store
     * dirty.
     */
    public static void observe(LorvifenNpcEntity npc, NpcEmploymentData.Contract c) {
        c.observed = point(npc); c.observedAt = npc.level().getGameTime();
        c.health = npc.getHealth(); c.maxHealth = npc.getMaxHealth();
        NpcEmploymentStore.get(npc.level().getServer()).setDirty();
    }
    /**
     * Saving mode stamps each offer's templateHash and checks the spawn point of enabled offers
     * that set one.
     */
    public static void validateDefinition(ServerPlayer player, NpcEmploymentDefinition definition)
            throws IOException { validateDefinition(player, definition, true); }
    /**
     * Checking mode requires each stored templateHash to match the current template instead of
     * overwriting it.
     */
    public static void verifyDefinition(ServerPlayer player, NpcEmploymentDefinition definition)
            throws IOException { validateDefinition(player, definition, false); }
    private static void validateDefinition(ServerPlayer player, NpcEmploymentDefinition definition, boolean saving)
            throws IOException {
        // Loading the GUI only proves that it exists and parses; the result is discarded.
        definition.validate(); NpcRecruitmentGui.load(definition.gui);
        for (NpcEmploymentData.Offer offer : definition.offers) {
            NpcTemplates.Blueprint bp = blueprint(player.level().getServer(), offer); String hash = hash(bp.json());
            if (saving) offer.templateHash = hash;
            else if (!hash.equals(offer.templateHash)) throw new IllegalArgumentException("template");
            if (!NpcEmploymentCompat.valid(offer)) throw new IllegalArgumentException("payment");
            if (saving && offer.enabled && offer.spawn.set) location(player, offer.spawn, offer, true);
        }
    }

    /**
     * The client names the recruiter by numeric entity id and UUID, and both must match the same
     * live NPC. It must also have an employment function, be within 8 blocks (squared 64) and not
     * be managed. Every failure is reported as "distance".
     */
    private static LorvifenNpcEntity recruiter(ServerPlayer player, JsonObject data) {
        if (!data.has("source") || !data.has("sourceUuid") || !(player.level().getEntity(data.get("source").getAsInt())
                instanceof LorvifenNpcEntity npc) || !npc.isAlive() || npc.employmentFunction.isBlank()
                || !npc.getUUID().toString().equals(data.get("sourceUuid").getAsString())
                || player.distanceToSqr(npc) > 8 * 8 || NpcEmploymentController.managed(npc))
            throw new IllegalArgumentException("distance");
        return npc;
    }
    /**
     * Builds the same source query that later catalog requests carry and sends the catalog as the
     * opening payload.
     */
    public static void openRecruiter(ServerPlayer player, LorvifenNpcEntity npc) throws IOException {
        requireAvailable(); JsonObject query = new JsonObject();
        query.addProperty("source", npc.getId()); query.addProperty("sourceUuid", npc.getUUID().toString());
        NpcNetwork.sendEmploymentOpen(player, npc.getId(), catalog(player, query).toString());
    }
    /**
     * The catalog lists only enabled offers and attaches a quote to each. hire() later requires
     * this same quote back.
     */
    private static JsonObject catalog(ServerPlayer player, JsonObject query) throws IOException {
        requireAvailable(); LorvifenNpcEntity npc = recruiter(player, query);
        NpcEmploymentDefinition definition = NpcEmploymentFunction.load(npc.employmentFunction);
        if (!definition.enabled) throw new IllegalArgumentException("unavailable");
        JsonObject out = new JsonObject(); out.addProperty("available", NpcEmploymentCompat.available());
        out.addProperty("source", npc.getId()); out.addProperty("sourceUuid", npc.getUUID().toString());
        out.addProperty("title", definition.name); out.addProperty("revision", definition.revision);
        // A layout that fails to load is replaced with the default GUI rather than failing the
        // catalog.
        try { out.add("gui", NpcRecruitmentGui.load(definition.gui).source); }
        catch (RuntimeException | IOException e) { out.add("gui", NpcRecruitmentGui.defaults()); }
        // Without an offerId the first enabled offer is treated as selected, or an empty string if
        // none is enabled.
        out.addProperty("guiPath", definition.gui); String selected = string(query, "offerId",
                definition.offers.stream().filter(o -> o.enabled).map(o -> o.id).findFirst().orElse(""));
        JsonArray rows = new JsonArray();
        for (NpcEmploymentData.Offer offer : definition.offers) if (offer.enabled) {
            JsonObject row = NpcEmploymentData.JSON.toJsonTree(offer).getAsJsonObject();
            row.addProperty("quote", hash(NpcEmploymentData.JSON.toJson(offer)));
            row.addProperty("paymentName", NpcEmploymentCompat.paymentName(offer));
            // A start is suggested only for the selected offer, and only if it lets the player
            // choose. Errors just leave it out.
            if (offer.playerStart && offer.id.equals(selected)) try {
                NpcEmploymentData.Point suggested = suggestedStart(player, offer);
                if (suggested != null) row.add("suggestedStart", NpcEmploymentData.JSON.toJsonTree(suggested));
            } catch (RuntimeException | IOException ignored) {}
            rows.add(row);
        }
        out.add("offers", rows); return out;
    }
    /**
     * Uses a temporary NPC that is never added to the world, only to test collision at candidate
     * spots. Returns null when none fits.
     */
    private static NpcEmploymentData.Point suggestedStart(ServerPlayer player, NpcEmploymentData.Offer offer)
            throws IOException {
        NpcTemplates.Blueprint bp = blueprint(player.level().getServer(), offer);
        LorvifenNpcEntity npc = LorvifenNpc.NPC.create(player.level(), EntitySpawnReason.COMMAND);
        if (npc == null) return null;
        npc.applySettings(bp.settings().copy()); NpcEmploymentData.Point origin = point(player);
        // First free spot near the player, trying the same level, one above and one below
        for (int[] offset : NpcEmploymentData.spawnOffsets()) for (int dy : new int[] { 0, 1, -1 }) {
            NpcEmploymentData.Point point = origin.copy(); point.x += offset[0]; point.z += offset[1]; point.y += dy;
            // A candidate must pass the full spawn location check first; failures move on to the
            // next candidate.
            try { location(player, point, offer, true); } catch (IllegalArgumentException ignored) { continue; }
            npc.snapTo(point.x + .5, point.y, point.z + .5, point.yaw, 0);
            if (player.level().noCollision(npc) && !player.level().containsAnyLiquid(npc.getBoundingBox()))
                return point;
        }
        return null;
    }
    /**
     * Paths prefixed "legacy:" (7 characters) name an offer in the store and are wrapped in a new
     * definition. Example: a 60-character offer id yields "imported_" plus its first 55
     * characters, 64 characters in all.
     */
    private static NpcEmploymentDefinition editorDefinition(String path) throws IOException {
        if (!path.startsWith("legacy:")) return NpcEmploymentFunction.load(path);
        NpcEmploymentData.Offer offer = NpcEmploymentStore.offer(path.substring(7));
        NpcEmploymentDefinition definition = new NpcEmploymentDefinition();
        definition.id = "imported_" + offer.id.substring(0, Math.min(55, offer.id.length()));
        definition.name = offer.name; definition.offers.add(offer.copy()); definition.validate();
        return definition;
    }
    /**
     * Builds one of three views. The admin view needs the compat layer, an admin flag and edit
     * rights. Otherwise a query with a source gets the recruiter catalog, and any other query gets
     * the player's paged contract list.
     */
    private static void reply(ServerPlayer p, NpcNetwork.Request request, JsonObject query, String info) {
        JsonObject out = new JsonObject();
        // The admin flag from the query is checked again against canEdit, so a client-supplied
        // flag alone does not open the admin view.
        boolean admin = NpcEmploymentCompat.available() && query.has("admin") && query.get("admin").getAsBoolean()
                && NpcNetwork.canEdit(p);
        out.addProperty("available", NpcEmploymentCompat.available()); out.addProperty("selected", string(query, "id", ""));
        if (admin) {
            out.add("guiLayouts", NpcRecruitmentGui.list());
            JsonArray library = new JsonArray();
            // Definitions that fail to load are left out of the library.
            for (String path : NpcEmploymentFunction.list()) try {
                NpcEmploymentDefinition d = NpcEmploymentFunction.load(path); JsonObject row = new JsonObject();
                row.addProperty("path", path); row.addProperty("name", d.name); library.add(row);
            } catch (RuntimeException | IOException ignored) {}
            for (NpcEmploymentData.Offer legacy : NpcEmploymentStore.offers()) {
                JsonObject row = new JsonObject(); row.addProperty("path", "legacy:" + legacy.id);
                row.addProperty("name", Component.translatable("lorvifen_npc.employment.legacy_name",
                        legacy.name).getString()); library.add(row);
            }
            out.add("library", library);
            if (query.has("path")) try {
                String file = query.get("path").getAsString();
                // Legacy entries report an empty path, since they are not stored as definition
                // files.
                out.addProperty("path", file.startsWith("legacy:") ? "" : NpcEmploymentFunction.path(file));
                out.add("definition", JsonParser.parseString(editorDefinition(file).json()));
            } catch (RuntimeException | IOException e) { if (info.isEmpty()) info = "definition"; }
            try { ArrayList<String> templates = new ArrayList<>(NpcTemplates.list(p.level().getServer()));
                // The built-in default template is moved to the front of the list, and any
                // duplicate of it is removed.
                templates.remove("lorvifen_default_hired_npc");
                templates.add(0, "lorvifen_default_hired_npc");
                out.add("templates", NpcEmploymentData.JSON.toJsonTree(templates)); }
            catch (IOException e) { out.add("templates", new JsonArray()); }
            if (query.has("template")) try {
                NpcTemplates.Blueprint bp = template(p.level().getServer(), query.get("template").getAsString());
                if (bp.complete()) {
                    out.add("templateRoles", NpcEmploymentData.JSON.toJsonTree(actions(bp).keySet()));
                    out.addProperty("template", query.get("template").getAsString());
                }
            } catch (RuntimeException | IOException ignored) {}
        } else if (query.has("source")) {
            // On failure, the partial object is kept with available set to false, and "distance"
            // is reported unless a code is already set.
            try { out = catalog(p, query); }
            catch (RuntimeException | IOException e) { out.addProperty("available", false);
                if (info.isEmpty()) info = "distance"; }
        } else {
            // The page is clamped to 0–205. At 20 rows per page that is 206 × 20 = 4120 rows,
            // enough for the 4096-contract cap.
            int page = Math.max(0, Math.min(205, query.has("page") ? query.get("page").getAsInt() : 0));
            // The "ended" tab shows ended contracts; any other tab value shows the ones that have
            // not ended.
            String tab = string(query, "tab", "mine"); out.addProperty("page", page); out.addProperty("tab", tab);
            List<NpcEmploymentData.Contract> visible = NpcEmploymentStore.get(p.level().getServer()).contracts.values().stream()
                    .filter(c -> c.owner.equals(p.getUUID().toString())).toList();
            // These counts cover all of the owner's contracts, whatever tab is shown.
            out.addProperty("active", visible.stream().filter(NpcEmploymentData.Contract::active).count());
            out.addProperty("returnPending", visible.stream().filter(c -> c.ended() && !c.returned).count());
            List<NpcEmploymentData.Contract> all = visible.stream()
                    .filter(c -> tab.equals("ended") ? c.ended() : !c.ended())
                    .sorted(Comparator.comparingLong((NpcEmploymentData.Contract c) -> c.started).reversed()).toList();
            out.addProperty("total", all.size()); JsonArray rows = new JsonArray();
            for (NpcEmploymentData.Contract c : all.stream().skip(page * 20L).limit(20).toList()) {
                // The stored actions are removed from each row; their role defaults are sent
                // separately as taskDefaults.
                JsonObject row = NpcEmploymentData.JSON.toJsonTree(c).getAsJsonObject(); row.remove("actions");
                // Remaining clock time, floored at 0 once the deadline has passed.
                row.addProperty("remaining", Math.max(0, c.deadline - c.lastClock));
                row.addProperty("paymentName", NpcEmploymentCompat.paymentName(c.offer));
                boolean loaded = actor(p.level().getServer(), c) != null;
                row.addProperty("loaded", loaded);
                JsonObject trainTransit = NpcTrainTransitIndex.status(
                        p.level().getServer(), UUID.fromString(c.npc));
                JsonObject cold = NpcTrainColdExecutionService.status(
                        p.level().getServer(), UUID.fromString(c.npc));
                row.add("trainTransit", trainTransit);
                if (!cold.entrySet().isEmpty()) row.add("trainCold", cold);
                // For a contract not yet returned, train status takes precedence: ended, then a
                // non-WORK order, then travelling. "unloaded" is reported only when there is no
                // train status.
                if (!c.returned && (!trainTransit.entrySet().isEmpty()
                        || !cold.entrySet().isEmpty())) row.addProperty("status",
                        c.ended() ? "train_return_pending" : !c.order.equals("WORK")
                                ? "train_order_pending" : "train_travelling");
                else if (!loaded && !c.returned) row.addProperty("status", "unloaded");
                JsonObject defaults = new JsonObject();
                for (String role : c.offer.roles) if (c.actions.has(role)) {
                    NpcDayCycle.Entry action = NpcSettings.GSON.fromJson(c.actions.get(role), NpcDayCycle.Entry.class);
                    JsonObject value = new JsonObject();
                    value.add("targets", NpcEmploymentData.JSON.toJsonTree(action.job.huntTargets));
                    value.addProperty("crop", action.job.crop); defaults.add(role, value);
                }
                row.add("taskDefaults", defaults); rows.add(row);
            }
            out.add("contracts", rows);
        }
        // The request uuid is sent back with the reply so the client can match it to its request.
        NpcNetwork.sendEmployment(p, request.uuid(), out.toString(), info);
    }
}
