/*
 * Keeps packed block positions in a fastutil long set attached to a level as saved data. get
 * fetches or creates the level's instance through NpcSavedData with load as the reader, and save
 * writes the set back as a long array. add and remove mark the data dirty only when the set really
 * changed, so repeated calls do not force a save.
 */
package net.lorvifen.npc;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/**
 * Per-level saved set of log positions that a player placed (mixin/NpcPlacedLogMixin) and that
 * are still logs (mixin/NpcRemovedLogMixin). Lumber work with naturalTreesOnly leaves trees
 * holding such a log alone, so built logs are never felled.
 */
public final class NpcPlacedLogs extends SavedData {
    private static final String ID = "lorvifen_npc_placed_logs";
    /**
     * The codec round-trips through a CompoundTag; save is given null registries, which it does
     * not read.
     */
    private static final SavedDataType<NpcPlacedLogs> TYPE = new SavedDataType<>(
            Identifier.withDefaultNamespace(ID), NpcPlacedLogs::new,
            CompoundTag.CODEC.xmap(NpcPlacedLogs::load, value -> value.save(new CompoundTag(), null)), null);
    /**
     * Positions are kept as BlockPos.asLong values, so lookups need no BlockPos objects.
     */
    private final LongOpenHashSet logs = new LongOpenHashSet();

    public static NpcPlacedLogs get(ServerLevel level) {
        return NpcSavedData.get(level, TYPE, NpcPlacedLogs::load);
    }

    public static NpcPlacedLogs load(CompoundTag tag) {
        NpcPlacedLogs data = new NpcPlacedLogs();
        // Packed BlockPos.asLong values; a missing tag is an empty set.
        for (long pos : tag.getLongArray("logs").orElseGet(() -> new long[0])) data.logs.add(pos);
        return data;
    }

    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        tag.putLongArray("logs", logs.toLongArray());
        return tag;
    }

    public void add(BlockPos pos) {
        if (logs.add(pos.asLong())) setDirty();
    }

    public void remove(BlockPos pos) {
        if (logs.remove(pos.asLong())) setDirty();
    }

    public boolean contains(BlockPos pos) {
        return logs.contains(pos.asLong());
    }
}
