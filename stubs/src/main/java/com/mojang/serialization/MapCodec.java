// Stand-in for DataFixerUpper (outside code, not part of this mod): only what the mod calls.
package com.mojang.serialization;

public class MapCodec<T> {
}
