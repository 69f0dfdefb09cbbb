/*
 * Keeps the music session for a PLAY_MUSIC entry in the NPC's music state, bound to actor,
 * definition hash and occurrence. The controller calls definition, upgradeDefinition and matches
 * when the entry changes, then tick on each tick for seekable instruments. tick starts, continues,
 * verifies or restores playback through seeking and returns a Frame. interrupt, silent, loaded,
 * capture and waitSilently move the session between live, unloaded and interrupted modes, rebasing
 * first when game time is behind the session clock. Runtime exceptions become a fault string,
 * which tick, interrupt, silent and capture check before touching the session.
 */
package net.lorvifen.npc;

import java.util.List;
import java.util.UUID;

import net.lorvifen.npc.compat.ImmersiveMelodiesBridge;
import net.lorvifen.npc.compat.NpcMusicCatalog;
import net.lorvifen.npc.compat.NpcMusicNativeData;
import net.lorvifen.npc.core.NpcMusicBackground;
import net.lorvifen.npc.core.NpcMusicCompletion;
import net.lorvifen.npc.core.NpcMusicSession;
import net.lorvifen.npc.core.NpcMusicState;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.ItemStack;

final class NpcMusicRuntime {
    /**
     * Result of one runtime tick: whether the instrument counts as playing, a status key, and the
     * state's generation for npc.musicState.
     */
    record Frame(boolean playing,String status,int generation){}
    private NpcMusicRuntime(){}
    static String definition(LorvifenNpcEntity n,NpcDayCycle.Entry e){
        // r is the entry's index in the schedule and a its index within that entry's actions; both
        // stay -1 when it is not found. Top-level entries match by identity, actions through
        // indexOf.
        int r=-1,a=-1;for(int i=0;i<n.musicSchedule().entries.size();i++){NpcDayCycle.Entry c=n.musicSchedule().entries.get(i);if(c==e){r=i;break;}int j=c.actions.indexOf(e);if(j>=0){r=i;a=j;break;}}
        // Example: the second top-level entry hashes "1/-1/…", its third action "1/2/…". A change
        // to the window, location or music settings gives a new hash, so stored sessions and
        // completions stop matching.
        return NpcWorkExecution.hash(r+"/"+a+"/"+e.start+"/"+e.end+"/"+e.relativeToNpc+"/"+e.located+"/"+e.dimension+"/"+e.x+","+e.y+","+e.z+"/"+e.music.signature());
    }
    static void upgradeDefinition(LorvifenNpcEntity n,NpcDayCycle.Entry e,long occurrence){
        NpcMusicState s=n.musicStateData();if(!s.fault.isEmpty())return;
        // The legacy hash is the same string with both indices -1.
        String current=definition(n,e),legacy=NpcWorkExecution.hash("-1/-1/"+e.start+"/"+e.end+"/"+e.relativeToNpc+"/"+e.located+"/"+e.dimension+"/"+e.x+","+e.y+","+e.z+"/"+e.music.signature());
        // The session migrates only when it belongs to this NPC, this occurrence and the legacy
        // hash.
        if(current.equals(legacy))return;NpcMusicSession.Run run=s.session;boolean migrate=run!=null&&run.binding().actor().equals(n.getUUID())&&run.binding().definition().equals(legacy)&&run.binding().occurrence()==occurrence;
        NpcMusicCompletion.Done done=null;for(NpcMusicCompletion.Done row:s.completion.entries)if(row.definition().equals(legacy)){done=row;break;}if(!migrate&&done==null)return;
        // Edits go to a copy that is installed only after validate passes; on failure the old
        // state stays but gets a fault, which stops further session handling.
        try{NpcMusicState next=NpcMusicBackground.copy(s);next.completion.migrateReference(legacy,current);if(migrate){NpcMusicSession.Binding b=run.binding();NpcMusicSession.Run moved=new NpcMusicSession.Run(new NpcMusicSession.Binding(b.actor(),b.epoch(),current,b.occurrence(),b.melody(),b.content(),b.tracks(),b.instrument(),b.instrumentFingerprint(),b.hand(),b.temporary(),b.lengthMillis(),b.loop(),b.resume()),run.nonce(),run.elapsedTicks(),run.simulation(),run.mode(),run.generation());next.accept(moved,next.tracks);}next.validate();n.musicStateData(next);}catch(RuntimeException x){s.fault="music_definition_reconciliation";}
    }
    static boolean matches(LorvifenNpcEntity n,NpcDayCycle.Entry e,long occurrence){
        NpcMusicSession.Run r=n.musicStateData().session;return r!=null&&r.binding().actor().equals(n.getUUID())&&r.binding().definition().equals(definition(n,e))&&r.binding().occurrence()==occurrence;
    }
    static boolean completed(LorvifenNpcEntity n,NpcDayCycle.Entry e,long occurrence){return n.musicStateData().completion.completed(definition(n,e),occurrence);}
    /**
     * A live session found on re-entry becomes unloaded at its own simulation time, so the next
     * tick restores it by seeking.
     */
    static void loaded(LorvifenNpcEntity n){NpcMusicState s=n.musicStateData();NpcMusicSession.Run r=s.session;if(r!=null&&r.mode()==NpcMusicSession.Mode.LIVE){r=NpcMusicSession.unload(r,r.simulation(),n.backgroundPermission());s.accept(r,s.tracks);}}
    /**
     * Drops session and tracks only for an owning actor with a fault-free state.
     */
    static void clear(LorvifenNpcEntity n){if(!NpcActorAuthorityService.canOwn(n))return;NpcMusicState s=n.musicStateData();if(s.fault.isEmpty())s.accept(null,List.of());}
    static void interrupt(LorvifenNpcEntity n){
        // Sessions that are finished, interrupted or invalid are left unchanged.
        if(!NpcActorAuthorityService.canOwn(n))return;NpcMusicState s=n.musicStateData();NpcMusicSession.Run r=s.session;if(r==null||!s.fault.isEmpty()||r.complete()||r.mode()==NpcMusicSession.Mode.INTERRUPTED||r.mode()==NpcMusicSession.Mode.INVALID)return;
        // If game time is behind the session clock, e.g. now 900 and simulation 1000, the run is
        // rebased to now before it is interrupted.
        try{long now=n.level().getGameTime();if(now<r.simulation())r=NpcMusicSession.rebase(r,now);r=NpcMusicSession.interrupt(r,now);s.accept(r,s.tracks);}catch(RuntimeException x){s.fault="music_clock_or_generation_invalid";}
    }
    /**
     * Only an UNLOADED_ON session advances while silent; reaching its end records it among
     * completions. The session is set directly, not through accept.
     */
    static void silent(LorvifenNpcEntity n){NpcMusicState s=n.musicStateData();NpcMusicSession.Run r=s.session;if(r==null||!s.fault.isEmpty()||r.mode()!=NpcMusicSession.Mode.UNLOADED_ON)return;try{long now=n.level().getGameTime();if(now<r.simulation())r=NpcMusicSession.rebase(r,now);r=NpcMusicSession.at(r,now);s.session=r;if(r.complete())s.completion.remember(r);}catch(RuntimeException x){s.fault="music_clock_or_generation_invalid";}}
    /**
     * Capture needs a fault-free, valid session matching today's music entry and its occurrence.
     */
    static boolean canCapture(LorvifenNpcEntity n){NpcMusicState s=n.musicStateData();NpcDayCycle.Entry e=n.dayEntryInternal();return s.fault.isEmpty()&&s.session!=null&&e!=null&&e.activity==NpcDayCycle.Activity.PLAY_MUSIC&&matches(n,e,n.musicOccurrence(e))&&s.session.mode()!=NpcMusicSession.Mode.INVALID;}
    static boolean capture(LorvifenNpcEntity n,boolean enabled){if(!canCapture(n))return false;NpcMusicState s=n.musicStateData();try{NpcMusicSession.Run r=s.session;long now=n.level().getGameTime();if(now<r.simulation())r=NpcMusicSession.rebase(r,now);s.accept(NpcMusicSession.capture(r,now,enabled),s.tracks);return true;}catch(RuntimeException x){s.fault="music_clock_or_generation_invalid";return false;}}
    static Frame tick(LorvifenNpcEntity n,NpcDayCycle.Entry e,long occurrence,ItemStack stack,boolean temporary,boolean wasRunning,String definition){
        NpcMusicState s=n.musicStateData();long now=n.level().getGameTime();
        // A stored session bound to another actor, definition or occurrence is dropped first.
        try{if(!s.fault.isEmpty())return frame(s,false,"music.data_invalid");if(s.session!=null&&(!s.session.binding().actor().equals(n.getUUID())||!s.session.binding().definition().equals(definition)||s.session.binding().occurrence()!=occurrence))s.accept(null,List.of());
            NpcMusicSession.Run r=s.session;if(r!=null&&now<r.simulation()){r=NpcMusicSession.rebase(r,now);s.session=r;}if(r!=null&&r.complete())return frame(s,false,"music.completed");if(r!=null&&r.mode()==NpcMusicSession.Mode.UNLOADED_ON){r=NpcMusicSession.at(r,now);s.session=r;if(r.complete()){s.completion.remember(r);return frame(s,false,"music.completed");}}
            // Full checks run without a running segment, without a session, and every 20 ticks;
            // between them song and print stay unset. A missing session forces a check, so a fresh
            // start always has both.
            boolean check=!wasRunning||r==null||n.tickCount%20==0;NpcMusicCatalog.Song song=check?NpcMusicCatalog.song(n.getServer(),e.music.melody):null;if(check&&song==null){waitSilently(n);return frame(s,false,ImmersiveMelodiesBridge.contains(e.music.melody)?"music.checking":"music.song_missing");}
            String print=check?NpcMusicNativeData.fingerprint(n,stack):"";if(check&&print.isEmpty()){waitSilently(n);return frame(s,false,"music.unavailable");}
            // Changed song content or length stops playback but keeps the session.
            if(r!=null&&check&&(!r.binding().content().equals(song.fingerprint())||r.binding().lengthMillis()!=song.lengthMillis())){waitSilently(n);return frame(s,false,"music.song_changed");}
            // A different instrument fingerprint or temporary flag discards the session, so
            // playback starts over below.
            if(r!=null&&check&&(!r.binding().instrumentFingerprint().equals(print)||r.binding().temporary()!=temporary)){s.accept(null,List.of());r=null;wasRunning=false;}
            // A fresh start must show native playback of this melody at elapsed 0; anything else
            // stops the instrument and faults the state.
            if(r==null){if(!NpcActorAuthorityService.canAffect(n)||!ImmersiveMelodiesBridge.start(n,stack,e.music.melody,false))return frame(s,false,"music.unavailable");NpcMusicNativeData.Playback p=ImmersiveMelodiesBridge.playback(stack,now);if(p==null||!p.playing()||!p.melody().equals(e.music.melody)||p.elapsedTicks()!=0){ImmersiveMelodiesBridge.stop(n,stack);s.fault="music_native_start_unknown";return frame(s,false,"music.data_invalid");}
                // The new run has a random nonce, elapsed 0, simulation now, LIVE mode and the
                // next generation, with the native tracks stored beside it.
                NpcMusicSession.Binding b=new NpcMusicSession.Binding(n.getUUID(),n.actorAuthorityEpoch(),definition,occurrence,e.music.melody,song.fingerprint(),NpcMusicSession.trackFingerprint(p.tracks()),BuiltInRegistries.ITEM.getKey(stack.getItem()).toString(),print,e.music.hand,temporary,song.lengthMillis(),e.music.loop,e.music.resume);r=new NpcMusicSession.Run(b,UUID.randomUUID(),0L,now,NpcMusicSession.Mode.LIVE,s.nextGeneration());s.accept(r,p.tracks());return frame(s,true,"music.playing");}
            // A live run advances to now; on check ticks native elapsed and tracks must still
            // equal the session, or it is interrupted and reported paused.
            if(r.complete())return frame(s,false,"music.completed");if(wasRunning&&r.mode()==NpcMusicSession.Mode.LIVE){r=NpcMusicSession.at(r,now);s.session=r;if(r.complete()){s.completion.remember(r);return frame(s,false,"music.completed");}if(check){NpcMusicNativeData.Playback p=ImmersiveMelodiesBridge.playback(stack,now);if(p==null||!p.playing()||p.elapsedTicks()!=r.elapsedTicks()||!p.tracks().equals(s.tracks)){interrupt(n);return frame(s,false,"music.paused");}}return frame(s,true,"music.playing");}
            // Any other session is resumed under this actor and epoch. An unloaded copy is stored
            // before seeking, so a failed seek leaves a resumable session; after a successful seek
            // it becomes LIVE with simulation now and a new generation.
            NpcMusicSession.Binding owner=r.binding().owner(n.getUUID(),n.actorAuthorityEpoch());NpcMusicSession.Run candidate=NpcMusicSession.resume(r,now,owner,true);if(candidate.complete()){s.accept(candidate,s.tracks);return frame(s,false,"music.completed");}s.accept(NpcMusicSession.unload(candidate,now,true),s.tracks);if(!ImmersiveMelodiesBridge.seek(n,stack,e.music.melody,candidate.elapsedTicks(),s.tracks))return frame(s,false,"music.restore_unavailable");candidate=new NpcMusicSession.Run(candidate.binding(),candidate.nonce(),candidate.elapsedTicks(),now,NpcMusicSession.Mode.LIVE,s.nextGeneration());s.accept(candidate,s.tracks);return frame(s,true,"music.playing");
        }catch(RuntimeException x){s.fault="music_session_reconciliation";ImmersiveMelodiesBridge.stop(n,stack);return frame(s,false,"music.data_invalid");}
    }
    private static Frame frame(NpcMusicState s,boolean playing,String status){return new Frame(playing,status,s.generation);}
    /**
     * A live run is unloaded at the current time so its clock keeps going while silent; any other
     * run goes through silent.
     */
    private static void waitSilently(LorvifenNpcEntity n){NpcMusicState s=n.musicStateData();NpcMusicSession.Run r=s.session;if(r!=null&&r.mode()==NpcMusicSession.Mode.LIVE)s.accept(NpcMusicSession.unload(r,n.level().getGameTime(),true),s.tracks);else silent(n);}
}
