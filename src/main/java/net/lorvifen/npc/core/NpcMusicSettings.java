/*
 * Holds mutable playback preferences, with validation, copying and a validated text signature. Two
 * static time helpers serve music sessions: ticks rounds milliseconds up to 50 ms ticks, and
 * occurrence finds the latest daily start.
 */
package net.lorvifen.npc.core;

import java.util.Arrays;

/** NPC-owned music playback defaults and facing direction. */
public final class NpcMusicSettings {
	public enum Hand { MAIN, OFF }
	public enum Resume { RESTART, RESUME }
	public enum Preparation { EQUIPPED_ONLY, TEMPORARY_IF_MISSING }

	public Hand hand=Hand.MAIN;
	public Resume resume=Resume.RESTART;
	public Preparation preparation=Preparation.EQUIPPED_ONLY;
	public String instrument="immersive_melodies:flute";
	public String melody="";
	public boolean loop=true;
	public boolean faceDirection=false;
	public float yaw=0f;
	public float pitch=0f;

	public void validate(){
		// Null enum fields also fail here with the melody message; melody and instrument may be
		// the empty string.
		if(hand==null||resume==null||preparation==null||!resourceId(melody))
			throw new IllegalArgumentException("music_melody");
		if(!resourceId(instrument))throw new IllegalArgumentException("music_instrument");
		if(!Float.isFinite(yaw)||!Float.isFinite(pitch)||yaw<-360||yaw>360||pitch<-90||pitch>90)
			throw new IllegalArgumentException("music_direction");
	}
	private static boolean resourceId(String id){
		return id!=null&&id.length()<=256&&(id.isEmpty()||id.matches("[a-z0-9_.-]+:[a-z0-9/._-]+")
			&&!Arrays.asList(id.substring(id.indexOf(':')+1).split("/")).contains(".."));
	}

	public NpcMusicSettings copy(){
		var value=new NpcMusicSettings();
		value.hand=hand;value.resume=resume;value.preparation=preparation;value.instrument=instrument;
		value.melody=melody;value.loop=loop;value.faceDirection=faceDirection;value.yaw=yaw;value.pitch=pitch;
		return value;
	}

	public String signature(){
		validate();
		// validate runs first, so only checked values are joined, and the '|' separator cannot
		// appear inside an id.
		return hand+"|"+resume+"|"+preparation+"|"+instrument+"|"+melody+"|"+loop+"|"+faceDirection+"|"+yaw+"|"+pitch;
	}

	/**
	 * Returns the latest moment at or before time that is congruent to start modulo the day
	 * length. floorMod keeps the offset non-negative even when time precedes start; for example,
	 * start plus one day plus 5 gives start plus one day.
	 */
	public static long occurrence(long time,int start){return time-Math.floorMod(time-start,NpcDayCyclePolicy.DAY_TICKS);}
	public static long ticks(long milliseconds){
		if(milliseconds<=0)return 0;
		// Rounds up: 1000 ms is 20 ticks and 1001 ms is 21. Dividing first avoids overflow near
		// Long.MAX_VALUE.
		return milliseconds/50+(milliseconds%50==0?0:1);
	}
}
