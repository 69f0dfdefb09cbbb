/*
 * Turns an NPC's saved NBT into a reusable snapshot, and loads such snapshots into new or existing
 * NPCs. capture and sanitize save the entity, then strip the keys NpcCloneRuntimeKeys reports and
 * the TRANSIENT keys, and embed the authored settings as a packed string. create loads the
 * snapshot into a blank entity without its UUID, and rejects it unless the loaded settings match
 * the embedded ones. apply uses create as a dry run, then loads the snapshot into a live NPC while
 * keeping that NPC's runtime keys, identity, position and LIVE keys, and restores its saved state
 * if loading fails.
 */
package net.lorvifen.npc;

import com.google.gson.JsonParser;

import java.util.List;

import net.lorvifen.npc.compat.DrmBridge;
import net.lorvifen.npc.core.NpcCloneRuntimeKeys;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.phys.Vec3;

public final class NpcCloneSnapshot {
    /**
     * Keys sanitize removes so a snapshot holds no identity, position, motion or timers, and no
     * per-instance assignments such as home, bed, work sites or cargo; removing an absent key
     * changes nothing.
     */
    private static final List<String> TRANSIENT = List.of("fall_distance",
        "current_impulse_context", "current_impulse_context_reset_grace_time", "Fire", "Air", "OnGround", "FallFlying",
        "AngerTime", "AngryAt", "LorvifenNpcHugAction", "LorvifenNpcHugOccurrence",
        "LorvifenNpcEquipmentAge", "LorvifenNpcEquipmentDay", "LorvifenNpcEquipmentCombat",
        "NoAI", "id", "UUID", "UUIDMost", "UUIDLeast", "Pos", "Motion", "Rotation", "Passengers", "Leash", "Brain",
        "SleepingX", "SleepingY", "SleepingZ", "HurtTime", "HurtByTimestamp", "DeathTime", "FallDistance",
        "PortalCooldown", "LorvifenNpcRevision", "LorvifenNpcRespawnDue", "LorvifenNpcRespawnOrigin",
        "LorvifenNpcFollowPlayer", "LorvifenNpcHome", "LorvifenNpcBed", "LorvifenNpcBedDimension", "LorvifenNpcFixedPosition",
        "LorvifenNpcWorkSites", "LorvifenNpcEmployment", "LorvifenNpcCookingCargo", "LorvifenNpcBlockCargo",
        "LorvifenNpcCarrySlot", "LorvifenNpcCarryHand");
    /**
     * Keys apply copies from the NPC's own save over the snapshot, so the NPC keeps its UUID,
     * place, motion, facing, revision, employment and follow target.
     */
    private static final List<String> LIVE = List.of("UUID", "UUIDMost", "UUIDLeast", "Pos", "Motion", "Rotation",
        "LorvifenNpcRevision", "LorvifenNpcEmployment", "LorvifenNpcFollowPlayer");

    public static boolean runtimeKey(String key) {
        return NpcCloneRuntimeKeys.contains(key);
    }

    /**
     * Compounds under which runtime keys are stripped at every depth; elsewhere runtimeSnapshot
     * strips them only at the top level.
     */
    private static final List<String> DATA_ROOTS = List.of(
        "ForgeData", "NeoForgeData", "SpawnControlData",
        "lorvifen_rpg_maker:persistent_data");

    private static void stripRuntime(Tag value) {
        if (value instanceof CompoundTag data) {
            // Iterates over a copy of the key set so removing keys does not disturb the iteration;
            // runtime keys are dropped whole, and everything else is searched recursively,
            // including compounds inside lists.
            for (var iterator = List.copyOf(data.keySet()).iterator(); iterator.hasNext(); ) {
                var key = iterator.next();
                if (runtimeKey(key)) data.remove(key);
                else stripRuntime(data.get(key));
            }
        } else if (value instanceof ListTag list) {
            for (var child : list) stripRuntime(child);
        }
    }

    private static CompoundTag runtimeSnapshot(CompoundTag source) {
        // Works on a copy, so the caller's tag is left unchanged.
        CompoundTag result = source.copy();
        for (var iterator = List.copyOf(result.keySet()).iterator(); iterator.hasNext(); ) {
            var key = iterator.next();
            if (runtimeKey(key)) result.remove(key);
        }
        for (var root : DATA_ROOTS) {
            if (result.get(root) instanceof CompoundTag data) stripRuntime(data);
        }
        return result;
    }

    /**
     * Result is the authored content with every runtime key removed at any depth, then the runtime
     * keys of original put back at the same nested paths.
     */
    public static CompoundTag mergeRuntimeData(CompoundTag authored, CompoundTag original) {
        CompoundTag result = authored.copy();
        stripRuntime(result);
        restoreRuntime(result, original);
        return result;
    }

    private static void restoreRuntime(CompoundTag target, CompoundTag original) {
        for (var key : original.keySet()) {
            var value = original.get(key);
            if (runtimeKey(key)) {
                target.put(key, value.copy());
            } else if (value instanceof CompoundTag child) {
                // Descends into a copy of the target's matching child, or an empty one, and writes
                // it back only when non-empty, so branches of original without runtime keys add no
                // empty compounds; lists in original are not searched.
                var merged = target.getCompoundOrEmpty(key).copy();
                restoreRuntime(merged, child);
                if (!merged.isEmpty()) target.put(key, merged);
            }
        }
    }

    /**
     * Copies original's top-level runtime keys into next, then merges each data root; a root that
     * is a compound on neither side is skipped, so no empty root is added.
     */
    private static void retainRuntime(CompoundTag next, CompoundTag original) {
        for (var key : original.keySet()) {
            if (runtimeKey(key)) next.put(key, original.get(key).copy());
        }
        for (var root : DATA_ROOTS) {
            if (!(next.get(root) instanceof CompoundTag) && !(original.get(root) instanceof CompoundTag)) continue;
            next.put(root, mergeRuntimeData(next.getCompoundOrEmpty(root), original.getCompoundOrEmpty(root)));
        }
    }

    public static CompoundTag sanitize(CompoundTag source, NpcSettings settings) {
        CompoundTag tag = runtimeSnapshot(source);
        for (var key : TRANSIENT) tag.remove(key);
        // Settings are copied so that clearing bedAssigned on every house does not alter the
        // caller's settings.
        var authored = settings.copy();
        for (var house : authored.houses) house.bedAssigned = false;
        tag.putString("LorvifenNpcSettings", NpcWire.pack(authored.toJson()));
        tag.putBoolean("LorvifenNpcEquipmentInitialized", true);
        return tag;
    }

    public static CompoundTag capture(LorvifenNpcEntity npc, NpcSettings settings) {
        CompoundTag tag = new CompoundTag();
        NpcNbt.save(npc, tag);
        return sanitize(tag, settings);
    }

    private static LorvifenNpcEntity blank(ServerLevel level) {
        LorvifenNpcEntity npc = LorvifenNpc.NPC.create(level, EntitySpawnReason.COMMAND);
        if (npc == null) throw new IllegalArgumentException("template_entity");
        return npc;
    }

    private static void load(LorvifenNpcEntity npc, CompoundTag tag) {
        // Loads from a copy so loading cannot change the caller's tag.
        npc.load(NpcNbt.input(tag.copy(), npc.registryAccess()));
    }

    public static LorvifenNpcEntity create(ServerLevel level, CompoundTag snapshot) {
        LorvifenNpcEntity npc = blank(level);
        try {
            // The fresh entity's UUID is kept and the snapshot's UUID keys are removed, so the
            // clone never takes the template's identity.
            var uuid = npc.getUUID();
            var clone = runtimeSnapshot(snapshot);
            clone.remove("UUID");
            clone.remove("UUIDMost");
            clone.remove("UUIDLeast");
            load(npc, clone);
            var expected = NpcSettings.fromJson(snapshot.getStringOr("LorvifenNpcSettings", ""));
            // Compares parsed JSON trees rather than strings, so key order and spacing do not
            // matter; any other difference means the snapshot did not load as authored.
            if (!JsonParser.parseString(expected.toJson())
                .equals(JsonParser.parseString(npc.settings().toJson()))) {
                throw new IllegalArgumentException("template_entity");
            }
            npc.setUUID(uuid);
            npc.setTarget(null);
            npc.setDeltaMovement(Vec3.ZERO);
            npc.clearResidence();
            return npc;
        } catch (RuntimeException | LinkageError error) {
            npc.discard();
            throw error;
        }
    }

    public static void apply(LorvifenNpcEntity npc, CompoundTag snapshot) {
        if (!(npc.level() instanceof ServerLevel level)) {
            throw new IllegalStateException("template_server");
        }
        // Dry run on a throwaway entity: an invalid snapshot throws here, before the live NPC is
        // touched.
        var checked = create(level, snapshot);
        checked.discard();
        // The NPC's current save is both the source of kept runtime and LIVE keys and the state to
        // roll back to.
        var original = new CompoundTag();
        NpcNbt.save(npc, original);
        var next = runtimeSnapshot(snapshot);
        retainRuntime(next, original);
        for (var key : LIVE) {
            if (original.get(key) != null) next.put(key, original.get(key).copy());
        }
        var uuid = npc.getUUID();
        var pos = npc.position();
        float yaw = npc.getYRot();
        float pitch = npc.getXRot();
        // Captured before loading so the catch block can hand it back to DrmBridge.
        var oldData = DrmBridge.copyData(npc);
        try {
            load(npc, next);
            DrmBridge.replaceCloneData(npc, snapshot.getCompoundOrEmpty("ForgeData"), oldData);
            npc.setUUID(uuid);
            npc.snapTo(pos.x, pos.y, pos.z, yaw, pitch);
            npc.clearResidence();
        } catch (RuntimeException | LinkageError error) {
            // Rolls back to the saved tag and the earlier bridge data, then rethrows.
            load(npc, original);
            DrmBridge.replaceCloneData(npc, oldData, oldData);
            throw error;
        }
    }

    private NpcCloneSnapshot() {}
}
