// Stand-in for NeoForge (outside code, not part of this mod): only what the mod calls.
package net.neoforged.neoforge.registries;

import java.util.function.Consumer;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.neoforged.bus.api.Event;

/** Posted once for all registries here: each register call fills the game's registry of that key at once. */
public class RegisterEvent extends Event {
    @SuppressWarnings("unchecked")
    public <T> void register(ResourceKey<? extends Registry<T>> key, Consumer<RegisterHelper<T>> consumer) {
        Registry<T> registry = (Registry<T>) BuiltInRegistries.REGISTRY.getValue(key.identifier());
        // Always runs here; NeoForge runs the consumer only for the registry the event is
        // currently posted for.
        consumer.accept(registry::register);
    }

    public interface RegisterHelper<T> {
        void register(Identifier name, T value);
    }
}
