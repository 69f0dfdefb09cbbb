// Stand-in for Brigadier (outside code, not part of this mod): a small working replacement for what the mod calls.
package com.mojang.brigadier.context;

import java.util.Map;

/** The source that runs a command, the line it typed and the arguments parsed from it. */
public record CommandContext<S>(S getSource, String getInput, Map<String, Object> arguments) {
    public <V> V getArgument(String name, Class<V> type) {
        Object value = arguments.get(name);
        if (value == null) throw new IllegalArgumentException("No such argument '" + name + "' exists on this command");
        // A wrong type throws ClassCastException; Brigadier throws IllegalArgumentException.
        return type.cast(value);
    }
}
