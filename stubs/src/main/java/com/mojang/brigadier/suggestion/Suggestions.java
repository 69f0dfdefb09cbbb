// Stand-in for Brigadier (outside code, not part of this mod): a small working replacement for what the mod calls.
package com.mojang.brigadier.suggestion;

import java.util.List;

/** The texts that may replace the input from a position on. */
public record Suggestions(int start, List<String> texts) {
}
