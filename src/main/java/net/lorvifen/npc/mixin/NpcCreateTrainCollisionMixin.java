/*
 * Declares a mixin on Create's contraption collider under two package names. @Pseudo tolerates
 * either class being absent, and remap=false keeps the names unmapped.
 */
package net.lorvifen.npc.mixin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;

@Pseudo
@Mixin(
        targets = {
                "com.simibubi.create.content.contraptions.ContraptionCollider",
                "com.zurrtum.create.content.contraptions.ContraptionCollider"
        },
        remap = false
)
public abstract class NpcCreateTrainCollisionMixin {
}
