// Stand-in for CustomNPCs (outside code, not part of this mod): only what the mod calls.
package noppes.npcs.entity;

public class EntityCustomNpc {
}
