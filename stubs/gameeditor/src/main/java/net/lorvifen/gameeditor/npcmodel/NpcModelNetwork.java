// Stand-in for the game editor mod (outside code, not part of this mod): only what the mod calls.
package net.lorvifen.gameeditor.npcmodel;

import net.minecraft.world.entity.Entity;

/** The editor's model sync: the stand-in has no editor network, so nothing is sent. */
public final class NpcModelNetwork {
    public static void sync(Entity entity) {
    }
}
