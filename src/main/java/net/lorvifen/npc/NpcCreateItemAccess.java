/*
 * Lets an NPC push items into Create blaze burners through reflection, and routes Create depots
 * and belts to NpcVanillaContainerAccess. Create classes are recognised by package prefix and
 * class-name suffix anywhere up the superclass chain. Reflective lookups are cached per class with
 * ClassValue, and a failed lookup caches a record of nulls that find treats as unsupported. find
 * returns an insert-only, single-slot Access that moves one item per call. It first runs tryInsert
 * as a probe, checks that the NPC's inventory can hold any returned item, then inserts for real
 * and keeps the returned item so insertionRemainder can hand it out once.
 */
package net.lorvifen.npc;

import java.lang.reflect.Method;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

final class NpcCreateItemAccess {
    /**
     * Shared shape: METHODS fills only insert, and BURNERS fills only creative and heat.
     */
    private record Methods(Method insert, Method creative, Method heat) {}
    private record Result(boolean accepted, ItemStack remainder) {}
    private record ResultMethods(Method success, Method remainder) {}

    private static boolean create(Class<?> type, String suffix) {
        // Walking superclasses lets subclasses of Create types match as well; both package
        // prefixes are accepted.
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            if ((c.getName().startsWith("com.simibubi.create.") || c.getName().startsWith("com.zurrtum.create.")) && c.getName().endsWith(suffix)) return true;
        }
        return false;
    }

    private static final ClassValue<Methods> METHODS = new ClassValue<>() {
        @Override
        protected Methods computeValue(Class<?> block) {
            try {
                if (!create(block, ".processing.burner.BlazeBurnerBlock")) return new Methods(null, null, null);
                return new Methods(block.getMethod("tryInsert", BlockState.class, Level.class, BlockPos.class, ItemStack.class, boolean.class, boolean.class, boolean.class), null, null);
            } catch (ReflectiveOperationException | LinkageError unavailable) { return new Methods(null, null, null); }
        }
    };
    private static final ClassValue<Methods> BURNERS = new ClassValue<>() {
        @Override
        protected Methods computeValue(Class<?> entity) {
            try { return new Methods(null, entity.getMethod("isCreativeFuel", ItemStack.class), entity.getMethod("getHeatLevelFromBlock")); }
            catch (ReflectiveOperationException | LinkageError unavailable) { return new Methods(null, null, null); }
        }
    };
    private static final ClassValue<ResultMethods> RESULTS = new ClassValue<>() {
        @Override
        protected ResultMethods computeValue(Class<?> type) {
            try {
                if (!create(type, ".processing.burner.BlazeBurnerBlock$InsertResult")) return new ResultMethods(null, null);
                Method success = type.getMethod("success");
                Method remainder = type.getMethod("remainder");
                // Return types are checked so that invoke results can be compared with
                // Boolean.TRUE and cast to ItemStack.
                if (success.getReturnType() != boolean.class || !ItemStack.class.isAssignableFrom(remainder.getReturnType())) {
                    return new ResultMethods(null, null);
                }
                return new ResultMethods(success, remainder);
            } catch (ReflectiveOperationException | LinkageError unavailable) { return new ResultMethods(null, null); }
        }
    };

    /**
     * Normalises two return shapes: an InteractionResult.Success carrying a transformed held item,
     * or an object exposing success() and remainder() found through RESULTS. Anything else,
     * including a thrown exception, counts as refused with an empty remainder.
     */
    private static Result result(Object value) {
        if (value instanceof InteractionResult.Success success) {
            ItemStack remainder = success.heldItemTransformedTo();
            // A null transformed item is treated as an empty remainder.
            return new Result(true, remainder == null ? ItemStack.EMPTY : remainder);
        }
        if (value != null) {
            try {
                ResultMethods methods = RESULTS.get(value.getClass());
                if (methods.success != null && Boolean.TRUE.equals(methods.success.invoke(value))
                        && methods.remainder.invoke(value) instanceof ItemStack remainder) {
                    return new Result(true, remainder);
                }
            } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {}
        }
        return new Result(false, ItemStack.EMPTY);
    }

    /**
     * Returns null unless the chunk is loaded and the block is a Create depot or belt.
     */
    static NpcContainerAccess.Access nativeSurface(ServerLevel level, BlockPos pos, LorvifenNpcEntity npc, boolean inserting) {
        if (!level.hasChunkAt(pos)) return null;
        Class<?> block = level.getBlockState(pos).getBlock().getClass();
        if (!create(block, ".logistics.depot.DepotBlock") && !create(block, ".kinetics.belt.BeltBlock")) return null;
        return NpcVanillaContainerAccess.find(npc, pos, inserting);
    }

    static NpcContainerAccess.Access find(
            ServerLevel level,
            BlockPos pos,
            LorvifenNpcEntity npc,
            boolean inserting
    ) {
        // Extraction is never offered, so a non-inserting request gets no access.
        if (!inserting || !level.hasChunkAt(pos)) return null;
        BlockState state = level.getBlockState(pos);
        BlockEntity be = level.getBlockEntity(pos);
        if (be == null || !create(be.getClass(), ".processing.burner.BlazeBurnerBlockEntity")) return null;
        Methods methods = METHODS.get(state.getBlock().getClass());
        Methods burner = BURNERS.get(be.getClass());
        // All three reflective methods are required; if any is missing the burner is not exposed.
        if (methods.insert == null || burner.creative == null || burner.heat == null) return null;
        return new NpcContainerAccess.Access() {
            private ItemStack returned = ItemStack.EMPTY;
            @Override public int size() { return 1; }
            // Nothing can be taken out of a burner, so preview and extract always return empty.
            @Override public ItemStack preview(int slot, int amount) { return ItemStack.EMPTY; }
            @Override public ItemStack extract(int slot, int amount) { return ItemStack.EMPTY; }
            @Override public boolean pacedInsertion() { return true; }
            // The remainder is handed out once and then cleared.
            @Override public ItemStack insertionRemainder() {
                ItemStack item = returned;
                returned = ItemStack.EMPTY;
                return item;
            }
            @Override public int insert(int slot, ItemStack offered) { return insert(slot, offered, -1); }
            @Override public int insert(int slot, ItemStack offered, int sourceSlot) {
                // Cleared first, so a refused call never reports the previous call's remainder.
                returned = ItemStack.EMPTY;
                // Re-checks the block entity instance and block captured in find, because this
                // access can outlive them when the chunk unloads or the block is replaced.
                if (slot != 0 || offered.isEmpty() || !level.hasChunkAt(pos)
                        || level.getBlockEntity(pos) != be
                        || level.getBlockState(pos).getBlock() != state.getBlock()) return 0;
                try {
                    Object heat = burner.heat.invoke(be);
                    // Refuses when the heat level enum is named NONE or when the offered item is
                    // creative fuel.
                    if (heat instanceof Enum<?> e && e.name().equals("NONE")
                            || Boolean.TRUE.equals(burner.creative.invoke(be, offered))) return 0;
                    // A one-item copy keeps the probe from altering the caller's stack.
                    ItemStack simulated = offered.copyWithCount(1);
                    // The probe differs from the real call only in its last flag, true here and
                    // false below.
                    Result probe = result(methods.insert.invoke(null, level.getBlockState(pos), level, pos, simulated, false, false, true));
                    // The room check uses the probe's remainder, with the source slot counted one
                    // item lighter.
                    if (!probe.accepted || !room(npc, probe.remainder, sourceSlot)) return 0;
                    ItemStack item = offered.copyWithCount(1);
                    Result actual = result(methods.insert.invoke(null, level.getBlockState(pos), level, pos, item, false, false, false));
                    if (!actual.accepted) return 0;
                    // tryInsert is expected to shrink the stack: a count of 0 left behind gives 1
                    // consumed, and an unchanged count gives 0, which is treated as refused.
                    int consumed = 1 - item.getCount();
                    if (consumed != 1) return 0;
                    returned = actual.remainder.copy();
                    return consumed;
                } catch (ReflectiveOperationException | RuntimeException | LinkageError unavailable) { return 0; }
            }
        };
    }

    /**
     * Adds up the space for the returned stack across the NPC's slots, capping each slot at 64.
     * The source slot counts one item fewer because that item is leaving. Example: a returned
     * count of 1 with a max stack of 16, and a source slot holding a single item, makes that slot
     * empty, which gives a capacity of 16 and returns true.
     */
    private static boolean room(LorvifenNpcEntity npc, ItemStack returned, int sourceSlot) {
        if (returned.isEmpty()) return true;
        int capacity = 0;
        for (int i = 0; i < npc.inventorySlots(); i++) {
            ItemStack old = npc.inventory().getItem(i);
            if (i == sourceSlot) {
                old = old.copy();
                old.shrink(1);
            }
            if (old.isEmpty()) capacity += Math.min(64, returned.getMaxStackSize());
            else if (ItemStack.isSameItemSameComponents(old, returned)) {
                capacity += Math.max(0, Math.min(64, old.getMaxStackSize()) - old.getCount());
            }
            // Stops as soon as there is enough room, without scanning the remaining slots.
            if (capacity >= returned.getCount()) return true;
        }
        return false;
    }
}
