// Stand-in for Minecraft (outside code, not part of this mod): only what the mod calls.
package net.minecraft.server.level;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.SavedDataStorage;

/** A level on the server: its server, players, chunk tickets and saved data. */
public class ServerLevel extends Level {
    private final ServerChunkCache chunkSource = new ServerChunkCache(this);
    private final SavedDataStorage dataStorage;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        this.server = server;
        this.dimension = dimension;
        dataStorage = new SavedDataStorage(DimensionType.getStorageFolder(dimension, server.getWorldPath(LevelResource.ROOT)).resolve("data"));
    }

    /** One tick: the clocks advance and every entity ticks. */
    public void tick() {
        // Only the clocks and entities advance, while Minecraft's tick also runs chunks, block and
        // fluid ticks and weather.
        tickTime();
        entityTickList.forEach(Entity::tick);
    }

    public SavedDataStorage getDataStorage() { return dataStorage; }

    public ServerChunkCache getChunkSource() { return chunkSource; }

    public List<ServerPlayer> players() {
        return server.getPlayerList().getPlayers().stream().filter(p -> p.level() == this).toList();
    }

    /** The server's rules, the same for every level. */
    public GameRules getGameRules() { return server.getGameRules(); }

    public RecipeManager recipeAccess() { return server.getRecipeManager(); }

    /** Every chunk of the stand-in level is at hand, so entities tick everywhere. */
    public boolean isPositionEntityTicking(BlockPos pos) { return hasChunkAt(pos); }

    /** Particles are drawn by a client; none is sent. Returns the number of players reached. */
    public <T extends ParticleOptions> int sendParticles(T type, double x, double y, double z, int count, double dx, double dy, double dz, double speed) { return 0; }

    /** No dragon fight in the stand-in. */
    public Object getDragonFight() { return null; }
}
