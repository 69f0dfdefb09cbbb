/*
 * Caches, per server, a SHA-256 fingerprint and a length for each Immersive Melodies song id, so
 * callers can compare songs without encoding them again each time. song first reuses an entry
 * already checked this game tick, then works out the song's current source (a datapack melody
 * object, or a file stamp of path, size, modification time and file key) and keeps the cached song
 * while that source is unchanged. Otherwise it decodes at most one melody per tick, encodes it
 * into a bounded buffer, hashes the bytes and stores the entry in an access-ordered map capped at
 * MAX_SONGS. song must be called on the server thread, and invalidate drops a server's whole
 * cache.
 */
package net.lorvifen.npc.compat;

import io.netty.buffer.Unpooled;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;

/** Per-server cache of Immersive Melodies songs with their SHA-256 content fingerprints. */
public final class NpcMusicCatalog {
    /**
     * Caps both the song file size that source accepts and the encode buffer's maximum capacity,
     * so an encoding past 2 MiB throws and song returns null.
     */
    public static final int MAX_BYTES = 2 * 1024 * 1024;
    public static final int MAX_SONGS = 256;

    public record Song(String id, String fingerprint, long lengthMillis) {}

    private record Stamp(Path file, long size, FileTime modified, Object key) {}

    /**
     * For file sources, same compares the full stamp; for datapack sources, it needs both sides to
     * hold the identical, still-reachable object, so a cleared weak reference never matches and
     * forces a reload.
     */
    private record Source(WeakReference<Object> datapack, Stamp file) {
        boolean same(Source other) {
            return other != null && (file != null
                ? file.equals(other.file) : other.file == null
                && datapack.get() != null && datapack.get() == other.datapack.get());
        }
    }

    private record Entry(Source source, Song song, long checked) {}

    private static final class Cache {
        /**
         * Access order moves an entry to the end on get and put, so the first key in iteration is
         * the least recently used one, which the eviction loop removes.
         */
        final LinkedHashMap<String, Entry> songs = new LinkedHashMap<>(16, .75F, true);
        /**
         * tick and loads hold the per-tick decode budget; Long.MIN_VALUE makes the first call
         * reset it.
         */
        long tick = Long.MIN_VALUE;
        int loads;
    }

    /**
     * Weak keys let a stopped server's cache be collected; the map is only touched inside the
     * synchronized cache and invalidate methods.
     */
    private static final Map<MinecraftServer, Cache> CACHES = new WeakHashMap<>();
    /**
     * Looked up once per manager class; it is empty when the field is missing, is not a File or
     * cannot be made accessible, and then custom file songs are never found.
     */
    private static final ClassValue<Optional<Field>> DIRECTORY = new ClassValue<>() {
        @Override protected Optional<Field> computeValue(Class<?> type) {
            try {
                Field field = type.getDeclaredField("directory");
                if (field.getType() != File.class || !field.trySetAccessible())
                    return Optional.empty();
                return Optional.of(field);
            } catch (ReflectiveOperationException | RuntimeException unsupported) {
                return Optional.empty();
            }
        }
    };

    private NpcMusicCatalog() {}

    private static synchronized Cache cache(MinecraftServer server) {
        return CACHES.computeIfAbsent(server, key -> new Cache());
    }

    /**
     * Returns null when the bridge's manager is bound to another server, the id does not parse,
     * the datapack entry has an unexpected class, or the custom file is missing its entry or is
     * unusable; for example, id "a:b/c" maps to base/a/b/c.bin.
     */
    private static Source source(MinecraftServer server, String id)
            throws ReflectiveOperationException, IOException {
        Class<?> manager = ImmersiveMelodiesBridge.managerType();
        if (manager == null || manager.getField("server").get(null) != server)
            return null;
        Identifier key = Identifier.tryParse(id);
        if (key == null) return null;
        var nativeMap = ImmersiveMelodiesBridge.nativeDatapacks();
        Object lazy = nativeMap.get(key);
        if (lazy != null) {
            if (!lazy.getClass().getName()
                    .equals("immersive_melodies.resources.MelodyLoader$LazyMelody")) {
                return null;
            }
            return new Source(new WeakReference<>(lazy), null);
        }
        if (!ImmersiveMelodiesBridge.nativeCustom().containsKey(key))
            return null;
        Optional<Field> field = DIRECTORY.get(manager);
        if (field.isEmpty() || !(field.get().get(null) instanceof File directory))
            return null;
        Path base = directory.toPath().toAbsolutePath().normalize();
        Path file = base.resolve(id.replace(':', '/') + ".bin").normalize();
        // Rejects ids whose normalized path leaves the directory, such as ones containing "..".
        if (!file.startsWith(base)) return null;
        // A missing file throws IOException here, which song turns into null.
        BasicFileAttributes attributes = Files.readAttributes(
            file, BasicFileAttributes.class);
        if (!attributes.isRegularFile() || attributes.size() < 1
                || attributes.size() > MAX_BYTES)
            return null;
        return new Source(new WeakReference<>(null), new Stamp(file, attributes.size(),
            attributes.lastModifiedTime(), attributes.fileKey()));
    }

    public static Song song(MinecraftServer server, String id) {
        if (server == null || !server.isSameThread()
                || !ImmersiveMelodiesBridge.available()) return null;
        try {
            long now = server.overworld().getGameTime();
            Cache cache = cache(server);
            Entry old = cache.songs.get(id);
            // Same-tick hit: returns without reading attributes again.
            if (old != null && old.checked == now)
                return old.song;
            Source source = source(server, id);
            if (source == null) return null;
            // Source unchanged: only the checked tick is refreshed, and the earlier fingerprint is
            // reused.
            if (old != null && old.source.same(source)) {
                cache.songs.put(id, new Entry(source, old.song, now));
                return old.song;
            }
            // At most one melody is decoded per server tick.
            if (cache.tick != now) {
                cache.tick = now;
                cache.loads = 0;
            }
            // A second miss in the same tick returns null instead of decoding; a later tick can
            // load it.
            if (cache.loads >= 1) return null;
            cache.loads++;
            Object melody = ImmersiveMelodiesBridge.nativeMelody(id);
            if (melody == null || !Set.of("immersive_melodies.resources.Melody",
                    "immersive_melodies.fabric.resources.FabricMelody")
                    .contains(melody.getClass().getName()))
                return null;
            long length = ((Number) melody.getClass().getMethod("getLength")
                .invoke(melody)).longValue();
            if (length < 1 || length > Long.MAX_VALUE - 7)
                return null;
            // Starts at 256 bytes and grows up to MAX_BYTES; a write past that limit throws and is
            // caught below.
            FriendlyByteBuf buffer = new FriendlyByteBuf(
                Unpooled.buffer(256, MAX_BYTES));
            String digest;
            try {
                try {
                    melody.getClass().getMethod("encode", FriendlyByteBuf.class)
                        .invoke(melody, buffer);
                } catch (NoSuchMethodException codecLayout) {
                    StreamCodec<FriendlyByteBuf, Object> codec =
                        (StreamCodec<FriendlyByteBuf, Object>) melody.getClass()
                            .getField("STREAM_CODEC").get(null);
                    codec.encode(buffer, melody);
                }
                byte[] bytes = new byte[buffer.readableBytes()];
                // Absolute read, so it copies every readable byte without moving the reader index.
                buffer.getBytes(buffer.readerIndex(), bytes);
                digest = HexFormat.of().formatHex(
                    MessageDigest.getInstance("SHA-256").digest(bytes));
            } finally {
                // Released in finally so the buffer is freed even if encoding or hashing throws.
                buffer.release();
            }
            // Discard the result if the source changed while it was being read.
            if (!source.same(source(server, id)))
                return null;
            Song song = new Song(id, digest, length);
            cache.songs.put(id, new Entry(source, song, now));
            while (cache.songs.size() > MAX_SONGS)
                cache.songs.remove(cache.songs.keySet().iterator().next());
            return song;
        } catch (ReflectiveOperationException | IOException | RuntimeException
                | LinkageError | NoSuchAlgorithmException unsupported) {
            return null;
        }
    }

    public static synchronized void invalidate(MinecraftServer server) {
        CACHES.remove(server);
    }
}
