/*
 * Records one run of a ride action: the action, day, option signature and dimension it started
 * for, the boarded vehicle, an elapsed counter and flags. matches tests whether a request is the
 * same run, begin resets the per-run fields, and boarded and interrupted move the run through
 * mounted and completed.
 */
package net.lorvifen.npc.core;

import java.util.UUID;

public final class NpcRideState {
  public String action = "";
  public String signature = "";
  public String dimension = "";
  public String vehicle = "";
  /**
   * With Long.MIN_VALUE, a fresh state matches only a request for that exact day.
   */
  public long occurrence = Long.MIN_VALUE;
  public int elapsed;
  public boolean mounted, completed, dismountAtEnd = true;
  public boolean createSeat;
  public String seatSpec = "";
  public int createX, createY, createZ;
  public double lastSeatX, lastSeatY, lastSeatZ;

  public boolean matches(String id, long day, String options, String world) {
    return action.equals(id) && occurrence == day && signature.equals(options) && dimension.equals(world);
  }

  /**
   * The create-seat fields and last seat position are left as they were.
   */
  public void begin(String id, long day, String options, String world, boolean exit) {
    action = id;
    occurrence = day;
    signature = options;
    dimension = world;
    vehicle = "";
    elapsed = 0;
    completed = false;
    mounted = false;
    dismountAtEnd = exit;
  }

  public void boarded(UUID id) {
    // The canonical UUID string here is what validate re-parses.
    vehicle = id.toString();
    mounted = true;
  }

  public void interrupted() {
    mounted = false;
    completed = true;
  }

  public void validate() {
    if (seatSpec == null || seatSpec.length() > 256 || !Double.isFinite(lastSeatX)
        || !Double.isFinite(lastSeatY) || !Double.isFinite(lastSeatZ)) {
      throw new IllegalArgumentException("ride_seat");
    }
    if (action == null || signature == null || dimension == null || vehicle == null
        || action.length() > 64 || signature.length() > 512 || dimension.length() > 128
        || elapsed < 0 || elapsed > 2401 || mounted && vehicle.isEmpty()) {
      throw new IllegalArgumentException("ride_state");
    }
    if (!vehicle.isEmpty())
      UUID.fromString(vehicle);
  }
}
