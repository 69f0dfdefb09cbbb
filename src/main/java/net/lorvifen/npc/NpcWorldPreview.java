/*
 * Builds an NBT snapshot of one NPC actor and streams it to an admin player as a begin message,
 * string parts and an end message. `request` picks the first source that applies: the train
 * transit index when it manages the actor, then a live entity in any loaded level, and otherwise
 * the saved entity region file, which is read off the server thread. Each request stores a fresh
 * token per player in `PENDING`, and `publish` sends only if its token is still the latest one. A
 * newer request or a `clear` call therefore discards any slower, older result.
 */
package net.lorvifen.npc;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.lorvifen.npc.compat.DrmCapabilities;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.storage.RegionFileVersion;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.storage.LevelResource;

public final class NpcWorldPreview {
  /**
   * Maximum number of string characters carried by one part message.
   */
  private static final int CHUNK_PAYLOAD = 24_000;
  /**
   * Cap on the serialized length in characters; a longer snapshot is sent as an empty string.
   */
  private static final int TOTAL_LIMIT = 1024 * 1024;
  /**
   * Maps each player UUID to the token of that player's newest preview request.
   */
  private static final Map<UUID, UUID> PENDING = new HashMap<>();
  public static void clear(UUID player) { PENDING.remove(player); }
  public static void clear() { PENDING.clear(); }
  public static void request(ServerPlayer player, NpcWorldData.Actor actor) {
    if (NpcTrainTransitIndex.managed(player.level().getServer(), actor.id)) {
      // The token is stored before `publish` runs so that its equality check passes for this same
      // call.
      UUID token = UUID.randomUUID(); PENDING.put(player.getUUID(), token);
      NpcTrainTransitIndex.Located found = NpcTrainTransitIndex.locate(player.level().getServer(), actor.id);
      // The stored original entity is preferred; otherwise the index preview is published, and if
      // that is null an empty preview is sent.
      if (found != null && found.original() != null) {
        CompoundTag tag = new CompoundTag();
        NpcNbt.save(found.original(), tag);
        publish(player, actor.id, token, tag);
      } else publish(player, actor.id, token, NpcTrainTransitIndex.preview(player.level().getServer(), actor.id));
      return;
    }
    NpcActorAuthorityService.requireWorld(player.level().getServer(), actor.id);
    UUID token = UUID.randomUUID(); PENDING.put(player.getUUID(), token);
    // The first loaded `LorvifenNpcEntity` with this id found in any level is published at once,
    // with no disk read.
    for (ServerLevel level : player.level().getServer().getAllLevels()) if (level.getEntity(actor.id) instanceof LorvifenNpcEntity npc) {
      CompoundTag tag = new CompoundTag(); NpcNbt.save(npc, tag); publish(player, actor.id, token, tag); return;
    }
    ResourceKey<Level> dimension = ResourceKey.create(Registries.DIMENSION, Identifier.tryParse(actor.dimension));
    Path root = player.level().getServer().getWorldPath(LevelResource.ROOT);
    Path folder = DimensionType.getStorageFolder(dimension, root).resolve("entities");
    UUID id = actor.id;
    // The arithmetic shift turns block coordinates into chunk coordinates and rounds toward
    // negative infinity, so x = 37 gives 2 and x = -1 gives -1.
    int cx = actor.x >> 4, cz = actor.z >> 4;
    // The file read runs on the common pool, and its result goes back through `server.execute`, so
    // `publish` and `PENDING` are handled on the server thread. `read` returns null on failure
    // instead of throwing.
    CompletableFuture.supplyAsync(() -> read(folder, cx, cz, id))
        .thenAccept(loaded -> player.level().getServer().execute(() -> publish(player, id, token, loaded)));
  }

  private static void publish(ServerPlayer player, UUID actor, UUID token, CompoundTag tag) {
    // This drops a stale result: after requests A and B, A's late result carries token A while B
    // is stored, so A is ignored.
    if (!token.equals(PENDING.get(player.getUUID()))) return;
    PENDING.remove(player.getUUID());
    // The token is removed before this check so that a disconnected or non-admin player leaves no
    // pending entry behind.
    if (player.hasDisconnected() || !DrmCapabilities.admin(player)) return;
    // The inventory, passengers and brain are removed from the tag itself before it is turned into
    // a string.
    if (tag != null) { tag.remove("LorvifenNpcInventory"); tag.remove("Passengers"); tag.remove("Brain"); }
    String data = tag == null ? "" : tag.toString();
    if (data.length() > TOTAL_LIMIT) data = "";
    NpcNetwork.sendGlobal(player, "g_admin_preview_begin", data.length(), "", actor.toString());
    for (int i = 0; i < data.length();) {
      int end = Math.min(data.length(), i + CHUNK_PAYLOAD);
      // This keeps a surrogate pair in one part. If the limit lands at 24000 and char 23999 is a
      // high surrogate, the part ends at 23999 and the pair starts the next part.
      if (end < data.length() && Character.isHighSurrogate(data.charAt(end - 1))) end--;
      NpcNetwork.sendGlobal(player, "g_admin_preview_part", 0L, data.substring(i, end), actor.toString()); i = end;
    }
    // The end message is sent even when the data is empty and no part was sent.
    NpcNetwork.sendGlobal(player, "g_admin_preview_end", 0L, "", actor.toString());
  }

  private static CompoundTag read(Path folder, int cx, int cz, UUID id) {
    // Region files cover 32x32 chunks, so cx = 40 falls in region 1 and cx = -1 falls in region
    // -1.
    Path region = folder.resolve("r." + (cx >> 5) + "." + (cz >> 5) + ".mca");
    if (!Files.isRegularFile(region)) return null;
    try (RandomAccessFile file = new RandomAccessFile(region.toFile(), "r")) {
      // Header slot of the chunk: cx = 40 and cz = -1 give 8 + 31 * 32 = 1000.
      int index = (cx & 31) + (cz & 31) * 32;
      // The header is two 4096-byte tables, locations then timestamps, so a shorter file cannot
      // hold this chunk.
      if (file.length() < 8192) return null;
      // Header entry: sector offset in the upper 24 bits
      file.seek(index * 4L); int location = file.readInt(); int offset = location >>> 8;
      // Offsets 0 and 1 point into the header, so they mean the chunk is absent. The 5 extra bytes
      // are the length int and the type byte read next.
      if (offset < 2 || offset * 4096L + 5 > file.length()) return null;
      file.seek(offset * 4096L); int size = file.readInt(); int type = file.readUnsignedByte();
      // The low 7 bits choose the compression; `size` counts the type byte, and anything above 32
      // MiB is rejected.
      RegionFileVersion version = RegionFileVersion.fromId(type & 127);
      if (version == null || size < 1 || size > 33554432) return null;
      InputStream raw;
      // Bit 128 marks a chunk stored in a separate `c.<cx>.<cz>.mcc` file in the same folder.
      if ((type & 128) != 0) raw = Files.newInputStream(folder.resolve("c." + cx + "." + cz + ".mcc"));
      else {
        if (offset * 4096L + 4L + (long) size > file.length()) return null;
        // Only `size - 1` bytes are read, because the type byte was already consumed.
        byte[] bytes = new byte[size - 1]; file.readFully(bytes); raw = new ByteArrayInputStream(bytes);
      }
      try (DataInputStream input = new DataInputStream(version.wrap(raw))) {
        CompoundTag chunk = NbtIo.read(input, NbtAccounter.create(33554432L));
        // If any entry of `Entities` is not a compound (tag id 10), the whole list is treated as
        // empty, which makes the casts below valid.
        ListTag entities = chunk.getList("Entities").filter(list -> list.stream().allMatch(value -> value.getId() == 10)).orElseGet(ListTag::new);
        for (Tag value : entities) { CompoundTag result = find((CompoundTag) value, id); if (result != null) return result; }
      }
    } catch (IOException | RuntimeException ex) { LorvifenNpc.LOGGER.warn("Cannot read selected NPC preview {}", id, ex); }
    return null;
  }

  /**
   * Depth-first search through the entity and its nested `Passengers`; it returns the first
   * compound whose id is the NPC type and whose UUID matches.
   */
  private static CompoundTag find(CompoundTag tag, UUID id) {
    if ("lorvifen_npc:npc".equals(tag.getStringOr("id", "")) && NpcNbt.hasUuid(tag, "UUID") && id.equals(NpcNbt.uuid(tag, "UUID"))) return tag;
    ListTag passengers = tag.getList("Passengers").filter(list -> list.stream().allMatch(value -> value.getId() == 10)).orElseGet(ListTag::new);
    for (Tag value : passengers) { CompoundTag result = find((CompoundTag) value, id); if (result != null) return result; }
    return null;
  }
}
