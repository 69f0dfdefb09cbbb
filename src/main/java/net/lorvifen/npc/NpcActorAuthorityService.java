/*
 * Gates the lifecycle of NPC actor entities on a server against a persistent per-world authority
 * store. A lazily opened session for each server holds that store, weak references to the live
 * instance for each UUID, and admission counters. Entities pass `beforeAdmission` before joining a
 * level and are registered in `afterAdmission`. The `canOwn`/`canAffect`/`canLive` checks then
 * consult the store and the registry. Transfers run as `prepareTransfer`, then `removePrepared`,
 * then `commitRemoved`, or `abortTransfer` followed by `resumeAborted`. A thread-local context
 * marks which actor is inside a removal or detached-load scope, and snapshots travel as
 * size-capped NBT envelopes compared by SHA-256 digest.
 */
package net.lorvifen.npc;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.CompletableFuture;

import net.lorvifen.npc.core.NpcActorAuthorityPolicy;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.level.entity.EntityAccess;
import net.minecraft.world.level.storage.LevelResource;

public final class NpcActorAuthorityService {
	/**
	 * Written into every envelope and compared exactly by decode; any other value makes decode
	 * fail with `actor_body_format_requires_migration`.
	 */
	private static final String SNAPSHOT_FORMAT = "dnpc-actor-v1/neoforge/26.3";
	/**
	 * Limit on encoded envelope size; decode rejects longer arrays and gives the NBT reader a
	 * quota of eight times this, 33,554,432.
	 */
	private static final int MAX_SNAPSHOT = 4 * 1024 * 1024;
	/**
	 * `createCandidate` stamps the expected token epoch into the decoded tag under this key before
	 * loading it.
	 */
	public static final String EPOCH_KEY = "LorvifenNpcAuthorityEpoch";
	/**
	 * Keyed by server object identity and guarded by the class lock, which `initialize`,
	 * `session`, `stopped` and `released` all take.
	 */
	private static final Map<MinecraftServer, Session> SESSIONS = new IdentityHashMap<>();
	/**
	 * Reported to callers through `RemovalScope.removal()`: NORMAL for permitted cleanup or
	 * deletion, TRANSFER inside a transfer, REJECTED when `removal` finds the actor may not be
	 * affected.
	 */
	public enum Removal { NORMAL, TRANSFER, REJECTED }
	/**
	 * `cleanup` treats only CLEANUP and DELETED as bypassing authority checks. DETACHED_READ lets
	 * `readAllowed` pass. Any other kind active for an actor makes `canOwn` return false for it.
	 */
	private enum Kind { CLEANUP, NATURAL_COMPLETION, TRANSFER, DELETED, DETACHED_READ, REJECTED }
	/**
	 * The actor is matched by reference (==), so a scope affects only that exact entity object,
	 * not others sharing its UUID.
	 */
	private record Context(LorvifenNpcEntity actor, Kind kind) {}
	/**
	 * Per-server state; its own monitor guards `instances`, `reported` and the counters, while
	 * `store` is used both inside and outside that lock.
	 */
	private static final class Session {
		final NpcActorAuthorityStore store; final Map<UUID, WeakReference<LorvifenNpcEntity>> instances = new HashMap<>();
		final Set<String> reported = new HashSet<>(); long checked, admitted, rejected, quarantined, duplicates;
		/**
		 * The store lives under the world root; an IOException here propagates to `initialize`,
		 * which wraps it.
		 */
		Session(MinecraftServer server)throws IOException{store=new NpcActorAuthorityStore(server.getWorldPath(LevelResource.ROOT).resolve("data/lorvifen_npc_core/actors"));}
	}
	/**
	 * A stopped server stays in STOPPED so it can never get a new session; weak keys let the
	 * server object still be collected.
	 */
	private static final Set<MinecraftServer> STOPPED = Collections.newSetFromMap(new WeakHashMap<>()); private static final ThreadLocal<Context> CONTEXT = new ThreadLocal<>();
	/**
	 * The `previous` field initializer runs before the constructor body sets the new context, so
	 * scopes nest and `close` restores the outer one. Scopes must be closed on the same thread,
	 * via try-with-resources.
	 */
	public static final class RemovalScope implements AutoCloseable{private final Context previous=CONTEXT.get();private final Removal removal;private RemovalScope(LorvifenNpcEntity a,Kind k,Removal r){removal=r;CONTEXT.set(new Context(a,k));}public Removal removal(){return removal;}public void close(){if(previous==null)CONTEXT.remove();else CONTEXT.set(previous);}}
	/**
	 * Idempotent per server; it throws `actor_server_stopped` once `stopped` has run for that
	 * server.
	 */
	private NpcActorAuthorityService(){} public static synchronized void initialize(MinecraftServer s){if(STOPPED.contains(s))throw new IllegalStateException("actor_server_stopped");if(SESSIONS.containsKey(s))return;try{SESSIONS.put(s,new Session(s));}catch(IOException e){throw new IllegalStateException("Cannot open DNPC actor authority; existing data was preserved",e);}}
	/**
	 * Because `session` calls `initialize`, every public entry point opens the store on first use
	 * and throws after shutdown.
	 */
	private static synchronized Session session(MinecraftServer s){initialize(s);return SESSIONS.get(s);} public static NpcActorAuthorityStore store(MinecraftServer s){return session(s).store;}
	/**
	 * Server thread only; returns the registered live instance for the UUID or null if none is
	 * live.
	 */
	public static LorvifenNpcEntity registeredOriginal(MinecraftServer s,UUID id){if(!s.isSameThread())throw new IllegalStateException("actor_server_thread");Session h=session(s);synchronized(h){return instance(h,id);}}
	/**
	 * Session removal and stop-marking happen under the class lock, but the store is closed
	 * outside it and close failures are only logged. `cleanup(n)` is true only when this thread's
	 * context names this exact actor with CLEANUP or DELETED.
	 */
	public static void stopped(MinecraftServer s){Session h;synchronized(NpcActorAuthorityService.class){STOPPED.add(s);h=SESSIONS.remove(s);}if(h!=null){try{h.store.close();}catch(IOException e){LorvifenNpc.LOGGER.error("NPC actor writer did not close cleanly; recovery records were retained",e);}}} private static MinecraftServer server(LorvifenNpcEntity n){return n.level().getServer();} private static boolean cleanup(LorvifenNpcEntity n){Context c=CONTEXT.get();return c!=null&&c.actor()==n&&(c.kind()==Kind.CLEANUP||c.kind()==Kind.DELETED);}
	/**
	 * The caller must hold the session lock. A collected referent or a removed entity prunes the
	 * entry and yields null, so stale registrations never block a new instance.
	 */
	private static LorvifenNpcEntity instance(Session h,UUID id){WeakReference<LorvifenNpcEntity> r=h.instances.get(id);LorvifenNpcEntity e=r==null?null:r.get();if(e==null||e.isRemoved()){h.instances.remove(id);return null;}return e;}
	/**
	 * Client levels and levels without a server always allow reads, as does a detached load of
	 * this actor. Otherwise a different live instance with the same UUID refuses the read.
	 */
	private static NpcActorAuthorityPolicy.Admission admission(Session h,LorvifenNpcEntity e){return h.store.admission(e.getUUID(),e.actorAuthorityEpoch());} public static boolean readAllowed(LorvifenNpcEntity n,CompoundTag v){if(n.level().isClientSide()||server(n)==null)return true;Context c=CONTEXT.get();if(c!=null&&c.actor()==n&&c.kind()==Kind.DETACHED_READ)return true;Session h=session(server(n));synchronized(h){LorvifenNpcEntity i=instance(h,n.getUUID());if(i!=null&&i!=n)return false;}
		// Inside the passenger-restore native scope, that gate alone decides.
		if(NpcCreatePassengerRestoreGate.nativeScope())return NpcCreatePassengerRestoreGate.nativeRead(n,v);
		// Any one gate or the store's native-registration check suffices; the live-exit gate is
		// asked only when the entity carries a non-empty live-exit marker.
		return NpcTrainColdRestoreReadGate.readAllowed(n,v)||NpcTrainColdCaptureReadGate.readAllowed(n,v)||NpcTrainColdWorldReadGate.readAllowed(n,v)||NpcTrainExitRuntime.readAllowed(n,v)||(!n.createLiveExitMarker().isEmpty()&&NpcCreateLiveExit.readAllowed(n,v))||h.store.canRegisterNative(n.getUUID(),n.actorAuthorityEpoch())||NpcCreatePassengerRestoreGate.nativeRead(n,v);}
	/**
	 * Non-NPC entities pass untouched. A second object whose UUID is already live counts as a
	 * duplicate: it is rejected, `rejected` and `duplicates` each rise by one, and the report
	 * reason is `duplicate_instance`. An allowed entity with no stored state but a non-zero epoch
	 * is admitted yet counted as quarantined.
	 */
	public static boolean beforeAdmission(EntityAccess access){if(!(access instanceof LorvifenNpcEntity n))return true;Session h=session(server(n));boolean allowed;synchronized(h){h.checked++;var a=admission(h,n);boolean unknown=h.store.state(n.getUUID())==null&&n.actorAuthorityEpoch()!=0L;LorvifenNpcEntity existing=instance(h,n.getUUID());boolean duplicate=existing!=null&&existing!=n;allowed=!duplicate&&!n.actorAuthorityRejected()&&(h.store.canRegisterNative(n.getUUID(),n.actorAuthorityEpoch())||NpcTrainColdRestoreReadGate.nativeAdmission(n)||NpcCreatePassengerRestoreGate.nativeAdmission(n)||NpcCreateLiveExit.nativeAdmission(n)||NpcTrainColdCaptureReadGate.nativeAdmission(n)||NpcTrainColdWorldReadGate.nativeAdmission(n)||NpcTrainExitRuntime.nativeAdmission(n));if(!allowed){n.rejectActorAuthority();h.rejected++;if(duplicate)h.duplicates++;report(h,n,duplicate?"duplicate_instance":a.name());}else if(unknown){h.quarantined++;report(h,n,"unknown_epoch_frozen");}}return allowed;}
	/**
	 * A registration replaces any earlier entry for the UUID. The cold-recovery hand-off runs
	 * outside the session lock. `report` dedups on uuid:epoch:reason and stops logging new keys
	 * once 256 have been recorded for the session.
	 */
	public static void afterAdmission(EntityAccess access,boolean added){if(!added||!(access instanceof LorvifenNpcEntity n))return;Session h=session(server(n));synchronized(h){h.instances.put(n.getUUID(),new WeakReference<>(n));h.admitted++;}if(NpcTrainColdCaptureReadGate.nativeAdmission(n)||NpcTrainColdWorldReadGate.nativeAdmission(n))NpcBackgroundExecutionService.nativeColdRecovery(n);} private static void report(Session h,LorvifenNpcEntity n,String r){String k=n.getUUID()+":"+n.actorAuthorityEpoch()+":"+r;if(h.reported.size()<256&&h.reported.add(k))LorvifenNpc.LOGGER.warn("NPC {} generation {} authority admission: {}",n.getUUID(),n.actorAuthorityEpoch(),r);}
	/**
	 * Inside a CLEANUP or DELETED scope every clause passes, because `canOwn` also returns true
	 * there. Otherwise the actor must be unfenced, ownable, have no passenger receipt and be
	 * allowed to act by the world broker.
	 */
	public static boolean canAffect(LorvifenNpcEntity n){return(cleanup(n)||!NpcTrainBoarding.fenced(n))&&canOwn(n)&&(cleanup(n)||n.createPassengerReceipt().isEmpty()&&NpcWorldAccessBroker.canAct(n));}
	/**
	 * Widens `canAffect`: an actor holding a passenger receipt may live while it can still be
	 * owned, even though it cannot affect the world.
	 */
	public static boolean canLive(LorvifenNpcEntity n){return(cleanup(n)||!NpcTrainBoarding.fenced(n))&&(canAffect(n)||!n.createPassengerReceipt().isEmpty()&&canOwn(n));}
	/**
	 * The checks run in order. Any non-cleanup scope on this actor denies ownership, so an actor
	 * mid-transfer or mid-natural-completion cannot act. A writer is needed only once the store
	 * holds state for the UUID. Owner type then picks between policy admission and the passenger
	 * service.
	 */
	public static boolean canOwn(LorvifenNpcEntity n){if(n.level().isClientSide())return true;if(server(n)==null)return false;if(cleanup(n))return true;if(NpcCreateLiveExit.frozen(n))return false;Context c=CONTEXT.get();if(c!=null&&c.actor()==n)return false;if(n.actorAuthorityRejected())return false;Session h=session(server(n));synchronized(h){LorvifenNpcEntity i=instance(h,n.getUUID());boolean writer=h.store.state(n.getUUID())==null||h.store.available();return writer&&(i==null||i==n)&&(n.createPassengerReceipt().isEmpty()?NpcActorAuthorityPolicy.allowed(admission(h,n)):NpcCreatePassengerService.owns(n));}}
	/**
	 * `&&` binds tighter than `||`, so a live instance only blocks when it cannot affect. Any
	 * failed check surfaces as `original_unloaded`. `location` records the dimension identifier
	 * and exact coordinates.
	 */
	public static void requireWorld(MinecraftServer s,UUID id){Session h=session(s);synchronized(h){LorvifenNpcEntity live=instance(h,id);if(live!=null&&!canAffect(live)||!h.store.worldAvailable(id)||(h.store.state(id)!=null&&!h.store.available()))throw new IllegalArgumentException("original_unloaded");}} public static NpcActorAuthorityPolicy.Location location(LorvifenNpcEntity n){return new NpcActorAuthorityPolicy.Location(n.level().dimension().identifier().toString(),n.getX(),n.getY(),n.getZ());}
	/**
	 * The owner is derived from the passenger receipt: empty gives WORLD_ENTITY, otherwise
	 * CREATE_PASSENGER.
	 */
	public static NpcActorAuthorityPolicy.Token token(LorvifenNpcEntity n){return new NpcActorAuthorityPolicy.Token(n.getUUID(),n.actorAuthorityEpoch(),n.createPassengerReceipt().isEmpty()?NpcActorAuthorityPolicy.Owner.WORLD_ENTITY:NpcActorAuthorityPolicy.Owner.CREATE_PASSENGER);}
	/**
	 * `scopedRemoval` is true for any active context on the actor. `liveCompletion` demands the
	 * registered original, a durable STABLE world-entity state equal to the stored one, and a
	 * matching token. The natural variant opens NATURAL_COMPLETION, which unlike CLEANUP leaves
	 * `canOwn` false for the scope's lifetime.
	 */
	static boolean scopedRemoval(LorvifenNpcEntity n){Context c=CONTEXT.get();return c!=null&&c.actor()==n;} static RemovalScope liveCompletion(LorvifenNpcEntity n,NpcActorAuthorityPolicy.State s){return liveCompletion(n,s,false);} static RemovalScope liveNaturalCompletion(LorvifenNpcEntity n,NpcActorAuthorityPolicy.State s){return liveCompletion(n,s,true);} private static RemovalScope liveCompletion(LorvifenNpcEntity n,NpcActorAuthorityPolicy.State s,boolean natural){MinecraftServer server=server(n);var store=store(server);if(!server.isSameThread()||registeredOriginal(server,n.getUUID())!=n||!store.available()||!store.durable(n.getUUID())||!s.equals(store.state(n.getUUID()))||s.phase()!=NpcActorAuthorityPolicy.Phase.STABLE||s.token().owner()!=NpcActorAuthorityPolicy.Owner.WORLD_ENTITY||!s.token().equals(token(n)))throw new IllegalStateException("live_exit_completion_authority");return new RemovalScope(n,natural?Kind.NATURAL_COMPLETION:Kind.CLEANUP,Removal.NORMAL);}
	/**
	 * Same as the full overload with an empty execution string.
	 */
	public static CompletableFuture<NpcActorAuthorityPolicy.State> prepareTransfer(LorvifenNpcEntity npc,NpcActorAuthorityPolicy.Owner target)throws IOException{return prepareTransfer(npc,target,"");}
	/**
	 * Passenger targets and busy actors yield failed futures rather than exceptions; only snapshot
	 * encoding can throw, for example on oversize. The location is captured before the snapshot,
	 * and the store receives a fresh random transfer id with the body and revision.
	 */
	public static CompletableFuture<NpcActorAuthorityPolicy.State> prepareTransfer(LorvifenNpcEntity npc,NpcActorAuthorityPolicy.Owner target,String execution)throws IOException{if(target==NpcActorAuthorityPolicy.Owner.CREATE_PASSENGER)return CompletableFuture.failedFuture(new IllegalStateException("actor_create_transport_unavailable"));if(!server(npc).isSameThread()||NpcTrainBoarding.fenced(npc)||!canOwn(npc)||!npc.isAlive()||npc.editorHeld()||npc.interactionPaused()||NpcInventoryMenu.viewing(npc)||npc.getTarget()!=null||npc.isPassenger())return CompletableFuture.failedFuture(new IllegalStateException("actor_transfer_busy"));NpcActorAuthorityPolicy.Location at=location(npc);byte[] body=snapshot(npc);NpcWorldData.track(npc);return store(server(npc)).prepare(token(npc),target,UUID.randomUUID(),body,npc.revision(),at,execution);}
	/**
	 * The fresh snapshot is re-hashed and must equal the prepared digest, so any change since
	 * prepare stops the removal. While the TRANSFER scope is open, a call to `removal` for this
	 * actor returns Removal.TRANSFER.
	 */
	public static void removePrepared(LorvifenNpcEntity npc,NpcActorAuthorityPolicy.State prepared)throws IOException{NpcActorAuthorityStore store=store(server(npc));if(!server(npc).isSameThread()||prepared.phase()!=NpcActorAuthorityPolicy.Phase.PREPARED||!prepared.source().equals(token(npc))||!prepared.equals(store.state(npc.getUUID()))||!store.durable(npc.getUUID()))throw new IllegalStateException("actor_transfer_conflict");if(!digest(snapshot(npc)).equals(prepared.bodyDigest()))throw new IllegalStateException("actor_changed_during_transfer");try(var scope=new RemovalScope(npc,Kind.TRANSFER,Removal.TRANSFER)){npc.discard();}}
	/**
	 * Both train-cold discards delegate their guard to the capture access check before discarding
	 * under a TRANSFER scope.
	 */
	static void discardCommittedTrainCold(LorvifenNpcEntity npc,NpcActorAuthorityPolicy.State committed){if(!NpcTrainColdCaptureAccess.committedRemovalScope(npc,committed))throw new IllegalStateException("cold_capture_committed_removal_scope");try(var scope=new RemovalScope(npc,Kind.TRANSFER,Removal.TRANSFER)){npc.discard();}}
	static void discardTrainCold(LorvifenNpcEntity npc,NpcTrainColdCaptureAccess.Ticket ticket){if(!NpcTrainColdCaptureAccess.removalScope(npc,ticket))throw new IllegalStateException("cold_capture_removal_scope");try(var scope=new RemovalScope(npc,Kind.TRANSFER,Removal.TRANSFER)){npc.discard();}}
	/**
	 * Requires a durable PREPARED passenger state whose execution equals the entity's receipt, and
	 * the entity must be the registered original.
	 */
	static void discardNativePassenger(LorvifenNpcEntity npc,NpcActorAuthorityPolicy.State prepared){MinecraftServer server=server(npc);NpcActorAuthorityStore store=store(server);if(!server.isSameThread()||prepared.phase()!=NpcActorAuthorityPolicy.Phase.PREPARED||prepared.token().owner()!=NpcActorAuthorityPolicy.Owner.CREATE_PASSENGER||!prepared.token().equals(token(npc))||!prepared.execution().equals(npc.createPassengerReceipt())||!prepared.equals(store.state(npc.getUUID()))||!store.durable(npc.getUUID())||registeredOriginal(server,npc.getUUID())!=npc)throw new IllegalStateException("passenger_remove_conflict");try(var scope=new RemovalScope(npc,Kind.TRANSFER,Removal.TRANSFER)){npc.discard();}}
	/**
	 * The natural-source policy decides whether a committed state permits removal of this
	 * original.
	 */
	static void discardNaturalSource(LorvifenNpcEntity npc,NpcActorAuthorityPolicy.State committed){MinecraftServer server=server(npc);if(!server.isSameThread()||registeredOriginal(server,npc.getUUID())!=npc||!NpcCreateNaturalSource.removalAllowed(npc,committed))throw new IllegalStateException("natural_source_remove_conflict");try(var scope=new RemovalScope(npc,Kind.TRANSFER,Removal.TRANSFER)){npc.discard();}}
	/**
	 * Commit requires the source already removed; abort requires it still present and re-snapshots
	 * it. For deletion the deleted epoch must be exactly one more than the source's, so source
	 * epoch 5 needs deleted epoch 6. `resumeAborted` recomputes the abort from `prepared` and
	 * adopts the resulting epoch only if it matches the durable stored state.
	 */
	public static CompletableFuture<NpcActorAuthorityPolicy.State> commitRemoved(LorvifenNpcEntity npc,NpcActorAuthorityPolicy.State prepared){if(!server(npc).isSameThread()||!npc.isRemoved()||!prepared.source().equals(token(npc)))return CompletableFuture.failedFuture(new IllegalStateException("actor_source_not_removed"));return store(server(npc)).commit(prepared);} public static CompletableFuture<NpcActorAuthorityPolicy.State> abortTransfer(LorvifenNpcEntity npc,NpcActorAuthorityPolicy.State prepared)throws IOException{if(!server(npc).isSameThread()||npc.isRemoved()||!prepared.source().equals(token(npc)))return CompletableFuture.failedFuture(new IllegalStateException("actor_abort_conflict"));return store(server(npc)).abort(prepared,snapshot(npc),npc.revision(),location(npc));} public static void removeDeleted(LorvifenNpcEntity npc,NpcActorAuthorityPolicy.Token source,NpcActorAuthorityPolicy.State deleted){NpcActorAuthorityStore store=store(server(npc));if(!server(npc).isSameThread()||!source.equals(token(npc))||deleted.phase()!=NpcActorAuthorityPolicy.Phase.DELETED||deleted.token().epoch()!=source.epoch()+1||!deleted.token().actor().equals(source.actor())||!deleted.equals(store.state(source.actor()))||!store.durable(source.actor()))throw new IllegalStateException("actor_delete_conflict");try(var scope=new RemovalScope(npc,Kind.DELETED,Removal.NORMAL)){npc.discard();}} public static void resumeAborted(LorvifenNpcEntity npc,NpcActorAuthorityPolicy.State prepared,NpcActorAuthorityPolicy.State aborted){NpcActorAuthorityStore store=store(server(npc));if(!server(npc).isSameThread()||!prepared.source().equals(token(npc))||prepared.source().owner()!=NpcActorAuthorityPolicy.Owner.WORLD_ENTITY||!NpcActorAuthorityPolicy.abort(prepared,prepared,aborted.bodyDigest(),aborted.settingsRevision(),aborted.location()).equals(aborted)||aborted.phase()!=NpcActorAuthorityPolicy.Phase.STABLE||!aborted.equals(store.state(npc.getUUID()))||!store.durable(npc.getUUID()))throw new IllegalStateException("actor_abort_conflict");npc.acceptActorAuthorityEpoch(aborted.token().epoch());}
	/**
	 * Client levels always get a NORMAL cleanup scope, and an enclosing TRANSFER scope for this
	 * actor is kept. For a permitted KILLED removal with stored state, the retire call runs
	 * asynchronously and failure is only logged, so the scope is returned whatever the persistence
	 * outcome.
	 */
	public static RemovalScope removal(LorvifenNpcEntity npc,Entity.RemovalReason reason){if(npc.level().isClientSide())return new RemovalScope(npc,Kind.CLEANUP,Removal.NORMAL);Context previous=CONTEXT.get();if(previous!=null&&previous.actor()==npc&&previous.kind()==Kind.TRANSFER)return new RemovalScope(npc,Kind.TRANSFER,Removal.TRANSFER);boolean allowed=cleanup(npc)||canAffect(npc);RemovalScope scope=new RemovalScope(npc,allowed?Kind.CLEANUP:Kind.REJECTED,allowed?Removal.NORMAL:Removal.REJECTED);if(allowed&&reason==Entity.RemovalReason.KILLED){NpcActorAuthorityStore store=store(server(npc));UUID actor=npc.getUUID();if(store.state(actor)!=null)store.retire(token(npc),UUID.randomUUID(),null,npc.revision(),location(npc)).whenComplete((rule,error)->{if(error!=null)LorvifenNpc.LOGGER.error("Cannot persist death fence for NPC {}; pending authority was retained",actor,error);});}return scope;}
	/**
	 * Looks up the session without creating one, so it never reopens a stopped server. The entry
	 * is removed only if it refers to this exact object, leaving a newer instance with the same
	 * UUID registered.
	 */
	public static void released(LorvifenNpcEntity npc){if(!npc.level().isClientSide()&&server(npc)!=null){Session h;synchronized(NpcActorAuthorityService.class){h=SESSIONS.get(server(npc));}if(h!=null){synchronized(h){WeakReference<LorvifenNpcEntity> r=h.instances.get(npc.getUUID());if(r!=null&&r.get()==npc)h.instances.remove(npc.getUUID());}}}}
	/**
	 * Encoding fails with `actor_body_size` once the envelope would pass MAX_SNAPSHOT.
	 */
	public static byte[] snapshot(LorvifenNpcEntity npc)throws IOException{NpcActorSnapshotPlatform.prepareSnapshot(npc);CompoundTag value=new CompoundTag();NpcNbt.save(npc,value);return encode(value);}
	// The wrapping stream fails once the encoded envelope would exceed MAX_SNAPSHOT bytes.
	public static byte[] encode(CompoundTag value)throws IOException{CompoundTag outer=new CompoundTag();outer.putString("Format",SNAPSHOT_FORMAT);outer.put("Actor",value);ByteArrayOutputStream bytes=new ByteArrayOutputStream();OutputStream stream=new OutputStream(){private int count;public void write(int b)throws IOException{if(++count>MAX_SNAPSHOT)throw new IOException("actor_body_size");bytes.write(b);}public void write(byte[]a,int o,int l)throws IOException{if(l>(MAX_SNAPSHOT-count))throw new IOException("actor_body_size");count+=l;bytes.write(a,o,l);}};try(DataOutputStream out=new DataOutputStream(stream)){NbtIo.write(outer,out);}return bytes.toByteArray();}
	/**
	 * Empty or oversized input, a null root or any unread trailing byte is invalid. Only the inner
	 * Actor compound is returned.
	 */
	public static CompoundTag decode(byte[] bytes)throws IOException{if(bytes.length==0||bytes.length>MAX_SNAPSHOT)throw new IOException("actor_body_size");try(DataInputStream in=new DataInputStream(new ByteArrayInputStream(bytes))){CompoundTag outer=NbtIo.read(in,NbtAccounter.create(MAX_SNAPSHOT*8L));if(outer==null||in.available()!=0)throw new IOException("actor_body_invalid");if(!SNAPSHOT_FORMAT.equals(outer.getStringOr("Format",""))||!NpcNbt.has(outer,"Actor",Tag.TAG_COMPOUND))throw new IOException("actor_body_format_requires_migration");return outer.getCompoundOrEmpty("Actor");}}
	/**
	 * Checks run in order: state match, digest over the raw bytes, then decode and UUID match. The
	 * epoch is stamped last, so the loaded entity carries the stored generation. The train-cold
	 * variant relies on its ticket scope, and `loadDetached` still rejects a UUID mismatch.
	 */
	public static LorvifenNpcEntity createCandidate(ServerLevel level,NpcActorAuthorityPolicy.State expected,byte[] body)throws IOException{if(NpcActorAuthorityPolicy.pendingTransport(expected.execution()))throw new IllegalStateException("actor_transport_requires_native_source");NpcActorAuthorityStore store=store(level.getServer());if(!level.getServer().isSameThread()||!expected.equals(store.state(expected.token().actor()))||!store.durable(expected.token().actor())||expected.token().owner()!=NpcActorAuthorityPolicy.Owner.WORLD_ENTITY||expected.phase()==NpcActorAuthorityPolicy.Phase.DELETED)throw new IllegalStateException("actor_restore_conflict");if(!digest(body).equals(expected.bodyDigest()))throw new IOException("actor_body_checksum");CompoundTag value=decode(body);if(!NpcNbt.hasUuid(value,"UUID")||!NpcNbt.uuid(value,"UUID").equals(expected.token().actor()))throw new IOException("actor_body_identity");value.putLong(EPOCH_KEY,expected.token().epoch());return loadDetached(level,expected.token().actor(),value);} static LorvifenNpcEntity createTrainColdCandidate(ServerLevel level,NpcTrainColdRestoreAccess.Ticket ticket,byte[] body)throws IOException{if(!NpcTrainColdRestoreAccess.factoryScope(level,ticket,body))throw new IllegalStateException("cold_restore_factory_scope");return loadDetached(level,ticket.prepared().token().actor(),decode(body));}
	/**
	 * The DETACHED_READ context lets `readAllowed` accept this candidate while loading and is
	 * restored in finally. Runtime failures and UUID mismatches both discard the candidate before
	 * propagating.
	 */
	private static LorvifenNpcEntity loadDetached(ServerLevel level,UUID actor,CompoundTag value) throws IOException {LorvifenNpcEntity candidate = LorvifenNpc.NPC.create(level,EntitySpawnReason.COMMAND);if(candidate==null)throw new IOException("actor_create_failed");Context previousContext=CONTEXT.get();CONTEXT.set(new Context(candidate,Kind.DETACHED_READ));try{candidate.load(NpcNbt.input(value,candidate.registryAccess()));}catch(RuntimeException failure){discardCandidate(candidate);throw failure;}finally{if(previousContext==null)CONTEXT.remove();else CONTEXT.set(previousContext);}		if(!candidate.getUUID().equals(actor)){discardCandidate(candidate);throw new IOException("actor_body_identity");}return candidate;}
	/**
	 * Marking the candidate rejected first makes `canOwn` false, so a `removal` during the discard
	 * yields REJECTED. The digest is lowercase hex SHA-256, an algorithm every Java platform must
	 * provide, hence the AssertionError.
	 */
	public static void discardCandidate(LorvifenNpcEntity candidate){candidate.rejectActorAuthority();candidate.discard();}private static String digest(byte[] body){try{return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(body));}catch(NoSuchAlgorithmException e){throw new AssertionError(e);}}
	/**
	 * Counters are read together under the session lock; calling this also opens a session if none
	 * exists.
	 */
	public static String diagnostics(MinecraftServer s){Session h=session(s);synchronized(h){return"checked="+h.checked+",admitted="+h.admitted+",rejected="+h.rejected+",duplicates="+h.duplicates+",quarantined="+h.quarantined+",writerAvailable="+h.store.available()+",store="+h.store.diagnostics();}}
}
