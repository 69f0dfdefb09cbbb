/*
 * Reads a length-capped string under a key, stored either as one string tag or as a compound of
 * numbered string parts with a "chunks" count. It returns null for an absent key and throws
 * IllegalArgumentException for any malformed or oversized value.
 */
package net.lorvifen.npc;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;

final class NpcFactoryMetadata {
    static String read(CompoundTag root, String key, int limit) {
        Tag raw = root.get(key);
        if (raw == null) {
            return null;
        }
        if (raw instanceof StringTag) {
            return string(raw, limit);
        }
        if (!(raw instanceof CompoundTag body) || !(body.get("chunks") instanceof IntTag)) {
            throw new IllegalArgumentException("factory_metadata_tag");
        }
        // With limit 4096, the cap (4096 + 7999) / 8000 allows exactly one part. The key set must
        // hold "chunks" plus exactly count parts, so any extra key fails.
        int count = NbtOps.INSTANCE.getNumberValue(body.get("chunks")).result().orElseThrow().intValue();
        // Long values are split into numbered string parts of at most 8000 characters.
        if (count < 1 || count > (limit + 7999) / 8000 || body.keySet().size() != count + 1) {
            throw new IllegalArgumentException("factory_metadata_chunks");
        }
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < count; i++) {
            Tag part = body.get(Integer.toString(i));
            if (!(part instanceof StringTag)) {
                throw new IllegalArgumentException("factory_metadata_chunk_type");
            }
            text.append(string(part, 8000));
            // The running length is checked after each part, so assembly stops as soon as the text
            // exceeds limit.
            if (text.length() > limit) {
                throw new IllegalArgumentException("factory_metadata_size");
            }
        }
        return text.toString();
    }

    private static String string(Tag value, int limit) {
        String text = NbtOps.INSTANCE.getStringValue(value).result().orElseThrow();
        if (text.length() > limit) {
            throw new IllegalArgumentException("factory_metadata_size");
        }
        return text;
    }

    private NpcFactoryMetadata() {}
}
