// Stand-in for Minecraft (outside code, not part of this mod): only what the mod calls.
package net.minecraft.server.packs.resources;

import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;
import net.minecraft.resources.Identifier;

/** The files of the loaded packs, by id. */
public interface ResourceManager {
    Optional<Resource> getResource(Identifier id);

    /** The files under the folder whose ids pass the filter. */
    Map<Identifier, Resource> listResources(String folder, Predicate<Identifier> filter);
}
