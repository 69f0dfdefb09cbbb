/*
 * Bridges NPC visuals to an optional mod's creature entity without compiling against that mod.
 * `installed` checks whether the entity type is registered. `catalog` and `species` both reach the
 * mod's species registry singleton by class name. `catalog` builds a sorted id-to-label map for
 * pickers. `species` resolves an id, optionally loads saved data into the entity's creature
 * object, sets its species and writes the species and merged aspects into the entity's synced
 * data. Reflection failures reach callers as ReflectiveOperationException.
 */
package net.lorvifen.npc.client;

import java.lang.reflect.Method;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.LivingEntity;

/** Cobblemon is optional, so it is only reached through reflection. */
final class NpcPokemonVisual {
    /**
     * Registry key of the mod's entity type; `installed` uses it as the presence test.
     */
    static final String ENTITY_ID = "cobblemon:pokemon";
    private static final String REGISTRY = "com.cobblemon.mod.common.api.pokemon.PokemonSpecies";

    /**
     * Presence is judged by the entity-type registry, so `catalog` returns an empty map and does
     * no reflection when that entity type is not registered.
     */
    static boolean installed() {
        return BuiltInRegistries.ENTITY_TYPE.containsKey(Identifier.tryParse(ENTITY_ID));
    }

    /** Implemented species ids mapped to display labels, sorted by id; ids longer than 64 characters are skipped. */
    static Map<String, String> catalog() throws ReflectiveOperationException {
        if (!installed()) {
            return Map.of();
        }
        // INSTANCE is a static field, so reading it with a null target returns the registry
        // singleton.
        Class<?> registry = Class.forName(REGISTRY);
        Object instance = registry.getField("INSTANCE").get(null);
        Class<?> speciesClass = Class.forName("com.cobblemon.mod.common.pokemon.Species");
        Method identifier = speciesClass.getMethod("getResourceIdentifier");
        Method name = speciesClass.getMethod("getTranslatedName");
        TreeMap<String, String> result = new TreeMap<>();
        // Only implemented species are listed. Each label reads "translated name (id)", and the
        // TreeMap keeps entries in id string order.
        for (Object species : (Iterable<?>) registry.getMethod("getImplemented").invoke(instance)) {
            String id = identifier.invoke(species).toString();
            if (id.length() <= 64) {
                Component label = (Component) name.invoke(species);
                result.put(id, label.getString() + " (" + id + ")");
            }
        }
        return result;
    }

    /** Set the species (and optional saved data) of the Cobblemon entity and sync its species and aspects. */
    static boolean species(LivingEntity entity, String name, CompoundTag saved) throws ReflectiveOperationException {
        // A bare name gets the cobblemon namespace, so "pikachu" becomes cobblemon:pikachu while
        // "other:pikachu" is kept as written. An id that cannot be parsed returns false before any
        // reflection runs.
        Identifier id = Identifier.tryParse(name.contains(":") ? name : "cobblemon:" + name);
        if (id == null) {
            return false;
        }
        Class<?> registry = Class.forName(REGISTRY);
        Object instance = registry.getField("INSTANCE").get(null);
        // An unknown species gives null, and the method returns false without touching the entity.
        Object species = registry.getMethod("getByIdentifier", Identifier.class).invoke(instance, id);
        if (species == null) {
            return false;
        }
        Object pokemon = entity.getClass().getMethod("getPokemon").invoke(entity);
        // An empty tag skips loading, so the entity's current creature data is kept and only its
        // species changes.
        if (!saved.isEmpty()) {
            // The loader takes either (registry access, CompoundTag) or just (CompoundTag); resolve whichever exists.
            boolean loaded = false;
            for (Method method : pokemon.getClass().getMethods()) {
                if (!method.getName().equals("loadFromNBT")) {
                    continue;
                }
                Object next = null;
                Class<?>[] args = method.getParameterTypes();
                // Parameter types are matched with isInstance, so an overload declared with a
                // supertype of the registry access or the tag still matches.
                if (args.length == 2 && args[0].isInstance(entity.level().registryAccess()) && args[1].isInstance(saved)) {
                    next = method.invoke(pokemon, entity.level().registryAccess(), saved);
                    loaded = true;
                } else if (args.length == 1 && args[0].isInstance(saved)) {
                    next = method.invoke(pokemon, saved);
                    loaded = true;
                }
                if (loaded) {
                    // Use the returned instance when the loader returns one; otherwise the target was updated in place.
                    if (next != null && pokemon.getClass().isInstance(next)) {
                        pokemon = next;
                    }
                    break;
                }
            }
            // Non-empty data with no usable loader fails with an exception instead of being
            // dropped silently.
            if (!loaded) {
                throw new IllegalArgumentException("pokemon_data");
            }
        }
        // setSpecies is looked up by the species object's runtime class, so it must be declared
        // with exactly that parameter type.
        pokemon.getClass().getMethod("setSpecies", species.getClass()).invoke(pokemon, species);
        // The possibly replaced creature object is written back through the first one-argument
        // setPokemon that accepts it. If no such method exists, nothing is set.
        for (Method method : entity.getClass().getMethods()) {
            if (method.getName().equals("setPokemon")
                    && method.getParameterCount() == 1
                    && method.getParameterTypes()[0].isInstance(pokemon)) {
                method.invoke(entity, pokemon);
                break;
            }
        }
        // Aspects start from the creature's own set, then gain each registered provider's output
        // and any forced aspects. The LinkedHashSet collapses duplicates and keeps first-seen
        // order.
        LinkedHashSet<String> aspects = new LinkedHashSet<>((Set<String>) pokemon.getClass().getMethod("getAspects").invoke(pokemon));
        Class<?> providerType = Class.forName("com.cobblemon.mod.common.api.pokemon.aspect.AspectProvider");
        Object companion = providerType.getField("Companion").get(null);
        Iterable<?> providers = (Iterable<?>) companion.getClass().getMethod("getProviders").invoke(companion);
        Method provide = providerType.getMethod("provide", Class.forName("com.cobblemon.mod.common.pokemon.Pokemon"));
        for (Object provider : providers) {
            aspects.addAll((Set<String>) provide.invoke(provider, pokemon));
        }
        try {
            aspects.addAll((Set<String>) pokemon.getClass().getMethod("getForcedAspects").invoke(pokemon));
        } catch (NoSuchMethodException ignored) {
            // Forced aspects are optional.
        }
        // getSPECIES and getASPECTS are static accessors invoked with a null target. They return
        // the synced data keys that the two set calls below write.
        EntityDataAccessor<String> speciesField = (EntityDataAccessor<String>)
                entity.getClass().getMethod("getSPECIES").invoke(null);
        EntityDataAccessor<Set<String>> aspectsField = (EntityDataAccessor<Set<String>>)
                entity.getClass().getMethod("getASPECTS").invoke(null);
        entity.getEntityData().set(speciesField, id.toString());
        entity.getEntityData().set(aspectsField, aspects);
        // Every successful species change hides the entity's custom name.
        entity.setCustomNameVisible(false);
        return true;
    }
}
