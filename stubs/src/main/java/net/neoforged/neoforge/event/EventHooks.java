// Stand-in for NeoForge (outside code, not part of this mod): only what the mod calls.
package net.neoforged.neoforge.event;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.gamerules.GameRules;

public class EventHooks {
    public static boolean canEntityGrief(ServerLevel level, Entity entity) {
        // Reads the rule only; NeoForge also fires an event that may override it.
        return level.getGameRules().get(GameRules.MOB_GRIEFING);
    }
}
