/*
 * Configuration for Create jobs: pickup, output, workplace, return, ticker and seat points,
 * delivery routes, timing, and the nested factory settings. Point is a dimension-tagged block
 * position whose key string is used for equality checks and signatures. validate replaces null
 * members with defaults, checks ranges, and requires route addresses to be unique after trimming
 * and lowercasing. signature flattens the job-level settings into one pipe-separated string;
 * factory settings are not part of it.
 */
package net.lorvifen.npc.core;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public final class NpcCreateJobSettings {
    /**
     * Upper bound on the routes list that validate enforces.
     */
    public static final int MAX_ROUTES = 32;

    /** A block position in a dimension. */
    public static final class Point {
        public boolean set; public String dimension = "minecraft:overworld"; public int x, y, z;
        /**
         * x and z are checked as long so that abs of Integer.MIN_VALUE cannot wrap negative; the
         * range check applies whether or not set is true.
         */
        public void validate() { if (dimension == null || dimension.length() > 128 ||
                !dimension.matches("[a-z0-9_.-]+:[a-z0-9_./-]+") || Math.abs((long) x) > 30_000_000L ||
                Math.abs((long) z) > 30_000_000L || y < -2048 || y > 2048)
            throw new IllegalArgumentException("create_job_point"); }
        /**
         * The set flag is part of the key, so an unset point and a set point at the same
         * coordinates never match.
         */
        public String key() { return set + ":" + dimension + ":" + x + ":" + y + ":" + z; }
        /**
         * Copies all five fields into a new Point.
         */
        public Point copy() { var q = new Point(); q.set = set; q.dimension = dimension; q.x = x; q.y = y; q.z = z; return q; }
    }
    /** A delivery route to an NPC recipient or to a container destination. */
    public static final class Route {
        public String address = "", recipient = "", name = "";
        public String dimension = "minecraft:overworld", target = "NPC";
        public Point destination = new Point();
        /**
         * NPC routes need a UUID recipient, compared ignoring case, and container routes need a
         * set destination; the recipient is checked only for NPC routes.
         */
        public void validate() {
            if (address == null || address.isBlank() || address.length() > 256 ||
                    recipient == null || recipient.length() > 36 || name == null || name.length() > 128 ||
                    dimension == null || dimension.length() > 128 || !dimension.matches("[a-z0-9_.-]+:[a-z0-9_./-]+") ||
                    target == null || !List.of("NPC", "CONTAINER").contains(target))
                throw new IllegalArgumentException("create_job_route");
            if (destination == null) destination = new Point();
            destination.validate();
            if (target.equals("CONTAINER")) { if (!destination.set) throw new IllegalArgumentException("create_job_destination"); }
            else { try { if (!UUID.fromString(recipient).toString().equalsIgnoreCase(recipient)) throw new IllegalArgumentException(); }
                catch (RuntimeException invalid) { throw new IllegalArgumentException("create_job_recipient"); } }
        }
    }

    public NpcCreateFactorySettings factory = new NpcCreateFactorySettings();
    public Point source = new Point(), output = new Point(), workplace = new Point(), returns = new Point();
    public Point ticker = new Point(), seat = new Point();
    public List<Route> routes = new ArrayList<>();
    public int batch = 8, interval = 20, recipientWait = 400; public float yaw; public boolean repeat = true;

    /**
     * Null factory and points are replaced with defaults before any check, so validate also
     * repairs the object it checks.
     */
    public void validate() {
        if (factory == null) factory = new NpcCreateFactorySettings();
        factory.validate();
        if (!Float.isFinite(yaw) || Math.abs(yaw) > 360_000.0F) throw new IllegalArgumentException("create_job_yaw");
        if (source == null) source = new Point(); if (output == null) output = new Point();
        if (workplace == null) workplace = new Point(); if (returns == null) returns = new Point();
        if (ticker == null) ticker = new Point(); if (seat == null) seat = new Point();
        source.validate(); output.validate(); workplace.validate(); returns.validate(); ticker.validate(); seat.validate();
        if (batch < 1 || batch > 64 || interval < 4 || interval > 1200 || recipientWait < 20 ||
                recipientWait > 24_000 || routes == null || routes.size() > MAX_ROUTES)
            throw new IllegalArgumentException("create_job");
        var addresses = new HashSet<String>();
        for (var route : routes) {
            if (route == null) throw new IllegalArgumentException("create_job_route"); route.validate();
            // Addresses are compared after trim and lowercase, so " Mill" and "mill" clash.
            if (!addresses.add(normalizeAddress(route.address)))
                throw new IllegalArgumentException("create_job_duplicate_address");
            // A container route may not deliver back to the source when source is set.
            if (route.target.equals("CONTAINER") && source.set &&
                    source.key().equals(route.destination.key()))
                throw new IllegalArgumentException("create_job_destination_is_source");
        }
    }

    /**
     * Maps null to the empty string, then trims and lowercases with the root locale.
     */
    public static String normalizeAddress(String value) { return value == null ? "" : value.trim().toLowerCase(Locale.ROOT); }
    /**
     * Covers polish, package delivery and stock keeper jobs plus the four factory types.
     */
    public static boolean handles(String type) {
        return "CREATE_POLISH".equals(type) || "CREATE_PACKAGE_DELIVERY".equals(type) ||
                "CREATE_STOCK_KEEPER".equals(type) || NpcCreateFactorySettings.handles(type);
    }

    /**
     * Route names are not included, so renaming a route leaves the signature unchanged.
     */
    public String signature() {
        var builder = new StringBuilder(source.key()).append('|').append(output.key()).append('|')
                .append(workplace.key()).append('|').append(returns.key()).append('|').append(ticker.key())
                .append('|').append(seat.key()).append('|').append(batch).append('|').append(interval)
                .append('|').append(recipientWait).append('|').append(repeat)
                .append('|').append(yaw);
        // Target and destination are appended only for container routes.
        for (var route : routes) { builder.append('|').append(route.address).append(':').append(route.recipient)
                .append(':').append(route.dimension);
            if ("CONTAINER".equals(route.target)) builder.append(':').append(route.target).append(':').append(route.destination.key()); }
        return builder.toString();
    }
}
