// Stand-in for NeoForge (outside code, not part of this mod): only what the mod calls.
package net.neoforged.neoforge.capabilities;

/** T: what a block offers; C: the side asked from (may be null). No block registers one in this host. */
public final class BlockCapability<T, C> {
}
