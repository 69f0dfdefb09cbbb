// Stand-in for Minecraft (outside code, not part of this mod): only what the mod calls.
package net.minecraft.world.level.material;

import java.util.List;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.block.Blocks;

/**
 * Minecraft also has flowing water and lava, and its water tag holds both water kinds.
 */
public class Fluids {
    public static final Fluid EMPTY = register("empty", new Fluid(() -> Blocks.AIR.defaultBlockState()));
    public static final Fluid WATER = register("water", new Fluid(() -> Blocks.WATER.defaultBlockState()));
    public static final Fluid LAVA = register("lava", new Fluid(() -> Blocks.LAVA.defaultBlockState()));

    static { BuiltInRegistries.FLUID.bindTag(FluidTags.WATER, List.of(WATER)); }

    private static Fluid register(String name, Fluid fluid) { return BuiltInRegistries.FLUID.register(Identifier.withDefaultNamespace(name), fluid); }
}
