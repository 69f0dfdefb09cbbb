// Stand-in for Brigadier (outside code, not part of this mod): a small working replacement for what the mod calls.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.Message;

/** A command that cannot be parsed or run, with the message for its source. */
public class CommandSyntaxException extends Exception {
    public CommandSyntaxException(Message message) {
        super(message.getString(), null, false, false);
    }
}
