// Stand-in for Minecraft (outside code, not part of this mod): only what the mod calls.
package net.minecraft.client.multiplayer;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.level.Level;

/** The level as the client sees it. */
public class ClientLevel extends Level {
    public ClientLevel() { clientSide = true; }

    public Iterable<Entity> entitiesForRendering() { return entities; }
    public FeatureFlagSet enabledFeatures() { return FeatureFlagSet.DEFAULT; }
}
