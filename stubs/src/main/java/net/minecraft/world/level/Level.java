// Stand-in for Minecraft (outside code, not part of this mod): only what the mod calls.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RandomSource;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.storage.EntityStorage;
import net.minecraft.world.level.entity.EntityTickList;
import net.minecraft.world.level.entity.PersistentEntitySectionManager;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.ticks.LevelTicks;
import net.neoforged.neoforge.capabilities.BlockCapability;

// A world: blocks by chunk, entities in a list, and its clocks. Nothing is generated or drawn;
// every chunk is at hand and starts as air.
public class Level implements BlockGetter {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("the_nether"));
    public static final ResourceKey<Level> END = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("the_end"));
    private static final RegistryAccess REGISTRIES = new RegistryAccess();
    protected MinecraftServer server;
    protected ResourceKey<Level> dimension = OVERWORLD;
    protected boolean clientSide;
    protected final RandomSource random = RandomSource.create();
    protected final List<Entity> entities = new ArrayList<>();
    protected final EntityTickList entityTickList = new EntityTickList(entities);
    private final PersistentEntitySectionManager<Entity> entityManager = new PersistentEntitySectionManager<>(entities, new EntityStorage());
    private final Map<Long, LevelChunk> chunks = new HashMap<>();
    private final WorldBorder worldBorder = new WorldBorder();
    private final LevelTicks<Block> blockTicks = new LevelTicks<>();
    private long gameTime, dayTime;

    public MinecraftServer getServer() { return server; }
    public ResourceKey<Level> dimension() { return dimension; }
    public boolean isClientSide() { return clientSide; }
    public RandomSource getRandom() { return random; }
    public RegistryAccess registryAccess() { return REGISTRIES; }
    public WorldBorder getWorldBorder() { return worldBorder; }
    public LevelTicks<Block> getBlockTicks() { return blockTicks; }
    public FeatureFlagSet enabledFeatures() { return FeatureFlagSet.DEFAULT; }
    // The registry under that key.
    @SuppressWarnings("unchecked")
    public <T> Registry<T> holderLookup(ResourceKey<? extends Registry<? extends T>> key) { return (Registry<T>) BuiltInRegistries.REGISTRY.getValue(key.identifier()); }
    // NeoForge's block capabilities; no provider is registered in the stand-in, so vanilla containers are reached directly.
    public <T, C> T getCapability(BlockCapability<T, C> capability, BlockPos pos, C context) { return null; }

    public long getGameTime() { return gameTime; }
    public long getDayTime() { return dayTime; }
    public void setDayTime(long time) { dayTime = time; }
    // Every level tells the time of day by the overworld's clock.
    public long getOverworldClockTime() { Level overworld = server == null ? null : server.overworld(); return overworld == null ? dayTime : overworld.getDayTime(); }
    /**
     * Both clocks always advance here. In Minecraft the day clock stands still while the
     * daylight-cycle game rule is off.
     */
    public void tickTime() { gameTime++; dayTime++; }
    // Night is the span in which a bed can be slept in.
    public boolean isBrightOutside() { long t = Math.floorMod(getOverworldClockTime(), 24000L); return t < 12542 || t >= 23460; }

    /**
     * This range is the same for every dimension here. In Minecraft it comes from the dimension
     * type, so the nether starts at 0 with a height of 256.
     */
    @Override public int getMinY() { return -64; }
    @Override public int getHeight() { return 384; }
    public boolean hasChunkAt(BlockPos pos) { return true; }
    public LevelChunk getChunk(int x, int z) { return chunks.computeIfAbsent(ChunkPos.pack(x, z), k -> new LevelChunk(this, new ChunkPos(x, z))); }
    public LevelChunk getChunkAt(BlockPos pos) { return getChunk(pos.getX() >> 4, pos.getZ() >> 4); }

    @Override public BlockState getBlockState(BlockPos pos) { return isOutsideBuildHeight(pos) ? Blocks.AIR.defaultBlockState() : getChunkAt(pos).getBlockState(pos); }
    @Override public FluidState getFluidState(BlockPos pos) { return getBlockState(pos).getFluidState(); }
    @Override public BlockEntity getBlockEntity(BlockPos pos) { return getChunkAt(pos).getBlockEntity(pos); }
    public boolean isEmptyBlock(BlockPos pos) { return getBlockState(pos).isAir(); }
    public boolean setBlock(BlockPos pos, BlockState state, int flags) { return !isOutsideBuildHeight(pos) && getChunkAt(pos).setBlockState(pos, state, flags) != null; }
    // Both leave the fluid the block held, or air.
    public boolean removeBlock(BlockPos pos, boolean moving) { return setBlock(pos, getFluidState(pos).createLegacyBlock(), 3); }
    public boolean destroyBlock(BlockPos pos, boolean drop, Entity breaker) {
        BlockState state = getBlockState(pos);
        if (state.isAir()) return false;
        // Each drop spawns at the exact block centre here. Minecraft scatters drops by a small
        // random offset and also runs the block's after-break effects, such as dropped experience.
        if (drop) for (ItemStack stack : Block.getDrops(state, this, pos, getBlockEntity(pos), breaker, ItemStack.EMPTY))
            addFreshEntity(new ItemEntity(this, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, stack));
        return removeBlock(pos, false);
    }
    /**
     * Only the world border is checked here. A Minecraft server also refuses players inside spawn
     * protection.
     */
    public boolean mayInteract(Entity entity, BlockPos pos) { return worldBorder.isWithinBounds(pos); }
    public void setBlockEntity(BlockEntity be) { getChunkAt(be.getBlockPos()).setBlockEntity(be); }
    public void removeBlockEntity(BlockPos pos) { getChunkAt(pos).removeBlockEntity(pos); }
    // The strongest redstone signal reaching a position; only redstone blocks give one here.
    public int getBestNeighborSignal(BlockPos pos) {
        for (Direction d : Direction.values()) if (getBlockState(pos.relative(d)).is(Blocks.REDSTONE_BLOCK)) return 15;
        return 0;
    }

    public boolean containsAnyLiquid(AABB box) {
        for (BlockPos p : cells(box)) if (!getFluidState(p).isEmpty()) return true;
        return false;
    }
    public boolean noCollision(Entity entity) { return noCollision(entity, entity.getBoundingBox()); }
    public boolean noCollision(Entity entity, AABB box) {
        for (BlockPos p : cells(box))
            for (AABB part : getBlockState(p).getCollisionShape(this, p, CollisionContext.of(entity)).toAabbs())
                if (part.move(p.getX(), p.getY(), p.getZ()).intersects(box)) return false;
        return getEntities(entity, box, e -> e.canBeCollidedWith(entity)).isEmpty();
    }
    // True when no entity stands in the collision shape the state would have at pos.
    public boolean isUnobstructed(BlockState state, BlockPos pos, CollisionContext context) {
        // Any entity that is not a spectator blocks here, dropped items included. Minecraft counts
        // only entities that block building, so item entities never stop a placement.
        for (AABB part : state.getCollisionShape(this, pos, context).toAabbs())
            if (!getEntities(null, part.move(pos.getX(), pos.getY(), pos.getZ()), e -> !e.isSpectator()).isEmpty()) return false;
        return true;
    }
    private static List<BlockPos> cells(AABB box) {
        List<BlockPos> out = new ArrayList<>();
        for (int x = (int) Math.floor(box.minX); x < Math.ceil(box.maxX); x++)
            for (int y = (int) Math.floor(box.minY); y < Math.ceil(box.maxY); y++)
                for (int z = (int) Math.floor(box.minZ); z < Math.ceil(box.maxZ); z++) out.add(new BlockPos(x, y, z));
        return out;
    }

    // Adds the entity unless one with its UUID is already here.
    public boolean addFreshEntity(Entity entity) { return entityManager.addNewEntity(entity); }
    public boolean areEntitiesLoaded(long chunk) { return entityManager.areEntitiesLoaded(chunk); }
    public Entity getEntity(UUID id) { return entities.stream().filter(e -> !e.isRemoved() && e.getUUID().equals(id)).findFirst().orElse(null); }
    public Entity getEntity(int id) { return entities.stream().filter(e -> !e.isRemoved() && e.getId() == id).findFirst().orElse(null); }
    public List<? extends Player> players() { return entities.stream().filter(e -> e instanceof Player && !e.isRemoved()).map(e -> (Player) e).toList(); }
    public Player getPlayerByUUID(UUID id) { return players().stream().filter(p -> p.getUUID().equals(id)).findFirst().orElse(null); }
    /**
     * Spectators are kept here. Minecraft's form without a filter leaves them out.
     */
    public List<Entity> getEntities(Entity except, AABB box) { return getEntities(except, box, e -> true); }
    public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> filter) {
        return entities.stream().filter(e -> e != except && !e.isRemoved() && e.getBoundingBox().intersects(box) && filter.test(e)).toList();
    }
    /**
     * Spectators are kept here too. Minecraft's two-argument form also leaves them out.
     */
    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) { return getEntitiesOfClass(type, box, e -> true); }
    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        getEntities(EntityTypeTest.forClass(type), box, filter, out, Integer.MAX_VALUE);
        return out;
    }
    public <T extends Entity> void getEntities(EntityTypeTest<Entity, T> test, AABB box, Predicate<? super T> filter, List<? super T> out, int limit) {
        for (Entity e : getEntities(null, box)) {
            T t = test.tryCast(e);
            if (t != null && filter.test(t)) { out.add(t); if (out.size() >= limit) return; }
        }
    }

    // Sound, particles, block events and break progress are drawn by a client; the stand-in has none.
    public void playSound(Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {}
    public void gameEvent(Entity entity, GameEvent event, BlockPos pos) {}
    public void levelEvent(int type, BlockPos pos, int data) {}
    public void destroyBlockProgress(int breakerId, BlockPos pos, int progress) {}
    /**
     * Neighbour updates do nothing here, so no block reacts to a change beside it. In Minecraft
     * each neighbour's neighborChanged runs.
     */
    public void updateNeighborsAt(BlockPos pos, Block block) {}
    public void sendBlockUpdated(BlockPos pos, BlockState old, BlockState now, int flags) {}
    public void broadcastEntityEvent(Entity entity, byte event) {}
}
