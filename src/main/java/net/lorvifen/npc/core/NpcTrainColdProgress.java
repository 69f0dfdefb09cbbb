/*
 * Computes one bounded walking step for a captured train passenger in carriage-local coordinates
 * and checks that any proposed step is a legal transition. propose validates its inputs, spends a
 * time-based distance budget toward the trip's current walk point, and tests the swept body
 * against the walk region, the geometry shapes, ground contact, occupied boxes and the door
 * entrance. If any check fails, it returns a step that keeps the old position. Every Step passes
 * through change in its constructor, so a Step can only hold a transition that change accepts.
 */
package net.lorvifen.npc.core;

import java.util.List;
import java.util.Objects;

/** Advances a cold train passenger's carriage-local walk position. */
public final class NpcTrainColdProgress {
    private NpcTrainColdProgress() {}

    /** One validated progress step and the digest of the geometry it was checked against. */
    public record Step(NpcTrainColdRuntime before, NpcTrainColdRuntime next, String geometry) {
        /**
         * Each Step is validated on construction, so no Step can be built for a transition that
         * change rejects.
         */
        public Step {
            Objects.requireNonNull(before); Objects.requireNonNull(next);
            // The digest must be exactly 64 lowercase hex characters, and the pair must pass
            // change.
            if (geometry == null || !geometry.matches("[0-9a-f]{64}") || !change(before, next)) throw new IllegalArgumentException("cold_progress_data");
        }
    }

    /**
     * Identity, custody, revision, permission, cancel, clock and occurrence fields must all carry
     * over unchanged, and the simulation time must not go backwards.
     */
    private static boolean fixed(NpcTrainColdRuntime before, NpcTrainColdRuntime next) {
        return before.capture().equals(next.capture()) && before.custodyEpoch() == next.custodyEpoch() && before.revision() == next.revision()
                && before.enabled() == next.enabled() && before.permissionChanged() == next.permissionChanged()
                && before.cancelRequested() == next.cancelRequested() && before.clockRevision() == next.clockRevision()
                && before.occurrence() == next.occurrence() && next.simulation() >= before.simulation();
    }

    /**
     * The earlier state must be enabled, not cancelling, and neither PAUSED nor RESTORING. The
     * cursor may stay the same or advance by exactly one. Height must stay equal, and the
     * horizontal move must be at most 256. Because the distance test is negated, a NaN distance is
     * also rejected.
     */
    public static boolean change(NpcTrainColdRuntime before, NpcTrainColdRuntime next) {
        if (before == null || next == null || !fixed(before, next) || !before.enabled() || before.cancelRequested() || before.status()==NpcTrainColdRuntime.Status.PAUSED || before.status()==NpcTrainColdRuntime.Status.RESTORING || next.cursor()<before.cursor() || next.cursor()>before.cursor()+1 || next.local().y()!=before.local().y() || !(Math.hypot(next.local().x()-before.local().x(),next.local().z()-before.local().z())<=256)) return false;
        // A stationary step keeps both the position and the cursor. It is allowed at the same
        // simulation time, while any movement needs a strictly later time.
        boolean stationary = next.local().equals(before.local()) && next.cursor()==before.cursor();
        if (!stationary && next.simulation()<=before.simulation()) return false;
        return next.status()==NpcTrainColdRuntime.Status.WALKING_INTENT || next.status()==NpcTrainColdRuntime.Status.WAIT_GEOMETRY;
    }

    /** Expands an exact carriage-local body by the complete binding-transform image and inverts its corners. */
    public static NpcTrainWalkGeometry.Box localBounds(NpcTrainColdShape shape, NpcTrainCarrierPose pose, NpcTrainWalkGeometry.Vec local) {
        // Maps the local position to world space and places the body there. It then maps all eight
        // world corners back to local space and takes their min/max, so the result covers the
        // rotated body. It throws if the pose cannot map either way.
        NpcTrainWalkGeometry.Box world = shape.at(pose.global(local).orElseThrow());
        double minX=Double.POSITIVE_INFINITY,minY=Double.POSITIVE_INFINITY,minZ=Double.POSITIVE_INFINITY,maxX=Double.NEGATIVE_INFINITY,maxY=Double.NEGATIVE_INFINITY,maxZ=Double.NEGATIVE_INFINITY; for(double x:new double[]{world.minX(),world.maxX()}) for(double y:new double[]{world.minY(),world.maxY()}) for(double z:new double[]{world.minZ(),world.maxZ()}){ var p=pose.local(new NpcTrainWalkGeometry.Vec(x,y,z)).orElseThrow(); minX=Math.min(minX,p.x());minY=Math.min(minY,p.y());minZ=Math.min(minZ,p.z());maxX=Math.max(maxX,p.x());maxY=Math.max(maxY,p.y());maxZ=Math.max(maxZ,p.z());} return new NpcTrainWalkGeometry.Box(minX,minY,minZ,maxX,maxY,maxZ);
    }

    /**
     * Containment allows a 1e-7 tolerance on every face, so rounding from the transforms does not
     * reject a body lying exactly on the region edge.
     */
    private static boolean inside(NpcTrainWalkGeometry.Box body, NpcTrainWalkGeometry.Box region) { double e=1e-7; return body.minX()>=region.minX()-e&&body.minY()>=region.minY()-e&&body.minZ()>=region.minZ()-e&&body.maxX()<=region.maxX()+e&&body.maxY()<=region.maxY()+e&&body.maxZ()<=region.maxZ()+e; }
    /**
     * Copies every field that fixed compares, so a result built here always passes fixed. The
     * status is WALKING_INTENT when the passenger moved and WAIT_GEOMETRY when it did not.
     */
    private static NpcTrainColdRuntime next(NpcTrainColdRuntime before, long simulation, int cursor, NpcTrainWalkGeometry.Vec local, boolean moved) { return new NpcTrainColdRuntime(before.capture(),before.custodyEpoch(),before.revision(),before.enabled(),before.cancelRequested(),before.clockRevision(),before.occurrence(),simulation,cursor,local,moved?NpcTrainColdRuntime.Status.WALKING_INTENT:NpcTrainColdRuntime.Status.WAIT_GEOMETRY,before.permissionChanged()); }
    public static Step propose(NpcTrainColdRuntime before, NpcTrainTripRuntime source, NpcTrainColdShape shape, NpcTrainCarrierPose pose, NpcTrainColdGeometry.Snapshot geometry, long simulation, double nativeSpeed, List<NpcTrainWalkGeometry.Box> occupied) {
        // Rejects null inputs and a capture that does not refer to the source trip. It also
        // rejects a paused, restoring, disabled or cancelling state, a backwards clock, a speed
        // outside (0, 32], a pose for another train, carriage, dimension or catalog, and geometry
        // for a different region.
        if(before==null||source==null||shape==null||pose==null||geometry==null||occupied==null||!before.capture().refersTo(source)||!before.enabled()||before.cancelRequested()||before.status()==NpcTrainColdRuntime.Status.PAUSED||before.status()==NpcTrainColdRuntime.Status.RESTORING||simulation<before.simulation()||!Double.isFinite(nativeSpeed)||nativeSpeed<=0||nativeSpeed>32||!pose.train().equals(before.capture().frame().train())||pose.carriage()!=before.capture().frame().carriage()||!pose.dimension().equals(before.capture().frame().dimension())||!pose.catalog().equals(before.capture().frame().catalog())||!shape.region().equals(geometry.region())) throw new IllegalArgumentException("cold_progress_source");
        // The cursor may not lag behind the trip's own walk cursor and must index an existing
        // point.
        var points=source.trip().walk().points(); if(before.cursor()<source.trip().walk().cursor()||before.cursor()>=points.size()) throw new IllegalArgumentException("cold_progress_cursor");
        // The elapsed time is capped at 20 before scaling. For example, 30 elapsed at speed 2
        // gives 20*2*0.4 = 16, while 5 elapsed at speed 4 gives 8. When no time has elapsed, the
        // budget is 0.
        var from=before.local(); var to=points.get(before.cursor()); double deltaX=to.x()-from.x(),deltaY=to.y()-from.y(),deltaZ=to.z()-from.z(),distance=Math.hypot(deltaX,deltaZ); double budget=Math.min(20,simulation-before.simulation())*nativeSpeed*0.4; var unchanged=next(before,simulation,before.cursor(),from,false);
        // Hazardous geometry, a target at a different height, or no budget yields a stationary
        // WAIT_GEOMETRY step.
        if(geometry.hazardous()||Math.abs(deltaY)>0.00010020000000000001||budget<=0)return new Step(before,unchanged,geometry.digest());
        // The move is clipped to the budget, and its vertical part is dropped. For example, a
        // distance of 10 with a budget of 4 gives a scale of 0.4. A target already reached gives a
        // scale of 1, so the cursor can still advance.
        double scale=distance<1e-9?1:Math.min(1,budget/distance); var delta=new NpcTrainWalkGeometry.Vec(deltaX*scale,0,deltaZ*scale);
        // The entrance is a 1x2x1 box starting at the door position, so the walk may not sweep
        // through the doorway.
        var body=localBounds(shape,pose,from); var swept=body.swept(delta); var door=source.trip().walk().door(); var entrance=new NpcTrainWalkGeometry.Box(door.x(),door.y(),door.z(),door.x()+1,door.y()+2,door.z()+1);
        // Any failing test leaves the passenger in place rather than throwing: leaving the region,
        // hitting a shape, losing ground contact, hitting an occupied box, or crossing the
        // entrance.
        if(!inside(swept,geometry.region())||!NpcTrainWalkGeometry.clearSegment(body,delta,geometry.shapes())||!NpcTrainWalkGeometry.groundedContact(swept,geometry.shapes())||!NpcTrainWalkGeometry.clearSegment(body,delta,occupied)||!NpcTrainWalkGeometry.clearSegment(body,delta,List.of(entrance)))return new Step(before,unchanged,geometry.digest());
        // The cursor advances only when the whole remaining distance fits in this step and a later
        // point exists. At the last point it stays put.
        var local=new NpcTrainWalkGeometry.Vec(from.x()+delta.x(),from.y(),from.z()+delta.z()); int cursor=before.cursor(); if(scale==1&&cursor+1<points.size())cursor++;
        return new Step(before,next(before,simulation,cursor,local,!local.equals(from)||cursor!=before.cursor()),geometry.digest());
    }
}
