// Stand-in for Minecraft (outside code, not part of this mod): only what the mod calls.
package net.minecraft.server.packs.resources;

public interface ResourceManagerReloadListener {
    void onResourceManagerReload(ResourceManager resources);
}
