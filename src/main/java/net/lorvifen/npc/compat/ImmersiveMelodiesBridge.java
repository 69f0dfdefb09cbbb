/*
 * Reaches the optional Immersive Melodies mod only through reflection, so NPCs can play its
 * instruments without a compile-time dependency. available() resolves the classes and methods once
 * and caches them in static fields. Public operations check instrument() or available() first,
 * invoke reflectively, and on reflective failure call failure(), which clears ready and logs one
 * warning. On that basis the class offers instrument checks, melody lookup and length, play, pause
 * and resume, a catalog of song ids and names, and a seek sequence that works together with
 * NpcMusicNativeData.
 */
package net.lorvifen.npc.compat;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.TreeSet;

import net.lorvifen.npc.LorvifenNpc;
import net.lorvifen.npc.LorvifenNpcEntity;
import net.lorvifen.npc.NpcActorAuthorityService;
import net.lorvifen.npc.core.NpcMusicSettings;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.fml.ModList;

/** Optional reflective adapter for Immersive Melodies instruments. */
public final class ImmersiveMelodiesBridge {
    /**
     * Set before binding starts, so a failed binding is never retried.
     */
    private static boolean checked;
    /**
     * True only after every required method resolves; failure() can later clear it, and since
     * checked stays true it is never restored.
     */
    private static boolean ready;
    /**
     * Keeps the adapter warning to a single log line.
     */
    private static boolean warned;
    private static Class<?> instrument;
    private static Class<?> manager;
    private static Method play;
    private static Method pause;
    private static Method resume;
    private static Method playing;
    private static Method datapacks;
    private static Method index;
    private static Method melody;
    /**
     * Optional; stays null when the instrument class has no getMelody(ItemStack), which makes
     * matches accept any melody.
     */
    private static Method nativeMelody;

    private ImmersiveMelodiesBridge() {}

    public static boolean installed() { return ModList.get().isLoaded("immersive_melodies"); }

    /** Binds the optional APIs by reflection on first use. */
    public static boolean available() {
        // The mod-loaded check runs on every call, so the reflective fields are never touched when
        // the mod is absent.
        if (!installed()) return false;
        if (!checked) {
            checked = true;
            try {
                instrument = Class.forName("immersive_melodies.item.InstrumentItem");
                manager = Class.forName("immersive_melodies.resources.ServerMelodyManager");
                play = instrument.getMethod("play", ItemStack.class, Identifier.class, Level.class, Entity.class);
                // Resume is the two-argument play overload, which continues a paused stack rather
                // than starting a named melody.
                resume = instrument.getMethod("play", ItemStack.class, Level.class);
                pause = instrument.getMethod("pause", ItemStack.class, Level.class);
                playing = instrument.getMethod("isPlaying", ItemStack.class);
                // Its own catch keeps a missing getMelody from failing the whole binding.
                try { nativeMelody = instrument.getMethod("getMelody", ItemStack.class); } catch (NoSuchMethodException ignored) {}
                datapacks = manager.getMethod("getDatapackMelodies");
                index = manager.getMethod("getIndex");
                melody = manager.getMethod("getMelody", Identifier.class);
                ready = true;
            } catch (ReflectiveOperationException | LinkageError e) {
                failure(e);
            }
        }
        return ready;
    }

    private static void failure(final Throwable error) {
        ready = false;
        if (!warned) {
            warned = true;
            LorvifenNpc.LOGGER.warn("Immersive Melodies adapter unavailable; saved schedules are retained", error);
        }
    }

    /**
     * The empty check comes first so empty stacks never trigger binding, and available() must run
     * before the instrument field is read, since it is null until bound.
     */
    public static boolean instrument(final ItemStack stack) { return !stack.isEmpty() && available() && instrument.isInstance(stack.getItem()); }

    public static ItemStack createInstrument(final String id) {
        if (!available()) return ItemStack.EMPTY;
        final var key = Identifier.tryParse(id);
        // Unparsable or unregistered ids give an empty stack, as does a registered item that is
        // not an instrument.
        if (key == null || !BuiltInRegistries.ITEM.containsKey(key)) return ItemStack.EMPTY;
        var stack = new ItemStack(BuiltInRegistries.ITEM.getValue(key));
        return instrument(stack) ? stack : ItemStack.EMPTY;
    }

    public static boolean playing(final ItemStack stack) {
        if (!instrument(stack)) return false;
        try { return Boolean.TRUE.equals(playing.invoke(stack.getItem(), stack)); }
        catch (ReflectiveOperationException | LinkageError e) { failure(e); return false; }
    }

    /** When the optional API cannot expose a carried instrument's native melody, any melody matches. */
    public static boolean matches(final ItemStack stack, final String id) {
        if (!instrument(stack)) return false;
        if (nativeMelody == null) return true;
        // The parsed id is compared to the stack's melody with Objects.equals, so an unparsable id
        // only matches when getMelody returns null.
        try { return Objects.equals(Identifier.tryParse(id), nativeMelody.invoke(stack.getItem(), stack)); }
        catch (ReflectiveOperationException | LinkageError e) { failure(e); return false; }
    }

    @SuppressWarnings("unchecked")
    private static Map<?, ?> custom() throws ReflectiveOperationException {
        final var value = index.invoke(null);
        // getMelodies is looked up on the index object's runtime class on every call.
        return (Map<?, ?>) value.getClass().getMethod("getMelodies").invoke(value);
    }

    /** Reflected melody manager type, or null when the adapter is unavailable. */
    static Class<?> managerType() { return available() ? manager : null; }

    /** Raw datapack melody map of the melody manager. */
    @SuppressWarnings("unchecked")
    static Map<?, ?> nativeDatapacks() throws ReflectiveOperationException { return (Map<?, ?>) datapacks.invoke(null); }

    static Map<?, ?> nativeCustom() throws ReflectiveOperationException { return custom(); }

    /**
     * An unparsable id is passed to the manager as null.
     */
    static Object nativeMelody(final String id) throws ReflectiveOperationException { return melody.invoke(null, Identifier.tryParse(id)); }

    public static boolean contains(final String id) {
        if (!available() || Identifier.tryParse(id) == null) return false;
        try {
            final var key = Identifier.tryParse(id);
            // Datapack melodies are checked first, then the custom index.
            return ((Map<?, ?>) datapacks.invoke(null)).containsKey(key) || custom().containsKey(key);
        } catch (ReflectiveOperationException | LinkageError e) { failure(e); return false; }
    }

    public static long duration(final String id) {
        // Unknown melodies and reflective failures both report a length of zero.
        if (!contains(id)) return 0L;
        try {
            final var chart = melody.invoke(null, Identifier.tryParse(id));
            // The chart's getLength value is converted to ticks by NpcMusicSettings.
            return NpcMusicSettings.ticks(((Number) chart.getClass().getMethod("getLength").invoke(chart)).longValue());
        } catch (ReflectiveOperationException | LinkageError e) { failure(e); return 0L; }
    }

    public static boolean start(final LorvifenNpcEntity npc, final ItemStack stack, final String id, final boolean continuing) {
        if (!instrument(stack)) return false;
        try {
            // Continuing resumes whatever melody the stack already holds and ignores id; otherwise
            // the named melody starts in the NPC's level with the NPC as the entity.
            if (continuing) resume.invoke(stack.getItem(), stack, npc.level());
            else play.invoke(stack.getItem(), stack, Identifier.tryParse(id), npc.level(), npc);
            return true;
        } catch (ReflectiveOperationException | LinkageError e) { failure(e); return false; }
    }

    public static void stop(final LorvifenNpcEntity npc, final ItemStack stack) {
        if (!instrument(stack)) return;
        // Pausing happens only when isPlaying reports true, and that check may itself call
        // failure.
        try { if (playing(stack)) pause.invoke(stack.getItem(), stack, npc.level()); }
        catch (ReflectiveOperationException | LinkageError e) { failure(e); }
    }

    /** Whether the stack's native playback data supports seeking. */
    public static boolean seekReady(final ItemStack stack) { return NpcMusicNativeData.ready(stack); }

    /** Sorted enabled tracks configured for this NPC and melody, or null when they cannot be read. */
    public static List<Integer> configuredTracks(final LorvifenNpcEntity npc, final ItemStack stack, final String id) {
        // Null means the tracks could not be read, as distinct from an empty list of enabled
        // tracks.
        if (!seekReady(stack) || Identifier.tryParse(id) == null) return null;
        try {
            final var config = manager.getMethod("getSettings").invoke(null);
            // The per-entity settings key comes from the manager, given the NPC and the item's
            // registry id.
            final var identifier = (String) manager.getMethod("getIdentifier", Entity.class, Identifier.class).invoke(null, npc, BuiltInRegistries.ITEM.getKey(stack.getItem()));
            final var enabled = config.getClass().getMethod("getEnabledTracks", Identifier.class, String.class).invoke(config, Identifier.tryParse(id), identifier);
            // More than 256 entries, or any non-Integer value or track outside 0 to 65535, yields
            // null. The TreeSet sorts and drops duplicates, so [3, 1, 3] becomes [1, 3]. A failed
            // String cast is a RuntimeException and also yields null.
            if (!(enabled instanceof Collection<?> values) || values.size() > 256) return null;
            final var tracks = new TreeSet<Integer>();
            for (var value : values) {
                if (!(value instanceof Integer track) || track < 0 || track > 65535) return null;
                tracks.add(track);
            }
            return List.copyOf(tracks);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError unavailable) { return null; }
    }

    public static NpcMusicNativeData.Playback playback(final ItemStack stack, final long now) {
        return NpcMusicNativeData.read(stack, now);
    }

    /** Starts the melody, pauses it, positions native playback at the elapsed time, then resumes. */
    public static boolean seek(final LorvifenNpcEntity npc, final ItemStack stack, final String id, final long elapsedTicks, final List<Integer> tracks) {
        // Requires authority, seek-ready native data and elapsed ticks between zero and the fixed
        // upper bound.
        if (!NpcActorAuthorityService.canAffect(npc) || !seekReady(stack) || elapsedTicks < 0L || elapsedTicks > 184_467_440_737_095_516L) return false;
        try {
            // Starting the melody lets the manager write its configured tracks, which are read
            // before pausing.
            play.invoke(stack.getItem(), stack, Identifier.tryParse(id), npc.level(), npc);
            final var configured = playback(stack, npc.level().getGameTime());
            pause.invoke(stack.getItem(), stack, npc.level());
            // The requested tracks are sorted and deduplicated before comparison; on a mismatch
            // the instrument stays paused and false is returned.
            if (configured == null || !configured.tracks().equals(List.copyOf(new TreeSet<>(tracks)))) return false;
            final var now = npc.level().getGameTime();
            if (!NpcMusicNativeData.position(stack, now, elapsedTicks, tracks)) return false;
            resume.invoke(stack.getItem(), stack, npc.level());
            // Playback is read back after resuming and must show the same melody, elapsed ticks
            // and tracks; any difference stops the instrument.
            final var actual = playback(stack, now);
            if (actual == null || !actual.playing() || !actual.melody().equals(id) || actual.elapsedTicks() != elapsedTicks || !actual.tracks().equals(List.copyOf(new TreeSet<>(tracks)))) { stop(npc, stack); return false; }
            return true;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError unsupported) { stop(npc, stack); return false; }
    }

    public static String catalog() {
        final var result = new JsonObject();
        final var rows = new JsonArray();
        result.addProperty("available", available());
        result.add("songs", rows);
        // Reads the ready field just set by available(); when it is false the result still carries
        // available and an empty songs array.
        if (!ready) return result.toString();
        try {
            final var entries = new TreeMap<String, String>();
            // Datapack names come through each entry's descriptor. The TreeMap sorts by id, so a
            // custom melody with the same id replaces the datapack one.
            for (var e : ((Map<?, ?>) datapacks.invoke(null)).entrySet()) {
                final var descriptor = e.getValue().getClass().getMethod("getDescriptor").invoke(e.getValue());
                entries.put(e.getKey().toString(), String.valueOf(descriptor.getClass().getMethod("getName").invoke(descriptor)));
            }
            for (var e : custom().entrySet()) {
                entries.put(e.getKey().toString(), String.valueOf(e.getValue().getClass().getMethod("getName").invoke(e.getValue())));
            }
            // Limit the catalog by row count and by the length of each row's compact JSON text.
            int size = 0;
            for (var e : entries.entrySet()) {
                // Stops at 256 rows or 18,000 characters. With 100-character rows, 180 rows fill
                // 18,000 exactly and the 181st would reach 18,100, so the loop ends at 180.
                if (rows.size() >= 256 || size > 18_000) break;
                final var row = new JsonObject(); row.addProperty("id", e.getKey()); row.addProperty("name", e.getValue());
                final int length = row.toString().length();
                if (size + length > 18_000) break;
                size += length; rows.add(row);
            }
        } catch (ReflectiveOperationException | LinkageError e) { failure(e); result.addProperty("available", false); }
        return result.toString();
    }
}
