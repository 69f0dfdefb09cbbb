/*
 * Advances a background-music state held in NpcMusicState against the current source, actor
 * presence, an enabled flag and a game tick, through transitions on NpcMusicSession. advance and
 * waitForAdapter both demand 0 ≤ activationTick ≤ tick and validate their input. Both return the
 * input unchanged when it carries a fault; otherwise they work on a copy and rebase a session
 * whose simulation time is ahead of tick. due reports when the next completion falls, and changed
 * tells whether a transition altered anything.
 */
package net.lorvifen.npc.core;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

/** Pure background-music state transitions. */
public final class NpcMusicBackground {
    private NpcMusicBackground() {
    }

    /** A playable binding paired with the tracks whose fingerprint it carries. */
    public record Source(NpcMusicSession.Binding binding, List<Integer> tracks) {
        /**
         * Rejects a binding whose tracks fingerprint does not match the supplied tracks; the list
         * is copied first, so later changes to the caller's list cannot break the match.
         */
        public Source {
            Objects.requireNonNull(binding, "music_background_source");
            tracks = List.copyOf(tracks);
            if (!NpcMusicSession.trackFingerprint(tracks).equals(binding.tracks())) {
                throw new IllegalArgumentException("music_background_tracks");
            }
        }

        /**
         * Returns the same binding with only the occurrence replaced.
         */
        public NpcMusicSession.Binding occurrence(long occurrence) {
            NpcMusicSession.Binding expected = binding;
            return new NpcMusicSession.Binding(expected.actor(), expected.epoch(), expected.definition(),
                    occurrence, expected.melody(), expected.content(), expected.tracks(),
                    expected.instrument(), expected.instrumentFingerprint(), expected.hand(),
                    expected.temporary(), expected.lengthMillis(), expected.loop(), expected.resume());
        }
    }

    /** Interrupts an unfinished session no later than the activation tick and advances it to now. */
    public static NpcMusicState waitForAdapter(NpcMusicState state, long tick, long activationTick) {
        if (tick < 0L || activationTick < 0L || activationTick > tick) {
            throw new IllegalArgumentException("music_background_clock");
        }
        state.validate();
        // Faulted, absent, finished or INVALID sessions return the same state object, not a copy.
        if (!state.fault.isEmpty() || state.session == null || state.session.complete()
                || state.session.mode() == NpcMusicSession.Mode.INVALID) {
            return state;
        }
        NpcMusicState copied = copy(state);
        NpcMusicSession.Run clocked = copied.session;
        if (tick < clocked.simulation()) {
            clocked = NpcMusicSession.rebase(clocked, tick);
        }
        // The interruption is stamped at the activation tick, or at the session's own time if that
        // is later, and the session is then carried forward to tick.
        long restoredAt = Math.max(clocked.simulation(), activationTick);
        if (clocked.mode() != NpcMusicSession.Mode.INTERRUPTED
                && clocked.mode() != NpcMusicSession.Mode.UNLOADED_OFF) {
            clocked = NpcMusicSession.interrupt(clocked, restoredAt);
        }
        clocked = NpcMusicSession.at(clocked, tick);
        copied.accept(clocked, copied.tracks);
        return copied;
    }

    public static NpcMusicState copy(NpcMusicState source) {
        source.validate();
        NpcMusicState target = new NpcMusicState();
        target.session = source.session;
        // Tracks and completion entries get fresh lists, while the session reference is shared.
        target.tracks = List.copyOf(source.tracks);
        target.generation = source.generation;
        target.fault = source.fault;
        target.completion.entries = new ArrayList<>(source.completion.entries);
        return target;
    }

    /** Reconcile actor presence and the current source with the stored session. */
    public static NpcMusicState advance(NpcMusicState state, Source source, long occurrence,
                                        boolean actorPresent, boolean enabled, long tick,
                                        long activationTick, UUID nonce) {
        if (tick < 0L || activationTick < 0L || activationTick > tick) {
            throw new IllegalArgumentException("music_background_clock");
        }
        state.validate();
        if (!state.fault.isEmpty()) {
            return state;
        }
        NpcMusicState copied = copy(state);
        NpcMusicSession.Run session = copied.session;
        if (session != null && tick < session.simulation()) {
            session = NpcMusicSession.rebase(session, tick);
            copied.session = session;
        }
        NpcMusicSession.Binding expected = source == null ? null : source.occurrence(occurrence);
        // sameOrder is false whenever there is no session.
        boolean sameOrder = session != null && session.binding().samePerformance(expected);
        // Disabling only unloads a running, unfinished session. It returns before a mismatched
        // session is replaced or a new one is started.
        if (!enabled) {
            if (session != null && session.mode() != NpcMusicSession.Mode.UNLOADED_OFF
                    && !session.complete()) {
                copied.accept(NpcMusicSession.unload(session, tick, false), copied.tracks);
            }
            return copied;
        }
        if (!sameOrder && session != null) {
            // Record completion of the replaced session before dropping it.
            NpcMusicSession.Run ended = NpcMusicSession.at(session, Math.max(session.simulation(), activationTick));
            if (ended.complete()) {
                copied.completion.remember(ended);
            }
            copied.accept(null, List.of());
            session = null;
        }
        if (source == null) {
            return copied;
        }
        if (session == null) {
            // A new session starts only for a present actor and for an occurrence not already
            // marked completed. It takes the next generation and the given nonce, which must be
            // non-null only on this path.
            if (actorPresent && !copied.completion.completed(expected.definition(), occurrence)) {
                int generation = copied.nextGeneration();
                session = new NpcMusicSession.Run(expected, Objects.requireNonNull(nonce, "music_background_nonce"),
                        0L, tick, NpcMusicSession.Mode.UNLOADED_ON, generation);
                copied.accept(session, source.tracks);
            }
            return copied;
        }
        if (!actorPresent) {
            // An absent actor interrupts the session at tick unless it is complete or already
            // interrupted.
            if (!session.complete() && session.mode() != NpcMusicSession.Mode.INTERRUPTED) {
                copied.accept(NpcMusicSession.interrupt(session, tick), copied.tracks);
            }
            return copied;
        }
        // Stopped sessions are resumed against the expected binding and then unloaded, LIVE
        // sessions are unloaded, and other modes are simply advanced to tick.
        if (session.mode() == NpcMusicSession.Mode.UNLOADED_OFF
                || session.mode() == NpcMusicSession.Mode.INTERRUPTED) {
            session = NpcMusicSession.resume(session, tick, expected, true);
            session = NpcMusicSession.unload(session, tick, true);
        } else if (session.mode() == NpcMusicSession.Mode.LIVE) {
            session = NpcMusicSession.unload(session, tick, true);
        } else {
            session = NpcMusicSession.at(session, tick);
        }
        copied.accept(session, copied.tracks);
        return copied;
    }

    public static long due(NpcMusicState state, long tick) {
        // Long.MAX_VALUE means nothing is pending.
        return state.session == null || !state.fault.isEmpty() || state.session.complete()
                ? Long.MAX_VALUE : NpcMusicSession.nextCompletion(state.session, tick);
    }

    public static boolean changed(NpcMusicState left, NpcMusicState right) {
        // Compares every stored part, so a changed generation or completion list counts even when
        // the session is equal.
        return !Objects.equals(left.session, right.session) || left.generation != right.generation
                || !left.tracks.equals(right.tracks) || !left.fault.equals(right.fault)
                || !left.completion.entries.equals(right.completion.entries);
    }
}
