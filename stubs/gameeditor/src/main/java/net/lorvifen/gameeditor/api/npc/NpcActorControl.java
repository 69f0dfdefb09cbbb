// Stand-in for the game editor mod (outside code, not part of this mod): only what the mod calls.
package net.lorvifen.gameeditor.api.npc;

import net.minecraft.world.entity.LivingEntity;

/** Whether an editor session holds an actor's AI. */
public interface NpcActorControl {
    /** The stand-in runs no editor sessions, so no actor is held. */
    static boolean isControlled(LivingEntity entity) {
        return false;
    }
}
