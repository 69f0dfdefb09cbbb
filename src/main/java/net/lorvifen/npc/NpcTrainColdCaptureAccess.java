/*
 * Moves an NPC riding a train into a cold, stored form in four phases: prepare, remove, commit,
 * finish. `prepare` checks the live entity and its encoded body, builds a capture intent keyed by
 * the body's SHA-256 digest, and asks the authority store to record a prepared state. The result
 * is a `Ticket` that carries the shared state from phase to phase. `remove` discards the original
 * only after `ready` re-validates the store root, the entity, the train and the geometry. `commit`
 * then persists the committed state and `finish` cleans it up; both store callbacks resume on the
 * server thread. `discardCommittedSource` handles a separate case: an original that still exists
 * while its root is stable and holds a pending capture.
 */
package net.lorvifen.npc;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.lorvifen.npc.compat.NpcCreateColdGeometryAccess;
import net.lorvifen.npc.compat.NpcCreateTrainAccess;
import net.lorvifen.npc.compat.NpcCreateTrainCollisionAccess;
import net.lorvifen.npc.core.NpcActorAuthorityPolicy;
import net.lorvifen.npc.core.NpcTrainColdBody;
import net.lorvifen.npc.core.NpcTrainColdCapture;
import net.lorvifen.npc.core.NpcTrainColdRuntime;
import net.lorvifen.npc.core.NpcTrainColdTransition;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

public final class NpcTrainColdCaptureAccess {
    /**
     * Holds the ticket whose removal is in progress on this thread, so that `removalScope` can
     * recognise the discard that `remove` starts.
     */
    private static final ThreadLocal<Ticket> REMOVING = new ThreadLocal<>();

    private NpcTrainColdCaptureAccess() {}

    /**
     * Carries one capture through its phases. The flags and states are read and written only on
     * the server thread, in code that `game` runs or that checks `isSameThread` first.
     */
    public static final class Ticket {
        /**
         * Held weakly so the ticket does not keep a discarded entity reachable. Every use after
         * `prepare` re-reads it and rechecks it.
         */
        private final WeakReference<LorvifenNpcEntity> original;
        private final NpcActorAuthorityPolicy.State sourceRoot;
        private final byte[] body;
        private final NpcTrainColdBodyAccess.Decoded decoded;
        private final NpcTrainColdTransition intent;
        private final Object train;
        private final Object carriage;
        /**
         * Not final: `release` clears it once the collision watch is handed back, so a second
         * release does nothing.
         */
        private NpcCreateTrainCollisionAccess.Motion motion;
        private final UUID finishOperation;
        /**
         * The three authority states are filled in order by `prepare`, `commit` and `finish`. Each
         * phase checks the state left by the phase before it.
         */
        private NpcActorAuthorityPolicy.State prepared;
        private NpcActorAuthorityPolicy.State committed;
        private NpcActorAuthorityPolicy.State clean;
        private boolean removed;
        /**
         * Set while a store call of `commit` or `finish` is outstanding, and cleared in every
         * callback path. This blocks a second concurrent commit and still allows a retry after a
         * failure.
         */
        private boolean committing;
        private boolean finished;
        private Ticket(
                LorvifenNpcEntity original,
                NpcActorAuthorityPolicy.State sourceRoot,byte[] body,
                NpcTrainColdBodyAccess.Decoded decoded,
                NpcTrainColdTransition intent,NpcCreateTrainAccess.Model model,
                NpcCreateTrainCollisionAccess.Motion motion) {
            this.original=new WeakReference<>(original);this.sourceRoot=sourceRoot;this.body=body;
            this.decoded=decoded;this.intent=intent;train=model.train();carriage=model.carriage();
            this.motion=motion;
            // Redraws until the UUID differs from the intent's operation id, so the finish step
            // never reuses the capture operation's identifier.
            UUID operation;do{operation=UUID.randomUUID();}while(operation.equals(intent.operation()));
            finishOperation=operation;
        }
        public NpcActorAuthorityPolicy.State prepared(){return prepared;}
        public boolean removed(){return removed;}
        public boolean finished(){return finished;}
        /**
         * Returns a clone so callers cannot alter the bytes whose digest the prepared state was
         * checked against.
         */
        public byte[] copySource(){return body.clone();}
    }
    /**
     * Formats the SHA-256 digest as hex. Every Java platform must provide SHA-256, so the checked
     * exception is turned into an `AssertionError`.
     */
    private static String digest(byte[] value){
        try{return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(value));}
        catch(NoSuchAlgorithmException impossible){throw new AssertionError(impossible);}
    }
    /**
     * Runs the action inline on the server thread, or queues it there otherwise. The store
     * callbacks use it so that all ticket mutation happens on the server thread.
     */
    private static void game(MinecraftServer server,Runnable action){
        if(server.isSameThread())action.run();else server.execute(action);
    }
    /**
     * Requires the NPC to be live and free of every tie the code checks: riding, leashes, menus,
     * targets, work or cargo handoffs, external AI ownership and pending passenger or exit
     * markers. It returns false on null.
     */
    private static boolean safe(LorvifenNpcEntity npc){
        return npc != null && !npc.isRemoved() && npc.isAlive() && !npc.noPhysics && !npc.isPassenger()
                && !npc.isVehicle() && !npc.isSleeping() && npc.getLeashHolder() == null && !npc.editorHeld()
                && !npc.interactionPaused() && !NpcInventoryMenu.viewing(npc) && npc.getTarget() == null
                && npc.createPassengerReceipt().isEmpty() && npc.createLiveExitMarker().isEmpty()
                && !NpcNativeWorkService.busy(npc.level().getServer(),npc.getUUID())
                && npc.employmentId.isEmpty() && !npc.blockCargo().present()
                && !NpcWorkExecution.handoffBusy(npc)
                && !npc.createJobs().handoffBusy() && !npc.kinetics().handoffBusy()
                && !NpcAiOwnership.external(npc);
    }
    /**
     * Non-server levels count as observed. Otherwise the NPC counts as unobserved only when its
     * background location is not watched.
     */
    private static boolean unobserved(LorvifenNpcEntity npc){
        return npc.level() instanceof ServerLevel level
                && !NpcBackgroundDefinition.watched(level,NpcActorAuthorityService.location(npc));
    }
    /**
     * Hands the collision motion watch back at most once, because it nulls the field after
     * releasing.
     */
    private static void release(MinecraftServer server,Ticket ticket){
        if(ticket.motion!=null){
            NpcCreateTrainCollisionAccess.releaseMotion(server,ticket.motion);
            ticket.motion=null;
        }
    }

    /**
     * Every synchronous failure, including the deliberate `IllegalStateException`s, becomes a
     * failed future rather than a thrown exception. Negative clock revisions or simulation values
     * are rejected.
     */
    public static CompletableFuture<Ticket> prepare(LorvifenNpcEntity npc,NpcTrainColdSupportAccess.Source source,long clockRevision,long simulation){
        try{
            if(npc==null||npc.level().getServer()==null||clockRevision<0||simulation<0)throw new IllegalStateException("cold_capture_server");
            MinecraftServer server=npc.level().getServer();
            // Must run on the server thread, and the source must still match what
            // `NpcTrainColdSupportAccess` recorded for this NPC.
            if(!server.isSameThread()||!safe(npc)||!unobserved(npc)
                    ||!NpcTrainColdSupportAccess.unchanged(server,npc,source))
                throw new IllegalStateException("cold_capture_source");
            byte[] encoded=source.copyBody();NpcTrainColdBodyAccess.Decoded decoded=NpcTrainColdBodyAccess.decode(encoded);
            NpcTrainColdBody body=decoded.body();
            // A body stored in WORLD space also needs background simulation enabled on the NPC.
            // Either space needs a shape and a placement.
            if(body.shape().isEmpty()||body.placement().isEmpty()
                    ||(body.space()==NpcTrainColdBody.Space.WORLD&&!npc.backgroundEnabled()))
                throw new IllegalStateException("cold_capture_context");
            NpcActorAuthorityStore store=NpcActorAuthorityService.store(server);
            NpcActorAuthorityPolicy.State expected=store.state(npc.getUUID());
            NpcCreateTrainAccess.Model model=NpcCreateTrainAccess.find(server,decoded.trip().trip().seat());
            if(model==null)throw new IllegalStateException("cold_capture_native_source");
            // Motion is watched only for CARRIAGE-space bodies. `ready` uses it to accept a
            // snapshot that changed because the carriage moved.
            NpcCreateTrainCollisionAccess.Motion motion=body.space()==NpcTrainColdBody.Space.CARRIAGE
                    ?NpcCreateTrainCollisionAccess.watchMotion(npc,source).orElse(null):null;
            // The runtime intent marks the NPC as simulated only when background is enabled and AI
            // is on.
            NpcTrainColdRuntime cold=NpcTrainColdRuntime.intent(body.capture(),decoded.trip(),
                    npc.backgroundEnabled()&&!npc.isNoAi(),clockRevision,simulation);
            NpcTrainColdTransition intent=NpcTrainColdTransition.captureIntent(cold,decoded.trip(),digest(encoded));
            Ticket ticket=new Ticket(npc,expected,encoded,decoded,intent,model,motion);
            CompletableFuture<Ticket> result=new CompletableFuture<>();
            // The store call may complete on another thread. The callback is bounced back to the
            // server thread before it touches the ticket or releases motion.
            store.prepareTrainCold(expected,intent,encoded,NpcActorAuthorityService.location(npc))
                    .whenComplete((prepared,error)->game(server,()->{
                        if(error!=null){release(server,ticket);result.completeExceptionally(error);return;}
                        // Any failure or mismatch releases the motion watch, so a rejected
                        // preparation does not leave a collision observer behind.
                        if(!intent.matchesPreparationData(expected,prepared)){
                            release(server,ticket);result.completeExceptionally(new IllegalStateException("cold_capture_prepare_result"));return;
                        }
                        ticket.prepared=prepared;result.complete(ticket);
                    }));
            return result;
        }catch(Exception invalid){return CompletableFuture.failedFuture(invalid);}
    }

    /**
     * True only when the store is available and durable for the actor and currently holds exactly
     * the expected state. A null expected state always fails.
     */
    private static boolean root(MinecraftServer server,Ticket ticket,
            NpcActorAuthorityPolicy.State expected){
        NpcActorAuthorityStore store=NpcActorAuthorityService.store(server);
        return store.available()&&store.durable(ticket.intent.cold().capture().actor())
                &&expected!=null&&expected.equals(store.state(ticket.intent.cold().capture().actor()));
    }
    /**
     * Re-validates everything `prepare` relied on just before removal. This covers the phase, the
     * match with the source root, the body digest, the identity, epoch and revision of the entity,
     * the trip it is on, and the identity of the train and carriage objects.
     */
    private static boolean ready(MinecraftServer server,Ticket ticket) throws IOException{
        if(server==null||!server.isSameThread()||ticket==null||ticket.removed||ticket.committing||ticket.finished
                ||ticket.prepared==null||ticket.prepared.phase()!=NpcActorAuthorityPolicy.Phase.PREPARED
                ||!root(server,ticket,ticket.prepared)
                ||!ticket.intent.matchesPreparationData(ticket.sourceRoot,ticket.prepared)
                ||!digest(ticket.body).equals(ticket.prepared.bodyDigest()))return false;
        LorvifenNpcEntity npc=ticket.original.get();NpcTrainColdCapture capture=ticket.intent.cold().capture();
        if(!safe(npc)||npc.level().getServer()!=server||!unobserved(npc)
                ||NpcActorAuthorityService.registeredOriginal(server,capture.actor())!=npc
                ||npc.actorAuthorityEpoch()!=capture.sourceEpoch()||npc.revision()!=capture.revision()
                ||!capture.refersTo(npc.ride().trip().state()))return false;
        NpcCreateTrainAccess.Model model=NpcCreateTrainAccess.find(server,ticket.decoded.trip().trip().seat());
        if(model==null||model.train()!=ticket.train||model.carriage()!=ticket.carriage)return false;
        byte[] actual=NpcActorAuthorityService.snapshot(npc);
        // A snapshot differing from the captured original is accepted only if the carriage motion
        // watch reports exactly that snapshot as the observed body. Without a watch, the
        // difference fails.
        if(!Arrays.equals(actual,ticket.decoded.body().copyOriginal())){
            if(ticket.motion==null)return false;
            Optional<byte[]> observed=NpcCreateTrainCollisionAccess.observedBody(server,ticket.motion);
            if(observed.isEmpty()||!Arrays.equals(actual,observed.get()))return false;
        }
        Optional<NpcCreateColdGeometryAccess.Observation> geometry=NpcCreateColdGeometryAccess.read(
                server,ticket.decoded.trip().trip().seat(),ticket.decoded.body().shape().orElseThrow().region());
        // The geometry must exist, must not be hazardous, and must match the frame's digest. The
        // root and the snapshot are checked again afterwards, so the result reflects state after
        // the geometry read.
        return geometry.isPresent()&&!geometry.get().geometry().hazardous()
                &&geometry.get().geometry().digest().equals(capture.frame().geometry())
                &&root(server,ticket,ticket.prepared)
                &&Arrays.equals(actual,NpcActorAuthorityService.snapshot(npc));
    }
    /**
     * Returns false when not ready. Once discard has been attempted, it either marks the ticket
     * removed or throws, so a half-done removal is never reported as false.
     */
    public static boolean remove(MinecraftServer server,Ticket ticket) throws IOException{
        if(!ready(server,ticket))return false;
        // The previous ticket is saved and restored in `finally`, so nested calls leave the outer
        // scope intact.
        LorvifenNpcEntity npc=ticket.original.get();Ticket prior=REMOVING.get();REMOVING.set(ticket);
        try{NpcActorAuthorityService.discardTrainCold(npc,ticket);}finally{if(prior==null)REMOVING.remove();else REMOVING.set(prior);}
        // Success needs a DISCARDED removal and no registered original for the UUID. Any other
        // removal reason counts as failure.
        if(npc.isRemoved()&&npc.getRemovalReason()==Entity.RemovalReason.DISCARDED
                &&NpcActorAuthorityService.registeredOriginal(server,npc.getUUID())==null){
            ticket.removed=true;release(server,ticket);return true;
        }
        throw new IllegalStateException("cold_capture_original_not_removed");
    }
    /**
     * Returns true only while `remove` of this ticket is running on the current server thread and
     * the prepared root still matches the entity's UUID and epoch.
     */
    static boolean removalScope(LorvifenNpcEntity npc,Ticket ticket){
        MinecraftServer server=npc==null?null:npc.level().getServer();
        return server!=null&&server.isSameThread()&&ticket!=null&&REMOVING.get()==ticket
                &&ticket.original.get()==npc&&!ticket.removed&&ticket.prepared!=null
                &&ticket.prepared.phase()==NpcActorAuthorityPolicy.Phase.PREPARED
                &&root(server,ticket,ticket.prepared)
                &&ticket.intent.matchesPreparationData(ticket.sourceRoot,ticket.prepared)
                &&ticket.prepared.source().actor().equals(npc.getUUID())
                &&ticket.prepared.source().epoch()==npc.actorAuthorityEpoch();
    }
    /**
     * Safe to call again. A finished ticket returns its clean state while the root still holds it,
     * and a ticket already committed skips straight to `finish`.
     */
    public static CompletableFuture<NpcActorAuthorityPolicy.State> commit(MinecraftServer server,Ticket ticket){
        if(server==null||!server.isSameThread()||ticket==null)
            return CompletableFuture.failedFuture(new IllegalStateException("cold_capture_commit_source"));
        if(ticket.finished)return root(server,ticket,ticket.clean)
                ?CompletableFuture.completedFuture(ticket.clean)
                :CompletableFuture.failedFuture(new IllegalStateException("cold_capture_finished_changed"));
        // Compares the root against the committed state when a commit already succeeded but its
        // finish failed, and against the prepared state otherwise.
        NpcActorAuthorityPolicy.State expected=ticket.committed==null?ticket.prepared:ticket.committed;
        // Commit requires a completed removal and no registered original for the actor.
        if(!ticket.removed||ticket.committing||!root(server,ticket,expected)
                ||NpcActorAuthorityService.registeredOriginal(server,ticket.intent.cold().capture().actor())!=null)
            return CompletableFuture.failedFuture(new IllegalStateException("cold_capture_commit_source"));
        ticket.committing=true;CompletableFuture<NpcActorAuthorityPolicy.State> result=new CompletableFuture<>();
        if(ticket.committed!=null){finish(server,ticket,result);return result;}
        NpcActorAuthorityService.store(server).commitTrainCold(ticket.prepared)
                .whenComplete((committed,error)->game(server,()->{
                    // Clearing `committing` on failure lets the caller retry `commit` from the
                    // prepared state.
                    if(error!=null){ticket.committing=false;result.completeExceptionally(error);return;}
                    // The committed state must match the intent and be the live root. The original
                    // must also still be unregistered; otherwise the commit is reported as failed.
                    if(!ticket.intent.matchesCommitData(ticket.prepared,committed)||!root(server,ticket,committed)
                            ||NpcActorAuthorityService.registeredOriginal(server,committed.token().actor())!=null){
                        ticket.committing=false;
                        result.completeExceptionally(new IllegalStateException("cold_capture_commit_result"));
                        return;
                    }
                    ticket.committed=committed;finish(server,ticket,result);
                }));
        return result;
    }
    /**
     * Clears the cleanup marker with the ticket's own finish operation id. The clean state must be
     * the live root and must still refer to this capture before the ticket counts as finished.
     */
    private static void finish(MinecraftServer server,Ticket ticket,
            CompletableFuture<NpcActorAuthorityPolicy.State> result){
        NpcActorAuthorityService.store(server)
                .finishTrainColdCapture(ticket.committed,ticket.finishOperation)
                .whenComplete((clean,failed)->game(server,()->{
                    ticket.committing=false;
                    if(failed!=null){result.completeExceptionally(failed);return;}
                    if(!root(server,ticket,clean)||!ticket.intent.cold().refersTo(clean)){
                        result.completeExceptionally(new IllegalStateException("cold_capture_finish_result"));
                        return;
                    }
                    ticket.clean=clean;ticket.finished=true;result.complete(clean);
                }));
    }
    /**
     * Records which original and which stable root a committed-source discard is running for.
     * `committedRemovalScope` reads it on the same thread.
     */
    private record Recovery(LorvifenNpcEntity original,NpcActorAuthorityPolicy.State root){}
    private static final ThreadLocal<Recovery> RECOVERING=new ThreadLocal<>();
    /**
     * Handles an original still registered after its capture was committed. The root must be
     * STABLE, decode to CAPTURE_PENDING, and match the pending data, and the snapshot and epoch of
     * the entity must match the captured body.
     */
    public static boolean discardCommittedSource(
            LorvifenNpcEntity npc,NpcActorAuthorityPolicy.State expected,
            byte[] source) throws IOException{
        if(npc==null||npc.level().getServer()==null||!npc.level().getServer().isSameThread()
                ||npc.isRemoved()||!safe(npc)||NpcActorAuthorityService.registeredOriginal(
                npc.level().getServer(),npc.getUUID())!=npc||expected==null
                ||expected.phase()!=NpcActorAuthorityPolicy.Phase.STABLE)return false;
        NpcTrainColdBodyAccess.Decoded decoded=NpcTrainColdBodyAccess.current(npc.level().getServer(),expected,source);
        NpcTrainColdTransition value=NpcTrainColdTransition.decode(expected.execution());
        if(value.kind()!=NpcTrainColdTransition.Kind.CAPTURE_PENDING||!value.matchesPendingData(expected)
                ||npc.actorAuthorityEpoch()!=decoded.body().capture().sourceEpoch()
                ||!Arrays.equals(NpcActorAuthorityService.snapshot(npc),decoded.body().copyOriginal()))return false;
        // Rejects reentry: one recovery discard per thread at a time.
        if(RECOVERING.get()!=null)return false;
        RECOVERING.set(new Recovery(npc,expected));try{NpcActorAuthorityService.discardCommittedTrainCold(npc,expected);}
        finally{RECOVERING.remove();}
        // Returns whether the discard removed the entity and unregistered it.
        return npc.isRemoved()&&NpcActorAuthorityService.registeredOriginal(npc.level().getServer(),npc.getUUID())==null;
    }
    /**
     * Returns true only during `discardCommittedSource` for the same entity and root, with the
     * store still durable and holding that root.
     */
    static boolean committedRemovalScope(LorvifenNpcEntity npc,NpcActorAuthorityPolicy.State expected){
        Recovery scope=RECOVERING.get();MinecraftServer server;
        if(scope==null||scope.original()!=npc||!scope.root().equals(expected)
                ||npc.level().getServer()==null)return false;
        server=npc.level().getServer();
        NpcActorAuthorityStore store=NpcActorAuthorityService.store(server);
        return server.isSameThread()&&store.available()&&store.durable(npc.getUUID())
                &&expected.equals(store.state(npc.getUUID()));
    }
    /**
     * Releases the motion watch for a ticket that will not proceed. Off-thread or null calls do
     * nothing.
     */
    public static void releaseObservation(MinecraftServer server,Ticket ticket){
        if(server==null||!server.isSameThread()||ticket==null)return;release(server,ticket);
    }
}
