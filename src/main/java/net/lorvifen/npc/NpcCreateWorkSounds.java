/*
 * Plays a sound at the NPC by registry id, trying the preferred id first and then the fallback. An
 * id that does not parse or is not registered is skipped, and if neither works nothing plays.
 */
package net.lorvifen.npc;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

final class NpcCreateWorkSounds {
    static void play(
        LorvifenNpcEntity npc,
        String preferredId,
        String fallbackId,
        float volume,
        float pitch
    ) {
        Identifier id = Identifier.tryParse(preferredId);
        if (id == null || !BuiltInRegistries.SOUND_EVENT.containsKey(id)) {
            id = Identifier.tryParse(fallbackId);
        }
        if (id == null || !BuiltInRegistries.SOUND_EVENT.containsKey(id)) {
            return;
        }
        npc.playSound(BuiltInRegistries.SOUND_EVENT.getValue(id), volume, pitch);
    }

    private NpcCreateWorkSounds() {
    }
}
