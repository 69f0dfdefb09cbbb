// Stand-in for Minecraft (outside code, not part of this mod): only what the mod calls.
package net.minecraft.client;

import java.io.File;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import com.mojang.blaze3d.platform.Window;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.phys.HitResult;

/**
 * The game client: one instance whose fields (player, level, connection, the open screen in gui)
 * the host sets; it renders nothing.
 */
public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();
    public final Font font = new Font();
    public final Gui gui = new Gui();
    public final Options options = new Options();
    public LocalPlayer player;
    public ClientLevel level;
    public HitResult hitResult;
    public File gameDirectory = new File(".");
    public ClientPacketListener connection;
    public MinecraftServer singleplayerServer;
    public ResourceManager resourceManager;
    private final Window window = new Window();
    private final TextureManager textureManager = new TextureManager();
    private final SoundManager soundManager = new SoundManager();
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
    private final DeltaTracker deltaTracker = new DeltaTracker();
    private final GameNarrator narrator = new GameNarrator();
    private final Thread thread = Thread.currentThread();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    public static Minecraft getInstance() { return INSTANCE; }
    public ClientPacketListener getConnection() { return connection; }
    public boolean hasSingleplayerServer() { return singleplayerServer != null; }
    /**
     * Null until the host sets the field; the game always has a resource manager.
     */
    public ResourceManager getResourceManager() { return resourceManager; }
    public Window getWindow() { return window; }
    public TextureManager getTextureManager() { return textureManager; }
    public SoundManager getSoundManager() { return soundManager; }
    public EntityRenderDispatcher getEntityRenderDispatcher() { return entityRenderDispatcher; }
    public DeltaTracker getDeltaTracker() { return deltaTracker; }
    public GameNarrator getNarrator() { return narrator; }
    /**
     * These three build a new object on every call, while the game returns the one it keeps, so
     * two calls never give the same object here.
     */
    public EntityModelSet getEntityModels() { return new EntityModelSet(); }
    public BlockRenderDispatcher getBlockRenderer() { return new BlockRenderDispatcher(); }
    public ItemRenderer getItemRenderer() { return new ItemRenderer(); }
    /** On the client thread the task runs at once; from another thread it waits for runTasks. */
    public void execute(Runnable task) {
        if (Thread.currentThread() == thread) task.run();
        else tasks.add(task);
    }

    /** Runs the tasks other threads handed over; the host calls it each client tick. */
    public void runTasks() {
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
    }
}
