/*
 * Models one work transaction as immutable records: an Intent describes the requested move, and a
 * State pairs it with an operation id and a Phase. prepare starts a transaction only once the
 * actor's previous one has settled, with ordinals rising by exactly one. settle and uncertain take
 * the state the caller last saw and throw work_conflict if it has changed, acting as a
 * compare-and-set. quarantine turns a PREPARED state left over after a restart into UNCERTAIN.
 */
package net.lorvifen.npc.core;

import java.util.Objects;
import java.util.UUID;

/** Deterministic state core for a work transaction: identity, ordering, the uncertainty boundary,
 * and the settled result. */
public final class NpcWorkPolicy {
  public enum Phase { PREPARED, CONFIRMED, REJECTED, CANCELLED, UNCERTAIN }

  /**
   * slot may be -1, the only negative value allowed.
   */
  public record Address(String dimension, int x, int y, int z, int slot) {
    public Address {
      if (dimension == null || dimension.isBlank() || dimension.length() > 128
          || Math.abs((long) x) > 30_000_000 || Math.abs((long) z) > 30_000_000
          || y < -2048 || y > 2048
          || slot < -1 || slot > 8192)
        throw new IllegalArgumentException("work_address");
    }
  }

  public record Intent(
      UUID actor,
      long epoch,
      long settingsRevision,
      String job,
      long occurrence,
      long ordinal,
      String adapter,
      int contract,
      String definition,
      Address source,
      Address destination,
      String item,
      String before,
      int requested,
      long simulation) {
    public Intent {
      Objects.requireNonNull(actor);
      Objects.requireNonNull(source);
      Objects.requireNonNull(destination);
      // Requested is 1 to 65,536 and ordinals start at 1. job and adapter must be non-blank and at
      // most 96 characters, and definition, item and before must be lowercase hex digests.
      if (epoch < 0 || settingsRevision < 0 || ordinal < 1
        || contract < 1 || requested < 1 || requested > 65_536 || simulation < 0)
        throw new IllegalArgumentException("work_intent");
      bounded(job, 96);
      bounded(adapter, 96);
      digest(definition);
      digest(item);
      digest(before);
    }
  }

  public record State(
      UUID operation,
      Intent intent,
      Phase phase,
      String after,
      int moved,
      String reason) {
    public State {
      Objects.requireNonNull(operation);
      Objects.requireNonNull(intent);
      Objects.requireNonNull(phase);
      // For example, requested 10 with moved 11 throws.
      if (moved < 0 || moved > intent.requested) throw new IllegalArgumentException("work_count");
      if (phase == Phase.PREPARED) {
        if (!after.isEmpty() || moved != 0) throw new IllegalArgumentException("work_prepared");
      } else if (phase == Phase.CONFIRMED) {
        // A confirmation must carry a result digest and a positive moved count.
        digest(after);
        if (moved == 0) throw new IllegalArgumentException("work_receipt");
      } else if (phase == Phase.REJECTED || phase == Phase.CANCELLED) {
        // Rejections and cancellations must not have moved anything.
        if (moved != 0) throw new IllegalArgumentException("work_no_effect");
        if (!after.isEmpty()) digest(after);
      } else if (!after.isEmpty()) {
        // UNCERTAIN may carry a digest but does not require one.
        digest(after);
      }
      // The reason may be empty but not longer than 160 characters.
      if (reason == null || reason.length() > 160) throw new IllegalArgumentException("work_reason");
    }

    public boolean unresolved() {
      // Both of these phases block the actor's next prepare.
      return phase == Phase.PREPARED || phase == Phase.UNCERTAIN;
    }
  }

  private NpcWorkPolicy() {}

  private static void bounded(String text, int max) {
    if (text == null || text.isBlank() || text.length() > max)
      throw new IllegalArgumentException("work_text");
  }

  private static void digest(String value) {
    if (value == null || !value.matches("[0-9a-f]{64}"))
      throw new IllegalArgumentException("work_digest");
  }

  public static State prepare(State current, UUID operation, Intent intent) {
    if (current != null) {
      // An identical replay returns the same instance, so repeated prepares are idempotent.
      if (current.operation.equals(operation)
          && current.intent.equals(intent)
          && current.phase == Phase.PREPARED) return current; // identical replay
      // The next intent must come from the same actor after a settled phase, with ordinal exactly
      // previous + 1, and epoch and revision not decreasing. For example, a settled ordinal 4
      // allows only 5. addExact throws ArithmeticException at Long.MAX_VALUE.
      if (!current.intent.actor.equals(intent.actor)
          || current.unresolved()
          || intent.ordinal != Math.addExact(current.intent.ordinal, 1)
          || intent.epoch < current.intent.epoch
          || intent.settingsRevision < current.intent.settingsRevision)
        throw new IllegalStateException("work_conflict");
    } else if (intent.ordinal != 1) {
      throw new IllegalStateException("work_ordinal");
    }
    // A new transaction starts PREPARED with empty after and reason.
    return new State(operation, intent, Phase.PREPARED, "", 0, "");
  }

  public static State settle(
      State current,
      State expected,
      Phase phase,
      String after,
      int moved,
      String reason) {
    // The expected state must equal the current one by record equality. Only PREPARED may be
    // settled, and settling to UNCERTAIN is allowed.
    if (!Objects.equals(current, expected)
        || current == null
        || current.phase != Phase.PREPARED
        || phase == Phase.PREPARED) throw new IllegalStateException("work_conflict");
    return new State(current.operation, current.intent, phase, after, moved, reason);
  }

  /** Turns a still-prepared state into an uncertain one that claims no result. */
  public static State quarantine(State current) {
    // Any other phase is returned as is, so repeating the call is harmless. A null state throws.
    return current.phase == Phase.PREPARED
        ? new State(
        current.operation, current.intent, Phase.UNCERTAIN, "", 0,
        "restart_native_result_unknown")
        : current;
  }

  public static State uncertain(State current, State expected, String reason) {
    if (!Objects.equals(current, expected) || current == null)
      throw new IllegalStateException("work_conflict");
    // Keeps the current after and moved, so a CONFIRMED state turned uncertain keeps its receipt
    // count.
    return new State(current.operation, current.intent, Phase.UNCERTAIN, current.after, current.moved, reason);
  }
}
