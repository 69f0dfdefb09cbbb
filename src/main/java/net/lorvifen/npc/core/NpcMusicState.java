/*
 * Keeps one actor's current music Run together with the track list it was bound to, a completion
 * record, a generation high-water mark and a fault text. accept installs a new run only if
 * validate passes afterwards and otherwise rolls the fields back; it refuses to run at all while a
 * fault is recorded. validate ties the stored tracks to the session through the fingerprint the
 * binding carries.
 */
package net.lorvifen.npc.core;

import java.util.List;
import java.util.UUID;

/** Actor music state: current session, selected tracks and completion history. */
public final class NpcMusicState {
	public NpcMusicSession.Run session;
	public NpcMusicCompletion completion=new NpcMusicCompletion();
	public List<Integer> tracks=List.of();
	public int generation;
	public String fault="";

	public void validate(){
		if(completion==null||tracks==null||generation<0||fault==null||fault.length()>128)
			throw new IllegalArgumentException("music_state");
		completion.validate();
		var fingerprint=NpcMusicSession.trackFingerprint(tracks);
		// The tracks must hash to the bound fingerprint, and the stored generation may not lag the
		// session's.
		if(session!=null&&(generation<session.generation()||!fingerprint.equals(session.binding().tracks())))
			throw new IllegalArgumentException("music_session_tracks");
		if(session==null&&!tracks.isEmpty())throw new IllegalArgumentException("music_orphan_tracks");
	}
	public void validateOwner(UUID actor,long epoch){
		validate();
		if(session!=null&&(!session.binding().actor().equals(actor)||session.binding().epoch()>epoch))
			throw new IllegalArgumentException("music_session_owner");
	}
	public boolean present(){
		// True once anything differs from a fresh object's defaults.
		return session!=null||!completion.entries.isEmpty()||generation>0||!fault.isEmpty();
	}
	public int nextGeneration(){
		if(generation==Integer.MAX_VALUE)throw new IllegalStateException("music_generation_capacity");
		return ++generation;
	}
	public void accept(NpcMusicSession.Run value,List<Integer> selected){
		if(!fault.isEmpty())throw new IllegalStateException("music_state_reconciliation");
		// List.copyOf rejects a null list or null elements; clearing the session also clears the
		// tracks.
		var candidateTracks=value==null?List.<Integer>of():List.copyOf(selected);
		var previous=session;var previousTracks=tracks;var previousGeneration=generation;
		// The generation never moves backwards, even when a run from an older generation is
		// accepted.
		session=value;tracks=candidateTracks;if(value!=null)generation=Math.max(generation,value.generation());
		try{
			validate();
			if(value!=null&&value.complete())completion.remember(value);
		}catch(RuntimeException invalid){
			// Only these three fields are restored before the failure is rethrown.
			session=previous;tracks=previousTracks;generation=previousGeneration;
			throw invalid;
		}
	}
}
