/*
 * Models a request to raise a train exit's reason above the reason of its source, ranked NATURAL <
 * FORCED < DEATH. Canonical holds the unchanged source and recognizes authority states that belong
 * to it. The upgrade is written into a root state's execution field as an "NX1|" text that ends
 * with the source's encoding. annotation() replaces that execution on a root that still carries
 * either the original execution or an earlier upgrade for the same source. validAnnotation()
 * checks a before/after pair by decoding after and recomputing it, and upgrade() replaces the
 * request only for a strictly higher reason.
 */
package net.lorvifen.npc.core;

import java.util.Objects;
import java.util.UUID;

/** Annotation recording a requested exit reason that outranks the reason of its unchanged original source. */
public record NpcTrainExitUpgrade(
    NpcTrainExitUpgrade.Canonical source, UUID request, NpcCreateLiveExitPolicy.Reason requested) {
  public static final int MAX_TEXT = 2_048;

  /** The original exit source: a legacy forced live-exit intent or a raw native source. */
  public record Canonical(
      NpcCreateLiveExitPolicy.Intent intent, String payloadDigest, boolean rawNative) {
    public Canonical {
      Objects.requireNonNull(intent);
      if (payloadDigest == null || !payloadDigest.matches("[0-9a-f]{64}"))
        throw new IllegalArgumentException("train_priority_digest");
      // For raw-native sources, building an NpcTrainNativeSource serves only to validate the
      // intent and digest, and the instance is discarded; legacy sources must be FORCED and carry
      // no natural part.
      if (rawNative) new NpcTrainNativeSource(intent, payloadDigest);
      else if (intent.reason() != NpcCreateLiveExitPolicy.Reason.FORCED
          || intent.natural() != null)
        throw new IllegalArgumentException("train_priority_legacy_source");
      if (text(intent, payloadDigest, rawNative).length() > MAX_TEXT)
        throw new IllegalArgumentException("train_priority_source_length");
    }

    public Canonical(NpcTrainNativeSource raw) {
      this(raw.intent(), raw.payloadDigest(), true);
    }

    private static String text(
        NpcCreateLiveExitPolicy.Intent intent, String digest, boolean rawNative) {
      // The "NS1|" or "LC1|" prefix tells decode and fromRoot which kind of source the text holds.
      return (rawNative ? "NS1|" : "LC1|") + digest + "|" + intent.encode();
    }

    public String encode() {
      return text(intent, payloadDigest, rawNative);
    }

    /** The root execution before any priority annotation; raw-native sources keep their encoded wrapper. */
    public String originalExecution() {
      return rawNative ? encode() : intent.encode();
    }

    /**
     * The root's owner, actor, epoch, operation, settings revision and body digest must all agree
     * with the source intent before any phase is considered.
     */
    private boolean identity(NpcActorAuthorityPolicy.State root) {
      if (root == null
          || root.token().owner() != NpcActorAuthorityPolicy.Owner.WORLD_ENTITY
          || !root.token().actor().equals(intent.source().actor())
          || root.token().epoch() != intent.targetEpoch()
          || !intent.operation().equals(root.operation())
          || root.settingsRevision() != intent.revision()
          || !payloadDigest.equals(root.bodyDigest())) return false;
      if (root.phase() == NpcActorAuthorityPolicy.Phase.STABLE) return true;
      // A prepared root still qualifies while its create-passenger source is stable.
      return root.phase() == NpcActorAuthorityPolicy.Phase.PREPARED
          && root.sourcePhase() == NpcActorAuthorityPolicy.Phase.STABLE
          && new NpcActorAuthorityPolicy.Token(
                  intent.source().actor(), intent.source().epoch(),
                  NpcActorAuthorityPolicy.Owner.CREATE_PASSENGER)
              .equals(root.source());
    }

    public boolean matches(NpcActorAuthorityPolicy.State root) {
      // This additionally requires the root's execution to still be the original, un-annotated
      // one, whereas the upgrade's matchesRoot requires it to be the upgrade's encoding.
      return identity(root) && originalExecution().equals(root.execution());
    }

    public static Canonical fromRoot(NpcActorAuthorityPolicy.State root) {
      Objects.requireNonNull(root);
      // A legacy source takes its payload digest from the root's body digest, and either kind must
      // then match the root, which ties the decoded source to that state.
      var value =
          root.execution().startsWith("NS1|")
              ? new Canonical(NpcTrainNativeSource.decode(root.execution()))
              : new Canonical(
                  NpcCreateLiveExitPolicy.Intent.decode(root.execution()),
                  root.bodyDigest(),
                  false);
      if (!value.matches(root)) throw new IllegalArgumentException("train_priority_source_root");
      return value;
    }

    private static Canonical decode(String text) {
      if (text.startsWith("NS1|")) return new Canonical(NpcTrainNativeSource.decode(text));
      // Limit 3 keeps the intent encoding, which may contain '|', in one field; re-encoding must
      // then reproduce the text.
      var fields = text.split("\\|", 3);
      if (fields.length != 3 || !fields[0].equals("LC1"))
        throw new IllegalArgumentException("train_priority_source");
      var value = new Canonical(NpcCreateLiveExitPolicy.Intent.decode(fields[2]), fields[1], false);
      if (!value.encode().equals(text)) throw new IllegalArgumentException("train_priority_source");
      return value;
    }
  }

  public NpcTrainExitUpgrade {
    Objects.requireNonNull(source);
    Objects.requireNonNull(request);
    Objects.requireNonNull(requested);
    // Ranks must strictly rise: a NATURAL source can be upgraded to FORCED or DEATH, a FORCED one
    // only to DEATH, and a DEATH source cannot be upgraded at all.
    if (rank(requested) <= rank(source.intent().reason())
        || text(source, request, requested).length() > MAX_TEXT)
      throw new IllegalArgumentException("train_exit_upgrade");
  }

  public NpcTrainExitUpgrade(
      NpcTrainNativeSource source, UUID request, NpcCreateLiveExitPolicy.Reason requested) {
    this(new Canonical(Objects.requireNonNull(source)), request, requested);
  }

  public static NpcTrainExitUpgrade forRoot(
      NpcActorAuthorityPolicy.State root, UUID request, NpcCreateLiveExitPolicy.Reason requested) {
    return new NpcTrainExitUpgrade(Canonical.fromRoot(root), request, requested);
  }

  private static int rank(NpcCreateLiveExitPolicy.Reason reason) {
    return switch (Objects.requireNonNull(reason)) {
      case NATURAL -> 0;
      case FORCED -> 1;
      case DEATH -> 2;
    };
  }

  public NpcTrainExitUpgrade upgrade(UUID nextRequest, NpcCreateLiveExitPolicy.Reason nextReason) {
    Objects.requireNonNull(nextRequest);
    // If the current request is FORCED, a DEATH request gives a new upgrade with the new request
    // id; a FORCED or NATURAL request returns this unchanged, so the earlier request id is kept.
    return rank(nextReason) > rank(requested)
        ? new NpcTrainExitUpgrade(source, nextRequest, nextReason)
        : this;
  }

  /** True when this annotation carries exactly the given request with the given reason. */
  public boolean currentRequest(UUID request, NpcCreateLiveExitPolicy.Reason reason) {
    return this.request.equals(request) && requested == reason;
  }

  public boolean sameSource(NpcTrainNativeSource raw) {
    return raw != null && source.equals(new Canonical(raw));
  }

  public boolean sameSource(Canonical canonical) {
    return source.equals(canonical);
  }

  public boolean matchesRoot(NpcActorAuthorityPolicy.State root) {
    return source.identity(root) && encode().equals(root.execution());
  }

  /**
   * Annotates the root with this request. A root already annotated for the same source only
   * accepts an identical or strictly higher-ranked request.
   */
  public NpcActorAuthorityPolicy.State annotation(NpcActorAuthorityPolicy.State before) {
    Objects.requireNonNull(before);
    // A root still carrying the original execution is annotated directly. Otherwise its execution
    // must decode as an upgrade that matches the root and has the same source; an equal upgrade
    // returns before unchanged, and anything else must outrank it.
    if (!source.matches(before)) {
      NpcTrainExitUpgrade existingValue;
      try {
        existingValue = decode(before.execution());
      } catch (IllegalArgumentException unknownSource) {
        throw new IllegalStateException("train_priority_source", unknownSource);
      }
      if (!existingValue.matchesRoot(before) || !sameSource(existingValue.source))
        throw new IllegalStateException("train_priority_source");
      if (equals(existingValue)) return before;
      if (rank(requested) <= rank(existingValue.requested))
        throw new IllegalStateException("train_priority_not_higher");
    }
    // Only the execution changes; every other field is copied from before.
    return new NpcActorAuthorityPolicy.State(
        before.token(),
        before.phase(),
        before.source(),
        before.sourcePhase(),
        before.operation(),
        before.bodyDigest(),
        before.settingsRevision(),
        before.location(),
        encode());
  }

  public static boolean validAnnotation(
      NpcActorAuthorityPolicy.State before, NpcActorAuthorityPolicy.State after) {
    if (before == null || after == null) return false;
    try {
      var next = decode(after.execution());
      // After must carry a decodable upgrade that matches it and must equal what annotating before
      // with that upgrade produces; any validation exception yields false.
      return next.matchesRoot(after)
          && next.annotation(before)
          .equals(after);
    } catch (IllegalArgumentException | IllegalStateException unknown) {
      return false;
    }
  }

  private static String text(
      Canonical source, UUID request, NpcCreateLiveExitPolicy.Reason requested) {
    return "NX1|" + request + "|" + requested + "|" + source.encode();
  }

  public String encode() {
    return text(source, request, requested);
  }

  public static NpcTrainExitUpgrade decode(String text) {
    if (text == null || text.length() > MAX_TEXT)
      throw new IllegalArgumentException("train_exit_upgrade_text");
    try {
      // Limit 4 keeps the source encoding whole in the last field, and valueOf accepts only an
      // exact Reason name.
      var fields = text.split("\\|", 4);
      if (fields.length != 4 || !fields[0].equals("NX1"))
        throw new IllegalArgumentException();
      var value =
          new NpcTrainExitUpgrade(
              Canonical.decode(fields[3]),
              UUID.fromString(fields[1]),
              NpcCreateLiveExitPolicy.Reason.valueOf(fields[2]));
      if (!value.encode().equals(text)) throw new IllegalArgumentException();
      return value;
    } catch (RuntimeException unknown) {
      throw new IllegalArgumentException("train_exit_upgrade_text", unknown);
    }
  }
}
