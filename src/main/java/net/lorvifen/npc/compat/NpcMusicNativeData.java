/*
 * Reads and writes the playback state that Immersive Melodies keeps as data components on
 * instrument stacks, finding the five component types by reflection on the item class. ready gates
 * every public method: a non-empty stack, an available bridge, the exact instrument class and five
 * distinct component types. read turns the raw components into a Playback with a checked elapsed
 * tick count and a sorted, duplicate-free track list; position writes a paused state at a chosen
 * offset; fingerprint hashes the stack with those components reset to item defaults. Bad data
 * gives null, false or an empty string instead of an exception.
 */
package net.lorvifen.npc.compat;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.TreeSet;

import net.lorvifen.npc.LorvifenNpcEntity;
import net.lorvifen.npc.NpcWorkExecution;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

/** Reads and writes the Immersive Melodies playback components of instrument stacks. */
public final class NpcMusicNativeData {
    public record Playback(String melody, boolean playing, long elapsedTicks,
            long startTick, Long pausedAt, List<Integer> tracks) {
        /**
         * List.copyOf gives an unmodifiable copy and throws on a null list or null elements.
         */
        public Playback {
            tracks = List.copyOf(tracks);
        }
    }

    private record Keys(DataComponentType<?> melody, DataComponentType<?> playing,
            DataComponentType<?> start, DataComponentType<?> paused,
            DataComponentType<?> tracks) {}

    /**
     * Cached per item class; all five static fields must hold DataComponentType values that are
     * pairwise distinct (set size 5), otherwise the result is empty and ready is false.
     */
    private static final ClassValue<Optional<Keys>> KEYS = new ClassValue<>() {
        @Override protected Optional<Keys> computeValue(Class<?> type) {
            try {
                Keys keys = new Keys(key(type, "MELODY"), key(type, "PLAYING"),
                    key(type, "START_TIME"), key(type, "PAUSED_TIME"),
                    key(type, "TRACKS"));
                return new HashSet<>(List.of(keys.melody, keys.playing, keys.start,
                    keys.paused, keys.tracks)).size() == 5
                    ? Optional.of(keys) : Optional.empty();
            } catch (ReflectiveOperationException | RuntimeException
                    | LinkageError unsupported) {
                return Optional.empty();
            }
        }
    };

    private NpcMusicNativeData() {}

    /**
     * A field that exists but holds something else throws IllegalArgumentException, which KEYS
     * turns into an empty result.
     */
    private static DataComponentType<?> key(Class<?> type, String name)
            throws ReflectiveOperationException {
        Object value = type.getField(name).get(null);
        if (value instanceof DataComponentType<?> key) return key;
        throw new IllegalArgumentException("music_public_component");
    }

    public static boolean ready(ItemStack stack) {
        return stack != null && !stack.isEmpty() && ImmersiveMelodiesBridge.available()
            && stack.getItem().getClass().getName()
                .equals("immersive_melodies.item.InstrumentItem")
            && KEYS.get(stack.getItem().getClass()).isPresent();
    }

    /**
     * Rejects a null list, more than 256 entries, or any value outside 0..65535; the TreeSet sorts
     * and drops duplicates, so [3, 1, 3] becomes [1, 3].
     */
    private static List<Integer> tracks(Collection<Integer> raw) {
        if (raw == null || raw.size() > 256) throw new IllegalArgumentException(
            "music_tracks_capacity");
        TreeSet<Integer> values = new TreeSet<>();
        for (Integer track : raw) {
            if (track == null || track < 0 || track > 65535)
                throw new IllegalArgumentException("music_track");
            values.add(track);
        }
        return List.copyOf(values);
    }

    private static long elapsed(boolean playing, long now, long start, Long paused) {
        // End is now while playing, else the paused tick, or start when no pause is recorded,
        // which gives zero; for example, start 100 and paused 160 give 60.
        long end = playing ? now : paused == null ? start : paused;
        if (now < 0 || end < start)
            throw new IllegalArgumentException("music_native_clock");
        long value = Math.subtractExact(end, start);
        // Uses the same upper bound that position accepts for elapsedTicks.
        if (value > Long.MAX_VALUE / 50)
            throw new IllegalArgumentException("music_native_elapsed");
        return value;
    }

    public static Playback read(ItemStack stack, long now) {
        if (!ready(stack)) return null;
        try {
            Keys keys = KEYS.get(stack.getItem().getClass()).orElseThrow();
            Object rawMelody = stack.get(keys.melody);
            Object rawPlaying = stack.get(keys.playing);
            Object rawStart = stack.get(keys.start);
            Object rawPaused = stack.get(keys.paused);
            Object rawTracks = stack.get(keys.tracks);
            // Each component must have its exact expected type, and paused may be absent; any
            // mismatch gives null instead of a partial Playback.
            if (!(rawMelody instanceof Identifier melody)
                    || !(rawPlaying instanceof Boolean playing)
                    || !(rawStart instanceof Long start)
                    || rawPaused != null && !(rawPaused instanceof Long)
                    || !(rawTracks instanceof Collection<?> values)
                    || values.size() > 256) return null;
            ArrayList<Integer> selected = new ArrayList<>();
            for (Object value : values) {
                if (!(value instanceof Integer track)) return null;
                selected.add(track);
            }
            Long paused = (Long) rawPaused;
            return new Playback(melody.toString(), playing,
                elapsed(playing, now, start, paused), start, paused, tracks(selected));
        } catch (RuntimeException invalid) {
            return null;
        }
    }

    /**
     * Stores a paused state that read turns back into the same offset: now 1000 and elapsedTicks
     * 240 give start 760 and paused 1000, and read then yields 240.
     */
    public static boolean position(ItemStack stack, long now, long elapsedTicks,
            List<Integer> selected) {
        if (!ready(stack) || now < 0 || elapsedTicks < 0
                || elapsedTicks > Long.MAX_VALUE / 50) return false;
        try {
            Keys keys = KEYS.get(stack.getItem().getClass()).orElseThrow();
            // The tracks are checked before any set call, so an invalid list leaves the stack
            // unchanged.
            List<Integer> values = tracks(selected);
            stack.set((DataComponentType<Object>) keys.playing, false);
            stack.set((DataComponentType<Object>) keys.start,
                Math.subtractExact(now, elapsedTicks));
            stack.set((DataComponentType<Object>) keys.paused, now);
            stack.set((DataComponentType<Object>) keys.tracks, values);
            return true;
        } catch (RuntimeException invalid) {
            return false;
        }
    }

    public static String fingerprint(LorvifenNpcEntity npc, ItemStack stack) {
        if (!ready(stack)) return "";
        try {
            Keys keys = KEYS.get(stack.getItem().getClass()).orElseThrow();
            // Works on a copy so the caller's stack keeps its playback components.
            ItemStack copy = stack.copy();
            // A fresh stack of the same item supplies the default value of each component.
            ItemStack base = new ItemStack(stack.getItem());
            // Reset playback components to the item defaults so they do not affect the hash.
            for (DataComponentType<?> key : List.of(keys.melody, keys.playing,
                    keys.start, keys.paused, keys.tracks)) {
                Object value = base.get(key);
                if (value == null) copy.remove(key);
                else copy.set((DataComponentType<Object>) key, value);
            }
            // The count is appended so stacks that differ only in size hash differently.
            return NpcWorkExecution.hash(NpcWorkExecution.item(npc, copy)
                + "|" + stack.getCount());
        } catch (RuntimeException invalid) {
            return "";
        }
    }
}
