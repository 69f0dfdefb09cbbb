/*
 * Finds a straight lane through a door opening for a box-shaped body. It works along the opening's
 * cross axis: panels that overlap the opening's depth and the body's height band become blocked
 * intervals, the widest free gap between them is chosen, and two points on that gap's centre are
 * placed just outside the opening's two faces.
 */
package net.lorvifen.npc.core;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/** Pure doorway geometry. */
public final class NpcTrainDoorLane {
  /**
   * Clearance added on each side of the body's width and beyond each face of the opening.
   */
  public static final double MARGIN = 0.04D;

  public record Passage(
      NpcTrainWalkGeometry.Vec before, NpcTrainWalkGeometry.Vec after, double freeWidth) {}

  private record Interval(double min, double max) {}

  private NpcTrainDoorLane() {}

  /** {@code normalZ} means the opening is in a wall normal to Z; otherwise it is normal to X. */
  public static Optional<Passage> find(
      NpcTrainWalkGeometry.Box opening,
      boolean normalZ,
      NpcTrainWalkGeometry.Box body,
      List<NpcTrainWalkGeometry.Box> panels) {
    Objects.requireNonNull(opening);
    Objects.requireNonNull(body);
    Objects.requireNonNull(panels);
    // Empty boxes or more than 32 panels give no passage.
    if (opening.empty() || body.empty() || panels.size() > 32) return Optional.empty();
    double height = body.maxY() - body.minY();
    // The body must fit the opening's height, with a tolerance of 1e-7.
    if (height > opening.maxY() - opening.minY() + 0.0000001D) return Optional.empty();
    double min = normalZ ? opening.minX() : opening.minZ();
    double max = normalZ ? opening.maxX() : opening.maxZ();
    double axial = normalZ ? opening.minZ() : opening.minX();
    double axialMax = normalZ ? opening.maxZ() : opening.maxX();
    double width = normalZ ? body.maxX() - body.minX() : body.maxZ() - body.minZ();
    double depth = normalZ ? body.maxZ() - body.minZ() : body.maxX() - body.minX();
    // Openings wider or deeper than 2 on the floor plane are rejected.
    if (max - min > 2D || axialMax - axial > 2D) return Optional.empty();
    var blocked = new ArrayList<Interval>();
    for (var panel : panels) {
      // A panel counts only if it overlaps the band from the opening's floor up to the body's
      // height.
      if (panel.empty()
          || panel.maxY() <= opening.minY()
          || panel.minY() >= opening.minY() + height) continue;
      double panelAxialStart = normalZ ? panel.minZ() : panel.minX();
      double panelAxialEnd = normalZ ? panel.maxZ() : panel.maxX();
      if (panelAxialEnd <= axial || panelAxialStart >= axialMax) continue;
      double start = Math.max(min, normalZ ? panel.minX() : panel.minZ());
      double end = Math.min(max, normalZ ? panel.maxX() : panel.maxZ());
      if (start < end) blocked.add(new Interval(start, end));
    }
    blocked.sort(Comparator.comparingDouble(Interval::min));
    // Widest unblocked gap across the opening.
    double start = min;
    double bestStart = min;
    double bestEnd = min;
    // Start tracks the end of blocked space so far, so overlapping intervals merge: with an
    // opening 0..2 and blocks 0.5..0.8 and 0.7..1.2, the gap 0..0.5 is found first, then the tail
    // 1.2..2 (width 0.8) replaces it.
    for (var interval : blocked) {
      if (interval.min() > start && interval.min() - start > bestEnd - bestStart) {
        bestStart = start;
        bestEnd = interval.min();
      }
      start = Math.max(start, interval.max());
    }
    if (max - start > bestEnd - bestStart) {
      bestStart = start;
      bestEnd = max;
    }
    // A body 0.6 wide needs a gap of at least 0.68.
    if (bestEnd - bestStart < width + 2 * MARGIN) return Optional.empty();
    double stop = (bestStart + bestEnd) * 0.5D;
    // Each point sits half the body's depth plus MARGIN beyond its face, so the body standing
    // there stays clear of the opening; both points use the opening's floor height.
    double before = axial - depth * 0.5D - MARGIN;
    double after = axialMax + depth * 0.5D + MARGIN;
    return Optional.of(
        new Passage(
            new NpcTrainWalkGeometry.Vec(
                normalZ ? stop : before, opening.minY(), normalZ ? before : stop),
            new NpcTrainWalkGeometry.Vec(
                normalZ ? stop : after, opening.minY(), normalZ ? after : stop),
            bestEnd - bestStart));
  }
}
