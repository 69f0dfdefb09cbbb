// Stand-in for Brigadier (outside code, not part of this mod): a small working replacement for what the mod calls.
package com.mojang.brigadier;

/** Text shown to the one who typed a command. */
public interface Message {
    String getString();
}
