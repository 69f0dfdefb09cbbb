/*
 * Turns an NPC's current position, houses, day-cycle entries and work egress route into a plan of
 * numbered location nodes, directed edges and nested activity rules, for use when the NPC moves in
 * the background. Nodes are deduplicated and capped. Each edge is only added after distance,
 * elevation, dimension and block-clearance checks against chunks that are already loaded. Every
 * accepted edge records a world-data stamp for each chunk column it crosses, plus one global
 * stamp. stale() later compares those recorded stamps with current values to tell whether the plan
 * must be rebuilt.
 */
package net.lorvifen.npc;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.lorvifen.npc.core.NpcActorAuthorityPolicy;
import net.lorvifen.npc.core.NpcBackgroundPolicy;
import net.lorvifen.npc.core.NpcCreateFactoryState;
import net.lorvifen.npc.core.NpcCreateJobSettings;
import net.lorvifen.npc.core.NpcCreateJobState;
import net.lorvifen.npc.core.NpcDayCyclePolicy;
import net.lorvifen.npc.core.NpcSweptClearance;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;

/** Compiles an NPC's settings into a bounded background movement plan. */
final class NpcBackgroundDefinition {
    /**
     * A single shared Gson instance; compile() uses it only to measure the serialized size of a
     * finished plan.
     */
    static final Gson JSON = new Gson();
    static final String PLAN_KEY = "LorvifenNpcBackgroundPlan";
    /**
     * Upper limit, in characters, on the plan's JSON form; compile() rejects any larger plan.
     */
    static final int MAX_JSON = 48_000;

    private final LorvifenNpcEntity npc;
    /**
     * A node's position in this list is its id, and edges, homes and rule targets all refer to
     * nodes by that id; index 0 is always the NPC's own location.
     */
    private final List<NpcActorAuthorityPolicy.Location> nodes = new ArrayList<>();
    private final List<NpcBackgroundPolicy.Edge> edges = new ArrayList<>();
    /**
     * May hold -1 for houses that were refused because the node list was full; compile() filters
     * those out.
     */
    private final List<Integer> homes = new ArrayList<>();
    /**
     * Block-sampling budget shared by every connect() call in one compile; a link that would
     * exceed it is skipped.
     */
    private int samplesRemaining = 256;
    /**
     * Insertion order is kept, so the per-chunk keys come first and the global "*" key, added last
     * in compile(), comes last.
     */
    private final Map<String, Long> stamps = new LinkedHashMap<>();

    private NpcBackgroundDefinition(LorvifenNpcEntity npc) {
        this.npc = npc;
        // Registering the NPC's position first makes it node 0, which compile() uses as both the
        // start of the egress chain and the hub of the fallback links.
        node(NpcActorAuthorityService.location(npc));
    }

    /**
     * Order matters: houses first, then rules (which may add nodes), then egress trail links, then
     * the fallback links that cover every node added so far, and the size check comes last.
     */
    static NpcBackgroundPolicy.Plan compile(LorvifenNpcEntity npc) {
        NpcBackgroundDefinition builder = new NpcBackgroundDefinition(npc);
        NpcSettings settings = npc.settings();
        for (NpcHouse house : settings.houses) {
            // node() returns -1 when the 224-node cap is reached, so a house can silently drop out
            // of the plan.
            builder.homes.add(builder.node(new NpcActorAuthorityPolicy.Location(
                    house.dimension, house.x + 0.5, house.y, house.z + 0.5)));
        }
        ArrayList<NpcBackgroundPolicy.Rule> roots = new ArrayList<>();
        for (NpcDayCycle.Entry root : settings.dayCycle.entries) roots.add(builder.rule(root));
        // The egress chain starts at node 0, the NPC's current position.
        int previous = 0;
        for (NpcActorAuthorityPolicy.Location point : NpcNativeWorkService.egress(npc)) {
            int current = builder.node(point);
            // A missing egress point would break the chain, so a full node list rejects the whole
            // egress and aborts the compile instead of skipping the point.
            if (current < 0) {
                NpcNativeWorkService.rejectEgress(npc);
                throw new IllegalArgumentException("work_egress_plan_capacity");
            }
            // Consecutive egress points are joined as trail links, which clearTrailLink() limits
            // to 4 blocks and which may pass beside chests.
            builder.connect(previous, current, true);
            previous = current;
        }
        // Link every node to the starting node and to its predecessor.
        for (int i = 1; i < builder.nodes.size(); i++) {
            // connect() silently drops links that fail its checks, so a node can end up with no
            // edges at all.
            builder.connect(0, i);
            if (i > 1) builder.connect(i - 1, i);
        }
        // The global stamp lets stale() invalidate every plan at once, regardless of which chunks
        // they touch.
        builder.stamps.put("*", NpcWorldData.backgroundStamp(npc.level().getServer(), "*"));
        // Speed is clamped to 0..32, so for example 40 becomes 32 and -1 becomes 0.
        NpcBackgroundPolicy.Plan plan = new NpcBackgroundPolicy.Plan(settings.dayCycle.enabled,
                settings.dayCycle.unloadedExecution.enabled, Math.max(0.0D, Math.min(32.0D, settings.speed)),
                roots, builder.nodes, builder.edges, builder.homes.stream().filter(home -> home >= 0).toList(),
                builder.stamps);
        // The plan is serialized once just to measure it; an oversized plan throws rather than
        // being trimmed.
        if (JSON.toJson(plan).length() > MAX_JSON) throw new IllegalArgumentException("background_definition_size");
        return plan;
    }

    /**
     * Reuses the id of an equal location already in the list, so houses, targets and patrol points
     * at one spot share a node; returns -1 once 224 nodes exist.
     */
    private int node(NpcActorAuthorityPolicy.Location point) {
        int existing = nodes.indexOf(point);
        if (existing >= 0) return existing;
        if (nodes.size() >= 224) return -1;
        nodes.add(point);
        return nodes.size() - 1;
    }

    /**
     * Builds one rule and recursively builds its nested actions, adding every location it mentions
     * as a node.
     */
    private NpcBackgroundPolicy.Rule rule(NpcDayCycle.Entry entry) {
        int target = -1;
        String kind = entry.activity.name();
        // Work entries take a finer kind from their work type; any other activity keeps its enum
        // name.
        if (entry.activity == NpcDayCycle.Activity.WORK) {
            kind = entry.work == NpcDayCycle.Work.STATION ? "STATION"
                    : entry.work == NpcDayCycle.Work.PATROL ? "PATROL" : "WORK";
        }
        // Each of the checks below may overwrite target, so when several apply, the parcel portal
        // wins, then the factory portal, then a custom work site, then the entry's own fixed
        // point.
        if (entry.located && !entry.relativeToNpc) {
            target = node(new NpcActorAuthorityPolicy.Location(entry.dimension, entry.x + 0.5, entry.y, entry.z + 0.5));
        }
        if (entry.activity == NpcDayCycle.Activity.WORK && entry.workSite.origin == NpcWorkSiteSettings.Origin.CUSTOM) {
            target = node(new NpcActorAuthorityPolicy.Location(entry.workSite.dimension, entry.workSite.point.x + 0.5,
                    entry.workSite.point.y, entry.workSite.point.z + 0.5));
        }
        NpcCreateFactoryState factory = npc.createJobs().factoryState();
        if (NpcFactoryMachines.originalDuty(factory, entry)) {
            NpcCreateJobSettings.Point p = factory.originalPortal;
            target = node(new NpcActorAuthorityPolicy.Location(p.dimension, p.x + 0.5, p.y, p.z + 0.5));
        }
        NpcCreateJobState jobs = npc.createJobs().jobState();
        if (NpcCreateParcelWork.originalDuty(jobs, entry)) {
            NpcCreateJobSettings.Point p = jobs.parcel.portal;
            target = node(new NpcActorAuthorityPolicy.Location(p.dimension, p.x + 0.5, p.y, p.z + 0.5));
        }
        // Patrol points come from the entry and are placed in the NPC's current dimension.
        ArrayList<Integer> patrol = new ArrayList<>();
        // Patrol entries may contain -1 ids when the node cap is hit.
        if (kind.equals("PATROL")) {
            for (NpcDayCycle.Point p : entry.patrol)
                patrol.add(node(new NpcActorAuthorityPolicy.Location(npc.level().dimension().identifier().toString(),
                        p.x + 0.5, p.y, p.z + 0.5)));
        }
        ArrayList<NpcBackgroundPolicy.Rule> actions = new ArrayList<>();
        for (NpcDayCycle.Entry action : entry.actions) actions.add(rule(action));
        // A missing chance means 100; the selection is mapped by constant name, so valueOf throws
        // if NpcDayCyclePolicy.Selection has no constant of the same name.
        return new NpcBackgroundPolicy.Rule(entry.start, entry.end, kind, target, patrol,
                entry.chance == null ? 100.0D : entry.chance,
                NpcDayCyclePolicy.Selection.valueOf(entry.selection.name()), entry.actionsDefined, actions);
    }

    private void connect(int from, int to) {
        connect(from, to, false);
    }

    private void connect(int from, int to, boolean actualTrail) {
        // Self-links, links past 512 edges, links between different heights, links longer than 64
        // blocks and links outside the NPC's current dimension are all dropped without error.
        if (from == to || edges.size() >= 512) return;
        NpcActorAuthorityPolicy.Location a = nodes.get(from), b = nodes.get(to);
        if (a.y() != b.y() || NpcBackgroundPolicy.distance(a, b) > 64.0D) return;
        if (!a.dimension().equals(npc.level().dimension().identifier().toString())
                || !b.dimension().equals(a.dimension())) return;
        ServerLevel level = (ServerLevel) npc.level();
        // Two samples per block, minimum one; a 10-block link takes 20 samples, so 21 points are
        // charged to the budget.
        int samples = Math.max(1, (int) Math.ceil(NpcBackgroundPolicy.distance(a, b) * 2.0D));
        if (samples + 1 > samplesRemaining) return;
        // The budget is charged before the clearance test, so a link that then fails still uses up
        // its share.
        samplesRemaining -= samples + 1;
        if (actualTrail) {
            // Trail links are checked with a swept whole-body test.
            if (!clearTrailLink(level, a, b, width(npc), npc.getBbHeight())) return;
        } else {
            for (int i = 0; i <= samples; i++) {
                double t = i / (double) samples;
                NpcActorAuthorityPolicy.Location point = new NpcActorAuthorityPolicy.Location(a.dimension(),
                        a.x() + (b.x() - a.x()) * t, a.y(), a.z() + (b.z() - a.z()) * t);
                if (!safe(level, point, width(npc), npc.getBbHeight())) return;
            }
        }
        // The edge is stored only in the from-to direction; reverse travel depends on a separate
        // connect() call.
        edges.add(new NpcBackgroundPolicy.Edge(from, to));
        // Stamp every chunk column the swept body can touch on this elevation.
        for (int x = (int) Math.floor((Math.min(a.x(), b.x()) - width(npc)) / 16.0D);
             x <= (int) Math.floor((Math.max(a.x(), b.x()) + width(npc)) / 16.0D); x++) {
            for (int z = (int) Math.floor((Math.min(a.z(), b.z()) - width(npc)) / 16.0D);
                 z <= (int) Math.floor((Math.max(a.z(), b.z()) + width(npc)) / 16.0D); z++) {
                String key = cellKey(a.dimension(), x, z);
                stamps.put(key, NpcWorldData.backgroundStamp(npc.level().getServer(), key));
            }
        }
    }

    /**
     * Uses the larger of the two horizontal box sizes, so the footprint tested is a square.
     */
    static double width(LorvifenNpcEntity npc) {
        return Math.max(npc.getBoundingBox().getXsize(), npc.getBoundingBox().getZsize());
    }

    static boolean safe(ServerLevel level, NpcActorAuthorityPolicy.Location at, double width, double height) {
        return safe(level, at, width, height, false);
    }

    /** Like safe(), but lets the body pass through a vanilla chest block as long as
     * it stays clear of the chest's collision shape. */
    static boolean safeTrail(ServerLevel level, NpcActorAuthorityPolicy.Location at, double width, double height) {
        return safe(level, at, width, height, true);
    }

    private static boolean safe(ServerLevel level, NpcActorAuthorityPolicy.Location at, double width, double height,
            boolean actualTrail) {
        // Positions in another dimension, and bodies with a width or height outside (0, 8], are
        // rejected before any block is read.
        if (!at.dimension().equals(level.dimension().identifier().toString()) || width <= 0.0D || width > 8.0D
                || height <= 0.0D || height > 8.0D) return false;
        double half = width * 0.5D;
        // The tiny offset keeps an edge that lies exactly on a block boundary out of the next
        // column; x 10.5 with width 1.0 spans 10.0..11.0 yet tests only column 10.
        int minX = (int) Math.floor(at.x() - half), maxX = (int) Math.floor(at.x() + half - 0.00001D);
        int minZ = (int) Math.floor(at.z() - half), maxZ = (int) Math.floor(at.z() + half - 0.00001D);
        int feet = (int) Math.floor(at.y());
        // The feet must rest within 0.001 of a whole block height, so a location half-way up a
        // slab fails.
        if (Math.abs(at.y() - feet) > 0.001D) return false;
        for (int x = minX; x <= maxX; x++) for (int z = minZ; z <= maxZ; z++) {
            // Only chunks that are already loaded are inspected; none are loaded here.
            LevelChunk chunk = level.getChunkSource().getChunkNow(Math.floorDiv(x, 16), Math.floorDiv(z, 16));
            if (chunk == null) return false;
            BlockPos floor = new BlockPos(x, feet - 1, z);
            if (level.isOutsideBuildHeight(floor) || !level.getWorldBorder().isWithinBounds(floor)) return false;
            BlockState state = chunk.getBlockState(floor);
            // The block below every column must be a vanilla-class, full-collision, fluid-free
            // block other than magma.
            if (!state.getBlock().getClass().getName().startsWith("net.minecraft.")
                    || state.is(Blocks.MAGMA_BLOCK)
                    || !state.isCollisionShapeFullBlock(level, floor) || !state.getFluidState().isEmpty()) return false;
            // Body layers run from the feet up to ceil(y + height) minus one; a 1.95-tall body at
            // y 64 tests layers 64 and 65.
            for (int y = feet; y < (int) Math.ceil(at.y() + height); y++) {
                BlockPos block = new BlockPos(x, y, z);
                if (level.isOutsideBuildHeight(block)) return false;
                BlockState obstacle = chunk.getBlockState(block);
                if (obstacle.isAir()) continue;
                // Off a trail any non-air block fails; on a trail only a vanilla-class chest or
                // trapped chest without fluid may stay, and only if its collision boxes miss the
                // body.
                if (!actualTrail || !(obstacle.is(Blocks.CHEST)
                        || obstacle.is(Blocks.TRAPPED_CHEST))
                        || !obstacle.getBlock().getClass().getName().startsWith("net.minecraft.")
                        || !obstacle.getFluidState().isEmpty()) return false;
                // On a trail a chest block is allowed, but the body must not enter
                // its collision shape.
                AABB box = new AABB(at.x() - half, at.y(), at.z() - half,
                        at.x() + half, at.y() + height, at.z() + half);
                for (AABB shape : obstacle.getCollisionShape(level, block).toAabbs())
                    if (shape.move(x, y, z).intersects(box)) return false;
            }
        }
        return true;
    }

    static boolean clearTrailLink(ServerLevel level, NpcActorAuthorityPolicy.Location a,
            NpcActorAuthorityPolicy.Location b, double width, double height) {
        // Trail links must stay in one dimension at one height and be at most 4 blocks long.
        if (!a.dimension().equals(b.dimension()) || a.y() != b.y() || NpcBackgroundPolicy.distance(a, b) > 4.0D)
            return false;
        // Four samples per block; a 2.5-block link gives 10 samples, so 11 points are each checked
        // with safeTrail().
        int samples = Math.max(1, (int) Math.ceil(NpcBackgroundPolicy.distance(a, b) * 4.0D));
        for (int i = 0; i <= samples; i++) {
            double t = i / (double) samples;
            if (!safeTrail(level, new NpcActorAuthorityPolicy.Location(a.dimension(), a.x() + (b.x() - a.x()) * t,
                    a.y(), a.z() + (b.z() - a.z()) * t), width, height)) return false;
        }
        // The sampled points alone could miss a corner between samples, so a second pass sweeps
        // the body along the whole segment through every block in the rectangle it covers.
        double half = width * 0.5D;
        int minX = (int) Math.floor(Math.min(a.x(), b.x()) - half),
                maxX = (int) Math.floor(Math.max(a.x(), b.x()) + half - 0.00001D);
        int minZ = (int) Math.floor(Math.min(a.z(), b.z()) - half),
                maxZ = (int) Math.floor(Math.max(a.z(), b.z()) + half - 0.00001D);
        int blocks = 0;
        for (int x = minX; x <= maxX; x++) for (int z = minZ; z <= maxZ; z++) {
            LevelChunk chunk = level.getChunkSource().getChunkNow(Math.floorDiv(x, 16), Math.floorDiv(z, 16));
            if (chunk == null) return false;
            for (int y = (int) Math.floor(a.y()); y < (int) Math.ceil(a.y() + height); y++) {
                // More than 256 body blocks fails the link; for example a 0.6-wide, 1.95-tall body
                // going from x 10.5 to 13.5 at fixed z covers 4 columns times 2 layers, which is 8
                // blocks.
                if (++blocks > 256) return false;
                BlockPos point = new BlockPos(x, y, z);
                BlockState state = chunk.getBlockState(point);
                if (state.isAir()) continue;
                boolean chest = (state.is(Blocks.CHEST)
                        || state.is(Blocks.TRAPPED_CHEST))
                        && state.getBlock().getClass().getName().startsWith("net.minecraft.")
                        && state.getFluidState().isEmpty();
                if (chest) for (AABB part : state.getCollisionShape(level, point).toAabbs()) {
                    // Test the swept body against each collision box of the chest.
                    if (NpcSweptClearance.intersects(a.x(), a.z(), b.x(), b.z(), a.y(), width, height,
                            x + part.minX, y + part.minY, z + part.minZ, x + part.maxX, y + part.maxY,
                            z + part.maxZ)) return false;
                } else if (NpcSweptClearance.intersects(a.x(), a.z(), b.x(), b.z(), a.y(), width, height,
                        x, y, z, x + 1, y + 1, z + 1)) return false;
            }
        }
        return true;
    }

    /**
     * True when the chunk map lists at least one player for the chunk that contains the location.
     */
    static boolean watched(ServerLevel level, NpcActorAuthorityPolicy.Location at) {
        ChunkPos pos = new ChunkPos((int) Math.floor(at.x() / 16.0D), (int) Math.floor(at.z() / 16.0D));
        return !level.getChunkSource().chunkMap.getPlayers(pos, false).isEmpty();
    }

    /** True only when the chunk is already loaded, the position is entity-ticking and
     * the chunk's entities are loaded; nothing is loaded here. */
    static boolean active(ServerLevel level, NpcActorAuthorityPolicy.Location at) {
        // Coordinates are floored, so negative positions map to the correct block and chunk.
        BlockPos pos = new BlockPos((int) Math.floor(at.x()), (int) Math.floor(at.y()),
                (int) Math.floor(at.z()));
        return level.getChunkSource().getChunkNow(Math.floorDiv(pos.getX(), 16),
                Math.floorDiv(pos.getZ(), 16)) != null
                && level.isPositionEntityTicking(pos)
                && level.areEntitiesLoaded(ChunkPos.pack(
                Math.floorDiv(pos.getX(), 16), Math.floorDiv(pos.getZ(), 16)));
    }

    /**
     * Builds keys from chunk coordinates, for example "dim/-1,3"; connect() and stale() must use
     * the same format for the stamps to match.
     */
    static String cellKey(String dimension, int x, int z) {
        return dimension + "/" + x + "," + z;
    }

    /**
     * Returns true on the first recorded stamp that no longer equals the world's current value for
     * its key, including the global "*" stamp.
     */
    static boolean stale(MinecraftServer server, NpcBackgroundPolicy.Plan plan) {
        for (Map.Entry<String, Long> stamp : plan.stamps().entrySet())
            if (stamp.getValue().longValue() != NpcWorldData.backgroundStamp(server, stamp.getKey())) return true;
        return false;
    }
}
