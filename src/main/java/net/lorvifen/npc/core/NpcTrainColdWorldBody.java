/*
 * Holds a world-side snapshot bound to a cold body and an operation, built either by captureAbort
 * from a prepared authority state or by decode from bytes. Both paths end in the private
 * constructor, which rechecks the binding against the source's capture: same operation, epoch
 * exactly two past the source epoch, revision not below the captured one, a non-empty snapshot,
 * and an encoding within MAX_BYTES. encode writes a fixed big-endian layout, and decode rejects
 * any input whose re-encoding differs, so each value has exactly one byte form. matchesAbortData
 * compares the value with an abort-rebase transition and the prepared and aborted states,
 * including SHA-256 digests of the source's encoding and of this encoding.
 */
package net.lorvifen.npc.core;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.Objects;
import java.util.UUID;

/** World-side snapshot bound to a cold body, captured when a pending cold transition is aborted. */
public final class NpcTrainColdWorldBody {
  private static final int MAGIC = 0x444E4357;
  private static final int FORMAT = 1;
  /**
   * 4,194,304 bytes is 4 MiB; it caps the raw snapshot in captureAbort and the whole encoding in
   * the constructor and in decode.
   */
  public static final int MAX_BYTES = 4_194_304;

  private final NpcTrainColdBody source;
  private final UUID operation;
  private final long epoch;
  private final long revision;
  private final byte[] snapshot;

  private NpcTrainColdWorldBody(
      NpcTrainColdBody source, UUID operation, long epoch, long revision, byte[] snapshot) {
    this.source = Objects.requireNonNull(source);
    this.operation = Objects.requireNonNull(operation);
    this.epoch = epoch;
    this.revision = revision;
    this.snapshot = snapshot;
    var captured = source.capture();
    long expected;
    try {
      // The epoch must be the captured source epoch plus two, so a source epoch of 7 requires 9;
      // addExact turns a wrap past Long.MAX_VALUE into an IllegalArgumentException.
      expected = Math.addExact(captured.sourceEpoch(), 2L);
    } catch (ArithmeticException overflow) {
      throw new IllegalArgumentException("cold_world_epoch", overflow);
    }
    // The encoded-size check runs last because encodedSize reads the source and snapshot fields
    // assigned above.
    if (!operation.equals(captured.capture())
        || epoch != expected
        || revision < captured.revision()
        || snapshot.length < 1
        || encodedSize() > MAX_BYTES) {
      throw new IllegalArgumentException("cold_world_binding");
    }
  }

  public NpcTrainColdBody source() {
    return source;
  }

  public UUID operation() {
    return operation;
  }

  public long epoch() {
    return epoch;
  }

  public long revision() {
    return revision;
  }

  /**
   * Hands out a clone, so callers cannot change the bytes that encode and the digests rely on.
   */
  public byte[] copySnapshot() {
    return snapshot.clone();
  }

  private int encodedSize() {
    // 44 is the fixed header: 4 magic, 4 format, 16 operation UUID, 8 epoch, 8 revision and 4 for
    // the source length; the other 4 is the snapshot length.
    return 44 + source.encode().length + 4 + snapshot.length;
  }

  private static String digest(byte[] value) {
    try {
      // Yields 64 lowercase hex characters; SHA-256 is required on every Java platform, so the
      // AssertionError is not expected to fire.
      return HexFormat.of()
          .formatHex(MessageDigest.getInstance("SHA-256").digest(value));
    } catch (NoSuchAlgorithmException impossible) {
      throw new AssertionError(impossible);
    }
  }

  public static NpcTrainColdWorldBody captureAbort(
      NpcTrainColdBody source,
      NpcActorAuthorityPolicy.State prepared,
      long revision,
      byte[] projectedSnapshot) {
    Objects.requireNonNull(source);
    Objects.requireNonNull(prepared);
    Objects.requireNonNull(projectedSnapshot);
    if (projectedSnapshot.length < 1 || projectedSnapshot.length > MAX_BYTES) {
      throw new IllegalArgumentException("cold_world_size");
    }
    if (prepared.phase() != NpcActorAuthorityPolicy.Phase.PREPARED) {
      throw new IllegalArgumentException("cold_world_prepared");
    }
    var value = NpcTrainColdTransition.decode(prepared.execution());
    // The prepared state must carry a pending capture for this same cold body, and its body digest
    // must match this source's current encoding.
    if (value.kind() != NpcTrainColdTransition.Kind.CAPTURE_PENDING
        || !value.matchesPendingData(prepared)
        || !source.refersTo(value.cold())
        || !digest(source.encode()).equals(prepared.bodyDigest())) {
      throw new IllegalArgumentException("cold_world_prepared");
    }
    // The epoch is derived the same way the constructor checks it, so only an ArithmeticException
    // on overflow can escape from it here.
    return new NpcTrainColdWorldBody(
        source,
        prepared.operation(),
        Math.addExact(source.capture().sourceEpoch(), 2L),
        revision,
        projectedSnapshot.clone());
  }

  public boolean matchesAbortData(
      NpcTrainColdTransition value,
      NpcActorAuthorityPolicy.State prepared,
      NpcActorAuthorityPolicy.State aborted) {
    return value != null
        && value.kind() == NpcTrainColdTransition.Kind.CAPTURE_ABORT_REBASE
        && value.matchesAbortData(prepared, aborted)
        && source.refersTo(value.cold())
        && operation.equals(value.operation())
        && epoch == aborted.token().epoch()
        && revision == aborted.settingsRevision()
        && digest(source.encode()).equals(value.preparedBodyDigest())
        && digest(encode()).equals(aborted.bodyDigest());
  }

  public byte[] encode() {
    try {
      var bytes = new ByteArrayOutputStream(encodedSize());
      try (var out = new DataOutputStream(bytes)) {
        out.writeInt(MAGIC);
        out.writeInt(FORMAT);
        out.writeLong(operation.getMostSignificantBits());
        out.writeLong(operation.getLeastSignificantBits());
        out.writeLong(epoch);
        out.writeLong(revision);
        var before = source.encode();
        out.writeInt(before.length);
        out.write(before);
        out.writeInt(snapshot.length);
        out.write(snapshot);
      }
      return bytes.toByteArray();
    } catch (IOException impossible) {
      throw new AssertionError(impossible);
    }
  }

  public static NpcTrainColdWorldBody decode(byte[] encoded) {
    // 50 is the smallest valid input: a 44-byte header, one source byte, a 4-byte snapshot length
    // and one snapshot byte.
    if (encoded == null
        || encoded.length < 50
        || encoded.length > MAX_BYTES) {
      throw new IllegalArgumentException("cold_world_size");
    }
    try (var in = new DataInputStream(new ByteArrayInputStream(encoded))) {
      if (in.readInt() != MAGIC || in.readInt() != FORMAT) {
        throw new IllegalArgumentException("cold_world_format");
      }
      var operation = new UUID(in.readLong(), in.readLong());
      long epoch = in.readLong();
      long revision = in.readLong();
      int size = in.readInt();
      // For a byte-array stream available() is the exact remainder; subtracting 5 leaves room for
      // the snapshot length and at least one snapshot byte.
      if (size < 1 || size > in.available() - 5) {
        throw new IllegalArgumentException("cold_world_source_size");
      }
      var source = NpcTrainColdBody.decode(in.readNBytes(size));
      size = in.readInt();
      // The snapshot must use every remaining byte, so trailing data is rejected.
      if (size < 1 || size != in.available()) {
        throw new IllegalArgumentException("cold_world_snapshot_size");
      }
      var value =
          new NpcTrainColdWorldBody(source, operation, epoch, revision, in.readNBytes(size));
      // The round trip rejects any input that decodes but does not re-encode to the same bytes,
      // which keeps the stored form canonical.
      if (!Arrays.equals(encoded, value.encode())) {
        throw new IllegalArgumentException("cold_world_canonical");
      }
      return value;
    } catch (IOException | IllegalArgumentException invalid) {
      throw new IllegalArgumentException("cold_world_invalid", invalid);
    }
  }
}
