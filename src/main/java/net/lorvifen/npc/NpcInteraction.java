/*
 * Chooses between server-wide and per-NPC greeting settings and sends one randomly chosen greeting
 * to the clicking player as a chat line, a sound, or both.
 */
package net.lorvifen.npc;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;

/** Resolves and sends global or per-NPC click responses. */
public final class NpcInteraction {
    /**
     * Resolved settings: chat on or off, sound on or off, and the greeting rows to pick from.
     */
    public record Policy(boolean messages, boolean sounds,
                         List<NpcGreeting> rows) {
    }

    private NpcInteraction() {}

    /**
     * Server defaults apply only when the NPC inherits them and they are enabled; otherwise the
     * NPC's own settings are used.
     */
    public static Policy policy(NpcSettings local, NpcGlobalSettings global) {
        NpcInteractionDefaults shared = global.interaction;
        return local.inheritInteraction && shared.enabled
                ? new Policy(shared.messages, shared.sounds, shared.greetings)
                : new Policy(local.chatInteraction, local.interactionSound,
                        local.greetings);
    }

    /**
     * Picks a row with one random double; no row means no output. The chat line is prefixed with
     * the NPC name and rendered in white, and the sound goes only to this player at the player's
     * own position.
     */
    public static void deliver(LorvifenNpcEntity npc, ServerPlayer player) {
        Policy policy = policy(npc.settings(), NpcGlobalStore.get(
                player.level().getServer()));
        if (!policy.messages && !policy.sounds) return;
        NpcGreeting row = NpcGreeting.select(policy.rows,
                npc.getRandom().nextDouble());
        if (row == null) return;
        String message = NpcGreeting.format(row.text,
                player.getGameProfile().name());
        if (policy.messages && !message.isBlank()) {
            player.sendSystemMessage(npc.getName().copy().append(": ")
                    .append(NpcText.component(message, null, 0xFFFFFF)), false);
        }
        if (policy.sounds && row.soundEnabled && !row.sound.isBlank()) {
            player.connection.send(new ClientboundSoundPacket(
                    Holder.direct(SoundEvent.createVariableRangeEvent(
                            Identifier.tryParse(row.sound))),
                    SoundSource.NEUTRAL, player.getX(), player.getY(),
                    player.getZ(), row.volume, row.pitch,
                    player.getRandom().nextLong()));
        }
    }
}
