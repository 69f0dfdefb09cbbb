/*
 * Maps relative paths onto a directory under the loader's config folder and reads and writes files
 * there. resolve accepts only slash-separated names made of letters, digits, underscore, dot and
 * dash, rejects Windows device names, and refuses results that leave the root, pass through a
 * symbolic link, or have a real path outside the real root. write and directory both go through
 * resolve before touching the disk, and read refuses files over a byte limit.
 */
package net.lorvifen.npc;

import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import net.neoforged.fml.loading.FMLPaths;

public final class NpcFiles {
    public static Path root() { return FMLPaths.CONFIGDIR.get().resolve("lorvifen_npc_core").toAbsolutePath().normalize(); }
    public static Path directory(String relative) throws IOException {
        Path p = resolve(relative); Files.createDirectories(p); return p;
    }
    public static Path resolve(String relative) throws IOException {
        if (relative == null || relative.length() > 512 || relative.isEmpty()
                || relative.contains("\\") || relative.contains(":"))
            throw new IOException("invalid_path");
        // The -1 limit keeps empty trailing segments, so "a/" or "a//b" produce an empty part that
        // fails the character pattern.
        for (String part : relative.split("/", -1))
            if (!part.matches("[a-zA-Z0-9_.-]+") || part.equals(".") || part.equals("..")
                    || part.endsWith(".")
                    || part.matches("(?i)(con|prn|aux|nul|com[1-9]|lpt[1-9])(\\..*)?"))
                throw new IOException("invalid_path");
        Path base = root();
        Path p = base.resolve(relative).normalize();
        if (!p.startsWith(base)) throw new IOException("outside_root");

        // Every ancestor, up to and including root(), is checked for a symbolic link.
        for (Path cursor = p; cursor != null && cursor.startsWith(base); cursor = cursor.getParent())
            if (Files.isSymbolicLink(cursor)) throw new IOException("linked_path");
        // The real-path check applies only once the root exists, and only to ancestors that exist;
        // missing parts are covered by the earlier lexical check.
        if (Files.exists(base)) {
            Path realRoot = base.toRealPath();
            for (Path cursor = p; cursor != null && cursor.startsWith(base);
                 cursor = cursor.getParent()) {
                if (Files.exists(cursor) && !cursor.toRealPath().startsWith(realRoot))
                    throw new IOException("outside_real_root");
            }
        }
        return p;
    }
    public static void write(String relative, String json) throws IOException {
        Path target = resolve(relative); Files.createDirectories(target.getParent());
        // The temporary file sits in the target directory, so the rename stays on one filesystem
        // and readers see either the old or the new content.
        Path temp = Files.createTempFile(target.getParent(), "dnpc-", ".tmp");
        try {
            Files.writeString(temp, json);
            try { Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE); }
            catch (AtomicMoveNotSupportedException e) {
                Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING);
            }
        } finally { Files.deleteIfExists(temp); }
    }
    public static String read(Path file, int max) throws IOException {
        // The size is checked in bytes before any content is read.
        if (Files.size(file) > max) throw new IOException("file_size");
        return Files.readString(file);
    }
}
