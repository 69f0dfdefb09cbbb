/*
 * Walks the entity region files of the given folders, decodes each stored chunk and builds a Row
 * for every actor whose id the policy treats as a source, passengers included. read lists all
 * matching files first, then reads them one by one. The volatile fields done, total, errors and
 * region let another thread poll progress while the scan runs, and cancelled stops it between
 * files and between chunks. Each Row records whether its actor can be converted and why not.
 * readActor reuses the same header, sector and compression checks to reread one actor for a
 * preview.
 */
package net.lorvifen.npc;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import net.lorvifen.npc.core.NpcChangingPolicy;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.chunk.storage.RegionFileVersion;

/** Cancellable, bounded scan of entity region files for convertible actors. */
final class NpcChangingScan {
  /**
   * entities holds the entity region files that are scanned. terrain holds the matching terrain
   * region files, used only to check that an actor's chunk exists there. dimension is the level's
   * id string.
   */
  record Folder(Path entities, Path terrain, String dimension) {}

  static final class Row {
    final UUID id;
    final String dimension;
    final String name;
    final String type;
    final int x;
    final int y;
    final int z;
    final List<String> mapped;
    final List<String> warnings;
    boolean blocked;
    /** Chosen for conversion by an operator (NpcChangingService). */
    boolean selected;
    String reason = "";
    String detail = "";
    String result = "pending";

    /**
     * blocked is computed from all conditions at once, and reason then names the first failing
     * check in a fixed order. The too_large and text_length checks also set blocked themselves.
     */
    Row(CompoundTag t, String dimension, boolean terrain) {
      id = NpcNbt.uuid(t, "UUID");
      this.dimension = dimension;
      type = t.getStringOr("id", "");
      // A Name longer than 64 characters is kept as empty, so the text_length check below reads
      // the raw tag.
      name = t.getStringOr("Name", "").length() <= 64 ? t.getStringOr("Name", "") : "";
      // Pos is used only if every element is a double; missing entries default to 0. Math.floor
      // maps -0.5 to -1, where a plain int cast would give 0.
      ListTag pos = t.getList("Pos")
          .filter(list -> list.stream().allMatch(tag -> tag.getId() == Tag.TAG_DOUBLE))
          .orElseGet(ListTag::new);
      x = (int) Math.floor(pos.getDoubleOr(0, 0));
      y = (int) Math.floor(pos.getDoubleOr(1, 0));
      z = (int) Math.floor(pos.getDoubleOr(2, 0));
      warnings = List.copyOf(NpcChangingMapper.warnings(t));
      List<String> answers;
      // Malformed model data does not fail the scan; the row gets the single feature
      // "model_unreadable" instead.
      try {
        answers = NpcChangingFeatures.mapped(t);
      } catch (RuntimeException invalid) {
        answers = List.of("model_unreadable");
      }
      mapped = List.copyOf(answers);
      blocked = !terrain || !NpcChangingPolicy.supported(type) || !NpcChangingMapper.schema(t)
          || name.length() > 64 || t.getStringOr("Title", "").length() > 64
          || !t.getList("Passengers")
              .filter(list -> list.stream().allMatch(tag -> tag.getId() == Tag.TAG_COMPOUND))
              .orElseGet(ListTag::new).isEmpty() || t.contains("Leash");
      // Size is checked first, so an unsupported type with sizeInBytes 3000000 gets reason
      // too_large, not entity_type.
      if (t.sizeInBytes() > 2097152) {
        blocked = true;
        reason = "too_large";
      } else if (!terrain) {
        reason = "terrain";
      } else if (!NpcChangingPolicy.supported(type)) {
        reason = "entity_type";
      } else if (!NpcChangingMapper.schema(t)) {
        reason = "schema";
      } else if (t.getStringOr("Name", "").length() > 64
          || t.getStringOr("Title", "").length() > 64) {
        blocked = true;
        reason = "text_length";
      } else if (!t.getList("Passengers")
          .filter(list -> list.stream().allMatch(tag -> tag.getId() == Tag.TAG_COMPOUND))
          .orElseGet(ListTag::new).isEmpty() || t.contains("Leash")) {
        reason = "riding";
      }
      if (blocked) {
        result = "unsupported";
      }
    }
  }

  /**
   * cancelled and knownTargets may be touched from other threads. knownTargets collects UUIDs of
   * existing lorvifen_npc:npc entities found during the scan.
   */
  final AtomicBoolean cancelled = new AtomicBoolean();
  final Set<UUID> knownTargets = ConcurrentHashMap.newKeySet();
  /**
   * done counts processed chunk slots toward total, which is 1024 slots per listed file. errors
   * counts slots that failed to decode.
   */
  volatile int done;
  volatile int total;
  volatile int errors;
  volatile String region = "";

  List<Row> read(List<Folder> folders) throws IOException {
    ArrayList<Map.Entry<Folder, Path>> files = new ArrayList<>();
    for (Folder folder : folders) {
      if (!Files.isDirectory(folder.entities)) {
        continue;
      }
      // The glob matches region file names of the form r.<x>.<z>.mca.
      try (DirectoryStream<Path> paths = Files.newDirectoryStream(folder.entities, "r.*.*.mca")) {
        for (Path path : paths) {
          if (cancelled.get()) {
            // Cancelling while files are being listed returns no rows at all.
            return List.of();
          }
          // More than 65536 region files aborts the whole scan with region_limit.
          if (files.size() >= 65536) {
            throw new IOException("region_limit");
          }
          files.add(Map.entry(folder, path));
        }
      }
    }
    total = files.size() * 1024;
    ArrayList<Row> rows = new ArrayList<>();
    for (Map.Entry<Folder, Path> file : files) {
      if (cancelled.get()) {
        // Cancelling while regions are being read returns the rows collected so far.
        break;
      }
      region = file.getKey().dimension + " / " + file.getValue().getFileName();
      readRegion(file.getKey(), file.getValue(), rows);
    }
    return rows;
  }

  private void readRegion(Folder folder, Path path, List<Row> rows) throws IOException {
    String[] parts = path.getFileName().toString().split("\\.");
    // parts[1] and parts[2] are the region coordinates from the file name.
    int rx = Integer.parseInt(parts[1]);
    int rz = Integer.parseInt(parts[2]);
    try (RandomAccessFile in = new RandomAccessFile(path.toFile(), "r")) {
      // An empty file counts all 1024 slots as done at once.
      if (in.length() == 0) {
        done += 1024;
        return;
      }
      // The header holds 1024 four-byte chunk locations followed by 1024 four-byte timestamps
      // (8192 bytes). A shorter file throws out of readRegion and ends the scan.
      if (in.length() < 8192) {
        throw new IOException("region_header");
      }
      int[] locations = new int[1024];
      for (int index = 0; index < 1024; index++) {
        locations[index] = in.readInt();
      }
      for (int index = 0; index < 1024; index++) {
        if (cancelled.get()) {
          return;
        }
        try {
          // Each location entry holds the start sector in its high 24 bits and the sector count in
          // its low 8 bits. Sectors 0 and 1 are the header, and 0 means the chunk is absent. The
          // continue still runs the finally block, so absent chunks count as done.
          int sector = locations[index] >>> 8;
          if (sector == 0) {
            continue;
          }
          long start = sector * 4096L;
          if (sector < 2 || start + 5L > in.length()) {
            throw new IOException("sector");
          }
          in.seek(start);
          // length counts the compression byte that follows it. Bit 128 of that byte marks data
          // stored in a separate .mcc file, and the low 7 bits select the compression.
          int length = in.readInt();
          int mark = in.readUnsignedByte();
          RegionFileVersion version = RegionFileVersion.fromId(mark & 127);
          if (version == null || length < 1 || length > 33_554_432) {
            throw new IOException("compression");
          }
          InputStream source;
          if ((mark & 128) != 0) {
            // The external file is named by absolute chunk coordinates. Slot index % 32 is the
            // local x and index / 32 the local z, so with rx = -1 and index 33 the chunk x is -32
            // + 1 = -31.
            source = Files.newInputStream(path.resolveSibling("c." + (rx * 32 + index % 32) + "." + (rz * 32 + index / 32) + ".mcc"));
          } else {
            // The payload is length - 1 bytes and must fit in the declared sectors minus the
            // 4-byte length field. With one sector, length can be at most 4092.
            if (start + 4L + length > in.length() || length > ((locations[index] & 255) * 4096) - 4) {
              throw new IOException("sector_size");
            }
            byte[] bytes = new byte[length - 1];
            in.readFully(bytes);
            source = new ByteArrayInputStream(bytes);
          }
          try (DataInputStream input = new DataInputStream(version.wrap(source))) {
            // Decoding uses the same size limit as the length check above.
            CompoundTag chunk = NbtIo.read(input, NbtAccounter.create(33_554_432L));
            boolean terrain = terrain(folder.terrain, rx * 32 + index % 32, rz * 32 + index / 32);
            for (Tag entity : chunk.getList("Entities")
                .filter(list -> list.stream().allMatch(tag -> tag.getId() == Tag.TAG_COMPOUND))
                .orElseGet(ListTag::new)) {
              collect((CompoundTag) entity, folder.dimension, terrain, rows, 0);
            }
          }
        } catch (IOException | RuntimeException failure) {
          errors++;
          LorvifenNpc.LOGGER.warn("NPC Changing scan failed at {} / {}", path, index, failure);
        } finally {
          done++;
        }
      }
    }
  }

  /**
   * Answers only whether the terrain region file has a valid location entry for the chunk; it
   * never decodes the chunk. cx >> 5 rounds down, so chunk -1 lies in region -1 at local x 31.
   */
  private static boolean terrain(Path folder, int cx, int cz) throws IOException {
    Path path = folder.resolve("r." + (cx >> 5) + "." + (cz >> 5) + ".mca");
    if (!Files.isRegularFile(path)) {
      return false;
    }
    try (RandomAccessFile file = new RandomAccessFile(path.toFile(), "r")) {
      if (file.length() < 8192) {
        return false;
      }
      file.seek((((cx & 31) + (cz & 31) * 32) * 4L));
      int sector = file.readInt();
      return sector >>> 8 >= 2 && (sector >>> 8) * 4096L < file.length();
    }
  }

  /**
   * Recurses through passengers, carrying the outer chunk's terrain flag. Any exception thrown
   * here fails only the current chunk, because readRegion catches it per slot.
   */
  private void collect(CompoundTag t, String dimension, boolean terrain, List<Row> rows, int depth) throws IOException {
    if (depth > 32) {
      throw new IOException("passenger_depth");
    }
    if ("lorvifen_npc:npc".equals(t.getStringOr("id", "")) && NpcNbt.hasUuid(t, "UUID")) {
      knownTargets.add(NpcNbt.uuid(t, "UUID"));
    }
    if (NpcChangingPolicy.source(t.getStringOr("id", ""))) {
      // A source actor without a UUID or with a Pos that is not exactly 3 doubles fails its whole
      // chunk with identity.
      if (!NpcNbt.hasUuid(t, "UUID") || t.getList("Pos")
          .filter(list -> list.stream().allMatch(tag -> tag.getId() == Tag.TAG_DOUBLE)).orElseGet(ListTag::new).size() != 3) {
        throw new IOException("identity");
      }
      // Once MAX_ACTORS rows exist, each later chunk that holds a source actor is counted as an
      // error, but the scan continues.
      if (rows.size() >= NpcChangingPolicy.MAX_ACTORS) {
        throw new IOException("actor_limit");
      }
      Row row = new Row(t, dimension, terrain);
      // Any actor reached as a passenger is blocked as riding, overriding whatever reason its Row
      // chose.
      if (depth > 0) {
        row.blocked = true;
        row.reason = "riding";
        row.result = "unsupported";
      }
      rows.add(row);
    }
    for (Tag raw : t.getList("Passengers")
        .filter(list -> list.stream().allMatch(tag -> tag.getId() == Tag.TAG_COMPOUND))
        .orElseGet(ListTag::new)) {
      collect((CompoundTag) raw, dimension, terrain, rows, depth + 1);
    }
  }

  /** Rereads a single actor from the entity region file holding its chunk. */
  static CompoundTag readActor(Folder folder, Row row) throws IOException {
    // The chunk comes from the block position recorded at scan time (x = -1 gives chunk -1). If
    // the actor has since moved to another chunk, it is not found there.
    int cx = row.x >> 4;
    int cz = row.z >> 4;
    Path path = folder.entities.resolve("r." + (cx >> 5) + "." + (cz >> 5) + ".mca");
    if (!Files.isRegularFile(path)) {
      return null;
    }
    try (RandomAccessFile in = new RandomAccessFile(path.toFile(), "r")) {
      if (in.length() < 8192) {
        throw new IOException("region_header");
      }
      in.seek((((cx & 31) + (cz & 31) * 32) * 4L));
      int location = in.readInt();
      int sector = location >>> 8;
      // An absent chunk returns null, which the preview reports as missing.
      if (sector == 0) {
        return null;
      }
      long start = sector * 4096L;
      if (sector < 2 || start + 5L > in.length()) {
        throw new IOException("sector");
      }
      in.seek(start);
      int length = in.readInt();
      int mark = in.readUnsignedByte();
      RegionFileVersion version = RegionFileVersion.fromId(mark & 127);
      if (version == null || length < 1 || length > 33_554_432) {
        throw new IOException("compression");
      }
      InputStream source;
      if ((mark & 128) != 0) {
        // Here the external chunk file is named directly by the chunk coordinates.
        source = Files.newInputStream(path.resolveSibling("c." + cx + "." + cz + ".mcc"));
      } else {
        if (start + 4L + length > in.length() || length > ((location & 255) * 4096) - 4) {
          throw new IOException("sector_size");
        }
        byte[] bytes = new byte[length - 1];
        in.readFully(bytes);
        source = new ByteArrayInputStream(bytes);
      }
      try (DataInputStream input = new DataInputStream(version.wrap(source))) {
        CompoundTag chunk = NbtIo.read(input, NbtAccounter.create(33_554_432L));
        return findActor(chunk.getList("Entities")
            .filter(list -> list.stream().allMatch(tag -> tag.getId() == Tag.TAG_COMPOUND))
            .orElseGet(ListTag::new), row.id, 0);
      }
    }
  }

  /**
   * Searches depth-first, checking each entity before its passengers, and returns the first UUID
   * match. A match larger than 2097152 bytes fails with preview_size.
   */
  private static CompoundTag findActor(ListTag entities, UUID id, int depth) throws IOException {
    if (depth > 32) {
      throw new IOException("passenger_depth");
    }
    for (Tag raw : entities) {
      CompoundTag tag = (CompoundTag) raw;
      if (NpcNbt.hasUuid(tag, "UUID") && NpcNbt.uuid(tag, "UUID").equals(id)) {
        if (tag.sizeInBytes() > 2097152) {
          throw new IOException("preview_size");
        }
        return tag;
      }
      CompoundTag nested = findActor(tag.getList("Passengers")
          .filter(list -> list.stream().allMatch(element -> element.getId() == Tag.TAG_COMPOUND))
          .orElseGet(ListTag::new), id, depth + 1);
      if (nested != null) {
        return nested;
      }
    }
    return null;
  }
}
