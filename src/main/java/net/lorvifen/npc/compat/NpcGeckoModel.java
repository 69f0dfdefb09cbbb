/*
 * Converts between the flat model and animation fields of NpcSettings and a structured
 * NpcModelSettings profile. Going one way, profile(settings) lays those fields over the stored
 * profile JSON, and json serializes the result; going back, apply copies a profile into the NPC's
 * settings. profile(npc) parses the NPC's model JSON, keeps one cached result per entity, and
 * reparses it only when that JSON text changes.
 */
package net.lorvifen.npc.compat;

import com.google.common.collect.MapMaker;
import com.google.gson.JsonParser;

import java.util.Collections;
import java.util.Map;

import net.lorvifen.gameeditor.npcmodel.NpcAnimationBinding;
import net.lorvifen.gameeditor.npcmodel.NpcModelSettings;
import net.lorvifen.npc.LorvifenNpcEntity;
import net.lorvifen.npc.NpcSettings;

/** Cached server access and synchronous helpers for optional GeckoLib behavior bindings. */
public final class NpcGeckoModel {
    private record Cached(String json, NpcModelSettings profile) {}

    /**
     * Guava weak keys compare entities by identity and let entries drop once an NPC is no longer
     * referenced; the synchronized wrapper guards access from several threads.
     */
    private static final Map<LorvifenNpcEntity, Cached> CACHE = Collections.synchronizedMap(
            new MapMaker().weakKeys().makeMap());

    private NpcGeckoModel() {}

    public static String json(NpcSettings settings) {
        if (DrmCapabilities.models()) {
            try {
                return profile(settings).toJson().toString();
            } catch (LinkageError ignored) {
                // Keep the shared settings path usable when optional DRM/Gecko classes are absent.
            }
        }
        return settings.modelProfile.toString();
    }

    public static NpcModelSettings profile(NpcSettings settings) {
        NpcModelSettings profile = NpcModelSettings.fromJson(settings.modelProfile);
        profile.provider = settings.modelKind == NpcSettings.ModelKind.GECKO ? "geckolib" : "entity";
        profile.model = settings.geometry;
        profile.animation = settings.animation;
        bind(profile, "idle", settings.idleClip, "loop");
        bind(profile, "walk", settings.walkClip, "loop");
        bind(profile, "sprint", settings.sprintClip, "loop");
        bind(profile, "attack", settings.attackClip, "once");
        bind(profile, "hurt", settings.hurtClip, "once");
        bind(profile, "death", settings.deathClip, "hold_last");
        bind(profile, "sleep", settings.sleepClip, "loop");
        bind(profile, "work", settings.workClip, "loop");
        bind(profile, "rest", settings.restClip, "loop");
        bind(profile, "interact", settings.interactClip, "loop");
        return profile;
    }

    private static void bind(NpcModelSettings profile, String behavior, String clip, String playback) {
        // A binding is replaced when it is missing, null or names a different clip; one that
        // already has the same clip keeps its own playback settings.
        if (!profile.behaviors.containsKey(behavior) || profile.behaviors.get(behavior) == null
                || !clip.equals(profile.behaviors.get(behavior).clip)) {
            profile.behaviors.put(behavior, NpcAnimationBinding.of("geckolib", clip, playback, "fixed"));
        }
    }

    public static NpcModelSettings profile(LorvifenNpcEntity npc) {
        String json = npc.drmModelJson();
        Cached cached = CACHE.get(npc);
        // The cache is checked by comparing the JSON text, so a changed string triggers a reparse
        // and an unchanged one reuses the parsed profile.
        if (cached == null || !cached.json.equals(json)) {
            NpcModelSettings value;
            try {
                value = NpcModelSettings.fromJson(JsonParser.parseString(json).getAsJsonObject());
            } catch (RuntimeException ignored) {
                // Unparsable JSON returns defaults without caching, so it is parsed again on the
                // next call.
                return NpcModelSettings.defaults();
            }
            cached = new Cached(json, value);
            CACHE.put(npc, cached);
        }
        // A copy is returned so callers can change it without changing the cached profile.
        return cached.profile.copy();
    }

    /** Writes the profile and its mirrored clip fields back into the NPC's settings. */
    public static void apply(LorvifenNpcEntity npc, NpcModelSettings profile) {
        NpcSettings settings = npc.settings();
        settings.modelProfile = profile.toJson();
        // A GeckoLib profile sets GECKO; a non-GeckoLib profile changes only GECKO to HUMANOID,
        // and other model kinds stay as they are.
        if (profile.usesGeckoLib()) {
            settings.modelKind = NpcSettings.ModelKind.GECKO;
        } else if (settings.modelKind == NpcSettings.ModelKind.GECKO) {
            settings.modelKind = NpcSettings.ModelKind.HUMANOID;
        }
        settings.geometry = profile.model;
        settings.animation = profile.animation;
        settings.idleClip = profile.clip("idle");
        settings.walkClip = profile.clip("walk");
        settings.sprintClip = profile.clip("sprint");
        settings.attackClip = profile.clip("attack");
        settings.hurtClip = profile.clip("hurt");
        settings.deathClip = profile.clip("death");
        settings.sleepClip = profile.clip("sleep");
        settings.workClip = profile.clip("work");
        settings.restClip = profile.clip("rest");
        settings.interactClip = profile.clip("interact");
        npc.applySettings(settings);
    }
}
