/*
 * Declares a mixin on the train carriage classes under two Create package names. @Pseudo lets the
 * targets be absent at runtime, and remap=false keeps these class names unmapped.
 */
package net.lorvifen.npc.mixin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;

@Pseudo
@Mixin(
        targets = {
                "com.simibubi.create.content.trains.entity.Carriage$DimensionalCarriageEntity",
                "com.zurrtum.create.content.trains.entity.Carriage$DimensionalCarriageEntity",
                "com.simibubi.create.content.trains.entity.Carriage",
                "com.zurrtum.create.content.trains.entity.Carriage"
        },
        remap = false
)
public abstract class NpcCreatePassengerReceiptMixin {
}
