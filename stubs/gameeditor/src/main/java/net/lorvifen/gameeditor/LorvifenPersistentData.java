// Stand-in for the game editor mod (outside code, not part of this mod): only what the mod calls.
package net.lorvifen.gameeditor;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;

/** The editor's own data per entity, kept while the entity lives. */
public final class LorvifenPersistentData {
    private static final Map<Entity, CompoundTag> DATA = new WeakHashMap<>();

    public static CompoundTag get(Entity entity) {
        return DATA.computeIfAbsent(entity, ignored -> new CompoundTag());
    }
}
