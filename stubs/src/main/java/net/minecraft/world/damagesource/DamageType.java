// Stand-in for Minecraft (outside code, not part of this mod): only what the mod calls.
package net.minecraft.world.damagesource;

import java.util.Set;
import net.minecraft.tags.TagKey;

/**
 * Tags are held on the record here, whereas in Minecraft they come from the damage type registry.
 */
public record DamageType(String msgId, Set<TagKey<DamageType>> tags) {}
