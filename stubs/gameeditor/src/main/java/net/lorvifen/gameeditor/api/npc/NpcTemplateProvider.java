// Stand-in for the game editor mod (outside code, not part of this mod): only what the mod calls.
package net.lorvifen.gameeditor.api.npc;

import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

/** NPC templates that the editor can place. */
public interface NpcTemplateProvider {
    record Template(String id, String name, boolean exact) {}

    interface Prepared {
        LivingEntity create(ServerLevel level);
        String fingerprint();
        int estimatedBytes();
    }

    List<Template> list(MinecraftServer server) throws Exception;
    Prepared prepare(MinecraftServer server, String id) throws Exception;
}
