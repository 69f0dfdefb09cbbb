/*
 * Decides whether a walk-surface patch, taken as a polygon in x/z, touches the horizontal
 * footprint of a box after checks on the feet height and the patch height. Overlap is tested with
 * separating axes: the box's x and z axes plus the normal of each patch edge. If any axis
 * separates the shapes, the smallest squared distance from any corner to the other shape's edges
 * is compared with the squared buffer.
 */
package net.lorvifen.npc.core;

import java.util.List;
import java.util.Objects;

/** Tests whether a walk-surface footprint touches a box, directly or within a reach. */
public final class NpcTrainFootContact {
  /**
   * Tolerance used for the vertical box checks, for projection overlap, and to skip near-zero
   * axes.
   */
  private static final double EPS = 1e-7;

  private NpcTrainFootContact() {}

  public static boolean touches(
      NpcTrainWalkSurfaces.Patch surface,
      double feetY,
      NpcTrainWalkGeometry.Box accepted,
      double buffer) {
    Objects.requireNonNull(surface);
    Objects.requireNonNull(accepted);
    // Feet at or below the surface height, a non-finite or out-of-range buffer, an empty box, feet
    // below the box bottom, or a surface above the box top beyond a small margin all mean no
    // contact.
    if (!Double.isFinite(feetY)
        || feetY <= surface.height()
        || !Double.isFinite(buffer)
        || buffer < 0
        || buffer > 1.0
        || accepted.empty()
        || feetY < accepted.minY() - EPS
        || surface.height() > accepted.maxY() + 0.00010020000000000001) return false;
    var body = surface.corners();
    var box =
        List.of(
            new NpcTrainWalkSurfaces.Corner(accepted.minX(), accepted.minZ()),
            new NpcTrainWalkSurfaces.Corner(accepted.maxX(), accepted.minZ()),
            new NpcTrainWalkSurfaces.Corner(accepted.maxX(), accepted.maxZ()),
            new NpcTrainWalkSurfaces.Corner(accepted.minX(), accepted.maxZ()));
    // The box edges are axis-aligned, so (1, 0) and (0, 1) are its edge normals; each patch edge
    // from first to second contributes the normal (-dz, dx).
    var separated = separated(body, box, 1, 0) || separated(body, box, 0, 1);
    for (var i = 0; i < body.size(); i++) {
      var first = body.get(i);
      var second = body.get((i + 1) % body.size());
      separated |= separated(body, box, -(second.z() - first.z()), second.x() - first.x());
    }
    // When no tested axis separates the footprints, they count as touching with no buffer needed.
    if (!separated) return true;
    var distance = Double.POSITIVE_INFINITY;
    for (var p : body) {
      for (var i = 0; i < box.size(); i++) {
        distance = Math.min(distance, distance(p, box.get(i), box.get((i + 1) % box.size())));
      }
    }
    for (var p : box) {
      for (var i = 0; i < body.size(); i++) {
        distance = Math.min(distance, distance(p, body.get(i), body.get((i + 1) % body.size())));
      }
    }
    // Distances are squared, so the buffer is squared as well: a buffer of 0.5 accepts a squared
    // gap of up to 0.25, a real gap of 0.5.
    return distance <= buffer * buffer;
  }

  private static boolean separated(
      List<NpcTrainWalkSurfaces.Corner> a, List<NpcTrainWalkSurfaces.Corner> b, double x, double z) {
    var length = Math.hypot(x, z);
    // A zero-length axis, such as one from repeated corners, can never separate the shapes.
    if (length <= EPS) return false;
    x /= length;
    z /= length;
    var origin = b.get(0);
    var amin = Double.POSITIVE_INFINITY;
    var amax = Double.NEGATIVE_INFINITY;
    var bmin = amin;
    var bmax = amax;
    for (var p : a) {
      // Projections are taken relative to b's first corner, and the intervals count as separate
      // only when the gap between them exceeds EPS.
      var d = (p.x() - origin.x()) * x + (p.z() - origin.z()) * z;
      amin = Math.min(amin, d);
      amax = Math.max(amax, d);
    }
    for (var p : b) {
      var d = (p.x() - origin.x()) * x + (p.z() - origin.z()) * z;
      bmin = Math.min(bmin, d);
      bmax = Math.max(bmax, d);
    }
    return amax < bmin - EPS || bmax < amin - EPS;
  }

  /** Squared distance from a point to the segment between a and b. */
  private static double distance(
      NpcTrainWalkSurfaces.Corner p, NpcTrainWalkSurfaces.Corner a, NpcTrainWalkSurfaces.Corner b) {
    final var dx = b.x() - a.x();
    final var dz = b.z() - a.z();
    final var lengthSquared = dx * dx + dz * dz;
    // t is clamped to [0, 1] so the nearest point stays on the segment, and a zero-length segment
    // uses a. For a=(0,0), b=(2,0), p=(3,1): t=6/4=1.5 is clamped to 1, the nearest point is
    // (2,0), and the result is 1+1=2.
    final var t =
        lengthSquared == 0
            ? 0
            : Math.max(
                0,
                Math.min(1, ((p.x() - a.x()) * dx + (p.z() - a.z()) * dz) / lengthSquared));
    final var cx = a.x() + t * dx;
    final var cz = a.z() + t * dz;
    final var ex = p.x() - cx;
    final var ez = p.z() - cz;
    return ex * ex + ez * ez;
  }
}
