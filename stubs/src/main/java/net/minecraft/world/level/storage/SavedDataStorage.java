// Stand-in for Minecraft (outside code, not part of this mod): only what the mod calls.
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtOps;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

// A level's saved data, loaded from and written to its data folder as "<namespace>/<path>.dat", the value under "data".
public class SavedDataStorage {
    private final Path folder;
    private final Map<SavedDataType<?>, SavedData> cache = new HashMap<>();

    public SavedDataStorage(Path folder) { this.folder = folder; }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T get(SavedDataType<T> type) {
        if (!cache.containsKey(type)) cache.put(type, read(type));
        return (T) cache.get(type);
    }
    public <T extends SavedData> void set(SavedDataType<T> type, T value) { cache.put(type, value); }
    public <T extends SavedData> T computeIfAbsent(SavedDataType<T> type) {
        T value = get(type);
        if (value == null) set(type, value = type.constructor().get());
        return value;
    }

    /**
     * Unlike Minecraft, which logs saved data that fails to load and goes on as if it were absent,
     * a failure throws here, and no data fixer runs.
     */
    private <T extends SavedData> T read(SavedDataType<T> type) {
        Path file = file(type);
        if (!Files.exists(file)) return null;
        try {
            CompoundTag tag = NbtIo.readCompressed(file, NbtAccounter.create(Long.MAX_VALUE));
            return type.codec().parse(NbtOps.INSTANCE, tag.getCompoundOrEmpty("data")).getOrThrow();
        } catch (IOException e) { throw new UncheckedIOException(e); }
    }

    // Writes every dirty value and waits until it is on disk.
    @SuppressWarnings("unchecked")
    public void saveAndJoin() {
        cache.forEach((type, value) -> {
            if (value == null || !value.isDirty()) return;
            try {
                CompoundTag root = new CompoundTag();
                // No data version is written beside "data", unlike Minecraft.
                root.put("data", ((SavedDataType<SavedData>) type).codec().encodeStart(NbtOps.INSTANCE, value).getOrThrow());
                Path file = file(type);
                Files.createDirectories(file.getParent());
                NbtIo.writeCompressed(root, file);
                value.setDirty(false);
            } catch (IOException e) { throw new UncheckedIOException(e); }
        });
    }
    private Path file(SavedDataType<?> type) { return type.id().withSuffix(".dat").resolveAgainst(folder); }
}
