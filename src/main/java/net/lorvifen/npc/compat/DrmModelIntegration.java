/*
 * Translates between LorvifenNPC's own settings and the editor's neutral NpcModelSettings. The
 * settings-based modelSettings starts from the stored modelProfile JSON and overwrites provider,
 * model and clip fields according to modelKind. profile builds on that result by copying back
 * stored bindings whose provider is not "model" and, when both Better Combat classes are present,
 * may add an attack binding for humanoids. applyProfile saves that profile and returns it as JSON,
 * while decode only parses raw JSON text.
 */
package net.lorvifen.npc.compat;

import com.google.gson.JsonParser;

import net.lorvifen.gameeditor.npcmodel.NpcAnimationBinding;
import net.lorvifen.gameeditor.npcmodel.NpcModelSettings;
import net.lorvifen.gameeditor.npcmodel.NpcModelSettingsStore;
import net.lorvifen.npc.LorvifenNpcEntity;
import net.lorvifen.npc.NpcActorAuthorityService;
import net.lorvifen.npc.NpcSettings;

/** DRM adapter between LorvifenNPC settings and the neutral model settings. */
public final class DrmModelIntegration {
    public static NpcModelSettings modelSettings(LorvifenNpcEntity npc) {
        // The entity's value is cast directly, so a ClassCastException is thrown if the entity
        // holds any other type.
        return (NpcModelSettings) npc.modelSettings();
    }

    /** Parses neutral model settings JSON. */
    public static NpcModelSettings decode(String json) {
        // Gson throws on malformed text, and getAsJsonObject throws when the top-level element is
        // not an object.
        return NpcModelSettings.fromJson(JsonParser.parseString(json).getAsJsonObject());
    }

    /** Expand LorvifenNPC visual fields into model settings. */
    public static NpcModelSettings modelSettings(NpcSettings settings) {
        // Starting from the stored profile means any field the branches below do not set keeps its
        // stored value, as does everything for a kind outside the three handled here.
        var profile = NpcModelSettings.fromJson(settings.modelProfile);
        // Humanoids blank both model and animation. A MODDED NPC only changes provider and model,
        // so its stored animation survives. The GECKO check below is a separate if, but the kinds
        // exclude each other, so only one branch runs.
        if (settings.modelKind == NpcSettings.ModelKind.HUMANOID) {
            profile.provider = "customnpcs";
            profile.model = "";
            profile.animation = "";
        } else if (settings.modelKind == NpcSettings.ModelKind.MODDED) {
            profile.provider = "entity";
            profile.model = settings.entityType;
        }
        if (settings.modelKind == NpcSettings.ModelKind.GECKO) {
            profile.provider = "geckolib";
            profile.model = settings.geometry;
            profile.animation = settings.animation;
            profile.setClip("idle", settings.idleClip);
            profile.setClip("walk", settings.walkClip);
            // A blank sprint clip falls back to the walk clip, so sprintClip "" with walkClip
            // "run" binds sprint to "run".
            profile.setClip("sprint", settings.sprintClip.isBlank() ? settings.walkClip : settings.sprintClip);
            profile.setClip("attack", settings.attackClip);
            profile.setClip("hurt", settings.hurtClip);
            profile.setClip("death", settings.deathClip);
            // These four behaviors are only written when non-blank; otherwise this method leaves
            // them as the stored profile had them.
            if (!settings.sleepClip.isBlank()) profile.setClip("sleep", settings.sleepClip);
            if (!settings.interactClip.isBlank()) profile.setClip("interact", settings.interactClip);
            if (!settings.workClip.isBlank()) profile.setClip("work", settings.workClip);
            if (!settings.restClip.isBlank()) profile.setClip("rest", settings.restClip);
        }
        return profile;
    }

    /** Generate the provider-based model profile from core NPC settings, keeping stored non-model bindings. */
    public static NpcModelSettings profile(LorvifenNpcEntity npc, NpcSettings settings) {
        var result = modelSettings(settings);
        var current = NpcModelSettingsStore.load(npc);
        // Each stored binding not owned by the "model" provider replaces the generated binding
        // under the same key, rebuilt through a JSON round trip rather than reusing the stored
        // instance.
        for (var binding : current.behaviors.entrySet()) if (!"model".equals(binding.getValue().provider)) result.behaviors.put(binding.getKey(), NpcAnimationBinding.fromJson(binding.getValue().toJson()));
        // Humanoids get a Better Combat attack only when no explicit attack binding is authored.
        if (settings.modelKind == NpcSettings.ModelKind.HUMANOID && DrmCapabilities.has("net.bettercombat.logic.WeaponRegistry") && DrmCapabilities.has("net.lorvifen.gameeditor.client.npcmodel.PlayerAnimatorRuntimeBridge")) {
            var attack = result.behavior("attack");
            // An authored attack counts only if it has a non-blank clip and a provider other than
            // "model"; a missing binding, a blank clip or a model-provided one is replaced.
            if (attack == null || attack.clip.isBlank() || "model".equals(attack.provider)) result.behaviors.put("attack", NpcAnimationBinding.of("better_combat", "equipped_weapon", "once", "fixed"));
        }
        return result;
    }

    /** Stores the generated profile when permitted and returns it as JSON. */
    public static String applyProfile(LorvifenNpcEntity npc, NpcSettings settings) {
        var profile = profile(npc, settings);
        // Client-side calls save without an authority check, while server-side calls save only
        // when canAffect allows. The JSON is returned in either case, even if nothing was saved.
        if (npc.level().isClientSide() || NpcActorAuthorityService.canAffect(npc)) NpcModelSettingsStore.save(npc, profile);
        return profile.toJson().toString();
    }
}
