/*
 * Builds work-domain boxes for an NPC's day-cycle entries. Each box has inclusive block bounds, a
 * chunk-column center, a kind string and a hashed id. compile picks a builder by work type. Create
 * parcel, process, control and kinetic jobs always span the full 16x16 chunk containing the origin
 * and vary only in height. Block work, haul and cooking grow a box around the anchor, the origin
 * and any output points. cargo widens an existing domain. The Domain constructor then requires
 * every box to stay inside its center's chunk column.
 */
package net.lorvifen.npc;

import java.util.ArrayList;
import java.util.List;

import net.lorvifen.npc.core.NpcActorAuthorityPolicy;
import net.lorvifen.npc.core.NpcCreateJobSettings;
import net.lorvifen.npc.core.NpcCreateParcelState;
import net.lorvifen.npc.core.NpcWorkCargo;
import net.lorvifen.npc.core.NpcWorkPolicy;
import net.minecraft.core.BlockPos;

public final class NpcWorkDomainRegistry {
    private NpcWorkDomainRegistry() {}

    /**
     * Validates the cargo and rejects quarantined cargo. When no cargo is present, the base domain
     * is returned unchanged. Otherwise the bounds grow to every reservation destination, which
     * must be in the same dimension. A destination outside the base chunk column makes the
     * constructor throw work_domain_bounds.
     */
    public static Domain cargo(Domain base, NpcWorkCargo cargo) {
        cargo.validate();
        if (cargo.quarantined) throw new IllegalArgumentException("reconciliation");
        if (!cargo.present()) return base;
        int minX = base.minX;
        int maxX = base.maxX;
        int minY = base.minY;
        int maxY = base.maxY;
        int minZ = base.minZ;
        int maxZ = base.maxZ;
        for (var entry : cargo.reservations) {
            NpcWorkPolicy.Address destination = entry.destination;
            if (!destination.dimension().equals(base.center.dimension())) {
                throw new IllegalArgumentException("work_domain_original_output");
            }
            minX = Math.min(minX, destination.x());
            maxX = Math.max(maxX, destination.x());
            // Each destination gets one block below and two above: a destination at y 64 makes the
            // range reach at least 63..66.
            minY = Math.min(minY, destination.y() - 1);
            maxY = Math.max(maxY, destination.y() + 2);
            minZ = Math.min(minZ, destination.z());
            maxZ = Math.max(maxZ, destination.z());
        }
        // Prefixing the base id keeps the new id distinct from that of another base that happens
        // to have the same bounds.
        String identity = base.id + "/" + minX + "," + maxX + "," + minY + "," + maxY + ","
                + minZ + "," + maxZ;
        return new Domain(NpcWorkExecution.hash(identity), base.center, base.kind, minX, maxX,
                minY, maxY, minZ, maxZ);
    }

    /**
     * center holds chunk coordinates, as the checks against Math.floorDiv(coordinate, 16) show.
     */
    public record Domain(String id, net.lorvifen.npc.core.NpcWorkDomainPolicy.Cell center, String kind,
                  int minX, int maxX, int minY, int maxY, int minZ, int maxZ) {
        public Domain {
            // The id must be 64 lowercase hex characters, kind at most 40 characters, and Y within
            // -2048..2048. All X and Z bounds must lie in the center chunk: a center x of 3 allows
            // only X 48..63.
            if (id == null || !id.matches("[a-f0-9]{64}") || center == null || kind == null
                    || kind.length() > 40 || minX > maxX || minY > maxY || minZ > maxZ
                    || Math.floorDiv(minX, 16) != center.x() || Math.floorDiv(maxX, 16) != center.x()
                    || Math.floorDiv(minZ, 16) != center.z() || Math.floorDiv(maxZ, 16) != center.z()
                    || minY < -2048 || maxY > 2048) {
                throw new IllegalArgumentException("work_domain_bounds");
            }
        }

        /**
         * Every bound is inclusive.
         */
        public boolean contains(BlockPos pos) {
            return pos.getX() >= minX && pos.getX() <= maxX && pos.getY() >= minY
                    && pos.getY() <= maxY && pos.getZ() >= minZ && pos.getZ() <= maxZ;
        }
    }

    /**
     * Branches are tested in order, so an entry accepted by NpcKineticWorkController.handles
     * becomes a kinetic domain before the COOK branch is reached. Only MINE, FARM, LUMBER and HAUL
     * reach the point-based code after that; other kinds throw.
     */
    public static Domain compile(NpcDayCycle.Entry entry, NpcActorAuthorityPolicy.Location origin) {
        if (entry.work == NpcDayCycle.Work.CREATE_PACKAGE_DELIVERY) {
            return parcelPlan(entry.createJob, origin);
        }
        if (entry.work == NpcDayCycle.Work.CREATE_PROCESS) {
            return factory(entry.createJob, origin);
        }
        if (entry.work == NpcDayCycle.Work.CREATE_CONTROL) return control(entry, origin);
        if (NpcKineticWorkController.handles(entry)) return kinetic(entry, origin);
        if (entry.work == NpcDayCycle.Work.COOK) return cooking(entry, origin);
        // These kinds need an absolute located point in the origin's dimension.
        if (!entry.located || entry.relativeToNpc
                || !origin.dimension().equals(entry.dimension)) {
            throw new IllegalArgumentException("work_domain_points_missing");
        }
        int anchorX = entry.x;
        int anchorY = entry.y;
        int anchorZ = entry.z;
        // HAUL keeps these defaults: no horizontal padding around the anchor and a height of 8
        // above it.
        int radius = 0;
        int height = 8;
        switch (entry.work) {
            case MINE, FARM, LUMBER -> {
                // The extra radius is the canopy only when pickupDrops is set, and 1 otherwise.
                // For example, MINE with radius 5 and pickupDrops gives 7, FARM with radius 5 and
                // pickupDrops gives 6, and any kind without pickupDrops gives 6.
                int canopy = entry.work == NpcDayCycle.Work.MINE
                        || entry.work == NpcDayCycle.Work.LUMBER ? 2 : 1;
                radius = entry.radius + (entry.pickupDrops ? canopy : 1);
                // LUMBER always reaches 32 above the anchor, while MINE and FARM reach
                // miningHeight plus 3.
                height = entry.work == NpcDayCycle.Work.LUMBER ? 32 : entry.miningHeight + 3;
            }
            case HAUL -> {
                if (!entry.job.outputSet || !entry.job.dimension.equals(origin.dimension())) {
                    throw new IllegalArgumentException("work_domain_output_missing");
                }
            }
            default -> throw new IllegalArgumentException("work_domain_adapter_unavailable");
        }
        // The origin is floored before comparing, so an x of -0.5 counts as block -1.
        int minX = Math.min(anchorX - radius, (int) Math.floor(origin.x()));
        int maxX = Math.max(anchorX + radius, (int) Math.floor(origin.x()));
        int minZ = Math.min(anchorZ - radius, (int) Math.floor(origin.z()));
        int maxZ = Math.max(anchorZ + radius, (int) Math.floor(origin.z()));
        // Y spans from two below the anchor (or one below the origin) up to anchor plus height (or
        // the origin block).
        int minY = Math.min(anchorY - 2, (int) Math.floor(origin.y()) - 1);
        int maxY = Math.max(anchorY + height, (int) Math.floor(origin.y()));
        // && binds tighter than ||, so this reads as HAUL, or any kind with both deliver and
        // outputSet. HAUL already required outputSet above.
        if (entry.work == NpcDayCycle.Work.HAUL
                || entry.job.deliver && entry.job.outputSet) {
            NpcDayCycle.Point output = entry.job.output;
            minX = Math.min(minX, output.x);
            maxX = Math.max(maxX, output.x);
            minZ = Math.min(minZ, output.z);
            maxZ = Math.max(maxZ, output.z);
            // The output point gets no horizontal padding, one block below and two above.
            minY = Math.min(minY, output.y - 1);
            maxY = Math.max(maxY, output.y + 2);
        }
        // The center is the chunk of the floored origin: x -0.5 floors to -1, which lies in chunk
        // -1.
        var center = new net.lorvifen.npc.core.NpcWorkDomainPolicy.Cell(
                origin.dimension(), Math.floorDiv((int) Math.floor(origin.x()), 16),
                Math.floorDiv((int) Math.floor(origin.z()), 16));
        // The identity combines the center, work name and all six bounds, so equal inputs yield
        // the same id.
        String identity = center + "/" + entry.work + "/" + minX + "," + maxX + ","
                + minY + "," + maxY + "," + minZ + "," + maxZ;
        return new Domain(NpcWorkExecution.hash(identity), center,
                entry.work.name(), minX, maxX, minY, maxY, minZ, maxZ);
    }

    /**
     * Covers the source, the returns point and every route destination. Routes must be non-empty,
     * and every route must target CONTAINER. The plan signature is hashed to form the identity
     * passed on.
     */
    static Domain parcelPlan(NpcCreateJobSettings plan, NpcActorAuthorityPolicy.Location origin) {
        plan.validate();
        ArrayList<NpcCreateJobSettings.Point> points = new ArrayList<>();
        points.add(plan.source);
        points.add(plan.returns);
        if (plan.routes.isEmpty()) throw new IllegalArgumentException("parcel_routes_missing");
        for (var route : plan.routes) {
            if (!route.target.equals("CONTAINER")) {
                throw new IllegalArgumentException("parcel_actor_transfer_unverified");
            }
            points.add(route.destination);
        }
        return parcelPoints(points, origin, NpcWorkExecution.hash(plan.signature()));
    }

    /**
     * Builds the domain for a running parcel from four points, including the portal. Its
     * definition string is used directly as the identity.
     */
    static Domain parcel(NpcCreateParcelState parcel, NpcActorAuthorityPolicy.Location origin) {
        return parcelPoints(List.of(parcel.source, parcel.destination, parcel.returns,
                parcel.portal), origin, parcel.definition);
    }

    /**
     * X and Z always cover the origin's whole chunk. Each point must be set, in the origin's
     * dimension and chunk, and at a block offset of 2..13 inside that chunk, which keeps two
     * blocks from every chunk edge.
     */
    private static Domain parcelPoints(List<NpcCreateJobSettings.Point> points,
            NpcActorAuthorityPolicy.Location origin, String identity) {
        var center = new net.lorvifen.npc.core.NpcWorkDomainPolicy.Cell(origin.dimension(),
                Math.floorDiv((int) Math.floor(origin.x()), 16),
                Math.floorDiv((int) Math.floor(origin.z()), 16));
        int minY = (int) Math.floor(origin.y()) - 2;
        // The starting range is origin-2..origin+3: an origin y of 64.7 gives 62..67, and a point
        // at y 70 then raises maxY to 73.
        int maxY = minY + 5;
        for (var point : points) {
            if (!point.set || !point.dimension.equals(origin.dimension())
                    || Math.floorDiv(point.x, 16) != center.x()
                    || Math.floorDiv(point.z, 16) != center.z()
                    || Math.floorMod(point.x, 16) < 2 || Math.floorMod(point.x, 16) > 13
                    || Math.floorMod(point.z, 16) < 2 || Math.floorMod(point.z, 16) > 13) {
                throw new IllegalArgumentException("parcel_domain_boundary");
            }
            minY = Math.min(minY, point.y - 2);
            maxY = Math.max(maxY, point.y + 3);
        }
        int minX = center.x() * 16;
        int maxX = minX + 15;
        int minZ = center.z() * 16;
        int maxZ = minZ + 15;
        // X and Z follow from the center, so only the center, the identity and the Y range go into
        // the id.
        String id = NpcWorkExecution.hash(center + "/CREATE_PACKAGE/"
                + identity + "/" + minY + "," + maxY);
        return new Domain(id, center, "CREATE_PACKAGE", minX, maxX, minY, maxY, minZ, maxZ);
    }

    /**
     * Requires input and result to be set at the same key, with exactly one material that differs
     * from the result item. The points share parcel's chunk and margin rules. Each point widens Y
     * to y-3..y+5 around a base of origin-3..origin+3.
     */
    static Domain factory(NpcCreateJobSettings plan, NpcActorAuthorityPolicy.Location origin) {
        plan.validate();
        var factory = plan.factory;
        if (!factory.input.set || !factory.result.set || !factory.input.key().equals(factory.result.key())
                || factory.materials.size() != 1 || factory.materials.get(0).item.equals(factory.resultItem)) {
            throw new IllegalArgumentException("factory_process_shape_unverified");
        }
        var center = new net.lorvifen.npc.core.NpcWorkDomainPolicy.Cell(origin.dimension(),
                Math.floorDiv((int) Math.floor(origin.x()), 16),
                Math.floorDiv((int) Math.floor(origin.z()), 16));
        int minY = (int) Math.floor(origin.y()) - 3;
        int maxY = minY + 6;
        var points = new ArrayList<NpcCreateJobSettings.Point>(List.of(plan.source, factory.input, plan.output));
        // The ticker is checked only when autoSupply is on, and autoSupply also changes the kind
        // below.
        if (factory.autoSupply) points.add(plan.ticker);
        for (var point : points) {
            if (!point.set || !point.dimension.equals(origin.dimension())
                    || Math.floorDiv(point.x, 16) != center.x()
                    || Math.floorDiv(point.z, 16) != center.z()
                    || Math.floorMod(point.x, 16) < 2 || Math.floorMod(point.x, 16) > 13
                    || Math.floorMod(point.z, 16) < 2 || Math.floorMod(point.z, 16) > 13) {
                throw new IllegalArgumentException("factory_process_boundary");
            }
            minY = Math.min(minY, point.y - 3);
            maxY = Math.max(maxY, point.y + 5);
        }
        int minX = center.x() * 16;
        int maxX = minX + 15;
        int minZ = center.z() * 16;
        int maxZ = minZ + 15;
        String kind = factory.autoSupply ? "CREATE_PROCESS_ORDER" : "CREATE_PROCESS";
        // Both signatures and the Y range enter the identity, so the same plan at another height
        // gets a different id.
        String identity = center + "/" + kind + "/" + plan.signature() + "/"
                + factory.signature() + "/" + minY + "," + maxY;
        return new Domain(NpcWorkExecution.hash(identity), center, kind, minX, maxX, minY, maxY, minZ, maxZ);
    }

    /**
     * Cooking takes its anchor from a CUSTOM work site or else from an absolute located entry. The
     * box covers the anchor and the origin, from one below to three above the higher of the two.
     * It then grows around source, station and output. The result must still fit one chunk column,
     * or the constructor throws.
     */
    private static Domain cooking(NpcDayCycle.Entry entry,
            NpcActorAuthorityPolicy.Location origin) {
        var cooking = entry.cooking;
        cooking.validate();
        int anchorX;
        int anchorY;
        int anchorZ;
        String dimension;
        if (entry.workSite.origin == NpcWorkSiteSettings.Origin.CUSTOM) {
            anchorX = entry.workSite.point.x;
            anchorY = entry.workSite.point.y;
            anchorZ = entry.workSite.point.z;
            dimension = entry.workSite.dimension;
        } else if (entry.located && !entry.relativeToNpc) {
            anchorX = entry.x;
            anchorY = entry.y;
            anchorZ = entry.z;
            dimension = entry.dimension;
        } else {
            throw new IllegalArgumentException("cooking_work_portal_missing");
        }
        if (!dimension.equals(origin.dimension())) {
            throw new IllegalArgumentException("cooking_work_dimension");
        }
        int minX = Math.min(anchorX, (int) Math.floor(origin.x()));
        int maxX = Math.max(anchorX, (int) Math.floor(origin.x()));
        int minZ = Math.min(anchorZ, (int) Math.floor(origin.z()));
        int maxZ = Math.max(anchorZ, (int) Math.floor(origin.z()));
        int minY = Math.min(anchorY, (int) Math.floor(origin.y())) - 1;
        int maxY = Math.max(anchorY, (int) Math.floor(origin.y())) + 3;
        for (var point : List.of(cooking.source, cooking.station, cooking.output)) {
            if (!point.set || !point.dimension.equals(dimension)) {
                throw new IllegalArgumentException("cooking_work_points_missing");
            }
            // The station is chosen by reference and padded by 3 blocks, the others by 1: a
            // station at x 40 covers 37..43.
            int radius = point == cooking.station ? 3 : 1;
            minX = Math.min(minX, point.x - radius);
            maxX = Math.max(maxX, point.x + radius);
            minZ = Math.min(minZ, point.z - radius);
            maxZ = Math.max(maxZ, point.z + radius);
            // Every cooking point adds two blocks below and three above.
            minY = Math.min(minY, point.y - 2);
            maxY = Math.max(maxY, point.y + 3);
        }
        var center = new net.lorvifen.npc.core.NpcWorkDomainPolicy.Cell(
                dimension, Math.floorDiv((int) Math.floor(origin.x()), 16),
                Math.floorDiv((int) Math.floor(origin.z()), 16));
        String identity = center + "/COOK/" + minX + "," + maxX + "," + minY + "," + maxY
                + "," + minZ + "," + maxZ;
        return new Domain(NpcWorkExecution.hash(identity), center, "COOK", minX, maxX, minY,
                maxY, minZ, maxZ);
    }

    /**
     * Allows only CRANK or VALVE actuators and rejects a FLUID sensor kind. The workplace and
     * sensor follow the chunk-and-margin rule, each widening Y by 3 either way around a base of
     * origin-3..origin+3.
     */
    private static Domain control(NpcDayCycle.Entry entry,
            NpcActorAuthorityPolicy.Location origin) {
        var plan = entry.createJob;
        plan.validate();
        var factory = plan.factory;
        if (!List.of("CRANK", "VALVE").contains(factory.actuator)
                || factory.sensorKind.equals("FLUID")) {
            throw new IllegalArgumentException("create_control_dependencies_unverified");
        }
        var center = new net.lorvifen.npc.core.NpcWorkDomainPolicy.Cell(origin.dimension(),
                Math.floorDiv((int) Math.floor(origin.x()), 16),
                Math.floorDiv((int) Math.floor(origin.z()), 16));
        int minY = (int) Math.floor(origin.y()) - 3;
        int maxY = minY + 6;
        for (var point : List.of(plan.workplace, factory.sensor)) {
            if (!point.set || !point.dimension.equals(origin.dimension())
                    || Math.floorDiv(point.x, 16) != center.x()
                    || Math.floorDiv(point.z, 16) != center.z()
                    || Math.floorMod(point.x, 16) < 2 || Math.floorMod(point.x, 16) > 13
                    || Math.floorMod(point.z, 16) < 2 || Math.floorMod(point.z, 16) > 13) {
                throw new IllegalArgumentException("create_control_domain_boundary");
            }
            minY = Math.min(minY, point.y - 3);
            maxY = Math.max(maxY, point.y + 3);
        }
        int minX = center.x() * 16;
        int maxX = minX + 15;
        int minZ = center.z() * 16;
        int maxZ = minZ + 15;
        // The Y range is left out of this identity, so one plan and reverse setting share an id at
        // any origin height.
        String identity = center + "/CREATE_CONTROL/" + plan.signature() + "/"
                + factory.signature() + "/" + entry.kinetics.reverse;
        return new Domain(NpcWorkExecution.hash(identity), center, "CREATE_CONTROL",
                minX, maxX, minY, maxY, minZ, maxZ);
    }

    /**
     * The target must lie in the origin's chunk at a block offset of 1..14, so x 47 (offset 15) is
     * rejected. Y spans the target and origin, padded by 3 either way. An operating position needs
     * only to lie in the same chunk, with no margin, and widens Y to y-1..y+2.
     */
    private static Domain kinetic(NpcDayCycle.Entry entry,
            NpcActorAuthorityPolicy.Location origin) {
        var kinetic = entry.kinetics;
        kinetic.validate();
        if (!kinetic.targetSet || !kinetic.dimension.equals(origin.dimension())) {
            throw new IllegalArgumentException("kinetic_work_target_missing");
        }
        var center = new net.lorvifen.npc.core.NpcWorkDomainPolicy.Cell(origin.dimension(),
                Math.floorDiv((int) Math.floor(origin.x()), 16),
                Math.floorDiv((int) Math.floor(origin.z()), 16));
        if (Math.floorDiv(kinetic.x, 16) != center.x() || Math.floorDiv(kinetic.z, 16) != center.z()
                || Math.floorMod(kinetic.x, 16) < 1 || Math.floorMod(kinetic.x, 16) > 14
                || Math.floorMod(kinetic.z, 16) < 1 || Math.floorMod(kinetic.z, 16) > 14) {
            throw new IllegalArgumentException("kinetic_work_boundary");
        }
        int minY = Math.min(kinetic.y, (int) Math.floor(origin.y())) - 3;
        int maxY = Math.max(kinetic.y, (int) Math.floor(origin.y())) + 3;
        if (kinetic.positionSet) {
            if (Math.floorDiv(kinetic.positionX, 16) != center.x()
                    || Math.floorDiv(kinetic.positionZ, 16) != center.z()) {
                throw new IllegalArgumentException("kinetic_operating_position_boundary");
            }
            minY = Math.min(minY, kinetic.positionY - 1);
            maxY = Math.max(maxY, kinetic.positionY + 2);
        }
        int minX = center.x() * 16;
        int maxX = minX + 15;
        int minZ = center.z() * 16;
        int maxZ = minZ + 15;
        // The kind is the work name, so each kinetic work type gets its own id space.
        String kind = entry.work.name();
        String id = NpcWorkExecution.hash(center + "/" + kind + "/" + kinetic.signature()
                + "/" + minY + "," + maxY);
        return new Domain(id, center, kind, minX, maxX, minY, maxY, minZ, maxZ);
    }
}
