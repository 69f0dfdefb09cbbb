// Stand-in for the host's mod loader and launcher (NeoForge and Minecraft, outside code, not part of this mod):
// loads the mod into the stand-in host, starts one server with one level and one operator player in creative
// mode whose client runs in this process, then runs lines: "/command", "tick N", "click TEXT", "type TEXT" and the
// player's input ("look", "hold", "sneak", "use", "attack", "key"), which it hands on the way the game does.
package net.neoforged.fml.loading;

import io.netty.buffer.Unpooled;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import net.minecraft.ChatFormatting;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextColor;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundOpenScreenPacket;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.network.protocol.game.ServerboundContainerClosePacket;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.ReloadableResourceManager;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadHandler;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.RegisterEvent;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;

/** The running host; start it once per JVM (the registries take each entry once) and hand it lines with run. */
public final class StandInLauncher {
    private static StandInLauncher running;
    /** How far the player reaches blocks and entities, as in creative mode. */
    private static final double REACH = 5;
    public final IEventBus modBus = BusBuilder.builder().build();
    public final Minecraft client = Minecraft.getInstance();
    public final MinecraftServer server;
    public final ServerLevel level;
    public final ServerPlayer player;
    private final RegisterMenuScreensEvent menuScreens = new RegisterMenuScreensEvent();
    private final RegisterKeyMappingsEvent keyMappings = new RegisterKeyMappingsEvent();
    private final StringBuilder out = new StringBuilder();
    private boolean inCommand;
    private Screen shown;
    private int shownMessages;

    /** Starts the host with its config and world folders in the folder, or in a temporary one when it is null. */
    public static synchronized StandInLauncher start(Path folder) throws Exception {
        if (running == null) running = new StandInLauncher(folder != null ? folder : Files.createTempDirectory("lorvifen_npc"));
        return running;
    }

    /** Reads lines from standard input until its end, then stops the server. */
    public static void main(String[] args) throws Exception {
        StandInLauncher host = start(args.length > 0 ? Path.of(args[0]) : null);
        System.out.print(host.take());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) System.out.print(host.run(line));
        host.stop();
        System.out.print(host.take());
        System.out.flush();
    }

    private StandInLauncher(Path folder) throws Exception {
        FMLPaths.root = folder;
        client.gameDirectory = folder.toFile();
        client.resourceManager = new ReloadableResourceManager("assets");
        print("folder: " + folder.toAbsolutePath());
        loadMod();
        modBus.post(new RegisterEvent());
        AttributeSupplier.DEFAULTS.putAll(modBus.post(new EntityAttributeCreationEvent()).attributes);
        modBus.post(new RegisterPayloadHandlersEvent());
        // Payloads reach the client's handlers here, so each is printed on its way.
        PayloadRegistrar.TO_CLIENT.replaceAll((type, handler) -> (payload, context) -> {
            print("payload to client: " + shortText(payload));
            ((IPayloadHandler<Object>) handler).handle(payload, context);
            showScreen();
        });
        modBus.post(new FMLCommonSetupEvent());
        modBus.post(new FMLClientSetupEvent());
        modBus.post(keyMappings);
        modBus.post(menuScreens);
        var renderers = modBus.post(new EntityRenderersEvent.RegisterRenderers()).renderers;
        var dispatcher = client.getEntityRenderDispatcher();
        var context = new EntityRendererProvider.Context(dispatcher, client.getItemRenderer(), client.getBlockRenderer(),
                dispatcher.getItemInHandRenderer(), client.getResourceManager(), client.getEntityModels(), client.font);
        renderers.forEach((type, provider) -> dispatcher.renderers.put(type, provider.create(context)));
        ((ReloadableResourceManager) client.resourceManager).reload();

        server = new MinecraftServer(folder.resolve("world"));
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher()));
        NeoForge.EVENT_BUS.post(new ServerAboutToStartEvent(server));
        level = new ServerLevel(server, Level.OVERWORLD);
        server.addLevel(level);
        // Unlike a generated world, the only terrain placed is this 32 by 32 stone floor at y -1
        // under the spawn.
        for (int x = -16; x < 16; x++)
            for (int z = -16; z < 16; z++) level.setBlock(new BlockPos(x, -1, z), Blocks.STONE.defaultBlockState(), 3);
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));

        player = new ServerPlayer(server, level, ClientInformation.createDefault(), new PermissionSet(4));
        player.creative = true;
        player.snapTo(0.5, 0, 0.5, 0, 0);
        server.getPlayerList().getPlayers().add(player);
        level.addFreshEntity(player);
        client.singleplayerServer = server;
        client.level = new ClientLevel();
        client.connection = new ClientPacketListener();
        client.player = new LocalPlayer(client.level);
        client.player.setUUID(player.getUUID());
        client.player.connection = client.connection;
        client.player.creative = true;
        client.player.snapTo(0.5, 0, 0.5, 0, 0);
        client.level.addFreshEntity(client.player);
        // The client's ClientPlayerNetworkEvent.LoggingIn is not posted, though a real login posts
        // it alongside this.
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        deliver();
    }

    /** Creates the @Mod class with the mod bus, then registers the client's @EventBusSubscriber classes, found in the mod's files. */
    private void loadMod() throws Exception {
        ClassLoader loader = StandInLauncher.class.getClassLoader();
        URI modsToml = loader.getResource("META-INF/neoforge.mods.toml").toURI();
        if (modsToml.getScheme().equals("jar")) FileSystems.newFileSystem(modsToml, Map.of());
        List<Class<?>> subscribers = new ArrayList<>();
        try (Stream<Path> files = Files.walk(Path.of(modsToml).getParent().getParent())) {
            for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
                ClassNode node = new ClassNode();
                new ClassReader(Files.readAllBytes(file)).accept(node, ClassReader.SKIP_CODE);
                for (AnnotationNode annotation : node.visibleAnnotations == null ? List.<AnnotationNode>of() : node.visibleAnnotations) {
                    Class<?> type = annotation.desc.equals(Type.getDescriptor(Mod.class)) || annotation.desc.equals(Type.getDescriptor(EventBusSubscriber.class))
                            ? Class.forName(node.name.replace('/', '.'), true, loader) : null;
                    // Only a constructor taking the bus alone is used; NeoForge also accepts ones
                    // taking the mod container or dist.
                    if (type != null && type.isAnnotationPresent(Mod.class)) type.getConstructor(IEventBus.class).newInstance(modBus);
                    else if (type != null) subscribers.add(type);
                }
            }
        }
        // Every event the subscribers take is one the mod bus carries.
        for (Class<?> type : subscribers)
            if (Arrays.asList(type.getAnnotation(EventBusSubscriber.class).value()).contains(Dist.CLIENT)) modBus.register(type);
    }

    /** Runs one line and returns what it printed. */
    public String run(String line) {
        print("> " + line);
        // What the server says to the player while a command runs is that command's feedback.
        inCommand = line.startsWith("/");
        if (inCommand) {
            server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), line);
        } else if (line.startsWith("tick ")) {
            for (int i = Integer.parseInt(line.substring(5).trim()); i > 0; i--) tick();
        } else if (line.startsWith("click ")) {
            Screen screen = client.gui.screen();
            AbstractWidget widget = screen == null ? null : screen.children().stream()
                    .filter(child -> child instanceof AbstractWidget w && w.active && w.visible && w.getMessage().getString().equals(line.substring(6)))
                    .map(AbstractWidget.class::cast).findFirst().orElse(null);
            // A button is pressed; another widget, such as a text field, takes the focus.
            if (widget == null) print("error: no button " + line.substring(6));
            else if (widget instanceof Button button) button.onPress();
            else screen.setFocused(widget);
        } else if (line.startsWith("type ")) {
            Screen screen = client.gui.screen();
            // Each code point is sent as one character; no key presses accompany them as typing on
            // a keyboard would.
            if (screen == null || !(screen.getFocused() instanceof EditBox)) print("error: no focused text field");
            else line.substring(5).codePoints().forEach(c -> screen.charTyped(new CharacterEvent(c)));
        } else if (line.equals("look") || line.startsWith("look ")) {
            look(line.substring(4).trim());
        } else if (line.startsWith("hold ")) {
            Identifier id = Identifier.tryParse(line.substring(5).trim());
            Item item = id == null ? null : BuiltInRegistries.ITEM.getOptional(id).orElse(null);
            if (item == null) print("error: no item " + line.substring(5).trim());
            else for (Player each : List.of(player, client.player)) each.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(item));
        } else if (line.equals("sneak on") || line.equals("sneak off")) {
            for (Player each : List.of(player, client.player)) each.setShiftKeyDown(line.endsWith("on"));
        } else if ((line.equals("use") || line.equals("attack")) && client.gui.screen() != null) {
            // With a screen open the mouse buttons go to the screen, not to the game.
            print("error: a screen is open; click TEXT presses its buttons");
        } else if (line.equals("use") || line.equals("attack")) {
            // The client acts first, then the server with its own player, level and entity, as the client's packet arrives.
            pick();
            if (!NeoForge.EVENT_BUS.post(new InputEvent.InteractionKeyMappingTriggered(line.equals("attack"))).isCanceled()) {
                HitResult hit = client.hitResult;
                Entity seen = hit instanceof EntityHitResult entityHit ? entityHit.getEntity() : null;
                Entity target = seen == null ? null : level.getEntity(seen.getId());
                if (line.equals("attack")) {
                    // Unlike the game, a hit is a flat 1 damage, with no AttackEntityEvent, held
                    // item's damage, cooldown, knockback or critical.
                    if (target != null) target.hurtServer(level, player.damageSources().playerAttack(player), 1F);
                } else {
                    use(client.player, client.level, seen, hit);
                    use(player, level, target, hit);
                }
            }
        } else if (line.matches("key \\d+( \\d+)?")) {
            String[] parts = line.split(" ");
            KeyEvent key = new KeyEvent(Integer.parseInt(parts[1]), 0, parts.length > 2 ? Integer.parseInt(parts[2]) : 0);
            Screen screen = client.gui.screen();
            pick();
            // An open screen takes the key first; a key it leaves goes to the game.
            if (screen == null || !screen.keyPressed(key)) {
                // Each key arrives as a press (GLFW's 1) only; no release or repeat follows, as a
                // real keyboard would send.
                NeoForge.EVENT_BUS.post(new InputEvent.Key(key, 1));
                // A mapping bound to the key is down until the next client tick has run.
                for (KeyMapping mapping : keyMappings.mappings) if (mapping.matches(key)) mapping.setDown(true);
                // Escape with no screen open opens the game's pause menu.
                if (screen == null && key.key() == 41) client.gui.setScreen(new PauseScreen());
            }
        } else if (!line.isBlank()) {
            print("error: unknown line; use /command, tick N, click TEXT, type TEXT, look [ID | X Y Z], hold ITEM, sneak on|off, use, attack or key CODE [MODIFIERS]");
        }
        deliver();
        inCommand = false;
        return take();
    }

    /** One server tick, then one client tick. */
    public void tick() {
        server.tick();
        // Only Post tick events are posted, on both sides; NeoForge also posts a Pre event before
        // each tick.
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(server));
        deliver();
        client.runTasks();
        pick();
        if (client.gui.screen() != null) client.gui.screen().tick();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        KeyMapping.releaseAll();
        deliver();
    }

    /** Turns the player, on the server and the client, to an entity by id, a block by "X Y Z" or up at the sky. */
    private void look(String target) {
        String[] parts = target.split(" ");
        Vec3 eye = client.player.getEyePosition(), point;
        if (target.isEmpty()) point = eye.add(0, 1, 0);
        else if (parts.length == 3 && target.matches("-?\\d+ -?\\d+ -?\\d+"))
            point = Vec3.atCenterOf(new BlockPos(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2])));
        else {
            Entity entity = target.matches("\\d+") ? client.level.getEntity(Integer.parseInt(target)) : null;
            if (entity == null) { print("error: no entity " + target); return; }
            point = entity.getBoundingBox().getCenter();
        }
        Vec3 to = point.subtract(eye);
        float yRot = (float) Math.toDegrees(Math.atan2(-to.x, to.z)), xRot = (float) -Math.toDegrees(Math.atan2(to.y, Math.sqrt(to.x * to.x + to.z * to.z)));
        for (Player each : List.of(player, client.player)) { each.setYRot(yRot); each.setXRot(xRot); each.setYHeadRot(yRot); }
        pick();
    }

    /** Sets the crosshair where the client's player looks, as the game does each frame. */
    private void pick() {
        Vec3 eye = client.player.getEyePosition();
        // The crosshair: the first block within reach, unless an entity's box lies nearer along the look.
        HitResult hit = client.player.pick(REACH, 0, false);
        Vec3 end = eye.add(client.player.getLookAngle().scale(REACH));
        double nearest = hit.getType() == HitResult.Type.MISS ? REACH * REACH : eye.distanceToSqr(hit.getLocation());
        for (Entity each : client.level.getEntities(client.player, new AABB(eye, end).inflate(1), e -> !e.isSpectator())) {
            Vec3 at = each.getBoundingBox().contains(eye) ? eye : each.getBoundingBox().clip(eye, end).orElse(null);
            if (at != null && eye.distanceToSqr(at) <= nearest) { nearest = eye.distanceToSqr(at); hit = new EntityHitResult(each, at); }
        }
        client.hitResult = hit;
    }

    /** A right-click on what the crosshair rests on, by one side's player: the entity, the block or, on nothing, the held item. */
    private static void use(Player player, Level level, Entity target, HitResult hit) {
        ItemStack stack = player.getItemInHand(InteractionHand.MAIN_HAND);
        if (target != null) {
            // Unlike the game, interactAt is not tried first, and when the entity doesn't take the
            // click the held item isn't used in its place.
            if (!NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(player, InteractionHand.MAIN_HAND, target)).isCanceled())
                target.interact(player, InteractionHand.MAIN_HAND);
        } else if (hit instanceof BlockHitResult blockHit && hit.getType() == HitResult.Type.BLOCK) {
            // Unlike the game, the block's own use handling is skipped: the held item's useOn runs
            // straight away, with no fallback to using the item in the air.
            if (!NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(player, InteractionHand.MAIN_HAND, blockHit)).isCanceled())
                stack.getItem().useOn(new UseOnContext(level, player, InteractionHand.MAIN_HAND, stack, blockHit));
        } else {
            stack.getItem().use(level, player, InteractionHand.MAIN_HAND);
        }
    }

    /** The client logs out, the server stops and saves. */
    public void stop() {
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
        server.getPlayerList().getPlayers().remove(player);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(server));
        // Only each level's saved data is written here; unlike a real server stop, no chunks or
        // player data are saved.
        for (ServerLevel each : server.getAllLevels()) each.getDataStorage().saveAndJoin();
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(server));
        print("stopped");
    }

    /** What was printed since the last call. */
    public String take() {
        String text = out.toString();
        out.setLength(0);
        return text;
    }

    /** Hands the packets and payloads each side sent to the other, one at a time, until neither side sends more. */
    @SuppressWarnings("unchecked")
    private void deliver() {
        // Unlike the game's network, everything is handed over at once inside this call, so
        // replies to replies arrive before it returns rather than on later ticks.
        while (!player.connection.sent.isEmpty() || !client.connection.sent.isEmpty()
                || !PacketDistributor.WAITING.isEmpty() || !ClientPacketDistributor.WAITING.isEmpty()) {
            for (Packet<?> packet; !player.connection.sent.isEmpty(); ) {
                packet = player.connection.sent.remove(0);
                if (packet instanceof ClientboundSystemChatPacket chat) {
                    if (chat.overlay()) client.player.sendOverlayMessage(chat.content());
                    else client.player.sendSystemMessage(chat.content());
                } else if (packet instanceof ClientboundOpenScreenPacket open) {
                    AbstractContainerMenu menu = open.type().create(open.containerId(), client.player.getInventory(),
                            new RegistryFriendlyByteBuf(Unpooled.wrappedBuffer(open.extraData())));
                    client.player.containerMenu = menu;
                    var screens = (MenuScreens.ScreenConstructor<AbstractContainerMenu, Screen>) menuScreens.screens.get(open.type());
                    client.gui.setScreen(screens.create(menu, client.player.getInventory(), open.title()));
                } else {
                    // Any other packet is only printed, not applied to the client as the game
                    // would.
                    print("packet to client: " + packet.getClass().getSimpleName());
                }
            }
            for (Packet<?> packet; !client.connection.sent.isEmpty(); ) {
                packet = client.connection.sent.remove(0);
                // Only a container close is acted on; every other packet from the client is
                // dropped, where the game's server would handle it.
                if (packet instanceof ServerboundContainerClosePacket) player.closeContainer();
            }
            for (Runnable payload; (payload = PacketDistributor.WAITING.poll()) != null; ) payload.run();
            for (Runnable payload; (payload = ClientPacketDistributor.WAITING.poll()) != null; ) payload.run();
        }
        showMessages();
        showScreen();
    }

    private void showScreen() {
        Screen screen = client.gui.screen();
        if (screen == shown) return;
        shown = screen;
        print("screen: " + (screen == null ? "none" : screen.getClass().getName().substring(screen.getClass().getPackageName().length() + 1)));
    }

    private static String shortText(Object value) {
        String text = String.valueOf(value).replaceAll("\\s+", " ");
        return text.length() > 200 ? text.substring(0, 200) + "..." : text;
    }

    /** What the client has shown the player since the last line, from the server or of its own. */
    private void showMessages() {
        List<Component> messages = client.player == null ? List.of() : client.player.messages;
        for (shownMessages = Math.min(shownMessages, messages.size()); shownMessages < messages.size(); ) {
            Component message = messages.get(shownMessages++);
            boolean red = TextColor.fromLegacyFormat(ChatFormatting.RED).equals(message.getStyle().color());
            out.append(!inCommand ? "chat: " : red ? "error: " : "feedback: ").append(message.getString()).append('\n');
        }
    }

    private void print(String line) {
        showMessages();
        out.append(line).append('\n');
    }
}
