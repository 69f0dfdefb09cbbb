/*
 * Stores a possibly long string under an NBT key as a compound of numbered chunk strings plus a
 * "chunks" count, and reads it back. read also accepts a plain string tag, enforces size and
 * chunk-count limits, and returns "{}" when the key holds neither form.
 */
package net.lorvifen.npc;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.StringTag;

public final class NpcCookingNbt {
    private static final int CHUNK = 8_000;

    public static void write(CompoundTag root, String key, String text) {
        if (text.length() > 2_097_152) throw new IllegalArgumentException("cooking_data_size");
        CompoundTag body = new CompoundTag();
        // Ceiling division: 20,000 characters gives (20,000 + 7,999) / 8,000 = 3 chunks, while
        // empty text gives 0 chunks and an otherwise empty body.
        int count = (text.length() + CHUNK - 1) / CHUNK;
        body.putInt("chunks", count);
        for (int i = 0; i < count; i++) body.putString(Integer.toString(i),
                text.substring(i * CHUNK, Math.min(text.length(), (i + 1) * CHUNK)));
        root.put(key, body);
    }

    public static String read(CompoundTag root, String key) {
        if (root.get(key) instanceof StringTag) {
            String value = root.getStringOr(key, "");
            if (value.length() > 2_097_152) throw new IllegalArgumentException("cooking_data_size");
            return value;
        }
        if (root.get(key) instanceof CompoundTag body) {
            // A missing "chunks" entry reads as -1 and is rejected by the check below.
            int count = body.getIntOr("chunks", -1);
            if (count < 0 || count > 263) {
                throw new IllegalArgumentException("cooking_data_chunks");
            }
            StringBuilder text = new StringBuilder();
            for (int i = 0; i < count; i++) {
                // A missing chunk key reads as an empty string, so gaps shorten the result instead
                // of failing.
                String value = body.getStringOr(Integer.toString(i), "");
                if (value.length() > CHUNK) throw new IllegalArgumentException("cooking_data_chunk");
                text.append(value);
                if (text.length() > 2_097_152) {
                    throw new IllegalArgumentException("cooking_data_size");
                }
            }
            return text.toString();
        }
        return "{}";
    }

    private NpcCookingNbt() {}
}
