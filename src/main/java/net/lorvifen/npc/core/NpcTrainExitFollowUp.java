/*
 * Describes a follow-up step that moves a raw-native train exit carrying a priority upgrade onto a
 * new stable checkpoint with a new operation id, a new payload digest and the applied alight
 * point. The constructor checks these bindings, and encode/decode round-trip through an "NF1|"
 * text that ends with the upgrade's own encoding. checkpoint() derives the new authority state
 * from a root annotated with that upgrade. matchesRoot() recognizes the resulting state, and
 * validCheckpoint() checks a before/after pair by decoding the follow-up from after and
 * recomputing it.
 */
package net.lorvifen.npc.core;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Objects;
import java.util.UUID;

public record NpcTrainExitFollowUp(
    NpcTrainExitUpgrade priority,
    UUID operation,
    String afterPayloadDigest,
    NpcTrainAlightApplied applied) {
  public static final int MAX_TEXT = 2_048;

  public NpcTrainExitFollowUp {
    Objects.requireNonNull(priority);
    Objects.requireNonNull(operation);
    Objects.requireNonNull(applied);
    var source = priority.source();
    var intent = source.intent();
    // The follow-up must change both the operation and the payload digest relative to the source,
    // and the applied receipt must be bound to the source intent, its actor and its target epoch.
    if (!source.rawNative()
        || operation.equals(intent.operation())
        || afterPayloadDigest == null
        || !afterPayloadDigest.matches("[0-9a-f]{64}")
        || afterPayloadDigest.equals(source.payloadDigest())
        || !applied.bound(intent, intent.source().actor(), intent.targetEpoch(), "")
        || text(priority, operation, afterPayloadDigest, applied).length() > MAX_TEXT)
      throw new IllegalArgumentException("train_followup");
  }

  private static String text(
      NpcTrainExitUpgrade priority, UUID operation, String digest, NpcTrainAlightApplied applied) {
    // The applied receipt is base64-wrapped so its '|' separators stay inside one field, and the
    // upgrade goes last because decode splits with a limit and keeps everything after the fourth
    // '|' as one field.
    return "NF1|"
        + operation
        + "|"
        + digest
        + "|"
        + Base64.getUrlEncoder()
            .withoutPadding()
            .encodeToString(applied.encode().getBytes(StandardCharsets.US_ASCII))
        + "|"
        + priority.encode();
  }

  public String encode() {
    return text(priority, operation, afterPayloadDigest, applied);
  }

  public NpcActorAuthorityPolicy.State checkpoint(
      NpcActorAuthorityPolicy.State root, String finalPayloadDigest) {
    // The root must be stable and must still carry exactly this upgrade as its execution, and the
    // caller's final digest must equal the recorded after digest.
    if (root == null
        || root.phase() != NpcActorAuthorityPolicy.Phase.STABLE
        || !priority.matchesRoot(root)
        || !afterPayloadDigest.equals(finalPayloadDigest))
      throw new IllegalStateException("train_followup_source");
    // The token and settings revision carry over, the source token and source phase are cleared,
    // and the execution becomes this follow-up's own encoding, which matchesRoot later compares
    // against.
    return new NpcActorAuthorityPolicy.State(
        root.token(),
        NpcActorAuthorityPolicy.Phase.STABLE,
        null,
        null,
        operation,
        afterPayloadDigest,
        root.settingsRevision(),
        applied.point(),
        encode());
  }

  public boolean matchesRoot(NpcActorAuthorityPolicy.State actual) {
    var intent = priority.source().intent();
    return actual != null
        && actual.phase() == NpcActorAuthorityPolicy.Phase.STABLE
        && actual.token().owner() == NpcActorAuthorityPolicy.Owner.WORLD_ENTITY
        && actual.token().actor().equals(intent.source().actor())
        && actual.token().epoch() == intent.targetEpoch()
        && operation.equals(actual.operation())
        && actual.bodyDigest().equals(afterPayloadDigest)
        && actual.settingsRevision() == intent.revision()
        && actual.location().equals(applied.point())
        && actual.execution().equals(encode());
  }

  public static boolean validCheckpoint(
      NpcActorAuthorityPolicy.State before, NpcActorAuthorityPolicy.State after) {
    if (before == null || after == null) return false;
    try {
      // The follow-up is decoded from after, which must match it, and then recomputed from before
      // using after's body digest; any validation exception yields false.
      var followUp = decode(after.execution());
      return followUp.matchesRoot(after)
          && followUp.checkpoint(before, after.bodyDigest()).equals(after);
    } catch (IllegalArgumentException | IllegalStateException unknown) {
      return false;
    }
  }

  public static NpcTrainExitFollowUp decode(String text) {
    if (text == null || text.length() > MAX_TEXT)
      throw new IllegalArgumentException("train_followup_text");
    try {
      // Limit 5 keeps the upgrade text, which contains '|', whole in the last field.
      var fields = text.split("\\|", 5);
      if (fields.length != 5 || !fields[0].equals("NF1"))
        throw new IllegalArgumentException();
      var result = new NpcTrainExitFollowUp(
          NpcTrainExitUpgrade.decode(fields[4]),
          UUID.fromString(fields[1]),
          fields[2],
          NpcTrainAlightApplied.decode(
            new String(
                Base64.getUrlDecoder().decode(fields[3]),
                StandardCharsets.US_ASCII)));
      if (!result.encode().equals(text)) throw new IllegalArgumentException();
      return result;
    } catch (RuntimeException unknown) {
      throw new IllegalArgumentException("train_followup_text", unknown);
    }
  }
}
