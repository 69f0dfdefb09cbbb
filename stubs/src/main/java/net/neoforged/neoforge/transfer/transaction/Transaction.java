// Stand-in for NeoForge (outside code, not part of this mod): only what the mod calls.
package net.neoforged.neoforge.transfer.transaction;

import java.util.ArrayDeque;
import java.util.Deque;

/** Changes made inside are undone, last first, when it closes without a commit. */
public final class Transaction implements AutoCloseable {
    private final Deque<Runnable> undo = new ArrayDeque<>();
    private boolean committed;

    public static Transaction openRoot() {
        return new Transaction();
    }

    public void onRollback(Runnable action) {
        undo.push(action);
    }

    public void commit() {
        committed = true;
    }

    @Override
    public void close() {
        if (!committed) undo.forEach(Runnable::run);
    }
}
