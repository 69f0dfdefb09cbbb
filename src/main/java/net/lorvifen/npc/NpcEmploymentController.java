/*
 * Keeps each employed NPC's view of its server-wide contract and turns that contract into the
 * day-cycle entry the NPC follows. beforeTick reloads the contract each server tick and expires it
 * once its observed clock reaches the deadline. It then chooses a mode string, which is either the
 * contract's order or a status such as "offline" or "review". update rebuilds the cached entry
 * only when that mode or the contract revision changes, and entry hands the cached entry to
 * callers. combat, friendly, threat and blocked read the contract loaded by the last beforeTick,
 * while died settles the stored contract directly.
 */
package net.lorvifen.npc;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.lorvifen.npc.compat.NpcEmploymentCompat;
import net.lorvifen.npc.core.NpcEmploymentData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

public final class NpcEmploymentController {
    /**
     * Contract found by the last beforeTick. It is null when the id is unknown or the contract
     * names another NPC.
     */
    private NpcEmploymentData.Contract contract;
    /**
     * Revision the cached entry was built from, or -1 for no contract. The first update still
     * rebuilds because entry starts out null.
     */
    private long revision = Long.MIN_VALUE;
    private String mode = "";
    private NpcDayCycle.Entry entry;
    public NpcEmploymentData.Contract contract() { return contract; }
    /**
     * An NPC counts as employed only when employmentId is non-null and non-empty.
     */
    public static boolean managed(LorvifenNpcEntity npc) { return npc.employmentId != null && !npc.employmentId.isEmpty(); }

    public NpcDayCycle.Entry entry(LorvifenNpcEntity npc) {
        // Until the first server-side update, each call builds a fresh wait-in-place entry that is
        // not cached.
        return entry == null ? waiting(npc, NpcEmploymentService.point(npc)) : entry;
    }

    public void beforeTick(LorvifenNpcEntity npc) {
        // Client copies and unemployed NPCs keep whatever entry they already had.
        if (!managed(npc) || npc.level().isClientSide()) return;
        boolean external = NpcAiOwnership.external(npc);
        NpcEmploymentStore store = NpcEmploymentStore.get(npc.level().getServer());
        contract = store.contracts.get(npc.employmentId);
        // Missing or mismatched contract: the entry becomes a wait at the current point. Unless
        // another system owns the AI, movement and target are also cleared.
        if (contract == null || !contract.npc.equals(npc.getUUID().toString())) {
            update(npc, null, external ? "external" : "review");
            if (!external) { npc.getNavigation().stop(); npc.setTarget(null); }
            return;
        }
        // A returned contract removes the NPC from the world unless its AI is external.
        if (contract.returned) {
            if (!external) npc.discard();
            return;
        }
        boolean available = NpcEmploymentCompat.available();
        // Expiry is only checked while the compat layer is available. Expiring pauses the order
        // and bumps the revision, so the next update rebuilds the entry.
        if (contract.active() && available) {
            NpcEmploymentCompat.observe(npc.level().getServer(), contract);
            if (contract.lastClock >= contract.deadline) {
                contract.state = "EXPIRED";
                contract.order = "PAUSED";
                contract.revision++;
                contract.event("expired");
                store.setDirty();
            }
        }
        // Precedence is external, then unavailable, then inactive contracts ("ended" or "review").
        // Active contracts use their order when offline work is allowed or the owner is online.
        // Example: active contract, owner logged out, offlineWork false gives "offline", so the
        // target is dropped and navigation stops.
        String next = external ? "external" : !available ? "unavailable" : !contract.active() ? contract.ended() ? "ended" : "review"
            : contract.offer.offlineWork || npc.level().getServer().getPlayerList().getPlayer(UUID.fromString(contract.owner)) != null
            ? contract.order : "offline";
        // While a train trip or train service holds the NPC, a pending mode or revision change is
        // deferred and only reported as pending. Once mode and revision match again, the tick
        // falls through to the normal path.
        if (!external && (npc.ride().activeTrainTrip() || NpcCreatePassengerService.owns(npc) || NpcTrainColdExecutionService.managed(npc.level().getServer(), npc.getUUID()))
            && (revision != contract.revision || !mode.equals(next))) {
            // Observation and status writes happen every 20 ticks, and also on tick 1 so a freshly
            // loaded NPC reports at once.
            if (npc.tickCount % 20 == 0 || npc.tickCount == 1) {
                NpcEmploymentService.observe(npc, contract);
                contract.status = contract.ended() ? "train_return_pending" : "train_order_pending";
            }
            return;
        }
        update(npc, contract, next);
        // Outside WORK the target is dropped. Navigation keeps running for RETURN and ended, since
        // those entries lead to contract.home.
        if (!external && !next.equals("WORK")) {
            npc.setTarget(null);
            if (!next.equals("RETURN") && !next.equals("ended")) npc.getNavigation().stop();
        }
        if (npc.tickCount % 20 == 0 || npc.tickCount == 1) {
            NpcEmploymentService.observe(npc, contract);
            // WORK reports working, moving or waiting depending on activity and navigation. RETURN
            // gives returning, ended gives return_pending, and any other mode is lowercased, e.g.
            // "offline".
            contract.status = next.equals("WORK") ? npc.activity().isBlank() ? npc.getNavigation().isDone() ? "waiting" : "moving" : "working"
                : next.equals("RETURN") ? "returning" : next.equals("ended") ? "return_pending" : next.toLowerCase(Locale.ROOT);
            // An ended contract completes only when the NPC is off every vehicle and train service
            // and holds no items, cargo or passengers. The store is flushed to disk before the NPC
            // is discarded.
            if (!external && contract.ended() && !npc.isPassenger() && !npc.ride().activeTrainTrip()
                && !NpcTrainColdExecutionService.managed(npc.level().getServer(), npc.getUUID())
                && npc.inventory().isEmpty() && !npc.blockCargo().present() && npc.getPassengers().isEmpty()) {
                contract.returned = true; contract.status = "returned"; contract.revision++; contract.event("returned");
                store.flush(npc.level().getServer()); npc.discard();
            }
        }
    }

    private void update(LorvifenNpcEntity npc, NpcEmploymentData.Contract contract, String next) {
        // Skipping here keeps the same entry object across ticks while nothing relevant changed.
        if (entry != null && revision == (contract == null ? -1 : contract.revision) && mode.equals(next)) return;
        mode = next;
        revision = contract == null ? -1 : contract.revision;
        if (contract == null) { entry = waiting(npc, NpcEmploymentService.point(npc)); return; }
        if (!next.equals("WORK")) {
            // Non-WORK modes wait within radius 1. RETURN and ended wait at contract.home; every
            // other mode waits at the current point.
            entry = waiting(npc, next.equals("RETURN") || next.equals("ended") ? contract.home : NpcEmploymentService.point(npc));
            return;
        }
        // WORK deserialises a new entry from the action stored for the task, so the edits below
        // never alter the stored action.
        entry = NpcSettings.GSON.fromJson(contract.actions.get(contract.task), NpcDayCycle.Entry.class);
        if (contract.task.equals("PATROL")) {
            // Points farther than radius from the action's origin on any axis are dropped; long
            // arithmetic avoids int overflow. The rest are shifted onto the work site. Example:
            // origin (0,64,0), work (100,70,-20), radius 8: (5,64,3) becomes (105,70,-17), and
            // (12,64,0) is dropped.
            int ox = entry.x, oy = entry.y, oz = entry.z;
            entry.patrol.removeIf(point -> Math.abs((long) point.x - ox) > contract.radius
                || Math.abs((long) point.y - oy) > contract.radius || Math.abs((long) point.z - oz) > contract.radius);
            for (NpcDayCycle.Point point : entry.patrol) {
                point.x = contract.work.x + point.x - ox;
                point.y = contract.work.y + point.y - oy;
                point.z = contract.work.z + point.z - oz;
            }
            // Patrol always ends up with at least one point, the work site itself.
            if (entry.patrol.isEmpty()) {
                NpcDayCycle.Point point = new NpcDayCycle.Point();
                point.x = contract.work.x; point.y = contract.work.y; point.z = contract.work.z;
                entry.patrol.add(point);
            }
        }
        // Stored actions are discarded and the entry is pinned absolutely to the work site, with a
        // custom work-site origin carrying the contract id.
        entry.actions.clear(); entry.actionsDefined = false;
        entry.located = true; entry.relativeToNpc = false;
        entry.x = contract.work.x; entry.y = contract.work.y; entry.z = contract.work.z;
        entry.dimension = contract.work.dimension; entry.radius = contract.radius;
        entry.workSite.origin = NpcWorkSiteSettings.Origin.CUSTOM;
        entry.workSite.point.x = contract.work.x; entry.workSite.point.y = contract.work.y;
        entry.workSite.point.z = contract.work.z; entry.workSite.dimension = contract.work.dimension;
        entry.workSite.id = contract.id;
        // FOLLOW also makes the NPC follow the owner. GUARD waits at the site.
        if (contract.task.equals("FOLLOW")) { entry.activity = NpcDayCycle.Activity.FOLLOW; npc.follow(UUID.fromString(contract.owner)); }
        if (contract.task.equals("GUARD")) entry.activity = NpcDayCycle.Activity.WAIT;
        // Job fields come from the contract. The crop is overridden only when non-blank, otherwise
        // the stored action's crop stays.
        entry.job.huntTargets = new ArrayList<>(contract.targets);
        if (contract.crop != null && !contract.crop.isBlank()) entry.job.crop = contract.crop;
        entry.job.deliver = contract.delivery.set; entry.job.outputSet = contract.delivery.set;
        entry.job.dimension = contract.delivery.dimension;
        entry.job.output.x = contract.delivery.x; entry.job.output.y = contract.delivery.y;
        entry.job.output.z = contract.delivery.z;
        // A non-empty item list restricts transfers to those ids. An empty list leaves the stored
        // filter as it is.
        if (!contract.items.isEmpty()) {
            entry.transfer.filter.mode = NpcActionFilter.Mode.INCLUDE;
            entry.transfer.filter.ids = new ArrayList<>(contract.items);
        }
        entry.validate();
    }

    private static NpcDayCycle.Entry waiting(LorvifenNpcEntity npc, NpcEmploymentData.Point at) {
        NpcDayCycle.Entry result = new NpcDayCycle.Entry();
        result.activity = NpcDayCycle.Activity.WAIT;
        result.located = true; result.x = at.x; result.y = at.y; result.z = at.z;
        result.dimension = at.dimension; result.radius = 1;
        return result;
    }

    public boolean combat(LorvifenNpcEntity npc) {
        // Combat is allowed only in WORK mode and only when the contract's order permits it.
        return contract != null && mode.equals("WORK") && contract.combatOrder();
    }

    public boolean friendly(LivingEntity other) {
        if (contract == null) return false;
        if (other.getUUID().toString().equals(contract.owner)) return true;
        // Allies are the owner and any employed NPC whose contract has the same owner.
        return other instanceof LorvifenNpcEntity ally && ally.employment.contract != null
            && contract.owner.equals(ally.employment.contract.owner);
    }

    public LivingEntity threat(LorvifenNpcEntity npc) {
        // FOLLOW, GUARD and PATROL defend the online owner against the mob that hurt them within
        // 100 ticks. Example: owner hurt at tick 1000 gives that mob at tick 1080 and null at
        // 1101.
        if (!combat(npc) || !Set.of("FOLLOW", "GUARD", "PATROL").contains(contract.task)) return null;
        ServerPlayer owner = npc.level().getServer().getPlayerList().getPlayer(UUID.fromString(contract.owner));
        return owner != null && owner.tickCount - owner.getLastHurtByMobTimestamp() <= 100 ? owner.getLastHurtByMob() : null;
    }

    public void blocked(LorvifenNpcEntity npc, String reason) {
        // The store is only marked dirty when the reason actually changes, not on every repeated
        // report.
        if (contract != null && !contract.reason.equals(reason)) {
            contract.reason = reason;
            NpcEmploymentStore.get(npc.level().getServer()).setDirty();
        }
    }

    public void died(LorvifenNpcEntity npc) {
        // Reads the stored contract rather than the cached one. An already returned contract is
        // left alone.
        if (!managed(npc) || npc.level().getServer() == null) return;
        NpcEmploymentData.Contract contract = NpcEmploymentStore.get(npc.level().getServer()).contracts.get(npc.employmentId);
        if (contract == null || contract.returned) return;
        contract.state = "DEAD"; contract.order = "PAUSED"; contract.returned = true; contract.revision++;
        contract.event("dead");
        // Every inventory slot is emptied and its stack dropped at the NPC before the store is
        // flushed.
        for (int i = 0; i < npc.inventory().getContainerSize(); i++) {
            ItemStack stack = npc.inventory().removeItemNoUpdate(i);
            if (!stack.isEmpty()) npc.spawnAtLocation((ServerLevel) npc.level(), stack);
        }
        NpcEmploymentStore.get(npc.level().getServer()).flush(npc.level().getServer());
    }
}
