/*
 * Lets LorvifenKeyCategoryOrder override how key mappings sort by category. The ids of both
 * categories are passed to it as strings. A non-null result becomes compareTo's answer, and null
 * leaves the original comparison to run.
 */
package net.lorvifen.npc.mixin;

import net.lorvifen.npc.LorvifenKeyCategoryOrder;
import net.minecraft.client.KeyMapping;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = KeyMapping.class, remap = false)
public abstract class LorvifenKeyCategoryMixin {
    @Inject(method = "compareTo(Lnet/minecraft/client/KeyMapping;)I", at = @At("HEAD"),
        cancellable = true)
    private void lorvifen$sortCategories(KeyMapping other,
                                      CallbackInfoReturnable<Integer> callback) {
        KeyMapping self = (KeyMapping) (Object) this;
        Integer result = LorvifenKeyCategoryOrder.compare(self.getCategory().id().toString(),
            other.getCategory().id().toString());
        if (result != null) {
            callback.setReturnValue(result);
        }
    }
}
