/*
 * Decides whether an NPC may take one horizontal step across a stopped train's door, and returns a
 * Check naming the first condition that fails. edge tests a step from the NPC's current position,
 * while standing tests the NPC placed at a point with a zero-length step. evaluate checks the
 * train stop, the door, the step length and that the carriage frame is upright. It then tests
 * collisions twice, once against a world snapshot and once against the carriage's own boxes in its
 * local frame. Next it builds floor patches from both sources, and last it checks the stop and the
 * door again; any runtime or linkage failure becomes WAIT_UNKNOWN.
 */
package net.lorvifen.npc;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.lorvifen.npc.compat.NpcCreateWalkAccess;
import net.lorvifen.npc.core.NpcCreatePassengerPolicy;
import net.lorvifen.npc.core.NpcTrainWalkDescent;
import net.lorvifen.npc.core.NpcTrainWalkGeometry;
import net.lorvifen.npc.core.NpcTrainWalkSurfaces;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class NpcTrainWalkRoute {
	/**
	 * Horizontal step limit in blocks, compared squared: a step of 3 on x and 3 on z has squared
	 * length 18, which exceeds 16 and is refused.
	 */
	public static final double MAX_EDGE = 4.0D;

	/**
	 * READY is returned only after every stage passes; each WAIT value names the stage that failed
	 * first.
	 */
	public enum Check {READY, WAIT_TRAIN, WAIT_DOOR, WAIT_UNKNOWN, WAIT_BLOCK, WAIT_ACTOR, WAIT_FLOOR, WAIT_HAZARD, WAIT_HEIGHT}

	private NpcTrainWalkRoute() {
	}

	private static NpcTrainWalkGeometry.Vec vector(Vec3 point) {
		return new NpcTrainWalkGeometry.Vec(point.x, point.y, point.z);
	}

	private static boolean near(double a, double b) {
		return Math.abs(a - b) <= 1.0e-7D;
	}

	/**
	 * A flat step needs a top exactly at the landing height. A descent accepts any top from the
	 * landing floor up to the current foot height: with floor 64.0 and foot 65.0, a top at 64.5
	 * counts.
	 */
	private static boolean supportHeight(double height, double floor, double foot, boolean descent) {
		return descent
			? height >= floor - 1.0e-7D && height <= foot + 1.0e-7D
			: near(height, floor);
	}

	public static Check edge(LorvifenNpcEntity npc, NpcCreatePassengerPolicy.Seat seat, UUID station, BlockPos door, Vec3 target) {
		if (npc == null) return Check.WAIT_UNKNOWN;
		// The landing height comes from target.y, and the horizontal move is the gap between the
		// current position and the target.
		return evaluate(npc, seat, station, door, npc.position(), npc.getBoundingBox(), target);
	}

	public static Check standing(LorvifenNpcEntity npc, NpcCreatePassengerPolicy.Seat seat, UUID station, BlockPos door, Vec3 point) {
		if (npc == null || point == null) return Check.WAIT_UNKNOWN;
		// The bounding box is shifted by the offset from the NPC to the point, and current and
		// target are the same point, so the step has zero length.
		return evaluate(npc, seat, station, door, point, npc.getBoundingBox().move(point.subtract(npc.position())), point);
	}

	private static Check evaluate(
		LorvifenNpcEntity npc,
		NpcCreatePassengerPolicy.Seat seat,
		UUID station,
		BlockPos door,
		Vec3 current,
		AABB bounds,
		Vec3 target
	) {
		// Missing inputs, or a level that is not a server level, give WAIT_UNKNOWN before any
		// train lookup.
		if (npc == null || seat == null || station == null || door == null || target == null
			|| !(npc.level() instanceof ServerLevel level)) return Check.WAIT_UNKNOWN;
		NpcCreateWalkAccess.Frame frame = NpcCreateWalkAccess.stopped(level.getServer(), seat, station);
		// No stopped frame, or a carriage in another level, means the train is not usable yet.
		if (frame == null || frame.carrier().level() != level) return Check.WAIT_TRAIN;
		NpcCreateWalkAccess.Door opened = NpcCreateWalkAccess.door(frame, door);
		if (!opened.valid()) return Check.WAIT_DOOR;
		if (!opened.open()) return Check.WAIT_DOOR;
		try {
			// The step is horizontal only (y is 0), so the length check below measures ground
			// distance; height change is carried by target.y.
			NpcTrainWalkGeometry.Vec delta = new NpcTrainWalkGeometry.Vec(target.x - current.x, 0.0D, target.z - current.z);
			if (delta.x() * delta.x() + delta.y() * delta.y() + delta.z() * delta.z() > MAX_EDGE * MAX_EDGE)
				return Check.WAIT_UNKNOWN;
			// Mapping the local origin and a unit up vector shows whether the frame is only
			// translated around a vertical axis. If up is not exactly (0, 1, 0) from the origin,
			// the carriage is tilted, and the later step that adds origin.y to local heights would
			// be wrong.
			Vec3 origin = NpcCreateWalkAccess.toGlobal(frame, Vec3.ZERO);
			Vec3 up = NpcCreateWalkAccess.toGlobal(frame, new Vec3(0.0D, 1.0D, 0.0D));
			if (origin == null || up == null) return Check.WAIT_UNKNOWN;
			if (!near(up.x - origin.x, 0.0D) || !near(up.y - origin.y, 1.0D) || !near(up.z - origin.z, 0.0D))
				return Check.WAIT_HEIGHT;
			NpcTrainWalkGeometry.Box body = new NpcTrainWalkGeometry.Box(
				bounds.minX, bounds.minY, bounds.minZ, bounds.maxX, bounds.maxY, bounds.maxZ);
			// A box here means the step is treated as flat; otherwise a descent plan is tried, and
			// when neither exists the height cannot be reached.
			Optional<NpcTrainWalkGeometry.Box> projected = NpcTrainWalkGeometry.contactSupportBody(body, target.y);
			Optional<NpcTrainWalkDescent.Plan> descent = projected.isEmpty()
				? NpcTrainWalkDescent.plan(body, delta, target.y)
				: Optional.empty();
			if (projected.isEmpty() && descent.isEmpty()) return Check.WAIT_HEIGHT;
			boolean descending = descent.isPresent();
			// The envelope covers the whole drop when descending; supportBody is the projected box
			// on a flat step and the envelope otherwise.
			NpcTrainWalkGeometry.Box envelope = descending ? descent.get().envelope() : body;
			NpcTrainWalkGeometry.Box supportBody = projected.orElse(envelope);
			// The carriage entity is left out of the world read because its blocks are tested
			// separately below.
			NpcTrainWalkSpace.Snapshot world = NpcTrainWalkSpace.read(npc, envelope.swept(delta), frame.carrier());
			if (world.unknown()) return Check.WAIT_UNKNOWN;
			if (world.hazardous()) return Check.WAIT_HAZARD;
			if (!NpcTrainWalkGeometry.clearSegment(envelope, delta, world.actors())) return Check.WAIT_ACTOR;
			if (descending
				? !NpcTrainWalkDescent.clear(body, delta, target.y, world.blocks())
				: !NpcTrainWalkGeometry.clearSegment(body, delta, world.blocks())) return Check.WAIT_BLOCK;

			// The same tests are repeated against the carriage's collision boxes in its local
			// coordinates. end keeps current.y, so localDelta is the horizontal move as seen from
			// the carriage.
			NpcTrainWalkGeometry.Box local = NpcCreateWalkAccess.localBody(frame, bounds);
			Vec3 start = NpcCreateWalkAccess.toLocal(frame, current);
			Vec3 end = NpcCreateWalkAccess.toLocal(frame, new Vec3(target.x, current.y, target.z));
			Vec3 localLanding = NpcCreateWalkAccess.toLocal(frame, target);
			if (local == null || start == null || end == null || localLanding == null) return Check.WAIT_UNKNOWN;
			NpcTrainWalkGeometry.Vec localDelta = vector(end.subtract(start));
			Optional<NpcTrainWalkDescent.Plan> localDescent = descending
				? NpcTrainWalkDescent.plan(local, localDelta, localLanding.y)
				: Optional.empty();
			// A descent that works in world space must also be plannable in the carriage frame.
			if (descending && localDescent.isEmpty()) return Check.WAIT_HEIGHT;
			NpcCreateWalkAccess.CollisionView nativeView = NpcCreateWalkAccess.collisions(
				frame, (descending ? localDescent.get().envelope() : local).swept(localDelta));
			if (nativeView.unknown()) return Check.WAIT_UNKNOWN;
			if (nativeView.hazardous()) return Check.WAIT_HAZARD;
			if (descending
				? !NpcTrainWalkDescent.clear(local, localDelta, localLanding.y, nativeView.boxes())
				: !NpcTrainWalkGeometry.clearSegment(local, localDelta, nativeView.boxes())) return Check.WAIT_BLOCK;

			// Collect every block top at a supporting height as a floor patch. Going over
			// MAX_PATCHES gives WAIT_UNKNOWN rather than dropping patches.
			ArrayList<NpcTrainWalkSurfaces.Patch> patches = new ArrayList<>();
			for (NpcTrainWalkGeometry.Box box : world.blocks()) {
				if (box.empty() || !supportHeight(box.maxY(), target.y, body.minY(), descending)) continue;
				if (patches.size() >= NpcTrainWalkSurfaces.MAX_PATCHES) return Check.WAIT_UNKNOWN;
				patches.add(NpcTrainWalkSurfaces.rectangle(box));
			}
			for (NpcTrainWalkGeometry.Box box : nativeView.boxes()) {
				// Adding origin.y turns a local top into a world height; this holds only because
				// the frame was checked to be upright.
				if (box.empty() || !supportHeight(box.maxY() + origin.y, target.y, body.minY(), descending)) continue;
				if (patches.size() >= NpcTrainWalkSurfaces.MAX_PATCHES) return Check.WAIT_UNKNOWN;
				// The four top corners are mapped to world space, because a carriage turned about
				// the vertical axis yields a rotated quad, not an axis-aligned box.
				Vec3 a = NpcCreateWalkAccess.toGlobal(frame, new Vec3(box.minX(), box.maxY(), box.minZ()));
				Vec3 b = NpcCreateWalkAccess.toGlobal(frame, new Vec3(box.maxX(), box.maxY(), box.minZ()));
				Vec3 c = NpcCreateWalkAccess.toGlobal(frame, new Vec3(box.maxX(), box.maxY(), box.maxZ()));
				Vec3 d = NpcCreateWalkAccess.toGlobal(frame, new Vec3(box.minX(), box.maxY(), box.maxZ()));
				if (a == null || b == null || c == null || d == null) return Check.WAIT_UNKNOWN;
				// All four corners must lie at one height that still supports the step; otherwise
				// the surface is sloped.
				if (!supportHeight(a.y, target.y, body.minY(), descending)
					|| !near(b.y, a.y) || !near(c.y, a.y) || !near(d.y, a.y)) return Check.WAIT_HEIGHT;
				patches.add(new NpcTrainWalkSurfaces.Patch(a.y, List.of(
					new NpcTrainWalkSurfaces.Corner(a.x, a.z),
					new NpcTrainWalkSurfaces.Corner(b.x, b.z),
					new NpcTrainWalkSurfaces.Corner(c.x, c.z),
					new NpcTrainWalkSurfaces.Corner(d.x, d.z))));
			}
			NpcTrainWalkSurfaces.Support support = descending
				? NpcTrainWalkDescent.support(body, delta, target.y, patches)
				: NpcTrainWalkSurfaces.flatSegment(supportBody, delta, patches);
			if (support == NpcTrainWalkSurfaces.Support.UNKNOWN) return Check.WAIT_UNKNOWN;
			if (support != NpcTrainWalkSurfaces.Support.SUPPORTED) return Check.WAIT_FLOOR;
			// The door and the stop state are read again at the end, so READY requires both to
			// still hold after all the geometry checks.
			NpcCreateWalkAccess.Door finalDoor = NpcCreateWalkAccess.door(frame, door);
			if (!NpcCreateWalkAccess.stillStopped(frame)) return Check.WAIT_TRAIN;
			return finalDoor.valid() && finalDoor.open() ? Check.READY : Check.WAIT_DOOR;
		} catch (RuntimeException | LinkageError unknown) {
			return Check.WAIT_UNKNOWN;
		}
	}
}
