// Stand-in for Minecraft (outside code, not part of this mod): only what the mod calls.
package net.minecraft.client.resources.model;

public class EquipmentClientInfo {
    /**
     * Minecraft lists more layer kinds.
     */
    public enum LayerType {
        HUMANOID, HUMANOID_LEGGINGS
    }
}
