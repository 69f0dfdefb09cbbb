/*
 * Persists all employment contracts in overworld saved data as one JSON array inside a byte-array
 * NBT tag, keyed by contract id in insertion order. It also manages offer templates as JSON files
 * under employment/offers. Offer listing is cached for five seconds. Saving and deleting offers
 * compare revision numbers so that concurrent edits conflict instead of overwriting each other,
 * and both invalidate the cache.
 */
package net.lorvifen.npc;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import net.lorvifen.npc.core.NpcEmploymentData;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public final class NpcEmploymentStore extends SavedData {
    private static final String ID = "lorvifen_npc_employment";
    /**
     * The codec maps tags through load and save. save ignores the lookup, so null is passed.
     */
    private static final SavedDataType<NpcEmploymentStore> TYPE = new SavedDataType<>(
        Identifier.withDefaultNamespace(ID), NpcEmploymentStore::new,
        CompoundTag.CODEC.xmap(NpcEmploymentStore::load, value -> value.save(new CompoundTag(), null)),
        null
    );
    public final Map<String, NpcEmploymentData.Contract> contracts = new LinkedHashMap<>();

    public static NpcEmploymentStore get(MinecraftServer server) {
        // Always resolved on the overworld, so every dimension shares one store.
        return NpcSavedData.get(server.overworld(), TYPE, NpcEmploymentStore::load);
    }

    /**
     * A missing tag gives an empty store. Null entries and entries with an empty id are dropped; a
     * duplicate id keeps the later contract.
     */
    public static NpcEmploymentStore load(CompoundTag tag) {
        NpcEmploymentStore store = new NpcEmploymentStore();
        if (NpcNbt.has(tag, "contracts", Tag.TAG_BYTE_ARRAY)) {
            NpcEmploymentData.Contract[] values = NpcEmploymentData.JSON.fromJson(
                new String(tag.getByteArray("contracts").orElseGet(() -> new byte[0]), StandardCharsets.UTF_8),
                NpcEmploymentData.Contract[].class
            );
            if (values != null) for (NpcEmploymentData.Contract value : values) {
                if (value != null && !value.id.isEmpty()) store.contracts.put(value.id, value);
            }
        }
        return store;
    }

    public CompoundTag save(CompoundTag tag, HolderLookup.Provider lookup) {
        tag.putByteArray("contracts", NpcEmploymentData.JSON.toJson(contracts.values()).getBytes(StandardCharsets.UTF_8));
        return tag;
    }

    /**
     * Marks the data dirty and waits for the world data storage to finish saving.
     */
    public void flush(MinecraftServer server) {
        setDirty();
        server.overworld().getDataStorage().saveAndJoin();
    }

    private static String file(String id) {
        // Ids must be 1-64 characters of lowercase letters, digits, underscore or hyphen, so they
        // cannot contain path separators.
        if (id == null || !id.matches("[a-z0-9_-]{1,64}")) throw new IllegalArgumentException("offer");
        return "employment/offers/" + id + ".json";
    }

    /**
     * Reads at most 256 KiB, validates the offer, and requires its id field to match the file
     * name.
     */
    public static NpcEmploymentData.Offer offer(String id) throws IOException {
        Path path = NpcFiles.resolve(file(id));
        NpcEmploymentData.Offer value = NpcEmploymentData.JSON.fromJson(NpcFiles.read(path, 256 * 1024), NpcEmploymentData.Offer.class);
        value.validate();
        if (!id.equals(value.id)) throw new IllegalArgumentException("offer");
        return value;
    }

    private static List<NpcEmploymentData.Offer> cachedOffers;
    private static long nextOfferScan;

    public static List<NpcEmploymentData.Offer> offers() {
        long now = System.nanoTime();
        if (cachedOffers != null && now < nextOfferScan) return cachedOffers;
        ArrayList<NpcEmploymentData.Offer> result = new ArrayList<>();
        try (Stream<Path> paths = Files.list(NpcFiles.directory("employment/offers"))) {
            // Only regular files that are not symlinks are considered, sorted by path. The first
            // 384 are taken before the .json check, so other files count toward that limit.
            // Invalid offers are logged and skipped.
            for (Path path : paths.filter(entry -> Files.isRegularFile(entry, LinkOption.NOFOLLOW_LINKS)).sorted().limit(384).toList()) {
                String name = path.getFileName().toString();
                if (!name.endsWith(".json")) continue;
                try {
                    result.add(offer(name.substring(0, name.length() - 5)));
                } catch (RuntimeException | IOException ex) {
                    LorvifenNpc.LOGGER.warn("Invalid employment offer {}: {}", name, ex.getMessage());
                }
            }
        } catch (IOException ex) {
            LorvifenNpc.LOGGER.warn("Cannot list employment offers", ex);
        }
        // Even a failed listing is cached as an empty list for five seconds (5e9 ns).
        cachedOffers = List.copyOf(result);
        nextOfferScan = now + 5_000_000_000L;
        return cachedOffers;
    }

    public static void saveOffer(NpcEmploymentData.Offer value, long expected) throws IOException {
        Path path = NpcFiles.resolve(file(value.id));
        // The caller's expected revision must equal the stored one, which is 0 when no file
        // exists. Example: stored 3 and expected 3 writes revision 4, while expected 2 throws
        // "conflict".
        long current = Files.exists(path) ? offer(value.id).revision : 0;
        if (current != expected) throw new IllegalArgumentException("conflict");
        value.quote = ""; value.revision = Math.addExact(current, 1); value.validate();
        NpcFiles.write(file(value.id), NpcEmploymentData.JSON.toJson(value));
        cachedOffers = null;
    }

    public static void deleteOffer(String id, long expected) throws IOException {
        // Deletion also fails with "conflict" unless the stored revision equals the expected one.
        if (offer(id).revision != expected) throw new IllegalArgumentException("conflict");
        Files.delete(NpcFiles.resolve(file(id)));
        cachedOffers = null;
    }

    /**
     * Drops the cache and resets the deadline, so the next offers() call rescans.
     */
    public static void clear() {
        cachedOffers = null;
        nextOfferScan = 0;
    }
}
