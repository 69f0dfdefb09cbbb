// Stand-in for Minecraft (outside code, not part of this mod): only what the mod calls.
package net.minecraft.core.registries;

import java.lang.invoke.MethodHandles;
import java.util.List;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.TicketType;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;

// The game's registries, each also kept in REGISTRY under its key's id.
public class BuiltInRegistries {
    public static final Registry<Registry<?>> REGISTRY = new Registry<>(ResourceKey.createRegistryKey(net.minecraft.resources.Identifier.withDefaultNamespace("root")));
    public static final Registry<Item> ITEM = registry(Registries.ITEM, "air");
    public static final Registry<Block> BLOCK = registry(Registries.BLOCK, "air");
    /**
     * This registry is given no default id here, unlike the game, whose fluid registry defaults to
     * "empty".
     */
    public static final Registry<Fluid> FLUID = registry(Registries.FLUID);
    /**
     * This registry is given no default id here, unlike the game, whose entity type registry
     * defaults to "pig".
     */
    public static final Registry<EntityType<?>> ENTITY_TYPE = registry(Registries.ENTITY_TYPE);
    public static final Registry<BlockEntityType<?>> BLOCK_ENTITY_TYPE = registry(Registries.BLOCK_ENTITY_TYPE);
    public static final Registry<RecipeType<?>> RECIPE_TYPE = registry(Registries.RECIPE_TYPE);
    public static final Registry<SoundEvent> SOUND_EVENT = registry(Registries.SOUND_EVENT);
    public static final Registry<MenuType<?>> MENU = registry(Registries.MENU);
    public static final Registry<TicketType> TICKET_TYPE = registry(Registries.TICKET_TYPE);
    public static final Registry<CreativeModeTab> CREATIVE_MODE_TAB = registry(Registries.CREATIVE_MODE_TAB);

    // Fills the registries with the game's own entries, as the game's bootstrap does.
    static {
        try {
            for (Class<?> c : List.of(Blocks.class, Fluids.class, BlockEntityType.class, Items.class)) MethodHandles.lookup().ensureInitialized(c);
        } catch (IllegalAccessException e) { throw new ExceptionInInitializerError(e); }
    }

    private static <T> Registry<T> registry(ResourceKey<Registry<T>> key) { return registry(key, null); }

    // The item and block registries answer air for an id they don't hold.
    private static <T> Registry<T> registry(ResourceKey<Registry<T>> key, String defaultId) {
        return REGISTRY.register(key.identifier(), new Registry<>(key, defaultId == null ? null : net.minecraft.resources.Identifier.withDefaultNamespace(defaultId)));
    }
}
