/*
 * Runs one NPC's music action on the server, one tick at a time. Each tick reads the current
 * day-cycle entry and pauses when the NPC is interrupted, away from the target or already done.
 * Otherwise it readies an instrument from the configured hand, or a created temporary one, and
 * starts or continues the melody. Instruments that cannot seek are timed here with elapsed,
 * segment and duration. Seekable ones are handed to NpcMusicRuntime, which keeps a session in the
 * NPC's music state. quiet, pause and reset tear down progressively more state, and status holds a
 * key naming the latest outcome.
 */
package net.lorvifen.npc;

import net.lorvifen.npc.compat.ImmersiveMelodiesBridge;
import net.lorvifen.npc.compat.NpcMusicNativeData;
import net.lorvifen.npc.core.NpcMusicSettings;
import net.lorvifen.npc.core.NpcMusicState;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.ItemStack;

/** Executes shared music actions through strict Immersive Melodies capabilities. */
public final class NpcMusicController {
    /**
     * Entry and occurrence handled last; a change in either on a tick re-syncs with the stored
     * session before anything plays.
     */
    private NpcDayCycle.Entry entry;
    /**
     * elapsed counts ticks played before the current segment, which began at game time segment;
     * duration bounds non-looping playback, and retry is the earliest game time a stopped attempt
     * may run again.
     */
    private long occurrence=Long.MIN_VALUE, elapsed, segment, duration, retry;
    /**
     * stack is the instrument object being played; temporary is a created instrument used when the
     * hand holds none.
     */
    private ItemStack stack=ItemStack.EMPTY, temporary=ItemStack.EMPTY;
    private NpcMusicSettings.Hand temporaryHand=NpcMusicSettings.Hand.MAIN;
    private boolean temporaryVisible;
    /**
     * running means a segment is sounding now; started means the melody has begun on this stack,
     * so a resume can continue it; completed ends the occurrence.
     */
    private boolean running, completed, started;
    /**
     * Passed to npc.musicState so each start can be told apart; the runtime path overwrites it
     * with the music state's generation.
     */
    private int generation;
    /**
     * Definition hash of the current entry, computed once per entry change and passed to every
     * runtime tick.
     */
    private String status="music.idle", definition="";

    public String status(){return status;}
    /**
     * The temporary instrument is reported only for its own hand and only while shown; every other
     * query gets an empty stack.
     */
    public ItemStack display(NpcMusicSettings.Hand hand){return temporaryVisible&&temporaryHand==hand?temporary:ItemStack.EMPTY;}

    /**
     * Pauses first, so the session is interrupted and instruments stop before the stored session
     * is cleared and local progress is zeroed.
     */
    public void reset(LorvifenNpcEntity npc){pause(npc); NpcMusicRuntime.clear(npc); entry=null; occurrence=Long.MIN_VALUE; stack=temporary=ItemStack.EMPTY; duration=0; elapsed=0; completed=false; started=false;}

    public void pause(LorvifenNpcEntity npc){NpcMusicRuntime.interrupt(npc); quiet(npc);}

    private void quiet(LorvifenNpcEntity npc){
        // Folds the open segment into elapsed; Math.max keeps a backwards clock from subtracting,
        // e.g. segment 500 and now 480 add 0.
        if(running){elapsed+=Math.max(0,npc.level().getGameTime()-segment); running=false;}
        if(!stack.isEmpty()) ImmersiveMelodiesBridge.stop(npc,stack);
        temporaryVisible=false;npc.musicTemporaryInstrument(ItemStack.EMPTY);
        // For a managed NPC, both held items are stopped as well as stack.
        if(npc.musicManaged()){ImmersiveMelodiesBridge.stop(npc,npc.getMainHandItem()); ImmersiveMelodiesBridge.stop(npc,npc.getOffhandItem());}
        // Hand code 0 marks nothing playing; the generation is kept.
        npc.musicState(0,generation);
        if(npc.activity().equals("music"))npc.activity("");
    }

    public void tick(LorvifenNpcEntity npc){
        // Only the server drives music, and only when actor authority lets this NPC be affected.
        if(npc.level().isClientSide())return;if(!NpcActorAuthorityService.canAffect(npc))return;
        if(!npc.musicStateData().fault.isEmpty()){pause(npc);status="music.data_invalid";return;}
        NpcDayCycle.Entry selected=npc.dayEntryInternal();
        boolean active=selected!=null&&selected.activity==NpcDayCycle.Activity.PLAY_MUSIC;
        long current=active?npc.musicOccurrence(selected):Long.MIN_VALUE;
        if(!active){
            // Leaving a music entry resets everything; with none remembered, a managed NPC is only
            // paused.
            if(entry!=null)reset(npc); else if(npc.musicManaged())pause(npc);
            status="music.idle";return;
        }
        // On a new entry or occurrence, any legacy definition is migrated, then a matching stored
        // session is kept for resuming, or everything is reset for a fresh start. retry is cleared
        // so the first attempt runs at once.
        if(entry!=selected||occurrence!=current){
            NpcMusicRuntime.upgradeDefinition(npc,selected,current);
            if(NpcMusicRuntime.matches(npc,selected,current)){quiet(npc);NpcMusicRuntime.loaded(npc);}else reset(npc);
            entry=selected;occurrence=current;definition=NpcMusicRuntime.definition(npc,selected);retry=0;
            completed=NpcMusicRuntime.completed(npc,selected,current);
        }
        if(!npc.isAlive()||npc.isRemoved()||npc.editorHeld()||!npc.ownsAi()||npc.getTarget()!=null||npc.isSleeping()||npc.interactionPaused()){pause(npc);status="music.paused";return;}
        if(!arrived(npc,entry)){pause(npc);status=npc.positionLocked()?"music.location_blocked":"music.travelling";return;}
        if(completed){pause(npc);status="music.completed";return;}
        long now=npc.level().getGameTime();
        // A stopped attempt waits until retry; a running one is checked every tick.
        if(!running&&now<retry)return;
        if(!ImmersiveMelodiesBridge.available()){quiet(npc);NpcMusicRuntime.silent(npc);status="music.unavailable";retry=now+40;return;}
        ItemStack chosen=npc.musicEquipped(entry.music.hand);
        // If the hand holds no instrument and the entry allows it, a temporary instrument of the
        // configured item id is used. It is recreated when it is empty, belongs to another hand or
        // is a different item, which restarts the melody.
        if(!ImmersiveMelodiesBridge.instrument(chosen)&&entry.music.preparation==NpcMusicSettings.Preparation.TEMPORARY_IF_MISSING){
            npc.initializeLoadout();
            if(temporary.isEmpty()||temporaryHand!=entry.music.hand||!BuiltInRegistries.ITEM.getKey(temporary.getItem()).toString().equals(entry.music.instrument)){
                if(running)pause(npc); else quiet(npc);
                temporary=ImmersiveMelodiesBridge.createInstrument(entry.music.instrument);temporaryHand=entry.music.hand;
                started=false;elapsed=0;
            }
            chosen=temporary;
        }
        // Stops whatever is in the hand the entry does not use.
        ImmersiveMelodiesBridge.stop(npc,entry.music.hand==NpcMusicSettings.Hand.MAIN?npc.getOffhandItem():npc.getMainHandItem());
        if(!ImmersiveMelodiesBridge.instrument(chosen)){pause(npc);status="music.instrument_missing";retry=now+20;return;}
        // Identity comparison: a different stack object restarts the melody from zero. Playing
        // from the hand also drops the temporary instrument.
        if(chosen!=stack){
            if(running)pause(npc); else quiet(npc);
            stack=chosen; if(stack!=temporary)temporary=ItemStack.EMPTY; started=false;elapsed=0;
        }
        // If the instrument no longer holds the entry's melody, local progress is discarded.
        if(started&&!ImmersiveMelodiesBridge.matches(stack,entry.music.melody)){pause(npc);started=false;elapsed=0;}
        // A stored session cannot be restored on an instrument that cannot seek, so the NPC stays
        // quiet and only an unloaded session's clock advances.
        if(!ImmersiveMelodiesBridge.seekReady(stack)){
            if(npc.musicStateData().session!=null){quiet(npc);NpcMusicRuntime.silent(npc);status="music.restore_unavailable";retry=now+40;return;}
            if(!running){
                if(!ImmersiveMelodiesBridge.contains(entry.music.melody)){status="music.song_missing";retry=now+40;return;}
                duration=ImmersiveMelodiesBridge.duration(entry.music.melody);
                if(duration<=0){status="music.song_empty";retry=now+40;return;}
                // With RESUME, a paused melody continues from elapsed; otherwise it restarts at 0.
                boolean continuing=started&&entry.music.resume==NpcMusicSettings.Resume.RESUME;
                if(!ImmersiveMelodiesBridge.start(npc,stack,entry.music.melody,continuing)){status="music.unavailable";retry=now+40;return;}
                if(!continuing)elapsed=0;segment=now;started=true;running=true;
                temporaryVisible=stack==temporary&&!temporary.isEmpty();
                npc.musicTemporaryInstrument(temporaryVisible?temporary:ItemStack.EMPTY);
                // Hand code 1 is main hand, 2 off hand; the generation rises on every local start.
                npc.musicState(entry.music.hand==NpcMusicSettings.Hand.MAIN?1:2,++generation);
            }
            // Example: elapsed 100, segment 500, now 700 gives 300 played; with duration 300 a
            // non-looping melody completes here.
            if(!entry.music.loop&&elapsed+now-segment>=duration){pause(npc);completed=true;status="music.completed";return;}
            // Native playback that stopped on its own is retried on the next tick.
            if(!ImmersiveMelodiesBridge.playing(stack)){pause(npc);retry=now+1;return;}
            status="music.playing";npc.activity("music");
            if(temporaryVisible)npc.musicTemporaryInstrument(temporary);
            if(entry.music.faceDirection&&!npc.fixedRotation()){npc.setYRot(entry.music.yaw);npc.yBodyRot=entry.music.yaw;npc.yHeadRot=entry.music.yaw;npc.setXRot(entry.music.pitch);}
            return;
        }
        // Seekable instruments go through the runtime, which reconciles the stored session and
        // reports playing, status and generation.
        NpcMusicRuntime.Frame result=NpcMusicRuntime.tick(npc,entry,current,stack,stack==temporary,running,definition);
        generation=result.generation();
        // When not playing, only local playback is quieted and the session is left as the runtime
        // set it; completion follows only from the status key.
        if(!result.playing()){quiet(npc);status=result.status();completed=status.equals("music.completed");retry=now+1;return;}
        started=true;running=true;segment=now;
        temporaryVisible=stack==temporary&&!temporary.isEmpty();
        npc.musicTemporaryInstrument(temporaryVisible?temporary:ItemStack.EMPTY);
        npc.musicState(entry.music.hand==NpcMusicSettings.Hand.MAIN?1:2,generation);
        status=result.status();npc.activity("music");
        if(entry.music.faceDirection&&!npc.fixedRotation()){npc.setYRot(entry.music.yaw);npc.yBodyRot=entry.music.yaw;npc.yHeadRot=entry.music.yaw;npc.setXRot(entry.music.pitch);}
    }

    private boolean arrived(LorvifenNpcEntity npc,NpcDayCycle.Entry target){
        // relativeToNpc targets count as reached anywhere; located ones need the same dimension, a
        // loaded chunk, and the action range to allow and report arrival.
        return target.relativeToNpc||target.located&&npc.level().dimension().identifier().toString().equals(target.dimension)&&npc.level().hasChunkAt(target.position())&&NpcActionRange.allows(npc,target.position())&&NpcActionRange.arrived(npc,target.position());
    }
    public boolean canBackground(LorvifenNpcEntity npc){
        // A fault allows handoff; with no session it is allowed only before any playback began.
        // Otherwise the runtime must be able to capture, and a running instrument must be seekable
        // and match the session's instrument fingerprint.
        if(!NpcBackgroundMusic.capable(npc))return false;NpcMusicState s=npc.musicStateData();if(!s.fault.isEmpty())return true;if(s.session==null)return!running&&!started&&!completed;
        return NpcMusicRuntime.canCapture(npc)&&(!running||ImmersiveMelodiesBridge.seekReady(stack)&&NpcMusicNativeData.fingerprint(npc,stack).equals(s.session.binding().instrumentFingerprint()));
    }
    public boolean captureBackground(LorvifenNpcEntity npc,boolean enabled){
        // Capture runs only for a fault-free state with a session; in the other allowed cases the
        // NPC is just quieted. A refused or failed capture returns false without quieting.
        if(!canBackground(npc)||npc.musicStateData().fault.isEmpty()&&npc.musicStateData().session!=null&&!NpcMusicRuntime.capture(npc,enabled))return false;quiet(npc);return true;
    }
    public void navigate(LorvifenNpcEntity npc,NpcDayCycle.Entry target){
        // Walking stops when no travel is needed or the target is unlocated, in another dimension,
        // unloaded or out of range.
        if(target.relativeToNpc||completed||arrived(npc,target)){npc.getNavigation().stop();return;}
        if(!target.located||!npc.level().dimension().identifier().toString().equals(target.dimension)||!npc.level().hasChunkAt(target.position())||!NpcActionRange.allows(npc,target.position())){npc.getNavigation().stop();return;}
        // The path is re-issued every 20 ticks at speed 0.8 rather than each tick.
        if(npc.tickCount%20==0)NpcActionRange.navigateExact(npc,target.position(),0.8D);
    }
}
