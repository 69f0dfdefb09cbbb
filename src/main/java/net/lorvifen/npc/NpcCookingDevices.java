/*
 * Runs one tick of an NPC cooking job at its station block and picks a handler from the recipe
 * kind: a cutting board, a furnace-style container, a dough block built up through external
 * procedures, or a cheese mold. Each handler reads the claim's stage and loaded counters to choose
 * between loading input, working and collecting output. It then advances those counters, stamps
 * progress with the game time and marks the claims as changed. External blocks are driven by
 * reflection, either through named methods on the block entity or through static execute methods
 * of procedure classes, which holding runs with an inventory stack in the NPC's main hand. A
 * mismatch between expected and actual station contents ends the job through task.fail with a
 * reason code, and every step returns early while task.at reports false.
 */
package net.lorvifen.npc;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.lorvifen.npc.core.NpcCookingOperations;
import net.lorvifen.npc.core.NpcMethodCache;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.AbstractCookingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.AABB;

final class NpcCookingDevices {
    /**
     * Loads the class by name without initialising it, then tries each public static method named
     * execute whose parameter count matches args. The first one that accepts the arguments is
     * invoked. An IllegalArgumentException from invoke means the argument types did not fit, so
     * the next overload is tried. Exceptions thrown inside the procedure arrive wrapped as
     * InvocationTargetException and propagate. NoSuchMethodException is thrown when no overload
     * fits.
     */
    private static void procedure(String owner, Object... args) throws ReflectiveOperationException {
        Class<?> type = Class.forName(owner, false, NpcCookingDevices.class.getClassLoader());
        for (Method method : NpcMethodCache.publicMethods(type)) {
            // For example, the cheese claim call passes four arguments, so only four-parameter
            // execute overloads are considered.
            if (!Modifier.isStatic(method.getModifiers()) || !method.getName().equals("execute")
                    || method.getParameterCount() != args.length) {
                continue;
            }
            try {
                method.invoke(null, args);
                return;
            } catch (IllegalArgumentException ignored) { }
        }
        throw new NoSuchMethodException(owner + ".execute");
    }

    /**
     * Lets the reflective procedure calls be passed as lambdas that throw checked reflective
     * exceptions.
     */
    private interface Operation { void run() throws ReflectiveOperationException; }

    /**
     * Puts the stack from an inventory slot into the main hand and runs the operation with it. A
     * negative slot is rejected before anything is touched.
     */
    private static void holding(LorvifenNpcEntity npc, int slot, Operation operation) throws ReflectiveOperationException {
        if (slot < 0) throw new IllegalArgumentException("Missing carried tool/material");
        ItemStack previous = npc.getItemBySlot(EquipmentSlot.MAINHAND);
        ItemStack borrowed = npc.inventory().getItem(slot);
        npc.setItemSlot(EquipmentSlot.MAINHAND, borrowed);
        // Swing and attack animation fields are captured so the finally block can undo any swing
        // the procedure starts.
        boolean swinging = npc.swinging;
        int swingTime = npc.swingTime;
        float attack = npc.attackAnim, oldAttack = npc.oAttackAnim;
        try {
            operation.run();
            // This runs only on success: the slot takes whatever ended up in the hand, so a
            // procedure that consumes or replaces the held stack is reflected in the inventory.
            npc.inventory().setItem(slot, npc.getMainHandItem());
        } finally {
            npc.swinging = swinging;
            npc.swingTime = swingTime;
            npc.attackAnim = attack;
            npc.oAttackAnim = oldAttack;
            // The original main-hand item is always restored, even when the operation throws.
            npc.setItemSlot(EquipmentSlot.MAINHAND, previous);
            npc.inventoryChanged();
        }
    }

    /**
     * Snapshots the UUIDs of item entities in the station block's box grown by 3 on every side, a
     * 7x7x7 region. outputs uses this snapshot to tell new drops from items already lying there.
     */
    private static Set<UUID> nearby(ServerLevel level, BlockPos p) {
        HashSet<UUID> ids = new HashSet<>();
        for (ItemEntity i : level.getEntitiesOfClass(ItemEntity.class, new AABB(p).inflate(3))) ids.add(i.getUUID());
        return ids;
    }

    /**
     * Counts only new, living item entities in the same region whose item matches one of the
     * workflow's result items. It tags those entities with the owner and with job:batch. Example:
     * a cut drops new result stacks of 2 and 1 plus an unrelated item, so produced is 3.
     */
    private static void outputs(ServerLevel level, BlockPos p, Set<UUID> before,
                                NpcCookingRecipes.Recipe r, NpcCookingClaims.Claim c) {
        int produced = 0;
        for (ItemEntity item : level.getEntitiesOfClass(ItemEntity.class, new AABB(p).inflate(3))) {
            if (before.contains(item.getUUID()) || !item.isAlive()) continue;
            ItemStack stack = item.getItem();
            if (r.workflow().results().stream().noneMatch(s -> s.getItem() == stack.getItem())) continue;
            item.addTag("lorvifen_npc.work:" + c.owner);
            item.addTag("lorvifen_npc.cooking:" + c.job + ":" + c.batch);
            produced += stack.getCount();
        }
        c.total += produced;
        c.produced += produced;
        // unitReady is set even when nothing matching was found and produced is 0.
        c.unitReady = true;
        c.progress = level.getGameTime();
        NpcCookingClaims.get(level).changed();
    }

    /**
     * Both smoke and bake go through the container handler, and an unknown kind fails with
     * "integration".
     */
    static void tick(NpcAdvancedCooking task, LorvifenNpcEntity npc, NpcDayCycle.Entry e,
                     NpcCookingRecipes.Recipe r, NpcCookingClaims.Claim c) throws ReflectiveOperationException {
        switch (r.kind()) {
            case "cut" -> cut(task, npc, e, r, c);
            case "smoke", "bake" -> oven(task, npc, e, r, c);
            case "pizza" -> pizza(task, npc, e, r, c);
            case "cheese" -> cheese(task, npc, e, r, c);
            default -> task.fail(npc, c, "integration");
        }
    }

    /**
     * Stage 0 puts one raw item on the board. Later stages check the stored item, the tool and the
     * board's own recipe match, then process the item with the tool and count the drops.
     */
    private static void cut(NpcAdvancedCooking task, LorvifenNpcEntity npc, NpcDayCycle.Entry e,
                            NpcCookingRecipes.Recipe r, NpcCookingClaims.Claim c) throws ReflectiveOperationException {
        ServerLevel level = (ServerLevel) npc.level();
        BlockPos p = NpcAdvancedCooking.pos(e.cooking.station);
        BlockEntity board = level.getBlockEntity(p);
        if (board == null) { task.fail(npc, c, "station_changed"); return; }
        // Read before the stage branch so that both phases see the board's current item.
        ItemStack stored = (ItemStack) NpcCookingRecipes.call(board, "getStoredItem");
        if (c.stage == 0) {
            int slot = task.inputSlot(npc, c, 0);
            if (slot < 0) { task.fail(npc, c, "input_changed"); return; }
            ItemStack raw = npc.inventory().getItem(slot);
            if (!task.at(npc, p, "cook_put", raw, 10)) return;
            // Checked after the approach so the board is inspected at the moment of placing.
            if (!stored.isEmpty()) { task.fail(npc, c, "input_changed"); return; }
            // Only a one-item copy is offered. The NPC's stack shrinks only when the board leaves
            // no remainder.
            ItemStack rest = (ItemStack) NpcCookingRecipes.call(board, "addItem", raw.copyWithCount(1));
            if (!rest.isEmpty()) { task.fail(npc, c, "station_busy"); return; }
            raw.shrink(1);
            npc.inventoryChanged();
            c.stage = 1;
            c.loaded = 1;
            c.progress = level.getGameTime();
            NpcCookingClaims.get(level).changed();
            return;
        }
        // The board must hold exactly one item that still matches the first ingredient.
        if (stored.getCount() != 1 || !r.ingredients().get(0).test(stored)) {
            task.fail(npc, c, "input_changed");
            return;
        }
        int tool = task.slot(npc, r.workflow().tool());
        // With no tool, the NPC is sent to obtain one and this tick makes no progress.
        if (tool < 0) { task.obtain(npc, e, r.workflow().tool()); return; }
        ItemStack stack = npc.inventory().getItem(tool);
        if (!task.at(npc, p, "cook_chop", stack, NpcCookingOperations.workTicks("cut"))) return;
        Method matching = null;
        // Only methods declared on the block entity's own class are searched, and the first with
        // this name and two parameters is used. setAccessible allows it to be non-public.
        for (Method m : NpcMethodCache.declaredMethods(board.getClass())) {
            if (m.getName().equals("getMatchingRecipe") && m.getParameterCount() == 2) {
                matching = m;
                break;
            }
        }
        if (matching == null)
            throw new NoSuchMethodException("Cutting board recipe lookup");
        matching.setAccessible(true);
        Object match = matching.invoke(board, stack, null);
        // The lookup result must be a non-empty Optional whose recipe id equals r.id(), otherwise
        // the job fails with "recipe_changed".
        if (!(match instanceof Optional<?> optional) || optional.isEmpty() || !NpcCookingWorkflows.id(optional.get()).equals(r.id())) {
            task.fail(npc, c, "recipe_changed");
            return;
        }
        // Taken right before processing so that only items dropped by this call are counted.
        Set<UUID> before = nearby(level, p);
        // Only a Boolean TRUE return counts as success; null or any other value fails.
        boolean worked = Boolean.TRUE.equals(NpcCookingRecipes.call(board, "processStoredItemUsingTool", stack, null));
        npc.inventoryChanged();
        if (!worked) { task.fail(npc, c, "integration"); return; }
        outputs(level, p, before, r, c);
    }

    /**
     * Uses the container's slots as in vanilla furnaces: 0 input, 1 fuel, 2 result. Stage 0 loads
     * fuel and one raw item. Later ticks collect a finished result, refuel an unlit oven, or wait
     * while it burns.
     */
    private static void oven(NpcAdvancedCooking task, LorvifenNpcEntity npc, NpcDayCycle.Entry e,
                             NpcCookingRecipes.Recipe r, NpcCookingClaims.Claim c) {
        ServerLevel level = (ServerLevel) npc.level();
        BlockPos p = NpcAdvancedCooking.pos(e.cooking.station);
        if (!(level.getBlockEntity(p) instanceof Container oven)) {
            task.fail(npc, c, "station_changed");
            return;
        }
        if (c.stage == 0) {
            int slot = task.inputSlot(npc, c, 0);
            if (slot < 0) { task.fail(npc, c, "input_changed"); return; }
            ItemStack raw = npc.inventory().getItem(slot);
            if (!task.at(npc, p, "cook_put", raw, 10)) return;
            // Both the input and result slots must be empty before loading, so leftovers never mix
            // with this batch.
            if (!oven.getItem(0).isEmpty() || !oven.getItem(2).isEmpty()) {
                task.fail(npc, c, "input_changed");
                return;
            }
            if (!ovenRecipe(level, r, raw)) {
                task.fail(npc, c, "recipe_changed");
                return;
            }
            // Fuel is added first, and only into an empty fuel slot. If no coal or charcoal is
            // carried, the NPC goes to obtain some and nothing has been placed yet, so the next
            // tick starts over.
            if (oven.getItem(1).isEmpty()) {
                int fuel = task.slot(npc, Ingredient.of(Items.COAL, Items.CHARCOAL));
                if (fuel < 0) { task.obtain(npc, e, Ingredient.of(Items.COAL, Items.CHARCOAL)); return; }
                oven.setItem(1, npc.inventory().getItem(fuel).split(1));
            }
            oven.setItem(0, raw.split(1));
            oven.setChanged();
            npc.inventoryChanged();
            c.stage = 1;
            c.loaded = 1;
            c.progress = level.getGameTime();
            NpcCookingClaims.get(level).changed();
            return;
        }
        ItemStack result = oven.getItem(2);
        if (!result.isEmpty()) {
            // The result must match the recipe's item, components and exact count, and the input
            // slot must already be empty. For example, with a recipe count of 1, a slot holding 2
            // fails.
            if (!ItemStack.isSameItemSameComponents(result, r.result())
                    || result.getCount() != r.result().getCount() || !oven.getItem(0).isEmpty()) {
                task.fail(npc, c, "output_changed");
                return;
            }
            if (!task.at(npc, p, "cook_take", result, 10)) return;
            ItemStack taken = oven.removeItem(2, result.getCount());
            // If cargo refuses the taken stack, the stack is put back into the result slot and the
            // job pauses.
            if (!task.cargo(npc, e, c, taken)) {
                oven.setItem(2, taken);
                task.pause(npc, "inventory_full");
                return;
            }
            oven.setChanged();
            c.total += taken.getCount();
            c.produced += taken.getCount();
            c.collected += taken.getCount();
            c.unitReady = true;
            c.progress = level.getGameTime();
            NpcCookingClaims.get(level).changed();
            return;
        }
        // With no result yet, the input slot must still hold a matching ingredient.
        if (oven.getItem(0).isEmpty() || !r.ingredients().get(0).test(oven.getItem(0))) {
            task.fail(npc, c, "input_changed");
            return;
        }
        if (!level.getBlockState(p).getValue(BlockStateProperties.LIT)) {
            // An unlit oven that still has fuel pauses for "heat" instead of receiving more fuel.
            if (!oven.getItem(1).isEmpty()) {
                task.pause(npc, "heat");
                return;
            }
            int fuel = task.slot(npc, Ingredient.of(Items.COAL, Items.CHARCOAL));
            if (fuel < 0) {
                task.obtain(npc, e, Ingredient.of(Items.COAL, Items.CHARCOAL));
                return;
            }
            if (!task.at(npc, p, "cook_put", npc.inventory().getItem(fuel), 10)) return;
            // Checked again after the approach, because the fuel slot may have been filled
            // meanwhile. The tick then just returns.
            if (!oven.getItem(1).isEmpty()) return;
            oven.setItem(1, npc.inventory().getItem(fuel).split(1));
            oven.setChanged();
            npc.inventoryChanged();
            c.progress = level.getGameTime();
            NpcCookingClaims.get(level).changed();
            return;
        }
        // A lit oven with valid input only needs checking, and the status is reported as cooking.
        if (task.at(npc, p, "cook_check", ItemStack.EMPTY, 20)) npc.cookingStatus("cooking");
    }

    /**
     * Asks the server recipe manager for the smoking recipe when the kind is smoke and the
     * smelting recipe otherwise, using a one-item input. It is true only when the recipe the
     * manager picks has exactly r.id(), so a different winning recipe for the same input fails.
     */
    private static boolean ovenRecipe(ServerLevel level, NpcCookingRecipes.Recipe r, ItemStack raw) {
        SingleRecipeInput input = new SingleRecipeInput(raw.copyWithCount(1));
        RecipeManager manager = level.getServer().getRecipeManager();
        Optional<? extends RecipeHolder<? extends AbstractCookingRecipe>> found = r.kind().equals("smoke")
                ? manager.getRecipeFor(RecipeType.SMOKING, input, level)
                : manager.getRecipeFor(RecipeType.SMELTING, input, level);
        return found.isPresent() && found.get().id().identifier().toString().equals(r.id());
    }

    private static void pizza(NpcAdvancedCooking task, LorvifenNpcEntity npc, NpcDayCycle.Entry e,
                              NpcCookingRecipes.Recipe r, NpcCookingClaims.Claim c) throws ReflectiveOperationException {
        ServerLevel level = (ServerLevel) npc.level();
        BlockPos p = NpcAdvancedCooking.pos(e.cooking.station);
        BlockState state = level.getBlockState(p);
        // The block's id string is compared with c.expectedBlock so that a station changed by
        // anyone else is detected.
        String id = NpcAdvancedCooking.block(level, p);
        // Loading places the dough block on an empty, air station, and only where it can survive.
        if (c.loaded == 0) {
            int slot = task.inputSlot(npc, c, 0);
            if (slot < 0) { task.fail(npc, c, "input_changed"); return; }
            ItemStack dough = npc.inventory().getItem(slot);
            if (!task.at(npc, p, "cook_put", dough, 15)) return;
            if (!state.isAir()) { task.fail(npc, c, "input_changed"); return; }
            BlockState placed = BuiltInRegistries.BLOCK.getValue(
                    Identifier.tryParse("farmerspizzeria:dough")).defaultBlockState();
            if (!placed.canSurvive(level, p)) { task.fail(npc, c, "setup"); return; }
            // The block change happens inside a claim transition on p, which try-with-resources
            // closes even on the early return.
            try (NpcCookingClaims.Transition transition = NpcCookingClaims.transition(level, p)) {
                if (!level.setBlock(p, placed, 3)) { task.fail(npc, c, "setup"); return; }
            }
            dough.shrink(1);
            npc.inventoryChanged();
            c.loaded = 1;
            c.expectedBlock = "farmerspizzeria:dough";
            c.progress = level.getGameTime();
            NpcCookingClaims.get(level).changed();
            return;
        }
        if (!id.equals(c.expectedBlock)) { task.fail(npc, c, "input_changed"); return; }
        if (id.equals("farmerspizzeria:dough")) {
            Property<? extends Comparable<?>> property =
                    state.getBlock().getStateDefinition().getProperty("blockstate");
            if (!(property instanceof IntegerProperty stages)) {
                task.fail(npc, c, "integration");
                return;
            }
            // The integer property "blockstate" controls rolling. While it is below 2, each tick
            // runs the dough procedure with the tool in hand, and c.stage stays unchanged. At 2 or
            // more the topping steps begin.
            if (state.getValue(stages) < 2) {
                int tool = task.slot(npc, r.workflow().tool());
                if (tool < 0) { task.obtain(npc, e, r.workflow().tool()); return; }
                if (!task.at(npc, p, "cook_roll", npc.inventory().getItem(tool), 35)) return;
                holding(npc, tool, () -> procedure(
                        "net.hardzi.farmerspizzeria.procedures.DoughOnBlockRightclickedProcedure",
                        level, (double) p.getX(), (double) p.getY(), (double) p.getZ(), state, npc));
                c.progress = level.getGameTime();
                NpcCookingClaims.get(level).changed();
                return;
            }
        }
        if (c.stage < r.workflow().steps().size()) {
            NpcCookingWorkflows.Step step = r.workflow().steps().get(c.stage);
            // Input 0 is the dough, so step i draws on input i+1.
            int slot = task.inputSlot(npc, c, c.stage + 1);
            if (slot < 0) { task.fail(npc, c, "input_changed"); return; }
            ItemStack topping = npc.inventory().getItem(slot);
            if (!task.at(npc, p, "cook_plate", topping, 35)) return;
            // Recorded so the result can prove that exactly one topping was used. holding writes
            // the hand stack back to this slot before the check.
            int before = topping.getCount();
            try (NpcCookingClaims.Transition transition = NpcCookingClaims.transition(level, p)) {
                holding(npc, slot, () -> procedure(
                        "net.hardzi.farmerspizzeria.procedures.PizzaCompilingProcedureProcedure",
                        level, (double) p.getX(), (double) p.getY(), (double) p.getZ(), npc));
            }
            // After the procedure, the station must hold the step result's block and the topping
            // slot must be exactly one lower; anything else fails as "output_changed".
            if (!(step.result().getItem() instanceof BlockItem target)
                    || level.getBlockState(p).getBlock() != target.getBlock()
                    || npc.inventory().getItem(slot).getCount() != before - 1) {
                task.fail(npc, c, "output_changed");
                return;
            }
            // The new block's id becomes expected so that the expected-block check at the start of
            // the loaded phase passes on the next tick.
            c.expectedBlock = BuiltInRegistries.BLOCK.getKey(target.getBlock()).toString();
            c.stage++;
            c.progress = level.getGameTime();
            NpcCookingClaims.get(level).changed();
            return;
        }
        // After all steps, the station block must be the recipe result's block.
        if (!(r.result().getItem() instanceof BlockItem output) || state.getBlock() != output.getBlock()) {
            task.fail(npc, c, "output_changed");
            return;
        }
        if (!task.at(npc, p, "cook_take", r.result(), 15)) return;
        // Inventory room is planned before the block is removed, so a full inventory pauses
        // without destroying anything.
        if (NpcJobInventory.plan(npc, List.of(r.result()), null) == null) {
            task.pause(npc, "inventory_full");
            return;
        }
        try (NpcCookingClaims.Transition transition = NpcCookingClaims.transition(level, p)) {
            if (!level.removeBlock(p, false)) { task.fail(npc, c, "station_changed"); return; }
            if (!task.cargo(npc, e, c, r.result().copy())) {
                // If cargo still refuses, the state captured at the start of the tick is put back.
                level.setBlock(p, state, 3);
                task.pause(npc, "inventory_full");
                return;
            }
        }
        c.total += r.result().getCount();
        c.produced += r.result().getCount();
        c.collected += r.result().getCount();
        c.unitReady = true;
        c.progress = level.getGameTime();
        NpcCookingClaims.get(level).changed();
    }

    /**
     * Loading fills an empty round mold through the fill procedure, with the material in hand.
     * While the mold shows its heated state the NPC only checks it. Once the finished state
     * appears, the claim procedure runs and its drops are counted.
     */
    private static void cheese(NpcAdvancedCooking task, LorvifenNpcEntity npc, NpcDayCycle.Entry e,
                               NpcCookingRecipes.Recipe r, NpcCookingClaims.Claim c) throws ReflectiveOperationException {
        ServerLevel level = (ServerLevel) npc.level();
        BlockPos p = NpcAdvancedCooking.pos(e.cooking.station);
        String id = NpcAdvancedCooking.block(level, p);
        if (c.loaded == 0) {
            int slot = task.inputSlot(npc, c, 0);
            if (slot < 0) { task.fail(npc, c, "input_changed"); return; }
            ItemStack material = npc.inventory().getItem(slot);
            if (!id.equals("frenchdelight:round_cheese_mold")) {
                task.fail(npc, c, "input_changed");
                return;
            }
            // A single item is swapped for a bucket in the same slot. For a larger stack, such as
            // 3, the stack shrinks to 2 and a bucket must fit elsewhere, so room is checked first.
            boolean replacesMilk = material.getCount() == 1;
            if (!replacesMilk && NpcJobInventory.plan(npc, List.of(new ItemStack(Items.BUCKET)), null) == null) {
                task.pause(npc, "inventory_full");
                return;
            }
            if (!task.at(npc, p, "cook_fill", material, 35)) return;
            // Pending scheduled block ticks at the station position are cleared before the fill.
            level.getBlockTicks().clearArea(new BoundingBox(p));
            try (NpcCookingClaims.Transition transition = NpcCookingClaims.transition(level, p)) {
                holding(npc, slot, () -> procedure(
                        "net.mcreator.frenchdelight.procedures.RoundCheeseMoldFillProcedure",
                        level, (double) p.getX(), (double) p.getY(), (double) p.getZ(), npc));
            }
            // The fill counts only if the mold has changed to the heated state.
            if (!NpcAdvancedCooking.block(level, p).equals(
                    "frenchdelight:round_cheese_mold_with_heated_curdled_milk")) {
                task.fail(npc, c, "integration");
                return;
            }
            if (replacesMilk) {
                npc.inventory().setItem(slot, new ItemStack(Items.BUCKET));
                npc.inventoryChanged();
            } else {
                // Shrinks the slot after holding wrote the hand stack back, then places the bucket
                // through a plan that is checked again against the changed inventory.
                npc.inventory().getItem(slot).shrink(1);
                List<ItemStack> plan = NpcJobInventory.plan(npc, List.of(new ItemStack(Items.BUCKET)), null);
                // A null plan here means room that was available before the fill is gone.
                if (plan == null)
                    throw new IllegalStateException("Cheese bucket capacity changed during native fill");
                NpcJobInventory.commit(npc, plan);
            }
            c.loaded = 1;
            c.progress = level.getGameTime();
            NpcCookingClaims.get(level).changed();
            return;
        }
        if (id.equals("frenchdelight:round_cheese_mold_with_heated_curdled_milk")) {
            if (task.at(npc, p, "cook_check", ItemStack.EMPTY, 40)) npc.cookingStatus("cooking");
            return;
        }
        if (!id.equals("frenchdelight:round_cheese_mold_with_gruyer")) {
            task.fail(npc, c, "input_changed");
            return;
        }
        if (!task.at(npc, p, "cook_take", r.result(), 15)) return;
        // Snapshot taken before the claim procedure so that only its drops count toward
        // production.
        Set<UUID> before = nearby(level, p);
        try (NpcCookingClaims.Transition transition = NpcCookingClaims.transition(level, p)) {
            // This procedure gets only the level and coordinates, not the NPC, so nothing is held.
            procedure("net.mcreator.frenchdelight.procedures.GruyerClaimProcedure",
                    level, (double) p.getX(), (double) p.getY(), (double) p.getZ());
        }
        outputs(level, p, before, r, c);
    }

    /**
     * The class only holds static helpers, so it is never instantiated.
     */
    private NpcCookingDevices() { }
}
