// Stand-in for Minecraft (outside code, not part of this mod): only what the mod calls.
package net.minecraft.network.syncher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.world.entity.Entity;

/** An entity's synched values by accessor; a change is reported to the entity. */
public class SynchedEntityData {
    private static final AtomicInteger NEXT_ID = new AtomicInteger();
    private final Entity entity;
    private final Map<EntityDataAccessor<?>, Object> values;

    private SynchedEntityData(Entity entity, Map<EntityDataAccessor<?>, Object> values) {
        this.entity = entity;
        this.values = values;
    }

    public static <T> EntityDataAccessor<T> defineId(Class<? extends Entity> owner, EntityDataSerializer<T> serializer) {
        // Ids come from one counter shared by all classes, while Minecraft counts them per entity
        // class on top of its parent's ids.
        return new EntityDataAccessor<>(NEXT_ID.getAndIncrement(), serializer);
    }

    @SuppressWarnings("unchecked")
    public <T> T get(EntityDataAccessor<T> key) {
        if (!values.containsKey(key)) throw new IllegalArgumentException("Data value id not found: " + key.id());
        return (T) values.get(key);
    }

    public <T> void set(EntityDataAccessor<T> key, T value) {
        if (!Objects.equals(get(key), value)) {
            values.put(key, value);
            entity.onSyncedDataUpdated(key);
        }
    }

    /** Takes the other's values, as a client takes an entity's data from the server, and reports the changed ones. */
    @SuppressWarnings("unchecked")
    public void assignValues(SynchedEntityData from) {
        List<DataValue<?>> updates = new ArrayList<>();
        from.values.forEach((key, value) -> {
            // Only changed values are reported here, and the list only when non-empty; Minecraft's
            // assignValues takes a list of DataValue and reports every entry.
            if (Objects.equals(values.put(key, value), value)) return;
            entity.onSyncedDataUpdated(key);
            updates.add(new DataValue<>(key.id(), (EntityDataSerializer<Object>) key.serializer(), value));
        });
        if (!updates.isEmpty()) entity.onSyncedDataUpdated(updates);
    }

    public record DataValue<T>(int id, EntityDataSerializer<T> serializer, T value) {
    }

    public static class Builder {
        private final Entity entity;
        private final Map<EntityDataAccessor<?>, Object> values = new HashMap<>();

        public Builder(Entity entity) { this.entity = entity; }

        public <T> Builder define(EntityDataAccessor<T> key, T value) {
            values.put(key, value);
            return this;
        }

        public SynchedEntityData build() { return new SynchedEntityData(entity, values); }
    }
}
