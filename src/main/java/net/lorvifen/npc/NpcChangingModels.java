/*
 * Resolves the visual side of a DrmNPC compound. It locates the model data, parses the optional
 * JSON model profile, and picks a provider: geckolib, entity or customnpcs. `apply` then fills the
 * matching fields of `NpcSettings`: clip names for geckolib, a registry-checked entity type and
 * filtered visual NBT for entity, or a serialized appearance snapshot for customnpcs compounds
 * that `legacy` flags. `apply` also reads the name color, boss bar color, body-part scales and an
 * optional custom hitbox. Failures surface as IllegalArgumentException with a short code.
 */
package net.lorvifen.npc;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.List;
import java.util.stream.Stream;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;

final class NpcChangingModels {
    /**
     * Prefers NpcModelData, then ModelData. Otherwise it assembles a fresh compound from copies of
     * the listed root keys that are present; it is empty when none of them exist.
     */
    static CompoundTag data(CompoundTag tag) {
        if (NpcNbt.has(tag, "NpcModelData", Tag.TAG_COMPOUND)) return tag.getCompoundOrEmpty("NpcModelData");
        if (NpcNbt.has(tag, "ModelData", Tag.TAG_COMPOUND)) return tag.getCompoundOrEmpty("ModelData");
        CompoundTag model = new CompoundTag();
        for (String key : List.of("EntityName", "ArmsConfig", "Arms2Config", "BodyConfig", "LegsConfig",
                "Legs2Config", "HeadConfig", "ExtraData", "WingMode", "CustomSkinUrl", "DisplayName",
                "Animation", "MoveAnimation", "ModelType", "LastEdited", "Parts", "NewParts",
                "SimpleRender", "CobblemonModel"))
            if (tag.contains(key)) model.put(key, tag.get(key).copy());
        return model;
    }

    /**
     * Later containers overwrite same-named keys, so the lorvifen_rpg_maker container takes
     * precedence.
     */
    static CompoundTag persistent(CompoundTag tag) {
        // `CompoundTag.merge` combines nested compounds key by key instead of replacing them
        // whole.
        CompoundTag p = new CompoundTag();
        for (String k : List.of("ForgeData", "NeoForgeData", "lorvifen_rpg_maker:persistent_data"))
            p.merge(tag.getCompoundOrEmpty(k));
        return p;
    }

    /**
     * Uses DrmNpcModel.Settings first and the persistent "drm.npcModel.inlineJson" second. Blank
     * text yields an empty object. Malformed JSON fails inside Gson's parser, and valid JSON that
     * is not an object throws "model_profile".
     */
    static JsonObject profile(CompoundTag tag) {
        String json = tag.getCompoundOrEmpty("DrmNpcModel").getStringOr("Settings", "");
        if (json.isBlank()) json = persistent(tag).getStringOr("drm.npcModel.inlineJson", "");
        if (json.isBlank()) return new JsonObject();
        var p = JsonParser.parseString(json);
        if (!p.isJsonObject()) throw new IllegalArgumentException("model_profile");
        return p.getAsJsonObject();
    }

    /**
     * An explicit "geckolib" or "entity" provider counts only with a non-blank "model". Otherwise
     * a non-blank EntityName or Cobblemon species selects "entity". For example, provider
     * "geckolib" without a model but with EntityName "minecraft:zombie" yields "entity".
     */
    static String provider(CompoundTag tag) {
        JsonObject p = profile(tag);
        String v = text(p, "provider", "customnpcs");
        if (v.equals("geckolib") && !text(p, "model", "").isBlank()) return "geckolib";
        if (v.equals("entity") && !text(p, "model", "").isBlank()) return "entity";
        return data(tag).getStringOr("EntityName", "").isBlank()
                && NpcChangingPokemon.species(data(tag)).isBlank() ? "customnpcs" : "entity";
    }

    /**
     * True when the compound uses any appearance option outside the plain skin path. That covers
     * extra textures, a non-white skin color, ModelType above 1, parts or new parts, wings,
     * position offsets, a custom skin URL, disabled living animation, hidden layers, or a
     * translated body part.
     */
    static boolean legacy(CompoundTag t) {
        CompoundTag m = data(t);
        return !t.getStringOr("CloakTexture", "").isBlank()
                || !t.getStringOr("GlowTexture", "").isBlank()
                || NpcNbt.has(t, "SkinColor", 99) && t.getIntOr("SkinColor", 0) != 0xffffff
                || t.getIntOr("ModelType", 0) > 1 || m.getIntOr("ModelType", 0) > 1
                || !m.getList("NewParts").filter(l -> l.stream()
                        .allMatch(v -> v.getId() == Tag.TAG_COMPOUND)).orElseGet(ListTag::new).isEmpty()
                || !m.getList("Parts").filter(l -> l.stream()
                        .allMatch(v -> v.getId() == Tag.TAG_COMPOUND)).orElseGet(ListTag::new).isEmpty()
                || m.getIntOr("WingMode", 0) != 0
                || t.getDoubleOr("PositionOffsetX", 0d) != 0d || t.getDoubleOr("PositionOffsetY", 0d) != 0d
                || t.getDoubleOr("PositionOffsetZ", 0d) != 0d || !m.getStringOr("CustomSkinUrl", "").isBlank()
                || t.getBooleanOr("NoLivingAnimation", false)
                || t.contains("ShowLayers") && !t.getBooleanOr("ShowLayers", false)
                || Stream.of("HeadConfig", "BodyConfig", "ArmsConfig", "Arms2Config",
                        "LegsConfig", "Legs2Config").anyMatch(part -> {
                    // Checks TransX, TransY and TransZ of each limb; a missing part reads as an
                    // empty compound with all-zero offsets.
                    CompoundTag c = m.getCompoundOrEmpty(part);
                    return c.getDoubleOr("TransX", 0d) != 0d || c.getDoubleOr("TransY", 0d) != 0d
                            || c.getDoubleOr("TransZ", 0d) != 0d;
                });
    }

    /**
     * The profile is deep-copied into `modelProfile`, so the entity branch's added properties
     * never touch the parsed profile object.
     */
    static void apply(CompoundTag t, NpcSettings s) {
        CompoundTag m = data(t); JsonObject p = profile(t); s.modelProfile = p.deepCopy();
        // ModelType 1 marks a slim model; values above 1 instead feed `legacy`.
        String provider = provider(t); s.slim = m.getIntOr("ModelType", 0) == 1;
        String[][] parts = {{"HeadConfig","head"},{"BodyConfig","body"},{"ArmsConfig","left_arm"},
            {"Arms2Config","right_arm"},{"LegsConfig","left_leg"},{"Legs2Config","right_leg"}};
        String[] axes = {"ScaleX","ScaleY","ScaleZ"};
        for (String[] part : parts) {
            CompoundTag c = m.getCompoundOrEmpty(part[0]);
            // Axis i maps to X, Y and Z in order. Only axes present in the part compound are set,
            // clamped to the range 0.1 to 4, so a ScaleY of 6 becomes 4.
            for (int i = 0; i < 3; i++) if (NpcNbt.has(c, axes[i], 99))
                s.partScales.set(part[1], i, Math.max(0.1d, Math.min(4d, c.getDoubleOr(axes[i], 0d))));
        }
        if (provider.equals("geckolib")) {
            s.modelKind = NpcSettings.ModelKind.GECKO; s.geometry = text(p, "model", s.geometry);
            s.animation = text(p, "animation", s.animation);
            s.idleClip = clip(p, "idle", s.idleClip); s.walkClip = clip(p, "walk", s.walkClip);
            // Sprint falls back to the walk clip, which was already resolved on the line before,
            // so a missing sprint reuses the profile's walk clip.
            s.sprintClip = clip(p, "sprint", s.walkClip); s.attackClip = clip(p, "attack", s.attackClip);
            // Death falls back to the resolved hurt clip in the same way; sleep, interact, work
            // and rest default to empty.
            s.hurtClip = clip(p, "hurt", s.hurtClip); s.deathClip = clip(p, "death", s.hurtClip);
            s.sleepClip = clip(p, "sleep", ""); s.interactClip = clip(p, "interact", "");
            s.workClip = clip(p, "work", ""); s.restClip = clip(p, "rest", "");
            s.useDefaultPoses = false;
        } else if (provider.equals("entity")) {
            s.modelKind = NpcSettings.ModelKind.MODDED;
            // The modern path requires the profile itself to say "entity" with a model. Otherwise
            // the type comes from EntityName, and the profile copy is filled in below.
            boolean modern = text(p, "provider", "").equals("entity") && !text(p, "model", "").isBlank();
            s.entityType = modern ? text(p, "model", "") : m.getStringOr("EntityName", "");
            // A Cobblemon species without an entity name maps to the Pokémon entity.
            if (s.entityType.isBlank() && !NpcChangingPokemon.species(m).isBlank())
                s.entityType = "cobblemon:pokemon";
            // SimpleRender true records "native" texture mode; false or missing records
            // "override".
            if (!modern) {
                s.modelProfile.addProperty("provider", "entity"); s.modelProfile.addProperty("model", s.entityType);
                s.modelProfile.addProperty("entityTextureMode",
                        m.getBooleanOr("SimpleRender", false) ? "native" : "override");
            }
            // A missing Cobblemon registration reports "pokemon_missing" before the generic check
            // would report "entity_model_missing".
            if (s.entityType.equals("cobblemon:pokemon")
                    && !BuiltInRegistries.ENTITY_TYPE.containsKey(Identifier.tryParse(s.entityType)))
                throw new IllegalArgumentException("pokemon_missing");
            Identifier id = Identifier.tryParse(s.entityType);
            // Rejects an unparseable id, an unregistered type, the NPC's own type and any type in
            // the "customnpcs" namespace.
            if (id == null || !BuiltInRegistries.ENTITY_TYPE.containsKey(id) || s.entityType.equals("lorvifen_npc:npc")
                    || s.entityType.startsWith("customnpcs:"))
                throw new IllegalArgumentException("entity_model_missing");
            // The model counts as native only when EntityName names exactly the resolved type, so
            // a type taken from the profile usually is not native.
            s.nativeEntityModel = m.getStringOr("EntityName", "").equals(s.entityType);
            // Identity, position, inventory and script keys are stripped from a copy of ExtraData;
            // an empty remainder is stored as "".
            CompoundTag extra = m.getCompoundOrEmpty("ExtraData").copy(); visualTag(extra);
            s.entityVisualNbt = extra.isEmpty() ? "" : extra.toString();
            if (s.entityType.equals("cobblemon:pokemon")) {
                s.species = NpcChangingPokemon.species(m);
                if (s.species.isBlank()) throw new IllegalArgumentException("pokemon_species");
                NpcChangingPokemon.validate(s.species);
                // For a Pokémon, the visual NBT is rebuilt so that the CobblemonModel key is also
                // removed.
                extra = NpcChangingPokemon.visual(m);
                s.entityVisualNbt = extra.isEmpty() ? "" : extra.toString();
            }
        } else if (legacy(t)) {
            CompoundTag appearance = new CompoundTag(); appearance.put("ModelData", m.copy());
            for (String key : List.of("UsingSkinUrl", "SkinUsername", "SkinUrl", "Texture", "CloakTexture",
                    "GlowTexture", "OverlayGlowing", "ShowLayers", "SkinColor", "NpcVisible",
                    "VisibleAvailability", "NoLivingAnimation", "IsStatue", "Size", "LineColors",
                    "PositionOffsetX", "PositionOffsetY", "PositionOffsetZ"))
                if (t.contains(key)) appearance.put(key, t.get(key).copy());
            s.nativeAppearance = appearance.toString();
        }

        if (NpcNbt.has(t, "LineColors", Tag.TAG_INT_ARRAY)) {
            int[] colors = t.getIntArray("LineColors").orElseGet(() -> new int[0]);
            // The first color is masked to RGB, so 0xFF112233 becomes 0x112233; an empty array
            // leaves the default.
            if (colors.length > 0) s.nameColor = colors[0] & 0xffffff;
        }
        s.bossbar = t.getIntOr("BossBar", 0) != 0;
        int[] colors = {0xff55ff, 0x5555ff, 0xff5555, 0x55ff55, 0xffff55, 0xaa00ff, 0xffffff};
        // BossColor is clamped to the indices 0 to 6: 9 picks 0xffffff and a negative value picks
        // 0xff55ff. The color is set only when a boss bar is shown.
        if (s.bossbar) s.bossbarColor = colors[Math.max(0, Math.min(6, t.getIntOr("BossColor", 0)))];
        String hitbox = t.getStringOr("lorvifen_rpg_maker_custom_hitbox", "");
        // The root field takes precedence over the persistent containers.
        if (hitbox.isBlank()) hitbox = persistent(t).getStringOr("lorvifen_rpg_maker_custom_hitbox", "");
        if (!hitbox.isBlank()) {
            // Gson's `getAsJsonObject` throws if the text is not a JSON object.
            JsonObject h = JsonParser.parseString(hitbox).getAsJsonObject();
            s.customHitbox = true; s.hitboxWidth = number(h, "hitboxWidth", 0.6d);
            s.hitboxHeight = number(h, "hitboxHeight", 1.8d);
            // Depth defaults to width, and eye height defaults to height capped at 1.53, so a
            // height of 1.2 gives an eye height of 1.2.
            s.hitboxDepth = number(h, "hitboxDepth", s.hitboxWidth);
            s.hitboxEye = number(h, "hitboxEyeHeight", Math.min(1.53d, s.hitboxHeight));
        }
    }

    /**
     * Removes keys from the given tag in place and returns that same tag, so callers pass a copy.
     */
    static CompoundTag visualTag(CompoundTag tag) {
        for (String k : List.of("id","UUID","UUIDMost","UUIDLeast","Pos","Motion","Rotation","Passengers",
                "Leash","ForgeData","NeoForgeData","ForgeCaps","BukkitValues","Brain","Attributes","Health",
                "DeathTime","HurtTime","Inventory","Items","HandItems","ArmorItems","Offers","Command","Scripts","ScriptEnabled"))
            tag.remove(k);
        return tag;
    }
    /**
     * A "behaviors" entry wins over "clips". An object entry yields its "clip" or "", and the
     * fallback is ignored. Without an entry, "clips" is read with the fallback, and the fallback
     * is used when there is no "clips" object at all.
     */
    static String clip(JsonObject p, String id, String fallback) {
        if (p.has("behaviors") && p.get("behaviors").isJsonObject()) {
            var v = p.getAsJsonObject("behaviors").get(id); if (v != null)
            return v.isJsonObject() ? text(v.getAsJsonObject(), "clip", "") : v.getAsString(); }
        return p.has("clips") && p.get("clips").isJsonObject()
                ? text(p.getAsJsonObject("clips"), id, fallback) : fallback;
    }
    /**
     * Missing keys and JSON nulls return the fallback; other values go through Gson's
     * `getAsString`.
     */
    static String text(JsonObject p, String key, String fallback) { return p.has(key) && !p.get(key).isJsonNull() ? p.get(key).getAsString() : fallback; }
    /**
     * Only a missing key returns the fallback.
     */
    static double number(JsonObject p, String key, double fallback) { return p.has(key) ? p.get(key).getAsDouble() : fallback; }
}
