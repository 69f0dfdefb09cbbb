// Stand-in for Minecraft (outside code, not part of this mod): only what the mod calls.
package net.minecraft.world.entity.player;

import java.util.function.Consumer;
import com.mojang.authlib.GameProfile;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

// A player with an inventory and the menu it has open; permissions and game mode come from the host.
public abstract class Player extends LivingEntity {
    private static final EntityType<Player> TYPE = EntityType.Builder.<Player>of((type, level) -> null, MobCategory.MISC).sized(0.6F, 1.8F)
        .build(ResourceKey.create(Registries.ENTITY_TYPE, Identifier.withDefaultNamespace("player")));
    private final Inventory inventory = new Inventory(this);
    public final InventoryMenu inventoryMenu = new InventoryMenu(inventory);
    public AbstractContainerMenu containerMenu = inventoryMenu;
    private int menuId;

    protected Player(Level level) { super(TYPE, level); }

    public Inventory getInventory() { return inventory; }
    /**
     * Always named "Player" with the entity's UUID; Minecraft keeps the profile the player logged
     * in with.
     */
    public GameProfile getGameProfile() { return new GameProfile(getUUID(), "Player"); }
    @Override public Component getName() { return Component.literal(getGameProfile().name()); }
    /**
     * Fixed at level 0, unlike Minecraft, which reads the server's operator level.
     */
    public PermissionSet permissions() { return new PermissionSet(0); }
    public boolean creative;
    public boolean isCreative() { return creative; }
    public void sendSystemMessage(Component message) {}
    public HitResult pick(double distance, float partial, boolean fluids) {
        Vec3 eye = getEyePosition(partial);
        return level().clip(new ClipContext(eye, eye.add(getLookAngle().scale(distance)), ClipContext.Block.OUTLINE, fluids ? ClipContext.Fluid.ANY : ClipContext.Fluid.NONE, this));
    }
    /**
     * Ids count up without limit here; Minecraft's server player cycles them from 1 to 100.
     */
    public void openMenu(MenuProvider provider, Consumer<RegistryFriendlyByteBuf> extraData) { containerMenu = provider.createMenu(++menuId, inventory, this); }
    public void closeContainer() { containerMenu.removed(this); containerMenu = inventoryMenu; }
}
