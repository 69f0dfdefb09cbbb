/*
 * Spreads one offered stack across a container's slots over repeated calls and remembers the
 * target, item kind, pass and cursor between them. A scan stopped by the action budget or by the
 * 128-check limit resumes at the same slot on the next call. Once both passes have swept every
 * slot, or the container has no slots, the scan is marked finished. Callers receive the number of
 * items moved and must shrink their own stack by it.
 */
package net.lorvifen.npc;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;

final class NpcContainerInsertion {
    private BlockPos target;
    private ItemStack kind = ItemStack.EMPTY;
    private int pass;
    private int cursor;
    private boolean finished;

    void reset() { target = null; kind = ItemStack.EMPTY; cursor = 0; pass = 0; finished = false; }
    boolean finished() { return finished; }

    int insert(LorvifenNpcEntity npc, BlockPos pos, NpcContainerAccess.Access access, ItemStack offered) {
        return insert(npc, pos, access, offered, false);
    }

    int insert(LorvifenNpcEntity npc, BlockPos pos, NpcContainerAccess.Access access, ItemStack offered, boolean strict) {
        // Scan state is kept only while the same position and the same item with the same
        // components are offered, compared regardless of count. Anything else starts a fresh scan.
        if (!pos.equals(target) || kind.isEmpty() || !ItemStack.isSameItemSameComponents(kind, offered)) {
            reset();
            target = pos.immutable();
            kind = offered.copyWithCount(1);
        }
        // A finished scan restarts from slot 0 on the next call while keeping the target and kind.
        if (finished) { cursor = 0; pass = 0; finished = false; }
        ItemStack remaining = offered.copy();
        // Every visited slot uses up one check, including ineligible ones, so one call inspects at
        // most 128 slots.
        for (int checks = 0; checks < 128 && !remaining.isEmpty(); checks++) {
            int size = access.size();
            if (size <= 0) {
                cursor = 0;
                pass = 0;
                finished = true;
                break;
            }
            // A denied search budget stops the call without moving the cursor, so the next call
            // continues from here.
            if (!NpcActionBudget.search((ServerLevel) npc.level(), npc.getId())) {
                break;
            }
            if (cursor >= size) {
                // Reaching the end a second time means both passes are done. Otherwise the cursor
                // wraps to slot 0 for the empty-slot pass.
                if (++pass >= 2) {
                    finished = true;
                    break;
                }
                cursor = 0;
            }
            int slot = cursor++;
            ItemStack old = access.peek(slot);
            // First pass tops up matching stacks, second pass fills empty slots
            boolean eligible = pass == 0 ? !old.isEmpty() && ItemStack.isSameItemSameComponents(old, remaining) : old.isEmpty();
            if (!eligible) continue;
            int inserted = access.insert(slot, remaining);
            // Strict mode treats any count outside 0 to the remaining amount as an integration
            // error instead of clamping it.
            if (strict && (inserted < 0 || inserted > remaining.getCount())) {
                throw new IllegalStateException("native_cooking_insert_count");
            }
            // The reported count is clamped to the range 0 to remaining. For example, -3 shrinks
            // nothing, and 70 with 64 remaining shrinks 64.
            remaining.shrink(Math.min(remaining.getCount(), Math.max(0, inserted)));
        }
        int moved = offered.getCount() - remaining.getCount();
        // When everything was placed, the scan position resets so the next offer starts from pass
        // 0.
        if (remaining.isEmpty()) { cursor = 0; pass = 0; finished = false; }
        return moved;
    }
}
