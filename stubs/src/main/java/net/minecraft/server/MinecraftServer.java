// Stand-in for Minecraft (outside code, not part of this mod): only what the mod calls.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import net.minecraft.commands.Commands;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.resources.ReloadableResourceManager;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.storage.LevelResource;

/** The server: its levels, players, commands, tick count and tasks for its thread. */
public class MinecraftServer {
    private final Path worldPath;
    private final Thread thread = Thread.currentThread();
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final GameRules gameRules = new GameRules();
    private final RecipeManager recipeManager = new RecipeManager();
    private final ReloadableResourceManager resourceManager = new ReloadableResourceManager("data");
    private final ReloadableServerRegistries.Holder registries = new ReloadableServerRegistries.Holder();
    private final Commands commands = new Commands();
    private int tickCount;

    /** Made on the thread that will run it; worldPath is the save folder. */
    public MinecraftServer(Path worldPath) { this.worldPath = worldPath; }

    public void addLevel(ServerLevel level) { levels.put(level.dimension(), level); }

    public ServerLevel overworld() { return levels.get(Level.OVERWORLD); }

    public ServerLevel getLevel(ResourceKey<Level> dimension) { return levels.get(dimension); }

    public Iterable<ServerLevel> getAllLevels() { return levels.values(); }

    public PlayerList getPlayerList() { return playerList; }

    public Commands getCommands() { return commands; }

    public GameRules getGameRules() { return gameRules; }

    public RecipeManager getRecipeManager() { return recipeManager; }

    public ReloadableServerRegistries.Holder reloadableRegistries() { return registries; }

    public ReloadableResourceManager getResourceManager() { return resourceManager; }

    public Path getWorldPath(LevelResource resource) { return worldPath.resolve(resource.id()).normalize(); }

    public int getTickCount() { return tickCount; }

    public boolean isSameThread() { return Thread.currentThread() == thread; }

    /** Runs the task now on the server thread, else queues it for the next tick. */
    public void execute(Runnable task) {
        if (isSameThread()) task.run();
        else tasks.add(task);
    }

    /** One server tick: the levels tick, then the queued tasks run. */
    public void tick() {
        tickCount++;
        levels.values().forEach(ServerLevel::tick);
        // Queued tasks run right after the levels tick, including ones queued while draining;
        // Minecraft runs them while waiting between ticks.
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
    }
}
