/*
 * Writes a stack into the curio slot whose key "curio:name:index" matches, applying the same
 * replace-and-retire rules as NpcEquipmentPools. It returns true only when that slot was changed.
 */
package net.lorvifen.npc;

import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

final class NpcEquipmentCurios {
    static boolean set(LorvifenNpcEntity npc, String key, ItemStack stack, NpcEquipmentPools.Replacement policy) {
        if (!NpcCuriosAccess.available()) return false;
        for (NpcCurios.Entry entry : NpcCurios.entries(npc)) {
            if (!key.equals("curio:" + entry.name() + ":" + entry.index())) continue;
            Slot slot = NpcCurios.slot(npc, entry, 0, 0, () -> true);
            ItemStack old = slot.getItem();
            // An identical item or a replacement policy that forbids the swap leaves the slot
            // unchanged.
            if (ItemStack.matches(old, stack) || !NpcEquipmentPools.canReplace(npc, old, policy)) return false;
            // The new stack must be placeable. The old item must be extractable, which is checked
            // as a simulated extraction.
            if (!stack.isEmpty() && !slot.mayPlace(stack)
                || !old.isEmpty() && entry.handler().extractItem(entry.index(), 1, true).isEmpty()) return false;
            slot.set(stack.copy());
            NpcEquipmentPools.retire(npc, old, policy);
            return true;
        }
        return false;
    }
}
