/*
 * Keeps an append-only log of UTF-8 text frames, each an 8-byte header of big-endian body length
 * and CRC32 followed by the body. replay walks the file from the start, passes each verified frame
 * to a consumer and records in committed the end of the last whole frame. append writes after that
 * offset and checkpoint empties the file. Run replay before append on an existing file: committed
 * starts at zero, so an earlier append truncates the file to nothing.
 */
package net.lorvifen.npc;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.function.Consumer;
import java.util.zip.CRC32;

final class NpcScoreJournal {
    static final int MAX_FRAME = 65536;
    static final long MAX_BYTES = 32L * 1024 * 1024;
    private final Path path;
    /**
     * Byte offset just past the last frame that was replayed or appended in full.
     */
    private long committed;

    NpcScoreJournal(Path path) {
        this.path = path;
    }

    long size() { return committed; }

    void replay(Consumer<String> accept) throws IOException {
        committed = 0L;
        if (!Files.exists(path)) return;
        try (FileChannel channel = FileChannel.open(path, StandardOpenOption.READ)) {
            if (channel.size() > MAX_BYTES) throw new IOException("score_journal_size");
            ByteBuffer header = ByteBuffer.allocate(8);
            // The channel position equals committed here, because committed is set to the position
            // after every frame. A header cut short ends the loop, e.g. 18 bytes of frames plus 5
            // stray bytes stops with committed at 18.
            while (channel.size() - committed >= 8) {
                header.clear(); read(channel, header); header.flip();
                int length = header.getInt(), checksum = header.getInt();
                if (length < 1 || length > MAX_FRAME) throw new IOException("score_journal_frame");
                // An incomplete trailing frame is left uncommitted.
                if (channel.size() - channel.position() < length) return;
                ByteBuffer body = ByteBuffer.allocate(length); read(channel, body);
                CRC32 crc = new CRC32(); crc.update(body.array());
                // The cast keeps the low 32 bits, matching the int that append stores.
                if ((int) crc.getValue() != checksum) throw new IOException("score_journal_checksum");
                try { accept.accept(new String(body.array(), StandardCharsets.UTF_8)); }
                catch (RuntimeException invalid) { throw new IOException("score_journal_data", invalid); }
                committed = channel.position();
            }
        }
    }

    static byte[] encode(String json) throws IOException {
        byte[] raw = json.getBytes(StandardCharsets.UTF_8);
        if (raw.length < 1 || raw.length > MAX_FRAME) throw new IOException("score_journal_frame");
        return raw;
    }

    void append(byte[] raw) throws IOException {
        // Example: with committed at 32 MiB minus 8, even a 1-byte body would end one byte past
        // MAX_BYTES and is refused.
        if (raw.length < 1 || raw.length > MAX_FRAME || committed + 8L + raw.length > MAX_BYTES) {
            throw new IOException("score_journal_size");
        }
        Files.createDirectories(path.getParent());
        CRC32 crc = new CRC32(); crc.update(raw);
        ByteBuffer frame = ByteBuffer.allocate(8 + raw.length).putInt(raw.length)
            .putInt((int) crc.getValue()).put(raw); frame.flip();
        try (FileChannel channel = FileChannel.open(path,
                StandardOpenOption.CREATE, StandardOpenOption.WRITE)) {
            // Truncating first drops any torn tail that replay left uncommitted, so the new frame
            // directly follows the last good one.
            channel.truncate(committed); channel.position(committed);
            try {
                while (frame.hasRemaining()) channel.write(frame);
                channel.force(false);
            } catch (IOException failure) {
                try { channel.truncate(committed); channel.force(false); }
                catch (IOException rollback) { failure.addSuppressed(rollback); }
                throw failure;
            }
        }
        // Advanced only after the write and force succeed, so a failed append leaves committed
        // unchanged.
        committed += 8L + raw.length;
    }

    void checkpoint() throws IOException {
        if (!Files.exists(path)) { committed = 0L; return; }
        try (FileChannel channel = FileChannel.open(path,
                StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING)) {
            channel.force(false);
        }
        committed = 0L;
    }

    /**
     * Loops because one channel read may fill only part of the buffer; hitting end of file before
     * it is full throws.
     */
    private static void read(FileChannel channel, ByteBuffer buffer) throws IOException {
        while (buffer.hasRemaining()) {
            if (channel.read(buffer) < 0) throw new EOFException("score_journal_read");
        }
    }
}
