/*
 * Widens the Curios default slot map returned for the NPC entity type so that the NPC gets the
 * default player slots as well. It runs after the original lookup returns. It leaves every other
 * entity type's result unchanged.
 */
package net.lorvifen.npc.mixin;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.lorvifen.npc.LorvifenNpc;
import net.minecraft.world.entity.EntityType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import top.theillusivec4.curios.api.CuriosSlotTypes;
import top.theillusivec4.curios.api.type.ISlotType;

@Pseudo
@Mixin(targets = "top.theillusivec4.curios.api.CuriosSlotTypes", remap = false, priority = 900)
public abstract class NpcCuriosSlotsMixin {
    @Inject(
            method = "getDefaultEntitySlotTypes(Lnet/minecraft/world/entity/EntityType;Z)Ljava/util/Map;",
            at = @At("RETURN"),
            cancellable = true,
            remap = false
    )
    private static void dnpc$playerSlotTypes(
            EntityType<?> type,
            boolean client,
            CallbackInfoReturnable<Map<String, ISlotType>> result
    ) {
        // Only the NPC type is rewritten, so other entities keep the map Curios computed.
        if (type != LorvifenNpc.NPC) return;
        // Player slots go in first, so for a duplicate key putAll keeps that key's place in the
        // order but takes the entity's own slot type. For example, a player map of {ring, belt}
        // and an entity map of {ring'} give {ring', belt}.
        LinkedHashMap<String, ISlotType> slots =
                new LinkedHashMap<>(CuriosSlotTypes.getDefaultPlayerSlotTypes(client));
        slots.putAll(result.getReturnValue());
        // The merged map replaces the return value and is wrapped read-only.
        result.setReturnValue(Collections.unmodifiableMap(slots));
    }
}
