/*
 * Vets a Create kinetic assembly block by block against one 16×16 cell column and a height range,
 * collecting the accepted positions. Any bad block latches rejection for the rest of the policy's
 * life. Factory mode also admits press, depot and motor blocks and needs both a press and a depot
 * to complete. Logistics mode admits stock and packager blocks and requires factory mode. Callers
 * pass each block through component and then ask complete.
 */
package net.lorvifen.npc.core;

import java.util.HashSet;
import java.util.Set;

public final class NpcKineticDomainPolicy {

    /**
     * Caps both the number of distinct accepted positions and any reported network size.
     */
    public static final int MAX_COMPONENTS = 64;

    private static final Set<String> TYPES = Set.of(
            "create:simple_kinetic", "create:gearbox", "create:encased_shaft",
            "create:encased_cogwheel", "create:encased_large_cogwheel", "create:clutch",
            "create:gearshift", "create:hand_crank", "create:valve_handle");
    private static final Set<String> FACTORY = Set.of(
            "create:mechanical_press", "create:depot", "create:motor");
    private static final Set<String> LOGISTICS = Set.of(
            "create:stock_ticker", "create:packager_link", "create:packager");

    public record Point(int x, int y, int z) {}

    private final int cellX;
    private final int cellZ;
    private final int minY;
    private final int maxY;

    private final Set<Point> points = new HashSet<>();
    private final boolean factory;

    private final boolean logistics;

    private boolean rejected;

    private boolean press;

    private boolean depot;

    public NpcKineticDomainPolicy(int x, int z, int minY, int maxY) {
        this(x, z, minY, maxY, false);
    }

    public NpcKineticDomainPolicy(int x, int z, int minY, int maxY, boolean factory) {
        this(x, z, minY, maxY, factory, false);
    }

    public NpcKineticDomainPolicy(int x, int z, int minY, int maxY, boolean factory,
                                  boolean logistics) {
        // Refuses an inverted height range, either bound beyond ±2048, and logistics without
        // factory.
        if (minY > maxY || minY < -2048 || maxY > 2048 || (logistics && !factory)) {
            throw new IllegalArgumentException("kinetic_domain_height");
        }
        this.cellX = x;
        this.cellZ = z;
        this.minY = minY;
        this.maxY = maxY;
        this.factory = factory;
        this.logistics = logistics;
    }

    public static boolean logisticsType(String id) {
        return id != null && LOGISTICS.contains(id);
    }

    public boolean component(String id, Point at, Point source, int networkSize) {
        if (rejected) {
            return false;
        }
        if (id == null || at == null) {
            return reject();
        }
        // Blocks outside the create namespace are accepted but not recorded, so they neither count
        // toward the cap nor make the domain complete.
        if (!id.startsWith("create:")) {
            return true;
        }
        // A duplicate position also rejects: when the set is full, the contains guard lets a
        // repeat through, and then add returns false.
        if (!(TYPES.contains(id) || (factory && FACTORY.contains(id))
                || (logistics && LOGISTICS.contains(id)))
                || !inside(at)
                || (source != null && !inside(source))
                || networkSize < 0
                || networkSize > MAX_COMPONENTS
                || (points.size() >= MAX_COMPONENTS && !points.contains(at))
                || !points.add(at)) {
            return reject();
        }
        // These flags stay set once raised, so a press and a depot may arrive in any order.
        press |= id.equals("create:mechanical_press");
        depot |= id.equals("create:depot");
        return true;
    }

    /**
     * The block must lie in the given cell, and the cell's outer ring (local 0 or 15) is excluded,
     * leaving local 1 to 14. Example: x = -1 falls in cell -1 at local 15 and is excluded; x = 17
     * falls in cell 1 at local 1 and is accepted.
     */
    public static boolean insideCell(int cellX, int cellZ, int minY, int maxY, Point at) {
        return Math.floorDiv(at.x(), 16) == cellX
                && Math.floorDiv(at.z(), 16) == cellZ
                && Math.floorMod(at.x(), 16) > 0
                && Math.floorMod(at.x(), 16) < 15
                && Math.floorMod(at.z(), 16) > 0
                && Math.floorMod(at.z(), 16) < 15
                && at.y() >= minY
                && at.y() <= maxY;
    }

    private boolean inside(Point at) {
        return insideCell(cellX, cellZ, minY, maxY, at);
    }

    private boolean reject() {
        rejected = true;
        return false;
    }

    /**
     * Also needs at least one recorded create block, so a policy fed only non-create ids is never
     * complete.
     */
    public boolean complete() {
        return !rejected && !points.isEmpty() && (!factory || (press && depot));
    }

    public int components() {
        return points.size();
    }
}
