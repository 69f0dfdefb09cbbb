/*
 * Models one actor's melody playback as immutable values driven only by a tick clock that the
 * caller supplies. A Binding fixes what is played and by whom. A Run adds the playback position,
 * the clock reading it was measured at, a mode and a generation counter. Each transition returns a
 * new Run, and most first bring elapsed time up to now through at. unload, capture, interrupt,
 * resume and invalid raise the generation. Track sets are reduced to SHA-256 fingerprints, which
 * Binding accepts as digests.
 */
package net.lorvifen.npc.core;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HexFormat;
import java.util.Objects;
import java.util.TreeSet;
import java.util.UUID;

/** Deterministic music timing without Minecraft sound or world state. */
public final class NpcMusicSession {
	/**
	 * Largest multiple of 50 not above Long.MAX_VALUE, so converting it to ticks divides exactly,
	 * leaving no partial tick.
	 */
	public static final long MAX_LENGTH_MILLIS = Long.MAX_VALUE - (Long.MAX_VALUE % 50L);
	public static final long MAX_ELAPSED_TICKS = NpcMusicSettings.ticks(MAX_LENGTH_MILLIS);

	public enum Mode { LIVE, UNLOADED_ON, UNLOADED_OFF, INTERRUPTED, COMPLETE, INVALID }

	/**
	 * Digests must be 64 lowercase hex characters, and ids must be namespace:path with no ".."
	 * path segment; occurrence and the boolean flags are not checked.
	 */
	public record Binding(UUID actor, long epoch, String definition, long occurrence, String melody, String content,
		String tracks, String instrument, String instrumentFingerprint, NpcMusicSettings.Hand hand, boolean temporary,
		long lengthMillis, boolean loop, NpcMusicSettings.Resume resume) {
		public Binding {
			Objects.requireNonNull(actor, "music_actor");
			if (epoch < 0 || !digest(definition) || !digest(content) || !digest(tracks)
				|| !digest(instrumentFingerprint) || !id(melody) || !id(instrument) || hand == null
				|| resume == null || lengthMillis < 1 || lengthMillis > MAX_LENGTH_MILLIS)
				throw new IllegalArgumentException("music_binding");
		}
		/**
		 * Moves the same performance to an equal or later epoch of the same actor; a different
		 * actor or an older epoch is rejected.
		 */
		public Binding owner(UUID actor, long epoch) {
			if (!this.actor.equals(actor) || epoch < this.epoch) throw new IllegalArgumentException("music_owner");
			return new Binding(actor, epoch, definition, occurrence, melody, content, tracks, instrument,
				instrumentFingerprint, hand, temporary, lengthMillis, loop, resume);
		}
		/**
		 * Compares every component except epoch, so a binding reissued by owner still counts as
		 * the same performance for resume.
		 */
		public boolean samePerformance(Binding other) {
			return other != null && actor.equals(other.actor) && definition.equals(other.definition)
				&& occurrence == other.occurrence && melody.equals(other.melody) && content.equals(other.content)
				&& tracks.equals(other.tracks) && instrument.equals(other.instrument)
				&& instrumentFingerprint.equals(other.instrumentFingerprint) && hand == other.hand
				&& temporary == other.temporary && lengthMillis == other.lengthMillis && loop == other.loop
				&& resume == other.resume;
		}
	}

	/**
	 * elapsedTicks counts 50 ms ticks of playback, and simulation is the clock reading it was
	 * measured at. A non-looping run never passes its length in ticks, and COMPLETE is allowed
	 * only for a non-looping run sitting exactly on that length.
	 */
	public record Run(Binding binding, UUID nonce, long elapsedTicks, long simulation, Mode mode, int generation) {
		public Run {
			Objects.requireNonNull(binding, "music_binding");
			Objects.requireNonNull(nonce, "music_nonce");
			if (elapsedTicks < 0 || elapsedTicks > MAX_ELAPSED_TICKS
				|| (!binding.loop && elapsedTicks > NpcMusicSettings.ticks(binding.lengthMillis))
				|| simulation < 0 || mode == null || generation < 1 || mode == Mode.COMPLETE
				&& (binding.loop || elapsedTicks != NpcMusicSettings.ticks(binding.lengthMillis)))
				throw new IllegalArgumentException("music_run");
		}
		/**
		 * Only these two modes let at add clock time to the position; INTERRUPTED, UNLOADED_OFF,
		 * COMPLETE and INVALID stay frozen.
		 */
		public boolean advancing() { return mode == Mode.LIVE || mode == Mode.UNLOADED_ON; }
		public boolean complete() { return mode == Mode.COMPLETE; }
	}

	private static boolean digest(String value) { return value != null && value.matches("[a-f0-9]{64}"); }
	private static boolean id(String value) {
		return value != null && value.length() <= 256 && value.matches("[a-z0-9_.-]+:[a-z0-9/._-]+")
			&& !Arrays.asList(value.substring(value.indexOf(':') + 1).split("/")).contains("..");
	}
	private static Run value(Run s,long elapsed,long now,Mode mode,int generation){return new Run(s.binding,s.nonce,elapsed,now,mode,generation);}
	/**
	 * Refuses to wrap, since Run requires a generation of at least 1.
	 */
	private static int next(int generation){if(generation==Integer.MAX_VALUE)throw new IllegalStateException("music_generation_capacity");return generation+1;}

	public static Run begin(Binding binding,UUID nonce,long now){return new Run(binding,nonce,0,now,Mode.LIVE,1);}
	public static Run at(Run s,long now){
		// The clock may not run backwards; rebase is the only transition that moves simulation
		// without this check.
		if(now<0||now<s.simulation)throw new IllegalArgumentException("music_simulation_rewind");
		if(!s.advancing())return value(s,s.elapsedTicks,now,s.mode,s.generation);
		long delta=now-s.simulation,elapsed;
		// Looping runs grow without wrapping and fail before passing MAX_ELAPSED_TICKS, with the
		// subtraction form avoiding overflow. Non-looping runs clamp at their length by comparing
		// delta with what remains: for a length of 1000 ms (20 ticks), elapsed 15 plus delta 10
		// gives 20, not 25.
		if(s.binding.loop){if(delta>MAX_ELAPSED_TICKS-s.elapsedTicks)throw new IllegalStateException("music_elapsed_capacity");elapsed=s.elapsedTicks+delta;}
		else{long length=NpcMusicSettings.ticks(s.binding.lengthMillis),remaining=length-s.elapsedTicks;elapsed=delta>=remaining?length:s.elapsedTicks+delta;}
		// Reaching the length exactly turns the mode COMPLETE, whether it was LIVE or UNLOADED_ON.
		return value(s,elapsed,now,!s.binding.loop&&elapsed==NpcMusicSettings.ticks(s.binding.lengthMillis)?Mode.COMPLETE:s.mode,s.generation);
	}
	/**
	 * Brings the run up to now, then parks it as UNLOADED_ON, which keeps advancing, or
	 * UNLOADED_OFF, which is frozen. COMPLETE and INVALID are kept, and any other mode, including
	 * INTERRUPTED, is replaced.
	 */
	public static Run unload(Run s,long now,boolean enabled){var current=at(s,now);return value(current,current.elapsedTicks,now,current.complete()?Mode.COMPLETE:current.mode==Mode.INVALID?Mode.INVALID:(enabled?Mode.UNLOADED_ON:Mode.UNLOADED_OFF),next(current.generation));}
	/**
	 * Same as unload, except that an unfinished INTERRUPTED run captured with enabled true stays
	 * INTERRUPTED and frozen; it still keeps unload's raised generation.
	 */
	public static Run capture(Run s,long now,boolean enabled){Run current=unload(s,now,enabled);return enabled&&!current.complete()&&s.mode==Mode.INTERRUPTED?value(current,current.elapsedTicks,now,Mode.INTERRUPTED,current.generation):current;}
	public static Run interrupt(Run s,long now){Run current=at(s,now);return value(current,current.elapsedTicks,now,current.complete()?Mode.COMPLETE:current.mode==Mode.INVALID?Mode.INVALID:Mode.INTERRUPTED,next(current.generation));}
	public static Run resume(Run s,long now,Binding binding,boolean exactSeekReady){
		// Only the epoch may differ, and only forward.
		if(!s.binding.samePerformance(binding)||binding.epoch<s.binding.epoch)throw new IllegalArgumentException("music_binding_changed");
		Run current=at(s,now);long elapsed=current.elapsedTicks;
		// A frozen run under the RESTART policy starts over from 0. An UNLOADED_ON run keeps the
		// position it reached, and a completed run is never rewound.
		if(!current.complete()&&(s.mode==Mode.INTERRUPTED||s.mode==Mode.UNLOADED_OFF)&&binding.resume==NpcMusicSettings.Resume.RESTART)elapsed=0;
		// Any non-zero start position needs an exact seek, so with exactSeekReady false only a
		// restart from 0 or an already complete run succeeds.
		if(!current.complete()&&elapsed>0&&!exactSeekReady)throw new IllegalStateException("music_exact_seek_unavailable");
		if(current.mode==Mode.INVALID)throw new IllegalStateException("music_session_invalid");
		// The passed binding, possibly with a later epoch, replaces the old one, and now becomes
		// the new clock baseline.
		return new Run(binding,s.nonce,elapsed,now,current.complete()?Mode.COMPLETE:Mode.LIVE,next(current.generation));
	}
	/**
	 * Moves the baseline to now without counting the gap and without the rewind check, so any
	 * non-negative now is accepted and the position stays as it was.
	 */
	public static Run rebase(Run s,long now){return value(s,s.elapsedTicks,now,s.mode,s.generation);}
	public static Run invalid(Run s,long now){return value(s,s.elapsedTicks,now,Mode.INVALID,next(s.generation));}
	public static long nextCompletion(Run s,long now){
		// Paused and looping runs never complete, which is reported as Long.MAX_VALUE.
		var current=at(s,now);if(current.complete())return now;if(!current.advancing()||current.binding.loop)return Long.MAX_VALUE;
		long remaining=NpcMusicSettings.ticks(current.binding.lengthMillis)-current.elapsedTicks;
		return remaining>Long.MAX_VALUE-now?Long.MAX_VALUE:now+remaining;
	}
	public static long positionMillis(Run s,long now){
		// While not complete, elapsed*50 stays below lengthMillis; COMPLETE reports the exact
		// length rather than the rounded-up tick total.
		var current=at(s,now);long length=current.binding.lengthMillis;if(!current.binding.loop)return current.complete()?length:current.elapsedTicks*50;
		long value=current.elapsedTicks%length,result=0;
		// Computes (elapsedTicks*50) mod length by doubling and adding over the bits of 50,
		// reducing each step with addMod so that no product overflows. For example, length 1000
		// with elapsed 45 gives 2250 mod 1000 = 250.
		for(int multiplier=50;multiplier>0;multiplier>>=1){if((multiplier&1)!=0)result=addMod(result,value,length);value=addMod(value,value,length);}
		return result;
	}
	/**
	 * Adds two values in [0, modulus) modulo modulus, testing against modulus-a first so that a+b
	 * is never formed when it could overflow.
	 */
	private static long addMod(long a,long b,long modulus){return b>=modulus-a?b-(modulus-a):a+b;}
	public static String trackFingerprint(Collection<Integer> tracks){
		if(tracks==null||tracks.size()>256)throw new IllegalArgumentException("music_tracks_capacity");
		// Sorting and de-duplicating make the fingerprint depend only on the set; for example, [3,
		// 1, 3] hashes the text "[1, 3]".
		var sorted=new TreeSet<Integer>();
		for(Integer value:tracks){if(value==null||value<0||value>65535)throw new IllegalArgumentException("music_track");sorted.add(value);}
		// The lowercase 64-character hex output is exactly what Binding accepts as a tracks
		// digest. SHA-256 is required on every Java platform, so the catch is not expected to run.
		try{return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(sorted.toString().getBytes(StandardCharsets.UTF_8)));}
		catch(NoSuchAlgorithmException impossible){throw new AssertionError(impossible);}
	}
	private NpcMusicSession(){}
}
