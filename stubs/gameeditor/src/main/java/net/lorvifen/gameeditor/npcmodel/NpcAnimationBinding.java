// Stand-in for the game editor mod (outside code, not part of this mod): only what the mod calls.
package net.lorvifen.gameeditor.npcmodel;

import com.google.gson.JsonObject;

/** One behavior's clip: who provides it, how it plays and how fast. */
public final class NpcAnimationBinding {
    public String provider = "";
    public String clip = "";
    public String playback = "loop";
    /** "fixed" plays at speedMultiplier; "movement" also follows the NPC's walking speed. */
    public String speedMode = "fixed";
    public double speedMultiplier = 1.0;
    public double referenceWalkingSpeed;

    public static NpcAnimationBinding of(String provider, String clip, String playback, String speedMode) {
        NpcAnimationBinding binding = new NpcAnimationBinding();
        binding.provider = provider;
        binding.clip = clip;
        binding.playback = playback;
        binding.speedMode = speedMode;
        return binding;
    }

    public static NpcAnimationBinding fromJson(JsonObject json) {
        NpcAnimationBinding binding = of(text(json, "provider", ""), text(json, "clip", ""),
                text(json, "playback", "loop"), text(json, "speedMode", "fixed"));
        binding.speedMultiplier = json.has("speedMultiplier") ? json.get("speedMultiplier").getAsDouble() : 1.0;
        binding.referenceWalkingSpeed = json.has("referenceWalkingSpeed") ? json.get("referenceWalkingSpeed").getAsDouble() : 0.0;
        return binding;
    }

    static String text(JsonObject json, String key, String fallback) {
        return json.has(key) && !json.get(key).isJsonNull() ? json.get(key).getAsString() : fallback;
    }

    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        json.addProperty("provider", provider);
        json.addProperty("clip", clip);
        json.addProperty("playback", playback);
        json.addProperty("speedMode", speedMode);
        json.addProperty("speedMultiplier", speedMultiplier);
        json.addProperty("referenceWalkingSpeed", referenceWalkingSpeed);
        return json;
    }

    public boolean isLoop() {
        return playback.equals("loop");
    }

    public boolean holdsLastFrame() {
        return playback.equals("hold_last");
    }

    public boolean followsCustomNpcMovement() {
        return speedMode.equals("movement");
    }
}
