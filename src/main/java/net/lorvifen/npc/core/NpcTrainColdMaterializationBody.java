/*
 * Wraps a native world body in a binary envelope that records the source digest, actor, operation,
 * epoch and revision. encode writes the precomputed header, then a length prefix, then the native
 * bytes. decode parses those fields, rebuilds the value through the validating constructor, and
 * requires the input to re-encode to identical bytes. matchesData ties a body to a transition and
 * a world-owned state, partly by comparing the SHA-256 hex of the full encoding with the state's
 * body digest. MAX_BYTES bounds both the native body and the whole encoding.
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

/** Digest-bound world body for a cold materialization. */
public final class NpcTrainColdMaterializationBody {
    /**
     * 4 MiB, which is 4,194,304 bytes.
     */
    public static final int MAX_BYTES = 4 * 1024 * 1024;
    private static final int MAGIC = 0x444E434D;
    private static final int FORMAT = 1;

    private final String sourceDigest;
    private final java.util.UUID actor;
    private final java.util.UUID operation;
    private final long epoch;
    private final long revision;
    private final byte[] nativeBody;
    private final byte[] header;

    private NpcTrainColdMaterializationBody(String sourceDigest, java.util.UUID actor,
            java.util.UUID operation, long epoch, long revision, byte[] nativeBody) {
        // The source digest must be exactly 64 lowercase hex characters, the form digest produces.
        // The epoch must be at least 1, the revision at least 0, and the body from 1 to MAX_BYTES
        // bytes.
        if (sourceDigest == null || !sourceDigest.matches("[0-9a-f]{64}") || actor == null
                || operation == null || epoch < 1L || revision < 0L
                || nativeBody == null || nativeBody.length < 1
                || nativeBody.length > MAX_BYTES) {
            throw new IllegalArgumentException("cold_materialization_data");
        }
        this.sourceDigest = sourceDigest;
        this.actor = actor;
        this.operation = operation;
        this.epoch = epoch;
        this.revision = revision;
        // The array is stored without copying, and both proposed and decode hand in arrays no one
        // else holds.
        this.nativeBody = nativeBody;
        // The header reads the fields, so it is built only after they are assigned, and it is
        // reused by every encode.
        this.header = header();
        // The full encoding must also fit, so a native body close to MAX_BYTES fails once the
        // header and the 4-byte length are added.
        if (encodedSize() > MAX_BYTES) throw new IllegalArgumentException("cold_materialization_size");
    }

    /** Wraps a copy of a proposed native body. */
    public static NpcTrainColdMaterializationBody proposed(String sourceDigest,
            java.util.UUID actor, java.util.UUID operation, long epoch, long revision,
            byte[] proposedNativeBody) {
        Objects.requireNonNull(proposedNativeBody);
        return new NpcTrainColdMaterializationBody(sourceDigest, actor, operation, epoch,
                revision, proposedNativeBody.clone());
    }

    public String sourceDigest() { return sourceDigest; }
    public java.util.UUID actor() { return actor; }
    public java.util.UUID operation() { return operation; }
    public long epoch() { return epoch; }
    public long revision() { return revision; }
    public int nativeSize() { return nativeBody.length; }
    /**
     * Returns a copy so callers cannot change the stored bytes.
     */
    public byte[] copyNative() { return nativeBody.clone(); }

    /**
     * Layout: two ints, the digest in modified UTF-8 with a 2-byte length, then six longs. With a
     * 64-character digest this is 4+4+66+48 = 122 bytes.
     */
    private byte[] header() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (DataOutputStream out = new DataOutputStream(bytes)) {
                out.writeInt(MAGIC);
                out.writeInt(FORMAT);
                out.writeUTF(sourceDigest);
                out.writeLong(actor.getMostSignificantBits());
                out.writeLong(actor.getLeastSignificantBits());
                out.writeLong(operation.getMostSignificantBits());
                out.writeLong(operation.getLeastSignificantBits());
                out.writeLong(epoch);
                out.writeLong(revision);
            }
            return bytes.toByteArray();
        } catch (IOException impossible) { throw new AssertionError(impossible); }
    }

    /**
     * For example, a 100-byte body encodes to 122 + 4 + 100 = 226 bytes.
     */
    private int encodedSize() { return header.length + Integer.BYTES + nativeBody.length; }

    public byte[] encode() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream(encodedSize());
            try (DataOutputStream out = new DataOutputStream(bytes)) {
                out.write(header);
                out.writeInt(nativeBody.length);
                out.write(nativeBody);
            }
            return bytes.toByteArray();
        } catch (IOException impossible) { throw new AssertionError(impossible); }
    }

    public static NpcTrainColdMaterializationBody decode(byte[] encoded) {
        // Only a coarse size bound is checked here, and the field reads and the canonical check
        // below do the real validation.
        if (encoded == null || encoded.length < 16 || encoded.length > MAX_BYTES) {
            throw new IllegalArgumentException("cold_materialization_size");
        }
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(encoded))) {
            if (in.readInt() != MAGIC || in.readInt() != FORMAT) {
                throw new IllegalArgumentException("cold_materialization_format");
            }
            String digest = in.readUTF();
            java.util.UUID actor = new java.util.UUID(in.readLong(), in.readLong());
            java.util.UUID operation = new java.util.UUID(in.readLong(), in.readLong());
            long epoch = in.readLong();
            long revision = in.readLong();
            int size = in.readInt();
            // The declared size must equal exactly the bytes left, so truncated input or trailing
            // data fails.
            if (size < 1 || size != in.available()) {
                throw new IllegalArgumentException("cold_materialization_size");
            }
            NpcTrainColdMaterializationBody value = new NpcTrainColdMaterializationBody(
                    digest, actor, operation, epoch, revision, in.readNBytes(size));
            // Any input that parses but does not re-encode to identical bytes is rejected, which
            // leaves one byte form per value.
            if (!Arrays.equals(encoded, value.encode())) {
                throw new IllegalArgumentException("cold_materialization_canonical");
            }
            return value;
        } catch (IOException | IllegalArgumentException invalid) {
            // Stream, size, format and constructor failures all surface as one
            // IllegalArgumentException that keeps the cause.
            throw new IllegalArgumentException("cold_materialization_invalid", invalid);
        }
    }

    private static String digest(byte[] bytes) {
        try {
            // Produces lowercase hex, the same form the constructor requires of sourceDigest.
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (NoSuchAlgorithmException impossible) { throw new AssertionError(impossible); }
    }

    /** Checks that this body belongs to the given transition and world-owned root. */
    public boolean matchesData(NpcTrainColdTransition transition,
            NpcActorAuthorityPolicy.State expected) {
        // Each identity field must agree: the prepared digest and operation from the transition,
        // and the actor, epoch, settings revision and body digest from the world-owned state.
        if (transition == null || expected == null
                || expected.token().owner() != NpcActorAuthorityPolicy.Owner.WORLD_ENTITY
                || !sourceDigest.equals(transition.preparedBodyDigest())
                || !actor.equals(expected.token().actor())
                || !this.operation.equals(transition.operation())
                || epoch != expected.token().epoch()
                || revision != expected.settingsRevision()
                || !digest(encode()).equals(expected.bodyDigest())) return false;
        // Since && binds tighter than ||, a RESTORE_PENDING transition must match pending data,
        // and a CAPTURE_ABORT_REBASE transition must match result data.
        return transition.kind() == NpcTrainColdTransition.Kind.RESTORE_PENDING
                && transition.matchesPendingData(expected)
                || transition.kind() == NpcTrainColdTransition.Kind.CAPTURE_ABORT_REBASE
                && transition.matchesResultData(expected);
    }
}
