/*
 * Keeps, per player, a bounded newest-first list of NPCs they deleted, so the rows can be listed
 * and a deleted NPC brought back. An NPC with no authority-store state takes the legacy path,
 * which saves it to NBT, discards it and later loads that NBT into a fresh entity, all
 * synchronously. An NPC with state is retired through the authority store, and restoring it runs
 * read, prepare, candidate-build and commit stages. Every stage that touches the world or RECENT
 * is hopped back onto the server thread with game or gameFuture. The list entry is removed only
 * once the NPC is live again.
 */
package net.lorvifen.npc;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayDeque;
import java.util.Deque;

import net.lorvifen.npc.core.NpcActorAuthorityPolicy;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;

public final class NpcDeletedNpcs {
    /**
     * At most this many entries per player; the oldest entry is dropped from the tail once an
     * eleventh is added.
     */
    public static final int LIMIT = 10;
    private record Entry(java.util.UUID id, String name, String dimension, CompoundTag data) {}
    /**
     * Plain HashMap with no locking; the code here only reads or writes it directly or inside game
     * callbacks, which run on the server thread.
     */
    private static final java.util.Map<java.util.UUID, Deque<Entry>> RECENT = new java.util.HashMap<>();
    /**
     * Dropping a player's deque also makes any pending deleteAsync completion skip adding its
     * entry, because that completion checks deque identity.
     */
    public static void clear(java.util.UUID player) { RECENT.remove(player); }
    public static void clear() { RECENT.clear(); }
    /**
     * Legacy delete: snapshot first, then record the entry, then discard, so a rejected snapshot
     * leaves the NPC in the world.
     */
    private static void deleteLegacy(ServerPlayer owner, LorvifenNpcEntity npc) {
        CompoundTag tag = new CompoundTag();
        NpcNbt.save(npc, tag);
        // The size check compares the length of the tag's text form, not a byte count, and runs
        // before the NPC is touched.
        if (tag.toString().length() > 1048576) throw new IllegalArgumentException("large");
        Entry entry = new Entry(npc.getUUID(), npc.getName().getString(), npc.level().dimension().identifier().toString(), tag.copy());
        Deque<Entry> list = RECENT.computeIfAbsent(owner.getUUID(), id -> new ArrayDeque<>());
        list.addFirst(entry); while (list.size() > LIMIT) list.removeLast(); npc.discard();
    }
    /**
     * Lists id and name newest first; a player with no history gets an empty array.
     */
    public static JsonArray rows(ServerPlayer owner) {
        JsonArray rows = new JsonArray();
        for (Entry entry : RECENT.getOrDefault(owner.getUUID(), new ArrayDeque<>())) { JsonObject row = new JsonObject(); row.addProperty("id", entry.id.toString()); row.addProperty("name", entry.name); rows.add(row); }
        return rows;
    }
    /**
     * UUID.fromString throws IllegalArgumentException on a malformed id, so a bad id fails the
     * same way as the "empty" and "space" checks.
     */
    private static LorvifenNpcEntity restoreLegacy(ServerPlayer owner, String id) {
        Deque<Entry> list = RECENT.get(owner.getUUID()); java.util.UUID uuid = java.util.UUID.fromString(id);
        Entry entry = list == null ? null : list.stream().filter(e -> e.id.equals(uuid)).findFirst().orElse(null);
        if (entry == null) throw new IllegalArgumentException("empty");
        // Refuses while any loaded level still holds an entity with this UUID, so a second copy is
        // never spawned.
        for (ServerLevel world : owner.level().getServer().getAllLevels()) if (world.getEntity(uuid) != null) throw new IllegalArgumentException("space");
        ServerLevel level = owner.level().getServer().getLevel(ResourceKey.create(Registries.DIMENSION, Identifier.tryParse(entry.dimension)));
        if (level == null) throw new IllegalArgumentException("space");
        LorvifenNpcEntity npc = LorvifenNpc.NPC.create(level, EntitySpawnReason.COMMAND); if (npc == null) throw new IllegalArgumentException("space");
        // Loads from a copy so the stored tag stays untouched and can be retried if placement
        // fails below.
        npc.load(NpcNbt.input(entry.data.copy(), npc.registryAccess()));
        if (!level.getWorldBorder().isWithinBounds(npc.getBoundingBox()) || level.isOutsideBuildHeight(npc.blockPosition())) throw new IllegalArgumentException("space");
        // Loads the target chunk before the collision test and the spawn.
        level.getChunkAt(npc.blockPosition());
        if (!level.noCollision(npc) || !level.addFreshEntity(npc)) throw new IllegalArgumentException("space");
        // The entry is removed only after addFreshEntity succeeds; any earlier throw leaves it
        // listed for another attempt.
        list.remove(entry); NpcClipboard.restored(npc); NpcWorldData.track(npc); return npc;
    }
    /**
     * Fire-and-forget delete: checks that deleteAsync throws directly still reach the caller, and
     * only asynchronous failures are logged.
     */
    public static void delete(ServerPlayer owner, LorvifenNpcEntity npc) {
        java.util.UUID actor = npc.getUUID();
        deleteAsync(owner, npc).whenComplete((ignored, error) -> {
            if (error != null) LorvifenNpc.LOGGER.error("NPC {} deletion was not completed; authority data was retained", actor, error);
        });
    }
    /**
     * Validation errors are thrown directly, and only snapshot IO errors and store or callback
     * failures arrive through the future.
     */
    public static java.util.concurrent.CompletableFuture<Void> deleteAsync(ServerPlayer owner, LorvifenNpcEntity npc) {
        if (NpcTrainAdminRequests.travelling(owner.level().getServer(), npc.getUUID())) throw new IllegalArgumentException("train_busy");
        if (npc.isRemoved() || !NpcActorAuthorityService.canAffect(npc)) throw new IllegalArgumentException("target");
        net.minecraft.server.MinecraftServer server = owner.level().getServer();
        NpcActorAuthorityStore store = NpcActorAuthorityService.store(server);
        // No store state means the NPC is not authority-managed, so it is handled entirely
        // synchronously by deleteLegacy.
        if (store.state(npc.getUUID()) == null) {
            deleteLegacy(owner, npc);
            return java.util.concurrent.CompletableFuture.completedFuture(null);
        }
        byte[] body;
        CompoundTag tag;
        try {
            body = NpcActorAuthorityService.snapshot(npc);
            tag = NpcActorAuthorityService.decode(body);
        } catch (java.io.IOException error) {
            return java.util.concurrent.CompletableFuture.failedFuture(error);
        }
        if (tag.toString().length() > 1048576) throw new IllegalArgumentException("large");
        // The entry's tag is the decoded snapshot, so the listed data matches the body handed to
        // retire.
        Entry entry = new Entry(npc.getUUID(), npc.getName().getString(), NpcActorAuthorityService.location(npc).dimension(), tag);
        // The deque is captured now and compared by identity at completion, so a clear() in
        // between drops this entry rather than adding it to a new deque.
        Deque<Entry> list = RECENT.computeIfAbsent(owner.getUUID(), id -> new ArrayDeque<>());
        NpcActorAuthorityPolicy.Token source = NpcActorAuthorityService.token(npc);
        // retire may finish off-thread; removing the entity and updating RECENT are deferred to
        // the server thread.
        return store.retire(source, java.util.UUID.randomUUID(), body, npc.revision(), NpcActorAuthorityService.location(npc)).thenCompose(deleted -> game(server, () -> {
            NpcActorAuthorityService.removeDeleted(npc, source, deleted);
            if (RECENT.get(owner.getUUID()) == list) {
                list.addFirst(entry);
                while (list.size() > LIMIT) list.removeLast();
            }
            return null;
        }));
    }
    /**
     * Synchronous restore only covers legacy entries; anything with store state must go through
     * restoreAsync.
     */
    public static LorvifenNpcEntity restore(ServerPlayer owner, String id) {
        if (NpcActorAuthorityService.store(owner.level().getServer()).state(java.util.UUID.fromString(id)) != null) throw new IllegalArgumentException("original_unloaded");
        return restoreLegacy(owner, id);
    }
    /**
     * Checks run in order: listed entry, store phase DELETED and durable, no live duplicate,
     * resolvable dimension; the async stages come only after all of these pass.
     */
    public static java.util.concurrent.CompletableFuture<LorvifenNpcEntity> restoreAsync(ServerPlayer owner, String id) {
        net.minecraft.server.MinecraftServer server = owner.level().getServer();
        NpcActorAuthorityStore store = NpcActorAuthorityService.store(server);
        java.util.UUID actor = java.util.UUID.fromString(id);
        Deque<Entry> list = RECENT.get(owner.getUUID());
        Entry entry = list == null ? null : list.stream().filter(e -> e.id.equals(actor)).findFirst().orElse(null);
        if (entry == null) throw new IllegalArgumentException("empty");
        NpcActorAuthorityPolicy.State deleted = store.state(actor);
        // A legacy entry is restored synchronously, so its failures are thrown rather than
        // returned as a failed future.
        if (deleted == null) return java.util.concurrent.CompletableFuture.completedFuture(restoreLegacy(owner, id));
        if (deleted.phase() != NpcActorAuthorityPolicy.Phase.DELETED || !store.durable(actor)) throw new IllegalArgumentException("original_unloaded");
        for (ServerLevel active : server.getAllLevels()) if (active.getEntity(actor) != null) throw new IllegalArgumentException("space");
        ServerLevel level = server.getLevel(ResourceKey.create(Registries.DIMENSION, Identifier.tryParse(entry.dimension)));
        if (level == null) throw new IllegalArgumentException("space");
        return store.readBody(deleted).thenCompose(body -> gameFuture(server, () -> {
            // Recheck after the read: a clear() or another restore may have removed the entry
            // meanwhile, and then nothing is prepared.
            if (RECENT.get(owner.getUUID()) != list || !list.contains(entry)) return java.util.concurrent.CompletableFuture.failedFuture(new IllegalArgumentException("empty"));
            return store.prepareRestore(deleted, java.util.UUID.randomUUID(), body, deleted.settingsRevision(), deleted.location());
        }).thenCompose(prepared -> gameFuture(server, () -> {
            LorvifenNpcEntity npc = null;
            try {
                // Builds the entity and checks border, build height and collision before commit,
                // so a bad position only needs an abort.
                npc = NpcActorAuthorityService.createCandidate(level, prepared, body);
                if (!level.getWorldBorder().isWithinBounds(npc.getBoundingBox()) || level.isOutsideBuildHeight(npc.blockPosition())) throw new IllegalArgumentException("space");
                level.getChunkAt(npc.blockPosition());
                if (!level.noCollision(npc)) throw new IllegalArgumentException("space");
            } catch (RuntimeException | java.io.IOException | LinkageError failure) {
                if (npc != null) NpcActorAuthorityService.discardCandidate(npc);
                // failAfter waits for the abort before reporting the original failure; if the
                // abort itself fails, its error is reported instead.
                return failAfter(store.abort(prepared), failure);
            }
            LorvifenNpcEntity ready = npc;
            // After commit the world may have changed, so live duplicate and collision are checked
            // again before spawning.
            return store.commit(prepared).thenCompose(committed -> gameFuture(server, () -> {
                try {
                    for (ServerLevel active : server.getAllLevels()) if (active.getEntity(actor) != null) throw new IllegalArgumentException("space");
                    if (!level.noCollision(ready) || !level.addFreshEntity(ready)) throw new IllegalArgumentException("space");
                } catch (RuntimeException | LinkageError failure) {
                    // If the entity did get into the level, the store is not retired again,
                    // because that would leave a live NPC marked deleted.
                    if (level.getEntity(actor) == ready) {
                        LorvifenNpc.LOGGER.error("NPC {} native restore was accepted before a callback failed; no automatic retry", actor, failure);
                        return java.util.concurrent.CompletableFuture.failedFuture(failure);
                    }
                    NpcActorAuthorityService.discardCandidate(ready);
                    // Otherwise the committed token is retired again with the same body, returning
                    // the store to a deleted state before the failure is reported.
                    return failAfter(store.retire(committed.token(), java.util.UUID.randomUUID(), body, committed.settingsRevision(), committed.location()), failure);
                }
                list.remove(entry);
                // Clipboard and tracking failures are only logged; the NPC is already live and the
                // entry is already removed.
                try { NpcClipboard.restored(ready); NpcWorldData.track(ready); }
                catch (RuntimeException failure) { LorvifenNpc.LOGGER.error("NPC {} restored; directory refresh failed", actor, failure); }
                return java.util.concurrent.CompletableFuture.<LorvifenNpcEntity>completedFuture(ready);
            }));
        })));
    }
    /**
     * Completes with failure only after fence completes successfully; a failed fence yields the
     * fence's own error.
     */
    private static <T> java.util.concurrent.CompletableFuture<T> failAfter(java.util.concurrent.CompletableFuture<?> fence, Throwable failure) {
        return fence.thenCompose(ignored -> java.util.concurrent.CompletableFuture.failedFuture(failure));
    }
    /**
     * Runs inline when already on the server thread, otherwise queues it; thrown exceptions and a
     * rejected execute both become a failed future.
     */
    private static <T> java.util.concurrent.CompletableFuture<T> game(net.minecraft.server.MinecraftServer server, java.util.concurrent.Callable<T> callable) {
        java.util.concurrent.CompletableFuture<T> future = new java.util.concurrent.CompletableFuture<>();
        Runnable action = () -> { try { future.complete(callable.call()); } catch (Exception | LinkageError failure) { future.completeExceptionally(failure); } };
        if (server.isSameThread()) action.run(); else try { server.execute(action); } catch (RuntimeException failure) { future.completeExceptionally(failure); }
        return future;
    }
    /**
     * Flattens a callable that returns a future, so the inner future's outcome is the result.
     */
    private static <T> java.util.concurrent.CompletableFuture<T> gameFuture(net.minecraft.server.MinecraftServer server, java.util.concurrent.Callable<java.util.concurrent.CompletableFuture<T>> callable) {
        return game(server, callable).thenCompose(value -> value);
    }
}
