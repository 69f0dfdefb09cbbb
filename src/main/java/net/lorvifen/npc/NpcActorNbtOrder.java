/*
 * Rewrites an actor's attribute lists into a fixed order so equal data gives equal NBT. Both the
 * legacy "Attributes" key (Name, Modifiers, UUID int arrays) and "attributes" (id, modifiers) are
 * handled. Each key's entries are sorted by identifier and their modifiers by id, then replaced
 * with sorted copies. Malformed input throws IllegalArgumentException with a short code. A failure
 * on the lowercase key leaves the uppercase list already rewritten.
 */
package net.lorvifen.npc;

import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;

/** Sorts actor attribute and modifier lists into a canonical order. */
public final class NpcActorNbtOrder {
    private NpcActorNbtOrder() {}

    public static void canonicalAttributes(final CompoundTag actor) {
        for (var key : List.of("Attributes", "attributes")) {
            var raw = actor.get(key);
            if (raw == null) continue;
            // Anything other than a list, or more than 4096 entries, is rejected before any
            // copying.
            if (!(raw instanceof ListTag attributes) || attributes.size() > 4096)
                throw new IllegalArgumentException("actor_attribute_list");
            boolean legacyAttribute = key.equals("Attributes");
            // TreeMap orders the keys by plain string comparison; duplicates are detected by
            // putIfAbsent below.
            var sorted = new TreeMap<String, CompoundTag>();
            for (var rawAttribute : attributes) {
                if (!(rawAttribute instanceof CompoundTag attribute))
                    throw new IllegalArgumentException("actor_attribute_entry");
                var id = identifier(attribute, legacyAttribute ? "Name" : "id");
                // Works on a copy so the modifier list is replaced without changing the input
                // entry.
                var copy = attribute.copy();
                var modifierKey = legacyAttribute ? "Modifiers" : "modifiers";
                if (copy.get(modifierKey) != null) {
                    if (!(copy.get(modifierKey) instanceof ListTag modifiers)
                            || modifiers.size() > 4096)
                        throw new IllegalArgumentException("actor_attribute_modifiers");
                    var modifierSort = new TreeMap<String, CompoundTag>();
                    for (var rawModifier : modifiers) {
                        if (!(rawModifier instanceof CompoundTag modifier))
                            throw new IllegalArgumentException("actor_attribute_modifier");
                        String modifierId;
                        if (legacyAttribute) {
                            if (!(modifier.get("UUID") instanceof IntArrayTag values)
                                    || values.getAsIntArray().length != 4)
                                throw new IllegalArgumentException(
                                        "actor_attribute_modifier_uuid");
                            // Sorts by the printed array, not numerically: "[10, 0, 0, 0]" comes
                            // before "[2, 0, 0, 0]".
                            modifierId = Arrays.toString(values.getAsIntArray());
                        } else {
                            modifierId = identifier(modifier, "id");
                        }
                        // A second modifier with the same id rejects the whole actor instead of
                        // silently dropping one.
                        if (modifierSort.putIfAbsent(modifierId, modifier.copy()) != null)
                            throw new IllegalArgumentException(
                                    "actor_attribute_modifier_duplicate");
                    }
                    var orderedModifiers = new ListTag();
                    modifierSort.values().forEach(orderedModifiers::add);
                    copy.put(modifierKey, orderedModifiers);
                }
                if (sorted.putIfAbsent(id, copy) != null)
                    throw new IllegalArgumentException("actor_attribute_duplicate");
            }
            var orderedAttributes = new ListTag();
            sorted.values().forEach(orderedAttributes::add);
            actor.put(key, orderedAttributes);
        }
    }

    private static String identifier(final CompoundTag tag, final String key) {
        // The tag type is checked first, so the default "" is never used for a non-string value.
        if (!(tag.get(key) instanceof StringTag))
            throw new IllegalArgumentException("actor_attribute_identifier");
        var value = tag.getStringOr(key, "");
        // Requires a lowercase namespace and path joined by one colon, at most 256 characters;
        // only the path may contain '/'.
        if (value.length() > 256 || !value.matches("[a-z0-9_.-]+:[a-z0-9_./-]+"))
            throw new IllegalArgumentException("actor_attribute_identifier");
        return value;
    }
}
