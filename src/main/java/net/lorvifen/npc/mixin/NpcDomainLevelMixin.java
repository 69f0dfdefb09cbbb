/*
 * Wraps each ServerLevel tick in an NPC domain scope. At the head, the level and its emptyTime
 * counter are handed to NpcDomainTickScope.enter, and its result replaces the counter for the rest
 * of the tick. At each return, leave closes the scope. In between, the per-entity tick loop is
 * offered to NpcDomainTickScope.entities before vanilla iteration runs.
 */
package net.lorvifen.npc.mixin;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import net.lorvifen.npc.NpcDomainTickScope;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.entity.EntityTickList;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Group;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerLevel.class)
public abstract class NpcDomainLevelMixin {
    /**
     * This is the level's own empty-ticks counter. It is shadowed so that the value from enter is
     * written back onto the level before the tick body reads it.
     */
    @Shadow private int emptyTime;
    /**
     * Both the named and the SRG method names are listed, so the hooks attach under either
     * mapping.
     */
    @Inject(method = {"tick", "m_8793_"}, at = @At("HEAD"), remap = false)
    private void dnpc$beginDomain(BooleanSupplier hasTimeLeft, CallbackInfo callback) {
        emptyTime = NpcDomainTickScope.enter((ServerLevel) (Object) this, emptyTime);
    }
    /**
     * This runs at every return point of tick, pairing each enter with a leave for the same level.
     */
    @Inject(method = {"tick", "m_8793_"}, at = @At("RETURN"), remap = false)
    private void dnpc$endDomain(BooleanSupplier hasTimeLeft, CallbackInfo callback) {
        NpcDomainTickScope.leave((ServerLevel) (Object) this);
    }
    // Exactly one of the two redirects below applies, depending on the runtime mappings.
    @Group(name = "dnpc_domain_entities", min = 1, max = 1)
    @Redirect(method = {"tick", "m_8793_"}, at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/entity/EntityTickList;forEach(Ljava/util/function/Consumer;)V", remap = false), remap = false, require = 0)
    private void dnpc$namedEntities(EntityTickList entities, Consumer<Entity> tick) { if (!NpcDomainTickScope.entities(entities, tick)) entities.forEach(tick); }
    /**
     * If entities returns false, the original forEach runs with the same consumer, so entity
     * ticking falls back to vanilla. This holds whichever of the two redirects was applied.
     */
    @Group(name = "dnpc_domain_entities", min = 1, max = 1)
    @Redirect(method = {"tick", "m_8793_"}, at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/entity/EntityTickList;m_156910_(Ljava/util/function/Consumer;)V", remap = false), remap = false, require = 0)
    private void dnpc$srgEntities(EntityTickList entities, Consumer<Entity> tick) { if (!NpcDomainTickScope.entities(entities, tick)) entities.forEach(tick); }
}
