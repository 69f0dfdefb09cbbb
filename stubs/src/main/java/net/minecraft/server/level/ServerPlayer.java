// Stand-in for Minecraft (outside code, not part of this mod): only what the mod calls.
package net.minecraft.server.level;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import java.util.function.Consumer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundOpenScreenPacket;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.util.Prediction;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** A player on the server: its connection, client information and operator level. */
public class ServerPlayer extends Player {
    public final ServerGamePacketListenerImpl connection = new ServerGamePacketListenerImpl();
    private final MinecraftServer server;
    private final ClientInformation clientInformation;
    /** The operator level; a test may lower it and give it back. */
    public PermissionSet permissions;
    private boolean disconnected;

    public ServerPlayer(MinecraftServer server, ServerLevel level, ClientInformation clientInformation, PermissionSet permissions) {
        super(level);
        this.server = server;
        this.clientInformation = clientInformation;
        this.permissions = permissions;
    }

    public ServerLevel level() { return (ServerLevel) super.level(); }

    public ClientInformation clientInformation() { return clientInformation; }

    public PermissionSet permissions() { return permissions; }

    public boolean hasDisconnected() { return disconnected; }

    public void disconnect() { disconnected = true; }

    public void sendSystemMessage(Component message) { sendSystemMessage(message, false); }

    public void sendSystemMessage(Component message, boolean overlay) { connection.send(new ClientboundSystemChatPacket(message, overlay)); }

    /** Throws the stack from the player's eyes as an item entity in its level. */
    public ItemEntity drop(ItemStack stack, boolean throwRandomly, Prediction prediction) {
        if (stack.isEmpty()) return null;
        // The throw flags are ignored, so the item gets no speed or pickup delay, unlike
        // Minecraft, which sets both.
        ItemEntity item = new ItemEntity(level(), getX(), getEyeY() - 0.3, getZ(), stack);
        level().addFreshEntity(item);
        return item;
    }

    /** Opens the menu here and tells the client to open its screen, with the extra data written for it. */
    public void openMenu(MenuProvider provider, Consumer<RegistryFriendlyByteBuf> extraData) {
        super.openMenu(provider, extraData);
        ByteBuf bytes = Unpooled.buffer();
        extraData.accept(new RegistryFriendlyByteBuf(bytes));
        connection.send(new ClientboundOpenScreenPacket(containerMenu.containerId, containerMenu.getType(), provider.getDisplayName(), ByteBufUtil.getBytes(bytes)));
    }

    public CommandSourceStack createCommandSourceStack() { return new CommandSourceStack(server, level(), this, permissions); }
}
