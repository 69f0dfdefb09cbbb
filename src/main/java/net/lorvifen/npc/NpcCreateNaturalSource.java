/*
 * Schedules, reads and re-seats NPC source bodies held on Create trains, gating every step on the
 * actor's durable authority state. Each server gets one Session, and most entry points require
 * that server's own thread. tick matures due actors, queues body reads and starts them under the
 * MAX_READS ceiling it shares with train-source cleanup. Completed reads hop back to the server
 * thread to record a proof, publish a missing body or defer recovery. mayLoad, beforeCapture,
 * removalAllowed and discard gate loading and removal on that proof, and two thread-local scopes
 * limit worldSeating and publicationAllowed to the exact NPC, carrier or body in hand.
 */
package net.lorvifen.npc;

import com.google.common.collect.MapMaker;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.UUID;

import net.lorvifen.npc.compat.NpcCreatePassengerStorage;
import net.lorvifen.npc.compat.NpcCreateSourceSeating;
import net.lorvifen.npc.compat.NpcCreateTrainAccess;
import net.lorvifen.npc.core.NpcActorAuthorityPolicy;
import net.lorvifen.npc.core.NpcCreatePassengerPolicy;
import net.lorvifen.npc.core.NpcTrainNativeSource;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;

/** Event-scheduled, authority-binding Create source custody without a presence scan. */
public final class NpcCreateNaturalSource {
    /**
     * MAX_TRACKED caps scheduled actors, MAX_PROOFS caps both cached proofs and held captures,
     * MAX_QUEUED caps waiting reads, and MAX_READS caps body reads in flight and distinct mayLoad
     * checks per tick.
     */
    private static final int MAX_TRACKED = 4096, MAX_PROOFS = 64, MAX_QUEUED = 64, MAX_READS = 2;

    /**
     * order is a per-session sequence number that breaks ties between actors due on the same tick,
     * so they mature first-scheduled first.
     */
    private record Due(UUID actor, long tick, long order) {}
    /**
     * Weak references keep a queued read from holding the dimension or the stored tag alive;
     * proofOnly marks a read made only to obtain a proof, when no stored body was given and none
     * was reported missing.
     */
    private record Read(WeakReference<Object> dimension, WeakReference<CompoundTag> source,
                        NpcActorAuthorityPolicy.State expected, boolean missing, boolean proofOnly) {}
    /**
     * tick is the game time of the hold; tick releases captures older than two ticks.
     */
    private record Capture(NpcActorAuthorityPolicy.State expected, long tick) {}
    /**
     * Scope for one canonical publication; publicationAllowed compares server and body by
     * identity, so only this exact tag instance is approved.
     */
    private record Publication(MinecraftServer server,
                               NpcActorAuthorityPolicy.State expected,
                               CompoundTag body) {}
    /**
     * Scope for one adoption attempt; worldSeating accepts only this NPC instance on this carrier.
     */
    private record WorldSeating(LorvifenNpcEntity original,
                                NpcActorAuthorityPolicy.State expected,
                                Entity carrier) {}

    /**
     * Both scopes are saved and restored around their use, so a nested use puts the outer value
     * back instead of clearing it.
     */
    private static final ThreadLocal<Publication> PUBLISHING = new ThreadLocal<>();
    private static final ThreadLocal<WorldSeating> WORLD_SEATING = new ThreadLocal<>();

    private static final class Session {
        final MinecraftServer server; final Map<UUID, Due> tracked = new HashMap<>();
        /**
         * Min-heap on tick, then order; tracked maps each actor to its single live entry so
         * rescheduling can remove the old one.
         */
        final PriorityQueue<Due> due = new PriorityQueue<>(Comparator.comparingLong(Due::tick).thenComparingLong(Due::order));
        /**
         * Access-ordered, so bounded evicts the least recently read or written proof once more
         * than MAX_PROOFS are held.
         */
        final LinkedHashMap<UUID, NpcCreateLiveExit.NativeSourceProof> proofs = new LinkedHashMap<>(16, .75f, true);
        final LinkedHashMap<UUID, Read> queued = new LinkedHashMap<>();
        /**
         * active holds actors whose body read is in flight; checking holds the actors mayLoad has
         * admitted during checkingTick.
         */
        final Set<UUID> active = new HashSet<>(), checking = new HashSet<>();
        /**
         * Maps an actor to the execution value whose body was rejected; that actor is skipped only
         * while its state keeps the same execution.
         */
        final LinkedHashMap<UUID,String> blocked = new LinkedHashMap<>();
        /**
         * retry holds the earliest tick mayLoad or adoption may try again; checked holds the tick
         * mayLoad last admitted the actor.
         */
        final LinkedHashMap<UUID,Long> retry = new LinkedHashMap<>(), checked = new LinkedHashMap<>();
        /**
         * Weak keys let an unloaded NPC drop out of the held captures without an explicit release.
         */
        final java.util.Map<LorvifenNpcEntity, Capture> captures = new MapMaker().weakKeys().makeMap();
        /**
         * The counters feed diagnostics only; closed is set by stopping and turns pending read
         * callbacks and new requests into no-ops.
         */
        boolean closed; long order, reads, published, removed, adopted, overflow, checkingTick = Long.MIN_VALUE; Session(MinecraftServer server){this.server=server;}
    }
    /**
     * Keyed by identity, so each server instance has its own session regardless of equals.
     */
    private static final Map<MinecraftServer, Session> SERVERS = new IdentityHashMap<>();
    private NpcCreateNaturalSource(){}

    /**
     * Every caller that mutates session state passes through here first, which is why the plain
     * collections need no locking.
     */
    private static void thread(MinecraftServer server){
        if (server==null||!server.isSameThread()) throw new IllegalStateException("natural_source_server_thread");
    }

    /**
     * Idempotent per server; a first call schedules every stored actor whose state carries a
     * native source at tick 0, so the first tick examines them.
     */
    public static void initialize(MinecraftServer server){
        thread(server); if(SERVERS.containsKey(server)) return;
        Session session = new Session(server); SERVERS.put(server, session);
        for(NpcActorAuthorityPolicy.State state:NpcActorAuthorityService.store(server).states())
            if(NpcCreateLiveExit.nativeSource(state)!=null) due(session,state.token().actor(),0L);
    }

    /**
     * Creates the session lazily, so a call after stopped starts a fresh, open session.
     */
    private static Session session(MinecraftServer server){ thread(server); initialize(server); return SERVERS.get(server); }
    /**
     * Game time is taken from the overworld, falling back to 0 when it is absent; every due, retry
     * and capture tick uses this clock.
     */
    private static long now(Session session){ return session.server.overworld()==null?0L:session.server.overworld().getGameTime(); }
    /**
     * Rescheduling replaces the actor's existing entry; an actor not yet tracked is dropped and
     * counted as overflow once MAX_TRACKED entries exist, while an already tracked one is always
     * rescheduled.
     */
    private static void due(Session session, UUID actor, long when){
        Due old=session.tracked.remove(actor); if(old!=null) session.due.remove(old);
        if(old==null&&session.tracked.size()>=MAX_TRACKED){session.overflow++;return;}
        Due next=new Due(actor,when,++session.order); session.tracked.put(actor,next); session.due.add(next);
    }
    /**
     * Puts the value, then evicts from the front of the map's iteration order until it fits;
     * re-putting a key in an insertion-ordered map keeps its old position, so it is not refreshed.
     */
    private static <T> void bounded(LinkedHashMap<UUID,T> map,UUID actor,T value,int max){map.put(actor,value);while(map.size()>max)map.remove(map.keySet().iterator().next());}

    /**
     * Caches a proof supplied from elsewhere and schedules the actor for the next tick; a null or
     * mismatched proof, or a closed session, throws.
     */
    static void verified(MinecraftServer server, NpcActorAuthorityPolicy.State state, NpcCreateLiveExit.NativeSourceProof proof){
        Session session=session(server); if(session.closed||proof==null||!NpcCreateLiveExit.nativeSourceMatches(proof.source(),state))throw new IllegalStateException("natural_source_proof");
        bounded(session.proofs,state.token().actor(),proof,MAX_PROOFS); due(session,state.token().actor(),now(session)+1);
    }

    /**
     * Clears the actor from scheduling, proofs, queued reads, retry, checked and blocked; an
     * in-flight read and any held capture are left alone.
     */
    public static void forget(MinecraftServer server, UUID actor){
        Session session=SERVERS.get(server); if(session==null)return; thread(server);
        Due old=session.tracked.remove(actor);if(old!=null)session.due.remove(old); session.proofs.remove(actor); session.queued.remove(actor); session.retry.remove(actor); session.checked.remove(actor); session.blocked.remove(actor);
    }

    /** Whether the expected state is still the durable authority state of its actor and carries a native source. */
    private static boolean authority(Session session, NpcActorAuthorityPolicy.State expected){
        NpcActorAuthorityStore store=NpcActorAuthorityService.store(session.server);
        return !session.closed&&store.available()&&store.durable(expected.token().actor())&&
                expected.equals(store.state(expected.token().actor()))&&NpcCreateLiveExit.nativeSource(expected)!=null;
    }

    /**
     * Enqueues at most one read per actor, and none while that actor's read is in flight or the
     * queue already holds MAX_QUEUED entries.
     */
    private static void request(Session session,Object dimension,CompoundTag source,NpcActorAuthorityPolicy.State expected,boolean missing){
        if(!session.closed&&!session.active.contains(expected.token().actor())&&!session.queued.containsKey(expected.token().actor())&&
                session.queued.size()<MAX_QUEUED)session.queued.put(expected.token().actor(),
                new Read(new WeakReference<>(dimension),new WeakReference<>(source),expected,missing,source==null&&!missing));
    }

    /**
     * Decides whether a stored source body may be loaded; every refusal leaves the body where it
     * is, and a missing proof also queues a read.
     */
    public static boolean mayLoad(MinecraftServer server,Object dimension,CompoundTag source,NpcActorAuthorityPolicy.State state){
        Session session=session(server); if(state==null||!authority(session,state))return false;
        // A registered original means the NPC is already live, so loading a stored copy is
        // refused.
        UUID actor=state.token().actor(); if(state.execution().equals(session.blocked.get(actor))||NpcActorAuthorityService.registeredOriginal(server,actor)!=null)return false;
        // Rate limit: after admission at tick 100, retry is 120; another call at tick 100 passes
        // because checked equals the tick, one at 105 fails since 120 > 105, and from 120 on it
        // passes again.
        long tick=now(session); if(session.checked.getOrDefault(actor,-1L)!=tick&&session.retry.getOrDefault(actor,0L)>tick)return false;
        NpcCreateLiveExit.NativeSourceProof proof=session.proofs.get(actor);
        // source is non-null here, so the queued read is a full one that compares the stored body
        // once the proof arrives.
        if(proof==null||!NpcCreateLiveExit.nativeSourceMatches(proof.source(),state)){request(session,dimension,source,state,false);return false;}
        // The per-tick set restarts whenever the game time moves on.
        if(session.checkingTick!=tick){session.checkingTick=tick;session.checking.clear();}
        // A third distinct actor in the same tick is refused and its dimension deferred for
        // recovery; actors already admitted this tick pass again.
        if(!session.checking.contains(actor)&&session.checking.size()>=MAX_READS){NpcCreatePassengerRecovery.defer(server,dimension);return false;}
        // Admission stamps checked with this tick and pushes retry 20 ticks ahead.
        session.checking.add(actor);bounded(session.checked,actor,tick,256);bounded(session.retry,actor,tick+20L,256);
        return NpcCreateLiveExit.nativeSourceCurrent(proof,state,source);
    }

    /**
     * Compares the live NPC's current native source against the cached proof; any IOException or
     * IllegalArgumentException from reading it counts as not restored.
     */
    static boolean restored(LorvifenNpcEntity npc,NpcActorAuthorityPolicy.State state){
        try{Session session=session(npc.level().getServer());return state!=null&&authority(session,state)&&
                NpcCreateLiveExit.nativeSourceCurrent(session.proofs.get(npc.getUUID()),state,NpcCreateLiveExit.currentNativeSource(npc));}
        catch(IOException|IllegalArgumentException invalid){return false;}
    }

    /**
     * Same test as restored, applied to a stored tag instead of a live NPC.
     */
    static boolean verifiedBody(MinecraftServer server,NpcActorAuthorityPolicy.State state,CompoundTag body){
        Session session=session(server);return state!=null&&authority(session,state)&&
                NpcCreateLiveExit.nativeSourceCurrent(session.proofs.get(state.token().actor()),state,body);
    }

    /**
     * Blocks the actor's current execution so tick and mayLoad skip it until its state moves to
     * another execution.
     */
    static void rejectedBody(LorvifenNpcEntity npc,NpcActorAuthorityPolicy.State state){
        if(state==null||NpcCreateLiveExit.nativeSource(state)==null)return;
        bounded(session(npc.level().getServer()).blocked,npc.getUUID(),state.execution(),256);
    }

    /**
     * Outside the adopt scope, or for any other NPC or carrier, this refuses at once; inside it
     * every seat and authority check must still hold.
     */
    static boolean worldSeating(LorvifenNpcEntity npc, Entity carrier){
        WorldSeating scope=WORLD_SEATING.get();
        if(scope==null||scope.original!=npc||scope.carrier!=carrier||npc.isPassenger())return false;
        Session session=session(npc.level().getServer());
        NpcTrainNativeSource provenance=NpcCreateLiveExit.nativeSource(scope.expected);
        if(provenance==null||!authority(session,scope.expected)||NpcActorAuthorityService.registeredOriginal(session.server,npc.getUUID())!=npc||
                carrier.level()!=npc.level()||!npc.createAlightApplied().isEmpty()||!restored(npc,scope.expected))return false;
        // The seat comes from the state's provenance, and it must be the seat the train reports
        // now in the NPC's own dimension and not claimed by another actor.
        NpcCreatePassengerPolicy.Seat reference=provenance.intent().source().seat();
        NpcCreateTrainAccess.Model model=NpcCreateTrainAccess.find(session.server,reference);
        if(model==null||!reference.dimension().equals(npc.level().dimension().identifier().toString())||
                !reference.equals(NpcCreateTrainAccess.seat(model,reference.index(),reference.dimension(),
                now(session),true))||!NpcCreateTrainAccess.seatUncontested(model,reference.index(),npc.getUUID()))
            return false;
        List<Entity> bodies=NpcCreateTrainAccess.carriers(model);
        CompoundTag saved=NpcCreateTrainAccess.stored(model,reference.index());
        // A stored body at that seat is acceptable only if it verifies against the same state; an
        // empty seat store is also accepted.
        return bodies!=null&&bodies.contains(carrier)&&(saved==null||verifiedBody(session.server,
                scope.expected,saved));
    }

    /**
     * Re-seats a live original onto its recorded seat; it returns early unless the NPC is idle,
     * unheld and not moving, and changes nothing until those hold.
     */
    private static void adopt(Session session, NpcActorAuthorityPolicy.State state, LorvifenNpcEntity npc, Object dimension){
        if(npc.isPassenger()||npc.isVehicle()||!npc.isAlive()||npc.isRemoved()||
                npc.isNoAi()||npc.isSleeping()||!NpcCreateLiveExit.frozen(npc)||
                !npc.createAlightApplied().isEmpty()||npc.editorHeld()||npc.interactionPaused()||NpcInventoryMenu.viewing(npc)||
                npc.getTarget()!=null||npc.getLeashHolder()!=null||
                NpcAiOwnership.external(npc)||!npc.getNavigation().isDone()||npc.getMoveControl().hasWanted()) return;
        NpcCreateLiveExit.NativeSourceProof cached=session.proofs.get(npc.getUUID());
        // Without a matching proof a proof-only read is queued, since neither a stored body nor a
        // missing report is passed.
        if(cached==null||!NpcCreateLiveExit.nativeSourceMatches(cached.source(),state)){request(session,dimension,null,state,false);return;}
        Entity carrier=NpcCreateTrainAccess.carrier(dimension);
        if(carrier==null||!NpcCreatePassengerRestoreGate.hooksReady(carrier)) return;
        // The scope must be set before worldSeating and mount run so that checks reached from them
        // recognise this exact NPC and carrier.
        WorldSeating previous=WORLD_SEATING.get(); WORLD_SEATING.set(new WorldSeating(npc,state,carrier));
        try{
            if(!worldSeating(npc,carrier)) return;
            NpcCreatePassengerPolicy.Seat reference=cached.source().intent().source().seat();
            NpcCreateTrainAccess.Model model=NpcCreateTrainAccess.parent(session.server,dimension);
            // saved is read before mounting, so the removal below targets the body that was stored
            // when seating began.
            if(model==null) return; CompoundTag saved=NpcCreateTrainAccess.stored(model,reference.index());
            NpcCreateSourceSeating.mount(carrier,npc,reference.index());
            // After mounting, the state must still be current and the NPC must sit on this carrier
            // at the recorded seat.
            if(!authority(session,state)||npc.getVehicle()!=carrier||!reference.equals(NpcCreateTrainAccess.current(npc,true)))return;
            // A body that no longer restores blocks this execution instead of retrying.
            if(!restored(npc,state)){rejectedBody(npc,state);return;}
            // Removing the stored copy leaves the mounted NPC as the single body; adopted counts
            // only when that removal succeeds or there was none.
            if(saved!=null&&!NpcCreatePassengerStorage.remove(session.server,reference,saved))return;
            session.adopted++;
        }catch(ReflectiveOperationException|RuntimeException|LinkageError unavailable){bounded(session.retry,npc.getUUID(),now(session)+40L,256);}
        finally{if(previous==null)WORLD_SEATING.remove();else WORLD_SEATING.set(previous);}
    }

    /** Holds a seated source NPC for native capture while its proof, seat and authority still match. */
    public static boolean beforeCapture(Object dimension,LorvifenNpcEntity npc){
        // Reads the state afresh from the store, so a capture is held only against what is durable
        // now.
        Session session = session(npc.level().getServer());
        NpcActorAuthorityPolicy.State state=NpcActorAuthorityService.store(session.server).state(npc.getUUID());
        NpcTrainNativeSource provenance=NpcCreateLiveExit.nativeSource(state);
        if(provenance==null||!authority(session,state)||!npc.createAlightApplied().isEmpty())return false;
        NpcCreateLiveExit.NativeSourceProof cached=session.proofs.get(npc.getUUID());
        if(cached==null||!NpcCreateLiveExit.nativeSourceMatches(cached.source(),state)){request(session,dimension,null,state,false);return false;}
        Entity carrier=NpcCreateTrainAccess.carrier(dimension);
        NpcCreateTrainAccess.Model model=NpcCreateTrainAccess.parent(session.server,dimension);
        // The NPC must ride the dimension's carrier as the registered original, sit in its
        // recorded seat uncontested, and restore against its proof.
        if(model==null||carrier!=npc.getVehicle()||NpcActorAuthorityService.registeredOriginal(session.server,npc.getUUID())!=npc||
                !provenance.intent().source().seat().equals(NpcCreateTrainAccess.current(npc,true))||
                !NpcCreateTrainAccess.seatUncontested(model,provenance.intent().source().seat().index(),npc.getUUID())||
                !restored(npc,state)) return false;
        // A new NPC is refused once MAX_PROOFS captures are held; an NPC already held may renew
        // its hold.
        if((session.captures.size()>=MAX_PROOFS&&!session.captures.containsKey(npc))||
                !NpcCreateLiveExit.holdNativeCapture(npc,state))return false;
        // Storing the tick starts the two-tick window after which tick releases the hold.
        session.captures.put(npc,new Capture(state,now(session)));
        return NpcCreateLiveExit.nativeCaptureReady(npc);
    }

    /**
     * Looks up without creating a session, so it reports false once stopped has run.
     */
    static boolean captured(LorvifenNpcEntity npc){
        Session session=SERVERS.get(npc.level().getServer());return session!=null&&session.captures.containsKey(npc);
    }

    /**
     * Allows removal only when the held capture matches this state and the seat's stored body is
     * current against the proof, so a native copy exists before the live NPC goes.
     */
    static boolean removalAllowed(LorvifenNpcEntity npc,NpcActorAuthorityPolicy.State state){
        Session session=SERVERS.get(npc.level().getServer());Capture capture=session==null?null:session.captures.get(npc);
        if(capture==null||!capture.expected.equals(state)||!authority(session,state)||!restored(npc,state)||
                !NpcCreateLiveExit.nativeCaptureReady(npc)) return false;
        NpcCreateLiveExit.NativeSourceProof proof=session.proofs.get(npc.getUUID());
        // proof is non-null here, because restored already required a current proof for this
        // actor.
        NpcCreatePassengerPolicy.Seat reference=proof.source().intent().source().seat();
        NpcCreateTrainAccess.Model model=NpcCreateTrainAccess.find(session.server,reference);
        CompoundTag body=model==null?null:NpcCreateTrainAccess.stored(model,reference.index());
        return body!=null&&NpcCreateLiveExit.nativeSourceCurrent(proof,state,body)&&
                reference.equals(NpcCreateTrainAccess.current(npc,true));
    }

    /**
     * Throws unless removal is allowed, so a caller cannot discard an NPC whose native copy is
     * missing.
     */
    static void discard(LorvifenNpcEntity npc){
        Session session=session(npc.level().getServer());Capture capture=session.captures.get(npc);
        if(capture==null||!removalAllowed(npc,capture.expected))throw new IllegalStateException("natural_source_native_save_missing");
        // The authority service must actually remove the entity; otherwise this throws and the
        // capture is kept.
        NpcActorAuthorityService.discardNaturalSource(npc,capture.expected);
        if(!npc.isRemoved())throw new IllegalStateException("natural_source_not_removed");
        // After removal the hold is dropped and the actor scheduled for the next tick; the removed
        // counter appears as captured in diagnostics.
        session.captures.remove(npc);NpcCreateLiveExit.suspendedNativeSource(npc,capture.expected);session.removed++;due(session,npc.getUUID(),now(session)+1);
    }

    /**
     * Approves a publication only from inside begin's scope, for its exact body, for the seat in
     * the state, while no original is registered and the body is current against the proof.
     */
    public static boolean publicationAllowed(MinecraftServer server,NpcCreatePassengerPolicy.Seat reference,CompoundTag body){
        Publication context=PUBLISHING.get();
        if(context==null||context.server!=server||context.body!=body)return false;
        Session session=session(server);NpcTrainNativeSource source=NpcCreateLiveExit.nativeSource(context.expected);
        return source!=null&&authority(session,context.expected)&&source.intent().source().seat().equals(reference)&&
                NpcActorAuthorityService.registeredOriginal(server,source.intent().source().actor())==null&&
                NpcCreateLiveExit.nativeSourceCurrent(session.proofs.get(source.intent().source().actor()),context.expected,body);
    }

    /**
     * True when the recorded seat is current, has no stored body and is uncontested, and the
     * dimension's carrier has its hooks ready.
     */
    private static boolean vacant(Session session,Object dimension,NpcActorAuthorityPolicy.State state){
        NpcTrainNativeSource source=NpcCreateLiveExit.nativeSource(state);if(source==null)return false;
        NpcCreatePassengerPolicy.Seat ref=source.intent().source().seat();
        NpcCreateTrainAccess.Model model=NpcCreateTrainAccess.parent(session.server,dimension);
        Entity carrier=NpcCreateTrainAccess.carrier(dimension);
        return model!=null&&carrier!=null&&NpcCreatePassengerRestoreGate.hooksReady(carrier)&&
                ref.equals(NpcCreateTrainAccess.seat(model,ref.index(),ref.dimension(),now(session),true))&&
                NpcCreateTrainAccess.stored(model,ref.index())==null&&
                NpcCreateTrainAccess.seatUncontested(model,ref.index(),source.intent().source().actor());
    }

    /**
     * Starts an asynchronous body read; proof-only reads may run while an original is registered,
     * but full reads may not.
     */
    private static void begin(Session session,UUID actor,Read request){
        if(!authority(session,request.expected)||(!request.proofOnly&&
                NpcActorAuthorityService.registeredOriginal(session.server,actor)!=null))return;
        session.active.add(actor);session.reads++;
        // The completion may run off the server thread, so everything after it is handed back via
        // execute.
        NpcActorAuthorityService.store(session.server).readBody(request.expected).whenComplete((bytes,error)->{
            if(session.closed)return;session.server.execute(()->{
                // active is cleared on the server thread before any other check, so a failed or
                // stale read frees its slot for the next tick.
                session.active.remove(actor);if(session.closed||error!=null||!authority(session,request.expected))return;
                try{CompoundTag body=NpcActorAuthorityService.decode(bytes);
                    NpcCreateLiveExit.NativeSourceProof proof=NpcCreateLiveExit.nativeSourceProof(request.expected,body);
                    // A body that yields no proof blocks this execution, which stops further
                    // scheduling until the state changes.
                    if(proof==null){bounded(session.blocked,actor,request.expected.execution(),256);return;}
                    bounded(session.proofs,actor,proof,MAX_PROOFS);Object dimension=request.dimension.get();
                    // A proof-only read ends here, once the proof is cached.
                    if(request.proofOnly)return;
                    if(dimension==null||NpcActorAuthorityService.registeredOriginal(session.server,actor)!=null)return;
                    // A missing body is published only into a vacant seat, under the PUBLISHING
                    // scope that publicationAllowed checks.
                    if(request.missing){if(!vacant(session,dimension,request.expected))return;
                        Publication previous=PUBLISHING.get();PUBLISHING.set(new Publication(session.server,request.expected,body));
                        try{if(!NpcCreatePassengerStorage.publishCanonical(session.server,proof.source().intent().source().seat(),body))return;
                            session.published++;}
                        finally{if(previous==null)PUBLISHING.remove();else PUBLISHING.set(previous);}}
                    else{NpcCreateTrainAccess.Model model=NpcCreateTrainAccess.parent(session.server,dimension);CompoundTag source=request.source.get();
                        if(model==null||source==null||NpcCreateTrainAccess.stored(model,proof.source().intent().source().seat().index())!=source||
                                !NpcCreateLiveExit.nativeSourceCurrent(proof,request.expected,source))return;}
                    // Both a successful publication and a confirmed stored body hand the dimension
                    // to recovery; decode or runtime failures instead push retry 100 ticks ahead.
                    NpcCreatePassengerRecovery.defer(session.server,dimension);
                }catch(IOException|RuntimeException|LinkageError invalid){bounded(session.retry,actor,now(session)+100L,256);}
            });
        });
    }

    /** Matures up to eight due sources per tick and keeps concurrent body reads within the shared ceiling. */
    public static void tick(MinecraftServer server){
        // Processing order matters: stale capture holds are released first, then due actors, then
        // new reads.
        Session session=session(server);if(session.closed)return;long tick=now(session);
        // Iterates a copy because entries are removed while looping; a hold from tick 100 survives
        // at 102 and is released at 103.
        for(java.util.Map.Entry<LorvifenNpcEntity,Capture> entry:java.util.List.copyOf(session.captures.entrySet()))
            if(entry.getKey()!=null&&tick-entry.getValue().tick>2){session.captures.remove(entry.getKey());
                NpcCreateLiveExit.releaseNativeCapture(entry.getKey());}
        // At most eight entries are examined per call; later due entries wait for following ticks.
        int examined=8;while(examined-->0&&!session.due.isEmpty()&&session.due.peek().tick<=tick){
            Due item=session.due.remove();session.tracked.remove(item.actor);
            NpcActorAuthorityPolicy.State state=NpcActorAuthorityService.store(server).state(item.actor);
            // An actor whose state lost its native source is forgotten rather than rescheduled.
            NpcTrainNativeSource source=NpcCreateLiveExit.nativeSource(state);if(source==null){forget(server,item.actor);continue;}
            // Rescheduling 40 ticks ahead happens before the remaining checks, so an actor that
            // fails them is still revisited.
            due(session,item.actor,tick+40L);if(!authority(session,state)||state.execution().equals(session.blocked.get(item.actor)))continue;
            NpcCreatePassengerPolicy.Seat reference=source.intent().source().seat();
            NpcCreateTrainAccess.Model model=NpcCreateTrainAccess.find(server,reference);if(model==null)continue;
            Object dimension=NpcCreateTrainAccess.nativeDimension(model,reference.dimension());if(dimension==null||NpcCreateTrainAccess.carrier(dimension)==null)continue;
            LorvifenNpcEntity original=NpcActorAuthorityService.registeredOriginal(server,item.actor);
            // A live original is adopted onto its seat instead of reading a stored body.
            if(original!=null){adopt(session,state,original,dimension);continue;}
            CompoundTag body=NpcCreateTrainAccess.stored(model,reference.index());NpcCreateLiveExit.NativeSourceProof proof=session.proofs.get(item.actor);
            // A missing body requests a read that may publish one; a present body with no matching
            // proof requests a full comparison; with both in place, recovery is deferred.
            if(body==null||proof==null||!NpcCreateLiveExit.nativeSourceMatches(proof.source(),state))request(session,dimension,body,state,body==null);
            else NpcCreatePassengerRecovery.defer(server,dimension);
        }
        // Reads already running here and in cleanup count against MAX_READS: with one active in
        // each, starts is 0; a negative result starts nothing.
        int starts=MAX_READS-session.active.size()-NpcTrainSourceCleanup.activeReads(server);
        while(starts-->0&&!session.queued.isEmpty()){Iterator<Map.Entry<UUID,Read>> iterator=session.queued.entrySet().iterator();
            Map.Entry<UUID,Read> entry=iterator.next();UUID actor=entry.getKey();Read request=entry.getValue();iterator.remove();begin(session,actor,request);}
    }

    /**
     * Lets cleanup subtract this session's in-flight reads from the shared ceiling.
     */
    static int activeReads(MinecraftServer server){Session s=SERVERS.get(server);return s==null?0:s.active.size();}
    /**
     * Marks the session closed but keeps it, so pending read callbacks can still see the flag and
     * return.
     */
    public static void stopping(MinecraftServer server){Session s=SERVERS.get(server);if(s!=null)s.closed=true;}
    /**
     * Dropping the session means a later session(server) call would build a fresh one.
     */
    public static void stopped(MinecraftServer server){SERVERS.remove(server);}
    /**
     * The captured field reports the removed counter, that is, completed discards.
     */
    public static String diagnostics(MinecraftServer server){Session s=SERVERS.get(server);return s==null?"tracked=0,active=0":"tracked="+s.tracked.size()+",queued="+s.queued.size()+",active="+s.active.size()+",reads="+s.reads+",published="+s.published+",captured="+s.removed+",adopted="+s.adopted+",blocked="+s.blocked.size()+",overflow="+s.overflow;}
}
