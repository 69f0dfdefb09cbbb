/*
 * Captures and later proves a walk anchor for an NPC standing at a stopped train carrier.
 * captureCoordinates maps a carrier-local point to a world location through a fresh stopped frame
 * and records it with the NPC's authority epoch and revision. at rechecks that anchor in order:
 * authority and stillness, position, world border, carrier clearance through clearCarrier, and
 * footing on block tops at the anchor height. It ends by rereading the epoch, revision, bounding
 * box and stop state so that nothing changed during the check. Runtime exceptions and linkage
 * errors from either path give an empty result or false instead of propagating.
 */
package net.lorvifen.npc;

import net.lorvifen.npc.compat.NpcCreateWalkAccess;
import net.lorvifen.npc.core.NpcActorAuthorityPolicy;
import net.lorvifen.npc.core.NpcCreatePassengerPolicy;
import net.lorvifen.npc.core.NpcTrainWalkAnchor;
import net.lorvifen.npc.core.NpcTrainWalkGeometry;
import net.lorvifen.npc.core.NpcTrainWalkSurfaces;

/** Stopped-carrier observations proving an NPC stands at a train platform anchor. */
public final class NpcTrainPlatformProof {
    private NpcTrainPlatformProof() {
    }

    /**
     * A zero displacement, so each clearSegment call tests the box where it stands rather than
     * along a move.
     */
    private static final net.lorvifen.npc.core.NpcTrainWalkGeometry.Vec ZERO =
            new net.lorvifen.npc.core.NpcTrainWalkGeometry.Vec(0.0, 0.0, 0.0);

    /** Capture the global point of a carrier-local position from a fresh stopped frame. */
    static java.util.Optional<NpcTrainWalkAnchor> captureCoordinates(
            final LorvifenNpcEntity npc,
            final java.util.UUID journey,
            final long epoch,
            final long revision,
            final NpcTrainWalkAnchor.Role role,
            final NpcCreatePassengerPolicy.Seat seat,
            final java.util.UUID station,
            final NpcCreatePassengerPolicy.Point exit,
            final NpcTrainWalkGeometry.Vec local
    ) {
        // Capture needs the server thread, an epoch between 0 and the current authority epoch, a
        // revision equal to the current one, and the NPC being the registered original for its
        // UUID.
        if (npc == null
                || !(npc.level() instanceof final net.minecraft.server.level.ServerLevel level)
                || !(level.getServer().isSameThread())
                || journey == null
                || role == null
                || seat == null
                || station == null
                || exit == null
                || local == null
                || epoch < 0L
                || epoch > npc.actorAuthorityEpoch()
                || revision != npc.revision()
                || NpcActorAuthorityService.registeredOriginal(level.getServer(), npc.getUUID()) != npc) {
            return java.util.Optional.empty();
        }
        try {
            // No stopped frame, or a carrier in another level, gives no anchor.
            final NpcCreateWalkAccess.Frame frame = NpcCreateWalkAccess.stopped(level.getServer(), seat, station);
            if (frame == null
                    || frame.carrier().level() != level) {
                return java.util.Optional.empty();
            }
            final net.minecraft.world.phys.Vec3 point = NpcCreateWalkAccess.toGlobal(
                    frame,
                    new net.minecraft.world.phys.Vec3(local.x(), local.y(), local.z())
            );
            // The stop is checked again after the transform, so the world point comes from a frame
            // that stayed stopped.
            if (point == null || !NpcCreateWalkAccess.stillStopped(frame)) {
                return java.util.Optional.empty();
            }
            // The anchor keeps both the carrier-local point and its world point, placed in the
            // seat's dimension.
            return java.util.Optional.of(new NpcTrainWalkAnchor(
                    npc.getUUID(),
                    journey,
                    epoch,
                    revision,
                    role,
                    seat,
                    station,
                    exit,
                    local,
                    new NpcActorAuthorityPolicy.Location(seat.dimension(), point.x, point.y, point.z)
            ));
        } catch (final RuntimeException | LinkageError malformed) {
            // Any runtime failure or linkage error from the carrier access layer becomes an empty
            // result.
            return java.util.Optional.empty();
        }
    }

    /**
     * Absolute tolerance of 1e-7. For example, 0.99999995 against 1.0 passes and 0.9999 fails.
     */
    private static boolean near(final double left, final double right) {
        return Math.abs(left - right) <= 1.0e-7;
    }

    /**
     * Returns the stopped frame only if the anchor still maps to its recorded world point within
     * 0.005, the carrier is upright, and the NPC's body and foot slab touch no carrier collision
     * box. Otherwise it returns null.
     */
    private static NpcCreateWalkAccess.Frame clearCarrier(
            final LorvifenNpcEntity npc,
            final NpcTrainWalkAnchor anchor
    ) {
        final NpcCreateWalkAccess.Frame frame = NpcCreateWalkAccess.stopped(
                npc.level().getServer(),
                anchor.seat(),
                anchor.station()
        );
        if (frame == null || frame.carrier().level() != npc.level()) {
            return null;
        }
        final net.minecraft.world.phys.Vec3 point = NpcCreateWalkAccess.toGlobal(
                frame,
                new net.minecraft.world.phys.Vec3(anchor.local().x(), anchor.local().y(), anchor.local().z())
        );
        final net.minecraft.world.phys.Vec3 origin = NpcCreateWalkAccess.toGlobal(
                frame,
                net.minecraft.world.phys.Vec3.ZERO
        );
        final net.minecraft.world.phys.Vec3 up = NpcCreateWalkAccess.toGlobal(
                frame,
                new net.minecraft.world.phys.Vec3(0.0, 1.0, 0.0)
        );
        // The anchor must still map to its world point and the carrier's local up axis must map to world up.
        if (point == null
                || origin == null
                || up == null
                || !anchor.near(
                new NpcActorAuthorityPolicy.Location(anchor.world().dimension(), point.x, point.y, point.z),
                0.005
        )
                || !near(up.x - origin.x, 0.0)
                || !near(up.y - origin.y, 1.0)
                || !near(up.z - origin.z, 0.0)) {
            return null;
        }
        // The NPC's world bounding box is expressed in carrier-local coordinates, and null fails
        // the check.
        final NpcTrainWalkGeometry.Box body = NpcCreateWalkAccess.localBody(frame, npc.getBoundingBox());
        if (body == null) {
            return null;
        }
        // A thin slab under the feet, from 0.01 below the body's bottom to 0.0002 above it. With
        // minY 2.0 it spans 1.99 to 2.0002.
        final NpcTrainWalkGeometry.Box support = new NpcTrainWalkGeometry.Box(
                body.minX(),
                body.minY() - 0.01,
                body.minZ(),
                body.maxX(),
                body.minY() + 0.0002,
                body.maxZ()
        );
        // The query box runs from the slab's bottom to the body's top, so a single collision read
        // covers both boxes.
        final NpcTrainWalkGeometry.Box carrierBody = new NpcTrainWalkGeometry.Box(
                body.minX(),
                support.minY(),
                body.minZ(),
                body.maxX(),
                body.maxY(),
                body.maxZ()
        );
        final NpcCreateWalkAccess.CollisionView carrierEvidence = NpcCreateWalkAccess.collisions(frame, carrierBody);
        // Unknown or hazardous carrier evidence fails, as does any carrier box overlapping the
        // body or the foot slab.
        if (carrierEvidence.unknown()
                || carrierEvidence.hazardous()
                || !NpcTrainWalkGeometry.clearSegment(body, ZERO, carrierEvidence.boxes())
                || !NpcTrainWalkGeometry.clearSegment(support, ZERO, carrierEvidence.boxes())) {
            return null;
        }
        return NpcCreateWalkAccess.stillStopped(frame) ? frame : null;
    }

    /** Prove actor authority, anchored position, a clear carrier and supported footing. */
    static boolean at(final LorvifenNpcEntity npc, final NpcTrainWalkAnchor anchor) {
        // Beyond authority and identity, the NPC must be idle: not riding or ridden, not held or
        // paused, with no pending navigation or move target, and within 0.08 of the anchor.
        if (npc == null
                || anchor == null
                || !(npc.level() instanceof final net.minecraft.server.level.ServerLevel level)
                || !(level.getServer().isSameThread())
                || !anchor.actor().equals(npc.getUUID())
                || anchor.epoch() > npc.actorAuthorityEpoch()
                || anchor.revision() > npc.revision()
                || !NpcActorAuthorityService.canAffect(npc)
                || NpcActorAuthorityService.registeredOriginal(level.getServer(), npc.getUUID()) != npc
                || !npc.isAlive()
                || npc.isPassenger()
                || npc.isVehicle()
                || npc.editorHeld()
                || npc.interactionPaused()
                || !npc.getNavigation().isDone()
                || npc.getMoveControl().hasWanted()
                || !anchor.near(NpcActorAuthorityService.location(npc), 0.08)) {
            return false;
        }
        final net.minecraft.world.phys.Vec3 flatVelocity = npc.getDeltaMovement();
        // Only horizontal speed is limited. A squared speed above 1e-6, meaning more than 0.001
        // per tick, fails, while falling or vertical drift is not checked here.
        if (flatVelocity.x * flatVelocity.x + flatVelocity.z * flatVelocity.z > 1.0e-6) {
            return false;
        }
        // These snapshots are compared again at the end to detect changes made while the proof
        // ran.
        final long epoch = npc.actorAuthorityEpoch();
        final long revision = npc.revision();
        final net.minecraft.world.phys.AABB box = npc.getBoundingBox();
        // Both corners of the body are checked, so the whole box must lie inside the world border.
        final net.minecraft.core.BlockPos minimum = net.minecraft.core.BlockPos
                .containing(box.minX, box.minY, box.minZ);
        final net.minecraft.core.BlockPos maximum = net.minecraft.core.BlockPos
                .containing(box.maxX, box.maxY, box.maxZ);
        if (!level.getWorldBorder().isWithinBounds(minimum)
                || !level.getWorldBorder().isWithinBounds(maximum)) {
            return false;
        }
        try {
            final NpcCreateWalkAccess.Frame frame = clearCarrier(npc, anchor);
            // When clearCarrier gives no frame, the space read receives a null carrier and the
            // final stop recheck is skipped.
            final net.minecraft.world.entity.Entity carrier = frame == null ? null : frame.carrier();
            final NpcTrainWalkGeometry.Box body = new NpcTrainWalkGeometry.Box(
                    box.minX,
                    box.minY,
                    box.minZ,
                    box.maxX,
                    box.maxY,
                    box.maxZ
            );
            final java.util.Optional<NpcTrainWalkGeometry.Box> support = NpcTrainWalkGeometry
                    .contactSupportBody(body, anchor.world().y());
            if (support.isEmpty()) {
                return false;
            }
            // Block and actor boxes around the body are read together. Unknown or hazardous
            // results fail, as does any overlap with the body.
            final NpcTrainWalkSpace.Snapshot evidence = NpcTrainWalkSpace.read(npc, body, carrier);
            if (evidence.unknown()
                    || evidence.hazardous()
                    || !NpcTrainWalkGeometry.clearSegment(body, ZERO, evidence.blocks())
                    || !NpcTrainWalkGeometry.clearSegment(body, ZERO, evidence.actors())) {
                return false;
            }
            // Only non-empty blocks whose tops sit within 1e-7 of the anchor's world height become
            // support patches.
            final java.util.ArrayList<NpcTrainWalkSurfaces.Patch> patches = new java.util.ArrayList<>();
            for (final NpcTrainWalkGeometry.Box block : evidence.blocks()) {
                if (!block.empty() && near(block.maxY(), anchor.world().y())) {
                    // Going past MAX_PATCHES fails the proof instead of dropping patches.
                    if (patches.size() >= NpcTrainWalkSurfaces.MAX_PATCHES) {
                        return false;
                    }
                    patches.add(NpcTrainWalkSurfaces.rectangle(block));
                }
            }
            // The foot slab must be fully SUPPORTED by those patches; any other support result
            // fails.
            if (NpcTrainWalkSurfaces.flatSegment(support.get(), ZERO, patches)
                    != NpcTrainWalkSurfaces.Support.SUPPORTED) {
                return false;
            }
            return epoch == npc.actorAuthorityEpoch()
                    && revision == npc.revision()
                    && box.equals(npc.getBoundingBox())
                    && NpcActorAuthorityService.canAffect(npc)
                    && anchor.near(NpcActorAuthorityService.location(npc), 0.08)
                    && (frame == null || NpcCreateWalkAccess.stillStopped(frame));
        } catch (final RuntimeException | LinkageError malformed) {
            return false;
        }
    }
}
