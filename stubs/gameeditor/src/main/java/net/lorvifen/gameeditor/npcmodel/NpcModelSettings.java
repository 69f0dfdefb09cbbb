// Stand-in for the game editor mod (outside code, not part of this mod): only what the mod calls.
package net.lorvifen.gameeditor.npcmodel;

import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.Map;

/** A model profile: provider, model and animation files, and a clip binding per behavior. */
public final class NpcModelSettings {
    public String provider = "";
    public String model = "";
    public String animation = "";
    public double assetScale = 1.0;
    public final Map<String, NpcAnimationBinding> behaviors = new LinkedHashMap<>();
    /** Keys this class does not read, written back unchanged. */
    private JsonObject rest = new JsonObject();

    public static NpcModelSettings defaults() {
        return new NpcModelSettings();
    }

    public static NpcModelSettings fromJson(JsonObject json) {
        NpcModelSettings settings = new NpcModelSettings();
        settings.rest = json.deepCopy();
        settings.provider = NpcAnimationBinding.text(json, "provider", "");
        settings.model = NpcAnimationBinding.text(json, "model", "");
        settings.animation = NpcAnimationBinding.text(json, "animation", "");
        settings.assetScale = json.has("assetScale") ? json.get("assetScale").getAsDouble() : 1.0;
        // A behavior may also be written as just its clip name.
        if (json.has("behaviors")) for (var entry : json.getAsJsonObject("behaviors").entrySet())
            settings.behaviors.put(entry.getKey(), entry.getValue().isJsonObject()
                    ? NpcAnimationBinding.fromJson(entry.getValue().getAsJsonObject())
                    : NpcAnimationBinding.of("model", entry.getValue().getAsString(), "loop", "fixed"));
        return settings;
    }

    public JsonObject toJson() {
        JsonObject json = rest.deepCopy();
        json.addProperty("provider", provider);
        json.addProperty("model", model);
        json.addProperty("animation", animation);
        json.addProperty("assetScale", assetScale);
        JsonObject bindings = new JsonObject();
        behaviors.forEach((name, binding) -> bindings.add(name, binding.toJson()));
        json.add("behaviors", bindings);
        return json;
    }

    public NpcModelSettings copy() {
        return fromJson(toJson());
    }

    public boolean usesGeckoLib() {
        return provider.equals("geckolib");
    }

    public NpcAnimationBinding behavior(String name) {
        return behaviors.get(name);
    }

    /** The behavior's own binding with a clip; a sprint without one falls back to the walk. */
    public NpcAnimationBinding resolvedBehavior(String name) {
        NpcAnimationBinding binding = behaviors.get(name);
        if (binding != null && !binding.clip.isBlank()) return binding;
        return name.equals("sprint") ? resolvedBehavior("walk") : null;
    }

    public String clip(String name) {
        NpcAnimationBinding binding = behaviors.get(name);
        return binding == null ? "" : binding.clip;
    }

    /** Sets a behavior's clip; a new binding comes from the model and plays by its kind. */
    public void setClip(String name, String clip) {
        NpcAnimationBinding binding = behaviors.get(name);
        if (binding != null) binding.clip = clip;
        else behaviors.put(name, NpcAnimationBinding.of("model", clip, switch (name) {
            case "attack", "hurt" -> "once";
            case "death" -> "hold_last";
            default -> "loop";
        }, "fixed"));
    }
}
