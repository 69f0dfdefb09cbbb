// Stand-in for Minecraft (outside code, not part of this mod): only what the mod calls.
package net.minecraft.core;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.UUID;
import java.util.stream.IntStream;
import java.util.stream.Stream;

public class UUIDUtil {
    // A UUID as an array of four ints, most significant first.
    public static final Codec<UUID> CODEC = new Codec<>() {
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, UUID id) {
            long m = id.getMostSignificantBits(), l = id.getLeastSignificantBits();
            return DataResult.success(ops.createIntList(IntStream.of((int) (m >> 32), (int) m, (int) (l >> 32), (int) l)));
        }
        public <T> DataResult<UUID> parse(DynamicOps<T> ops, T input) {
            // A list element that is not a number reads as 0 here, while the game's codec fails on
            // such input.
            int[] a = ops.getStream(input).result().orElse(Stream.empty()).mapToInt(v -> ops.getNumberValue(v).result().orElse(0).intValue()).toArray();
            if (a.length != 4) return DataResult.error(() -> "Not a UUID: " + input);
            return DataResult.success(new UUID((long) a[0] << 32 | a[1] & 0xFFFFFFFFL, (long) a[2] << 32 | a[3] & 0xFFFFFFFFL));
        }
    };
}
