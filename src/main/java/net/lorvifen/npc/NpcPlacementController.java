/*
 * Pins NPCs that have a fixed position to a remembered anchor and reapplies fixed body, head and
 * pitch angles. `beforeTick` halts motion while the position is locked, and `afterTick` snaps back
 * to the anchor. The anchor is saved as an "x,y,z" string.
 */
package net.lorvifen.npc;

import net.minecraft.world.phys.Vec3;

final class NpcPlacementController {
    private Vec3 anchor;

    void configure(LorvifenNpcEntity npc) {
        if (!npc.fixedPosition()) {
            anchor = null;
        } else {
            // The anchor is taken only once the entity is registered under its id in the level, so
            // a not-yet-added entity does not anchor at its initial coordinates.
            if (anchor == null && npc.level().getEntity(npc.getId()) == npc) {
                anchor = npc.position();
            }
        }
        rotation(npc);
    }

    void reanchor(LorvifenNpcEntity npc) { anchor = npc.fixedPosition() ? npc.position() : null; }

    void beforeTick(LorvifenNpcEntity npc) {
        if (npc.level().isClientSide() || !npc.positionLocked()) return;
        if (npc.isSleeping()) npc.stopSleeping();
        if (npc.isPassenger()) npc.stopRiding();
        npc.getNavigation().stop();
        npc.setDeltaMovement(Vec3.ZERO);
        npc.fallDistance = 0.0;
    }

    void afterTick(LorvifenNpcEntity npc) {
        if (npc.level().isClientSide() || !npc.fixedPosition() || !npc.isAlive()) { rotation(npc); return; }
        // While unlocked, the anchor follows the NPC, so locking later pins it where it stands.
        if (anchor == null || !npc.positionLocked()) anchor = npc.position();
        if (npc.positionLocked()) npc.setPos(anchor);
        if (npc.positionLocked()) { npc.setDeltaMovement(Vec3.ZERO); npc.fallDistance = 0.0; }
        rotation(npc);
    }

    static void rotation(LorvifenNpcEntity npc) {
        // Skips rotation whenever a ride, kinetics, create-job or kinetic-target system is active.
        if (!npc.fixedRotation() || !npc.isAlive() || npc.ride().trainWalk().active()
                || npc.kinetics().releasesPlacement() || npc.createJobs().releasesPlacement()
                || npc.kineticTarget() != null) return;
        float body = npc.fixedBodyYaw();
        // Head yaw is stored relative to the body: a body yaw of 90 and a head yaw of 30 give 120.
        float head = body + npc.fixedHeadYaw();
        float pitch = npc.fixedHeadPitch();
        // Setting the previous-tick angles too keeps clients from interpolating away from the
        // fixed pose.
        npc.setYRot(body); npc.yRotO = body;
        npc.yBodyRotO = body; npc.yBodyRot = body;
        npc.yHeadRotO = head; npc.yHeadRot = head;
        npc.setXRot(pitch); npc.xRotO = pitch;
    }

    String save() { return anchor == null ? "" : anchor.x + "," + anchor.y + "," + anchor.z; }

    /**
     * Malformed text leaves the anchor unchanged; "1.5,64.0,-3.5" loads, while x or z beyond
     * 30,000,000 are ignored and y is not range-limited.
     */
    void load(String value) {
        if (value.isEmpty()) return;
        try {
            String[] parts = value.split(",");
            if (parts.length != 3) return;
            double x = Double.parseDouble(parts[0]), y = Double.parseDouble(parts[1]), z = Double.parseDouble(parts[2]);
            if (Double.isFinite(x) && Double.isFinite(y) && Double.isFinite(z)
                    && Math.abs(x) <= 30_000_000 && Math.abs(z) <= 30_000_000)
                anchor = new Vec3(x, y, z);
        } catch (NumberFormatException ignored) {}
    }
}
