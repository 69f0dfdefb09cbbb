/*
 * Records a train exit effect applied to a live actor, bound to the stored exit source and the
 * active attempt. describe builds it from a STARTED operation plus the observed facts; sourceBound
 * and bound recheck that binding against an operation, and continues also checks that the live
 * actor is unseated and its countdown goes on. encode and decode use a pipe-separated text form of
 * 19 fields starting with NE2, and decode accepts only text that re-encodes to the same string.
 */
package net.lorvifen.npc.core;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

/** Record of an applied train exit effect, bound to its stored source and attempt. */
public record NpcTrainExitEffectApplied(
    UUID actor,
    long epoch,
    String sourceDigest,
    String effectIdentity,
    UUID request,
    NpcCreateLiveExitPolicy.Reason reason,
    UUID attempt,
    long ordinal,
    String beforePayloadDigest,
    String beforeSemanticDigest,
    int beforeTimer,
    String afterSemanticDigest,
    int afterTimer,
    Outcome outcome,
    NpcActorAuthorityPolicy.Location point) {
  /**
   * Limits the text form in both encode and decode.
   */
  public static final int MAX_TEXT = 2048;

  public enum Outcome {
    UNSEATED,
    ALREADY_UNSEATED,
    DIED
  }

  public NpcTrainExitEffectApplied {
    Objects.requireNonNull(actor);
    Objects.requireNonNull(request);
    Objects.requireNonNull(reason);
    Objects.requireNonNull(attempt);
    Objects.requireNonNull(outcome);
    Objects.requireNonNull(point);
    // Each of the five digest fields must be 64 lowercase hex characters, the form that digest()
    // produces.
    for (var digest :
        List.of(
            sourceDigest,
            effectIdentity,
            beforePayloadDigest,
            beforeSemanticDigest,
            afterSemanticDigest)) hash(digest);
    // Epoch and ordinal start at 1, timers are non-negative, NATURAL is refused, and the outcome
    // is DIED exactly when the reason is DEATH.
    if (epoch < 1L
        || ordinal < 1L
        || beforeTimer < 0
        || afterTimer < 0
        || reason == NpcCreateLiveExitPolicy.Reason.NATURAL
        || reason == NpcCreateLiveExitPolicy.Reason.DEATH
            != (outcome == Outcome.DIED)) throw new IllegalArgumentException("exit_effect_applied");
  }

  private static void hash(String value) {
    if (value == null || !value.matches("[0-9a-f]{64}"))
      throw new IllegalArgumentException("exit_effect_digest");
  }

  /**
   * SHA-256 of the US-ASCII bytes as lowercase hex; SHA-256 is required on Java platforms, so the
   * exception path is not expected.
   */
  public static String digest(String value) {
    try {
      return HexFormat.of()
          .formatHex(
              MessageDigest.getInstance("SHA-256")
                  .digest(value.getBytes(StandardCharsets.US_ASCII)));
    } catch (NoSuchAlgorithmException impossible) {
      throw new IllegalStateException(impossible);
    }
  }

  /** Binds the observed facts to the stored source and the active attempt. */
  public static NpcTrainExitEffectApplied describe(
      NpcTrainExitOperation operation,
      Outcome actualOutcome,
      String actualBeforeFingerprint,
      int actualBeforeTimer,
      String actualAfterFingerprint,
      int actualAfterTimer,
      NpcActorAuthorityPolicy.Location actualPoint) {
    Objects.requireNonNull(operation);
    // Only a started operation with an active attempt can be described.
    if (operation.stage() != NpcTrainExitOperation.Stage.STARTED || operation.active() == null)
      throw new IllegalArgumentException("exit_effect_not_observed_live");
    var source = operation.source();
    var active = operation.active();
    // The observed fingerprints go straight into digest fields, so any that are not 64-character
    // hex make the constructor throw.
    return new NpcTrainExitEffectApplied(
        source.intent().source().actor(),
        source.intent().targetEpoch(),
        digest(source.encode()),
        operation.effectIdentity(),
        active.request().id(),
        active.request().reason(),
        active.id(),
        active.ordinal(),
        active.beforePayloadDigest(),
        actualBeforeFingerprint,
        actualBeforeTimer,
        actualAfterFingerprint,
        actualAfterTimer,
        actualOutcome,
        actualPoint);
  }

  /**
   * The stored source digest is recomputed from the source's current encoding, so any change to
   * that source breaks the binding.
   */
  public boolean sourceBound(NpcTrainExitOperation.Source source) {
    return source != null
        && actor.equals(source.intent().source().actor())
        && epoch == source.intent().targetEpoch()
        && sourceDigest.equals(digest(source.encode()));
  }

  public boolean bound(NpcTrainExitOperation operation) {
    if (operation == null || operation.active() == null || !sourceBound(operation.source()))
      return false;
    var active = operation.active();
    return effectIdentity.equals(operation.effectIdentity())
        && request.equals(active.request().id())
        && reason == active.request().reason()
        && attempt.equals(active.id())
        && ordinal == active.ordinal()
        && beforePayloadDigest.equals(active.beforePayloadDigest());
  }

  /** Checks that the unseated live actor still matches the effect and its countdown continues. */
  public boolean continues(
      NpcTrainExitOperation operation,
      UUID actualActor,
      long actualEpoch,
      String actualPassenger,
      String actualAfterFingerprint,
      int actualTimer) {
    // An empty passenger string stands for the unseated state that this check requires.
    return bound(operation)
        && actor.equals(actualActor)
        && epoch == actualEpoch
        && "".equals(actualPassenger)
        && afterSemanticDigest.equals(actualAfterFingerprint)
        && NpcCreateLiveExitPolicy.countdownContinues(afterTimer, actualTimer);
  }

  public String encode() {
    // Coordinates are written with Double.toHexString so decode's Double.parseDouble restores the
    // exact bits; a dimension containing a pipe would change the field count and fail decode.
    String value =
        "NE2|"
            + actor
            + "|"
            + epoch
            + "|"
            + sourceDigest
            + "|"
            + effectIdentity
            + "|"
            + request
            + "|"
            + reason
            + "|"
            + attempt
            + "|"
            + ordinal
            + "|"
            + beforePayloadDigest
            + "|"
            + beforeSemanticDigest
            + "|"
            + beforeTimer
            + "|"
            + afterSemanticDigest
            + "|"
            + afterTimer
            + "|"
            + outcome
            + "|"
            + point.dimension()
            + "|"
            + Double.toHexString(point.x())
            + "|"
            + Double.toHexString(point.y())
            + "|"
            + Double.toHexString(point.z());
    if (value.length() > MAX_TEXT) throw new IllegalArgumentException("exit_effect_length");
    return value;
  }

  public static NpcTrainExitEffectApplied decode(String value) {
    if (value == null || value.length() > MAX_TEXT)
      throw new IllegalArgumentException("exit_effect_text");
    try {
      // The -1 limit keeps trailing empty fields, so the count of 19 is exact.
      String[] fields = value.split("\\|", -1);
      if (fields.length != 19 || !fields[0].equals("NE2")) throw new IllegalArgumentException();
      var decoded =
          new NpcTrainExitEffectApplied(
              UUID.fromString(fields[1]),
              Long.parseLong(fields[2]),
              fields[3],
              fields[4],
              UUID.fromString(fields[5]),
              NpcCreateLiveExitPolicy.Reason.valueOf(fields[6]),
              UUID.fromString(fields[7]),
              Long.parseLong(fields[8]),
              fields[9],
              fields[10],
              Integer.parseInt(fields[11]),
              fields[12],
              Integer.parseInt(fields[13]),
              Outcome.valueOf(fields[14]),
              new NpcActorAuthorityPolicy.Location(
                  fields[15],
                  Double.parseDouble(fields[16]),
                  Double.parseDouble(fields[17]),
                  Double.parseDouble(fields[18])));
      // The round trip rejects non-canonical text such as "+5" for a number, which parses but
      // re-encodes as "5".
      if (!decoded.encode().equals(value)) throw new IllegalArgumentException();
      return decoded;
    } catch (RuntimeException invalid) {
      throw new IllegalArgumentException("exit_effect_text", invalid);
    }
  }
}
