/*
 * Keeps NPC work areas loaded with chunk tickets and works out whether anything besides those
 * tickets is simulating a cell. Reflective handles reach two private maps: the ticket map inside
 * the server chunk cache's TicketStorage, and the block-entity ticker map of a LevelChunk.
 * supported() confirms that both handles resolve and that the chunk-level constants are 31, 32 and
 * 33, which the radius arithmetic here depends on. add and remove place and lift a radius-2 WORK
 * ticket on a cell. active and the cause methods then report whether that cell is ticking and, if
 * so, what keeps it ticking.
 */
package net.lorvifen.npc;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.lorvifen.npc.core.NpcWorkDomainPolicy;
import net.minecraft.SharedConstants;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ChunkLevel;
import net.minecraft.server.level.FullChunkStatus;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.Ticket;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.TicketStorage;
import net.minecraft.world.level.block.entity.TickingBlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;

final class NpcDomainTickets {
    /**
     * causeAt compares ticket types to this instance by identity, so it can tell this class's
     * tickets apart from all others.
     */
    static final TicketType WORK = new TicketType(0L, 6);

    /** Reflective handles into the chunk ticket storage, resolved only once. */
    private static final class Access {
        /**
         * The match is on the exact field type, not a subtype, and there must be exactly one such
         * field in ServerChunkCache; otherwise class initialisation throws.
         */
        static final Field STORAGE = field(ServerChunkCache.class, TicketStorage.class);
        static final Field TICKETS = named();

        static Field named() {
            try {
                Field field = TicketStorage.class.getDeclaredField("tickets");
                field.setAccessible(true);
                return field;
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("native_ticket_structure_missing", e);
            }
        }
        /**
         * Scans the declared fields of owner for one whose type is exactly type; a second match
         * throws as ambiguous and no match throws as missing.
         */
        static Field field(Class<?> owner, Class<?> type) {
            Field match = null;
            for (Field field : owner.getDeclaredFields()) {
                if (field.getType() != type) continue;
                if (match != null) throw new IllegalStateException("ambiguous_native_ticket_structure");
                match = field;
            }
            if (match == null) throw new IllegalStateException("native_ticket_structure_missing");
            match.setAccessible(true);
            return match;
        }
    }

    private static final class Tickers {
        static final Field FIELD = find();

        static Field find() {
            Field match = null;
            for (Field field : LevelChunk.class.getDeclaredFields()) {
                // A field is accepted only if it is a Map whose second type argument is a concrete
                // class assignable to TickingBlockEntity; wildcard or type-variable arguments are
                // not Class instances and are skipped.
                if (!Map.class.isAssignableFrom(field.getType())
                        || !(field.getGenericType() instanceof ParameterizedType type)
                        || type.getActualTypeArguments().length != 2
                        || !(type.getActualTypeArguments()[1] instanceof Class<?> value)
                        || !TickingBlockEntity.class.isAssignableFrom(value)) continue;
                if (match != null) throw new IllegalStateException("ambiguous_native_tickers");
                match = field;
            }
            if (match == null) throw new IllegalStateException("native_tickers_missing");
            match.setAccessible(true);
            return match;
        }
    }

    static Collection<TickingBlockEntity> tickers(LevelChunk chunk) {
        try {
            // The unchecked cast relies on find() having checked the value type, and Map.values()
            // returns a live view of the chunk's map.
            return ((Map<?, TickingBlockEntity>) Tickers.FIELD.get(chunk)).values();
        } catch (ReflectiveOperationException error) {
            throw new IllegalStateException("native_tickers_unavailable", error);
        }
    }

    static boolean naturallyActive(ServerLevel level) {
        // A level counts as naturally active while it has any player or while its chunk source
        // reports active tickets.
        return !level.players().isEmpty() || level.getChunkSource().hasActiveTickets();
    }

    static boolean boundedWake(ServerLevel level) {
        // Only levels without a dragon fight allow a bounded wake.
        return level.getDragonFight() == null;
    }

    /**
     * A failed field lookup throws from a static initialiser, which surfaces here as
     * ExceptionInInitializerError or NoClassDefFoundError; both are LinkageErrors, so this returns
     * false.
     */
    static boolean supported() {
        try {
            return Access.STORAGE != null && Access.TICKETS != null
                    && Tickers.FIELD != null
                    && entityLevel() == 31
                    && ChunkLevel.byStatus(FullChunkStatus.BLOCK_TICKING) == 32
                    && ChunkLevel.byStatus(FullChunkStatus.FULL) == 33;
        } catch (RuntimeException | LinkageError error) {
            return false;
        }
    }
    static int entityLevel() { return ChunkLevel.byStatus(FullChunkStatus.ENTITY_TICKING); }
    /**
     * With the levels checked in supported(), the two radii passed are 33 - 31 = 2 and 32 - 31 =
     * 1.
     */
    static NpcWorkDomainPolicy.Footprint profile(NpcWorkDomainPolicy.Cell center) {
        int block = entityLevel();
        return NpcWorkDomainPolicy.Footprint.centered(center,
                ChunkLevel.byStatus(FullChunkStatus.FULL) - block,
                ChunkLevel.byStatus(FullChunkStatus.BLOCK_TICKING) - block, 0);
    }
    /**
     * Gives 33 - 31 = 2 under the supported levels, the same value as the first radius in profile.
     */
    static int generationRadius() { return ChunkLevel.byStatus(FullChunkStatus.FULL) - entityLevel(); }
    /**
     * Offsets the entity-ticking level by distance, so for example a distance of 2 tests level 33.
     */
    static boolean empty(int distance) {
        return ChunkLevel.generationStatus(entityLevel() + distance) == ChunkStatus.EMPTY;
    }
    static CompletableFuture<Optional<CompoundTag>> read(ServerLevel level, int x, int z) {
        return level.getChunkSource().chunkMap.read(new ChunkPos(x, z));
    }
    /**
     * Chunk data saved by a different data version, or without isLightOn set, is rejected before
     * its status is read.
     */
    static boolean generated(CompoundTag tag, int radius) {
        if (tag.getIntOr("DataVersion", -1) != SharedConstants.getCurrentVersion().dataVersion().version()
                || !tag.getBooleanOr("isLightOn", false)) return false;
        ChunkStatus status = ChunkStatus.byName(tag.getStringOr("Status", ""));
        return status != null && status.isOrAfter(ChunkStatus.FULL);
    }
    static void add(ServerLevel level, NpcWorkDomainPolicy.Cell center, UUID owner) {
        // add and remove must pass the same type, position and radius, or the ticket is not
        // lifted.
        level.getChunkSource().addTicketWithRadius(WORK, new ChunkPos(center.x(), center.z()), 2);
    }
    static void remove(ServerLevel level, NpcWorkDomainPolicy.Cell center, UUID owner) {
        level.getChunkSource().removeTicketWithRadius(WORK, new ChunkPos(center.x(), center.z()), 2);
    }
    static boolean active(ServerLevel level, NpcWorkDomainPolicy.Cell center) {
        // The probe point is the middle of the chunk horizontally, 64 blocks above the level's
        // minimum Y.
        BlockPos point = new BlockPos(center.x() * 16 + 8, level.getMinY() + 64, center.z() * 16 + 8);
        // The cell is active only when three checks all pass: the chunk is loaded now, the probe
        // point is entity-ticking, and the chunk's entities are loaded.
        return level.getChunkSource().getChunkNow(center.x(), center.z()) != null
                && level.isPositionEntityTicking(point)
                && level.areEntitiesLoaded(ChunkPos.pack(center.x(), center.z()));
    }
    static NpcWorkDomainPolicy.Cause cause(ServerLevel level, NpcWorkDomainPolicy.Cell center) {
        return causeAt(level, center, entityLevel());
    }
    static NpcWorkDomainPolicy.Cause blockCause(ServerLevel level, NpcWorkDomainPolicy.Cell center) {
        return causeAt(level, center, ChunkLevel.byStatus(FullChunkStatus.BLOCK_TICKING));
    }
    // Counts inspected ticket rows rather than matching tickets; past the limit
    // the cause is left unknown.
    private static NpcWorkDomainPolicy.Cause causeAt(ServerLevel level, NpcWorkDomainPolicy.Cell center,
                                                     int threshold) {
        try {
            Object storage = Access.STORAGE.get(level.getChunkSource());
            Long2ObjectOpenHashMap<List<Ticket>> map = (Long2ObjectOpenHashMap<List<Ticket>>)
                    Access.TICKETS.get(storage);
            boolean owned = false;
            int inspected = 0;
            for (Long2ObjectMap.Entry<List<Ticket>> entry : map.long2ObjectEntrySet()) {
                if (++inspected > 512)
                    return NpcWorkDomainPolicy.Cause.UNKNOWN;
                // Unpacks the key with x in the low 32 bits and z in the high 32 bits, the same
                // layout ChunkPos.pack uses.
                ChunkPos position = new ChunkPos((int) entry.getLongKey(), (int) (entry.getLongKey() >> 32));
                // Chebyshev distance in chunks; for example, (3, -2) against a centre of (1, 1)
                // gives max(2, 3) = 3.
                int distance = Math.max(Math.abs(position.x() - center.x()), Math.abs(position.z() - center.z()));
                for (Ticket ticket : entry.getValue()) {
                    // A ticket reaches the centre when its level plus its distance is at most
                    // threshold; for example, a level-31 ticket one chunk away gives 32, which
                    // misses the entity threshold of 31 but meets the block threshold of 32. The
                    // long cast keeps the sum from overflowing.
                    if (!ticket.getType().doesSimulate()
                            || (long) ticket.getTicketLevel() + distance > threshold) continue;
                    // The first reaching simulating ticket of any other type ends the scan as
                    // NATURAL; a reaching WORK ticket only sets a flag.
                    if (ticket.getType() == WORK) owned = true;
                    else return NpcWorkDomainPolicy.Cause.NATURAL;
                }
            }
            // When no simulating ticket reaches the centre, the result is UNKNOWN rather than
            // DNPC_ONLY.
            return owned ? NpcWorkDomainPolicy.Cause.DNPC_ONLY : NpcWorkDomainPolicy.Cause.UNKNOWN;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError unavailable) {
            // Reflection failures and unexpected map contents are also reported as UNKNOWN.
            return NpcWorkDomainPolicy.Cause.UNKNOWN;
        }
    }
}
