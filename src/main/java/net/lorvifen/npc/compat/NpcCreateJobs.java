/*
 * Looks up, once and lazily, public static methods on the sand-paper polishing recipe, package
 * item and stock ticker interaction classes of whichever of two namespaces the registered sand
 * paper item's class belongs to. Each reflective call is wrapped so that any failure becomes
 * false, null or an empty stack. The reflective wrappers read api(), whose first call fixes the
 * result for the rest of the run, a null result included. polishing, packages and stockkeeping
 * report which method groups were found. canPolish and polish fall back to
 * NpcCreatePolishingRecipes when the api resolved but its recipe method did not, and address
 * matching falls back to a trimmed, case-insensitive comparison.
 */
package net.lorvifen.npc.compat;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Resolves Create's services lazily through reflection, so missing optional classes cannot become NoClassDef.
 */
public final class NpcCreateJobs {
    /**
     * Cached lookup result; stays null when the lookup threw while building it.
     */
    private static Api api;
    /**
     * Set before the lookup runs, so a lookup that fails or finds nothing is never retried.
     */
    private static boolean resolved;

    /**
     * Any component is null when its class or method was not found, and callers test the
     * components they need: can and polish are recipe methods, parcel, address and matches are
     * package methods, ticker and open are stock ticker methods.
     */
    private record Api(
        Method can,
        Method polish,
        Method parcel,
        Method address,
        Method matches,
        Method ticker,
        Method open
    ) {}

    /**
     * Returns the first public static method, inherited ones included, with this name and
     * parameter count, or null for a null owner or no match; parameter types are not compared, so
     * overloads with the same count are not told apart.
     */
    private static Method method(final Class<?> owner, final String name, final int count) {
        if (owner == null) {
            return null;
        }
        for (final Method method : owner.getMethods()) {
            if (
                method.getName().equals(name)
                    && Modifier.isStatic(method.getModifiers())
                    && method.getParameterCount() == count
            ) {
                return method;
            }
        }
        return null;
    }

    /**
     * Loads without initialising, so no static initialiser of the optional class runs here; a
     * missing or unlinkable class yields null instead of an error.
     */
    private static Class<?> type(final String name, final ClassLoader loader) {
        try {
            return Class.forName(name, false, loader);
        } catch (ClassNotFoundException | LinkageError absent) {
            return null;
        }
    }

    private static Api api() {
        if (resolved) {
            return api;
        }
        resolved = true;
        // The sand paper item's runtime class picks the root: a class under com.zurrtum.create
        // selects that root, and any other class selects com.simibubi.create.
        final var paper = BuiltInRegistries.ITEM.getValue(Identifier.tryParse("create:sand_paper"));
        final var root = paper.getClass().getName().startsWith("com.zurrtum.create.")
            ? "com.zurrtum.create"
            : "com.simibubi.create";
        try {
            // Classes are resolved through the loader that defined the item's class.
            final var loader = paper.getClass().getClassLoader();
            final var recipe = type(root + ".content.equipment.sandPaper.SandPaperPolishingRecipe", loader);
            final var box = type(root + ".content.logistics.box.PackageItem", loader);
            final var ticker = type(root + ".content.logistics.stockTicker.StockTickerInteractionHandler", loader);
            // Prefers the four-argument applyPolish, which polish() calls with the position; the
            // three-argument form is the fallback.
            var polish = method(recipe, "applyPolish", 4);
            if (polish == null) {
                polish = method(recipe, "applyPolish", 3);
            }
            Method matches = null;
            // Only a matchAddress taking exactly two Strings is accepted; if several qualify, the
            // last one seen wins.
            if (box != null) {
                for (final var method : box.getMethods()) {
                    if (
                        method.getName().equals("matchAddress")
                            && Arrays.equals(method.getParameterTypes(), new Class<?>[] { String.class, String.class })
                    ) {
                        matches = method;
                    }
                }
            }
            api = new Api(
                method(recipe, "canPolish", 2),
                polish,
                method(box, "isPackage", 1),
                method(box, "getAddress", 1),
                matches,
                ticker == null ? null : method(ticker, "getStockTickerPosition", 1),
                ticker == null ? null : method(ticker, "interactWithLogisticsManagerAt", 3)
            );
        } catch (RuntimeException | LinkageError absent) {
            // Any failure while building leaves the api null, which turns off every reflective
            // feature, including the polishing fallback.
            api = null;
        }
        return api;
    }

    public static boolean polishing() {
        final var a = api();
        // True with both reflected recipe methods or with the fallback recipes ready, but only
        // once api() resolved to a non-null value.
        return a != null && ((a.can != null && a.polish != null) || NpcCreatePolishingRecipes.ready());
    }

    public static boolean packages() {
        final var a = api();
        return a != null && a.parcel != null && a.address != null;
    }

    public static boolean stockkeeping() {
        final var a = api();
        return a != null && a.ticker != null && a.open != null;
    }

    public static boolean paper(final ItemStack stack) {
        if (stack.isEmpty()) {
            return false;
        }
        // Decides by registry id alone, so plain and red sand paper count even when the api did
        // not resolve.
        final var id = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
        return id.equals("create:sand_paper") || id.equals("create:red_sand_paper");
    }

    public static boolean canPolish(final Level level, final ItemStack stack) {
        final var a = api();
        // With the api present but canPolish absent, the fallback recipe table decides; with no
        // api at all the answer is false.
        if (a != null && a.can == null) {
            return NpcCreatePolishingRecipes.can(level, stack);
        }
        if (a == null || a.can == null || stack.isEmpty()) {
            return false;
        }
        try {
            return Boolean.TRUE.equals(a.can.invoke(null, level, stack));
        } catch (ReflectiveOperationException | RuntimeException | LinkageError absent) {
            return false;
        }
    }

    public static ItemStack polish(
        final Level level,
        final Vec3 at,
        final ItemStack material,
        final ItemStack tool
    ) {
        final var a = api();
        // Same fallback rule as canPolish; when a is null, canPolish returns false before a.polish
        // is read.
        if (a != null && a.polish == null) {
            return NpcCreatePolishingRecipes.polish(level, material);
        }
        if (!canPolish(level, material) || a.polish == null) {
            return ItemStack.EMPTY;
        }
        try {
            // The reflected method gets a one-item copy of the material and a copy of the tool
            // rather than the caller's stacks, and the returned stack is copied again; a non-stack
            // result gives EMPTY.
            final var result = a.polish.getParameterCount() == 4
                ? a.polish.invoke(null, level, at, material.copyWithCount(1), tool.copy())
                : a.polish.invoke(null, level, material.copyWithCount(1), tool.copy());
            return result instanceof ItemStack stack ? stack.copy() : ItemStack.EMPTY;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError absent) {
            return ItemStack.EMPTY;
        }
    }

    public static String address(final ItemStack stack) {
        final var a = api();
        if (a == null || a.parcel == null || a.address == null || stack.isEmpty()) {
            return null;
        }
        try {
            // A stack that the reflected isPackage does not accept has no address.
            if (!Boolean.TRUE.equals(a.parcel.invoke(null, stack))) {
                return null;
            }
            final var result = a.address.invoke(null, stack);
            // Non-string results and addresses longer than 256 characters give null.
            return result instanceof String value && value.length() <= 256 ? value : null;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError absent) {
            return null;
        }
    }

    public static boolean matches(final String address, final String pattern) {
        final var a = api();
        if (a == null || a.matches == null) {
            // Fallback compares by equality only: " Depot " matches "depot" after trimming and
            // ignoring case.
            return address.trim().equalsIgnoreCase(pattern.trim());
        }
        try {
            return Boolean.TRUE.equals(a.matches.invoke(null, address, pattern));
        } catch (ReflectiveOperationException | RuntimeException | LinkageError absent) {
            return false;
        }
    }

    public static boolean ticker(final Level level, final BlockPos at) {
        if (!level.hasChunkAt(at)) {
            return false;
        }
        // Walks the block's class and its superclasses, so subclasses of the stock ticker block in
        // either namespace count; positions without a loaded chunk are refused first.
        for (
            Class<?> current = level.getBlockState(at).getBlock().getClass();
            current != null;
            current = current.getSuperclass()
        ) {
            if (
                (
                    current.getName().startsWith("com.simibubi.create.")
                        || current.getName().startsWith("com.zurrtum.create.")
                ) && current.getName().endsWith(".stockTicker.StockTickerBlock")
            ) {
                // A matching block is reported only when the stock ticker methods were resolved.
                return stockkeeping();
            }
        }
        return false;
    }

    public static BlockPos ticker(final Entity npc) {
        final var a = api();
        if (a == null || a.ticker == null) {
            return null;
        }
        try {
            // Asks the reflected handler for the stock ticker position tied to this entity;
            // anything other than a BlockPos, null included, means none.
            final var result = a.ticker.invoke(null, npc);
            return result instanceof BlockPos pos ? pos : null;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError absent) {
            return null;
        }
    }

    public static boolean open(final Player player, final Entity npc, final BlockPos at) {
        final var a = api();
        // Refused unless the clicked position equals the NPC's ticker position and the player is
        // not a spectator; the interaction then runs in the NPC's level.
        if (
            a == null
                || a.open == null
                || !at.equals(ticker(npc))
                || player.isSpectator()
        ) {
            return false;
        }
        try {
            return Boolean.TRUE.equals(a.open.invoke(null, player, npc.level(), at));
        } catch (ReflectiveOperationException | RuntimeException | LinkageError absent) {
            return false;
        }
    }

    private NpcCreateJobs() {}
}
