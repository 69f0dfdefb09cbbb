/*
 * Lets NPC cooking claims steer a station's own tick and recipe lookup. pause and recipe each look
 * up the claim at the block position and re-check the station, the recipe definition and the
 * safety rules. Any mismatch or integration error faults the claim; otherwise they count heated
 * waiting ticks and record visible progress. begin and end bracket the feeding of one ingredient
 * on the current thread, so recipe can answer for that raw stack while the claim is still filling.
 */
package net.lorvifen.npc;

import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

import net.lorvifen.npc.core.NpcCookingRecipeView;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.block.entity.BlockEntity;

public final class NpcCookingRecipeGate {
    /**
     * The station entity is compared by identity in recipe, so a feed only applies to the same
     * block entity object.
     */
    private record Feed(Object entity, NpcCookingRecipes.Recipe recipe, ItemStack raw) {}

    /** The station and ingredient currently being fed on this thread. */
    private static final ThreadLocal<Feed> FEED = new ThreadLocal<>();
    /**
     * Holds the last game tick counted for each station entity; weak keys let discarded entities
     * drop out of the map.
     */
    private static final Map<Object, Long> NATIVE_TICK = new WeakHashMap<>();

    static void begin(NpcCookingStation station, NpcCookingRecipes.Recipe recipe, ItemStack raw) { FEED.set(new Feed(station.entity, recipe, raw)); }

    static void end() { FEED.remove(); }

    static void touch(NpcCookingStation s, NpcCookingClaims.Claim c) {
        String value = s.progress();
        if (!value.isEmpty() && !value.equals(c.observed)) {
            // The observed value changes only on new, non-empty progress, which stamps both the
            // game time and the active-tick count that stalled measures from.
            c.observed = value; c.progress = s.level.getGameTime(); c.progressActive = c.activeTicks;
            NpcCookingClaims.get(s.level).changed(); NpcCookingBackgroundService.progress(s.level, c);
            NpcCookingBackgroundService.changed(s);
        }
    }

    /** Counts a heated waiting tick at most once per game tick for each station. */
    private static void nativeTick(NpcCookingStation s, NpcCookingClaims.Claim c) throws ReflectiveOperationException {
        if (!"WAIT".equals(c.phase) || !s.heated()) return;
        long now = s.level.getGameTime();
        Long last = NATIVE_TICK.put(s.entity, now);
        // put returns the previous tick, so a second call in the same game tick (pause and recipe
        // both call this) adds nothing. addExact throws on overflow, and both callers turn that
        // exception into an integration fault.
        if (last == null || last != now) { c.activeTicks = Math.addExact(c.activeTicks, 1L);
            NpcCookingClaims.get(s.level).changed(); }
    }

    static boolean stalled(NpcCookingClaims.Claim c, int recipeTime) {
        // Example: activeTicks 500 and progressActive 300 give 200 heated ticks without progress,
        // compared against stallTicks(recipeTime).
        return c.activeTicks - c.progressActive > NpcCookingRecipeView.stallTicks(recipeTime);
    }

    /** Returns true when a claimed station should skip its own tick. */
    public static boolean pause(BlockEntity entity) {
        if (!(entity.getLevel() instanceof ServerLevel level)) return false;
        NpcCookingClaims store = NpcCookingClaims.get(level);
        NpcCookingClaims.Claim c = store.at(entity.getBlockPos(), level.getGameTime());
        if (c == null || c.detached) return false;
        // A claimed station that is not waiting skips its own tick entirely.
        if (!"WAIT".equals(c.phase)) return true;
        try {
            NpcCookingStation s = NpcCookingStation.find(level, entity.getBlockPos());
            NpcCookingRecipes.Recipe r = NpcCookingRecipes.find(level, c.recipe);
            if (s == null || r == null || !c.definition.equals(r.definition())) { store.fault(c, "recipe_changed", false); return true; }
            String reason = NpcCookingSafety.inspect(s, c, r);
            if (!reason.isEmpty()) { store.fault(c, reason, false); return true; }
            // The phase is read again after inspection, so a claim that is no longer waiting still
            // skips the tick.
            if (!"WAIT".equals(c.phase)) return true;
            s.pinRecipeLookup(); nativeTick(s, c); touch(s, c);
            return false;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError invalid) {
            store.fault(c, "integration", false); return true;
        }
    }

    /** Null leaves unclaimed stations to their own lookup; empty denies the recipe. */
    public static Optional<?> recipe(BlockEntity entity) {
        // Null, unlike an empty Optional, hands the lookup back to the station's own code.
        if (!(entity.getLevel() instanceof ServerLevel level)) return null;
        NpcCookingClaims store = NpcCookingClaims.get(level);
        NpcCookingClaims.Claim c = store.at(entity.getBlockPos(), level.getGameTime());
        if (c == null || c.detached) return null;
        if ("FAULT".equals(c.phase)) return Optional.empty();
        try {
            NpcCookingStation s = NpcCookingStation.find(level, entity.getBlockPos());
            NpcCookingRecipes.Recipe r = NpcCookingRecipes.find(level, c.recipe);
            if (s == null || r == null || !c.definition.equals(r.definition())) {
                store.fault(c, "recipe_changed", false); return Optional.empty();
            }
            Feed feed = FEED.get();
            // While this thread is feeding this same entity during FILL, the recipe is granted
            // only when the fed recipe id matches the claim's and the first ingredient accepts the
            // raw stack.
            if (feed != null && feed.entity() == entity && "FILL".equals(c.phase)) {
                return feed.recipe().id().equals(r.id()) && r.ingredients().get(0).test(feed.raw())
                        ? Optional.of(r.holder()) : Optional.empty();
            }
            // Outside feeding, a filling claim or one with nothing left to produce denies every
            // recipe.
            if ("FILL".equals(c.phase) || c.remaining == 0) return Optional.empty();
            String problem = NpcCookingSafety.inspect(s, c, r);
            if (!problem.isEmpty()) { store.fault(c, problem, false); return Optional.empty(); }
            if (!"WAIT".equals(c.phase)) return Optional.empty();
            nativeTick(s, c); touch(s, c);
            // A pot that no longer matches only counts as changed input once slots 6 and 8 are empty.
            if (s.pot() && !s.matches(r)) {
                if (s.get(6).isEmpty() && s.get(8).isEmpty()) store.fault(c, "input_changed", false);
                // The recipe is denied either way, so the pot does not cook contents that no
                // longer match.
                return Optional.empty();
            }
            return Optional.of(r.holder());
        } catch (ReflectiveOperationException | RuntimeException | LinkageError invalid) {
            store.fault(c, "integration", false); return Optional.empty();
        }
    }

    private NpcCookingRecipeGate() {}
}
