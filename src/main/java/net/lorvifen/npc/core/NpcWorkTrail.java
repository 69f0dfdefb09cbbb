/*
 * Records the path walked from a portal location so it can be retraced backward. append grows the
 * trail while each point stays in the portal's dimension and height and within distance 4 of the
 * last point, and cuts loops out when a point repeats. Any other break invalidates the trail
 * permanently, after which reverse returns an empty list. version changes on every edit so callers
 * can detect a changed trail.
 */
package net.lorvifen.npc.core;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public final class NpcWorkTrail {
    public static final int MAX_POINTS = 64;
    private final List<NpcActorAuthorityPolicy.Location> points = new ArrayList<>();
    private boolean valid = true;
    private long version;

    public NpcWorkTrail(NpcActorAuthorityPolicy.Location portal) {
        points.add(Objects.requireNonNull(portal));
    }

    public void append(NpcActorAuthorityPolicy.Location location) {
        if (!valid) return;
        var portal = points.get(0);
        var current = points.get(points.size() - 1);
        if (!portal.dimension().equals(location.dimension())
            || Math.abs(portal.y() - location.y()) > .001
            || distance(current, location) > 4.0) {
            invalidate();
            return;
        }
        // Steps shorter than 0.25 are dropped without a version change.
        if (distance(current, location) < .25) return;
        // Coming back within 0.02 of an earlier point truncates the trail to that point, removing
        // the loop. The last point is skipped because the 0.25 check already covers it.
        for (int index = 0; index < points.size() - 1; index++) {
            if (distance(points.get(index), location) < .02) {
                while (points.size() > index + 1) points.remove(points.size() - 1);
                version++;
                return;
            }
        }
        // A 65th point invalidates the trail instead of being dropped, so it never holds more than
        // MAX_POINTS.
        if (points.size() >= MAX_POINTS) {
            invalidate();
            return;
        }
        points.add(location);
        version++;
    }

    public long version() { return version; }

    public void invalidate() {
        valid = false;
        version++;
    }

    public List<NpcActorAuthorityPolicy.Location> reverse(NpcActorAuthorityPolicy.Location current) {
        if (!valid || !points.get(0).dimension().equals(current.dimension())
            || Math.abs(points.get(0).y() - current.y()) > .001
            || distance(points.get(points.size() - 1), current) > 4.0) return List.of();
        // Starts at current and walks back to the portal, skipping any point that coincides with
        // the one before it, such as a last point equal to current.
        ArrayList<NpcActorAuthorityPolicy.Location> cycleFree = new ArrayList<>();
        cycleFree.add(current);
        for (int index = points.size() - 1; index >= 0; index--) {
            if (distance(cycleFree.get(cycleFree.size() - 1), points.get(index)) > 1.0e-5) {
                cycleFree.add(points.get(index));
            }
        }
        return List.copyOf(cycleFree);
    }

    private static double distance(NpcActorAuthorityPolicy.Location first,
                                   NpcActorAuthorityPolicy.Location second) {
        return Math.sqrt((first.x() - second.x()) * (first.x() - second.x())
            + (first.y() - second.y()) * (first.y() - second.y())
            + (first.z() - second.z()) * (first.z() - second.z()));
    }
}
