/*
 * Classifies how an NPC actor's authority state relates to a Create train passenger seat, and
 * tells where the actor can be found. locate reads the actor's state from the authority store and
 * picks one of three sources: a pending transport intent, a live registered entity, or the seat's
 * saved body tag checked against the receipt. preview and status are read-only views built on
 * locate. tick and stopped share the per-server BOOTSTRAP queue: tick builds it once and drains it
 * a few states at a time, and stopped discards it. locate and tick throw unless called on the
 * server thread.
 */
package net.lorvifen.npc;

import com.google.gson.JsonObject;

import java.util.ArrayDeque;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.lorvifen.npc.compat.NpcCreateTrainAccess;
import net.lorvifen.npc.core.NpcActorAuthorityPolicy;
import net.lorvifen.npc.core.NpcCreateLiveExitPolicy;
import net.lorvifen.npc.core.NpcCreatePassengerPolicy;
import net.lorvifen.npc.core.NpcTrainNativeSource;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;

/** Server-side index of NPC actors that are owned by a Create train passenger seat or are pending
 * transport, with the position they can be located at. */
public final class NpcTrainTransitIndex {
    /**
     * Each status comes from one branch of locate. WAIT_TRAIN means no train model or carrier list
     * was found, and WAIT_SOURCE means the seat's saved tag failed the source check. CONFLICT
     * covers a malformed intent, a receipt for another actor, a live body alongside a saved copy,
     * the actor riding a carrier, or more than 4096 passengers to scan.
     */
    public enum Status { PENDING, RIDING, STORED, WAIT_TRAIN, WAIT_SOURCE, CONFLICT }

    /**
     * receipt is null only for CONFLICT results raised before a receipt was read. original is set
     * only when a registered live entity was used, and source only for STORED.
     */
    public record Located(NpcActorAuthorityPolicy.State authority,
            NpcCreatePassengerPolicy.Receipt receipt, Status status,
            NpcActorAuthorityPolicy.Location location, LorvifenNpcEntity original, CompoundTag source) {}

    /**
     * Top-level keys that preview copies out of a stored body tag; all other keys of the saved tag
     * are left out.
     */
    private static final Set<String> VISUAL = Set.of("id", "UUID", "Pos", "Rotation", "Health",
            "CustomName", "CustomNameVisible", "Pose", "HandItems", "ArmorItems", "equipment",
            "LorvifenNpcSettings", "LorvifenNpcLoadout", "LorvifenNpcSchema", "LorvifenNpcRevision");
    /**
     * Keyed by server instance identity rather than equals. tick adds the entry lazily and stopped
     * removes it.
     */
    private static final Map<MinecraftServer, ArrayDeque<NpcActorAuthorityPolicy.State>> BOOTSTRAP =
            new IdentityHashMap<>();

    private NpcTrainTransitIndex() {}

    /**
     * Because && binds tighter than ||, a non-deleted state counts when the token owner is
     * CREATE_PASSENGER, when it is PREPARED with a CREATE_PASSENGER source owner, or when its
     * execution is a pending transport.
     */
    public static boolean managed(MinecraftServer server, UUID actor) {
        NpcActorAuthorityPolicy.State state = NpcActorAuthorityService.store(server).state(actor);
        return state != null && state.phase() != NpcActorAuthorityPolicy.Phase.DELETED
                && (state.token().owner() == NpcActorAuthorityPolicy.Owner.CREATE_PASSENGER
                || state.phase() == NpcActorAuthorityPolicy.Phase.PREPARED
                        && state.source().owner() == NpcActorAuthorityPolicy.Owner.CREATE_PASSENGER
                || NpcActorAuthorityPolicy.pendingTransport(state.execution()));
    }

    /**
     * Each structural check must pass before nativeBody is consulted: the id, a UUID, numeric
     * epoch and revision tags, and a revision equal to the receipt's. For example, a saved
     * revision of 7 against receipt revision 8 returns false at once, and so does a missing
     * revision, because the instanceof test fails before the 0 default is read.
     */
    private static boolean source(CompoundTag tag, NpcCreatePassengerPolicy.Receipt receipt,
            NpcActorAuthorityPolicy.State state, NpcCreateTrainAccess.Model model, long tick) {
        if (tag == null || !"lorvifen_npc:npc".equals(
                        tag.getStringOr("id", "")) || !NpcNbt.hasUuid(tag, "UUID")
                || !(tag.get("LorvifenNpcAuthorityEpoch") instanceof NumericTag)
                || !(tag.get("LorvifenNpcRevision") instanceof NumericTag)
                || tag.getLongOr("LorvifenNpcRevision", 0L) != receipt.revision()) return false;
        // The seat view is looked up at the given tick, and the final match of body, receipt and
        // state is left to nativeBody.
        return NpcCreatePassengerPolicy.nativeBody(receipt, state,
                NpcCreateTrainAccess.seat(model, receipt.seat().index(),
                        receipt.seat().dimension(), tick, true),
                NpcNbt.uuid(tag, "UUID"), tag.getLongOr("LorvifenNpcAuthorityEpoch", 0L),
                tag.getStringOr("LorvifenNpcCreatePassenger", ""));
    }

    /**
     * A pending transport is checked first, so a passenger-owned state that is also pending
     * transport reports PENDING rather than going through the seat checks below.
     */
    public static Located locate(MinecraftServer server, UUID actor) {
        if (!server.isSameThread())
            throw new IllegalStateException("passenger_server_thread");
        NpcActorAuthorityStore store = NpcActorAuthorityService.store(server);
        NpcActorAuthorityPolicy.State state = store.state(actor);
        if (state != null && state.phase() != NpcActorAuthorityPolicy.Phase.DELETED
                && NpcActorAuthorityPolicy.pendingTransport(state.execution())) {
            NpcCreatePassengerPolicy.Receipt pending = null;
            try {
                // The receipt comes from the live-exit native source when one exists; otherwise
                // the intent is decoded from the execution data.
                NpcTrainNativeSource source = NpcCreateLiveExit.nativeSource(state);
                pending = source != null ? source.intent().source()
                        : NpcCreateLiveExitPolicy.Intent.decode(state.execution()).source();
            } catch (IllegalArgumentException ignored) {
                // A malformed intent is reported as a conflict below.
            }
            if (pending == null) return new Located(state, null, Status.CONFLICT, null, null, null);
            NpcCreateTrainAccess.Model model = NpcCreateTrainAccess.find(server, pending.seat());
            LorvifenNpcEntity original = NpcActorAuthorityService.registeredOriginal(server, actor);
            // The position prefers the registered live entity, then the train model's location in
            // the seat dimension. Without either it stays null.
            NpcActorAuthorityPolicy.Location at = original != null ? NpcActorAuthorityService.location(original)
                    : model == null ? null
                            : NpcCreateTrainAccess.location(model, pending.seat().dimension());
            return new Located(state, pending, Status.PENDING, at, original, null);
        }
        // Actors not owned by a passenger seat are not indexed; status turns this null into an
        // empty JSON object.
        if (state == null || state.phase() == NpcActorAuthorityPolicy.Phase.DELETED
                || state.token().owner() != NpcActorAuthorityPolicy.Owner.CREATE_PASSENGER)
            return null;
        NpcCreatePassengerPolicy.Receipt receipt =
                NpcCreatePassengerService.receipt(state.execution());
        if (receipt == null || !receipt.actor().equals(actor))
            return new Located(state, null, Status.CONFLICT, null, null, null);
        // Until the store is available, the actor's record is durable and the phase is STABLE, the
        // receipt is reported as PENDING with no position.
        if (!store.available() || !store.durable(actor)
                || state.phase() != NpcActorAuthorityPolicy.Phase.STABLE)
            return new Located(state, receipt, Status.PENDING, null, null, null);
        NpcCreateTrainAccess.Model model = NpcCreateTrainAccess.find(server, receipt.seat());
        if (model == null)
            return new Located(state, receipt, Status.WAIT_TRAIN, null, null, null);
        NpcActorAuthorityPolicy.Location at = NpcCreateTrainAccess.location(model, receipt.seat().dimension());
        LorvifenNpcEntity original = NpcActorAuthorityService.registeredOriginal(server, actor);
        CompoundTag saved = NpcCreateTrainAccess.stored(model, receipt.seat().index());
        // A live original counts as RIDING only if the seat holds no saved tag and the passenger
        // service owns that entity. Otherwise the live and stored copies coexist and the result is
        // CONFLICT.
        if (original != null) {
            return saved == null && NpcCreatePassengerService.owns(original)
                    ? new Located(state, receipt, Status.RIDING,
                            NpcActorAuthorityService.location(original), original, null)
                    : new Located(state, receipt, Status.CONFLICT, at, null, null);
        }
        List<Entity> carriers = NpcCreateTrainAccess.carriers(model);
        if (carriers == null)
            return new Located(state, receipt, Status.WAIT_TRAIN, null, null, null);
        // A live body riding a carrier, or too many passengers to check, conflicts with the stored copy.
        int checked = 0;
        for (Entity carrier : carriers)
            for (Entity passenger : carrier.getPassengers())
                if (++checked > 4096 || actor.equals(passenger.getUUID()))
                    return new Located(state, receipt, Status.CONFLICT, at, null, null);
        // Overworld game time is the tick used to look up the seat for the source check.
        return source(saved, receipt, state, model, server.overworld().getGameTime())
                ? new Located(state, receipt, Status.STORED, at, null, saved)
                : new Located(state, receipt, Status.WAIT_SOURCE, at, null, null);
    }

    /**
     * Returns null unless locate yields STORED with a saved tag. Keys absent from that tag are
     * simply omitted, and each copied value is a copy, so edits to the preview leave the seat's
     * tag unchanged.
     */
    public static CompoundTag preview(MinecraftServer server, UUID actor) {
        Located found = locate(server, actor);
        if (found == null || found.status != Status.STORED || found.source == null) return null;
        CompoundTag result = new CompoundTag();
        // Only the presentation keys of the stored body are copied.
        for (String key : VISUAL) {
            Tag value = found.source.get(key);
            if (value != null) result.put(key, value.copy());
        }
        return result;
    }

    /**
     * Receipt fields appear only when a receipt exists, the coordinates only when a position is
     * known, and positionAvailable is written for every located actor.
     */
    public static JsonObject status(MinecraftServer server, UUID actor) {
        JsonObject result = new JsonObject();
        Located found = locate(server, actor);
        if (found == null) return result;
        result.addProperty("status", found.status.name());
        if (found.receipt != null) {
            NpcCreatePassengerPolicy.Receipt receipt = found.receipt;
            result.addProperty("train", receipt.seat().train().toString());
            result.addProperty("carriage", receipt.seat().carriage());
            result.addProperty("seat", receipt.seat().index());
            result.addProperty("nonce", receipt.nonce().toString());
            result.addProperty("revision", receipt.revision());
            result.addProperty("enabled", receipt.enabled());
        }
        result.addProperty("positionAvailable", found.location != null);
        if (found.location != null) {
            NpcActorAuthorityPolicy.Location at = found.location;
            result.addProperty("dimension", at.dimension());
            result.addProperty("x", at.x());
            result.addProperty("y", at.y());
            result.addProperty("z", at.z());
        }
        return result;
    }

    public static void tick(MinecraftServer server) {
        if (!server.isSameThread())
            throw new IllegalStateException("passenger_server_thread");
        // The queue is filled once per server and then drained a few entries per tick.
        ArrayDeque<NpcActorAuthorityPolicy.State> queue = BOOTSTRAP.computeIfAbsent(server, s -> {
            ArrayDeque<NpcActorAuthorityPolicy.State> result = new ArrayDeque<>();
            for (NpcActorAuthorityPolicy.State candidate : NpcActorAuthorityService.store(s).states())
                if (candidate.phase() != NpcActorAuthorityPolicy.Phase.DELETED && (
                        candidate.token().owner() == NpcActorAuthorityPolicy.Owner.CREATE_PASSENGER
                                || NpcActorAuthorityPolicy.pendingTransport(candidate.execution())))
                    result.add(candidate);
            return result;
        });
        int count = 0;
        // At most 4 states and about 0.5 ms per call. The deadline is only checked before taking a
        // state, so one slow transitOriginal can overrun it.
        long deadline = System.nanoTime() + 500_000L;
        while (count < 4 && !queue.isEmpty() && System.nanoTime() < deadline) {
            NpcActorAuthorityPolicy.State state = queue.removeFirst();
            count += 1;
            // The queued state may be stale; re-read the current one.
            state = NpcActorAuthorityService.store(server).state(state.token().actor());
            if (state == null || state.phase() == NpcActorAuthorityPolicy.Phase.DELETED
                    || state.token().owner() != NpcActorAuthorityPolicy.Owner.CREATE_PASSENGER
                            && !NpcActorAuthorityPolicy.pendingTransport(state.execution())) continue;
            // Handles each state that is still passenger-owned or pending transport.
            NpcWorldData.transitOriginal(server, state);
        }
    }

    /**
     * Dropping the entry releases the server reference and lets a later tick for the same server
     * rebuild the queue from the store.
     */
    public static void stopped(MinecraftServer server) {
        BOOTSTRAP.remove(server);
    }
}
