/*
 * Journals the latest NpcWorkPolicy state of each actor to work.log, in a directory held by an
 * exclusive lock on work.lock. Three maps split the view: visible gets every accepted transition
 * at once, durable only those whose line has been forced to disk, and pending counts lines still
 * in flight per actor. prepare, settle and uncertain apply a policy transition to the visible
 * state under the monitor and hand its JSON line to the single writer thread. There append forces
 * the line, then moves the state into durable or rolls visible back, and compacts the file once it
 * grows. A failure that leaves the file's end unknown, or a failed compaction, sets failure, after
 * which every update fails; close refuses new updates and waits for the queued ones.
 */
package net.lorvifen.npc;

import com.google.gson.Gson;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.UnaryOperator;

import net.lorvifen.npc.core.NpcWorkPolicy;

/**
 * Durable, file-locked work journal of NpcWorkExecution: the last {@link NpcWorkPolicy.State} of
 * each actor, one JSON line per change. Changes are visible at once and written in order by one
 * daemon worker; a future completes when its line is forced to disk. On open, a torn last line is
 * dropped and work that was still PREPARED becomes UNCERTAIN.
 */
final class NpcWorkStore implements AutoCloseable {
    private static final Gson JSON = new Gson();
    /** The journal is rewritten from the durable states once it holds this many more lines. */
    private static final int COMPACT_LINES = 4096;

    private final Path directory;
    private final Path journal;
    /**
     * Read by state and written by update under the monitor; it may run ahead of durable while
     * lines are queued.
     */
    private final Map<UUID, NpcWorkPolicy.State> visible = new HashMap<>();
    /**
     * Changed only by the constructor and by append under the monitor after a successful force; it
     * is the source for compaction and for rollback.
     */
    private final Map<UUID, NpcWorkPolicy.State> durable = new HashMap<>();
    /**
     * Lines queued but not yet finished, per actor; an entry is removed when its count reaches
     * zero, so containsKey means a write is in flight.
     */
    private final Map<UUID, Integer> pending = new HashMap<>();
    private final ExecutorService writer;
    private final FileChannel lockChannel;
    private final FileLock lock;
    /**
     * Reassigned by compact after the rename, so appends go to the new work.log rather than the
     * replaced file.
     */
    private FileChannel channel;
    /**
     * Lines in the current journal: set to the state count by compact and raised by each
     * successful append.
     */
    private int lines;
    private int queued;
    private volatile boolean closing;
    /**
     * The first error that makes the journal unusable; the code only ever sets it, so once set
     * available stays false.
     */
    private IOException failure;

    NpcWorkStore(Path directory) throws IOException {
        this.directory = directory.toAbsolutePath().normalize();
        this.journal = this.directory.resolve("work.log");
        Files.createDirectories(this.directory);
        // The lock sits on its own file, so compact can replace work.log without giving the lock
        // up.
        lockChannel = FileChannel.open(this.directory.resolve("work.lock"), StandardOpenOption.CREATE, StandardOpenOption.WRITE);
        FileLock held;
        try {
            // tryLock returns null when another process holds the lock and throws
            // OverlappingFileLockException, a RuntimeException, when this JVM already holds it;
            // both end as work_journal_locked.
            held = lockChannel.tryLock();
        } catch (IOException | RuntimeException error) {
            lockChannel.close();
            throw error instanceof IOException io ? io : new IOException("work_journal_locked", error);
        }
        if (held == null) {
            lockChannel.close();
            throw new IOException("work_journal_locked");
        }
        lock = held;
        try {
            replay();
            // A restart cannot know whether prepared work ran, so it becomes uncertain.
            durable.replaceAll((actor, state) -> NpcWorkPolicy.quarantine(state));
            // Compacting at once persists the quarantined states, so a second restart still sees
            // them as changed, and it opens channel and sets lines to the number of actors.
            compact(durable.values());
        } catch (IOException | RuntimeException invalid) {
            // The journal is left as it was, as evidence.
            lock.release();
            lockChannel.close();
            throw invalid instanceof IOException io ? io : new IOException("work_journal_invalid", invalid);
        }
        // visible is filled only after the journal has replayed and compacted without error.
        visible.putAll(durable);
        // One daemon thread writes lines in the order they were queued and does not keep the JVM
        // alive on exit.
        writer = Executors.newSingleThreadExecutor(task -> {
            Thread thread = new Thread(task, "dnpc-work-writer");
            thread.setDaemon(true);
            return thread;
        });
    }

    private void replay() throws IOException {
        if (!Files.exists(journal)) return;
        // split drops trailing empty strings, so a journal ending in a newline has no empty last
        // row; an empty file gives one empty row, for which Gson returns null, and the
        // NullPointerException from state.intent() is ignored because it is the last row.
        List<String> rows = List.of(new String(Files.readAllBytes(journal), StandardCharsets.UTF_8).split("\n"));
        for (int i = 0; i < rows.size(); i++) {
            try {
                NpcWorkPolicy.State state = JSON.fromJson(rows.get(i), NpcWorkPolicy.State.class);
                // A later line for the same actor replaces the earlier one, so the last line per
                // actor wins.
                durable.put(state.intent().actor(), state);
            } catch (RuntimeException torn) {
                // Only the last line may be torn by a crash during its write.
                if (i < rows.size() - 1) throw new IOException("work_journal_corrupt", torn);
            }
        }
    }

    /** Rewrites the journal from the given durable states through a forced temporary file. */
    private void compact(Collection<NpcWorkPolicy.State> states) throws IOException {
        Path temp = directory.resolve("work.log.tmp");
        StringBuilder text = new StringBuilder();
        for (NpcWorkPolicy.State state : states) text.append(JSON.toJson(state)).append('\n');
        // The temporary file is truncated first, so leftovers from an earlier attempt do not
        // survive.
        try (FileChannel output = FileChannel.open(temp, StandardOpenOption.CREATE, StandardOpenOption.WRITE,
                StandardOpenOption.TRUNCATE_EXISTING)) {
            write(output, text.toString());
            output.force(true);
        }
        // The append channel is closed before the rename, and a new one is opened on the renamed
        // file afterwards.
        if (channel != null) channel.close();
        // With ATOMIC_MOVE the journal path holds either the old file or the whole new one; a
        // crash before this point leaves work.log untouched and only the temporary file stale.
        Files.move(temp, journal, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        channel = FileChannel.open(journal, StandardOpenOption.WRITE, StandardOpenOption.APPEND);
        // This count is the baseline for the next compaction threshold in append.
        lines = states.size();
    }

    private static void write(FileChannel output, String text) throws IOException {
        // FileChannel.write may write fewer bytes than asked, so it is called until the buffer is
        // empty.
        ByteBuffer bytes = ByteBuffer.wrap(text.getBytes(StandardCharsets.UTF_8));
        while (bytes.hasRemaining()) output.write(bytes);
    }

    synchronized NpcWorkPolicy.State state(UUID actor) {
        return visible.get(actor);
    }

    /** True when no write for the actor is in flight, also for an actor with no state. */
    synchronized boolean durable(UUID actor) {
        return !pending.containsKey(actor);
    }

    synchronized boolean available() {
        return !closing && failure == null;
    }

    synchronized int size() {
        return visible.size();
    }

    synchronized int queued() {
        return queued;
    }

    CompletableFuture<NpcWorkPolicy.State> prepare(UUID operation, NpcWorkPolicy.Intent intent) {
        // The transitions are NpcWorkPolicy functions of the current visible state; any
        // RuntimeException they throw becomes the failed future in update.
        return update(intent.actor(), current -> NpcWorkPolicy.prepare(current, operation, intent));
    }

    CompletableFuture<NpcWorkPolicy.State> settle(NpcWorkPolicy.State expected, NpcWorkPolicy.Phase phase,
            String after, int moved, String reason) {
        return update(expected.intent().actor(),
                current -> NpcWorkPolicy.settle(current, expected, phase, after, moved, reason));
    }

    CompletableFuture<NpcWorkPolicy.State> uncertain(NpcWorkPolicy.State expected, String reason) {
        return update(expected.intent().actor(), current -> NpcWorkPolicy.uncertain(current, expected, reason));
    }

    /**
     * Applies the policy transition to the visible state and queues its line. A refused
     * transition or an unavailable store gives a failed future and changes nothing.
     */
    private synchronized CompletableFuture<NpcWorkPolicy.State> update(UUID actor,
            UnaryOperator<NpcWorkPolicy.State> transition) {
        if (!available()) return CompletableFuture.failedFuture(new IOException("work_journal_unavailable"));
        NpcWorkPolicy.State next;
        try {
            // An actor with no state yet passes null to the transition.
            next = transition.apply(visible.get(actor));
        } catch (RuntimeException refused) {
            return CompletableFuture.failedFuture(refused);
        }
        // The state is visible before its line is written, so state(actor) already returns it
        // while durable(actor) is still false.
        visible.put(actor, next);
        pending.merge(actor, 1, Integer::sum);
        queued++;
        CompletableFuture<NpcWorkPolicy.State> done = new CompletableFuture<>();
        // Serialized under the monitor, so the line matches the state just put in visible.
        String line = JSON.toJson(next) + "\n";
        // execute runs under the same monitor as the transition, so the writer appends lines in
        // the order the transitions were applied.
        writer.execute(() -> {
            IOException error = append(actor, next, line);
            if (error == null) done.complete(next);
            else done.completeExceptionally(error);
        });
        return done;
    }

    /** Runs on the writer; a failed append is cut off again and the actor falls back to its durable state. */
    private IOException append(UUID actor, NpcWorkPolicy.State state, String line) {
        IOException error = null;
        long size = -1L;
        try {
            // Once the store has failed, appends are refused without touching the file.
            synchronized (this) { if (failure != null) throw new IOException("work_journal_unavailable", failure); }
            // The size before writing is the cut point if the write or force fails; it stays -1
            // when the failure came earlier, so nothing is truncated.
            size = channel.size();
            write(channel, line);
            channel.force(true);
        } catch (IOException failed) {
            error = failed;
            try {
                if (size >= 0L) channel.truncate(size);
            } catch (IOException truncate) {
                // The journal's end is unknown now, so nothing more may be written.
                synchronized (this) { if (failure == null) failure = truncate; }
            }
        }
        List<NpcWorkPolicy.State> snapshot = null;
        synchronized (this) {
            queued--;
            // The counts drop whether or not the append succeeded.
            if (pending.merge(actor, -1, Integer::sum) <= 0) pending.remove(actor);
            if (error == null) {
                durable.put(actor, state);
                // Example: with 10 actors, compact sets lines to 10, and the 4097th later append
                // raises it to 4107, past 10 + 4096, which triggers a rewrite.
                if (++lines > durable.size() + COMPACT_LINES) snapshot = new ArrayList<>(durable.values());
            } else if (!pending.containsKey(actor)) {
                // Rollback happens only when no later line for the actor is queued, since a queued
                // later state has already replaced visible; an actor with no durable state is
                // removed from visible.
                NpcWorkPolicy.State kept = durable.get(actor);
                if (kept == null) visible.remove(actor);
                else visible.put(actor, kept);
            }
        }
        // Compaction runs outside the monitor on the writer thread itself, so no append uses
        // channel while compact replaces it, and readers are not blocked during the rewrite.
        if (snapshot != null) {
            try {
                compact(snapshot);
            } catch (IOException failed) {
                synchronized (this) { if (failure == null) failure = failed; }
            }
        }
        return error;
    }

    /** Lets queued writes finish, then closes the journal and releases its lock. */
    @Override
    public void close() throws IOException {
        // closing makes update refuse new work, while shutdown still lets tasks already queued
        // run.
        synchronized (this) { closing = true; }
        writer.shutdown();
        try {
            // Whether the wait succeeds, times out or is interrupted, the finally closes the
            // channel and releases the lock.
            if (!writer.awaitTermination(10L, TimeUnit.SECONDS)) throw new IOException("work_journal_close_timeout");
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            throw new IOException("work_journal_close_interrupted", interrupted);
        } finally {
            try {
                channel.close();
            } finally {
                lock.release();
                lockChannel.close();
            }
        }
    }
}
