// Stand-in for Brigadier (outside code, not part of this mod): only what the mod calls.
package com.mojang.brigadier.exceptions;

public class SimpleCommandExceptionType {
}
