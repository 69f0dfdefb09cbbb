// Stand-in for DataFixerUpper (outside code, not part of this mod): only what the mod calls.
package com.mojang.datafixers.util;

public class Either<T0, T1> {
}
