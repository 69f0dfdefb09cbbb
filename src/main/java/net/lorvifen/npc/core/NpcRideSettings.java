/*
 * Holds one ride action's options: an optional target UUID, search radius, seat index, timeout, a
 * Create seat location and an optional train trip. validate checks them, and signature condenses
 * them into one string.
 */
package net.lorvifen.npc.core;

import java.util.UUID;

public final class NpcRideSettings {
  public String target = "";
  public String name = "";
  public int radius = 16, seat = -1, timeout = 600;
  public boolean dismountAtEnd = true;
  public boolean createSeat = false;
  public String seatDimension = "";
  public int seatX, seatY, seatZ;
  public NpcTrainTripSettings train;

  public void validate() {
    if (train != null)
      train.validate();
    // An empty dimension is allowed; otherwise it must look like namespace:path. The long casts
    // keep Math.abs from overflowing.
    if (seatDimension == null || seatDimension.length() > 128
        || !seatDimension.isEmpty() && !seatDimension.matches("[a-z0-9_.-]+:[a-z0-9/._-]+")
        || Math.abs((long) seatX) > 30_000_000 || Math.abs((long) seatZ) > 30_000_000
        || Math.abs((long) seatY) > 30_000_000)
      throw new IllegalArgumentException("create_seat");
    if (target == null || name == null || name.length() > 160 || radius < 1 || radius > 32
        || seat < -1 || seat > 63 || timeout < 20 || timeout > 2400)
      throw new IllegalArgumentException("ride");
    // UUID.fromString throws on malformed text; comparing with its canonical form also rejects
    // uppercase or otherwise non-canonical spellings.
    if (!target.isEmpty() && !UUID.fromString(target).toString().equals(target))
      throw new IllegalArgumentException("ride_target");
  }

  public String seatKey() {
    return seatDimension + ":" + seatX + ":" + seatY + ":" + seatZ;
  }

  public String signature() {
    String legacy = target + ":" + seat + ":" + radius + ":" + timeout + ":" + dismountAtEnd;
    // A selected train trip takes precedence, so seat data is left out even when createSeat is
    // set.
    if (train != null && train.selected)
      return legacy + ":create_train:" + train.signature();
    return createSeat ? legacy + ":true:" + seatKey() : legacy;
  }
}
