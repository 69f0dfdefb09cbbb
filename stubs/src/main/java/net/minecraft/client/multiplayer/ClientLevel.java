// Stand-in for Minecraft (outside code, not part of this mod): only what the mod calls.
package net.minecraft.client.multiplayer;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.phys.AABB;

/**
 * The level as the client sees it. As the host sends the client the chunks and tracked entities of
 * the server level of its dimension, blocks are read from that level, and each of its entities other
 * than players has a client copy here, brought in step whenever the client looks entities up.
 */
public class ClientLevel extends Level {
    private static final AABB EVERYWHERE = new AABB(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY,
            Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY);
    private final Map<Entity, Entity> copies = new IdentityHashMap<>();

    public ClientLevel() { clientSide = true; }

    /**
     * Every block and block entity read goes straight to the integrated server's level of the same
     * dimension, so server changes show at once instead of arriving through chunk packets as in
     * Minecraft; singleplayerServer must be set.
     */
    private Level serverLevel() { return Minecraft.getInstance().singleplayerServer.getLevel(dimension); }
    @Override public BlockState getBlockState(BlockPos pos) { return serverLevel().getBlockState(pos); }
    @Override public BlockEntity getBlockEntity(BlockPos pos) { return serverLevel().getBlockEntity(pos); }

    @Override public Entity getEntity(UUID id) { track(); return super.getEntity(id); }
    @Override public Entity getEntity(int id) { track(); return super.getEntity(id); }
    @Override public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> filter) { track(); return super.getEntities(except, box, filter); }
    public Iterable<Entity> entitiesForRendering() { track(); return entities; }
    public FeatureFlagSet enabledFeatures() { return FeatureFlagSet.DEFAULT; }

    /** Drops the copies of entities that left the server level, copies new ones, and brings each copy in step. */
    private void track() {
        Level server = serverLevel();
        copies.entrySet().removeIf(each -> {
            boolean gone = each.getKey().isRemoved() || each.getKey().level() != server;
            if (gone) each.getValue().setRemoved(Entity.RemovalReason.DISCARDED);
            return gone;
        });
        entities.removeIf(Entity::isRemoved);
        // Players on the server level are never copied here, and each pass brings in step only
        // health, custom name, synced entity data and position, where Minecraft's client level
        // gets its entities, players included, from packets.
        for (Entity entity : server.getEntities((Entity) null, EVERYWHERE, e -> !(e instanceof Player) && e.level() == server)) {
            Entity copy = copies.computeIfAbsent(entity, this::copy);
            if (copy == null) continue;
            if (copy instanceof LivingEntity living) living.setHealth(((LivingEntity) entity).getHealth());
            copy.setCustomName(entity.hasCustomName() ? entity.getName() : null);
            copy.getEntityData().assignValues(entity.getEntityData());
            copy.snapTo(entity.getX(), entity.getY(), entity.getZ(), entity.getYRot(), entity.getXRot());
        }
    }

    /** A new entity of the same type, id and saved data (UUID included), on this level; none for a type that the client does not create. */
    private Entity copy(Entity entity) {
        Entity copy = entity.getType().create(this, EntitySpawnReason.LOAD);
        if (copy == null) return null;
        TagValueOutput saved = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, registryAccess());
        entity.saveWithoutId(saved);
        copy.load(TagValueInput.create(ProblemReporter.DISCARDING, registryAccess(), saved.buildResult()));
        copy.setId(entity.getId());
        entities.add(copy);
        return copy;
    }
}
