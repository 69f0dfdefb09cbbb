// Stand-in for the game editor mod (outside code, not part of this mod): only what the mod calls.
package net.lorvifen.gameeditor.shop;

import java.util.Locale;

/** Which clock a shop's deadlines run on: game ticks, or the world's clock time. */
public enum ShopRestockClock {
    REAL_TICKS, WORLD_TICKS;

    public static ShopRestockClock parse(String mode) {
        return valueOf(mode.toUpperCase(Locale.ROOT));
    }

    public long select(long gameTime, long clockTime) {
        return this == REAL_TICKS ? gameTime : clockTime;
    }

    /** Moves a deadline onto a clock that now reads now, keeping what was left of it, at most term. */
    public static long rebaseDeadline(long deadline, long lastClock, long now, int term) {
        return now + Math.max(0L, Math.min(term, deadline - lastClock));
    }
}
