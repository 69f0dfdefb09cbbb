/*
 * Wraps the block entity of a cooking pot, stove or skillet and reaches its inventory, heat state,
 * recipe lookup and food placement through methods and fields found by name, so it works without
 * compiling against those classes. find builds a wrapper only when the block id matches and every
 * reflective step succeeds. get, insert and extract go to NpcCookingResourceInventory when it
 * supports the inventory, and otherwise to item-handler style methods. feed wraps nativeFeed
 * between NpcCookingRecipeGate.begin and end. pinRecipeLookup makes a stove's lookup ask that gate
 * first, so a stove fed inside that window can use the gate's chosen recipe.
 */
package net.lorvifen.npc;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.WeakHashMap;

import net.lorvifen.npc.core.NpcMethodCache;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeInput;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.properties.Property;

final class NpcCookingStation {
    final ServerLevel level;
    final BlockPos position;
    final Object entity;
    final Object inventory;
    final String kind;

    /**
     * A stove asks for getItems first and falls back to getInventory when that method is absent;
     * the other kinds use getInventory. The trailing get(0) reads slot 0 once, so an inventory
     * that cannot be read fails here and find returns null.
     */
    private NpcCookingStation(ServerLevel level, BlockPos pos, Object entity, String kind) throws ReflectiveOperationException {
        this.level = level;
        position = pos;
        this.entity = entity;
        this.kind = kind;
        Object inv;
        try {
            inv = NpcCookingRecipes.call(entity, kind.equals("stove") ? "getItems" : "getInventory");
        } catch (NoSuchMethodException old) {
            inv = NpcCookingRecipes.call(entity, "getInventory");
        }
        inventory = inv;
        get(0);
    }

    /**
     * Returns null without loading the chunk, and also for any other block id, a missing block
     * entity, or a reflective or linkage failure. The kind is the id path after the colon, so
     * ":cooking_pot" ids give "cooking_pot".
     */
    static NpcCookingStation find(ServerLevel level, BlockPos pos) {
        if (!level.hasChunkAt(pos)) return null;
        String id = BuiltInRegistries.BLOCK.getKey(level.getBlockState(pos).getBlock()).toString();
        if (!id.equals("farmersdelight:cooking_pot") && !id.equals("farmersdelight:stove") && !id.equals("farmersdelight:skillet")) return null;
        BlockEntity block = level.getBlockEntity(pos);
        if (block == null) return null;
        try { return new NpcCookingStation(level, pos, block, id.substring(id.indexOf(':') + 1)); }
        catch (ReflectiveOperationException | LinkageError e) { return null; }
    }

    boolean pot() { return kind.equals("cooking_pot"); }

    /**
     * The handler path returns a copy, so callers can change the result without touching the
     * station's own stack.
     */
    ItemStack get(int slot) throws ReflectiveOperationException {
        return NpcCookingResourceInventory.supports(inventory) ? NpcCookingResourceInventory.get(inventory, slot)
            : ((ItemStack) NpcCookingRecipes.call(inventory, "getStackInSlot", slot)).copy();
    }

    /**
     * Returns how many items were taken. insertItem runs for real and returns the remainder:
     * offering 16 with a remainder of 4 gives 12. It gets a copy, so the caller's stack keeps its
     * count.
     */
    int insert(int slot, ItemStack stack) throws ReflectiveOperationException {
        return NpcCookingResourceInventory.supports(inventory) ? NpcCookingResourceInventory.insert(inventory, slot, stack)
            : stack.getCount() - ((ItemStack) NpcCookingRecipes.call(inventory, "insertItem", slot, stack.copy(), false)).getCount();
    }

    ItemStack extract(int slot, int amount, boolean simulate) throws ReflectiveOperationException {
        return NpcCookingResourceInventory.supports(inventory) ? NpcCookingResourceInventory.extract(inventory, slot, amount, simulate)
            : (ItemStack) NpcCookingRecipes.call(inventory, "extractItem", slot, amount, simulate);
    }

    /**
     * For a stove, an unlit "lit" property gives false, and the result then comes only from the
     * drop or blocked-above check, never from isHeated. Pots and skillets give false when
     * waterlogged, and otherwise ask isHeated.
     */
    boolean heated() throws ReflectiveOperationException {
        if (kind.equals("stove")) {
            for (Property<?> property : level.getBlockState(position).getProperties()) {
                if (property.getName().equals("lit") && !Boolean.TRUE.equals(level.getBlockState(position).getValue(property))) return false;
            }
            try {
                // shouldDropItems is tried first; isStoveBlockedAbove is the fallback when it does
                // not exist, and either being true means not heated.
                return !Boolean.TRUE.equals(NpcCookingRecipes.call(entity, "shouldDropItems"));
            } catch (NoSuchMethodException old) {
                return !Boolean.TRUE.equals(NpcCookingRecipes.call(entity, "isStoveBlockedAbove"));
            }
        } else {
            for (Property<?> property : level.getBlockState(position).getProperties()) {
                if (property.getName().equals("waterlogged") && Boolean.TRUE.equals(level.getBlockState(position).getValue(property))) return false;
            }
        }
        return Boolean.TRUE.equals(NpcCookingRecipes.call(entity, "isHeated"));
    }

    boolean empty() throws ReflectiveOperationException {
        // A pot checks nine slots, a stove six and a skillet one, the same counts
        // NpcCookingWork.station hashes.
        int slots = pot() ? 9 : kind.equals("stove") ? 6 : 1;
        for (int i = 0; i < slots; i++) if (!get(i).isEmpty()) return false;
        return !pot() || get(8).isEmpty();
    }

    /**
     * True only when the entity implements NpcFarmersRecipeHook and some class in its hierarchy
     * declares getMatchingRecipe or getCookingRecipe returning Optional. Skillets and stoves also
     * need cookAndOutputItems; pots start with output set to true, so they skip that check.
     */
    boolean hooked() {
        if (!(entity instanceof NpcFarmersRecipeHook)) return false;
        boolean lookup = false;
        boolean output = pot();
        for (Class<?> type = entity.getClass(); type != null; type = type.getSuperclass()) {
            for (Method method : NpcMethodCache.declaredMethods(type)) {
                if (Set.of("getMatchingRecipe", "getCookingRecipe").contains(method.getName()) && method.getReturnType() == Optional.class) lookup = true;
                if (method.getName().equals("cookAndOutputItems")) output = true;
            }
        }
        return lookup && output;
    }

    /**
     * Tries each adapter class name through the entity's class loader without initialising it. The
     * first public one-argument constructor whose parameter accepts the inventory wraps it as a
     * RecipeInput, and the recipe's own matches decides. Absent classes, or classes with no
     * fitting constructor, move on to the next name.
     */
    boolean matches(NpcCookingRecipes.Recipe recipe) throws ReflectiveOperationException {
        for (String name : new String[] {
            "vectorwing.farmersdelight.common.block.entity.inventory.RecipeWrapper",
            "net.minecraftforge.items.wrapper.RecipeWrapper",
            "net.neoforged.neoforge.items.wrapper.RecipeWrapper",
            "vectorwing.farmersdelight.refabricated.inventory.RecipeWrapper"
        }) {
            try {
                Class<?> type = Class.forName(name, false, entity.getClass().getClassLoader());
                for (Constructor<?> constructor : type.getConstructors()) {
                    if (constructor.getParameterCount() != 1 || !constructor.getParameterTypes()[0].isInstance(inventory)) continue;
                    Object input = constructor.newInstance(inventory);
                    return ((Recipe) recipe.nativeRecipe()).matches((RecipeInput) input, level);
                }
            } catch (ClassNotFoundException ignored) {
            }
        }
        // Reached only when no candidate class could wrap this inventory.
        throw new NoSuchMethodException("Recipe input adapter unavailable");
    }

    /**
     * Entities whose lookup has already been replaced, so a second call does not wrap the proxy
     * again. Weak keys let unloaded block entities be collected.
     */
    private static final Map<Object, Boolean> pinned = new WeakHashMap<>();

    // Wraps the stove's native recipe lookup so a recipe selected by the gate takes precedence.
    void pinRecipeLookup() throws ReflectiveOperationException {
        if (!kind.equals("stove") || pinned.containsKey(entity)) return;
        // Walks up from the entity's class and takes the first declared field named
        // quickRecipeLookup or quickCheck.
        for (Class<?> type = entity.getClass(); type != null; type = type.getSuperclass()) {
            for (String name : new String[] {"quickRecipeLookup", "quickCheck"}) {
                try {
                    Field field = type.getDeclaredField(name);
                    field.setAccessible(true);
                    Object nativeLookup = field.get(entity);
                    Class<?> api = field.getType();
                    // Proxy.newProxyInstance can only implement interfaces, so a concrete field
                    // type stops here.
                    if (!api.isInterface()) throw new NoSuchMethodException("Native recipe lookup interface unavailable");
                    BlockEntity block = (BlockEntity) entity;
                    Object selected = Proxy.newProxyInstance(api.getClassLoader(), new Class<?>[] { api }, (proxy, method, args) -> {
                        // Only two-argument calls returning Optional are intercepted. A null from
                        // the gate means it has no selection and the call goes to the native
                        // lookup, while any Optional from the gate, even an empty one, is returned
                        // as is.
                        if (method.getReturnType() == Optional.class && method.getParameterCount() == 2) {
                            Optional<?> recipe = NpcCookingRecipeGate.recipe(block);
                            if (recipe != null) return recipe;
                        }
                        try {
                            return method.invoke(nativeLookup, args);
                        } catch (InvocationTargetException failure) {
                            // Unwraps the reflective wrapper so callers see the native lookup's
                            // own exception.
                            throw failure.getCause();
                        }
                    });
                    field.set(entity, selected);
                    pinned.put(entity, true);
                    return;
                } catch (NoSuchFieldException ignored) {
                }
            }
        }
        // No class in the hierarchy declared either field name.
        throw new NoSuchMethodException("Native stove recipe lookup unavailable");
    }

    /**
     * Computed once per class: the int or int[] fields with any of the four timer names, from the
     * class up through its superclasses, with fields of other types and lookup failures skipped.
     */
    private static final ClassValue<List<Field>> PROGRESS_FIELDS = new ClassValue<>() {
        @Override
        protected List<Field> computeValue(Class<?> type) {
            ArrayList<Field> result = new ArrayList<>();
            for (Class<?> current = type; current != null; current = current.getSuperclass()) {
                for (String name : new String[] { "cookTime", "cookingTime", "cookingTimes", "cookingProgress" }) {
                    try {
                        Field field = current.getDeclaredField(name);
                        if (field.getType() != int.class && field.getType() != int[].class) continue;
                        field.setAccessible(true);
                        result.add(field);
                    } catch (ReflectiveOperationException | RuntimeException ignored) {
                    }
                }
            }
            return List.copyOf(result);
        }
    };

    /**
     * Builds a comparable snapshot of the cook timers. Ints append "n;" and arrays use
     * Arrays.toString, so cookTime 40 followed by cookingTimes {0, 100} gives "40;[0, 100]".
     * Arrays longer than 64 are left out, and a result over 512 characters becomes "".
     */
    String progress() {
        StringBuilder result = new StringBuilder();
        for (Field field : PROGRESS_FIELDS.get(entity.getClass())) {
            try {
                Object value = field.get(entity);
                if (value instanceof Integer number) {
                    result.append(number).append(';');
                } else if (value instanceof int[] values && values.length <= 64) {
                    result.append(Arrays.toString(values));
                }
            } catch (ReflectiveOperationException | RuntimeException ignored) {
            }
        }
        return result.length() > 512 ? "" : result.toString();
    }

    /**
     * The finally block ends the gate even when feeding throws, so a selection from one feed
     * cannot leak into later lookups.
     */
    int feed(LorvifenNpcEntity npc, NpcCookingRecipes.Recipe recipe, ItemStack offered) throws ReflectiveOperationException {
        NpcCookingRecipeGate.begin(this, recipe, offered);
        try {
            return nativeFeed(npc, recipe, offered);
        } finally {
            NpcCookingRecipeGate.end();
        }
    }

    /**
     * Returns how many items of offered the station took; pots always give 0 here. A stove places
     * a single item, so it reports 1 or 0.
     */
    private int nativeFeed(LorvifenNpcEntity npc, NpcCookingRecipes.Recipe recipe, ItemStack offered) throws ReflectiveOperationException {
        if (kind.equals("stove")) {
            ItemStack copy = offered.copy();
            boolean accepted;
            try {
                // Each stove signature is tried in turn: cook time, then recipe holder, then an
                // explicit next-empty-slot plus addItem, where a negative slot means the stove is
                // full.
                accepted = Boolean.TRUE.equals(NpcCookingRecipes.call(entity, "placeFood", npc, copy, recipe.time()));
            } catch (NoSuchMethodException changed) {
                try {
                    accepted = Boolean.TRUE.equals(NpcCookingRecipes.call(entity, "placeFood", npc, copy, recipe.holder()));
                } catch (NoSuchMethodException old) {
                    int slot = ((Number) NpcCookingRecipes.call(entity, "getNextEmptySlot")).intValue();
                    accepted = slot >= 0 && Boolean.TRUE.equals(NpcCookingRecipes.call(entity, "addItem", copy, recipe.holder(), slot));
                }
            }
            return accepted ? 1 : 0;
        } else if (kind.equals("skillet")) {
            Object remainder;
            try {
                // The skillet form with a level argument is tried before the two-argument form.
                // Either returns the remainder, so 4 offered with 1 left reports 3.
                remainder = NpcCookingRecipes.call(entity, "addItemToCook", offered.copy(), null, level);
            } catch (NoSuchMethodException old) {
                remainder = NpcCookingRecipes.call(entity, "addItemToCook", offered.copy(), null);
            }
            return offered.getCount() - ((ItemStack) remainder).getCount();
        }
        return 0;
    }
}
