/*
 * Walks every saved entity region file of every server level off the server thread and collects an
 * actor record for each stored NPC, including NPCs riding other entities. `start` reads the level
 * folders and dimension names on the calling thread, then only plain `Folder` values are used
 * inside the async task. For each region, `read` loads the 1024-entry location header, decodes
 * each present chunk, and hands its entities to `collect`. A bad chunk is logged and skipped, and
 * a bad region or directory is logged and skipped, so the future still completes with whatever was
 * found.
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
import java.util.concurrent.CompletableFuture;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.storage.RegionFileVersion;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.storage.LevelResource;

final class NpcWorldScan {
  /**
   * An entity storage folder paired with the string id of its dimension, taken before the async
   * task starts.
   */
  record Folder(Path path, String dimension) {}
  static CompletableFuture<List<NpcWorldData.Actor>> start(MinecraftServer server) {
    ArrayList<Folder> folders = new ArrayList<>();
    Path root = server.getWorldPath(LevelResource.ROOT);
    for (ServerLevel level : server.getAllLevels())
      folders.add(new Folder(DimensionType.getStorageFolder(level.dimension(), root).resolve("entities"), level.dimension().identifier().toString()));
    return CompletableFuture.supplyAsync(() -> {
      ArrayList<NpcWorldData.Actor> actors = new ArrayList<>();
      for (Folder folder : folders) {
        if (!Files.isDirectory(folder.path)) continue;
        try (DirectoryStream<Path> files = Files.newDirectoryStream(folder.path, "r.*.*.mca")) {
          for (Path path : files) read(path, folder.dimension, actors);
        } catch (IOException ex) { LorvifenNpc.LOGGER.warn("Cannot scan NPC directory {}", folder.path, ex); }
      }
      return actors;
    });
  }

  private static void read(Path path, String dimension, List<NpcWorldData.Actor> actors) {
    // `r.-1.3.mca` splits into r, -1, 3 and mca. A malformed name makes `parseInt` throw, which
    // the outer catch logs.
    String[] parts = path.getFileName().toString().split("\\.");
    try (RandomAccessFile file = new RandomAccessFile(path.toFile(), "r")) {
      int rx = Integer.parseInt(parts[1]), rz = Integer.parseInt(parts[2]);
      if (file.length() < 8192L) return;
      int[] locations = new int[1024];
      // All 1024 location entries are read up front, because the seeks done per chunk below move
      // the file pointer away from the header.
      for (int i = 0; i < 1024; i++) locations[i] = file.readInt();
      for (int i = 0; i < 1024; i++) {
        int offset = locations[i] >>> 8;
        // Offsets below 2 point into the two header sectors, which means the chunk is absent; 5
        // bytes cover the length int and the type byte.
        if (offset < 2 || offset * 4096L + 5L > file.length()) continue;
        try {
          file.seek(offset * 4096L); int size = file.readInt(); int type = file.readUnsignedByte();
          RegionFileVersion version = RegionFileVersion.fromId(type & 127);
          if (version == null || size < 1 || size > 33554432) continue;
          InputStream raw;
          if ((type & 128) != 0) {
            // The slot index gives local x as i % 32 and local z as i / 32, so rx = -1 with i = 33
            // gives chunk x -31 and chunk z rz * 32 + 1.
            Path external = path.resolveSibling("c." + (rx * 32 + i % 32) + "." + (rz * 32 + i / 32) + ".mcc");
            raw = Files.newInputStream(external);
          } else {
            if (offset * 4096L + 4L + (long) size > file.length()) continue;
            // The stored length includes the type byte that was already read, so the payload is
            // `size - 1` bytes.
            byte[] bytes = new byte[size - 1]; file.readFully(bytes); raw = new ByteArrayInputStream(bytes);
          }
          try (DataInputStream input = new DataInputStream(version.wrap(raw))) {
            CompoundTag chunk = NbtIo.read(input, NbtAccounter.create(33554432L));
            for (Tag entity : chunk.getList("Entities").filter(list -> list.stream().allMatch(value -> value.getId() == 10)).orElseGet(ListTag::new)) collect((CompoundTag) entity, dimension, actors);
          }
        } catch (IOException | RuntimeException ex) { LorvifenNpc.LOGGER.warn("Cannot read entity chunk {}:{}", path, i); }
      }
    } catch (IOException | RuntimeException ex) { LorvifenNpc.LOGGER.warn("Cannot read NPC region {}", path, ex); }
  }

  private static void collect(CompoundTag tag, String dimension, List<NpcWorldData.Actor> actors) {
    if ("lorvifen_npc:npc".equals(tag.getStringOr("id", "")) && NpcNbt.hasUuid(tag, "UUID")) {
      // `Pos` must hold exactly three doubles (tag id 6); otherwise the entity yields no actor,
      // but its passengers are still searched.
      ListTag pos = tag.getList("Pos").filter(list -> list.stream().allMatch(value -> value.getId() == 6)).orElseGet(ListTag::new);
      if (pos.size() == 3) {
        NpcWorldData.Actor actor = new NpcWorldData.Actor();
        actor.id = NpcNbt.uuid(tag, "UUID"); actor.dimension = dimension;
        // The name stays "NPC" when the settings JSON is missing or fails to parse.
        actor.name = "NPC"; try { actor.name = NpcSettings.fromJson(tag.getStringOr("LorvifenNpcSettings", "")).name; } catch (RuntimeException ignored) {}
        // `floor` keeps negative positions in the right block: -0.5 becomes -1, where a plain cast
        // would give 0.
        actor.x = (int) Math.floor(pos.getDoubleOr(0, 0.0));
        actor.y = (int) Math.floor(pos.getDoubleOr(1, 0.0));
        actor.z = (int) Math.floor(pos.getDoubleOr(2, 0.0));
        actors.add(actor);
      }
    }
    // Recursion into riders happens whether or not this tag was itself an NPC.
    for (Tag value : tag.getList("Passengers").filter(list -> list.stream().allMatch(element -> element.getId() == 10)).orElseGet(ListTag::new)) collect((CompoundTag) value, dimension, actors);
  }
}
