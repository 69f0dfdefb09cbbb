/*
 * Finds a Cobblemon species id in model data, returns that model's visual NBT without identity
 * keys, and confirms the species through Cobblemon's registry using reflection.
 */
package net.lorvifen.npc;

import java.util.Locale;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;

final class NpcChangingPokemon {
    /**
     * Search order is ExtraData.CobblemonModel, then ExtraData.Pokemon Species or species, then
     * the model's CobblemonModel species or Species. The value is lowercased and gets the
     * "cobblemon:" namespace when it has none, so "Pikachu" becomes "cobblemon:pikachu". An
     * unparseable id or a value over 64 characters throws.
     */
    static String species(CompoundTag model) {
        CompoundTag extra = model.getCompoundOrEmpty("ExtraData");
        String value = extra.getStringOr("CobblemonModel", "");
        if (value.isBlank()) { CompoundTag nested = extra.getCompoundOrEmpty("Pokemon");
            value = nested.getStringOr("Species", ""); if (value.isBlank()) value = nested.getStringOr("species", ""); }
        if (value.isBlank()) { CompoundTag legacy = model.getCompoundOrEmpty("CobblemonModel");
            value = legacy.getStringOr("species", ""); if (value.isBlank()) value = legacy.getStringOr("Species", ""); }
        if (value.isBlank()) return "";
        value = value.toLowerCase(Locale.ROOT);
        Identifier id = Identifier.tryParse(value.contains(":") ? value : "cobblemon:" + value);
        if (id == null || value.length() > 64) throw new IllegalArgumentException("pokemon_species");
        return id.toString();
    }

    static CompoundTag visual(CompoundTag model) {
        CompoundTag extra = NpcChangingModels.visualTag(model.getCompoundOrEmpty("ExtraData").copy());
        extra.remove("CobblemonModel"); return extra;
    }

    /**
     * Any reflective failure, including a missing class, field or method, throws "pokemon_species"
     * with the cause attached, as does a species the registry does not know.
     */
    static void validate(String species) {
        try {
            Class<?> type = Class.forName("com.cobblemon.mod.common.api.pokemon.PokemonSpecies");
            Object instance = type.getField("INSTANCE").get(null);
            if (type.getMethod("getByIdentifier", Identifier.class).invoke(instance, Identifier.tryParse(species)) == null)
                throw new IllegalArgumentException("pokemon_species");
        } catch (ReflectiveOperationException | LinkageError unavailable) {
            throw new IllegalArgumentException("pokemon_species", unavailable);
        }
    }
}
