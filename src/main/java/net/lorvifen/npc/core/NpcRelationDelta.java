/*
 * Holds one revisioned batch of per-key relation-score changes for a player, with bounds on count,
 * key length and magnitude.
 */
package net.lorvifen.npc.core;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public final class NpcRelationDelta {
  public long revision;
  public UUID player;
  public String name = "";
  public Map<String, Integer> scores = new LinkedHashMap<>();

  public void validate() {
    if (revision < 1 || player == null || name == null || name.length() > 256 || scores == null || scores.size() > 32)
      throw new IllegalArgumentException("score_delta");
    for (var e : scores.entrySet())
      if (e.getKey() == null || e.getKey().isBlank() || e.getKey().length() > 40 || e.getValue() == null
          || Math.abs((long) e.getValue()) > 1_000_000L)
        throw new IllegalArgumentException("score_delta");
  }
}
