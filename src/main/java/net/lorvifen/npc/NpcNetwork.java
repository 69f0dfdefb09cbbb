/*
 * Carries every NPC editor exchange between client and server as one request payload and one
 * response payload, and wires the NPC services into the server lifecycle. On the server, handle
 * routes each request by its action prefix, checks permission, target, range, train state and a
 * per-player rate window, and then performs the edit. Replies go back through send and its
 * siblings, which stamp the NPC's id, UUID and revision. On the client, responses go to the
 * replaceable clientReceiver. The register listeners tick the services in a fixed order, start
 * them on server start, stop them on shutdown, and drop per-player state on logout.
 */
package net.lorvifen.npc;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.lorvifen.gameeditor.npcmodel.NpcModelAssetStore;
import net.lorvifen.npc.compat.DrmCapabilities;
import net.lorvifen.npc.compat.NpcCreateTrainCollisionAccess;
import net.lorvifen.npc.compat.NpcCreateTrainPoseAccess;
import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.OnDatapackSyncEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class NpcNetwork {
    /**
     * UUID carried by responses that concern no single NPC, such as global, clipboard and
     * employment-open replies.
     */
    public static final UUID NONE = new UUID(0L, 0L);
    /**
     * Per-player rate window shared by global, clipboard and entity editor requests, so all three
     * draw on one budget of 10 counted requests per second. Entries are removed on logout and
     * cleared when the server stops.
     */
    private static final Map<UUID, RequestWindow> LAST_REQUEST = new HashMap<>();

    /**
     * The client side replaces this no-op consumer to receive responses; the play-to-client
     * handler registered below only forwards to it.
     */
    public static Consumer<Response> clientReceiver = response -> { };

    /**
     * Operators and creative-mode players may edit; a null player never can.
     */
    public static boolean canEdit(Player player) {
        return player != null && (NpcPermissions.operator(player) || player.isCreative());
    }

    public static void registerPayloads(RegisterPayloadHandlersEvent event) {
        // Both payloads are registered under the same version string, so client and server must
        // agree on it for the channel to be accepted.
        PayloadRegistrar registrar = event.registrar("1");
        registrar.playToServer(Request.TYPE, Request.CODEC,
                (payload, context) -> handle((ServerPlayer) context.player(), payload));
        registrar.playToClient(Response.TYPE, Response.CODEC,
                (payload, context) -> clientReceiver.accept(payload));
    }

    public static void sendToServer(Request request) {
        ClientPacketDistributor.sendToServer(request);
    }

    public static void register() {
        NeoForge.EVENT_BUS.addListener((OnDatapackSyncEvent event) -> {
            // A null player means the datapack sync goes to everyone, as on a reload, so the
            // cooking recipe cache is dropped then rather than once per joining player.
            if (event.getPlayer() == null) NpcCookingRecipes.clear();
        });
        // The services tick in this listed order after every server tick, so a service later in
        // the list sees the same tick's changes made by the ones before it.
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post event) -> {
            NpcClipboard.tick(event.getServer());
            NpcChangingService.tick(event.getServer());
            NpcEmploymentService.tick(event.getServer());
            NpcWorldAccessBroker.tick(event.getServer());
            NpcWorkExecution.tick(event.getServer());
            NpcNativeWorkService.tick(event.getServer());
            NpcCreateTrainPoseAccess.tick(event.getServer());
            NpcCreateTrainCollisionAccess.tick(event.getServer());
            NpcNativeRegionWriteAccess.tick(event.getServer());
            NpcTrainTransitIndex.tick(event.getServer());
            NpcTrainReservationService.tick(event.getServer());
            NpcCreateNaturalSource.tick(event.getServer());
            NpcTrainSourceCleanup.tick(event.getServer());
            NpcCreateLiveExit.tick(event.getServer());
            NpcCreatePassengerExit.tick(event.getServer());
            NpcCreatePassengerRecovery.tick(event.getServer());
            NpcBackgroundExecutionService.tick(event.getServer());
        });
        IEventBus bus = NeoForge.EVENT_BUS;
        bus.addListener((PlayerEvent.PlayerLoggedInEvent event) -> {
            if (event.getEntity() instanceof ServerPlayer player) NpcGlobalStore.join(player);
        });
        bus.addListener((PlayerEvent.PlayerLoggedOutEvent event) -> {
            if (event.getEntity() instanceof ServerPlayer player) {
                // Logout drops the rate window, any open edit session, the clipboard and
                // texture-asset state for that player, so a reconnect starts fresh.
                LAST_REQUEST.remove(player.getUUID());
                NpcEditSessions.end(player);
                NpcClipboard.clear(player.getUUID());
                NpcTextureAssets.disconnect(player.getUUID());
            }
        });
        // Authority is set up before ServerStartedEvent, so it is ready before the services
        // started below initialize.
        bus.addListener((ServerAboutToStartEvent event) ->
                NpcActorAuthorityService.initialize(event.getServer()));
        bus.addListener((ServerStartedEvent event) -> {
            NpcEmploymentService.initialize();
            NpcWorldAccessBroker.initialize(event.getServer());
            NpcWorkExecution.initialize(event.getServer());
            NpcNativeWorkService.initialize(event.getServer());
            NpcCreateNaturalSource.initialize(event.getServer());
            NpcBackgroundExecutionService.initialize(event.getServer());
        });
        bus.addListener((ServerStoppingEvent event) -> {
            NpcNativeWorkService.stopping(event.getServer());
            NpcWorldAccessBroker.stopping(event.getServer());
            NpcWorkExecution.stopping(event.getServer());
            NpcCreateNaturalSource.stopping(event.getServer());
            NpcTrainSourceCleanup.stopping(event.getServer());
            NpcCreateLiveExit.stopping(event.getServer());
            NpcTrainReservationService.stopping(event.getServer());
            NpcCreatePassengerExit.stopping(event.getServer());
            NpcCreatePassengerRecovery.stopping(event.getServer());
            NpcBackgroundExecutionService.stopping(event.getServer());
        });
        bus.addListener((ServerStoppedEvent event) -> {
            NpcNativeWorkService.stopped(event.getServer());
            NpcWorldAccessBroker.stopped(event.getServer());
            NpcWorkExecution.stopped(event.getServer());
            NpcCreateNaturalSource.stopped(event.getServer());
            NpcTrainSourceCleanup.stopped(event.getServer());
            NpcCreateLiveExit.stopped(event.getServer());
            NpcTrainReservationService.stopped(event.getServer());
            NpcCreatePassengerExit.stopped(event.getServer());
            NpcTrainTransitIndex.stopped(event.getServer());
            NpcCreateTrainPoseAccess.stopped(event.getServer());
            NpcCreateTrainCollisionAccess.stopped(event.getServer());
            NpcNativeRegionWriteAccess.stopped(event.getServer());
            NpcCreatePassengerRecovery.stopped(event.getServer());
            NpcBackgroundExecutionService.stopped(event.getServer());
            NpcActorAuthorityService.stopped(event.getServer());
            // These stores are static, so clearing them here keeps state from one server run out
            // of the next one started in the same process.
            LAST_REQUEST.clear();
            NpcEditSessions.clear();
            NpcClipboard.clear();
            NpcGlobalStore.clear();
            NpcTextureAssets.clear();
            NpcEmploymentService.clear();
        });
    }

    public static void open(ServerPlayer player, LorvifenNpcEntity npc) {
        // The chained conditional yields the first failing check in the order permission,
        // distance, train busy, target; an empty string means every check passed.
        String deniedAction = !player.isAlive() || !canEdit(player) ? "permission"
                : !NpcEditRange.allows(player, npc) ? "distance"
                : NpcTrainAdminRequests.travelling(
                        player.level().getServer(), npc.getUUID()) ? "train_busy"
                : !NpcActorAuthorityService.canAffect(npc) ? "target" : "";
        if (!deniedAction.isEmpty()) {
            send(player, npc, "error", "", deniedAction);
            return;
        }
        // Any earlier session is ended before the new one begins, so a player holds at most one
        // session opened through this path.
        NpcEditSessions.end(player);
        NpcEditSessions.begin(player, npc, 120);
        send(player, npc, "open", npc.editorJson(), "");
        npc.pauseForEditor();
    }

    /**
     * Unlike open, failures are thrown as IllegalArgumentException whose message is the reason
     * code, so the caller decides how to report them. The admin checks use the given target UUID
     * rather than the creative or operator test.
     */
    static void openAdmin(
            ServerPlayer player,
            LorvifenNpcEntity npc,
            UUID target) {
        if (!player.isAlive() || !DrmCapabilities.admin(player)
                || !DrmCapabilities.adminTarget(player, target)) {
            throw new IllegalArgumentException("permission");
        }
        if (!NpcEditRange.allows(player, npc)) {
            throw new IllegalArgumentException("distance");
        }
        if (NpcTrainAdminRequests.travelling(
                player.level().getServer(), npc.getUUID())) {
            throw new IllegalArgumentException("train_busy");
        }
        if (!NpcActorAuthorityService.canAffect(npc)) {
            throw new IllegalArgumentException("target");
        }
        NpcEditSessions.beginAdmin(player, npc, target);
        send(player, npc, "open", npc.editorJson(), "");
        npc.pauseForEditor();
    }

    /**
     * Sends only when the client has announced the response channel, so a client without this
     * payload receives nothing instead of an unknown packet.
     */
    static void send(ServerPlayer player, LorvifenNpcEntity npc, String action, String data,
                             String info) {
        if (player.connection.hasChannel(Response.TYPE)) {
            PacketDistributor.sendToPlayer(player, new Response(action, npc.getId(),
                    npc.getUUID(), npc.revision(), data, info));
        }
    }

    private static void handle(ServerPlayer player, Request request) {
        // Employment requests go first and skip every check below, including the alive and
        // permission checks, leaving those to the employment service.
        if (request.action().startsWith("emp_")) {
            NpcEmploymentService.handle(player, request);
            return;
        }
        // Asset requests need only a living player; a dead player's asset request falls through to
        // the permission check below.
        if (request.action.startsWith("asset_") && player.isAlive()) {
            NpcTextureAssets.handle(player, request);
            return;
        }
        // Ending an edit or cancelling a bed selection is allowed without a session, so a client
        // can always leave those states.
        if (request.action.equals("end_edit")) {
            NpcEditSessions.end(player);
            return;
        }
        if (request.action.equals("cancel_bed")) {
            ResidenceBinding.cancel(player);
            return;
        }
        // A request is rejected when the player is dead, or when the player holds no session for
        // the request's UUID unless it is a global_admin_ action sent by an admin.
        if (!NpcEditSessions.authorized(player, request.uuid())
                && (!request.action.startsWith("global_admin_")
                || !DrmCapabilities.admin(player)) || !player.isAlive()) {
            reject(player, request, "permission");
            return;
        }
        if (request.action().equals("select_bed")) {
            try {
                // The bed position arrives as a decimal string of the packed BlockPos long; any
                // text that does not parse answers with invalid.
                ResidenceBinding.select(player, request.uuid(),
                        BlockPos.of(Long.parseLong(request.data())));
            } catch (NumberFormatException exception) {
                reject(player, request, "invalid");
            }
            return;
        }
        if (request.action.startsWith("global_")) {
            // A window older than one second is replaced with a fresh one. For example, with 10
            // counted requests at 0.2s, a request at 0.9s is refused with rate, while one at 1.0s
            // opens a new window and counts as 1.
            long now = System.nanoTime();
            RequestWindow window = LAST_REQUEST.get(player.getUUID());
            if (window == null || now - window.started >= 1_000_000_000L) {
                window = new RequestWindow(now, 0);
            }
            // A refused request is not counted and leaves the stored window untouched, so the
            // refusal lasts only until the window's second runs out.
            if (window.count >= 10) {
                sendGlobal(player, globalError(request,
                                request.action.startsWith("global_admin_")
                                ? "g_admin_error" : "g_error"),
                        0L, "", "rate");
                return;
            }
            LAST_REQUEST.put(player.getUUID(), new RequestWindow(
                    window.started, window.count + 1));
            NpcGlobalStore.handle(player, request);
            return;
        }
        if (request.action.startsWith("clip_")) {
            long now = System.nanoTime();
            RequestWindow window = LAST_REQUEST.get(player.getUUID());
            if (window == null || now - window.started >= 1_000_000_000L) {
                window = new RequestWindow(now, 0);
            }
            if (window.count >= 10) {
                // Even a rate refusal sends the player's current clipboard state, so the client
                // view stays consistent.
                sendClipboard(player, NpcClipboard.json(player), "rate");
                return;
            }
            LAST_REQUEST.put(player.getUUID(), new RequestWindow(
                    window.started, window.count + 1));
            NpcClipboard.handle(player, request);
            return;
        }
        // The entity is looked up by network id and must also match the request's UUID, so a
        // reused id that now points at another entity is refused. An NPC awaiting respawn is still
        // a valid target.
        if (!(player.level().getEntity(request.entityId) instanceof LorvifenNpcEntity npc)
                || (!npc.isAlive() && !npc.awaitingRespawn())
                || !npc.getUUID().equals(request.uuid)) {
            reject(player, request, "target");
            return;
        }
        if (!NpcEditRange.allows(player, npc)) {
            reject(player, request, "distance");
            return;
        }
        if (NpcTrainAdminRequests.travelling(
                player.level().getServer(), npc.getUUID())) {
            // A travelling NPC also loses its edit session, so the client is closed out rather
            // than left waiting.
            NpcEditSessions.end(player);
            reject(player, request, "train_busy");
            return;
        }
        if (!NpcActorAuthorityService.canAffect(npc)) {
            reject(player, request, "conflict");
            return;
        }
        // Entity edits use the same shared window as global and clipboard requests, checked only
        // after the target checks have passed.
        long now = System.nanoTime();
        RequestWindow window = LAST_REQUEST.get(player.getUUID());
        if (window == null || now - window.started >= 1_000_000_000L) {
            window = new RequestWindow(now, 0);
        }
        if (window.count >= 10) {
            send(player, npc, "error", "", "rate");
            return;
        }
        LAST_REQUEST.put(player.getUUID(), new RequestWindow(window.started, window.count + 1));
        try {
            // An action that matches no case here gets no reply.
            switch (request.action) {
                case "cook_catalog", "cook_recipe", "cook_variants" ->
                        NpcCookingRecipeService.handle(player, npc, request);
                // Holding a cooking view extends the session with a longer timeout than the normal
                // 120 used for heartbeats and opens.
                case "cook_hold" -> NpcEditSessions.begin(player, npc, 6000);
                case "heartbeat" -> NpcEditSessions.begin(player, npc, 120);
                case "open" -> {
                    NpcEditSessions.begin(player, npc, 120);
                    // Request data shorter than 32 characters is echoed back as the info field;
                    // longer data is replaced by an empty string.
                    send(player, npc, "open", npc.editorJson(), request.data.length() < 32 ? request.data : "");
                    npc.pauseForEditor();
                }
                case "save" -> {
                    // The client's revision must equal the NPC's current one, so a draft built on
                    // stale data is refused with conflict instead of overwriting a newer change.
                    if (request.revision != npc.revision()) { send(player, npc, "error", "", "conflict"); return; }
                    applyDraft(player, npc, request.data);
                    send(player, npc, "saved", npc.editorJson(), "saved");
                }
                case "texture" -> {
                    JsonObject change = JsonParser.parseString(request.data).getAsJsonObject();
                    // The texture change holds the value the client last saw under original; if
                    // the NPC's texture has changed since, the swap is refused.
                    if (!npc.texture().equals(change.get("original").getAsString())) {
                        send(player, npc, "error", "", "conflict"); return;
                    }
                    npc.applyTexture(change.get("texture").getAsString());
                    send(player, npc, "texture", npc.texture(), "");
                }
                case "resume" -> { NpcEditSessions.begin(player, npc, 120);
                    send(player, npc, "resume", npc.editorJson(), ""); npc.pauseForEditor(); }
                case "preset_list" -> {
                    // Data is a JSON object naming the category; a missing field or malformed JSON
                    // throws and is reported as invalid by the catch below.
                    JsonObject block = JsonParser.parseString(request.data).getAsJsonObject();
                    String category = block.get("category").getAsString();
                    send(player, npc, "preset_list", NpcSettings.GSON.toJson(NpcCategoryPresets.list(category)), category);
                }
                case "preset_load" -> {
                    JsonObject block = JsonParser.parseString(request.data).getAsJsonObject();
                    String category = block.get("category").getAsString();
                    String result = NpcCategoryPresets.load(category, block.get("name").getAsString()).toString();
                    send(player, npc, "preset_loaded", result, category);
                }
                case "preset_save" -> {
                    JsonObject block = JsonParser.parseString(request.data).getAsJsonObject();
                    String category = block.get("category").getAsString();
                    NpcCategoryPresets.save(category, block.get("name").getAsString(),
                            NpcSettings.fromJson(block.get("settings").toString()));
                    send(player, npc, "notice", "", "preset_saved");
                }
                case "train_binding" -> NpcTrainBindingService.handle(
                        player, npc, request);
                case "ride_targets" -> send(player, npc, "ride_targets",
                        NpcRideController.catalog(npc), "");
                case "templates" -> send(player, npc, "templates", NpcSettings.GSON.toJson(
                        NpcTemplates.list(player.level().getServer())), "");
                case "load" -> {
                    // The template is serialized and reparsed so templateName can be added; the
                    // client can pass that name back on save or export to link the draft to its
                    // template.
                    JsonObject json = JsonParser.parseString(NpcTemplates.load(
                            player.level().getServer(), request.data).toJson()).getAsJsonObject();
                    json.addProperty("templateName", request.data);
                    send(player, npc, "loaded", json.toString(), "loaded");
                }
                case "export" -> {
                    JsonObject body = JsonParser.parseString(request.data).getAsJsonObject();
                    String templateName = body.get("name").getAsString();
                    NpcSettings draft = NpcSettings.fromJson(body.get("settings").toString());
                    NpcTemplates.Blueprint blueprint;
                    // With templateName present, the existing template keeps its blueprint and
                    // only its settings change, and this is allowed only for an exact blueprint.
                    // Without it, a new blueprint is captured from this NPC.
                    if (body.has("templateName")) {
                        NpcTemplates.Blueprint current = NpcTemplates.loadBlueprint(
                                player.level().getServer(), body.get("templateName").getAsString());
                        if (!current.exact()) {
                            throw new IllegalArgumentException("template_save_npc_first");
                        }
                        blueprint = current.withSettings(draft);
                    } else {
                        blueprint = NpcTemplates.capture(npc, draft);
                    }
                    NpcTemplates.save(player.level().getServer(), templateName, blueprint);
                    send(player, npc, "notice", "", "exported");
                }
                case "equipment" -> {
                    if (request.revision != npc.revision()) { send(player, npc, "error", "", "conflict"); return; }
                    // Every slot except BODY is replaced with a copy of the player's item, so
                    // later changes to the player's gear do not reach the NPC. Settings are then
                    // re-applied to the new gear.
                    for (EquipmentSlot slot : EquipmentSlot.values()) {
                        if (slot != EquipmentSlot.BODY) {
                            npc.setItemSlot(slot, player.getItemBySlot(slot).copy());
                        }
                    }
                    npc.copyIdleHands(player);
                    npc.applySettings(npc.settings());
                    send(player, npc, "equipment", "", "equipment");
                }
                case "item_pick" -> {
                    JsonObject body = JsonParser.parseString(request.data).getAsJsonObject();
                    // Picking an item needs the player to have this NPC's inventory menu open; a
                    // different menu, a different NPC or a refused creation all answer with
                    // item_pick.
                    if (!(player.containerMenu instanceof NpcInventoryMenu menu)
                            || menu.entityId != npc.getId() || !menu.createFromBrowser(
                                    player, body.get("id").getAsString(), body.get("count").getAsInt())) {
                        send(player, npc, "error", "", "item_pick");
                    }
                }
                case "inventory" -> {
                    // The NPC is paused before the menu opens, so it is still while its inventory
                    // is shown.
                    npc.pauseForEditor();
                    if (NpcInventoryMenu.open(player, npc)) {
                        send(player, npc, "inventory_opened", "", "");
                    } else {
                        send(player, npc, "error", "", "inventory");
                    }
                }
                case "home" -> { npc.setHome(); send(player, npc, "notice", "", "home"); }
                case "bind_bed" -> {
                    if (request.revision != npc.revision()) { send(player, npc, "error", "", "conflict"); return; }
                    // The draft is saved before binding starts, so the bed binding sees the
                    // current settings. A missing houseId is passed as an empty string.
                    applyDraft(player, npc, request.data);
                    JsonObject obj = JsonParser.parseString(request.data).getAsJsonObject();
                    ResidenceBinding.begin(player, npc,
                            obj.has("houseId") ? obj.get("houseId").getAsString() : "");
                    send(player, npc, "bind_bed", npc.editorJson(), "bed");
                    player.sendSystemMessage(Component.translatable("lorvifen_npc.bed.instructions"), false);
                }
                case "clear_bed" -> {
                    if (request.revision != npc.revision()) { send(player, npc, "error", "", "conflict"); return; }
                    // Empty data clears every residence; otherwise data names the one to clear.
                    if (request.data.isEmpty()) npc.clearResidence();
                    else npc.clearResidence(request.data);
                    send(player, npc, "bed", npc.editorJson(), "bed_cleared");
                }
                case "delete" -> {
                    if (request.revision != npc.revision()) {
                        send(player, npc, "error", "", "conflict");
                        return;
                    }
                    NpcDeletedNpcs.delete(player, npc);
                    send(player, npc, "deleted", "", "");
                }
                case "drm_sources" -> {
                    // Only these three source kinds may be listed; anything else throws kind.
                    if (!Set.of("dialogue_set", "npc_shop", "teleporter_set")
                            .contains(request.data)) {
                        throw new IllegalArgumentException("kind");
                    }
                    if (!DrmCapabilities.schedule()) {
                        throw new IllegalArgumentException("drm_unavailable");
                    }
                    List<String> values = DrmCapabilities.sources(request.data);
                    ArrayList<String> bounded = new ArrayList<>();
                    // The JSON array size is tracked in characters: 2 for the brackets plus each
                    // encoded value and a comma. For values ab and c: 2 + 5 + 4 gives 11. Listing
                    // stops before the total would pass 30000, below the 32767 limit the response
                    // codec allows for data.
                    int used = 2;
                    for (String value : values) {
                        int next = NpcSettings.GSON.toJson(value).length() + 1;
                        if (used + next > 30000) break;
                        used += next;
                        bounded.add(value);
                    }
                    send(player, npc, "drm_sources",
                            NpcSettings.GSON.toJson(bounded), request.data);
                }
                case "model_assets" -> {
                    ArrayList<String> values = new ArrayList<>();
                    int used = 2;
                    // The check comes after the list is allocated but before any asset is read, so
                    // no assets are listed without model support.
                    if (!DrmCapabilities.models()) {
                        throw new IllegalArgumentException("drm_unavailable");
                    }
                    for (String asset : NpcModelAssetStore.list()) {
                        int next = NpcSettings.GSON.toJson(asset).length() + 1;
                        if (used + next > 30_000) break;
                        values.add(asset);
                        used += next;
                    }
                    send(player, npc, "model_assets",
                            NpcSettings.GSON.toJson(values), "");
                }
            }
        } catch (RuntimeException | IOException exception) {
            LorvifenNpc.LOGGER.warn("NPC editor request {} rejected: {}",
                    request.action, exception.getMessage());
            // Only these reason codes reach the client as they are; every other message becomes
            // invalid. A null message is turned into an empty string first because an immutable
            // Set.of set throws on contains(null).
            String reason = Set.of(
                    "storage_occupied", "template_save_npc_first",
                    "train_busy", "train_binding_confirm",
                    "train_binding_unavailable",
                    "train_binding_reselect",
                    "train_binding_route",
                    "train_binding_platform",
                    "train_binding_wait_stop")
                    .contains(exception.getMessage() == null ? "" : exception.getMessage())
                    ? exception.getMessage() : "invalid";
            send(player, npc, "error", "", reason);
        }
    }

    /**
     * Employment replies carry the request id in the UUID slot, with no entity id (-1) and no
     * revision (0).
     */
    static void sendEmployment(ServerPlayer player, UUID requestId, String data,
            String info) {
        PacketDistributor.sendToPlayer(player, new Response(
                "employment", -1, requestId, 0, data, info));
    }

    static void sendEmploymentOpen(ServerPlayer player, int entityId, String data) {
        PacketDistributor.sendToPlayer(player, new Response(
                "employment_open", entityId, NONE, 0, data, ""));
    }

    /**
     * Sends each rejection in the shape its caller expects: train binding, global, clipboard or
     * the plain editor error.
     */
    private static void reject(ServerPlayer player, Request request, String reason) {
        if (request.action().equals("train_binding")) {
            try {
                // A train binding rejection echoes the caller's request, generation and kind with
                // ok false, so the client can match it to its query. Malformed data drops through
                // to the generic reply.
                JsonObject query = JsonParser.parseString(request.data())
                        .getAsJsonObject();
                JsonObject reject = new JsonObject();
                reject.add("request", query.get("request"));
                reject.add("generation", query.get("generation"));
                reject.add("kind", query.get("kind"));
                reject.addProperty("ok", false);
                reject.addProperty("error", reason);
                PacketDistributor.sendToPlayer(player, new Response(
                        "train_binding", request.entityId(), request.uuid(),
                        request.revision(), reject.toString(), ""));
                return;
            } catch (RuntimeException ignored) {
                // Keep the generic error path below for malformed caller data.
            }
        }
        if (request.action.startsWith("global_")) {
            sendGlobal(player, globalError(request, "g_error"),
                    0L, "", reason);
        } else if (request.action.startsWith("clip_")) {
            // A clipboard rejection sends an empty clipboard state, with no entries and no
            // selection, along with the reason.
            sendClipboard(player, "{\"entries\":[],\"selected\":\"\"}", reason);
        } else if (player.connection.hasChannel(Response.TYPE)) {
            PacketDistributor.sendToPlayer(player, new Response(
                    "error", request.entityId, request.uuid, request.revision, "", reason));
        }
    }

    /**
     * Requests for global names report on their own error action; every other global request uses
     * the given fallback.
     */
    private static String globalError(Request request,
                                             String fallback) {
        return request.action().startsWith("global_names_")
                ? "g_names_error" : fallback;
    }

    /**
     * Global replies need no NPC, so the entity id is -1 and the UUID is NONE, and the caller sets
     * the revision.
     */
    static void sendGlobal(ServerPlayer player, String action,
                                   long revision, String data, String info) {
        if (player.connection.hasChannel(Response.TYPE)) {
            PacketDistributor.sendToPlayer(player, new Response(
                    action, -1, NONE, revision, data, info));
        }
    }

    static void sendClipboard(ServerPlayer player, String data,
                                      String info) {
        if (player.connection.hasChannel(Response.TYPE)) {
            PacketDistributor.sendToPlayer(player, new Response(
                    "clipboard", -1, NONE, 0, data, info));
        }
    }

    /**
     * Throws before the NPC is touched if the settings JSON does not parse or the train binding
     * does not validate. Template extras are applied before the settings.
     */
    private static void applyDraft(ServerPlayer player, LorvifenNpcEntity npc, String data)
            throws java.io.IOException {
        NpcSettings next = NpcSettings.fromJson(data);
        JsonObject json = JsonParser.parseString(data).getAsJsonObject();
        NpcTrainBindingService.validateSave(player, npc, next);
        if (json.has("templateName")) {
            NpcTemplates.loadBlueprint(player.level().getServer(),
                    json.get("templateName").getAsString()).withSettings(next).applyExtras(npc);
        }
        npc.applySettings(next);
        // The NPC follows the saving player when the mode is FOLLOW or its day cycle has a FOLLOW
        // activity; otherwise null is passed, which clears following.
        npc.follow(next.mode == NpcSettings.Mode.FOLLOW
                || next.dayCycle.hasActivity(NpcDayCycle.Activity.FOLLOW) ? player.getUUID() : null);
    }

    /**
     * Immutable, so each counted request stores a new window with the same start and a count one
     * higher.
     */
    private record RequestWindow(long started, int count) {
    }

    /**
     * Client-to-server editor request. The entity id and UUID name the target NPC, and the
     * revision is the one the client last saw.
     */
    public record Request(String action, int entityId, UUID uuid, long revision, String data)
            implements CustomPacketPayload {
        public static final Type<Request> TYPE = new Type<>(LorvifenNpc.id("editor_request"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Request> CODEC = StreamCodec.of(
                (buf, value) -> {
                    // Writes and reads must keep the same field order and length caps: action up
                    // to 24 characters and packed data up to 24576.
                    buf.writeUtf(value.action, 24);
                    buf.writeInt(value.entityId);
                    buf.writeUUID(value.uuid);
                    buf.writeLong(value.revision);
                    buf.writeUtf(NpcWire.pack(value.data), 24576);
                },
                buf -> new Request(buf.readUtf(24), buf.readInt(), buf.readUUID(),
                        buf.readLong(), NpcWire.unpack(buf.readUtf(24576)))
        );

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Server-to-client reply. Data holds the JSON body and info a short reason or tag.
     */
    public record Response(String action, int entityId, UUID uuid, long revision, String data, String info)
            implements CustomPacketPayload {
        public static final Type<Response> TYPE = new Type<>(LorvifenNpc.id("editor_response"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Response> CODEC = StreamCodec.of(
                (buf, value) -> {
                    buf.writeUtf(value.action, 24);
                    buf.writeInt(value.entityId);
                    buf.writeUUID(value.uuid);
                    buf.writeLong(value.revision);
                    // Data is packed to fit the 32767 limit and info is capped at 512; the reader
                    // applies the same caps in the same order.
                    buf.writeUtf(NpcWire.pack(value.data, 32767), 32767);
                    buf.writeUtf(value.info, 512);
                },
                buf -> new Response(buf.readUtf(24), buf.readInt(), buf.readUUID(),
                        buf.readLong(), NpcWire.unpack(buf.readUtf(32767)), buf.readUtf(512))
        );

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }
}
