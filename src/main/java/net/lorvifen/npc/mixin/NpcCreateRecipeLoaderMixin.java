/*
 * Mixin aimed at Create's recipe loader task, using unmapped class names.
 */
package net.lorvifen.npc.mixin;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(targets = "com.zurrtum.create.content.processing.RecipeLoaderTask", remap = false)
public abstract class NpcCreateRecipeLoaderMixin {
}
