// Stand-in for the game editor mod (outside code, not part of this mod): only what the mod calls.
package net.lorvifen.gameeditor.api;

import net.lorvifen.gameeditor.dialogue.DialogueDocument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/** Answers a player's interaction with an NPC at run time. */
public interface NpcRuntimeInteractionProvider {
    Result interact(ServerPlayer player, LivingEntity entity);

    /** Passed on, consumed (with an optional message), or consumed by opening a dialogue. */
    record Result(boolean consumed, Component message, DialogueDocument dialogue) {
        public static Result pass() {
            return new Result(false, null, null);
        }

        public static Result consume() {
            return new Result(true, null, null);
        }

        public static Result consume(Component message) {
            return new Result(true, message, null);
        }

        public static Result openDialogue(DialogueDocument dialogue) {
            return new Result(true, null, dialogue);
        }
    }
}
