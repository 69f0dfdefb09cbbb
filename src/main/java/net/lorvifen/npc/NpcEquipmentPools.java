/*
 * Describes per-slot equipment pools, validates them, and applies them when lifecycle events
 * occur. apply first plans one choice per pool that reacts to the event. It then writes each
 * planned stack into a loadout, armor or curio slot, handling the displaced item according to the
 * pool's replacement policy. loadoutChanged is called once, and only when something actually
 * changed.
 */
package net.lorvifen.npc;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

public final class NpcEquipmentPools {
    public enum Event { SPAWN, RESPAWN, NEW_DAY, COMBAT_START, COMBAT_END, INTERVAL }
    public enum Remainder { KEEP, EMPTY }
    /**
     * REPLACE discards the old item, STORE moves it into the NPC inventory, DROP spawns it in the
     * world, and KEEP never overwrites an occupied slot.
     */
    public enum Replacement { REPLACE, STORE, DROP, KEEP }
    public static final class Candidate {
        public String stack = "";
        /**
         * Chance ranges from 0 to 100.
         */
        public double chance = 100;
    }
    public static final class Pool {
        public Set<Event> events = EnumSet.of(Event.SPAWN, Event.RESPAWN);
        /**
         * Interval is in ticks and limited to the range 20 to 1,728,000. It is only used by
         * INTERVAL events.
         */
        public int interval = 1200;
        public Remainder remainder = Remainder.KEEP;
        public Replacement replacement = Replacement.REPLACE;
        public List<Candidate> candidates = new ArrayList<>();
        public Candidate choose(double roll) { return NpcProbability.choose(candidates, candidate -> candidate.chance, roll); }
        public void validate() {
            // A pool may hold at most 32 candidates, and each encoded stack at most 16,384
            // characters.
            if (events == null || events.contains(null) || interval < 20 || interval > 1_728_000 || remainder == null
                || replacement == null || candidates == null || candidates.size() > 32) throw new IllegalArgumentException("equipment_pool");
            for (Candidate candidate : candidates) if (candidate == null || candidate.stack == null || candidate.stack.length() > 16_384
                || !Double.isFinite(candidate.chance) || candidate.chance < 0 || candidate.chance > 100) throw new IllegalArgumentException("equipment_candidate");
            NpcProbability.validate(candidates, candidate -> candidate.chance);
        }
    }

    public Map<String, Pool> slots = new LinkedHashMap<>();

    public void validate() {
        if (slots == null || slots.size() > 64) throw new IllegalArgumentException("equipment_pools");
        for (Map.Entry<String, Pool> entry : slots.entrySet()) {
            if (entry.getKey() == null || !validSlot(entry.getKey()) || entry.getValue() == null) throw new IllegalArgumentException("equipment_slot");
            entry.getValue().validate();
        }
    }

    private static boolean validSlot(String value) {
        // Accepted keys are armor:head|chest|legs|feet, loadout:0-5, and curio:name:index with an
        // index of up to three digits.
        return value.matches("armor:(head|chest|legs|feet)|loadout:[0-5]|curio:[a-z0-9_.-]{1,64}:[0-9]{1,3}");
    }

    public Pool pool(String slot) {
        if (!validSlot(slot)) throw new IllegalArgumentException("equipment_slot");
        // Creates an empty pool on first use of a valid slot key.
        return this.slots.computeIfAbsent(slot, key -> new Pool());
    }

    /** Decodes every candidate without inserting an item or rolling. */
    public void validateItems(LorvifenNpcEntity npc) {
        validate();
        for (Pool pool : slots.values()) for (Candidate candidate : pool.candidates) {
            ItemStack stack = NpcStackData.decode(candidate.stack, npc.registryAccess());
            // A non-empty encoded string must decode to a non-empty stack no larger than its
            // maximum stack size.
            if (!candidate.stack.isEmpty() && (stack.isEmpty() || stack.getCount() > stack.getMaxStackSize()))
                throw new IllegalArgumentException("equipment_item");
        }
    }

    public void apply(LorvifenNpcEntity npc, Event event, long time) {
        if (slots.isEmpty()) return;
        LinkedHashMap<String, ItemStack> plan = new LinkedHashMap<>();
        for (Map.Entry<String, Pool> entry : slots.entrySet()) {
            Pool pool = entry.getValue();
            // An INTERVAL event fires only when time is a multiple of the interval. Example:
            // interval 1200 fires at time 24000 but not at 24100.
            if (!pool.events.contains(event) || pool.candidates.isEmpty() || event == Event.INTERVAL && time % pool.interval != 0) continue;
            Candidate candidate = pool.choose(npc.getRandom().nextDouble());
            // When no candidate is chosen, the slot is cleared only under EMPTY; otherwise it is
            // left untouched.
            if (candidate != null) plan.put(entry.getKey(), NpcStackData.decode(candidate.stack, npc.registryAccess()));
            else if (pool.remainder == Remainder.EMPTY) plan.put(entry.getKey(), ItemStack.EMPTY);
        }
        if (plan.isEmpty()) return;
        npc.initializeLoadout();
        boolean changed = false;
        for (Map.Entry<String, ItemStack> entry : plan.entrySet()) {
            String key = entry.getKey();
            ItemStack stack = entry.getValue();
            Replacement policy = slots.get(key).replacement;
            if (key.startsWith("loadout:")) {
                // The key was already validated, so the digit after "loadout:" parses to a slot
                // from 0 to 5.
                int slot = Integer.parseInt(key.substring(8));
                ItemStack old = npc.loadout().getItem(slot);
                if (!ItemStack.matches(old, stack) && canReplace(npc, old, policy)) {
                    npc.loadout().setItem(slot, stack);
                    retire(npc, old, policy);
                    changed = true;
                }
            } else if (key.startsWith("armor:")) {
                // The armor name is matched against every equipment slot's name.
                for (EquipmentSlot slot : EquipmentSlot.values()) if (slot.getName().equals(key.substring(6))) {
                    ItemStack old = npc.getItemBySlot(slot);
                    if (!ItemStack.matches(old, stack) && canReplace(npc, old, policy)) {
                        npc.setItemSlot(slot, stack);
                        retire(npc, old, policy);
                        changed = true;
                    }
                }
            } else changed |= NpcEquipmentCurios.set(npc, key, stack, policy);
        }
        if (changed) npc.loadoutChanged();
    }

    static boolean canReplace(LorvifenNpcEntity npc, ItemStack old, Replacement policy) {
        // An empty slot can always be filled. STORE additionally requires inventory room for the
        // whole old stack.
        return old.isEmpty() || policy != Replacement.KEEP && (policy != Replacement.STORE || NpcTransferTask.capacity(npc, old) >= old.getCount());
    }

    static void retire(LorvifenNpcEntity npc, ItemStack old, Replacement policy) {
        // REPLACE and KEEP do nothing here. STORE inserts a copy of the old stack, and DROP spawns
        // a copy in the world.
        if (old.isEmpty()) return;
        if (policy == Replacement.STORE) {
            ItemStack copy = old.copy();
            NpcTransferTask.store(npc, copy);
            npc.inventoryChanged();
        } else if (policy == Replacement.DROP) npc.spawnAtLocation((ServerLevel) npc.level(), old.copy());
    }
}
