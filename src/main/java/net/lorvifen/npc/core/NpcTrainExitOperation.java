/*
 * Tracks a staged exit operation for an NPC as an immutable record and stores it as the execution
 * text of an authority State. The canonical constructor rejects any combination of fields that the
 * transitions could not produce. Requests only escalate by reason rank (NATURAL, then FORCED, then
 * DEATH). Each attempt starts from WAITING and then goes back to WAITING by veto, to UNCERTAIN by
 * quarantine, or to APPLIED by afterEffect, after which advance reopens WAITING if a higher
 * request arrived meanwhile. Every transition builds its result through copy, so the constructor
 * re-checks each step. The static validators replay the expected step from a before State and
 * compare it with the after State, answering false on any failure.
 */
package net.lorvifen.npc.core;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Objects;
import java.util.UUID;

/**
 * Field rules: ordinal counts started attempts, active is null exactly when stage is WAITING, and
 * each of the three digest strings is either empty or 64 lowercase hex characters, with which ones
 * may be empty fixed by stage and mode.
 */
public record NpcTrainExitOperation(
        Source source,
        Header header,
        Request latest,
        Stage stage,
        Mode mode,
        boolean naturalCompleted,
        long ordinal,
        Attempt active,
        String appliedReceiptDigest,
        String cleanPayloadDigest,
        String vetoReceiptDigest) {

  /**
   * Upper bound on the encoded text, checked by the constructor and again by decode before any
   * splitting.
   */
  public static final int MAX_TEXT = 2048;

  /**
   * WAITING has no attempt in flight, STARTED and UNCERTAIN carry one whose outcome is open, and
   * APPLIED carries one whose effect was recorded by afterEffect.
   */
  public enum Stage {
    WAITING,
    STARTED,
    UNCERTAIN,
    APPLIED
  }

  /**
   * SOURCE means the header still equals the source operation and payload digest; each AFTER value
   * names the reason of the attempt applied last, as chosen by afterMode.
   */
  public enum Mode {
    SOURCE,
    AFTER_NATURAL,
    AFTER_FORCED,
    AFTER_DEATH
  }

  /**
   * rawNative selects the NS1 form, whose intent is checked through NpcTrainNativeSource, over the
   * LC1 form.
   */
  public record Source(NpcCreateLiveExitPolicy.Intent intent, String payloadDigest, boolean rawNative) {

    public Source {
      Objects.requireNonNull(intent);
      hash(payloadDigest);
      if (rawNative) {
        // The instance is discarded; constructing it checks the native source.
        new NpcTrainNativeSource(intent, payloadDigest);
      } else if (intent.reason() == NpcCreateLiveExitPolicy.Reason.NATURAL
          || intent.natural() != null) {
        throw new IllegalArgumentException("exit_operation_legacy");
      }
    }

    /**
     * Produces prefix, payload digest and intent text joined by '|', e.g. "LC1|<digest>|<intent
     * text>".
     */
    String encode() {
      return (rawNative ? "NS1|" : "LC1|") + payloadDigest + "|" + intent.encode();
    }

    /**
     * The execution text a root State holds before any exit annotation: the full NS1 encoding for
     * native sources, the bare intent text otherwise; initial and annotation compare against it.
     */
    String originalExecution() {
      return rawNative ? encode() : intent.encode();
    }

    static Source decode(String text) {
      // Limit 3 keeps any '|' inside the intent text in the third field.
      String[] fields = text.split("\\|", 3);
      if (fields.length != 3 || (!fields[0].equals("NS1") && !fields[0].equals("LC1"))) {
        throw new IllegalArgumentException("exit_operation_source");
      }
      Source value = new Source(
          NpcCreateLiveExitPolicy.Intent.decode(fields[2]),
          fields[1],
          fields[0].equals("NS1"));
      // Re-encoding must give back the input, so only canonical text is accepted.
      if (!value.encode().equals(text)) {
        throw new IllegalArgumentException("exit_operation_source");
      }
      return value;
    }

    /**
     * An NS1 execution is decoded as a native source; any other execution is read as bare intent
     * text and takes its payload digest from the root body digest.
     */
    static Source fromRoot(NpcActorAuthorityPolicy.State root) {
      if (root.execution().startsWith("NS1|")) {
        NpcTrainNativeSource value = NpcTrainNativeSource.decode(root.execution());
        return new Source(value.intent(), value.payloadDigest(), true);
      }
      return new Source(
          NpcCreateLiveExitPolicy.Intent.decode(root.execution()),
          root.bodyDigest(),
          false);
    }
  }

  /**
   * The body the NPC currently has; afterEffect replaces it with the post-effect body and
   * reopenCompleted with the completed body.
   */
  public record Header(UUID operation, String bodyDigest, NpcActorAuthorityPolicy.Location location) {

    public Header {
      Objects.requireNonNull(operation);
      hash(bodyDigest);
      Objects.requireNonNull(location);
    }

    static Header from(NpcActorAuthorityPolicy.State state) {
      return new Header(state.operation(), state.bodyDigest(), state.location());
    }
  }

  public record Request(UUID id, NpcCreateLiveExitPolicy.Reason reason) {

    public Request {
      Objects.requireNonNull(id);
      Objects.requireNonNull(reason);
    }
  }

  /**
   * Snapshot of header operation, body digest, mode and natural flag taken by start, so the
   * constructor can require an unchanged header before the effect and a changed one after it.
   */
  public record Attempt(
      UUID id,
      long ordinal,
      Request request,
      UUID beforeOperation,
      String beforePayloadDigest,
      Mode beforeMode,
      boolean beforeNaturalCompleted) {

    public Attempt {
      Objects.requireNonNull(id);
      Objects.requireNonNull(request);
      Objects.requireNonNull(beforeOperation);
      Objects.requireNonNull(beforeMode);
      hash(beforePayloadDigest);
      if (ordinal < 1) throw new IllegalArgumentException("exit_attempt_ordinal");
    }

    String encode() {
      // Nine '|'-separated fields; the natural flag is written as 1 or 0.
      return "EA1|" + id + "|" + ordinal + "|" + request.id + "|" + request.reason + "|"
          + beforeOperation + "|" + beforePayloadDigest + "|" + beforeMode + "|"
          + (beforeNaturalCompleted ? 1 : 0);
    }

    static Attempt decode(String text) {
      // Limit -1 keeps trailing empty fields, so text with an extra trailing '|' yields ten fields
      // and fails the count.
      String[] field = text.split("\\|", -1);
      if (field.length != 9 || !field[0].equals("EA1")
          || !field[8].equals("0") && !field[8].equals("1")) {
        throw new IllegalArgumentException("exit_attempt");
      }
      Attempt value = new Attempt(
          UUID.fromString(field[1]),
          Long.parseLong(field[2]),
          new Request(UUID.fromString(field[3]), NpcCreateLiveExitPolicy.Reason.valueOf(field[4])),
          UUID.fromString(field[5]),
          field[6],
          Mode.valueOf(field[7]),
          field[8].equals("1"));
      // Round trip rejects non-canonical forms such as an uppercase UUID, since UUID.toString
      // writes lowercase.
      if (!value.encode().equals(text)) {
        throw new IllegalArgumentException("exit_attempt");
      }
      return value;
    }
  }

  public NpcTrainExitOperation {
    Objects.requireNonNull(source);
    Objects.requireNonNull(header);
    Objects.requireNonNull(latest);
    Objects.requireNonNull(stage);
    Objects.requireNonNull(mode);
    optionalHash(appliedReceiptDigest);
    optionalHash(cleanPayloadDigest);
    optionalHash(vetoReceiptDigest);
    // The latest request may never rank below the source reason, and naturalCompleted is allowed
    // only for a native NATURAL source.
    if (ordinal < 0 || rank(latest.reason) < rank(source.intent.reason())
        || (naturalCompleted && (!source.rawNative
            || source.intent.reason() != NpcCreateLiveExitPolicy.Reason.NATURAL))) {
      throw new IllegalArgumentException("exit_operation_request");
    }
    requestIdentity(source, latest);
    // In SOURCE mode the header must still be the source body and no applied receipt may exist.
    if (mode == Mode.SOURCE) {
      if (naturalCompleted
          || !header.operation.equals(source.intent.operation())
          || !header.bodyDigest.equals(source.payloadDigest)
          || !appliedReceiptDigest.isEmpty()) {
        throw new IllegalArgumentException("exit_operation_source_body");
      }
    } else {
      // Any AFTER mode needs an applied receipt, at least one attempt, and a header moved off both
      // the source operation and the source digest.
      hash(appliedReceiptDigest);
      if (ordinal < 1 || header.operation.equals(source.intent.operation())
          || header.bodyDigest.equals(source.payloadDigest)
          || (mode == Mode.AFTER_NATURAL && !naturalCompleted)) {
        throw new IllegalArgumentException("exit_operation_after_body");
      }
    }
    // WAITING in an AFTER mode is only valid while latest outranks the applied reason; in SOURCE
    // mode a veto receipt is required once ordinal is above zero and forbidden at zero.
    if (stage == Stage.WAITING) {
      if (active != null || !cleanPayloadDigest.isEmpty()
          || (mode != Mode.SOURCE && rank(latest.reason) <= rank(modeReason(mode)))
          || (mode == Mode.SOURCE && (ordinal == 0 ? !vetoReceiptDigest.isEmpty() : vetoReceiptDigest.isEmpty()))) {
        throw new IllegalArgumentException("exit_operation_wait");
      }
    } else {
      Objects.requireNonNull(active);
      requestIdentity(source, active.request);
      // The attempt must be the current ordinal and may not outrank latest; with latest (B,
      // DEATH), an active (A, FORCED) passes but (B, FORCED) fails because a different reason
      // reuses the id.
      if (active.ordinal != ordinal || rank(active.request.reason) > rank(latest.reason)
          || (active.request.reason == latest.reason && !active.request.equals(latest))
          || (active.request.reason != latest.reason
          && active.request.id.equals(latest.id))) {
        throw new IllegalArgumentException("exit_operation_attempt");
      }
      // The attempt snapshot must obey the same SOURCE versus AFTER body rules that the record
      // itself obeys.
      if (active.beforeMode == Mode.SOURCE
          ? active.beforeNaturalCompleted
              || !active.beforeOperation.equals(source.intent.operation())
              || !active.beforePayloadDigest.equals(source.payloadDigest)
          : active.beforeOperation.equals(source.intent.operation())
              || active.beforePayloadDigest.equals(source.payloadDigest)
              || (active.beforeMode == Mode.AFTER_NATURAL && !active.beforeNaturalCompleted)) {
        throw new IllegalArgumentException("exit_operation_attempt_source");
      }
      // An attempt started from an AFTER mode must outrank the reason already applied; after
      // AFTER_FORCED only a DEATH attempt qualifies.
      if (active.beforeMode != Mode.SOURCE
          && rank(active.request.reason) <= rank(modeReason(active.beforeMode))) {
        throw new IllegalArgumentException("exit_operation_repeat");
      }
      // Applied values take their mode from the attempt reason, must have moved the body off the
      // snapshot, and keep naturalCompleted set once any natural attempt has applied.
      if (stage == Stage.APPLIED) {
        hash(cleanPayloadDigest);
        hash(appliedReceiptDigest);
        if (mode != afterMode(active.request.reason)
            || header.operation.equals(active.beforeOperation)
            || header.bodyDigest.equals(active.beforePayloadDigest)
            || cleanPayloadDigest.equals(header.bodyDigest)
            || naturalCompleted != (active.beforeNaturalCompleted
                || active.request.reason == NpcCreateLiveExitPolicy.Reason.NATURAL)) {
          throw new IllegalArgumentException("exit_operation_applied");
        }
      } else if (!header.operation.equals(active.beforeOperation)
          || !header.bodyDigest.equals(active.beforePayloadDigest)
          || mode != active.beforeMode
          || naturalCompleted != active.beforeNaturalCompleted
          || !cleanPayloadDigest.isEmpty()) {
        throw new IllegalArgumentException("exit_operation_before");
      }
    }
    // Measures the same text encode returns, so every constructible value encodes within MAX_TEXT
    // and passes decode's length check.
    if (text(source, header, latest, stage, mode, naturalCompleted, ordinal, active,
        appliedReceiptDigest, cleanPayloadDigest, vetoReceiptDigest).length() > MAX_TEXT) {
      throw new IllegalArgumentException("exit_operation_length");
    }
  }

  /**
   * A request with the source's reason must reuse the source operation id and any other reason
   * must not; for a DEATH source with operation X, (X, DEATH) passes while (Y, DEATH) and (X,
   * FORCED) fail.
   */
  private static void requestIdentity(Source source, Request request) {
    if (request.reason == source.intent.reason()
        ? !request.id.equals(source.intent.operation())
        : request.id.equals(source.intent.operation())) {
      throw new IllegalArgumentException("exit_operation_request_identity");
    }
  }

  /**
   * Exactly 64 lowercase hex characters, the length of a hex SHA-256 digest.
   */
  private static void hash(String value) {
    if (value == null || !value.matches("[0-9a-f]{64}")) {
      throw new IllegalArgumentException("exit_operation_digest");
    }
  }

  /**
   * Null is rejected; the empty string marks an absent digest.
   */
  private static void optionalHash(String value) {
    if (value == null) throw new IllegalArgumentException("exit_operation_digest");
    if (!value.isEmpty()) hash(value);
  }

  /**
   * Escalation order used by every comparison of reasons.
   */
  private static int rank(NpcCreateLiveExitPolicy.Reason reason) {
    return switch (reason) {
      case NATURAL -> 0;
      case FORCED -> 1;
      case DEATH -> 2;
    };
  }

  /**
   * SOURCE has no reason, so callers only pass AFTER modes.
   */
  private static NpcCreateLiveExitPolicy.Reason modeReason(Mode mode) {
    return switch (mode) {
      case AFTER_NATURAL -> NpcCreateLiveExitPolicy.Reason.NATURAL;
      case AFTER_FORCED -> NpcCreateLiveExitPolicy.Reason.FORCED;
      case AFTER_DEATH -> NpcCreateLiveExitPolicy.Reason.DEATH;
      default -> throw new IllegalArgumentException("exit_mode_source");
    };
  }

  private static Mode afterMode(NpcCreateLiveExitPolicy.Reason reason) {
    return switch (reason) {
      case NATURAL -> Mode.AFTER_NATURAL;
      case FORCED -> Mode.AFTER_FORCED;
      case DEATH -> Mode.AFTER_DEATH;
    };
  }

  /**
   * The URL-safe alphabet has no '|', so the nested source and attempt encodings cannot split the
   * outer fields.
   */
  private static String b64(String value) {
    return Base64.getUrlEncoder().withoutPadding().encodeToString(value.getBytes(StandardCharsets.US_ASCII));
  }

  private static String un64(String value) {
    return new String(Base64.getUrlDecoder().decode(value), StandardCharsets.US_ASCII);
  }

  /**
   * Builds 18 fields; coordinates use hex doubles so parsing returns the exact same values.
   */
  private static String text(Source source, Header header, Request latest, Stage stage, Mode mode,
      boolean naturalCompleted, long ordinal, Attempt active, String applied, String clean, String veto) {
    NpcActorAuthorityPolicy.Location at = header.location;
    return "EX1|" + b64(source.encode()) + "|" + header.operation + "|" + header.bodyDigest + "|"
        + at.dimension() + "|" + Double.toHexString(at.x()) + "|"
        + Double.toHexString(at.y()) + "|" + Double.toHexString(at.z()) + "|"
        + latest.id + "|" + latest.reason + "|" + stage + "|" + mode + "|"
        + (naturalCompleted ? 1 : 0) + "|" + ordinal
        + "|" + (active == null ? "" : b64(active.encode())) + "|" + applied + "|" + clean + "|" + veto;
  }

  public String encode() {
    return text(source, header, latest, stage, mode, naturalCompleted, ordinal, active,
        appliedReceiptDigest, cleanPayloadDigest, vetoReceiptDigest);
  }

  /**
   * Creates ordinal 0, WAITING, SOURCE, with the source's own operation and reason as the request,
   * and insists the root still holds the original execution.
   */
  public static NpcTrainExitOperation initial(NpcActorAuthorityPolicy.State root) {
    Source source = Source.fromRoot(Objects.requireNonNull(root));
    NpcTrainExitOperation value = new NpcTrainExitOperation(source, Header.from(root),
        new Request(source.intent.operation(), source.intent.reason()),
        Stage.WAITING, Mode.SOURCE, false, 0, null, "", "", "");
    if (!value.identity(root) || !source.originalExecution().equals(root.execution())) {
      throw new IllegalArgumentException("exit_operation_initial");
    }
    return value;
  }

  /**
   * Only raises: a reason of equal or lower rank returns this same instance, e.g. a NATURAL
   * request while latest is FORCED. A raise may arrive during any stage; only latest changes.
   */
  public NpcTrainExitOperation request(UUID id, NpcCreateLiveExitPolicy.Reason reason) {
    Objects.requireNonNull(id);
    Objects.requireNonNull(reason);
    if (rank(reason) <= rank(latest.reason)) return this;
    // A raising id may not repeat the current latest id or the active attempt's id.
    if (id.equals(latest.id) || active != null && id.equals(active.request.id)) {
      throw new IllegalArgumentException("exit_request_reused");
    }
    return copy(header, new Request(id, reason), stage, mode, naturalCompleted,
        ordinal, active, appliedReceiptDigest, cleanPayloadDigest, vetoReceiptDigest);
  }

  public NpcTrainExitOperation start(UUID attempt) {
    if (stage != Stage.WAITING) throw new IllegalStateException("exit_operation_not_waiting");
    // addExact throws rather than wrap if ordinal is at its maximum.
    long next = Math.addExact(ordinal, 1L);
    return copy(header, latest, Stage.STARTED, mode, naturalCompleted, next,
        new Attempt(attempt, next, latest, header.operation, header.bodyDigest, mode, naturalCompleted),
        appliedReceiptDigest, "", vetoReceiptDigest);
  }

  /**
   * Returns to WAITING with the attempt dropped and ordinal kept; the receipt becomes the veto
   * digest that SOURCE-mode WAITING requires after a start.
   */
  public NpcTrainExitOperation veto(UUID attempt, String actualNoEffectReceipt) {
    if (stage != Stage.STARTED || !active.id.equals(attempt)) {
      throw new IllegalStateException("exit_operation_veto");
    }
    hash(actualNoEffectReceipt);
    return copy(header, latest, Stage.WAITING, mode, naturalCompleted, ordinal,
        null, appliedReceiptDigest, "", actualNoEffectReceipt);
  }

  /**
   * Idempotent once UNCERTAIN; a value in UNCERTAIN can still reach afterEffect but no longer
   * veto.
   */
  public NpcTrainExitOperation quarantine() {
    if (stage == Stage.UNCERTAIN) return this;
    if (stage != Stage.STARTED) throw new IllegalStateException("exit_operation_not_started");
    return copy(header, latest, Stage.UNCERTAIN, mode, naturalCompleted, ordinal,
        active, appliedReceiptDigest, "", vetoReceiptDigest);
  }

  /**
   * Accepted from STARTED or UNCERTAIN; the new header, receipt and clean digest must still pass
   * the APPLIED checks in the constructor.
   */
  public NpcTrainExitOperation afterEffect(UUID attempt, Header after,
      String actualReceiptDigest, String cleanDigest) {
    if ((stage != Stage.STARTED && stage != Stage.UNCERTAIN)
        || !active.id.equals(attempt)) {
      throw new IllegalStateException("exit_operation_after");
    }
    hash(actualReceiptDigest);
    hash(cleanDigest);
    return copy(after, latest, Stage.APPLIED, afterMode(active.request.reason),
        naturalCompleted || active.request.reason == NpcCreateLiveExitPolicy.Reason.NATURAL,
        ordinal, active, actualReceiptDigest, cleanDigest, vetoReceiptDigest);
  }

  /**
   * Allowed only when a higher request arrived while the attempt ran; mode and applied receipt
   * stay, so the next start snapshots the post-effect body.
   */
  public NpcTrainExitOperation advance() {
    if (stage != Stage.APPLIED || rank(latest.reason) <= rank(active.request.reason)) {
      throw new IllegalStateException("exit_operation_no_followup");
    }
    return copy(header, latest, Stage.WAITING, mode, naturalCompleted, ordinal,
        null, appliedReceiptDigest, "", vetoReceiptDigest);
  }

  /**
   * The source is carried unchanged, and every result passes through the validating constructor.
   */
  private NpcTrainExitOperation copy(Header header, Request latest, Stage stage, Mode mode,
      boolean naturalCompleted, long ordinal, Attempt active, String applied,
      String clean, String veto) {
    return new NpcTrainExitOperation(source, header, latest, stage, mode,
        naturalCompleted, ordinal, active, applied, clean, veto);
  }

  /**
   * Hashes source and attempt encodings, so STARTED, UNCERTAIN and APPLIED values of one attempt
   * share the value while a new attempt's id and ordinal change it.
   */
  public String effectIdentity() {
    if (active == null) throw new IllegalStateException("exit_operation_no_active");
    try {
      return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(
          (source.encode() + "|" + active.encode()).getBytes(StandardCharsets.US_ASCII)));
    } catch (NoSuchAlgorithmException impossible) {
      // SHA-256 is required on every Java platform, so this path is not expected to run.
      throw new IllegalStateException(impossible);
    }
  }

  private boolean identity(NpcActorAuthorityPolicy.State root) {
    NpcCreateLiveExitPolicy.Intent intent = source.intent;
    // The root token must be the intent actor at the target epoch owned by WORLD_ENTITY, and
    // operation, digest, settings revision and location must all match.
    if (root == null || !new NpcActorAuthorityPolicy.Token(intent.source().actor(),
        intent.targetEpoch(), NpcActorAuthorityPolicy.Owner.WORLD_ENTITY)
            .equals(root.token())
        || !header.operation.equals(root.operation())
        || !header.bodyDigest.equals(root.bodyDigest())
        || root.settingsRevision() != intent.revision()
        || !header.location.equals(root.location())) {
      return false;
    }
    // A STABLE root is always accepted; a PREPARED root only for a fresh SOURCE/WAITING value
    // whose root source is the intent's source actor and epoch as CREATE_PASSENGER with a STABLE
    // source phase.
    return root.phase() == NpcActorAuthorityPolicy.Phase.STABLE
        || root.phase() == NpcActorAuthorityPolicy.Phase.PREPARED
            && mode == Mode.SOURCE && stage == Stage.WAITING
            && root.sourcePhase() == NpcActorAuthorityPolicy.Phase.STABLE
            && new NpcActorAuthorityPolicy.Token(intent.source().actor(),
                intent.source().epoch(), NpcActorAuthorityPolicy.Owner.CREATE_PASSENGER)
                    .equals(root.source());
  }

  /**
   * Also requires the root execution to be exactly this encoding.
   */
  public boolean matchesRoot(NpcActorAuthorityPolicy.State root) {
    return identity(root) && encode().equals(root.execution());
  }

  /**
   * Accepts this as the next execution only if one replayed step from the previous value produces
   * it, then returns the previous State with only the execution replaced.
   */
  public NpcActorAuthorityPolicy.State annotation(NpcActorAuthorityPolicy.State previous) {
    if (!identity(previous)) throw new IllegalStateException("exit_operation_root");
    boolean valid;
    // From the original text only a raise from the initial value is valid; an unraised initial
    // value also passes because request returns it unchanged.
    if (source.originalExecution().equals(previous.execution())) {
      valid = initial(previous).request(latest.id, latest.reason).equals(this);
    } else {
      NpcTrainExitOperation before = decode(previous.execution());
      if (!before.matchesRoot(previous)) throw new IllegalStateException("exit_operation_previous");
      // Re-annotating with the value already stored returns the previous State itself.
      if (equals(before)) return previous;
      // Checks pick one step in order: raise, start, veto, quarantine, advance. E.g. before
      // WAITING at ordinal 2 and this STARTED with attempt A requires before.start(A) to equal
      // this, so ordinal 3.
      valid = rank(latest.reason) > rank(before.latest.reason)
          ? before.request(latest.id, latest.reason).equals(this)
          : before.stage == Stage.WAITING && stage == Stage.STARTED && active != null
              ? before.start(active.id).equals(this)
              : before.stage == Stage.STARTED && stage == Stage.WAITING
                  ? before.veto(before.active.id, vetoReceiptDigest).equals(this)
                  : before.stage == Stage.STARTED && stage == Stage.UNCERTAIN
                      ? before.quarantine().equals(this)
                      : before.stage == Stage.APPLIED && stage == Stage.WAITING
                          && before.advance().equals(this);
    }
    if (!valid) throw new IllegalStateException("exit_operation_annotation");
    return new NpcActorAuthorityPolicy.State(previous.token(), previous.phase(),
        previous.source(), previous.sourcePhase(), previous.operation(),
        previous.bodyDigest(), previous.settingsRevision(), previous.location(), encode());
  }

  /**
   * Commits an applied effect: the previous root must hold the pre-effect value, the supplied
   * payload digests must match, and the result is a STABLE State at the new body with the source
   * token and phase cleared.
   */
  public NpcActorAuthorityPolicy.State afterCheckpoint(
      NpcActorAuthorityPolicy.State previous, String actualFrozenPayload, String actualCleanPayload) {
    NpcTrainExitOperation before = decode(previous.execution());
    if (!before.matchesRoot(previous)
        || !header.bodyDigest.equals(actualFrozenPayload)
        || !cleanPayloadDigest.equals(actualCleanPayload)
        || stage != Stage.APPLIED
        || !before.afterEffect(active.id, header,
            appliedReceiptDigest, cleanPayloadDigest).equals(this)) {
      throw new IllegalStateException("exit_operation_after_checkpoint");
    }
    return new NpcActorAuthorityPolicy.State(previous.token(),
        NpcActorAuthorityPolicy.Phase.STABLE, null, null, header.operation,
        header.bodyDigest, previous.settingsRevision(), header.location, encode());
  }

  /**
   * Closes the operation only when the applied attempt answered the latest request; the result
   * carries a fresh operation id, the clean digest as body, and empty execution.
   */
  public NpcActorAuthorityPolicy.State completed(
      NpcActorAuthorityPolicy.State previous, UUID operation, String actualCleanPayload) {
    Objects.requireNonNull(operation);
    if (!matchesRoot(previous)
        || stage != Stage.APPLIED
        || !latest.equals(active.request)
        || !cleanPayloadDigest.equals(actualCleanPayload)
        || operation.equals(header.operation)) {
      throw new IllegalStateException("exit_operation_completion");
    }
    return new NpcActorAuthorityPolicy.State(previous.token(),
        NpcActorAuthorityPolicy.Phase.STABLE, null, null, operation,
        cleanPayloadDigest, previous.settingsRevision(), header.location, "");
  }

  /**
   * Checks that completed is exactly what completed() builds from previousApplied, then reopens
   * WAITING on the completed body for a strictly higher request, keeping mode and ordinal.
   */
  public NpcTrainExitOperation reopenCompleted(
      NpcActorAuthorityPolicy.State previousApplied,
      NpcActorAuthorityPolicy.State completed,
      UUID request, NpcCreateLiveExitPolicy.Reason reason) {
    if (!completed(previousApplied, completed.operation(), completed.bodyDigest()).equals(completed)) {
      throw new IllegalStateException("exit_operation_completion_bridge");
    }
    NpcTrainExitOperation raised = request(request, reason);
    // request returns the same instance when the reason is not higher.
    if (raised == this) throw new IllegalStateException("exit_operation_bridge_not_higher");
    return copy(Header.from(completed), raised.latest, Stage.WAITING, mode,
        naturalCompleted, ordinal, null, appliedReceiptDigest, "", vetoReceiptDigest);
  }

  /**
   * Stamps this encoding onto a STABLE completed State with empty execution, keeping its token,
   * operation, body, revision and location.
   */
  public NpcActorAuthorityPolicy.State completionBridge(
      NpcActorAuthorityPolicy.State completed) {
    if (completed == null
        || !completed.execution().isEmpty()
        || completed.phase() != NpcActorAuthorityPolicy.Phase.STABLE
        || stage != Stage.WAITING
        || mode == Mode.SOURCE
        || !identity(completed)) {
      throw new IllegalStateException("exit_operation_completion_bridge");
    }
    return new NpcActorAuthorityPolicy.State(completed.token(), completed.phase(),
        null, null, completed.operation(), completed.bodyDigest(),
        completed.settingsRevision(), completed.location(), encode());
  }

  /**
   * The after State must decode, match its own root, and equal the bridge built from before.
   */
  public static boolean validCompletionBridge(
      NpcActorAuthorityPolicy.State before, NpcActorAuthorityPolicy.State after) {
    if (before == null || after == null) return false;
    try {
      NpcTrainExitOperation value = decode(after.execution());
      return value.matchesRoot(after) && value.completionBridge(before).equals(after);
    } catch (RuntimeException invalid) {
      return false;
    }
  }

  /**
   * Before may hold EX1 text or still the original execution, in which case the initial value is
   * the starting point.
   */
  public static boolean higherRequestAnnotation(
      NpcActorAuthorityPolicy.State before, NpcActorAuthorityPolicy.State after) {
    if (before == null || after == null) return false;
    try {
      NpcTrainExitOperation target = decode(after.execution());
      NpcTrainExitOperation current = before.execution().startsWith("EX1|")
          ? decode(before.execution())
          : initial(before);
      return rank(target.latest.reason) > rank(current.latest.reason)
          && current.request(target.latest.id, target.latest.reason).equals(target)
          && target.annotation(before).equals(after);
    } catch (RuntimeException invalid) {
      return false;
    }
  }

  /**
   * Accepts only a STARTED to WAITING step by veto whose receipt is the one stored in the after
   * value.
   */
  public static boolean noEffectAnnotation(
      NpcActorAuthorityPolicy.State before, NpcActorAuthorityPolicy.State after) {
    if (before == null || after == null) return false;
    try {
      NpcTrainExitOperation current = decode(before.execution());
      NpcTrainExitOperation target = decode(after.execution());
      return current.matchesRoot(before)
          && current.stage == Stage.STARTED
          && target.stage == Stage.WAITING
          && current.veto(current.active.id, target.vetoReceiptDigest).equals(target)
          && target.annotation(before).equals(after);
    } catch (RuntimeException invalid) {
      return false;
    }
  }

  /**
   * An EX1 after State must first match its own root; a null or identical before is then accepted
   * outright.
   */
  public static boolean validTransition(
      NpcActorAuthorityPolicy.State before, NpcActorAuthorityPolicy.State after) {
    if (after == null) return false;
    try {
      if (after.execution().startsWith("EX1|")) {
        NpcTrainExitOperation target = decode(after.execution());
        if (!target.matchesRoot(after)) return false;
        if (before == null) return true;
        if (before.equals(after)) return true;
        // A before with empty execution is a completed State, which only the completion bridge may
        // follow.
        if (before.execution().isEmpty()) return validCompletionBridge(before, after);
        if (before.execution().startsWith("EX1|")) {
          NpcTrainExitOperation current = decode(before.execution());
          if (!current.matchesRoot(before)) return false;
          // A PREPARED before may move to exactly what NpcActorAuthorityPolicy.commit(before,
          // before) returns.
          if (before.phase() == NpcActorAuthorityPolicy.Phase.PREPARED
              && after.equals(NpcActorAuthorityPolicy.commit(before, before))) {
            return true;
          }
          // An annotation failure here falls through to the applied-checkpoint check instead of
          // ending the test.
          try {
            if (target.annotation(before).equals(after)) return true;
          } catch (RuntimeException ignored) {
          }
          if (target.stage == Stage.APPLIED) {
            // Uses the after body digest as the frozen payload and the target's own clean digest.
            return target.afterCheckpoint(
                before, after.bodyDigest(), target.cleanPayloadDigest).equals(after);
          }
        }
        // Also covers a before that still holds the original execution, which annotation replays
        // from initial.
        return target.annotation(before).equals(after);
      }
      // A non-EX1 after is valid only as the completion of an EX1 before, with empty execution.
      return before != null && before.execution().startsWith("EX1|")
          && after.execution().isEmpty()
          && decode(before.execution())
          .completed(before, after.operation(), after.bodyDigest()).equals(after);
    } catch (RuntimeException invalid) {
      return false;
    }
  }

  public static NpcTrainExitOperation decode(String text) {
    // Length is checked before splitting to bound the work on oversized text.
    if (text == null || text.length() > MAX_TEXT) {
      throw new IllegalArgumentException("exit_operation_text");
    }
    try {
      // Limit -1 keeps the trailing empty digest fields, so every encoding has exactly 18 fields.
      String[] field = text.split("\\|", -1);
      if (field.length != 18 || !field[0].equals("EX1")
          || !field[12].equals("0") && !field[12].equals("1")) {
        throw new IllegalArgumentException();
      }
      NpcTrainExitOperation value = new NpcTrainExitOperation(
          Source.decode(un64(field[1])),
          new Header(
              UUID.fromString(field[2]),
              field[3],
              new NpcActorAuthorityPolicy.Location(field[4],
                  Double.parseDouble(field[5]), Double.parseDouble(field[6]),
                  Double.parseDouble(field[7]))),
          new Request(UUID.fromString(field[8]),
              NpcCreateLiveExitPolicy.Reason.valueOf(field[9])),
          Stage.valueOf(field[10]), Mode.valueOf(field[11]), field[12].equals("1"),
          Long.parseLong(field[13]),
          field[14].isEmpty() ? null : Attempt.decode(un64(field[14])),
          field[15], field[16], field[17]);
      // Round trip rejects non-canonical input; a coordinate written "1.0" parses but re-encodes
      // as "0x1.0p0" and fails.
      if (!value.encode().equals(text)) throw new IllegalArgumentException();
      return value;
    } catch (RuntimeException invalid) {
      // Every parse or validation failure leaves as one IllegalArgumentException with the same
      // message.
      throw new IllegalArgumentException("exit_operation_text", invalid);
    }
  }
}
