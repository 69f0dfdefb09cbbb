package net.lorvifen.npc.core;

import java.util.function.Supplier;

/** Caches the packed settings until invalidated; once exposed, every call encodes afresh. */
public final class NpcSettingsSaveSnapshot {
    private String packed;
    private boolean exposed;
    private boolean preparationFailed;

    public void invalidate() {
        packed = null;
        preparationFailed = false;
    }
    /**
     * Unlike invalidate, this also clears exposed, so caching resumes.
     */
    public void replaced() { invalidate(); exposed = false; }

    /** Marks the settings as handed out for mutation, so the packed form is no longer cached. */
    public <T> T expose(T mutable) {
        // Null is passed through without marking the settings exposed.
        if (mutable != null) {
            exposed = true;
            invalidate();
        }
        return mutable;
    }

    public boolean needsPreparation() {
        return !exposed && !preparationFailed && packed == null;
    }

    /** A failed preparation is remembered and not retried until the snapshot is invalidated. */
    public void prepare(Supplier<String> encode) {
        if (!needsPreparation()) return;
        try {
            // On failure packed stays null and needsPreparation turns false until invalidate.
            packed(encode);
        } catch (RuntimeException exception) {
            preparationFailed = true;
        }
    }

    public String packed(Supplier<String> encode) {
        // After exposure the caller may have mutated the settings, so nothing is cached.
        if (exposed) return encode.get();
        // Exceptions here reach the caller and do not set preparationFailed.
        if (packed == null) packed = encode.get();
        return packed;
    }
}
