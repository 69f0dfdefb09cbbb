/*
 * Adapts one LorvifenNpcEntity to the DRM NpcActorAccess interface so editors can read its
 * settings, preview data, home, relations and inventory, and submit changes. register installs a
 * constructor factory under PROVIDER for the entity class. Mutating calls first pass server(),
 * which demands actor authority and the server thread. Settings edits are two-phase:
 * prepareSettings merges and parses the patch at once and returns a Runnable that rechecks
 * revision and editor hold before applying. The static controlled and movementAllowed helpers
 * answer only on the server thread, the latter through an optionally present method found by
 * reflection.
 */
package net.lorvifen.npc.compat;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.lang.reflect.Method;
import java.util.Optional;
import java.util.Set;

import net.lorvifen.gameeditor.api.npc.NpcActorAccess;
import net.lorvifen.gameeditor.api.npc.NpcActorControl;
import net.lorvifen.gameeditor.api.npc.NpcActorRegistry;
import net.lorvifen.gameeditor.npcmodel.NpcModelNetwork;
import net.lorvifen.gameeditor.npcmodel.NpcModelSettings;
import net.lorvifen.npc.LorvifenNpc;
import net.lorvifen.npc.LorvifenNpcEntity;
import net.lorvifen.npc.NpcActorAuthorityService;
import net.lorvifen.npc.NpcDrmSchedule;
import net.lorvifen.npc.NpcHouse;
import net.lorvifen.npc.NpcSettings;
import net.lorvifen.npc.NpcWire;
import net.lorvifen.npc.core.NpcPreviewSettings;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** Bridge exposing a LorvifenNPC to DRM editors. */
public final class DrmNpcActorIntegration implements NpcActorAccess {
    /**
     * Also reported as providerId in basicData.
     */
    public static final String PROVIDER = "lorvifen_npc:actor";
    /**
     * Seven fixed capabilities, shared by every adapter instance through an immutable Set.of.
     */
    private static final Set<Capability> CAPABILITIES = Set.of(Capability.SETTINGS, Capability.INVENTORY, Capability.HOME, Capability.RELATIONS, Capability.MODEL, Capability.RUNTIME_ACCESS, Capability.AI_CONTROL);
    /**
     * The wrapped entity is the adapter's only state; each registered instance serves exactly one
     * NPC.
     */
    private final LorvifenNpcEntity npc;
    private DrmNpcActorIntegration(LorvifenNpcEntity npc) { this.npc = npc; }

    public static void register() {
        NpcActorRegistry.register(PROVIDER, LorvifenNpcEntity.class, DrmNpcActorIntegration::new);
    }

    /** True while a DRM editor controls the actor's AI, checked on the server thread only. */
    public static boolean controlled(LorvifenNpcEntity npc) {
        // Checks are ordered so that a null NPC, a client level, a missing server or another
        // thread all yield false before NpcActorControl is consulted.
        return npc != null && !npc.level().isClientSide() && npc.getServer() != null && npc.getServer().isSameThread() && NpcActorControl.isControlled(npc);
    }

    /** Null when the DRM build lacks the movement query; movement is then never allowed. */
    private static final Method MOVEMENT_QUERY = movementQuery();

    private static Method movementQuery() {
        try {
            // Resolved once, during class initialization. LinkageError also covers a DRM build
            // where NpcActorControl itself cannot be loaded.
            return NpcActorControl.class.getMethod("allowsMovement", LivingEntity.class);
        } catch (NoSuchMethodException | LinkageError unavailable) {
            return null;
        }
    }

    /** Whether an editor session wants real world movement rather than a complete freeze. */
    public static boolean movementAllowed(LorvifenNpcEntity npc) {
        // Uses the same thread and side guards as controlled. The method is invoked with a null
        // receiver, so it is expected to be static, and any result other than Boolean.TRUE counts
        // as not allowed.
        if (MOVEMENT_QUERY == null || npc == null || npc.level().isClientSide() || npc.getServer() == null || !npc.getServer().isSameThread()) return false;
        try { return Boolean.TRUE.equals(MOVEMENT_QUERY.invoke(null, npc)); }
        catch (ReflectiveOperationException | LinkageError unavailable) { return false; }
    }

    @Override public Set<Capability> capabilities() { return CAPABILITIES; }
    @Override public JsonObject settings() {
        // Round-trips through the entity's JSON text, so callers get a fresh JsonObject they can
        // modify without touching the entity's settings.
        return JsonParser.parseString(npc.settings().toJson()).getAsJsonObject();
    }
    @Override public CompoundTag previewNbt() {
        // Only the fields chosen by NpcPreviewSettings.select reach the preview. They are reparsed
        // into NpcSettings and packed by NpcWire, with the loadout stored beside them under a
        // separate key.
        var safe = NpcSettings.fromJson(NpcPreviewSettings.select(settings()).toString());
        var tag = new CompoundTag();
        tag.putString("LorvifenNpcSettings", NpcWire.pack(safe.toJson()));
        tag.put("LorvifenNpcLoadout", npc.saveLoadout());
        return tag;
    }
    @Override public long revision() { return npc.revision(); }
    @Override public String editorId() { return "npc_basic"; }

    private void server() {
        // Mutations require actor authority and must run on the server thread.
        if (!NpcActorAuthorityService.canAffect(npc)) throw new IllegalStateException("npc_actor_unavailable");
        if (npc.level().isClientSide() || npc.getServer() == null || !npc.getServer().isSameThread())
            throw new IllegalStateException("npc_server_thread");
    }

    @Override public Runnable prepareSettings(JsonObject patch) {
        server();
        // Patches are refused while the native editor holds the NPC. Only top-level keys must
        // already exist; nested keys pass through merge unchecked. Parsing the candidate now
        // surfaces bad values before the Runnable is handed out.
        if (npc.editorHeld()) throw new IllegalArgumentException("npc_edit_session_active");
        var merged = settings();
        for (var field : patch.entrySet()) {
            if (!merged.has(field.getKey())) throw new IllegalArgumentException("npc_setting_unknown:" + field.getKey());
            merge(merged, field.getKey(), field.getValue());
        }
        var candidate = NpcSettings.fromJson(merged.toString());
        var expected = npc.revision();
        return () -> {
            server();
            // The revision captured at preparation must still match and no editor may hold the
            // NPC, so an edit made in between rejects the stale patch. The applied settings are a
            // copy of the candidate.
            if (npc.revision() != expected || npc.editorHeld()) throw new IllegalArgumentException("npc_revision_conflict");
            npc.applySettings(candidate.copy());
        };
    }
    private static void merge(JsonObject object, String key, final JsonElement value) {
        // Objects on both sides merge key by key, and anything else, including arrays and
        // JsonNull, replaces the old value with a deep copy. For example, {"a":{"x":1,"y":2}}
        // patched with {"a":{"y":3}} becomes {"a":{"x":1,"y":3}}.
        if (object.get(key) != null && object.get(key).isJsonObject() && value.isJsonObject()) {
            final var child = object.getAsJsonObject(key);
            for (var entry : value.getAsJsonObject().entrySet()) merge(child, entry.getKey(), entry.getValue());
        } else object.add(key, value.deepCopy());
    }

    @Override public JsonObject basicData() {
        var data = new JsonObject();
        data.addProperty("entityId", npc.getId()); data.addProperty("providerId", PROVIDER);
        // editorLocked is always true, matching applyBasic, which always refuses; basic edits must
        // go through the native editor.
        data.addProperty("editorId", editorId()); data.addProperty("editorLocked", true);
        data.addProperty("editorLockMessage", Component.translatable("lorvifen_npc.api.native_editor").getString());
        return data;
    }
    @Override public void applyBasic(JsonObject data) { throw new UnsupportedOperationException("npc_native_editor_required"); }
    /**
     * Inventory exposure depends on authority alone; the thread is not checked here.
     */
    @Override public Optional<Container> inventory() { return NpcActorAuthorityService.canAffect(npc) ? Optional.of(npc.inventory()) : Optional.empty(); }
    @Override public Optional<BlockPos> home() {
        // Home is reported as the nearest house position, not the homeX/homeY/homeZ fields.
        final var house = npc.nearestHouse();
        return house == null ? Optional.empty() : Optional.of(house.position());
    }
    @Override public void setHome(BlockPos position) {
        server();
        var next = npc.settings(); var dimension = npc.level().dimension().identifier().toString();
        // An existing nearest house must be found by id in the settings' house list, or
        // orElseThrow fails. With no nearest house, a new one is created and appended, capped at
        // 16 houses.
        var nearest = npc.nearestHouse(); var house = nearest == null ? new NpcHouse() : next.houses.stream().filter(h -> h.id.equals(nearest.id)).findFirst().orElseThrow();
        if (nearest == null) { if (next.houses.size() >= 16) throw new IllegalArgumentException("houses"); next.houses.add(house); }
        house.dimension = dimension; house.x = position.getX(); house.y = position.getY(); house.z = position.getZ();
        // The home coordinates mirror the house coordinates and validate runs before applying.
        // Unlike prepareSettings, this path checks neither revision nor editor hold.
        next.homeConfigured = true; next.homeX = house.x; next.homeY = house.y; next.homeZ = house.z; next.validate();
        npc.applySettings(next);
    }
    @Override public Relation relationTo(final LivingEntity other) {
        // A null entity, and any NPC relation other than friendly or hostile, map to NEUTRAL.
        if (other == null) return Relation.NEUTRAL;
        final var r = npc.relationTo(other);
        return switch (r) {
            case FRIENDLY -> Relation.FRIENDLY;
            case HOSTILE -> Relation.HOSTILE;
            default -> Relation.NEUTRAL;
        };
    }
    /**
     * Any stack that LorvifenNpc.isCore accepts counts, whoever holds it.
     */
    @Override public boolean ownsInteractionTool(final Player player, final ItemStack stack) { return LorvifenNpc.isCore(stack); }
    @Override public void interactionStarted(final ServerPlayer player) { NpcDrmSchedule.interactionStarted(player, npc); }
    @Override public boolean runtimePermitted(final ServerPlayer player, final String domain) {
        // The domain argument plays no part; authority and the schedule's per-player permission
        // decide.
        return NpcActorAuthorityService.canAffect(npc) && NpcDrmSchedule.permitted(player, npc);
    }
    @Override public boolean overridesBinding(final String target) {
        // Targets are matched by substring and only while the NPC is DRM-scheduled, so a target
        // such as "npc_dialogue_main" is overridden then.
        return npc.drmScheduled() && (target.contains("dialogue") || target.contains("shop") || target.contains("teleporter"));
    }
    @Override public void modelSettingsChanged(final NpcModelSettings settings) {
        // Server-side changes must pass server() and are then synced. Client-side changes are
        // stored locally with neither the checks nor a sync.
        if (!npc.level().isClientSide()) server();
        npc.drmModelJson(settings.toJson().toString());
        if (!npc.level().isClientSide()) NpcModelNetwork.sync(npc);
    }
}
