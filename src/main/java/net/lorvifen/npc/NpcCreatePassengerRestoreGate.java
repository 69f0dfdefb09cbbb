/*
 * Decides whether NPC passengers saved in a train carriage's seat data may be restored, and tracks
 * each restored NPC until it is seated. A redirected static loader call enters load, which checks
 * the saved tag with mayLoad, opens a thread-local Scope and then runs the original loader. While
 * that runs, nativeRead binds the NPC being read to the scope. Afterwards the NPC is stored in
 * CANDIDATES with the game tick. nativeAdmission, added, nativeSeating and accept each check that
 * candidate again against the carriage model, and a failed check in added, nativeSeating or accept
 * can discard the NPC. entries hides blocked NPC tags from anything that iterates a passenger map.
 */
package net.lorvifen.npc;

import com.google.common.collect.MapMaker;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Field;
import java.util.AbstractSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.NoSuchElementException;
import java.util.Set;

import net.lorvifen.npc.compat.NpcCreateTrainAccess;
import net.lorvifen.npc.core.NpcActorAuthorityPolicy;
import net.lorvifen.npc.core.NpcCreatePassengerPolicy;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

public final class NpcCreatePassengerRestoreGate {
    private NpcCreatePassengerRestoreGate() {}
    /**
     * tick is the level game time when the load began, and later checks compare it with the
     * current tick. natural is true when the actor's authority state has a live-exit native
     * source.
     */
    private record Load(Object dimension, CompoundTag source, NpcCreatePassengerPolicy.Receipt receipt, long tick, boolean natural) {}
    /**
     * candidate stays null until nativeRead accepts an NPC. After that, nativeRead refuses any
     * other NPC for the same load.
     */
    private static final class Scope {
        final Load load;
        LorvifenNpcEntity candidate;
        Scope(Load load) { this.load = load; }
    }
    /**
     * Holds the scope of the innermost load on this thread. load saves the previous value and puts
     * it back afterwards, so nested loads do not lose the outer scope.
     */
    private static final ThreadLocal<Scope> LOADING = new ThreadLocal<>();
    /**
     * The keys are weak, so an NPC that is dropped can be collected without an explicit remove. An
     * entry only counts on the tick stored in its Load.
     */
    private static final Map<LorvifenNpcEntity, Load> CANDIDATES =
            new MapMaker().weakKeys().makeMap();
    // Cached handles to the original static entity loaders, keyed by owner, name and descriptor.
    private static final Map<String, MethodHandle> LOADERS = new HashMap<>();
    /**
     * Returns true only for an Entity whose class is exactly a carriage contraption entity under
     * one of the two prefixes, and whose Carriage and DimensionalCarriageEntity classes both hold
     * a static hook field equal to 1. For example, if the Carriage field is 1 but the other is 0,
     * the result is false. Any reflection or linkage failure also returns false.
     */
    public static boolean hooksReady(Object carrier) {
        if (!(carrier instanceof Entity)) return false;
        String name = carrier.getClass().getName();
        for (String prefix : List.of("com.simibubi.create", "com.zurrtum.create")) {
            if (!name.equals(prefix + ".content.trains.entity.CarriageContraptionEntity")) continue;
            try { for (String suffix : List.of("Carriage", "Carriage$DimensionalCarriageEntity")) {
                Field hook = Class.forName(prefix + ".content.trains.entity." + suffix, false, carrier.getClass().getClassLoader())
                        .getDeclaredField("dnpc$passengerOwnerHook"); hook.setAccessible(true); if (hook.getInt(null) != 1) return false;
            } return true; } catch (ReflectiveOperationException | RuntimeException | LinkageError absent) { return false; }
        }
        // Reached when the class name matches neither prefix.
        return false;
    }
    /**
     * Returns null to refuse the load. A non-CompoundTag argument returns null without ever
     * calling the original loader.
     */
    public static Object load(Object dimension, Object original, Object[] arguments, String owner, String name, String descriptor) throws Throwable {
        if (!(original instanceof CompoundTag source)) return null;
        Scope previous = LOADING.get();
        Scope scope = null;
        try {
            // A scope is opened only for NPC data that carries a receipt. For any other tag
            // LOADING is cleared, so a nested nativeRead finds no scope and refuses.
            if (npcData(source) && !source.getStringOr("LorvifenNpcCreatePassenger", "").isEmpty()) {
                var receipt = NpcCreatePassengerService.receipt(source.getStringOr("LorvifenNpcCreatePassenger", ""));
                // The receipt's seat index is used as the seat that mayLoad checks.
                if (receipt == null || !mayLoad(dimension, receipt.seat().index(), source)) return null;
                Entity carrier = NpcCreateTrainAccess.carrier(dimension); if (carrier == null) return null;
                // The natural flag is fixed here, once per load.
                boolean natural = NpcCreateLiveExit.nativeSource(NpcActorAuthorityService.store(carrier.level().getServer())
                        .state(receipt.actor())) != null;
                scope = new Scope(new Load(dimension, source, receipt, carrier.level().getGameTime(), natural)); LOADING.set(scope);
            } else LOADING.remove();
            // Resolve and invoke the original static loader that was redirected here.
            String key = owner + "." + name + descriptor; MethodHandle loader = LOADERS.get(key);
            if (loader == null) {
                var loaderClass = NpcCreatePassengerRestoreGate.class.getClassLoader();
                var type = Class.forName(owner.replace('/', '.'), false, loaderClass);
                // publicLookup can only find public static methods. Types in the descriptor are
                // resolved through this class's loader.
                loader = MethodHandles.publicLookup().findStatic(type, name, MethodType.fromMethodDescriptorString(descriptor, loaderClass)); LOADERS.put(key, loader);
            }
            Object result = loader.invokeWithArguments(arguments);
            if (scope != null) {
                // If the loader built an entity other than the one nativeRead bound, or authority
                // rejected it, null is returned even though an object exists.
                if (!(result instanceof LorvifenNpcEntity npc) || scope.candidate != npc || npc.actorAuthorityRejected()) return null;
                // Removes stale entries first: entities already removed, or entries recorded on an
                // earlier tick.
                CANDIDATES.entrySet().removeIf(e -> e.getKey().isRemoved() || e.getKey().level().getGameTime() != e.getValue().tick);
                // After pruning, at most 64 entries are kept. With 64 still live, the new NPC is
                // discarded instead of stored.
                if (CANDIDATES.size() >= 64) { NpcActorAuthorityService.discardCandidate(npc); return null; }
                CANDIDATES.put(npc, scope.load);
            }
            return result;
        } finally { if (previous == null) LOADING.remove(); else LOADING.set(previous); }
    }

    public static boolean nativeRead(LorvifenNpcEntity npc, CompoundTag root) {
        // && binds tighter than ||. So this refuses when there is no scope, or when a different
        // NPC is already bound. The same NPC reading again passes.
        Scope scope = LOADING.get(); if (scope == null || scope.candidate != null && scope.candidate != npc) return false;
        var receipt = scope.load.receipt;
        // The receipt must match the NPC's UUID and epoch, the receipt the NPC holds and the
        // receipt string in the tag being read. The original saved tag must also still pass
        // mayLoad.
        if (!receipt.actor().equals(npc.getUUID()) || receipt.epoch() != npc.actorAuthorityEpoch()
                || !receipt.encode().equals(npc.createPassengerReceipt())
                || !receipt.encode().equals(root.getStringOr("LorvifenNpcCreatePassenger", ""))
                || !mayLoad(scope.load.dimension, receipt.seat().index(), scope.load.source)) return false;
        // Natural restores also need a verified body and live-exit read permission.
        if (scope.load.natural) {
            var authority = NpcActorAuthorityService.store(npc.level().getServer()).state(npc.getUUID());
            if (!NpcCreateNaturalSource.verifiedBody(npc.level().getServer(), authority, root)
                    || !NpcCreateLiveExit.readAllowed(npc, root)) return false;
        }
        // Binding here is what lets load return this NPC.
        scope.candidate = npc; return true;
    }

    /**
     * True only while a load with a receipt is running on this thread.
     */
    static boolean nativeScope() { return LOADING.get() != null; }

    public static boolean nativeAdmission(LorvifenNpcEntity npc) {
        // A candidate from an earlier tick is never admitted.
        var load = CANDIDATES.get(npc); if (load == null || load.tick != npc.level().getGameTime()) return false;
        var receipt = load.receipt;
        return receipt.actor().equals(npc.getUUID()) && receipt.epoch() == npc.actorAuthorityEpoch()
                && receipt.encode().equals(npc.createPassengerReceipt())
                && mayLoad(load.dimension, receipt.seat().index(), load.source)
                && (!load.natural || NpcCreateLiveExit.nativeAdmission(npc));
    }

    /**
     * Non-NPC objects are passed through unchanged. An NPC without a candidate entry skips the
     * seat checks but still has to be the live entity registered under its UUID in a server level.
     * On any failure it is discarded, its entry is removed and null is returned.
     */
    public static Object added(Object candidate) {
        if (!(candidate instanceof LorvifenNpcEntity npc)) return candidate;
        var load = CANDIDATES.get(npc);
        if (load != null) {
            MinecraftServer server = npc.level().getServer();
            var model = server == null ? null : NpcCreateTrainAccess.parent(server, load.dimension);
            // The stored tag is compared by identity. If the seat now holds a different tag
            // object, even an equal one, the candidate is invalid.
            if (model == null || NpcCreateTrainAccess.stored(model, load.receipt.seat().index()) != load.source
                    || !NpcCreateTrainAccess.seatUncontested(model, load.receipt.seat().index(), npc.getUUID())) {
                NpcActorAuthorityService.discardCandidate(npc); CANDIDATES.remove(npc); return null;
            }
        }
        if (npc.level() instanceof ServerLevel level && !npc.isRemoved() && !npc.actorAuthorityRejected()
                && level.getEntity(npc.getUUID()) == npc) return npc;
        NpcActorAuthorityService.discardCandidate(npc); CANDIDATES.remove(npc); return null;
    }
    /**
     * World seating passes on its own. Otherwise the candidate must be from this tick, sit on the
     * same carrier and still match the seat's stored tag and ownership.
     */
    static boolean nativeSeating(LorvifenNpcEntity npc, Entity carrier) { if (NpcCreateNaturalSource.worldSeating(npc, carrier)) return true;
        var load = CANDIDATES.get(npc); MinecraftServer server = npc.level().getServer();
        if (load == null || server == null || load.tick != npc.level().getGameTime()
                || NpcCreateTrainAccess.carrier(load.dimension) != carrier) return false;
        var model = NpcCreateTrainAccess.parent(server, load.dimension);
        return model != null && NpcCreateTrainAccess.stored(model, load.receipt.seat().index()) == load.source
                && NpcCreateTrainAccess.seatUncontested(model, load.receipt.seat().index(), npc.getUUID())
                && (!load.natural || NpcCreateNaturalSource.restored(npc,
                NpcActorAuthorityService.store(server).state(npc.getUUID()))); }

    // Live view of the stored passengers that skips NPC entries which may not be loaded.
    public static Set<Entry<Object, Object>> entries(Map<Object, Object> source, Object dimension) {
        // The view filters on demand. size walks the whole filter each time it is called, and
        // every walk calls mayLoad again, with its cleanup and recovery requests.
        return new AbstractSet<>() {
            @Override public int size() { int count = 0; for (Entry<Object, Object> ignored : this) count++; return count; }
            @Override public Iterator<Entry<Object, Object>> iterator() {
                Iterator<Entry<Object, Object>> original = source.entrySet().iterator();
                return new Iterator<>() {
                    private Entry<Object, Object> next; private boolean ready;
                    @Override public boolean hasNext() {
                        // Looks ahead until an allowed entry is found. ready stays true until next
                        // consumes the entry, so calling hasNext twice does not skip one.
                        while (!ready && original.hasNext()) {
                            Entry<Object, Object> entry = original.next();
                            // Only CompoundTag values that look like NPC data are filtered, using
                            // the entry key as the seat. All other entries pass through.
                            if (entry.getValue() instanceof CompoundTag tag && npcData(tag)
                                    && !mayLoad(dimension, entry.getKey(), tag)) continue;
                            next = entry; ready = true;
                        }
                        return ready;
                    }
                    @Override public Entry<Object, Object> next() {
                        if (!hasNext()) throw new NoSuchElementException();
                        Entry<Object, Object> value = next; next = null; ready = false; return value;
                    }
                };
            }
        };
    }
    /**
     * && binds before ||. So this is true when id is the string "lorvifen_npc:npc", or when either
     * NPC marker key is present.
     */
    static boolean npcData(CompoundTag source) {
        return source.get("id") instanceof StringTag && source.getStringOr("id", "").equals("lorvifen_npc:npc")
                || source.contains("LorvifenNpcSettings") || source.contains("LorvifenNpcSchema");
    }
    /**
     * Returns false on any doubt. It can also queue cleanup, recovery or deferral requests as side
     * effects, whatever the result.
     */
    static boolean mayLoad(Object dimension, Object index, CompoundTag source) {
        if (source.contains("LorvifenNpcTrainAlightApplied")) return false;
        // Seats must be Integers from 0 to 4095, and the tag needs a UUID and the NPC id string.
        if (!(index instanceof Integer seat) || seat < 0 || seat > 4095 || !NpcNbt.hasUuid(source, "UUID")
                || !(source.get("id") instanceof StringTag) || !source.getStringOr("id", "")
                .equals("lorvifen_npc:npc")) return false;
        Tag epochTag = source.get("LorvifenNpcAuthorityEpoch");
        if (epochTag != null && !(epochTag instanceof NumericTag)) return false;
        // An absent epoch counts as 0. A non-numeric epoch was already refused above.
        long epoch = epochTag == null ? 0L : source.getLongOr("LorvifenNpcAuthorityEpoch", 0L);
        Entity carrier = NpcCreateTrainAccess.carrier(dimension);
        // Cleanup is requested before the ownership checks whenever the seat still holds this
        // exact tag, so it can happen even when loading is then refused.
        if (carrier != null && carrier.level() instanceof ServerLevel cleanupLevel
                && cleanupLevel.getServer().isSameThread()) {
            var cleanupModel = NpcCreateTrainAccess.parent(cleanupLevel.getServer(), dimension);
            if (cleanupModel != null && NpcCreateTrainAccess.stored(cleanupModel, seat) == source)
                NpcTrainSourceCleanup.request(cleanupLevel.getServer(), dimension, source);
        }
        // Refuses when the UUID is already live in the level or has a registered original.
        if (carrier == null || !(carrier.level() instanceof ServerLevel level)
                || !level.getServer().isSameThread() || level.getEntity(NpcNbt.uuid(source, "UUID")) != null
                || NpcActorAuthorityService.registeredOriginal(level.getServer(), NpcNbt.uuid(source, "UUID")) != null) return false;
        // Runtime exceptions and linkage errors from the train and authority lookups turn into
        // false.
        try {
            var model = NpcCreateTrainAccess.parent(level.getServer(), dimension);
            if (model == null || NpcCreateTrainAccess.stored(model, seat) != source
                    || !NpcCreateTrainAccess.seatUncontested(model, seat, NpcNbt.uuid(source, "UUID"))) return false;
            var authority = NpcActorAuthorityService.store(level.getServer());
            if (!authority.available()) return false;
            // When authority is not durable, the load is refused. Recovery is deferred only if the
            // tag carries a receipt.
            if (!authority.durable(NpcNbt.uuid(source, "UUID"))) {
                if (!source.getStringOr("LorvifenNpcCreatePassenger", "").isEmpty())
                    NpcCreatePassengerRecovery.defer(level.getServer(), dimension);
                return false;
            }
            String saved = source.getStringOr("LorvifenNpcCreatePassenger", "");
            // Without a receipt, the admission policy for this UUID and epoch decides alone.
            if (saved.isEmpty()) return NpcActorAuthorityPolicy.allowed(
                    authority.admission(NpcNbt.uuid(source, "UUID"), epoch));
            var receipt = NpcCreatePassengerService.receipt(saved);
            var state = authority.state(NpcNbt.uuid(source, "UUID"));
            var naturalSource = NpcCreateLiveExit.nativeSource(state);
            // With a native source, the receipt must match this actor, epoch and seat, and the
            // natural-source rules must also allow the load.
            if (naturalSource != null) return hooksReady(carrier) && receipt != null
                    && receipt.actor().equals(NpcNbt.uuid(source, "UUID"))
                    && receipt.epoch() == epoch && receipt.seat().index() == seat
                    && receipt.seat().equals(NpcCreateTrainAccess.seat(model, seat, level.dimension().identifier().toString(),
                    level.getGameTime(), true))
                    && NpcCreateNaturalSource.mayLoad(level.getServer(), dimension, source, state);
            // This only queues cleanup of a virtual-owned stable actor. It does not change the
            // result.
            if (state != null && state.phase() == NpcActorAuthorityPolicy.Phase.STABLE
                    && state.token().owner() == NpcActorAuthorityPolicy.Owner.DNPC_VIRTUAL)
                NpcCreatePassengerExit.requestCleanup(level.getServer(), source);
            // Queues recovery when the passenger-owned state is only prepared, has a newer epoch,
            // or has a settings revision above the receipt's.
            if (state != null && state.token().owner() == NpcActorAuthorityPolicy.Owner.CREATE_PASSENGER
                    && (state.phase() == NpcActorAuthorityPolicy.Phase.PREPARED
                    || epoch < state.token().epoch()
                    || receipt != null && receipt.revision() < state.settingsRevision()))
                NpcCreatePassengerRecovery.request(level.getServer(), dimension, source);
            // The final answer needs ready hooks and a receipt that matches the actor, epoch and
            // seat, is owned per policy and equals the seat rebuilt from the model.
            return hooksReady(carrier) && receipt != null && receipt.actor().equals(NpcNbt.uuid(source, "UUID"))
                    && receipt.epoch() == epoch && receipt.seat().index() == seat
                    && NpcCreatePassengerPolicy.owns(receipt, authority.state(receipt.actor()))
                    && receipt.seat().equals(NpcCreateTrainAccess.seat(model, seat, level.dimension().identifier().toString(),
                    level.getGameTime(), true));
        } catch (RuntimeException | LinkageError unavailable) { return false; }
    }

    /**
     * Any candidate entry is always removed once the check ends. If the check refused and the NPC
     * is not yet removed, it is also discarded, including when acceptOriginal throws.
     */
    public static boolean accept(Set<Object> loaded, Object index, Object candidate, Object dimension, Object original) {
        LorvifenNpcEntity npc = candidate instanceof LorvifenNpcEntity value ? value : null;
        Load load = npc == null ? null : CANDIDATES.get(npc);
        boolean accepted = false;
        try {
            accepted = acceptOriginal(loaded, index, candidate, dimension, original);
            return accepted;
        } finally {
            if (load != null) {
                CANDIDATES.remove(npc);
                if (!accepted && !npc.isRemoved()) NpcActorAuthorityService.discardCandidate(npc);
            }
        }
    }

    private static boolean acceptOriginal(Set<Object> loaded, Object index, Object candidate, Object dimension, Object original) {
        if (!(original instanceof CompoundTag source)) return false;
        // Non-NPC passengers skip the checks. The result is just whether the index was newly
        // added.
        if (!npcData(source) && !(candidate instanceof LorvifenNpcEntity)) return loaded.add(index);
        if (!(index instanceof Integer seat) || seat < 0 || seat > 4095) return false;
        Entity carrier = NpcCreateTrainAccess.carrier(dimension);
        if (carrier == null || !(carrier.level() instanceof ServerLevel level)
                || !level.getServer().isSameThread()) return false;
        var model = NpcCreateTrainAccess.parent(level.getServer(), dimension); if (model == null) return false;
        // Identity check again: the seat must still hold this exact tag.
        if (NpcCreateTrainAccess.stored(model, seat) != source) return false;
        if (!(candidate instanceof LorvifenNpcEntity npc) || npc.isRemoved()
                || npc.actorAuthorityRejected() || !NpcNbt.hasUuid(source, "UUID")
                || !NpcNbt.uuid(source, "UUID").equals(npc.getUUID())
                || !validEpoch(source, npc.actorAuthorityEpoch()) || npc.level() != level
                || level.getEntity(npc.getUUID()) != npc) return false;
        // The seat the NPC actually occupies right now, which is compared with the model below.
        var actual = NpcCreateTrainAccess.current(npc, true);
        var load = CANDIDATES.get(npc);
        boolean natural = load != null && load.natural;
        // A natural restore that fails is reported as a rejected body before the discard.
        if (natural && !NpcCreateNaturalSource.restored(npc,
                NpcActorAuthorityService.store(level.getServer()).state(npc.getUUID()))) {
            NpcCreateNaturalSource.rejectedBody(npc,
                    NpcActorAuthorityService.store(level.getServer()).state(npc.getUUID()));
            NpcActorAuthorityService.discardCandidate(npc); return false;
        }
        // The NPC must ride this carrier and sit in this train, carriage and seat, uncontested.
        // The canOwn check is skipped for natural restores.
        if (npc.getVehicle() != carrier || !carrier.getPassengers().contains(npc)
                || !natural && !NpcActorAuthorityService.canOwn(npc) || actual == null
                || !actual.train().equals(model.id()) || actual.carriage() != model.index()
                || actual.index() != seat
                || !NpcCreateTrainAccess.seatUncontested(model, seat, npc.getUUID())) {
            NpcActorAuthorityService.discardCandidate(npc); return false;
        }
        // Set.add returns false for a seat index that is already loaded, so accept then discards
        // the duplicate NPC.
        return loaded.add(index);
    }

    /**
     * An absent tag only matches epoch 0. For example, a tag of 3 matches an NPC epoch of 3, while
     * no tag and an epoch of 1 fails.
     */
    private static boolean validEpoch(CompoundTag source, long actual) {
        var tag = source.get("LorvifenNpcAuthorityEpoch");
        return tag == null ? actual == 0L : tag instanceof NumericTag
                && source.getLongOr("LorvifenNpcAuthorityEpoch", 0L) == actual;
    }
}
