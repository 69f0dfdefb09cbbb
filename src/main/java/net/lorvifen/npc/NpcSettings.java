package net.lorvifen.npc;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.lorvifen.npc.compat.DrmCapabilities;
import net.lorvifen.npc.core.NpcDayCyclePolicy;
import net.lorvifen.npc.core.NpcImportedTraits;
import net.lorvifen.npc.core.NpcMeleeKnockback;
import net.lorvifen.npc.core.NpcModelOffset;
import net.lorvifen.npc.core.NpcModelProfilePolicy;
import net.lorvifen.npc.core.NpcPartScales;
import net.lorvifen.npc.core.NpcRandomNames;
import net.lorvifen.npc.core.NpcRotationPolicy;
import net.lorvifen.npc.core.NpcSettingsPackingCache;
import net.lorvifen.npc.core.NpcSkinSource;
import net.lorvifen.npc.core.NpcWorkMotion;
import net.minecraft.resources.Identifier;

/** NPC configuration, serialized to and from JSON and validated on load. */
public final class NpcSettings {
    public enum Mode { STAND, WANDER, GUARD, FOLLOW }

    public enum Aggression { BY_MODE, PASSIVE, RETALIATE, HOSTILE }

    public enum CombatStyle { MELEE, KEEP_DISTANCE, RANGED }

    public enum ModelKind { HUMANOID, GECKO, MODDED }

    public NpcImportedTraits traits = new NpcImportedTraits();
    public JsonObject modelProfile = new JsonObject();
    public boolean nativeEntityModel = false;
    public String entityVisualNbt = "";
    public String nativeAppearance = "";
    public double modelOffsetX, modelOffsetY, modelOffsetZ;

    /** Compact JSON summary of the visual data; its size is limited in validate. */
    public String visualDetailsJson() {
        JsonObject details = new JsonObject();
        details.addProperty("entityNbt", entityVisualNbt);
        details.addProperty("appearance", modelKind == ModelKind.HUMANOID ? nativeAppearance : "");
        details.addProperty("textureMode", modelProfile.has("entityTextureMode")
            ? modelProfile.get("entityTextureMode").getAsString() : "native");
        details.addProperty("assetScale", nativeEntityModel ? 1.0
            : (modelProfile.has("assetScale") ? modelProfile.get("assetScale").getAsDouble() : 1.0));
        if (modelOffsetX != 0 || modelOffsetY != 0 || modelOffsetZ != 0) {
            JsonArray offset = new JsonArray();
            offset.add(modelOffsetX); offset.add(modelOffsetY); offset.add(modelOffsetZ);
            details.add("modelOffset", offset);
        }
        return details.toString();
    }

    public String entityType = "minecraft:zombie";
    public String species = "pikachu";
    public String name = "NPC";
    public NpcRandomNames randomName = new NpcRandomNames();
    public String title = "";
    public JsonArray nameStyles = new JsonArray();
    public JsonArray titleStyles = new JsonArray();
    public boolean titleAbove = true;
    public String texture = "minecraft:textures/entity/player/wide/steve.png";
    public String greeting = "";
    /** Weighted greetings; a legacy [greeting] is migrated into this list when it is absent. */
    public List<NpcGreeting> greetings = new ArrayList<>();
    public double nameOffsetX, nameOffsetY, nameOffsetZ;
    public boolean chatInteraction = false;
    public boolean lookAtInteraction = true;
    public boolean interactionSound = false;
    public boolean inheritInteraction = true;
    public Mode mode = Mode.STAND;
    public boolean invulnerable = false;
    public boolean allowPlayerDamage = true;
    public boolean fixedPosition = false;
    public boolean fixedRotation = false;
    public double bodyYaw, headYaw, headPitch;
    public boolean showName = true;
    public boolean showNameWhileSleeping = true;
    public double workSwingTicks = 6.0D;
    public int nameColor = 0xFFFFFF;
    public boolean nameplateGlobal = true;
    public boolean nameBackground = true;
    public int nameDistance = 64;
    public boolean homeConfigured = false;
    public int homeX, homeY, homeZ;
    public List<NpcHouse> houses = new ArrayList<>();
    public boolean bossbar = false;
    public int bossbarColor = 0xAA00FF;
    public NpcEquipmentPools equipmentPools = new NpcEquipmentPools();
    public int inventorySlots = 27;
    public static final int MAX_INVENTORY_SLOTS = 45;
    public boolean slim = false;
    public double health = 20.0D;
    public double damage = 4.0D;
    public double meleeKnockback = 0.0D;
    public double speed = 0.25D;
    public double scale = 1.0D;
    public NpcPartScales partScales = new NpcPartScales();
    public boolean customHitbox = false;
    public double hitboxWidth = 0.6D, hitboxHeight = 1.8D, hitboxDepth = 0.6D, hitboxEye = 1.53D;
    public int range = 16;
    public Aggression aggression = Aggression.BY_MODE;
    public boolean retaliate = true;
    public boolean returnHome = true;
    public boolean openDoors = true;
    public boolean lookAtPlayers = true;
    public boolean swim = true;
    public boolean pushable = false;
    public int homeRadius = 16;
    public int wanderInterval = 120;
    public int attackInterval = 20;
    public double chaseSpeed = 1.15D;
    public boolean externalAi = false;
    public boolean requireSight = true;
    public boolean returnAfterCombat = true;
    public CombatStyle combatStyle = CombatStyle.MELEE;
    public double chaseDistance = 32.0D;
    public double leashDistance = 32.0D;
    public double minCombatDistance = 2.0D;
    public double maxCombatDistance = 5.0D;
    public double attackReach = 2.0D;
    /** Registry id of the ranged ammunition item. */
    public String ammunition = "minecraft:arrow";
    public boolean consumeAmmunition = true;
    public int rangedLoadTicks = 20;
    public int lostSightTicks = 100;
    public int repathTicks = 10;
    public boolean drmScheduled = false;
    public NpcDrmBindings drmAlways = new NpcDrmBindings();
    public NpcDayCycle dayCycle = new NpcDayCycle();
    public NpcRespawnSettings respawn = new NpcRespawnSettings();
    public NpcDeathDrops deathDrops = new NpcDeathDrops();
    public NpcRelations relations = new NpcRelations();
    public boolean useDefaultPoses = true;
    public Map<String, String> motionBindings = new LinkedHashMap<>();
    public double followStart = 6.0D;
    public double followStop = 3.0D;
    public boolean sleepEnabled = false;
    public boolean sleepOpenDoors = true;
    public boolean sleepEmptyHands = true;
    /** World time of day in ticks, wrapped to one Minecraft day. */
    public int sleepStart = 12542;
    public int sleepEnd = 23460;
    public ModelKind modelKind = ModelKind.HUMANOID;
    public static final String DEFAULT_GEOMETRY =
        "lorvifen_npc:geo/dnpc_default_steve_model.geo.json";
    public static final String DEFAULT_ANIMATION =
        "lorvifen_npc:animations/dnpc_default_steve_model.animation.json";
    public static final String DEFAULT_GECKO_TEXTURE =
        "minecraft:textures/entity/player/slim/alex.png";
    public String geometry = DEFAULT_GEOMETRY;
    public String animation = DEFAULT_ANIMATION;
    public String idleClip = "idle";
    public String walkClip = "walk";
    public String attackClip = "sword_attack1";
    public String hurtClip = "damage";
    public String deathClip = "dead";
    public String sleepClip = "sleeping";
    public String sprintClip = "run";
    public String workClip = "pickaxe";
    public String restClip = "idle2";
    public String interactClip = "waves";

    public static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final NpcSettingsPackingCache PACKED_SETTINGS =
        new NpcSettingsPackingCache(NpcWire::pack);

    public static NpcSettings fromJson(String json) {
        if (json != null) {
            json = NpcWire.unpack(json);
        }
        if (json == null || json.length() > NpcWire.MAX_JSON) {
            throw new IllegalArgumentException("settings_size");
        }
        JsonElement parsed = JsonParser.parseString(json);
        if (!parsed.isJsonObject()) {
            throw new IllegalArgumentException("settings_object");
        }
        NpcSettings value = GSON.fromJson(parsed, NpcSettings.class);
        if (!parsed.getAsJsonObject().has("greetings") && value.greeting != null
                && !value.greeting.isBlank()) {
            value.greetings.add(new NpcGreeting(value.greeting, 100.0));
        }
        if (!parsed.getAsJsonObject().has("chatInteraction")) {
            value.chatInteraction = !value.greeting.isBlank();
        }
        if (value.geometry.equals("geometry/default_zombie.geo.json")
                && value.animation.equals("animations/default_zombie.animation.json")) {
            if (value.attackClip.equals("attack")) value.attackClip = "attack1";
            if (value.hurtClip.equals("hurt")) value.hurtClip = "death";
        }
        if (!parsed.getAsJsonObject().has("houses") && value.homeConfigured) {
            NpcHouse h = new NpcHouse();
            h.id = "legacy_home";
            h.x = value.homeX;
            h.y = value.homeY;
            h.z = value.homeZ;
            value.houses.add(h);
        }
        if (!parsed.getAsJsonObject().has("workSwingTicks")
                && parsed.getAsJsonObject().has("workSwingSpeed")) {
            String state = "mine";
            int interval = 20;
            outer:
            if (value.dayCycle != null && value.dayCycle.entries != null) {
                for (NpcDayCycle.Entry entry : value.dayCycle.entries) {
                    if (entry == null) continue;
                    List<NpcDayCycle.Entry> actions = entry.actions.isEmpty()
                        ? List.of(entry) : entry.actions;
                    for (NpcDayCycle.Entry action : actions) {
                        if (action != null && action.activity == NpcDayCycle.Activity.WORK
                                && action.work != NpcDayCycle.Work.PATROL
                                && action.work != NpcDayCycle.Work.HUNT) {
                            state = action.work.name().toLowerCase(Locale.ROOT);
                            interval = action.job.interval;
                            break outer;
                        }
                    }
                }
            }
            value.workSwingTicks = NpcWorkMotion.cycle(
                state, interval, parsed.getAsJsonObject().get("workSwingSpeed").getAsDouble());
        }
        value.validate();
        return value;
    }

    public void validate() {
        if (randomName == null) throw new IllegalArgumentException("random_name");
        randomName.validate();
        NpcMeleeKnockback.validate(meleeKnockback);
        bodyYaw = NpcRotationPolicy.angle(bodyYaw, 180.0D);
        headYaw = NpcRotationPolicy.angle(headYaw, 180.0D);
        headPitch = NpcRotationPolicy.angle(headPitch, 90.0D);
        if (traits == null) throw new IllegalArgumentException("imported_traits");
        traits.validate();
        NpcModelProfilePolicy.validate(modelProfile);
        if (entityVisualNbt == null || entityVisualNbt.length() > 16_384
                || nativeAppearance == null || nativeAppearance.length() > 24_576
                || visualDetailsJson().length() > 30_000)
            throw new IllegalArgumentException("model_visual_data");
        if (!NpcModelOffset.isValid(modelOffsetX, modelOffsetY, modelOffsetZ))
            throw new IllegalArgumentException("model_offset");
        if (partScales == null) throw new IllegalArgumentException("part_scales");
        partScales.validate();
        NpcWorkMotion.duration(workSwingTicks);
        if (equipmentPools == null) equipmentPools = new NpcEquipmentPools();
        equipmentPools.validate();
        NpcHouse.validate(houses);
        entityType = bounded(entityType, 128); species = bounded(species, 64);
        if (Identifier.tryParse(entityType) == null
            || !species.matches("[a-z0-9_./:-]+")) throw new IllegalArgumentException("entity_model");
        if (bossbarColor < 0 || bossbarColor > 0xFFFFFF) throw new IllegalArgumentException("bossbar_color");
        if (nameDistance < 0 || nameDistance > 256 || Math.abs((long) homeX) > 30_000_000L
            || Math.abs((long) homeZ) > 30_000_000L || homeY < -2_048 || homeY > 2_048)
            throw new IllegalArgumentException("display_home");
        if (nameColor < 0 || nameColor > 0xFFFFFF || inventorySlots < 1 || inventorySlots > MAX_INVENTORY_SLOTS)
            throw new IllegalArgumentException("display_or_storage");
        if (dayCycle == null || relations == null || combatStyle == null) throw new IllegalArgumentException("policy");
        if (ammunition == null || ammunition.length() > 128 || Identifier.tryParse(ammunition) == null
            || rangedLoadTicks < 5 || rangedLoadTicks > 200) throw new IllegalArgumentException("ammunition");
        if (drmAlways == null) throw new IllegalArgumentException("drm");
        drmAlways.validate();
        if (respawn == null) throw new IllegalArgumentException("respawn");
        respawn.validate();
        dayCycle.validate(); relations.validate();
        if (deathDrops == null) throw new IllegalArgumentException("drops");
        deathDrops.validate();
        NpcMotion.bindings(motionBindings);
        check(chaseDistance, 2, 128); check(leashDistance, 2, 128);
        check(minCombatDistance, 0, 32); check(maxCombatDistance, 1, 64);
        check(attackReach, 1, 4);
        if (minCombatDistance >= maxCombatDistance || lostSightTicks < 0 || lostSightTicks > 1_200
            || repathTicks < 5 || repathTicks > 100) throw new IllegalArgumentException("combat_spacing");
        sprintClip = bounded(sprintClip, 96); workClip = bounded(workClip, 96);
        restClip = bounded(restClip, 96); interactClip = bounded(interactClip, 96);
        name = bounded(name, 64); title = bounded(title, 64);
        nameStyles = NpcText.normalize(nameStyles, name.length());
        titleStyles = NpcText.normalize(titleStyles, title.length());
        greeting = bounded(greeting, 512);
        NpcGreeting.validate(greetings);
        check(nameOffsetX, -64, 64); check(nameOffsetY, -64, 64); check(nameOffsetZ, -64, 64);
        texture = NpcSkinSource.normalize(bounded(texture, 2_048));
        Identifier location = Identifier.tryParse(texture);
        if (!NpcSkinSource.validPlayer(texture)
                && !NpcSkinSource.validUrl(texture)
                && (location == null || !location.getPath().startsWith("textures/")
                || !location.getPath().endsWith(".png")))
            throw new IllegalArgumentException("texture");
        if (mode == null) throw new IllegalArgumentException("mode");
        if (aggression == null || modelKind == null) throw new IllegalArgumentException("selection");
        if (homeRadius < 2 || homeRadius > 64 || wanderInterval < 20 || wanderInterval > 1_200
            || attackInterval < 5 || attackInterval > 200) throw new IllegalArgumentException("ai");
        check(chaseSpeed, 0.25D, 3.0D); check(followStart, 2, 64); check(followStop, 1, 32);
        if (followStop >= followStart) throw new IllegalArgumentException("follow_distance");
        if (sleepStart < 0 || sleepStart >= NpcDayCyclePolicy.DAY_TICKS || sleepEnd < 0 || sleepEnd >= NpcDayCyclePolicy.DAY_TICKS
            || sleepStart == sleepEnd) throw new IllegalArgumentException("schedule");
        geometry = bounded(geometry, 512); animation = bounded(animation, 512);
        idleClip = bounded(idleClip, 96); walkClip = bounded(walkClip, 96);
        attackClip = bounded(attackClip, 96); hurtClip = bounded(hurtClip, 96);
        deathClip = bounded(deathClip, 96); sleepClip = bounded(sleepClip, 96);
        if (modelKind == ModelKind.GECKO && (!modelPath(geometry, false) || !modelPath(animation, true)))
            throw new IllegalArgumentException("model_path");
        check(hitboxWidth, 0.05D, 6.0D); check(hitboxDepth, 0.05D, 6.0D);
        check(hitboxHeight, 0.05D, 8.0D); check(hitboxEye, 0.0D, hitboxHeight);
        check(health, 1, 2_048); check(damage, 0, 128); check(speed, 0, 1); check(scale, 0.25D, 4);
        if (range < 2 || range > 64) throw new IllegalArgumentException("range");
        toPackedJson();
    }

    private static boolean modelPath(String path, boolean animation) {
        if (path.contains("..") || path.contains("\\")) return false;
        Identifier id = Identifier.tryParse(path);
        return animation ? DrmCapabilities.modelPath(path, true) || (
            id != null && id.getPath().endsWith(".animation.json")) : DrmCapabilities.modelPath(path, false) || (
            id != null && id.getPath().endsWith(".geo.json"));
    }

    public boolean sleepingTime(long time) {
        int now = Math.floorMod(time, 24_000);
        return sleepEnabled && (sleepStart < sleepEnd
            ? now >= sleepStart && now < sleepEnd : now >= sleepStart || now < sleepEnd);
    }

    private static String bounded(String value, int max) {
        if (value == null || value.length() > max || value.indexOf('\u0000') >= 0)
            throw new IllegalArgumentException("text");
        return value;
    }

    private static void check(double value, double min, double max) {
        if (!Double.isFinite(value) || value < min || value > max)
            throw new IllegalArgumentException("number");
    }

    public String toJson() {
        String json = GSON.toJson(this);
        PACKED_SETTINGS.pack(json);
        return json;
    }

    String toPackedJson() {
        return PACKED_SETTINGS.pack(GSON.toJson(this));
    }

    public NpcSettings copy() { return fromJson(this.toJson()); }
}
