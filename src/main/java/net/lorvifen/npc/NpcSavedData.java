/*
 * Resolves a level's SavedData by first returning an instance the level's data storage already
 * holds. Next it imports an old file named by the id path alone, but only when no file exists at
 * the id-derived target. Failing both, it falls back to the storage's own load-or-create. An
 * imported value is marked dirty and registered with the storage, so a later save writes it to the
 * new location.
 */
package net.lorvifen.npc;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.function.Function;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.SavedDataStorage;

/** Loads saved data, importing a legacy {@code <id>.dat} file when no file exists at the new location. */
public final class NpcSavedData {
    public static <T extends SavedData> T get(ServerLevel level, SavedDataType<T> type, Function<CompoundTag, T> legacyDecoder) {
        var storage = level.getDataStorage();
        T current = storage.get(type);
        if (current != null) return current;

        Path folder = DimensionType.getStorageFolder(level.dimension(), level.getServer().getWorldPath(LevelResource.ROOT)).resolve("data");
        Path target = type.id().withSuffix(".dat").resolveAgainst(folder);
        Path legacy = folder.resolve(type.id().getPath() + ".dat");
        // Symbolic links are not followed, so only a regular file at the legacy path is imported.
        if (!Files.exists(target) && Files.isRegularFile(legacy, LinkOption.NOFOLLOW_LINKS)) {
            try {
                // Reading is capped at 16 MiB of NBT by the accounter.
                CompoundTag tag = NbtIo.readCompressed(legacy, NbtAccounter.create(16 * 1024 * 1024));
                current = legacyDecoder.apply(tag.getCompoundOrEmpty("data"));
                // The legacy file is left in place.
                current.setDirty();
                storage.set(type, current);
                LorvifenNpc.LOGGER.info("Imported legacy NPC saved data {}; original retained", legacy);
                return current;
            } catch (IOException | RuntimeException error) {
                throw new IllegalStateException("Cannot import NPC saved data " + legacy, error);
            }
        }
        return storage.computeIfAbsent(type);
    }

    private NpcSavedData() {
    }
}
