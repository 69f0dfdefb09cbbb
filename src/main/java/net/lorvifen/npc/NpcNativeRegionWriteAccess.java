/*
 * Lets server-thread code watch for the game's own region write of one NPC's chunk and learn
 * whether the entity data written there equals a snapshot taken when watching began. watch finds
 * the level's entity IOWorker by reflection and files a Ticket under that worker's Sink.
 * requestLoadedChunk can ask the entity manager to save the chunk, with a per-server cooldown.
 * nativeWritten, reached from an injected hook on the worker, marks tickets as different or gives
 * them a Receipt. sample and observedDifferent read the outcome, synchronize flushes the worker,
 * tick expires tickets, and release and stopped drop them; the static SINKS and CHUNK_REQUESTS
 * maps are each guarded by their own monitor.
 */
package net.lorvifen.npc;

import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.stream.Stream;

import net.lorvifen.npc.core.NpcActorAuthorityPolicy;
import net.lorvifen.npc.core.NpcTrainColdJournal;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.storage.EntityStorage;
import net.minecraft.world.level.chunk.storage.IOWorker;
import net.minecraft.world.level.entity.EntityPersistentStorage;
import net.minecraft.world.level.entity.EntitySection;
import net.minecraft.world.level.entity.EntitySectionStorage;
import net.minecraft.world.level.entity.PersistentEntitySectionManager;

public final class NpcNativeRegionWriteAccess {
    /**
     * Result of a matching write: the canonical encoded entity bytes, the chunk coordinates and
     * the sink serial of that write; copySnapshot hands out a clone, so callers cannot alter the
     * stored array.
     */
    public static final class Receipt {
        private final byte[] snapshot; private final int x, z; private final long serial;
        private Receipt(byte[] snapshot, int x, int z, long serial) { this.snapshot = snapshot; this.x = x; this.z = z; this.serial = serial; }
        public byte[] copySnapshot() { return snapshot.clone(); } public int chunkX() { return x; } public int chunkZ() { return z; } public long serial() { return serial; }
    }

    /**
     * One NPC's watch: its UUID and authority epoch, the authority state that must stay unchanged,
     * the canonical NBT a write must match, and the chunk at watch time. The NPC is held weakly,
     * so a watch does not keep it reachable. receipt and different are volatile because
     * nativeWritten sets them and the server-thread accessors read them.
     */
    public static final class Ticket {
        private final Sink sink; private final WeakReference<LorvifenNpcEntity> original; private final UUID actor; private final long epoch, requested; private final NpcActorAuthorityPolicy.State root; private final CompoundTag expected; private final int x, z;
        private volatile Receipt receipt; private volatile boolean released, different;
        private Ticket(Sink sink, LorvifenNpcEntity npc, long requested, NpcActorAuthorityPolicy.State root, CompoundTag expected) {
            this.sink = sink; original = new WeakReference<>(npc); actor = npc.getUUID(); epoch = npc.actorAuthorityEpoch(); this.requested = requested; this.root = root; this.expected = expected;
            // Shifting the block coordinates right by 4 floors them to chunk coordinates, e.g.
            // block x 35 gives chunk 2 and block x -1 gives chunk -1.
            ChunkPos p = new ChunkPos(npc.blockPosition().getX() >> 4, npc.blockPosition().getZ() >> 4); x = p.x(); z = p.z();
        }
    }

    /**
     * Groups the tickets waiting on one IOWorker with the level that worker serves; serial counts
     * the writes accepted through the hook.
     */
    private static final class Sink {
        final ServerLevel level; final IOWorker worker; final Set<Ticket> waiters = Collections.newSetFromMap(new IdentityHashMap<>()); long serial;
        Sink(ServerLevel level, IOWorker worker) { this.level = level; this.worker = worker; }
    }

    /**
     * MAX_WAITERS caps tickets over all sinks, MAX_ENTITIES caps the entity list nativeWritten
     * will scan, and MAX_MATCHES_PER_WRITE ends a scan after more than two same-chunk UUID
     * matches. MAX_REQUEST_ENTITIES caps a chunk's entities for a save request and also the fields
     * scanned by the worker fallback. EXPIRE is counted in game ticks.
     */
    private static final int MAX_WAITERS = 8, MAX_ENTITIES = 2048, MAX_MATCHES_PER_WRITE = 2, MAX_REQUEST_ENTITIES = 64, EXPIRE = 100;
    /**
     * Keyed by identity, so each worker instance gets its own sink whatever its equals does.
     */
    private static final Map<IOWorker, Sink> SINKS = new IdentityHashMap<>();
    private static final Map<MinecraftServer, ChunkSaveBudget> CHUNK_REQUESTS = new IdentityHashMap<>();
    /**
     * tick is the game time of the last request that passed the cooldown, next is the first tick
     * another may pass, and worker with chunk name the save accepted in that tick.
     */
    private static final class ChunkSaveBudget {
        long tick = Long.MIN_VALUE, next = Long.MIN_VALUE, chunk, submitted, refused, lastNanos; IOWorker worker;
    }
    /**
     * Class references are retained so caller can compare the declaring classes of frames.
     */
    private static final StackWalker CALLERS = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE);
    /**
     * Per-class cache of field lookups by field type; an empty Optional records that no such field
     * exists.
     */
    private static final ClassValue<Map<Class<?>, Optional<Field>>> FIELDS = new ClassValue<>() { @Override protected Map<Class<?>, Optional<Field>> computeValue(Class<?> type) { return new HashMap<>(); } };
    // Locates the single private instance method (long, Consumer) -> boolean that saves one chunk's entities.
    private static final ClassValue<Optional<Method>> CHUNK_SAVE = new ClassValue<>() { @Override protected Optional<Method> computeValue(Class<?> type) {
        Method found = null;
        try {
            // Walks up to, but not including, Object; a second candidate makes the result empty
            // rather than a guess.
            for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) for (Method m : c.getDeclaredMethods()) if (!Modifier.isStatic(m.getModifiers()) && m.getReturnType() == boolean.class && Arrays.equals(m.getParameterTypes(), new Class<?>[] { long.class, Consumer.class })) { if (found != null) return Optional.empty(); found = m; }
            // The method must be private; access or linkage failures give an empty result, which
            // turns chunk save requests off.
            if (found == null || !Modifier.isPrivate(found.getModifiers())) return Optional.empty(); found.setAccessible(true); return Optional.of(found);
        } catch (RuntimeException | LinkageError ignored) { return Optional.empty(); }
    }};

    /**
     * True only on the owning server's thread and while the ticket still passes current.
     */
    public static boolean watching(MinecraftServer server, Ticket ticket) {
        return server != null && server.isSameThread() && ticket != null && ticket.sink.level.getServer() == server && current(ticket);
    }

    public static boolean requestLoadedChunk(MinecraftServer server, Ticket ticket) throws IOException {
        // On top of watching, the authority root must be owned by WORLD_ENTITY, be in the STABLE
        // phase, be accepted by the cold journal, and carry the epoch the ticket captured.
        if (!watching(server, ticket) || ticket.root == null || ticket.root.token().owner() != NpcActorAuthorityPolicy.Owner.WORLD_ENTITY
                || ticket.root.phase() != NpcActorAuthorityPolicy.Phase.STABLE || !NpcTrainColdJournal.execution(ticket.root.execution())
                || ticket.root.token().epoch() != ticket.epoch) return false;
        LorvifenNpcEntity npc = ticket.original.get();
        // The NPC must still be in the chunk captured by watch, since only writes of that chunk
        // can produce a receipt.
        if (npc == null || npc.blockPosition().getX() >> 4 != ticket.x || npc.blockPosition().getZ() >> 4 != ticket.z) return false;
        // ChunkPos.pack folds x and z into the long key the entity manager uses.
        long now = server.overworld().getGameTime(), chunk = ChunkPos.pack(ticket.x, ticket.z); ChunkSaveBudget budget;
        synchronized (CHUNK_REQUESTS) {
            budget = CHUNK_REQUESTS.computeIfAbsent(server, ignored -> new ChunkSaveBudget());
            // Game time moving backwards clears the cooldown and the record of the last accepted
            // save.
            if (now < budget.tick) { budget.next = Long.MIN_VALUE; budget.worker = null; }
            // A repeat request in the same tick for the same worker and chunk reports success
            // without saving twice.
            if (budget.tick == now && budget.worker == ticket.sink.worker && budget.chunk == chunk) return true;
            if (now < budget.next) { budget.refused++; return false; }
            // Starts a 20-tick cooldown, saturating near Long.MAX_VALUE: at now 1000, next becomes
            // 1020, so a request at 1010 is refused and counted while one at 1020 proceeds.
            budget.tick = now; budget.worker = null; budget.next = now > Long.MAX_VALUE - 20L ? Long.MAX_VALUE : now + 20L;
        }
        try {
            PersistentEntitySectionManager<?> manager = (PersistentEntitySectionManager<?>) field(ticket.sink.level, PersistentEntitySectionManager.class);
            // Refuses when the chunk's entities are not loaded or the level's worker is no longer
            // the one this ticket watches.
            if (!manager.areEntitiesLoaded(chunk) || worker(ticket.sink.level) != ticket.sink.worker) return false;
            EntitySectionStorage<?> sections = (EntitySectionStorage<?>) field(manager, EntitySectionStorage.class); long count;
            // Counts lazily and stops at 65 entities; try-with-resources closes the section
            // stream.
            try (Stream<? extends EntitySection<?>> loaded = sections.getExistingSectionsInChunk(chunk)) { count = loaded.flatMap(section -> section.getEntities()).limit(MAX_REQUEST_ENTITIES + 1L).count(); }
            if (count > MAX_REQUEST_ENTITIES) return false;
            CompoundTag actual = NpcActorAuthorityService.decode(NpcActorAuthorityService.snapshot(npc)); NpcActorNbtOrder.canonicalAttributes(actual);
            // The NPC's current canonical state must still equal the watched snapshot, since
            // nativeWritten only gives a receipt for that exact data.
            if (!actual.equals(ticket.expected)) return false;
            Method save = CHUNK_SAVE.get(manager.getClass()).orElse(null); if (save == null) return false;
            // A slow save backs off further requests for a longer period.
            long started = System.nanoTime(); boolean accepted;
            // Passes a no-op consumer and treats only Boolean.TRUE as accepted; the finally
            // records elapsed time and, past 5 ms, pushes the cooldown to 200 ticks from now.
            try { accepted = Boolean.TRUE.equals(save.invoke(manager, chunk, (Consumer<Object>) entity -> {})); }
            finally { budget.lastNanos = System.nanoTime() - started; if (budget.lastNanos > 5_000_000L) budget.next = now > Long.MAX_VALUE - 200L ? Long.MAX_VALUE : now + 200L; }
            // Records the accepted save so the same-tick repeat check above can match it.
            if (accepted) { budget.worker = ticket.sink.worker; budget.chunk = chunk; budget.submitted++; } return accepted;
        } catch (InvocationTargetException failure) {
            // VirtualMachineError and ThreadDeath thrown by the save are rethrown; any other
            // failure from it just reports false.
            Throwable cause = failure.getCause(); if (cause instanceof VirtualMachineError fatal) throw fatal; if (cause instanceof ThreadDeath death) throw death; return false;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError unavailable) { return false; }
    }

    /**
     * Gives "unavailable" off the server thread, "idle" before any request, otherwise the
     * submitted and refused counts and the last save duration.
     */
    public static String chunkRequestDiagnostics(MinecraftServer server) {
        if (server == null || !server.isSameThread()) return "chunkSave=unavailable";
        synchronized (CHUNK_REQUESTS) { ChunkSaveBudget b = CHUNK_REQUESTS.get(server); return b == null ? "chunkSave=idle" : "chunkSaveSubmitted=" + b.submitted + ",chunkSaveRefused=" + b.refused + ",chunkSaveLastNanos=" + b.lastNanos; }
    }

    private NpcNativeRegionWriteAccess() {}
    /**
     * Finds the only non-static field whose declared type is exactly type across the hierarchy.
     * Absence is cached, but an ambiguous match throws before anything is stored, so it is
     * rescanned on each call.
     */
    private static Field uniqueField(Class<?> owner, Class<?> type) throws ReflectiveOperationException {
        Map<Class<?>, Optional<Field>> known = FIELDS.get(owner); Optional<Field> cached = known.get(type);
        if (cached != null) return cached.orElseThrow(() -> new NoSuchFieldException("native_entity_storage_structure"));
        Field found = null; for (Class<?> c = owner; c != null && c != Object.class; c = c.getSuperclass()) for (Field f : c.getDeclaredFields()) if (!Modifier.isStatic(f.getModifiers()) && f.getType() == type) { if (found != null) throw new NoSuchFieldException("native_entity_storage_ambiguous"); found = f; }
        if (found == null) { known.put(type, Optional.empty()); throw new NoSuchFieldException("native_entity_storage_structure"); } found.setAccessible(true); known.put(type, Optional.of(found)); return found;
    }
    /**
     * Looks the field up on the owner's runtime class, so subclasses are searched from their own
     * level up.
     */
    private static Object field(Object owner, Class<?> type) throws ReflectiveOperationException { return uniqueField(owner.getClass(), type).get(owner); }
    /**
     * Uses a direct IOWorker field when there is one, otherwise looks one holder level deeper.
     */
    private static IOWorker worker(EntityStorage storage) throws ReflectiveOperationException {
        try { return (IOWorker) field(storage, IOWorker.class); }
        catch (NoSuchFieldException structureFailure) {
            // Fall back to a single Minecraft-typed holder field that itself owns the worker.
            Object found = null; int inspected = 0;
            for (Class<?> c = storage.getClass(); c != null && c != Object.class; c = c.getSuperclass()) for (Field field : c.getDeclaredFields()) {
                // Counts every declared field visited across the hierarchy and gives up after 64.
                if (++inspected > MAX_REQUEST_ENTITIES) throw new NoSuchFieldException("native_entity_storage_field_limit");
                // Only non-static fields whose type is a net.minecraft class are considered as
                // holders.
                if (Modifier.isStatic(field.getModifiers()) || !field.getType().getName().startsWith("net.minecraft.")) continue;
                // A holder type qualifies only when it has exactly one IOWorker field of its own.
                try { uniqueField(field.getType(), IOWorker.class); } catch (NoSuchFieldException ignored) { continue; }
                if (found != null) throw new NoSuchFieldException("native_entity_storage_worker_ambiguous");
                // A second qualifying holder is ambiguous and a null holder means the storage is
                // not set up yet; both fail instead of picking one.
                field.setAccessible(true); Object holder = field.get(storage); if (holder == null) throw new NoSuchFieldException("native_entity_storage_unready"); found = field(holder, IOWorker.class);
            }
            // A null worker in the holder also ends in the first lookup's exception.
            if (found instanceof IOWorker value) return value; throw structureFailure;
        }
    }
    /**
     * Follows level to entity manager to persistent storage; storage of any other type than
     * EntityStorage is refused.
     */
    private static IOWorker worker(ServerLevel level) throws ReflectiveOperationException {
        Object manager = field(level, PersistentEntitySectionManager.class); Object storage = field(manager, EntityPersistentStorage.class);
        if (storage instanceof EntityStorage entities) return worker(entities); throw new NoSuchFieldException("native_entity_storage_replaced");
    }
    /**
     * A ticket stays current only while it is unreleased, its NPC is alive in the same level with
     * the same UUID and epoch and is still the registered original, and the store is available,
     * durable for that actor and still holds the same authority state.
     */
    private static boolean current(Ticket ticket) {
        LorvifenNpcEntity npc = ticket.original.get(); MinecraftServer server = ticket.sink.level.getServer(); NpcActorAuthorityStore store = NpcActorAuthorityService.store(server);
        return !ticket.released && npc != null && !npc.isRemoved() && npc.level() == ticket.sink.level && npc.getUUID().equals(ticket.actor) && npc.actorAuthorityEpoch() == ticket.epoch && NpcActorAuthorityService.registeredOriginal(server, ticket.actor) == npc && store.available() && store.durable(ticket.actor) && Objects.equals(ticket.root, store.state(ticket.actor));
    }

    public static Optional<Ticket> watch(LorvifenNpcEntity npc, NpcActorAuthorityPolicy.State expectedRoot) throws IOException {
        // Riding or carrying NPCs are refused, as is any entity that is not the registered
        // original for its UUID.
        if (npc == null || !(npc.level() instanceof ServerLevel level) || !level.getServer().isSameThread() || npc.isRemoved() || npc.isPassenger() || npc.isVehicle() || NpcActorAuthorityService.registeredOriginal(level.getServer(), npc.getUUID()) != npc) return Optional.empty();
        NpcActorAuthorityStore store = NpcActorAuthorityService.store(level.getServer());
        if (!store.available() || !store.durable(npc.getUUID()) || !Objects.equals(expectedRoot, store.state(npc.getUUID()))) return Optional.empty();
        IOWorker worker; try { worker = worker(level); } catch (ReflectiveOperationException | RuntimeException | LinkageError unavailable) { return Optional.empty(); }
        // The snapshot is decoded and its attributes canonicalised, the same normal form
        // nativeWritten applies to written entities before comparing.
        CompoundTag expected = NpcActorAuthorityService.decode(NpcActorAuthorityService.snapshot(npc)); NpcActorNbtOrder.canonicalAttributes(expected);
        synchronized (SINKS) {
            // Caps waiting tickets at 8 across every sink, not per worker.
            int total = 0; for (Sink sink : SINKS.values()) total += sink.waiters.size(); if (total >= MAX_WAITERS) return Optional.empty();
            // One sink per worker; a worker already tied to a different level is refused.
            Sink sink = SINKS.get(worker); if (sink == null) { sink = new Sink(level, worker); SINKS.put(worker, sink); } if (sink.level != level) return Optional.empty();
            // requested is the overworld game time that tick uses for expiry.
            Ticket ticket = new Ticket(sink, npc, level.getServer().overworld().getGameTime(), expectedRoot, expected); sink.waiters.add(ticket); return Optional.of(ticket);
        }
    }

    public static CompletableFuture<Void> synchronize(MinecraftServer server, Ticket ticket) {
        if (server == null || !server.isSameThread() || ticket == null || ticket.sink.level.getServer() != server || !current(ticket)) return CompletableFuture.failedFuture(new IllegalStateException("native_write_queue_conflict"));
        // Flushes the watched worker; a stale ticket or a throwing worker comes back as a failed
        // future rather than an exception.
        try { return ticket.sink.worker.synchronize(false); } catch (RuntimeException | LinkageError failed) { return CompletableFuture.failedFuture(failed); }
    }
    /**
     * Empty when the ticket is no longer current, and also until a matching write has stored a
     * receipt.
     */
    public static Optional<Receipt> sample(MinecraftServer server, Ticket ticket) { return server == null || !server.isSameThread() || ticket == null || ticket.sink.level.getServer() != server || !current(ticket) ? Optional.empty() : Optional.ofNullable(ticket.receipt); }
    public static boolean observedDifferent(MinecraftServer server, Ticket ticket) { return server != null && server.isSameThread() && ticket != null && ticket.sink.level.getServer() == server && current(ticket) && ticket.different; }
    /**
     * Marks the ticket released before removing it, so nativeWritten, which works on a copy of the
     * waiters, skips it; an emptied sink is dropped from the map.
     */
    public static void release(MinecraftServer server, Ticket ticket) { if (server == null || !server.isSameThread() || ticket == null || ticket.sink.level.getServer() != server) return; synchronized (SINKS) { ticket.released = true; ticket.sink.waiters.remove(ticket); if (ticket.sink.waiters.isEmpty()) SINKS.remove(ticket.sink.worker, ticket.sink); } }
    public static void tick(MinecraftServer server) {
        // Copies this server's tickets under the lock and checks them outside it, since current
        // consults other services.
        if (server == null || !server.isSameThread()) return; long now = server.overworld().getGameTime(); List<Ticket> rows = new ArrayList<>();
        synchronized (SINKS) { for (Sink sink : SINKS.values()) if (sink.level.getServer() == server) rows.addAll(sink.waiters); }
        // Releases on expiry or time going backwards: a ticket requested at 1000 is released at
        // 1101, where 1101 - 1000 exceeds 100.
        for (Ticket ticket : rows) if (now < ticket.requested || now - ticket.requested > EXPIRE || !current(ticket)) release(server, ticket);
    }
    public static void stopped(MinecraftServer server) {
        synchronized (CHUNK_REQUESTS) { CHUNK_REQUESTS.remove(server); }
        // Releases every ticket and removes every sink belonging to the stopped server; other
        // servers' sinks are left alone.
        synchronized (SINKS) { Iterator<Sink> sinks = SINKS.values().iterator(); while (sinks.hasNext()) { Sink sink = sinks.next(); if (sink.level.getServer() != server) continue; for (Ticket ticket : sink.waiters) ticket.released = true; sink.waiters.clear(); sinks.remove(); } }
    }
    // Accepts only calls made through the injected region-write bridge on the worker, while that hook is active.
    private static boolean caller(IOWorker worker) {
        // The third and fourth frames must share the class of the worker: the hook method and the
        // method that called it.
        return CALLERS.walk(stack -> {
            List<StackWalker.StackFrame> frames = stack.limit(4).toList(); if (frames.size() != 4) return false;
            StackWalker.StackFrame entry = frames.get(2), target = frames.get(3); Class<?> owner = entry.getDeclaringClass();
            if (owner != target.getDeclaringClass() || !owner.isInstance(worker) || !entry.getMethodName().equals("dnpc$observeRegionWrite")) return false;
            // Reads three static fields on that class through a private lookup: the hook state
            // must equal 1, the failure flag must be false, and the caller's method name must
            // equal the recorded target. Runtime exceptions and errors propagate; other throwables
            // give false.
            try { MethodHandles.Lookup lookup = MethodHandles.privateLookupIn(owner, MethodHandles.lookup());
                return (int) lookup.findStaticGetter(owner, "dnpc$regionWriteHook", int.class).invoke() == 1
                        && !(boolean) lookup.findStaticGetter(owner, "dnpc$regionWriteFailed", boolean.class).invoke()
                        && target.getMethodName().equals((String) lookup.findStaticGetter(owner, "dnpc$regionWriteTarget", String.class).invoke());
            } catch (RuntimeException | Error failure) { throw failure; }
            catch (Throwable ignored) { return false; }
        });
    }
    /**
     * Works on a copy of the sink's tickets taken under the lock, so release can run meanwhile.
     */
    public static void nativeWritten(Object nativeWorker, Object nativeChunk, Object nativePayload) {
        if (!(nativeWorker instanceof IOWorker worker) || !(nativeChunk instanceof ChunkPos chunk)) return;
        List<Ticket> rows; Sink sink; synchronized (SINKS) { sink = SINKS.get(worker); if (sink == null) return; rows = List.copyOf(sink.waiters); }
        // Calls outside the verified hook are ignored, and once the serial reaches Long.MAX_VALUE
        // no write is processed.
        if (!caller(worker) || sink.serial == Long.MAX_VALUE) return;
        // Any write of a ticket's chunk first clears its receipt and marks it different, so only a
        // matching entity in this same write can restore it.
        long serial = ++sink.serial; for (Ticket row : rows) if (!row.released && row.x == chunk.x() && row.z == chunk.z()) { row.receipt = null; row.different = true; }
        // Only a compound payload whose Entities list has at most 2048 elements is scanned
        // further.
        if (!(nativePayload instanceof CompoundTag payload)) return; Tag raw = payload.get("Entities"); if (!(raw instanceof ListTag entities) || entities.size() > MAX_ENTITIES) return; int matched = 0;
        // An entity with a four-int UUID equal to the actor invalidates the ticket even when
        // written to another chunk; in the ticket's own chunk, a third match ends processing, and
        // the id must be exactly lorvifen_npc:npc.
        for (Ticket row : rows) { if (row.released) continue; for (Tag element : entities) if (element instanceof CompoundTag entity && entity.get("UUID") instanceof IntArrayTag id && id.getAsIntArray().length == 4 && NpcNbt.uuid(entity, "UUID").equals(row.actor)) { row.receipt = null; row.different = true; if (row.x != chunk.x() || row.z != chunk.z()) continue; if (++matched > MAX_MATCHES_PER_WRITE) return; if (!(entity.get("id") instanceof StringTag) || !entity.getStringOr("id", "").equals("lorvifen_npc:npc")) continue;
            // Round-trips the entity through encode and decode, drops id and canonicalises
            // attributes before comparing with the snapshot; a match stores the re-encoded bytes
            // with this write's serial unless the ticket was released meanwhile, and an encoding
            // failure ends the whole scan.
            try { CompoundTag parsed = NpcActorAuthorityService.decode(NpcActorAuthorityService.encode(entity)); parsed.remove("id"); NpcActorNbtOrder.canonicalAttributes(parsed); if (!parsed.equals(row.expected)) continue; byte[] saved = NpcActorAuthorityService.encode(parsed); if (!row.released) { row.different = false; row.receipt = new Receipt(saved, chunk.x(), chunk.z(), serial); } } catch (IOException | IllegalArgumentException ignored) { return; }
        }}
    }
}
