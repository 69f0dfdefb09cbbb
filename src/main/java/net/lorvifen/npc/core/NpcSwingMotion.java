package net.lorvifen.npc.core;

/** Swing animation timing. */
public final class NpcSwingMotion {
    /** Progress clamped to [0, 1] and scaled by the length (at least 1); 0 for non-finite progress. */
    public static float time(float progress, int length) {
        // For example, progress 0.5 with length 6 gives 3. A length of zero or less is treated as
        // 1.
        return Float.isFinite(progress)
            ? Math.max(0f, Math.min(1f, progress)) * Math.max(1, length) : 0f;
    }

    private NpcSwingMotion() {}
}
