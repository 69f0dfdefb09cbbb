// Stand-in for Minecraft (outside code, not part of this mod): only what the mod calls.
package net.minecraft.world.entity.vehicle.boat;

public class AbstractChestBoat {
}
