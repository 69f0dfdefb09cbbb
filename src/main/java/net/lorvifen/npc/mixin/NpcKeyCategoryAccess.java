/*
 * Exposes KeyMapping's static CATEGORY_SORT_ORDER map. Mixin replaces the accessor body, so the
 * AssertionError is thrown only if the mixin is not applied.
 */
package net.lorvifen.npc.mixin;

import java.util.Map;

import net.minecraft.client.KeyMapping;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(KeyMapping.class)
public interface NpcKeyCategoryAccess {
    @Accessor("CATEGORY_SORT_ORDER")
    static Map<String, Integer> lorvifen$orders() { throw new AssertionError(); }
}
