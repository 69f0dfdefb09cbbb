/*
 * Turns an NPC's server-side state into equipment events for NpcEquipmentPools. It fires SPAWN
 * once and NEW_DAY when the overworld day index moves forward. It fires COMBAT_START or COMBAT_END
 * when having a live target changes, and INTERVAL on every tick with a rising age. save and load
 * keep these flags across reloads so spawn and day events do not fire again.
 */
package net.lorvifen.npc;

import net.lorvifen.npc.core.NpcDayCyclePolicy;
import net.minecraft.nbt.CompoundTag;

final class NpcEquipmentRuntime {
    private boolean initialized;
    private boolean combat;
    /**
     * Long.MIN_VALUE means the day is not yet known; tick fills it with the current day instead of
     * firing NEW_DAY.
     */
    private long day = Long.MIN_VALUE;
    private long age;

    void tick(LorvifenNpcEntity npc, NpcEquipmentPools pools) {
        if (npc.level().isClientSide() || !npc.isAlive()) return;
        // floorDiv keeps the day index right for negative clock values: a clock of -1 gives day
        // -1, not 0.
        long current = Math.floorDiv(npc.level().getOverworldClockTime(), NpcDayCyclePolicy.DAY_TICKS);
        if (!initialized) {
            initialized = true;
            day = current;
            combat = npc.getTarget() != null;
            pools.apply(npc, NpcEquipmentPools.Event.SPAWN, 0L);
        }
        // Covers a loaded NPC that counts as initialized but has no stored day, so its first tick
        // records the day without firing NEW_DAY.
        if (day == Long.MIN_VALUE) day = current;
        // While the editor holds the NPC, no day, combat or interval events fire and age does not
        // advance, but the spawn and day setup above still run.
        if (npc.editorHeld()) return;
        if (current > day) {
            pools.apply(npc, NpcEquipmentPools.Event.NEW_DAY, 0L);
            day = current;
        }
        boolean active = npc.getTarget() != null && npc.getTarget().isAlive();
        if (active != combat) {
            combat = active;
            pools.apply(npc, active
                    ? NpcEquipmentPools.Event.COMBAT_START
                    : NpcEquipmentPools.Event.COMBAT_END, 0L);
        }
        // Pre-increment, so the first INTERVAL call gets age 1.
        pools.apply(npc, NpcEquipmentPools.Event.INTERVAL, ++age);
    }

    void respawn(LorvifenNpcEntity npc, NpcEquipmentPools pools) {
        pools.apply(npc, NpcEquipmentPools.Event.RESPAWN, 0L);
    }

    void save(CompoundTag tag) {
        tag.putBoolean("LorvifenNpcEquipmentInitialized", initialized);
        tag.putLong("LorvifenNpcEquipmentDay", day);
        tag.putLong("LorvifenNpcEquipmentAge", age);
        tag.putBoolean("LorvifenNpcEquipmentCombat", combat);
    }

    void load(CompoundTag tag) {
        // Older saves without the flag count as initialized once NPC settings exist
        initialized = tag.contains("LorvifenNpcEquipmentInitialized")
                ? tag.getBooleanOr("LorvifenNpcEquipmentInitialized", false)
                : tag.contains("LorvifenNpcSettings");
        day = tag.contains("LorvifenNpcEquipmentDay")
                ? tag.getLongOr("LorvifenNpcEquipmentDay", 0L) : Long.MIN_VALUE;
        // A negative stored age is clamped to 0.
        age = Math.max(0L, tag.getLongOr("LorvifenNpcEquipmentAge", 0L));
        combat = tag.getBooleanOr("LorvifenNpcEquipmentCombat", false);
    }
}
