// Stand-in for Minecraft (outside code, not part of this mod): only what the mod calls.
package net.minecraft.world;

import net.minecraft.world.item.ItemStack;

public interface InteractionResult {
    Success SUCCESS = new Success(null);
    Success CONSUME = new Success(null);
    InteractionResult FAIL = new InteractionResult() {};
    InteractionResult PASS = new InteractionResult() {};

    default boolean consumesAction() { return this instanceof Success; }

    // heldItemTransformedTo is the stack that replaces the used one, or null when it stays.
    record Success(ItemStack heldItemTransformedTo) implements InteractionResult {
        /**
         * Equality is by identity, so SUCCESS and CONSUME stay distinct even though both hold
         * null, and a new Success(null) equals neither. In Minecraft, Success is compared by its
         * fields.
         */
        @Override public boolean equals(Object o) { return this == o; }
        @Override public int hashCode() { return System.identityHashCode(this); }
    }
}
