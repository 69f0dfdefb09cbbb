/*
 * Keeps each actor's authority state durable in an append-only journal of sequence-numbered,
 * CRC-checked frames, and stores snapshot bodies as files named by their SHA-256 digest. The
 * constructor replays the journal into the durable map, copies it into the visible map and creates
 * one daemon worker thread. Each update is checked and published to the visible and pending maps
 * under the object monitor. The worker then writes the body, appends and forces the record, moves
 * the state into the durable map with its body reference counts, and deletes unreferenced bodies a
 * batch at a time. The journal is rewritten as a compact checkpoint once it grows, and the first
 * recorded error makes every later update and read fail.
 */
package net.lorvifen.npc;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.DirectoryIteratorException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BiFunction;
import java.util.zip.CRC32;

import net.lorvifen.npc.core.NpcActorAuthorityPolicy;
import net.lorvifen.npc.core.NpcTrainColdBodyReferences;
import net.lorvifen.npc.core.NpcTrainColdJournal;
import net.lorvifen.npc.core.NpcTrainColdProgress;
import net.lorvifen.npc.core.NpcTrainColdRuntime;
import net.lorvifen.npc.core.NpcTrainColdTransition;
import net.lorvifen.npc.core.NpcTrainExitFollowUp;
import net.lorvifen.npc.core.NpcTrainExitOperation;
import net.lorvifen.npc.core.NpcTrainExitUpgrade;

/** Durable, file-locked actor authority journal and content-addressed bodies. Writes go in order through one daemon worker. */
public final class NpcActorAuthorityStore implements AutoCloseable {
    /**
     * Bounds for one store: operations caps accepted but unfinished tasks, queuedBytes caps their
     * reserved bytes, bodyBytes caps one snapshot, compactBytes is the smallest journal size that
     * triggers compaction, and logBytes is the hard journal size cap.
     */
    public record Limits(int operations, long queuedBytes, int bodyBytes, long compactBytes, long logBytes) {
        public Limits {
            // queuedBytes must hold at least one MAX_FRAME (8192), because every update reserves
            // that much even without a body. bodyBytes must lie between 1 and 16 MiB, compactBytes
            // must be at least 256, and logBytes must lie between compactBytes and 1 GiB.
            if (operations < 1 || queuedBytes < MAX_FRAME || bodyBytes < 1 || bodyBytes > 16777216
                    || compactBytes < 256L || logBytes < compactBytes || logBytes > 1073741824L) {
                throw new IllegalArgumentException("actor_store_limits");
            }
        }

        public static Limits defaults() {
            // Defaults: 64 operations, 16 MiB of queued bytes, 4 MiB bodies, compaction from 16
            // MiB and a 64 MiB journal cap. A body read reserves a full 4 MiB, so at most four
            // reads fit the byte budget at once when nothing else is queued.
            return new Limits(64, 16777216L, 4194304, 16777216L, 67108864L);
        }
    }

    /**
     * Point-in-time counters for monitoring; failure is an empty string while no error has been
     * recorded, otherwise the exception's simple class name and message.
     */
    public record Diagnostics(int actors, int pending, long queuedBytes, long sequence, long journalBytes, boolean recoveredTail,
                              long cleanupFailures, long gcScanned, String failure) {
    }

    /**
     * Hook run just before each force of the journal or a checkpoint file; an exception thrown
     * from it ends that write before it is made durable.
     */
    interface WriteProbe {
        void beforeForce() throws IOException;
    }

    /**
     * MAGIC and FORMAT are the two ints of the 8-byte journal header. Replay accepts formats 1
     * through FORMAT, and the first append to an older journal rewrites it in the current format.
     */
    private static final int MAGIC = 1145979203;
    private static final int FORMAT = 6;
    /**
     * Largest record payload in bytes, and also the byte reservation every update makes before its
     * body length is added.
     */
    private static final int MAX_FRAME = 8192;
    private static final WriteProbe NO_PROBE = () -> {};

    private final Path directory;
    private final Path journal;
    private final Path bodies;
    private final Limits limits;
    private final WriteProbe probe;
    /**
     * visible holds the newest accepted state per actor, including one whose write has not reached
     * disk; durable holds only states whose record was forced. The two differ exactly while a
     * write is in flight.
     */
    private final Map<UUID, NpcActorAuthorityPolicy.State> visible = new HashMap<>();
    private final Map<UUID, NpcActorAuthorityPolicy.State> durable = new HashMap<>();
    /**
     * Number of durable states that reference each body digest; a digest missing from this map is
     * unreferenced and its file may be collected.
     */
    private final Map<String, Integer> bodyReferences = new HashMap<>();
    /**
     * Future of the write in flight for each actor; its presence marks the actor as busy.
     */
    private final Map<UUID, CompletableFuture<NpcActorAuthorityPolicy.State>> pending = new HashMap<>();
    /**
     * Every future the worker still has to complete, so a timed-out close can fail them all.
     */
    private final Set<CompletableFuture<?>> outstanding = new HashSet<>();
    private final ExecutorService writer;
    private FileChannel channel;
    private FileChannel lockChannel;
    private FileLock fileLock;
    /**
     * An open scan of the body directory that survives between writes, so unreferenced bodies are
     * deleted in batches; collectionRequested starts a new scan and is set only by compaction.
     */
    private DirectoryStream<Path> collection;
    private Iterator<Path> collectionIterator;
    private boolean collectionRequested;
    /**
     * Set when close times out, so whichever task ends next closes the files itself.
     */
    private volatile boolean closeWhenIdle;
    /**
     * sequence is the number of the last record written or replayed, journalBytes is the current
     * journal length, and validEnd is the end of the last complete frame; 8 is the header size.
     */
    private long sequence;
    private long journalBytes;
    private long validEnd = 8;
    private long queuedBytes;
    /**
     * Journal size right after the last compaction; the next compaction waits until the journal
     * doubles past it.
     */
    private long checkpointBytes;
    private long cleanupFailures;
    private long gcScanned;
    private volatile Thread writerThread;
    private int journalFormat = FORMAT;
    private int queuedOperations;
    private volatile boolean closing;
    private boolean recoveredTail;
    /**
     * First error recorded by any task; once set it is never cleared and the store refuses further
     * work.
     */
    private IOException failure;

    /**
     * Opens the store with default limits and a probe that does nothing.
     */
    public NpcActorAuthorityStore(Path directory) throws IOException {
        this(directory, Limits.defaults(), NO_PROBE);
    }

    NpcActorAuthorityStore(Path directory, Limits limits, WriteProbe probe) throws IOException {
        // Normalised to an absolute path so the link checks and later file operations all act on
        // the same paths.
        this.directory = directory.toAbsolutePath().normalize();
        this.journal = this.directory.resolve("authority.log");
        this.bodies = this.directory.resolve("bodies");
        this.limits = Objects.requireNonNull(limits);
        this.probe = Objects.requireNonNull(probe);
        // Refuses to start if the directory, journal, body directory or lock file is a symbolic
        // link.
        checkPaths();
        try {
            // The lock is taken here only for an existing journal; a fresh directory gets its lock
            // and files on the first write, when the worker calls ensureLock.
            if (Files.exists(journal)) {
                ensureLock();
            }
            // Fills durable, sequence, validEnd and the body reference counts from the journal, or
            // throws if the journal is corrupt.
            replay();
        } catch (IOException | RuntimeException invalid) {
            try {
                closeResources();
            } catch (IOException close) {
                invalid.addSuppressed(close);
            }
            throw invalid;
        }
        // Nothing is pending after replay, so the visible view starts out equal to what is on
        // disk.
        visible.putAll(durable);
        // One worker runs every write and read in submission order. Its queue holds
        // limits.operations() tasks, the same count reserve uses to cap queuedOperations.
        writer = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS,
                new ArrayBlockingQueue<>(limits.operations()), task -> {
                    // The runnable handed to this factory is the pool's worker loop, so this
                    // finally runs once when the worker thread ends; if close has begun, it
                    // releases the files then and keeps the first close error as the failure.
                    Thread thread = new Thread(() -> {
                        try {
                            task.run();
                        } finally {
                            if (closing) {
                                try {
                                    closeResources();
                                } catch (IOException close) {
                                    synchronized (NpcActorAuthorityStore.this) {
                                        if (failure == null) {
                                            failure = close;
                                        }
                                    }
                                }
                            }
                        }
                    }, "dnpc-actor-writer");
                    // Recorded so close can refuse to run on the worker thread and can join it
                    // afterwards.
                    writerThread = thread;
                    thread.setDaemon(true);
                    return thread;
                });
    }

    /**
     * Returns the visible state, which may not be durable yet; use durable to tell.
     */
    public synchronized NpcActorAuthorityPolicy.State state(UUID actor) {
        return visible.get(actor);
    }

    public synchronized List<NpcActorAuthorityPolicy.State> states() {
        return List.copyOf(visible.values());
    }

    /**
     * True when no write for the actor is in flight, which includes actors the store has never
     * seen.
     */
    public synchronized boolean durable(UUID actor) {
        return !pending.containsKey(actor);
    }

    /**
     * An actor with a write in flight always gets PENDING; otherwise the policy decides from the
     * visible state and the caller's epoch.
     */
    public synchronized NpcActorAuthorityPolicy.Admission admission(UUID actor, long epoch) {
        return pending.containsKey(actor)
                ? NpcActorAuthorityPolicy.Admission.PENDING
                : NpcActorAuthorityPolicy.admission(visible.get(actor), actor, epoch);
    }

    /**
     * An actor with no state may register as long as no write is in flight; a known actor must
     * also pass the admission check.
     */
    public synchronized boolean canRegisterNative(UUID actor, long epoch) {
        return !pending.containsKey(actor)
                && (visible.get(actor) == null || NpcActorAuthorityPolicy.allowed(admission(actor, epoch)));
    }

    /**
     * True for an unknown idle actor, or for an idle one whose state is stable, owned by the world
     * entity, and whose execution carries no pending transport.
     */
    public synchronized boolean worldAvailable(UUID actor) {
        NpcActorAuthorityPolicy.State state = visible.get(actor);
        return !pending.containsKey(actor) && (state == null
                || state.phase() == NpcActorAuthorityPolicy.Phase.STABLE
                && state.token().owner() == NpcActorAuthorityPolicy.Owner.WORLD_ENTITY
                && !NpcActorAuthorityPolicy.pendingTransport(state.execution()));
    }

    /**
     * False once close has begun or any task has recorded a failure.
     */
    public synchronized boolean available() {
        return !closing && failure == null;
    }

    /**
     * The pending figure is queuedOperations, which counts body reads as well as writes.
     */
    public synchronized Diagnostics diagnostics() {
        return new Diagnostics(visible.size(), queuedOperations, queuedBytes, sequence, journalBytes, recoveredTail,
                cleanupFailures, gcScanned, failure == null ? "" : failure.getClass().getSimpleName() + ": " + failure.getMessage());
    }

    /** Reserves capacity, then accepts the transition or a byte-for-byte idempotent replay. Completion means durable. */
    public CompletableFuture<NpcActorAuthorityPolicy.State> prepare(
            NpcActorAuthorityPolicy.Token expected,
            NpcActorAuthorityPolicy.Owner target,
            UUID operation,
            byte[] snapshot,
            long revision,
            NpcActorAuthorityPolicy.Location location
    ) {
        // The snapshot is required; update clones it and hands its SHA-256 digest to the policy as
        // the new body digest.
        Objects.requireNonNull(snapshot, "snapshot");
        return update(expected.actor(), snapshot, (current, digest) ->
                NpcActorAuthorityPolicy.prepare(current, expected, target, operation, digest, revision, location, false));
    }

    public CompletableFuture<NpcActorAuthorityPolicy.State> prepare(
            NpcActorAuthorityPolicy.Token expected,
            NpcActorAuthorityPolicy.Owner target,
            UUID operation,
            byte[] snapshot,
            long revision,
            NpcActorAuthorityPolicy.Location location,
            String execution
    ) {
        // Same as the other prepare but passes an execution string to the policy.
        Objects.requireNonNull(snapshot, "snapshot");
        return update(expected.actor(), snapshot, (current, digest) ->
                NpcActorAuthorityPolicy.prepare(current, expected, target, operation, digest, revision, location, false,
                        execution));
    }

    public CompletableFuture<NpcActorAuthorityPolicy.State> checkpoint(
            NpcActorAuthorityPolicy.State expected,
            byte[] snapshot,
            long revision,
            NpcActorAuthorityPolicy.Location location,
            String execution
    ) {
        // The operation id is drawn once per call, outside the transition, so the id the policy
        // receives is fixed when the transition runs. A null snapshot keeps the current body
        // digest instead of writing a new body.
        UUID operation = UUID.randomUUID();
        return update(expected.token().actor(), snapshot, (current, digest) ->
                NpcActorAuthorityPolicy.checkpoint(current, expected, snapshot == null ? current.bodyDigest() : digest,
                        revision, location, execution, operation));
    }

    /** Adds only richer exit priority. The supplied state must already be durable, so existing CAS rules prevent loss. */
    CompletableFuture<NpcActorAuthorityPolicy.State> annotateTrainExit(
            NpcActorAuthorityPolicy.State expected,
            NpcTrainExitUpgrade priority
    ) {
        // Runs without the priority-metadata flag, so it is refused while any write for the actor
        // is in flight and applies only against an exact match of the current state.
        Objects.requireNonNull(expected, "expected");
        Objects.requireNonNull(priority, "priority");
        return update(expected.token().actor(), null, (current, ignored) -> {
            if (!expected.equals(current)) {
                throw new IllegalStateException("actor_conflict");
            }
            return priority.annotation(current);
        });
    }

    /** Persists a follow-up checkpoint; a proposal that is already current is accepted as a replay. */
    CompletableFuture<NpcActorAuthorityPolicy.State> checkpointTrainFollowUp(
            NpcActorAuthorityPolicy.State expected,
            NpcTrainExitFollowUp value,
            byte[] snapshot
    ) {
        // All three arguments are required; the snapshot becomes the new body and its digest goes
        // into the proposal.
        Objects.requireNonNull(expected);
        Objects.requireNonNull(value);
        Objects.requireNonNull(snapshot);
        return update(expected.token().actor(), snapshot, (current, digest) -> {
            NpcActorAuthorityPolicy.State proposal = value.checkpoint(expected, digest);
            // When current already equals the proposal, update sees an unchanged state and
            // completes without appending a record, which makes a resent follow-up harmless.
            if (!expected.equals(current) && !proposal.equals(current)) {
                throw new IllegalStateException("actor_conflict");
            }
            return proposal;
        });
    }

    CompletableFuture<NpcActorAuthorityPolicy.State> annotateTrainExitOperation(
            NpcActorAuthorityPolicy.State expected,
            NpcTrainExitOperation value
    ) {
        // Needs an exact match with the current state and is refused while a write for the actor
        // is in flight; no body is written.
        return update(expected.token().actor(), null, (current, ignored) -> {
            if (!expected.equals(current)) {
                throw new IllegalStateException("actor_conflict");
            }
            return value.annotation(current);
        });
    }

    /** Records a new exit request annotation only if it ranks higher than the current one. */
    CompletableFuture<NpcActorAuthorityPolicy.State> requestTrainExitPriority(
            NpcActorAuthorityPolicy.State expected,
            NpcTrainExitOperation value
    ) {
        // Passes the priority-metadata flag, so this request may queue behind an in-flight write
        // for the same actor; the worker then checks that the state it was built on became durable
        // before writing.
        return update(expected.token().actor(), null, (current, ignored) -> {
            if (!expected.equals(current)) {
                throw new IllegalStateException("actor_conflict");
            }
            NpcActorAuthorityPolicy.State next = value.annotation(current);
            // An unchanged annotation passes here and becomes a no-op in update; a changed one
            // must rank above the current request.
            if (!next.equals(current) && !NpcTrainExitOperation.higherRequestAnnotation(current, next)) {
                throw new IllegalStateException("actor_priority_not_higher");
            }
            return next;
        }, true);
    }

    /** Closes an exit veto; the annotation must have no effect on the actor. */
    CompletableFuture<NpcActorAuthorityPolicy.State> closeTrainExitVeto(
            NpcActorAuthorityPolicy.State expected,
            NpcTrainExitOperation value
    ) {
        // Also metadata only and allowed to queue behind an in-flight write; the annotation is
        // accepted only if the policy judges it to have no effect on the actor.
        return update(expected.token().actor(), null, (current, ignored) -> {
            if (!expected.equals(current)) {
                throw new IllegalStateException("actor_conflict");
            }
            NpcActorAuthorityPolicy.State next = value.annotation(current);
            if (!NpcTrainExitOperation.noEffectAnnotation(current, next)) {
                throw new IllegalStateException("actor_exit_veto_invalid");
            }
            return next;
        }, true);
    }

    /** Reopens a completed exit operation as a completion bridge for a newer request. */
    CompletableFuture<NpcActorAuthorityPolicy.State> requestAfterTrainExitCompletion(
            NpcActorAuthorityPolicy.State expected,
            NpcActorAuthorityPolicy.State previousApplied,
            NpcTrainExitOperation value
    ) {
        return update(expected.token().actor(), null, (current, ignored) -> {
            if (!expected.equals(current)) {
                throw new IllegalStateException("actor_conflict");
            }
            // The reopening is recomputed from the previously applied state, and the caller's
            // value must equal that result exactly before the completion bridge is applied.
            NpcTrainExitOperation prior = NpcTrainExitOperation.decode(previousApplied.execution());
            if (!prior.reopenCompleted(previousApplied, expected, value.latest().id(), value.latest().reason())
                    .equals(value)) {
                throw new IllegalStateException("actor_priority_completion_bridge");
            }
            return value.completionBridge(current);
        }, true);
    }

    /** Checkpoints the body captured after an exit operation together with its clean digest. */
    CompletableFuture<NpcActorAuthorityPolicy.State> checkpointTrainExitAfter(
            NpcActorAuthorityPolicy.State expected,
            NpcTrainExitOperation value,
            byte[] snapshot,
            String cleanDigest
    ) {
        // The captured body is required; its digest and the caller's clean digest both go into the
        // checkpoint.
        Objects.requireNonNull(snapshot);
        return update(expected.token().actor(), snapshot, (current, digest) -> {
            if (!expected.equals(current)) {
                throw new IllegalStateException("actor_conflict");
            }
            return value.afterCheckpoint(current, digest, cleanDigest);
        });
    }

    CompletableFuture<NpcActorAuthorityPolicy.State> completeTrainExitOperation(
            NpcActorAuthorityPolicy.State expected,
            NpcTrainExitOperation value,
            UUID operation,
            byte[] cleanSnapshot
    ) {
        // The clean snapshot becomes the stored body, and its digest is recorded with the
        // completed operation.
        Objects.requireNonNull(cleanSnapshot);
        return update(expected.token().actor(), cleanSnapshot, (current, digest) -> {
            if (!expected.equals(current)) {
                throw new IllegalStateException("actor_conflict");
            }
            return value.completed(current, operation, digest);
        });
    }

    CompletableFuture<NpcActorAuthorityPolicy.State> prepareTrainCold(
            NpcActorAuthorityPolicy.State expected,
            NpcTrainColdTransition value,
            byte[] snapshot,
            NpcActorAuthorityPolicy.Location at
    ) {
        Objects.requireNonNull(snapshot);
        // The actor comes from the transition's source token, and NpcTrainColdJournal decides
        // whether the prepare is valid against the expected and current states.
        return updateCold(value.sourceToken().actor(), snapshot, (current, digest) -> NpcTrainColdJournal
                .prepare(current, expected, value, digest, at));
    }

    CompletableFuture<NpcActorAuthorityPolicy.State> commitTrainCold(NpcActorAuthorityPolicy.State prepared) {
        // Commit writes no body; the journal helper checks that current still matches the prepared
        // state.
        return updateCold(prepared.token().actor(), null, (current, digest) -> NpcTrainColdJournal.commit(current, prepared));
    }

    CompletableFuture<NpcActorAuthorityPolicy.State> abortTrainCold(
            NpcActorAuthorityPolicy.State prepared,
            NpcTrainColdTransition value,
            byte[] snapshot,
            NpcActorAuthorityPolicy.Location at
    ) {
        Objects.requireNonNull(snapshot);
        return updateCold(prepared.token().actor(), snapshot, (current, digest) -> NpcTrainColdJournal
                .abort(current, prepared, value, digest, at));
    }

    CompletableFuture<NpcActorAuthorityPolicy.State> finishTrainColdCapture(
            NpcActorAuthorityPolicy.State expected,
            UUID operation
    ) {
        return updateCold(expected.token().actor(), null, (current, digest) -> NpcTrainColdJournal
                .finishCapture(current, expected, operation));
    }

    CompletableFuture<NpcActorAuthorityPolicy.State> finishTrainColdVirtualAbort(
            NpcActorAuthorityPolicy.State expected,
            NpcActorAuthorityPolicy.State prepared,
            UUID operation
    ) {
        return updateCold(expected.token().actor(), null, (current, digest) -> NpcTrainColdJournal
                .finishVirtualAbort(current, expected, prepared, operation));
    }

    CompletableFuture<NpcActorAuthorityPolicy.State> finishTrainColdWorld(
            NpcActorAuthorityPolicy.State expected,
            NpcActorAuthorityPolicy.State prepared,
            byte[] snapshot,
            long revision,
            NpcActorAuthorityPolicy.Location at,
            UUID operation
    ) {
        Objects.requireNonNull(snapshot);
        return updateCold(expected.token().actor(), snapshot, (current, digest) -> NpcTrainColdJournal
                .finishWorld(current, expected, prepared, digest, revision, at, operation));
    }

    CompletableFuture<NpcActorAuthorityPolicy.State> checkpointTrainColdIntent(
            NpcActorAuthorityPolicy.State expected,
            NpcTrainColdRuntime value,
            UUID operation
    ) {
        return updateCold(expected.token().actor(), null, (current, digest) -> NpcTrainColdJournal
                .checkpointIntent(current, expected, value, operation));
    }

    CompletableFuture<NpcActorAuthorityPolicy.State> finishTrainColdVirtualAbortRoot(
            NpcActorAuthorityPolicy.State expected,
            UUID operation
    ) {
        return updateCold(expected.token().actor(), null, (current, digest) -> NpcTrainColdJournal
                .finishVirtualAbortRoot(current, expected, operation));
    }

    CompletableFuture<NpcActorAuthorityPolicy.State> checkpointTrainColdProgress(
            NpcActorAuthorityPolicy.State expected,
            NpcTrainColdProgress.Step step,
            UUID operation
    ) {
        return updateCold(expected.token().actor(), null, (current, digest) -> NpcTrainColdJournal
                .checkpointProgress(current, expected, step, operation));
    }

    CompletableFuture<NpcActorAuthorityPolicy.State> checkpointTrainColdPermission(
            NpcActorAuthorityPolicy.State expected,
            NpcTrainColdRuntime value,
            UUID operation
    ) {
        return updateCold(expected.token().actor(), null, (current, digest) -> NpcTrainColdJournal
                .checkpointPermission(current, expected, value, operation));
    }

    /**
     * The only route that sets coldTransition, which update requires before any state with a
     * cold-journal execution may be created or replaced.
     */
    private CompletableFuture<NpcActorAuthorityPolicy.State> updateCold(
            UUID actor,
            byte[] snapshot,
            BiFunction<NpcActorAuthorityPolicy.State, String, NpcActorAuthorityPolicy.State> transition
    ) {
        return update(actor, snapshot, transition, false, true);
    }

    /** Prepares restoring a deleted actor as a world entity; the deleted state must still be current. */
    public CompletableFuture<NpcActorAuthorityPolicy.State> prepareRestore(
            NpcActorAuthorityPolicy.State deleted,
            UUID operation,
            byte[] snapshot,
            long revision,
            NpcActorAuthorityPolicy.Location location
    ) {
        Objects.requireNonNull(deleted, "deleted");
        Objects.requireNonNull(snapshot, "snapshot");
        // Passes the deleted state's own token as the expected token, and true where the plain
        // prepare passes false.
        return update(deleted.token().actor(), snapshot, (current, digest) -> {
            if (!deleted.equals(current)) {
                throw new IllegalStateException("actor_conflict");
            }
            return NpcActorAuthorityPolicy.prepare(current, deleted.token(), NpcActorAuthorityPolicy.Owner.WORLD_ENTITY,
                    operation, digest, revision, location, true);
        });
    }

    public CompletableFuture<NpcActorAuthorityPolicy.State> commit(NpcActorAuthorityPolicy.State prepared) {
        // Metadata only: no body is written and the body digest stays whatever the policy returns.
        return update(prepared.token().actor(), null, (current, ignored) -> NpcActorAuthorityPolicy.commit(current, prepared));
    }

    public CompletableFuture<NpcActorAuthorityPolicy.State> abort(NpcActorAuthorityPolicy.State prepared) {
        return update(prepared.token().actor(), null, (current, ignored) -> NpcActorAuthorityPolicy.abort(current, prepared));
    }

    public CompletableFuture<NpcActorAuthorityPolicy.State> abort(
            NpcActorAuthorityPolicy.State prepared,
            byte[] currentSnapshot,
            long revision,
            NpcActorAuthorityPolicy.Location location
    ) {
        Objects.requireNonNull(currentSnapshot, "currentSnapshot");
        // Aborts while recording a fresh snapshot of the actor as the new body, with its revision
        // and location.
        return update(prepared.token().actor(), currentSnapshot, (current, digest) ->
                NpcActorAuthorityPolicy.abort(current, prepared, digest, revision, location));
    }

    public CompletableFuture<NpcActorAuthorityPolicy.State> abort(
            NpcActorAuthorityPolicy.State prepared,
            byte[] currentSnapshot,
            long revision,
            NpcActorAuthorityPolicy.Location location,
            String execution
    ) {
        Objects.requireNonNull(currentSnapshot, "currentSnapshot");
        return update(prepared.token().actor(), currentSnapshot, (current, digest) ->
                NpcActorAuthorityPolicy.abort(current, prepared, digest, revision, location, execution));
    }

    public CompletableFuture<NpcActorAuthorityPolicy.State> retire(
            NpcActorAuthorityPolicy.Token expected,
            UUID operation,
            byte[] snapshot,
            long revision,
            NpcActorAuthorityPolicy.Location location
    ) {
        // A null snapshot keeps the current body digest, or an empty digest when the actor has no
        // state yet.
        return update(expected.actor(), snapshot, (current, digest) -> NpcActorAuthorityPolicy.retire(
                current, expected, operation, snapshot == null ? current == null ? "" : current.bodyDigest() : digest,
                revision, location));
    }

    private CompletableFuture<NpcActorAuthorityPolicy.State> update(
            UUID actor,
            byte[] snapshot,
            BiFunction<NpcActorAuthorityPolicy.State, String, NpcActorAuthorityPolicy.State> transition
    ) {
        // Plain updates are neither priority metadata nor cold transitions.
        return update(actor, snapshot, transition, false);
    }

    private CompletableFuture<NpcActorAuthorityPolicy.State> update(
            UUID actor,
            byte[] snapshot,
            BiFunction<NpcActorAuthorityPolicy.State, String, NpcActorAuthorityPolicy.State> transition,
            boolean priorityMetadata
    ) {
        return update(actor, snapshot, transition, priorityMetadata, false);
    }

    /**
     * Checks, reserves and publishes a transition under the monitor, then hands the disk work to
     * the worker. The returned future completes only after the record is forced, or fails with the
     * store's error.
     */
    private synchronized CompletableFuture<NpcActorAuthorityPolicy.State> update(
            UUID actor,
            byte[] snapshot,
            BiFunction<NpcActorAuthorityPolicy.State, String, NpcActorAuthorityPolicy.State> transition,
            boolean priorityMetadata,
            boolean coldTransition
    ) {
        // Returns the recorded failure when there is one, so callers see the cause and not just
        // that the store is closed.
        if (!available()) {
            return failed(failure == null ? new IOException("actor_store_closed") : failure);
        }
        // predecessor is the not-yet-durable state of an actor that has a write in flight; it
        // stays null for an idle actor.
        NpcActorAuthorityPolicy.State predecessor = pending.containsKey(actor) ? visible.get(actor) : null;
        // Only priority metadata may chain behind an in-flight write; anything else for a busy
        // actor is refused.
        if (predecessor != null && !priorityMetadata) {
            return failed(new IllegalStateException("actor_busy"));
        }
        // Chained metadata may not carry a body, so the predecessor's write and this one never
        // race over body files.
        if (priorityMetadata && snapshot != null) {
            return failed(new IllegalArgumentException("actor_priority_metadata_only"));
        }
        // With the default 4 MiB limit, a 0-byte or a 4194305-byte snapshot is refused before
        // anything is reserved.
        if (snapshot != null && (snapshot.length == 0 || snapshot.length > limits.bodyBytes())) {
            return failed(new IOException("actor_body_size"));
        }
        // Every update reserves one frame plus its body; a 1000-byte snapshot reserves 8192 + 1000
        // = 9192 bytes.
        long bytes = MAX_FRAME + (snapshot == null ? 0 : snapshot.length);
        if (!reserve(bytes)) return failed(new IOException("actor_writer_capacity"));
        byte[] owned;
        NpcActorAuthorityPolicy.State next;
        try {
            // The worker writes this copy later, so changes the caller makes to its array
            // afterwards cannot reach disk or make the file disagree with the digest.
            owned = snapshot == null ? null : snapshot.clone();
            // The transition sees the visible state, which may itself still be pending, and an
            // empty digest when there is no snapshot.
            next = transition.apply(visible.get(actor), owned == null ? "" : digest(owned));
            // A transition may not move the state to another actor, since it is filed under this
            // actor's key.
            if (!next.token().actor().equals(actor)) throw new IllegalArgumentException("actor_identity");
            // Non-cold callers may neither produce a cold-journal execution nor replace a state
            // that already has one.
            if (!coldTransition && (NpcTrainColdJournal.execution(next.execution())
                    || visible.get(actor) != null && NpcTrainColdJournal.execution(visible.get(actor).execution()))) {
                throw new IllegalStateException("actor_cold_requires_typed_transition");
            }
            if (!NpcTrainColdJournal.validTransition(visible.get(actor), next)) {
                throw new IllegalStateException("actor_cold_transition_invalid");
            }
            // An unchanged state needs no record: the reservation is returned, and the caller gets
            // either a completed future or one that follows the write already in flight.
            if (next.equals(visible.get(actor))) {
                release(bytes);
                CompletableFuture<NpcActorAuthorityPolicy.State> inFlight = pending.get(actor);
                return inFlight == null ? CompletableFuture.completedFuture(next)
                        : inFlight.thenApply(value -> value);
            }
            // Chained metadata must be a higher-ranked request, a valid completion bridge or an
            // annotation with no effect; anything else is refused.
            if (priorityMetadata && !NpcTrainExitOperation.higherRequestAnnotation(visible.get(actor), next)
                    && !NpcTrainExitOperation.validCompletionBridge(visible.get(actor), next)
                    && !NpcTrainExitOperation.noEffectAnnotation(visible.get(actor), next)) {
                throw new IllegalStateException("actor_priority_not_higher");
            }
        } catch (RuntimeException invalid) {
            release(bytes);
            return failed(invalid);
        }
        CompletableFuture<NpcActorAuthorityPolicy.State> result = new CompletableFuture<>();
        // The new state is visible at once and the actor is marked busy, so reads and further
        // updates see it before it is durable.
        visible.put(actor, next);
        pending.put(actor, result);
        outstanding.add(result);
        // Worker part, run in submission order after all earlier tasks.
        writer.execute(() -> {
            IOException error = null;
            try {
                synchronized (this) {
                    // Once any task has failed, every later write fails too, chained to the first
                    // cause.
                    if (failure != null) throw new IOException("actor_writer_failed", failure);
                    // Chained metadata was built on predecessor; if that state did not become
                    // durable, this write fails and, through the catch below, fails the store.
                    if (predecessor != null && !predecessor.equals(durable.get(actor))) {
                        throw new IOException("actor_priority_dependency");
                    }
                }
                // Creates the directory and takes the lock on the first write to a fresh store.
                ensureLock();
                // The body is written before its record, because replay refuses a journal whose
                // states reference a missing body.
                if (owned != null) writeBody(next.bodyDigest(), owned);
                append(next);
                // Only after the force does the state count as durable and take its body
                // references.
                acceptDurable(next);
                // Cleanup problems are only counted and never fail the write.
                collectBodiesSafely();
                synchronized (this) {
                    // Removes the entry only if it is still this future, since a chained metadata
                    // write may have replaced it.
                    pending.remove(actor, result);
                }
            } catch (IOException | RuntimeException invalid) {
                // Non-I/O errors are wrapped so the stored failure is always an IOException; the
                // state stays in the visible map.
                error = invalid instanceof IOException io ? io : new IOException("actor_writer_failed", invalid);
                synchronized (this) {
                    if (failure == null) failure = error;
                }
            } finally {
                // The reservation is returned whether the write succeeded or not.
                synchronized (this) {
                    release(bytes);
                    outstanding.remove(result);
                }
                // After a timed-out close, the task that was running closes the files once it
                // ends.
                if (closeWhenIdle) {
                    try {
                        closeResources();
                    } catch (IOException close) {
                        synchronized (this) {
                            if (failure == null) failure = close;
                        }
                    }
                }
            }
            // The future is completed outside the monitor and after the reservation is released.
            if (error == null) result.complete(next);
            else result.completeExceptionally(error);
        });
        return result;
    }

    /**
     * Reads the state's main body.
     */
    public synchronized CompletableFuture<byte[]> readBody(NpcActorAuthorityPolicy.State expected) {
        return readBodyDigest(expected, expected.bodyDigest());
    }

    /** Reads a body referenced by the state, under the same checks as the root body. */
    synchronized CompletableFuture<byte[]> readReferencedBody(
            NpcActorAuthorityPolicy.State expected,
            String digest
    ) {
        // Only digests that NpcTrainColdBodyReferences reports for the state may be read; a null
        // state is refused too.
        if (expected == null || !NpcTrainColdBodyReferences.of(expected).contains(digest)) {
            return failed(new IllegalArgumentException("actor_body_reference"));
        }
        return readBodyDigest(expected, digest);
    }

    private synchronized CompletableFuture<byte[]> readBodyDigest(NpcActorAuthorityPolicy.State expected, String digest) {
        UUID actor = expected.token().actor();
        // The caller must hold the exact current state and the actor must be idle, so the body
        // read matches a durable record.
        if (!available() || pending.containsKey(actor) || !expected.equals(visible.get(actor))) {
            return failed(new IllegalStateException("actor_body_unavailable"));
        }
        if (digest == null || digest.isEmpty()) {
            return failed(new IOException("actor_body_missing"));
        }
        // The body size is unknown until the file is read, so a read reserves the full body limit.
        long reserved = limits.bodyBytes();
        if (!reserve(reserved)) return failed(new IOException("actor_writer_capacity"));
        CompletableFuture<byte[]> result = new CompletableFuture<>();
        outstanding.add(result);
        writer.execute(() -> {
            byte[] payload = null;
            Throwable error = null;
            try {
                synchronized (this) {
                    // Checked again on the worker, because another write may have been accepted
                    // between submission and this run.
                    if (!expected.equals(visible.get(actor)) || pending.containsKey(actor)) {
                        throw new IOException("actor_conflict");
                    }
                }
                // loadBody checks the name, the size and the SHA-256 digest before returning the
                // bytes.
                payload = loadBody(digest);
            } catch (IOException | RuntimeException invalid) {
                error = invalid;
            } finally {
                synchronized (this) {
                    release(reserved);
                    outstanding.remove(result);
                }
                if (closeWhenIdle) {
                    try {
                        closeResources();
                    } catch (IOException close) {
                        synchronized (this) {
                            if (failure == null) failure = close;
                        }
                    }
                }
            }
            if (error == null) result.complete(payload);
            else result.completeExceptionally(error);
        });
        return result;
    }

    /**
     * Written as a subtraction so a large request cannot overflow: with a 16777216 limit and
     * 16769024 queued, a request of 8193 exceeds the 8192 left and is refused.
     */
    private boolean reserve(long bytes) {
        if (queuedOperations >= limits.operations() || bytes > limits.queuedBytes() - queuedBytes) return false;
        queuedOperations++;
        queuedBytes += bytes;
        return true;
    }

    /**
     * Callers must pass back exactly what they reserved.
     */
    private void release(long bytes) {
        queuedOperations--;
        queuedBytes -= bytes;
    }

    private static <T> CompletableFuture<T> failed(Throwable error) {
        return CompletableFuture.failedFuture(error);
    }

    /**
     * Covers the store's own paths only; each body file is checked separately in bodyPath.
     */
    private void checkPaths() throws IOException {
        if (Files.isSymbolicLink(directory) || Files.isSymbolicLink(journal) || Files.isSymbolicLink(bodies)
                || Files.isSymbolicLink(directory.resolve("authority.lock"))) {
            throw new IOException("actor_store_link");
        }
    }

    /**
     * Does nothing once the lock is held. tryLock does not wait: a null result means another
     * process holds the lock, and an OverlappingFileLockException means this JVM already holds it
     * through another channel.
     */
    private void ensureLock() throws IOException {
        if (fileLock != null) return;
        checkPaths();
        Files.createDirectories(directory);
        lockChannel = FileChannel.open(directory.resolve("authority.lock"),
                StandardOpenOption.CREATE, StandardOpenOption.WRITE);
        try {
            fileLock = lockChannel.tryLock();
            if (fileLock == null) throw new IOException("actor_store_locked");
        } catch (IOException | OverlappingFileLockException invalid) {
            // The channel is closed and cleared on failure so a later call can try again.
            lockChannel.close();
            lockChannel = null;
            throw invalid instanceof IOException io ? io : new IOException("actor_store_locked", invalid);
        }
    }

    private Path bodyPath(String hash) throws IOException {
        // Only 64 lowercase hex characters are accepted, the form digest produces, so a name
        // cannot leave the body directory.
        if (hash == null || !hash.matches("[0-9a-f]{64}")) throw new IOException("actor_body_id");
        Path target = bodies.resolve(hash + ".bin");
        if (Files.isSymbolicLink(target)) throw new IOException("actor_body_link");
        return target;
    }

    private byte[] loadBody(String hash) throws IOException {
        Path target = bodyPath(hash);
        // The size is checked before the read so an oversized or empty file is refused without
        // loading it.
        long size = Files.size(target);
        if (size <= 0 || size > limits.bodyBytes()) throw new IOException("actor_body_size");
        byte[] bytes = Files.readAllBytes(target);
        if (!digest(bytes).equals(hash)) throw new IOException("actor_body_checksum");
        return bytes;
    }

    /**
     * Bodies are content addressed, so an existing file is reused, but only if its bytes match; a
     * differing or corrupt file fails the write.
     */
    private void writeBody(String hash, byte[] bytes) throws IOException {
        checkPaths();
        Files.createDirectories(bodies);
        Path target = bodyPath(hash);
        if (Files.exists(target)) {
            if (!Arrays.equals(loadBody(hash), bytes)) throw new IOException("actor_body_collision");
            return;
        }
        // The temporary file lives in the body directory so the atomic move stays on one file
        // system, and it is forced before the rename. After a successful move the delete in
        // finally finds nothing.
        Path temp = Files.createTempFile(bodies, "pending-", ".tmp");
        try {
            try (FileChannel output = FileChannel.open(temp, StandardOpenOption.WRITE)) {
                writeFully(output, ByteBuffer.wrap(bytes));
                output.force(true);
            }
            Files.move(temp, target, StandardCopyOption.ATOMIC_MOVE);
        } finally {
            Files.deleteIfExists(temp);
        }
    }

    /**
     * Lowercase hex SHA-256, 64 characters long; every Java platform is required to provide
     * SHA-256.
     */
    private static String digest(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (NoSuchAlgorithmException impossible) {
            throw new AssertionError(impossible);
        }
    }

    /**
     * Opens the journal for appending once and keeps it open until compaction or close.
     */
    private void openChannel() throws IOException {
        if (channel != null) return;
        ensureLock();
        checkPaths();
        Files.createDirectories(directory);
        // If replay stopped at an incomplete final frame, a copy of the whole journal is kept
        // under a random name before the tail is cut off.
        if (recoveredTail && Files.exists(journal)) {
            Files.copy(journal, directory.resolve("authority-torn-" + UUID.randomUUID() + ".log"));
        }
        channel = FileChannel.open(journal, StandardOpenOption.CREATE,
                StandardOpenOption.READ, StandardOpenOption.WRITE);
        // A new or empty journal gets its 8-byte header first.
        if (channel.size() == 0) {
            writeFully(channel, ByteBuffer.allocate(8).putInt(MAGIC).putInt(FORMAT).flip());
            channel.force(true);
            validEnd = 8;
        }
        // Drops any bytes after the last complete frame, so new records follow it directly.
        if (channel.size() != validEnd) {
            channel.truncate(validEnd);
            channel.force(true);
        }
        channel.position(validEnd);
        journalBytes = validEnd;
    }

    /**
     * Appends one record and forces it; the journal size is checked before writing, and compaction
     * may run before or after.
     */
    private void append(NpcActorAuthorityPolicy.State next) throws IOException {
        openChannel();
        // Older formats are rewritten first, so a journal never mixes record layouts.
        if (journalFormat < FORMAT) compact();
        // The size check encodes with the next sequence without consuming it; the encoded length
        // does not depend on the sequence value, so the estimate matches the record written below.
        if (journalBytes + encode(Math.incrementExact(sequence), next).length + 8L > limits.logBytes()) {
            compact();
        }
        byte[] bytes = encode(sequence = Math.incrementExact(sequence), next);
        // Limits the payload to MAX_FRAME bytes, the most replay accepts.
        if (bytes.length > MAX_FRAME) throw new IOException("actor_record_size");
        // If the record still does not fit after compaction, the write fails and the failure is
        // kept.
        if (journalBytes + bytes.length + 8L > limits.logBytes()) {
            throw new IOException("actor_log_capacity");
        }
        writeFrame(channel, bytes);
        probe.beforeForce();
        channel.force(true);
        // validEnd follows the forced end, so a later truncate never cuts a record that was
        // written.
        journalBytes = channel.position();
        validEnd = journalBytes;
        // Compacts at max(compactBytes, 2 × checkpointBytes): with the defaults, a checkpoint of
        // 20 MiB delays the next one until 40 MiB. The new state is marked durable first so the
        // checkpoint contains it; the caller's second acceptDurable then changes nothing.
        if (journalBytes >= Math.max(limits.compactBytes(), checkpointBytes * 2)) {
            acceptDurable(next);
            compact();
        }
    }

    /**
     * Rewrites the journal as a header plus one record per durable state, in UUID order, with
     * sequence numbers continuing from the current one. From sequence 40 with three actors it
     * writes 41, 42 and 43, and sequence ends at 43.
     */
    private void compact() throws IOException {
        Path temp = Files.createTempFile(directory, "checkpoint-", ".tmp");
        long nextSequence = sequence;
        try {
            try (FileChannel output = FileChannel.open(temp, StandardOpenOption.WRITE)) {
                writeFully(output, ByteBuffer.allocate(8).putInt(MAGIC).putInt(FORMAT).flip());
                for (NpcActorAuthorityPolicy.State state : new TreeMap<>(durable).values()) {
                    writeFrame(output, encode(++nextSequence, state));
                }
                // The checkpoint itself must fit under the journal cap, or the old journal is
                // kept.
                if (output.position() > limits.logBytes()) throw new IOException("actor_log_capacity");
                probe.beforeForce();
                output.force(true);
            }
            // The append channel is closed before the rename and reopened on the new file by
            // openChannel.
            channel.close();
            channel = null;
            Files.move(temp, journal, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            journalFormat = FORMAT;
            sequence = nextSequence;
            validEnd = Files.size(journal);
            journalBytes = validEnd;
            checkpointBytes = validEnd;
            recoveredTail = false;
            openChannel();
            // Compaction may have dropped the last reference to some bodies, so a body scan is
            // requested.
            collectionRequested = true;
        } finally {
            Files.deleteIfExists(temp);
        }
    }

    /**
     * Moves the actor's state into the durable map and adjusts body reference counts by set
     * difference. With previous references {a, b} and next {b, c}, a loses one, c gains one and b
     * is unchanged; a count that falls to zero is removed.
     */
    private void acceptDurable(NpcActorAuthorityPolicy.State next) {
        NpcActorAuthorityPolicy.State previous = durable.put(next.token().actor(), next);
        Set<String> before = NpcTrainColdBodyReferences.of(previous);
        Set<String> after = NpcTrainColdBodyReferences.of(next);
        for (String hash : before) {
            if (!after.contains(hash)) bodyReferences.computeIfPresent(hash,
                    (ignored, count) -> count == 1 ? null : count - 1);
        }
        for (String hash : after) {
            if (!before.contains(hash)) bodyReferences.merge(hash, 1, Integer::sum);
        }
    }

    /**
     * Scan errors only raise cleanupFailures and end the current scan; a new scan waits until the
     * next compaction requests one.
     */
    private void collectBodiesSafely() {
        try {
            collectBodies();
        } catch (IOException | DirectoryIteratorException cleanup) {
            synchronized (this) {
                cleanupFailures++;
            }
            try {
                closeCollection();
            } catch (IOException close) {
                cleanup.addSuppressed(close);
            }
        }
    }

    /**
     * Deletes at most 256 directory entries per call and resumes the same stream on later writes.
     * A file is deleted only if its name is 64 hex characters plus .bin, its digest has no durable
     * reference, and it is a regular file.
     */
    private void collectBodies() throws IOException {
        checkPaths();
        if (collection == null) {
            if (!collectionRequested || !Files.isDirectory(bodies, LinkOption.NOFOLLOW_LINKS)) {
                return;
            }
            collectionRequested = false;
            collection = Files.newDirectoryStream(bodies, "*.bin");
            collectionIterator = collection.iterator();
        }
        int scanned = 0;
        while (scanned < 256 && collectionIterator.hasNext()) {
            Path file = collectionIterator.next();
            scanned++;
            gcScanned++;
            String name = file.getFileName().toString();
            if (name.matches("[0-9a-f]{64}\\.bin")
                    && !bodyReferences.containsKey(name.substring(0, 64))
                    && Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)) {
                Files.delete(file);
            }
        }
        // A finished scan is closed, so the next compaction starts a fresh one.
        if (!collectionIterator.hasNext()) closeCollection();
    }

    private void closeCollection() throws IOException {
        try {
            if (collection != null) collection.close();
        } finally {
            collection = null;
            collectionIterator = null;
        }
    }

    /**
     * Rebuilds durable state from the journal, checking each record against the state before it.
     * Only an incomplete final frame is tolerated; any other damage or invalid transition throws.
     */
    private void replay() throws IOException {
        if (!Files.exists(journal)) return;
        // A journal larger than the cap is refused before reading.
        if (Files.size(journal) > limits.logBytes()) throw new IOException("actor_log_capacity");
        try (FileChannel input = FileChannel.open(journal, StandardOpenOption.READ)) {
            ByteBuffer header = ByteBuffer.allocate(8);
            // A short header is an error, not a torn tail.
            if (!readFully(input, header)) throw new IOException("actor_log_header");
            header.flip();
            if (header.getInt() != MAGIC) throw new IOException("actor_log_format");
            journalFormat = header.getInt();
            if (journalFormat < 1 || journalFormat > FORMAT) throw new IOException("actor_log_format");
            while (input.position() < input.size()) {
                long start = input.position();
                ByteBuffer prefix = ByteBuffer.allocate(8);
                // A partial length prefix at the end is a torn tail; reading stops and validEnd
                // stays at the last complete frame.
                if (!readFully(input, prefix)) {
                    recoveredTail = true;
                    break;
                }
                prefix.flip();
                int length = prefix.getInt();
                int checksum = prefix.getInt();
                // A complete but impossible length is corruption and fails the open.
                if (length < 1 || length > MAX_FRAME) throw new IOException("actor_record_size");
                ByteBuffer payload = ByteBuffer.allocate(length);
                // A payload cut short at the end of the file is also treated as a torn tail.
                if (!readFully(input, payload)) {
                    recoveredTail = true;
                    break;
                }
                CRC32 crc = new CRC32();
                crc.update(payload.array());
                // A complete frame with a wrong checksum fails the open, and the message names the
                // frame's start offset.
                if ((int) crc.getValue() != checksum) throw new IOException("actor_log_checksum_at_" + start);
                try (DataInputStream data = new DataInputStream(new ByteArrayInputStream(payload.array()))) {
                    long readSequence = data.readLong();
                    // Sequence numbers must strictly increase across the whole file.
                    if (readSequence <= sequence) throw new IOException("actor_log_sequence");
                    // The record layout depends on the journal format; trailing bytes after a
                    // decoded state are refused.
                    NpcActorAuthorityPolicy.State state = decode(data, journalFormat);
                    if (data.available() != 0) throw new IOException("actor_record_trailing");
                    NpcActorAuthorityPolicy.State previous = durable.get(state.token().actor());
                    // Cold executions are accepted only from format 4 on, and every record must be
                    // a valid cold transition from the actor's previous state.
                    if (NpcTrainColdJournal.execution(state.execution()) && journalFormat < 4
                            || !NpcTrainColdJournal.validTransition(previous, state)) {
                        throw new IOException("actor_cold_transition_invalid");
                    }
                    // Before format 6, cold records may not change permissions, and consecutive
                    // runtime records must keep the local progress and cursor equal.
                    if (journalFormat < 6 && NpcTrainColdJournal.execution(state.execution())) {
                        NpcTrainColdRuntime cold = state.execution().startsWith("CW1|")
                                ? NpcTrainColdRuntime.decode(state.execution())
                                : NpcTrainColdTransition.decode(state.execution()).cold();
                        if (cold.permissionChanged()) throw new IOException("actor_cold_permission_format");
                        if (previous != null && previous.execution().startsWith("CW1|")
                                && state.execution().startsWith("CW1|")) {
                            NpcTrainColdRuntime before = NpcTrainColdRuntime.decode(previous.execution());
                            // Older formats may not change local progress or the cursor between runtime records.
                            if (!before.local().equals(cold.local()) || before.cursor() != cold.cursor()) {
                                throw new IOException("actor_cold_progress_format");
                            }
                        }
                    }
                    // Before format 5, a restore-pending cold transition must keep its prepared
                    // and result body digests equal.
                    if (journalFormat < 5 && state.execution().startsWith("CT1|")) {
                        NpcTrainColdTransition cold = NpcTrainColdTransition.decode(state.execution());
                        if (cold.kind() == NpcTrainColdTransition.Kind.RESTORE_PENDING
                                && !cold.preparedBodyDigest().equals(cold.resultBodyDigest())) {
                            throw new IOException("actor_cold_materialization_format");
                        }
                    }
                    // Exit operation and follow-up records must each be valid on their own.
                    if (state.execution().startsWith("EX1|") && !NpcTrainExitOperation.validTransition(null, state)) {
                        throw new IOException("actor_transition_invalid");
                    }
                    if (state.execution().startsWith("NF1|")
                            && !NpcTrainExitFollowUp.decode(state.execution()).matchesRoot(state)) {
                        throw new IOException("actor_transition_invalid");
                    }
                    // When the previous state had a pending exit request, or the new one is a
                    // follow-up, a change must be a commit of a prepared state, a valid exit
                    // annotation, a valid follow-up checkpoint or a valid exit operation
                    // transition.
                    if (previous != null && !state.equals(previous)
                            && (NpcActorAuthorityPolicy.pendingExitRequest(previous.execution())
                            || state.execution().startsWith("NF1|"))
                            && (previous.phase() != NpcActorAuthorityPolicy.Phase.PREPARED
                            || !state.equals(NpcActorAuthorityPolicy.commit(previous, previous)))
                            && !NpcTrainExitUpgrade.validAnnotation(previous, state)
                            && !NpcTrainExitFollowUp.validCheckpoint(previous, state)
                            && !NpcTrainExitOperation.validTransition(previous, state)) {
                        throw new IOException("actor_transition_invalid");
                    }
                    // An actor's epoch may never go backwards.
                    if (previous != null && state.token().epoch() < previous.token().epoch()) {
                        throw new IOException("actor_epoch_rewind");
                    }
                    // For a non-cold previous state, a different state with the same epoch must be
                    // a commit of a prepared state. From format 2 it may also be a valid exit
                    // annotation or exit operation transition, or a stable-to-stable change with
                    // the same token, a settings revision that does not decrease, and a new
                    // non-null operation.
                    if (previous != null && !NpcTrainColdJournal.execution(previous.execution())
                            && state.token().epoch() == previous.token().epoch()
                            && !state.equals(previous)
                            && (previous.phase() != NpcActorAuthorityPolicy.Phase.PREPARED
                            || !state.equals(NpcActorAuthorityPolicy.commit(previous, previous))
                            ) && (journalFormat < 2 || !NpcTrainExitUpgrade.validAnnotation(previous, state))
                            && (journalFormat < 2 || !NpcTrainExitOperation.validTransition(previous, state))
                            && (journalFormat < 2
                            || previous.phase() != NpcActorAuthorityPolicy.Phase.STABLE
                            || state.phase() != NpcActorAuthorityPolicy.Phase.STABLE
                            || !previous.token().equals(state.token())
                            || state.settingsRevision() < previous.settingsRevision()
                            || state.operation() == null
                            || state.operation().equals(previous.operation()))) {
                        throw new IOException("actor_transition_invalid");
                    }
                    acceptDurable(state);
                    sequence = readSequence;
                } catch (IllegalArgumentException invalid) {
                    throw new IOException("actor_record_invalid", invalid);
                }
                // validEnd advances only after a whole record has been accepted.
                validEnd = input.position();
            }
        }
        journalBytes = validEnd;
        // Every body a durable state references must exist as a regular file within the size
        // limit; its digest is checked only when it is read.
        for (NpcActorAuthorityPolicy.State state : durable.values()) {
            for (String referenced : NpcTrainColdBodyReferences.of(state)) {
                Path file = bodyPath(referenced);
                if (!Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)
                        || Files.size(file) <= 0 || Files.size(file) > limits.bodyBytes()) {
                    throw new IOException("actor_body_missing_or_invalid_" + state.token().actor());
                }
            }
        }
        // Applies only to journals older than format 3; the replaced states live in memory until
        // the first append compacts the old format, which writes them out.
        if (journalFormat < 3) for (Map.Entry<UUID, NpcActorAuthorityPolicy.State> entry : durable.entrySet()) {
            NpcActorAuthorityPolicy.State state = entry.getValue();
            // Legacy stable states that still carry exit work are quarantined.
            if (state.phase() == NpcActorAuthorityPolicy.Phase.STABLE
                    && (state.execution().startsWith("NS1|")
                    || state.execution().startsWith("LW1|")
                    || state.execution().startsWith("LW2|"))) {
                try {
                    NpcTrainExitOperation unknown = NpcTrainExitOperation.initial(state)
                            .start(UUID.randomUUID()).quarantine();
                    // Only the execution is replaced; the token stays as it was.
                    entry.setValue(new NpcActorAuthorityPolicy.State(state.token(), state.phase(), state.source(),
                            state.sourcePhase(), state.operation(), state.bodyDigest(), state.settingsRevision(),
                            state.location(), unknown.encode()));
                } catch (IllegalArgumentException ignored) {
                }
            }
        }
    }

    /**
     * Record layout: sequence, token, phase name, source flag with source token and phase,
     * operation flag with operation id, body digest, settings revision, location dimension and x,
     * y, z, then execution. writeUTF cannot hold strings over 65535 encoded bytes.
     */
    private static byte[] encode(long sequence, NpcActorAuthorityPolicy.State state) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(buffer)) {
            out.writeLong(sequence);
            token(out, state.token());
            out.writeUTF(state.phase().name());
            out.writeBoolean(state.source() != null);
            if (state.source() != null) {
                token(out, state.source());
                out.writeUTF(state.sourcePhase().name());
            }
            out.writeBoolean(state.operation() != null);
            if (state.operation() != null) uuid(out, state.operation());
            out.writeUTF(state.bodyDigest());
            out.writeLong(state.settingsRevision());
            out.writeUTF(state.location().dimension());
            out.writeDouble(state.location().x());
            out.writeDouble(state.location().y());
            out.writeDouble(state.location().z());
            out.writeUTF(state.execution());
        }
        return buffer.toByteArray();
    }

    /**
     * Mirrors encode after the sequence, which the caller has already read; format 1 records have
     * no execution, so it is decoded as an empty string.
     */
    private static NpcActorAuthorityPolicy.State decode(DataInputStream in, int format) throws IOException {
        NpcActorAuthorityPolicy.Token token = token(in);
        NpcActorAuthorityPolicy.Phase phase = NpcActorAuthorityPolicy.Phase.valueOf(in.readUTF());
        NpcActorAuthorityPolicy.Token source = null;
        NpcActorAuthorityPolicy.Phase sourcePhase = null;
        if (in.readBoolean()) {
            source = token(in);
            sourcePhase = NpcActorAuthorityPolicy.Phase.valueOf(in.readUTF());
        }
        UUID operation = in.readBoolean() ? uuid(in) : null;
        return new NpcActorAuthorityPolicy.State(token, phase, source, sourcePhase, operation,
                in.readUTF(), in.readLong(), new NpcActorAuthorityPolicy.Location(
                        in.readUTF(), in.readDouble(), in.readDouble(), in.readDouble()), format >= 2 ? in.readUTF() : "");
    }

    /**
     * A token is written as the actor UUID, the epoch and the owner's enum name.
     */
    private static void token(DataOutputStream out, NpcActorAuthorityPolicy.Token token) throws IOException {
        uuid(out, token.actor());
        out.writeLong(token.epoch());
        out.writeUTF(token.owner().name());
    }

    private static NpcActorAuthorityPolicy.Token token(DataInputStream in) throws IOException {
        return new NpcActorAuthorityPolicy.Token(uuid(in), in.readLong(),
                NpcActorAuthorityPolicy.Owner.valueOf(in.readUTF()));
    }

    /**
     * A UUID is written as its two 64-bit halves, most significant first.
     */
    private static void uuid(DataOutputStream out, UUID uuid) throws IOException {
        out.writeLong(uuid.getMostSignificantBits());
        out.writeLong(uuid.getLeastSignificantBits());
    }

    private static UUID uuid(DataInputStream in) throws IOException {
        return new UUID(in.readLong(), in.readLong());
    }

    /**
     * Frame: payload length, CRC32 of the payload cut to an int, then the payload; replay compares
     * the same int form.
     */
    private static void writeFrame(FileChannel output, byte[] bytes) throws IOException {
        CRC32 crc = new CRC32();
        crc.update(bytes);
        writeFully(output, ByteBuffer.allocate(8).putInt(bytes.length).putInt((int) crc.getValue()).flip());
        writeFully(output, ByteBuffer.wrap(bytes));
    }

    /**
     * A channel write may take only part of the buffer, so it repeats until nothing remains.
     */
    private static void writeFully(FileChannel output, ByteBuffer bytes) throws IOException {
        while (bytes.hasRemaining()) output.write(bytes);
    }

    /**
     * Returns false if the file ends before the buffer is full, which replay reads as a torn tail.
     */
    private static boolean readFully(FileChannel input, ByteBuffer bytes) throws IOException {
        while (bytes.hasRemaining()) {
            if (input.read(bytes) < 0) return false;
        }
        return true;
    }

    /**
     * Closing from the worker thread is refused, because it would wait for its own thread to
     * terminate. A second call returns at once.
     */
    @Override
    public void close() throws IOException {
        if (Thread.currentThread() == writerThread) {
            throw new IllegalStateException("actor_writer_close_thread");
        }
        synchronized (this) {
            if (closing) return;
            closing = true;
            // shutdown lets tasks already queued run before the worker ends.
            writer.shutdown();
        }
        boolean stopped;
        try {
            stopped = writer.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            stopped = false;
        }
        // After five seconds the worker is interrupted and queued tasks are dropped; every
        // unfinished future is failed with the store's failure, and the files are closed by the
        // running task when it ends.
        if (!stopped) {
            closeWhenIdle = true;
            writer.shutdownNow();
            List<CompletableFuture<?>> unfinished;
            synchronized (this) {
                if (failure == null) failure = new IOException("actor_writer_shutdown_timeout");
                unfinished = List.copyOf(outstanding);
            }
            for (CompletableFuture<?> future : unfinished) future.completeExceptionally(failure);
            throw new IOException("actor_writer_shutdown_timeout");
        }
        // The worker has ended, so the files can be closed from this thread.
        closeResources();
        Thread thread = writerThread;
        if (thread != null) {
            try {
                thread.join(1000);
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Closes the body scan, the journal channel, the lock and the lock channel, each even if an
     * earlier step fails. Each field is cleared regardless, and the first error is thrown with
     * later ones suppressed.
     */
    private synchronized void closeResources() throws IOException {
        IOException problem = null;
        try {
            closeCollection();
        } catch (IOException close) {
            problem = close;
        }
        try {
            if (channel != null) channel.close();
        } catch (IOException close) {
            if (problem == null) problem = close;
            else problem.addSuppressed(close);
        } finally {
            channel = null;
        }
        try {
            if (fileLock != null) fileLock.release();
        } catch (IOException close) {
            if (problem == null) problem = close;
            else problem.addSuppressed(close);
        } finally {
            fileLock = null;
        }
        try {
            if (lockChannel != null) lockChannel.close();
        } catch (IOException close) {
            if (problem == null) problem = close;
            else problem.addSuppressed(close);
        } finally {
            lockChannel = null;
        }
        if (problem != null) throw problem;
    }
}
