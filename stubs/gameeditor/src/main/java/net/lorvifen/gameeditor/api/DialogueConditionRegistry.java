// Stand-in for the game editor mod (outside code, not part of this mod): only what the mod calls.
package net.lorvifen.gameeditor.api;

import com.google.gson.JsonObject;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

public final class DialogueConditionRegistry {
    public interface Evaluator {
        boolean test(ServerPlayer player, LivingEntity entity, JsonObject condition);
    }

    private static final Map<String, DialogueConditionType> TYPES = new ConcurrentHashMap<>();
    private static final Map<String, Evaluator> EVALUATORS = new ConcurrentHashMap<>();

    public static void register(DialogueConditionType type) {
        TYPES.put(type.id(), type);
    }

    public static void registerEvaluator(String id, Evaluator evaluator) {
        EVALUATORS.put(id, evaluator);
    }

    public static Optional<DialogueConditionType> get(String id) {
        return Optional.ofNullable(TYPES.get(id));
    }

    /** An unknown condition never holds. */
    public static boolean test(String id, ServerPlayer player, LivingEntity entity, JsonObject condition) {
        Evaluator evaluator = EVALUATORS.get(id);
        return evaluator != null && evaluator.test(player, entity, condition);
    }
}
