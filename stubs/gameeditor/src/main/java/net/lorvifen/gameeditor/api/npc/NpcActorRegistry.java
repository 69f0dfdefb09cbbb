// Stand-in for the game editor mod (outside code, not part of this mod): only what the mod calls.
package net.lorvifen.gameeditor.api.npc;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import net.minecraft.world.entity.LivingEntity;

/** Actor access providers by id, each for one entity class. */
public final class NpcActorRegistry {
    private record Provider<T extends LivingEntity>(Class<T> type, Function<? super T, ? extends NpcActorAccess> factory) {
        Optional<NpcActorAccess> access(LivingEntity entity) {
            return type.isInstance(entity) ? Optional.of(factory.apply(type.cast(entity))) : Optional.empty();
        }
    }

    private static final Map<String, Provider<?>> PROVIDERS = new ConcurrentHashMap<>();

    public static <T extends LivingEntity> void register(String id, Class<T> type,
            Function<? super T, ? extends NpcActorAccess> factory) {
        PROVIDERS.put(id, new Provider<>(type, factory));
    }

    public static Optional<NpcActorAccess> access(String id, LivingEntity entity) {
        Provider<?> provider = PROVIDERS.get(id);
        return provider == null ? Optional.empty() : provider.access(entity);
    }
}
