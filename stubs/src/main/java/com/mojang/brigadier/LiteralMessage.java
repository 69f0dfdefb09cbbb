// Stand-in for Brigadier (outside code, not part of this mod): a small working replacement for what the mod calls.
package com.mojang.brigadier;

public record LiteralMessage(String getString) implements Message {
}
