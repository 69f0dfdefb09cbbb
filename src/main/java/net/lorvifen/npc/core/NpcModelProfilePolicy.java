package net.lorvifen.npc.core;

import com.google.gson.JsonObject;

/** Bounds checks for authored model profiles. */
public final class NpcModelProfilePolicy {
    private NpcModelProfilePolicy() {
    }

    public static void validate(JsonObject profile) {
        // The limit is on the serialised JSON text, 24,576 characters.
        if (profile == null || profile.toString().length() > 24_576) {
            throw new IllegalArgumentException("model_profile");
        }
        if (profile.has("behaviors") && (!profile.get("behaviors").isJsonObject()
                || profile.getAsJsonObject("behaviors").size() > 64)) {
            throw new IllegalArgumentException("model_behaviors");
        }
        if (profile.has("assetScale")) {
            // A non-numeric value makes Gson throw before the range check is reached.
            double scale = profile.get("assetScale").getAsDouble();
            if (!Double.isFinite(scale) || scale < 0.05 || scale > 16.0) {
                throw new IllegalArgumentException("model_scale");
            }
        }
    }

    /**
     * The profile-wide speed is a multiplier. For motion-driven animation it is further scaled by the
     * ratio of the horizontal speed to the observed reference speed, when that reference is usable.
     */
    public static double animationSpeed(double speed, boolean motionDrivenAnimation,
                                        double horizontalSpeed, double observedSpeed) {
        // An unusable speed falls back to 1.0, ignoring motion entirely.
        if (!Double.isFinite(speed) || speed <= 0.0) {
            return 1.0;
        }
        double multiplier = speed;
        if (motionDrivenAnimation) {
            // The ratio is floored at 0.01 so standing still slows rather than stops the
            // animation. Example: speed 2, horizontal 0.1 and observed 0.2 give 1.0.
            multiplier *= !Double.isFinite(observedSpeed) || observedSpeed <= 0.0
                    ? 1.0 : Math.max(0.01, horizontalSpeed / observedSpeed);
        }
        return Math.max(0.01, Math.min(64.0, multiplier));
    }
}
