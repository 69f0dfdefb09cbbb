/*
 * Adapts one NPC entity to the editor's actor interface, registered under a provider id with a
 * constructor factory. Reads such as settings JSON, revision, model profile, animation, inventory,
 * home and relation pass straight to the entity. Writes first require the server thread and refuse
 * while an editor session holds the NPC. Settings edits are two-phase: prepareSettings merges and
 * checks a patch against the current JSON, then returns an action that applies only if the
 * revision is unchanged. Home and model edits apply at once, and basic-data edits are always
 * refused in favour of the native editor.
 */
package net.lorvifen.npc.compat;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.lorvifen.gameeditor.api.npc.NpcActorAccess;
import net.lorvifen.gameeditor.api.npc.NpcActorRegistry;
import net.lorvifen.gameeditor.npcmodel.NpcModelSettings;
import net.lorvifen.npc.LorvifenNpc;
import net.lorvifen.npc.LorvifenNpcEntity;
import net.lorvifen.npc.NpcDrmSchedule;
import net.lorvifen.npc.NpcHouse;
import net.lorvifen.npc.NpcSettings;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Exposes a LorvifenNpcEntity through NpcActorAccess. Every mutating call requires the server thread
 * and refuses while an editor session holds the NPC.
 */
final class DrmApplyActorIntegration implements NpcActorAccess {
    /**
     * Fixed for every instance, so all adapted NPCs report the same six capabilities.
     */
    private static final Set<Capability> CAPABILITIES = Set.of(
            Capability.SETTINGS, Capability.INVENTORY, Capability.HOME, Capability.RELATIONS,
            Capability.AI_CONTROL, Capability.MODEL);
    private final LorvifenNpcEntity npc;

    private DrmApplyActorIntegration(LorvifenNpcEntity npc) {
        this.npc = npc;
    }

    static void register() {
        NpcActorRegistry.register("lorvifen_npc:actor", LorvifenNpcEntity.class,
                DrmApplyActorIntegration::new);
    }

    @Override
    public Set<Capability> capabilities() {
        return CAPABILITIES;
    }

    @Override
    public JsonObject settings() {
        // Serialising and re-parsing yields a newly parsed JsonObject, so callers such as
        // prepareSettings can edit it without touching the entity's settings.
        return JsonParser.parseString(npc.settings().toJson()).getAsJsonObject();
    }

    @Override
    public long revision() {
        return npc.revision();
    }

    @Override
    public String editorId() {
        return "npc_basic";
    }

    /**
     * Fails on a client-side level, when the level has no server, or when called off the server's
     * own thread.
     */
    private void server() {
        if (npc.level().isClientSide() || npc.level().getServer() == null
                || !npc.level().getServer().isSameThread()) {
            throw new IllegalStateException("npc_server_thread");
        }
    }

    @Override
    public Runnable prepareSettings(JsonObject patch) {
        server();
        if (npc.editorHeld()) {
            throw new IllegalArgumentException("npc_edit_session_active");
        }
        // Starting from the full current settings keeps every unpatched field at its present
        // value, and the has() check rejects any top-level key the settings do not already have.
        JsonObject merged = settings();
        for (Map.Entry<String, JsonElement> field : patch.entrySet()) {
            if (!merged.has(field.getKey())) {
                throw new IllegalArgumentException("npc_setting_unknown:" + field.getKey());
            }
            merge(merged, field.getKey(), field.getValue());
        }
        NpcSettings candidate = NpcSettings.fromJson(merged.toString());
        // Records the revision the patch was merged against; the returned action compares against
        // it.
        long expected = npc.revision();
        // The action repeats the thread check and refuses with npc_revision_conflict if anything
        // changed the NPC or a session opened since prepare. For example, a patch prepared at
        // revision 7 fails if the NPC is at 8 when it runs.
        return () -> {
            server();
            if (npc.revision() != expected || npc.editorHeld()) {
                throw new IllegalArgumentException("npc_revision_conflict");
            }
            npc.applySettings(candidate.copy());
        };
    }

    /**
     * When both the existing value and the patch value are objects, merges field by field and
     * requires each nested key to exist already. Any other case replaces the whole value. So
     * {"a":{"b":1}} over {"a":{"b":0,"c":2}} keeps c, while {"a":5} replaces the whole object.
     */
    private static void merge(JsonObject object, String key, JsonElement value) {
        if (object.has(key) && object.get(key).isJsonObject() && value.isJsonObject()) {
            JsonObject child = object.getAsJsonObject(key);
            for (Map.Entry<String, JsonElement> entry : value.getAsJsonObject().entrySet()) {
                if (!child.has(entry.getKey())) {
                    throw new IllegalArgumentException("npc_setting_unknown:" + entry.getKey());
                }
                merge(child, entry.getKey(), entry.getValue());
            }
        } else {
            // Deep copy so the merged settings never alias the caller's patch.
            object.add(key, value.deepCopy());
        }
    }

    @Override
    public Optional<NpcModelSettings> modelSettings() {
        return Optional.of(NpcGeckoModel.profile(npc));
    }

    @Override
    public void modelSettingsChanged(NpcModelSettings settings) {
        server();
        if (npc.editorHeld()) {
            throw new IllegalStateException("npc_edit_session_active");
        }
        NpcGeckoModel.apply(npc, settings);
    }

    @Override
    public String animationBehavior() {
        // Sleeping takes priority over any motion.
        if (npc.isSleeping()) {
            return "sleep";
        }
        String motion = npc.motionState();
        // Reports the motion state only when the model profile has a non-blank clip for it;
        // otherwise it falls back to the NPC's activity.
        return NpcGeckoModel.profile(npc).clip(motion).isBlank()
                ? npc.activity() : motion;
    }

    @Override
    public int animationWalkingSpeed() {
        // Movement speed in steps of 0.05, rounded and clamped to 0 to 100; a speed of 0.1 gives
        // 2.
        return Math.max(0, Math.min(100,
                (int) Math.round(npc.getAttributeValue(Attributes.MOVEMENT_SPEED) / 0.05D)));
    }

    @Override
    public boolean runtimePermitted(ServerPlayer player, String domain) {
        // The same schedule permission answers every domain.
        return NpcDrmSchedule.permitted(player, npc);
    }

    @Override
    public boolean overridesBinding(String target) {
        // Matches by substring, so any target containing dialogue, shop or teleporter is
        // overridden, and only while the NPC's schedule is enabled.
        return NpcDrmSchedule.enabled(npc) && (target.contains("dialogue")
                || target.contains("shop") || target.contains("teleporter"));
    }

    @Override
    public JsonObject basicData() {
        JsonObject data = new JsonObject();
        data.addProperty("entityId", npc.getId());
        data.addProperty("providerId", "lorvifen_npc:actor");
        data.addProperty("editorId", editorId());
        // Always locked, matching applyBasic, which always throws.
        data.addProperty("editorLocked", true);
        data.addProperty("editorLockMessage",
                Component.translatable("lorvifen_npc.api.native_editor").getString());
        return data;
    }

    @Override
    public void applyBasic(JsonObject data) {
        throw new UnsupportedOperationException("npc_native_editor_required");
    }

    @Override
    public long animationEventToken() {
        return npc.motionStart();
    }

    @Override
    public Optional<Container> inventory() {
        return Optional.of(npc.inventory());
    }

    @Override
    public Optional<BlockPos> home() {
        NpcHouse house = npc.nearestHouse();
        // Home is the nearest house's position, not the stored homeX/homeY/homeZ fields.
        return house == null ? Optional.empty() : Optional.of(house.position());
    }

    @Override
    public void setHome(BlockPos position) {
        server();
        if (npc.editorHeld()) {
            throw new IllegalArgumentException("npc_edit_session_active");
        }
        NpcSettings next = npc.settings();
        NpcHouse nearest = npc.nearestHouse();
        // With a nearest house, the house with the same id in the settings is moved; orElseThrow
        // fails if that id is missing there. With none, a new house is created.
        NpcHouse house = nearest == null ? new NpcHouse() : next.houses.stream()
                .filter(h -> h.id.equals(nearest.id)).findFirst().orElseThrow();
        if (nearest == null) {
            // At most 16 houses; adding a 17th throws before anything is changed.
            if (next.houses.size() >= 16) {
                throw new IllegalArgumentException("houses");
            }
            next.houses.add(house);
        }
        // The house takes the NPC's current dimension along with the given coordinates.
        house.dimension = npc.level().dimension().identifier().toString();
        house.x = position.getX();
        house.y = position.getY();
        house.z = position.getZ();
        // Home coordinates are kept equal to the house just placed.
        next.homeConfigured = true;
        next.homeX = house.x;
        next.homeY = house.y;
        next.homeZ = house.z;
        // Validated before applying so the entity receives the settings only after validate() has
        // run on them.
        next.validate();
        npc.applySettings(next);
    }

    @Override
    public Relation relationTo(LivingEntity other) {
        // Null and every relation other than friendly or hostile map to neutral.
        if (other == null) return Relation.NEUTRAL;
        return switch (npc.relationTo(other)) {
            case FRIENDLY -> Relation.FRIENDLY;
            case HOSTILE -> Relation.HOSTILE;
            default -> Relation.NEUTRAL;
        };
    }

    @Override
    public boolean ownsInteractionTool(Player player, ItemStack stack) {
        // Depends only on the stack; any core item counts for any player.
        return LorvifenNpc.isCore(stack);
    }

    @Override
    public void interactionStarted(ServerPlayer player) {
        npc.beginInteraction(player);
    }
}
