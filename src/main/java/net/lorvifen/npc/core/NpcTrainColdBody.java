/*
 * Holds one cold-captured actor's raw host bytes with its capture record, coordinate space and
 * optional placement and shape, and turns them into one fixed binary layout and back. The
 * factories copy the input, require 1 to MAX_BYTES bytes whose SHA-256 hex equals the capture's
 * source fingerprint, and bound the full encoded size. The constructor checks placement against
 * capture and shape against placement, then precomputes the header. decode repeats those checks
 * and accepts input only if it re-encodes to identical bytes, so each body has exactly one valid
 * byte form.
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
import java.util.Optional;

/**
 * Bounded, encoded-size-checked original-host reference. Its fingerprint is the canonical SHA-256 of the exact bytes,
 * which must match the capture's source fingerprint; this core only keeps owned copies of those bytes.
 */
public final class NpcTrainColdBody {
    public enum Space { WORLD, CARRIAGE }
    /**
     * Equals 4 MiB (4 × 1024 × 1024) and bounds both the raw bytes and the whole encoding, header
     * included.
     */
    public static final int MAX_BYTES = 4_194_304;
    /**
     * decode rejects any input whose first int differs from this value.
     */
    private static final int MAGIC = 0x444E4342;
    private final NpcTrainColdCapture capture;
    private final Space space;
    private final byte[] original;
    private final NpcTrainColdPlacement placement;
    /**
     * Built once from final fields, so encode and encodedSize reuse the same bytes without
     * rebuilding them.
     */
    private final NpcTrainColdShape shape; private final byte[] header;

    private NpcTrainColdBody(NpcTrainColdCapture capture, Space space, byte[] original,
            NpcTrainColdPlacement placement, NpcTrainColdShape shape) { this.shape = shape;
        this.capture = capture; this.space = space; this.original = original; this.placement = placement;
        if (placement != null && !placement.matches(capture)) throw new IllegalArgumentException("cold_body_placement");
        // A shape is only accepted together with a placement it matches, so the valid combinations
        // are none, placement only, or placement plus shape.
        if (shape != null && (placement == null || !shape.matches(placement))) throw new IllegalArgumentException("cold_body_shape");
        // Runs after every field is assigned and checked, because header() reads capture, space,
        // placement and shape.
        header = header();
    }

    public NpcTrainColdCapture capture() { return capture; }
    public Space space() { return space; }
    public int originalSize() { return original.length; }
    public Optional<NpcTrainColdPlacement> placement() { return Optional.ofNullable(placement); }
    public Optional<NpcTrainColdShape> shape() { return Optional.ofNullable(shape); }
    /**
     * Returns a fresh array, so callers cannot change the bytes the fingerprint was checked
     * against.
     */
    public byte[] copyOriginal() { return original.clone(); }

    private static String digest(byte[] value) {
        // HexFormat.of() yields 64 lowercase hex characters, the same form the capture's
        // fingerprint must have.
        try { return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(value)); }
        catch (NoSuchAlgorithmException impossible) { throw new AssertionError(impossible); }
    }

    /**
     * No placement and no shape, so the encoding is written as format 1.
     */
    public static NpcTrainColdBody source(NpcTrainColdCapture capture, Space space, byte[] rawOriginal) {
        return make(capture, space, rawOriginal, null, null);
    }
    public static NpcTrainColdBody placedSource(NpcTrainColdCapture capture, Space space, byte[] rawOriginal,
            NpcTrainColdPlacement placement) {
        // Placement without shape: format 2.
        return make(capture, space, rawOriginal, Objects.requireNonNull(placement), null);
    }
    public static NpcTrainColdBody supportedSource(NpcTrainColdCapture capture, Space space, byte[] rawOriginal,
            NpcTrainColdPlacement placement, NpcTrainColdShape shape) {
        // Placement and shape: format 3.
        return make(capture, space, rawOriginal, Objects.requireNonNull(placement), Objects.requireNonNull(shape));
    }

    private static NpcTrainColdBody make(NpcTrainColdCapture capture, Space space, byte[] rawOriginal,
            NpcTrainColdPlacement placement, NpcTrainColdShape shape) {
        Objects.requireNonNull(capture); Objects.requireNonNull(space); Objects.requireNonNull(rawOriginal);
        if (rawOriginal.length < 1 || rawOriginal.length > MAX_BYTES) {
            throw new IllegalArgumentException("cold_body_size");
        }
        // The bytes are copied before hashing, so a caller changing its array afterwards cannot
        // make the stored bytes differ from the checked digest.
        byte[] owned = rawOriginal.clone();
        if (!digest(owned).equals(capture.sourceFingerprint())) {
            throw new IllegalArgumentException("cold_body_source_digest");
        }
        NpcTrainColdBody value = new NpcTrainColdBody(capture, space, owned, placement, shape);
        // The raw-size check alone is not enough, because header plus 4-byte length prefix are
        // added on top; for example, raw bytes of exactly 4,194,304 always fail here.
        if (value.encodedSize() > MAX_BYTES) throw new IllegalArgumentException("cold_body_size");
        return value;
    }

    private byte[] header() {
        try (var bytes = new ByteArrayOutputStream(); var out = new DataOutputStream(bytes)) {
            // The format number records which optional parts follow: 1 none, 2 placement, 3
            // placement and shape.
            out.writeInt(MAGIC); out.writeInt(shape != null ? 3 : placement == null ? 1 : 2);
            out.writeUTF(space.name());
            out.writeUTF(capture.encode());
            if (placement != null) out.writeUTF(placement.encode());
            if (shape != null) out.writeUTF(shape.encode());
            return bytes.toByteArray();
        } catch (IOException impossible) { throw new AssertionError(impossible); }
    }

    /**
     * Total encoded length: header, a 4-byte length int, then the raw bytes.
     */
    private int encodedSize() { return header.length + Integer.BYTES + original.length; }
    public byte[] encode() {
        if (encodedSize() > MAX_BYTES) throw new IllegalArgumentException("cold_body_size");
        try (var bytes = new ByteArrayOutputStream(encodedSize()); var out = new DataOutputStream(bytes)) {
            out.write(header);
            out.writeInt(original.length); out.write(original);
            return bytes.toByteArray();
        } catch (IOException impossible) { throw new AssertionError(impossible); }
    }

    public static NpcTrainColdBody decode(byte[] encoded) {
        // A cheap lower bound before parsing; any valid encoding is longer than 16 bytes.
        if (encoded == null || encoded.length < 16 || encoded.length > MAX_BYTES) {
            throw new IllegalArgumentException("cold_body_size");
        }
        try (var in = new DataInputStream(new ByteArrayInputStream(encoded))) {
            if (in.readInt() != MAGIC) throw new IllegalArgumentException("cold_body_format");
            int format = in.readInt();
            if (format != 1 && format != 2 && format != 3) throw new IllegalArgumentException("cold_body_format");
            var space = Space.valueOf(in.readUTF());
            var capture = NpcTrainColdCapture.decode(in.readUTF());
            var placement = format >= 2 ? NpcTrainColdPlacement.decode(in.readUTF()) : null;
            var shape = format == 3 ? NpcTrainColdShape.decode(in.readUTF()) : null;
            int size = in.readInt();
            // The declared length must equal exactly the bytes left, so both truncated input and
            // trailing data are rejected.
            if (size < 1 || size != in.available()) throw new IllegalArgumentException("cold_body_size");
            byte[] original = in.readNBytes(size);
            if (!digest(original).equals(capture.sourceFingerprint())) throw new IllegalArgumentException("cold_body_source_digest");
            var value = new NpcTrainColdBody(capture, space, original, placement, shape);
            // Rejects inputs that parse but are not in canonical form, such as capture or
            // placement text that decodes to a value whose encoding differs.
            if (!Arrays.equals(encoded, value.encode())) throw new IllegalArgumentException("cold_body_canonical");
            return value;
        } catch (IOException | IllegalArgumentException malformed) { throw new IllegalArgumentException("cold_body_invalid", malformed); }
    }

    public boolean refersTo(NpcTrainColdRuntime runtime) {
        // Compares the whole capture record with the runtime's; null gives false.
        return runtime != null && capture.equals(runtime.capture());
    }
}
