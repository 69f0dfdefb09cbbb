/*
 * Turns settings JSON into a stored string and back. Small text is stored as it is, and larger
 * text is gzip-compressed and Base64-encoded behind a marker prefix. unpack returns unprefixed
 * text untouched. Both directions enforce MAX_JSON and report size failures as
 * IllegalArgumentException("settings_size").
 */
package net.lorvifen.npc;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class NpcWire {
    public static final int MAX_JSON = 2_097_152;
    // Marks text that was gzip-compressed and Base64-encoded.
    private static final String PREFIX = "~dnpc-gzip~";

    /**
     * Uses a default limit of 24,576 characters for the stored form.
     */
    public static String pack(String json) {
        return pack(json, 24_576);
    }

    public static String pack(String json, int maximum) {
        if (json.length() > MAX_JSON) {
            throw new IllegalArgumentException("settings_size");
        }
        // The character check runs first so oversized strings are never encoded; the byte check
        // then catches multi-byte text whose UTF-8 form exceeds the limit.
        byte[] raw = json.getBytes(StandardCharsets.UTF_8);
        if (raw.length > MAX_JSON) {
            throw new IllegalArgumentException("settings_size");
        }
        // Text of up to 12,000 bytes is stored raw unless it already begins with the prefix, which
        // unpack would otherwise try to decompress.
        if (raw.length <= 12_000 && !json.startsWith(PREFIX)) {
            return json;
        }
        try {
            var buffer = new ByteArrayOutputStream();
            try (var zip = new GZIPOutputStream(buffer)) {
                zip.write(raw);
            }
            String encoded = PREFIX + Base64.getEncoder().encodeToString(buffer.toByteArray());
            if (encoded.length() <= maximum) {
                return encoded;
            }
            // If the compressed form is longer than the limit, the raw text is still accepted when
            // its byte count fits and it does not begin with the prefix.
            if (raw.length <= maximum && !json.startsWith(PREFIX)) {
                return json;
            }
            throw new IllegalArgumentException("settings_size");
        } catch (IOException error) {
            throw new IllegalStateException(error);
        }
    }

    public static String unpack(String stored) {
        if (!stored.startsWith(PREFIX)) {
            return stored;
        }
        try (var zip = new GZIPInputStream(new ByteArrayInputStream(
                Base64.getDecoder().decode(stored.substring(PREFIX.length()))))) {
            // Reads at most one byte past the limit, so oversized payloads are detected without
            // inflating them fully.
            byte[] raw = zip.readNBytes(MAX_JSON + 1);
            if (raw.length > MAX_JSON) {
                throw new IllegalArgumentException("settings_size");
            }
            return new String(raw, StandardCharsets.UTF_8);
        } catch (IOException error) {
            throw new IllegalArgumentException("settings_size", error);
        }
    }
}
