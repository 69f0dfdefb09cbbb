/*
 * Connects an NPC's PLAY_MUSIC day entry to its background music state. source() resolves the
 * instrument from the loadout, or creates a temporary one. It then reuses the previous session
 * binding when that still matches, or builds a new binding from the song catalog and configured
 * tracks. prepared() checks that the rule the background plan selects describes the same
 * performance. read() and write() move the state to and from a CompoundTag, and advance() computes
 * a stop time and hands the state to NpcMusicBackground.
 */
package net.lorvifen.npc;

import java.util.List;
import java.util.UUID;

import net.lorvifen.npc.compat.ImmersiveMelodiesBridge;
import net.lorvifen.npc.compat.NpcMusicCatalog;
import net.lorvifen.npc.compat.NpcMusicNativeData;
import net.lorvifen.npc.core.NpcBackgroundPolicy;
import net.lorvifen.npc.core.NpcDayCyclePolicy;
import net.lorvifen.npc.core.NpcMusicBackground;
import net.lorvifen.npc.core.NpcMusicSession;
import net.lorvifen.npc.core.NpcMusicSettings;
import net.lorvifen.npc.core.NpcMusicState;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

final class NpcBackgroundMusic {
    private NpcBackgroundMusic() {
    }

    /**
     * Hand MAIN reads loadout slot 0 and the other hand reads slot 1, after initializeLoadout()
     * has run.
     */
    private static ItemStack equipped(LorvifenNpcEntity npc, NpcDayCycle.Entry entry) {
        npc.initializeLoadout();
        return npc.loadout().getItem(entry.music.hand == NpcMusicSettings.Hand.MAIN ? 0 : 1);
    }

    /**
     * Falls back to a newly created instrument only when the equipped item isn't an instrument and
     * preparation is TEMPORARY_IF_MISSING. Otherwise the equipped stack is returned as it is.
     */
    private static ItemStack instrument(LorvifenNpcEntity npc, NpcDayCycle.Entry entry) {
        ItemStack stack = equipped(npc, entry);
        if (!ImmersiveMelodiesBridge.instrument(stack)
                && entry.music.preparation == NpcMusicSettings.Preparation.TEMPORARY_IF_MISSING) {
            return ImmersiveMelodiesBridge.createInstrument(entry.music.instrument);
        }
        return stack;
    }

    static boolean capable(LorvifenNpcEntity npc) {
        NpcDayCycle.Entry entry = npc.dayEntryInternal();
        return entry != null && entry.activity == NpcDayCycle.Activity.PLAY_MUSIC;
    }

    /**
     * Returns null whenever music can't start: a wrong activity, a recorded fault, an instrument
     * not ready to seek, an unknown song, or no tracks or fingerprint.
     */
    static NpcMusicBackground.Source source(LorvifenNpcEntity npc, NpcDayCycle.Entry entry) {
        if (entry.activity != NpcDayCycle.Activity.PLAY_MUSIC) {
            return null;
        }
        NpcMusicRuntime.upgradeDefinition(npc, entry, npc.musicOccurrence(entry));
        NpcMusicState state = npc.musicStateData();
        if (!state.fault.isEmpty()) {
            return null;
        }
        NpcMusicSession.Run previous = state.session;
        // While the melody bridge is unavailable, a still-valid run on a temporary instrument is
        // reused unchanged, skipping the instrument checks below.
        if (previous != null
                && previous.mode() != NpcMusicSession.Mode.INVALID
                && NpcMusicRuntime.matches(npc, entry, npc.musicOccurrence(entry))
                && !ImmersiveMelodiesBridge.available()
                && previous.binding().temporary()) {
            return new NpcMusicBackground.Source(previous.binding(), state.tracks);
        }
        ItemStack stack = instrument(npc, entry);
        if (!ImmersiveMelodiesBridge.seekReady(stack)) {
            return null;
        }
        // Otherwise a run is reused only while the instrument's fingerprint equals the one bound
        // to the run.
        if (previous != null
                && previous.mode() != NpcMusicSession.Mode.INVALID
                && NpcMusicRuntime.matches(npc, entry, npc.musicOccurrence(entry))
                && NpcMusicNativeData.fingerprint(npc, stack)
                .equals(previous.binding().instrumentFingerprint())) {
            return new NpcMusicBackground.Source(previous.binding(), state.tracks);
        }
        NpcMusicCatalog.Song song = NpcMusicCatalog.song(npc.getServer(), entry.music.melody);
        if (song == null) {
            // A melody the bridge knows but the catalog can't return throws instead of returning
            // null, which keeps it apart from a melody that doesn't exist.
            if (ImmersiveMelodiesBridge.contains(entry.music.melody)) {
                throw new IllegalStateException("music_catalog_pending");
            }
            return null;
        }
        List<Integer> tracks = ImmersiveMelodiesBridge.configuredTracks(npc, stack, entry.music.melody);
        String fingerprint = NpcMusicNativeData.fingerprint(npc, stack);
        if (tracks == null || fingerprint.isEmpty()) {
            return null;
        }
        // The binding is temporary whenever the equipped item is not an instrument.
        boolean temporary = !ImmersiveMelodiesBridge.instrument(equipped(npc, entry));
        NpcMusicSession.Binding binding = new NpcMusicSession.Binding(
                npc.getUUID(), npc.actorAuthorityEpoch(), NpcMusicRuntime.definition(npc, entry), 0,
                entry.music.melody, song.fingerprint(), NpcMusicSession.trackFingerprint(tracks),
                BuiltInRegistries.ITEM.getKey(stack.getItem()).toString(), fingerprint,
                entry.music.hand, temporary, song.lengthMillis(), entry.music.loop, entry.music.resume);
        return new NpcMusicBackground.Source(binding, tracks);
    }

    /**
     * Returns true when the NPC isn't playing music. Otherwise it selects the background rule for
     * the current day time, seeded by the NPC UUID. It returns true only if that rule's music
     * binds the same definition and, when a run exists, the same performance. With a fault or no
     * music source, only the rule kind PLAY_MUSIC counts.
     */
    static boolean prepared(LorvifenNpcEntity npc, NpcBackgroundPolicy.Plan plan) {
        NpcDayCycle.Entry current = npc.dayEntryInternal();
        if (current == null || current.activity != NpcDayCycle.Activity.PLAY_MUSIC) {
            return true;
        }
        NpcBackgroundPolicy.Rule selected = NpcDayCyclePolicy.at(
                true, plan.roots(), npc.level().getDayTime(), npc.getUUID().getLeastSignificantBits(),
                new NpcDayCyclePolicy.Access<>() {
                    @Override public int start(NpcBackgroundPolicy.Rule r) {
                        return r.start();
                    }

                    @Override public int end(NpcBackgroundPolicy.Rule r) {
                        return r.end();
                    }

                    @Override public List<NpcBackgroundPolicy.Rule> actions(NpcBackgroundPolicy.Rule r) {
                        return r.actions();
                    }

                    @Override public boolean actionsDefined(NpcBackgroundPolicy.Rule r) {
                        return r.defined();
                    }

                    @Override public NpcDayCyclePolicy.Selection selection(NpcBackgroundPolicy.Rule r) {
                        return r.selection();
                    }

                    // The count argument is ignored, so each rule has a fixed chance.
                    @Override public double chance(NpcBackgroundPolicy.Rule r, int count) {
                        return r.chance();
                    }
                });
        if (selected == null) {
            return false;
        }
        if (!npc.musicStateData().fault.isEmpty() || selected.music() == null) {
            return selected.kind().equals("PLAY_MUSIC");
        }
        NpcMusicSession.Run run = npc.musicStateData().session;
        return selected.music().binding().definition()
                .equals(NpcMusicRuntime.definition(npc, current))
                && (run == null
                || selected.music().occurrence(run.binding().occurrence()).samePerformance(run.binding()));
    }

    /**
     * Any runtime failure while parsing or checking the owner yields an empty state carrying the
     * music_data_invalid fault instead of an exception.
     */
    static NpcMusicState read(CompoundTag tag, UUID actor, long epoch) {
        try {
            NpcMusicState value = NpcMusicNbt.state(tag);
            value.validateOwner(actor, epoch);
            return value;
        } catch (RuntimeException invalid) {
            NpcMusicState value = new NpcMusicState();
            value.fault = "music_data_invalid";
            return value;
        }
    }

    static void write(CompoundTag tag, NpcMusicState value) {
        // A state marked invalid on read is never written, so the tag keeps whatever it already
        // held.
        if (value.fault.equals("music_data_invalid")) {
            return;
        }
        value.validate();
        if (value.present()) {
            NpcMusicNbt.write(tag, NpcSettings.GSON.toJson(value));
        } else {
            tag.remove("LorvifenNpcMusicSession");
        }
    }

    static NpcMusicState advance(
            NpcMusicState old,
            NpcBackgroundPolicy.Plan plan,
            NpcBackgroundPolicy.Runtime before,
            NpcBackgroundPolicy.Runtime after,
            boolean enabled,
            long now
    ) {
        NpcBackgroundPolicy.Rule selected = NpcBackgroundPolicy.selected(plan, after);
        NpcMusicBackground.Source source = selected == null ? null : selected.music();
        long stopAt = now;
        // stopAt is narrowed only when the clock revision is unchanged and the schedule advanced
        // exactly as much as simulated time. The inner min keeps the sum within Long.MAX_VALUE.
        // For example, simulation 1000, boundary 50 and now 1200 give stopAt 1050.
        if (before.clockRevision() == after.clockRevision()
                && after.schedule() - before.schedule() == now - before.simulation()) {
            stopAt = Math.min(now, before.simulation() + Math.min(
                    Long.MAX_VALUE - before.simulation(),
                    NpcBackgroundPolicy.boundary(plan, before.schedule())
            ));
        }
        boolean arrived = source != null && after.status() == NpcBackgroundPolicy.Status.WAITING;
        try {
            // When music is enabled and the activity is PLAY_MUSIC but no source exists yet, the
            // state waits for the adapter.
            if (enabled && source == null && after.activity().equals("PLAY_MUSIC")) {
                return NpcMusicBackground.waitForAdapter(old, now, stopAt);
            }
            return NpcMusicBackground.advance(
                    old, source, after.occurrence(), arrived, enabled, now, stopAt, UUID.randomUUID());
        } catch (RuntimeException invalid) {
            NpcMusicState held = NpcMusicBackground.copy(old);
            held.fault = "music_background_reconciliation";
            return held;
        }
    }
}
