/*
 * Matches items dropped by Farmer's Delight stoves and skillets to an NPC cooking claim and tags
 * them with the owner and job. spawn accepts a drop only when the call stack passes through a
 * station's cookAndOutputItems and a waiting claim at the drop point or the block below expects
 * exactly that item. It then spawns the stack with ownership tags, and both own methods later
 * recognise the item by those tags.
 */
package net.lorvifen.npc;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** Tags cooking outputs with the owning NPC and job. */
public final class NpcCookingOutputs {
    private static final String PREFIX = "lorvifen_npc.cooking:";

    /**
     * Returns the first entity tag carrying the cooking prefix, or null when the item has none.
     */
    public static String token(ItemEntity item) { return item.entityTags().stream().filter(tag -> tag.startsWith(PREFIX)).findFirst().orElse(null); }

    static boolean own(LorvifenNpcEntity npc, ItemEntity item, String job) { return NpcWorkDrops.own(npc, item) && (PREFIX + job).equals(token(item)); }

    static boolean own(LorvifenNpcEntity npc, ItemEntity item, NpcCookingClaims.Claim c) {
        // The expected token is the prefix plus the job, with ":" and the batch appended only when
        // the batch is non-empty, which is the same tag that spawn writes.
        return NpcWorkDrops.own(npc, item) && (PREFIX + c.job + (c.batch.isEmpty() ? "" : ":" + c.batch)).equals(token(item));
    }

    static boolean bridgeReady() {
        // The false flag loads the class without initialising it; a missing class or a linkage
        // error reports false.
        try { return NpcFarmersOutputHook.class.isAssignableFrom(Class.forName("vectorwing.farmersdelight.common.utility.ItemUtils", false, NpcCookingOutputs.class.getClassLoader())); }
        catch (ClassNotFoundException | LinkageError unavailable) { return false; }
    }

    /** Spawns a claimed stove or skillet output as an owned item; returns false to leave the drop to the caller. */
    public static boolean spawn(Level world, ItemStack stack, double x, double y, double z, double dx, double dy, double dz) {
        if (!(world instanceof ServerLevel level) || stack.isEmpty()) return false;
        // The matching frame's class name decides the claim kind required below: a name ending in
        // SkilletBlockEntity needs "skillet", and anything else needs "stove".
        String caller = StackWalker.getInstance().walk(frames -> frames.filter(f -> f.getMethodName().equals("cookAndOutputItems"))
                .map(StackWalker.StackFrame::getClassName).filter(n -> n.equals("vectorwing.farmersdelight.common.block.entity.AbstractStoveBlockEntity")
                        || n.equals("vectorwing.farmersdelight.common.block.entity.StoveBlockEntity")
                        || n.equals("vectorwing.farmersdelight.common.block.entity.SkilletBlockEntity"))
                .findFirst().orElse(""));
        if (caller.isEmpty()) return false;
        NpcCookingClaims store = NpcCookingClaims.get(level);
        BlockPos at = BlockPos.containing(x, y, z);
        // Tries the block containing the drop point and then the block below it; the first claim
        // that passes every check takes the stack.
        for (BlockPos pos : new BlockPos[]{at, at.below()}) {
            NpcCookingClaims.Claim c = store.at(pos, level.getGameTime());
            // Skips claims that are not waiting, are detached, are of the other station kind, or
            // have fewer items remaining than this stack holds.
            if (c == null || !"WAIT".equals(c.phase) || c.detached || c.remaining < stack.getCount()
                    || !c.kind.equals(caller.endsWith("SkilletBlockEntity") ? "skillet" : "stove")) continue;
            ItemStack expected;
            // An undecodable stored result returns false at once and leaves the drop to the
            // caller, without trying the lower position.
            try { expected = NpcStackData.decode(c.result, level.registryAccess()); }
            catch (RuntimeException invalid) { return false; }
            if (!ItemStack.isSameItemSameComponents(expected, stack)) continue;
            ItemEntity item = new ItemEntity(world, x, y, z, stack.copy());
            item.setDeltaMovement(dx, dy, dz);
            item.addTag("lorvifen_npc.work:" + c.owner);
            item.addTag(PREFIX + c.job + (c.batch.isEmpty() ? "" : ":" + c.batch));
            boolean inserted = world.addFreshEntity(item);
            // Only a spawn that succeeds is counted: remaining 4 with a stack of 3 leaves 1,
            // produced rises by 3, and progress is re-stamped so stall timing restarts. A failed
            // spawn faults the claim but still returns true, so the caller does not drop the stack
            // itself.
            if (inserted) { c.remaining -= stack.getCount(); c.produced += stack.getCount(); c.progress = level.getGameTime();
                c.progressActive = c.activeTicks; store.changed(); } else store.fault(c, "output_changed", false);
            return true;
        }
        return false;
    }

    private NpcCookingOutputs() {}
}
