/*
 * Changes the unloaded-execution permission of an NPC that is either riding a train or stored in a
 * train seat. It finds the NPC and rejects a stale revision, then builds a new body with the flag
 * set, the revision raised by one and a new receipt, and checkpoints that body to the authority
 * store. Back on the server thread it checks that nothing moved meanwhile. It then applies the
 * change to the live entity, or replaces the stored seat tag. The body and stable helpers mirror
 * those in the passenger service.
 */
package net.lorvifen.npc;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.lorvifen.npc.compat.NpcCreatePassengerStorage;
import net.lorvifen.npc.compat.NpcCreateTrainAccess;
import net.lorvifen.npc.core.NpcBackgroundPolicy;
import net.lorvifen.npc.core.NpcCreatePassengerPolicy;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;

public final class NpcCreatePassengerSettings {
    private NpcCreatePassengerSettings() {}

    private static CompoundTag body(LorvifenNpcEntity npc) throws IOException {
        CompoundTag tag = NpcActorAuthorityService.decode(NpcActorAuthorityService.snapshot(npc));
        tag.putString("id", "lorvifen_npc:npc");
        return tag;
    }

    private static CompoundTag stable(CompoundTag tag) {
        CompoundTag copy = tag.copy();
        for (String key : List.of("Pos", "Motion", "Rotation", "FallDistance", "OnGround"))
            copy.remove(key);
        return copy;
    }

    /**
     * Completes at once when the flag already has the requested value. Otherwise it completes
     * after reconciliation, or fails with conflict, invalid or a reconciliation error.
     */
    public static CompletableFuture<Void> setEnabled(MinecraftServer server, UUID actor,
                                                     long revision, boolean enabled) {
        CompletableFuture<Void> out = new CompletableFuture<>();
        try {
            if (!server.isSameThread()) throw new IllegalStateException("thread");
            NpcTrainTransitIndex.Located found = NpcTrainTransitIndex.locate(server, actor);
            // The caller's revision must equal the current receipt revision, acting as an
            // optimistic lock.
            if (found == null
                    || (found.status() != NpcTrainTransitIndex.Status.STORED
                    && found.status() != NpcTrainTransitIndex.Status.RIDING)
                    || found.receipt().revision() != revision)
                throw new IllegalArgumentException("conflict");
            boolean live = found.status() == NpcTrainTransitIndex.Status.RIDING;
            LorvifenNpcEntity original = found.original();
            // A riding NPC must be the original, not held, viewed or frozen, and still owned under
            // the passenger service's checks.
            if (live && (original == null || original.editorHeld()
                    || NpcInventoryMenu.viewing(original)
                    || NpcCreateLiveExit.frozen(original)
                    || !NpcActorAuthorityService.canOwn(original)
                    || !NpcCreatePassengerService.owns(original)))
                throw new IllegalArgumentException("conflict");
            // The source stays untouched for the comparison and seat replace after the checkpoint;
            // all edits go to the copy.
            CompoundTag source = live ? body(original) : found.source();
            CompoundTag body = source.copy();
            JsonObject settings = JsonParser.parseString(NpcWire.unpack(
                    body.getStringOr("LorvifenNpcSettings", ""))).getAsJsonObject();
            JsonObject day = settings.getAsJsonObject("dayCycle");
            if (day == null) throw new IllegalArgumentException("invalid");
            // A missing or JSON-null unloadedExecution is treated as an empty object.
            JsonObject permission = day.has("unloadedExecution")
                    && !day.get("unloadedExecution").isJsonNull()
                    ? day.getAsJsonObject("unloadedExecution") : new JsonObject();
            if (permission.has("enabled") && permission.get("enabled").getAsBoolean() == enabled)
                return CompletableFuture.completedFuture(null);
            permission.addProperty("enabled", enabled);
            day.add("unloadedExecution", permission);
            // Revision 12 becomes 13; the receipt keeps its epoch, nonce and seat and takes the
            // new revision and flag.
            long next = Math.addExact(revision, 1L);
            NpcCreatePassengerPolicy.Receipt saved = found.receipt();
            NpcCreatePassengerPolicy.Receipt receipt = new NpcCreatePassengerPolicy.Receipt(
                    actor, saved.epoch(), saved.nonce(), saved.seat(), next, enabled);
            // A riding NPC takes its settings from the live entity; a stored one writes back the
            // edited JSON.
            if (live) {
                NpcSettings desired = original.settings();
                desired.dayCycle.unloadedExecution.enabled = enabled;
                body.putString("LorvifenNpcSettings", NpcWire.pack(desired.toJson()));
            } else {
                body.putString("LorvifenNpcSettings", NpcWire.pack(settings.toString()));
            }
            body.putLong("LorvifenNpcRevision", next);
            body.putString(NpcCreatePassengerService.KEY, receipt.encode());
            // The cached background plan is rewritten with the new permission; a plan that fails
            // to parse is left as it was.
            String cached = body.getStringOr("LorvifenNpcBackgroundPlan", "");
            if (!cached.isEmpty()) {
                try {
                    NpcBackgroundPolicy.Plan oldPlan = NpcSettings.GSON.fromJson(
                            cached, NpcBackgroundPolicy.Plan.class);
                    if (oldPlan != null) body.putString("LorvifenNpcBackgroundPlan",
                            NpcSettings.GSON.toJson(oldPlan.permission(enabled)));
                } catch (RuntimeException ignored) {}
            }
            String nextPlan = body.getStringOr("LorvifenNpcBackgroundPlan", "");
            // Size is checked after the rewrite, since the plan is what gets stored.
            if (nextPlan.length() > NpcBackgroundDefinition.MAX_JSON)
                throw new IllegalArgumentException("background_definition_size");

            NpcActorAuthorityStore store = NpcActorAuthorityService.store(server);
            store.checkpoint(found.authority(), NpcActorAuthorityService.encode(body), next,
                    found.authority().location(), receipt.encode())
                    .whenComplete((stored, error) -> server.execute(() -> {
                if (error != null) { out.completeExceptionally(error); return; }
                try {
                    // The store must still hold exactly the checkpointed state, available and
                    // durable.
                    if (!stored.equals(store.state(actor))
                            || !store.available() || !store.durable(actor))
                        throw new IllegalStateException("passenger_setting_reconciliation");
                    if (live) {
                        // The live NPC must be unchanged since the start: same registered
                        // instance, epoch, revision, receipt, seat and stable body.
                        if (original.isRemoved()
                                || NpcActorAuthorityService.registeredOriginal(server, actor)
                                != original
                                || original.actorAuthorityEpoch() != saved.epoch()
                                || original.revision() != revision
                                || !original.createPassengerReceipt().equals(saved.encode())
                                || !saved.seat().equals(NpcCreateTrainAccess.current(original, true))
                                || !stable(source).equals(stable(body(original))))
                            throw new IllegalStateException("passenger_live_setting_source_changed");
                        original.acceptCreatePassengerPermission(saved, receipt);
                        original.backgroundPlan(nextPlan);
                        // The live body must now match the checkpointed one.
                        if (!stable(body).equals(stable(body(original))))
                            throw new IllegalStateException("passenger_live_setting_body_changed");
                    } else if (!NpcCreatePassengerStorage.replace(server, receipt.seat(), source, body)) {
                        throw new IllegalStateException("passenger_setting_reconciliation");
                    }
                    out.complete(null);
                } catch (Exception conflict) { out.completeExceptionally(conflict); }
            }));
        } catch (Exception invalid) { out.completeExceptionally(invalid); }
        return out;
    }
}
