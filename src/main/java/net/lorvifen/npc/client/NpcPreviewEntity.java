/*
 * Gives entities built for UI previews ids counting down from −1. `create` builds the NPC entity
 * type and passes it through `assign`. A null entity is returned unchanged and uses up no id.
 */
package net.lorvifen.npc.client;

import java.util.concurrent.atomic.AtomicInteger;

import net.lorvifen.npc.LorvifenNpc;
import net.lorvifen.npc.LorvifenNpcEntity;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.level.Level;

/** UI-only entities get negative IDs, distinct from world entity IDs. */
public final class NpcPreviewEntity {
    /**
     * getAndDecrement hands out −1, −2, −3 and so on atomically, so concurrent callers never
     * receive the same id.
     */
    private static final AtomicInteger NEXT_ID = new AtomicInteger(-1);

    public static <T extends Entity> T assign(T entity) {
        if (entity != null) {
            entity.setId(NEXT_ID.getAndDecrement());
        }
        return entity;
    }

    public static LorvifenNpcEntity create(Level level) {
        return assign(LorvifenNpc.NPC.create(level, EntitySpawnReason.LOAD));
    }

    private NpcPreviewEntity() {}
}
