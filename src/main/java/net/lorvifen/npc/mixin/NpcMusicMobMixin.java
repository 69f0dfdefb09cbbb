/*
 * Routes a player's interaction with a LorvifenNpcEntity whose music is managed to the NPC's
 * musicInteract and returns its result in place of the normal mob interaction.
 */
package net.lorvifen.npc.mixin;

import net.lorvifen.npc.LorvifenNpcEntity;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * A priority of 900 sorts this mixin ahead of mixins at the default of 1000.
 */
@Mixin(value = Mob.class, priority = 900)
public abstract class NpcMusicMobMixin {
    @Inject(method = "interact", remap = false, at = @At("HEAD"),
            cancellable = true, require = 0)
    private void lorvifen$instrumentInteraction(Player player,
                                             InteractionHand hand,
                                             CallbackInfoReturnable<InteractionResult> cir) {
        // The cast to Object is needed because the mixin class is not a LorvifenNpcEntity at
        // compile time; other mobs, and NPCs whose music is not managed, interact as usual.
        if ((Object) this instanceof LorvifenNpcEntity npc
                && npc.musicManaged()) {
            cir.setReturnValue(npc.musicInteract(player, hand));
        }
    }
}
