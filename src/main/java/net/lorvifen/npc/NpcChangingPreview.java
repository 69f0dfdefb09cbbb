/*
 * Builds a one-off JSON preview of a scanned actor for the operator who asked for it. request only
 * records the latest player and row, and tick, called repeatedly with the server, does the work in
 * two steps. First it reports a finished read, then it starts the pending request if no read is in
 * flight. A live entity in a loaded level is saved to NBT at once. Otherwise the io executor reads
 * a backup .snbt file from the directory, or the actor's chunk through NpcChangingScan.readActor.
 * Requests made while a read runs overwrite each other, so only the last one is served.
 */
package net.lorvifen.npc;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.nbt.TagParser;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/** Reads one actor preview at a time; a newer request replaces the pending one. */
final class NpcChangingPreview {
  /**
   * Runs the blocking backup and region-file reads off the thread that calls tick.
   */
  private final ExecutorService io;
  /**
   * Latest request not yet started; each request call replaces it.
   */
  private Request pending;
  /**
   * Request whose read is in flight; it is set and cleared together with read.
   */
  private Request current;
  private Future<CompoundTag> read;

  private record Request(UUID player, NpcChangingScan.Row row) {}

  NpcChangingPreview(ExecutorService io) {
    this.io = io;
  }

  void request(ServerPlayer player, NpcChangingScan.Row row) {
    pending = new Request(player.getUUID(), row);
  }

  void tick(MinecraftServer server,
      UUID token,
      Path directory,
      List<NpcChangingScan.Folder> folders) {
    // A finished read is reported before any new one starts, so current is never null here.
    if (read != null && read.isDone()) {
      JsonObject out = new JsonObject();
      out.addProperty("token", token.toString());
      out.addProperty("id", current.row.id.toString());
      try {
        // get does not block because isDone was checked. A failed task throws ExecutionException,
        // and a null result (no backup, matching folder or chunk) is turned into the code
        // "missing".
        CompoundTag snapshot = read.get();
        if (snapshot == null) {
          throw new IllegalArgumentException("missing");
        }
        out.add("row", NpcChangingService.rowJson(current.row));
        out.add("before", NpcChangingBefore.capture(snapshot));
        NpcSettings settings = NpcChangingMapper.settings(snapshot, current.row.dimension);
        out.add("settings", JsonParser.parseString(settings.toJson()));
        JsonArray equipment = new JsonArray();
        for (String key : List.of("Weapons", "Armor")) {
          for (Tag raw : snapshot.getList(key)
              .filter(list -> list.stream().allMatch(element -> element.getId() == Tag.TAG_COMPOUND))
              .orElseGet(ListTag::new)) {
            CompoundTag stack = ((CompoundTag) raw).copy();
            // The Slot byte is read unsigned, so a stored -1 becomes 255 and falls to the default
            // case. In Weapons, slot 0 maps to MAINHAND and 2 to OFFHAND, while slot 1 is skipped.
            int slot = stack.getByteOr("Slot", (byte) 0) & 255;
            stack.remove("Slot");
            String target = key.equals("Weapons") ? switch (slot) {
              case 0 -> "MAINHAND";
              case 2 -> "OFFHAND";
              default -> "";
            } : switch (slot) {
              case 0 -> "HEAD";
              case 1 -> "CHEST";
              case 2 -> "LEGS";
              case 3 -> "FEET";
              default -> "";
            };
            if (target.isEmpty()) {
              continue;
            }
            JsonObject item = new JsonObject();
            item.addProperty("slot", target);
            item.addProperty("stack", stack.toString());
            equipment.add(item);
          }
        }
        out.add("equipment", equipment);
        // The packed result is not used, but any exception pack throws sends the reply into the
        // error branch instead.
        NpcWire.pack(out.toString(), 32767);
      } catch (Exception | LinkageError failed) {
        // Partial fields are stripped so an error reply keeps token, id, the row if it was already
        // added, and error.
        out.remove("settings");
        out.remove("equipment");
        out.remove("before");
        // Task failures arrive wrapped in ExecutionException, so the cause's message becomes the
        // code. For example IOException("preview_size") gives preview_size, which is outside the
        // allowed set and is reported as preview_unavailable. A null message becomes the string
        // "null".
        String code = failed instanceof ExecutionException && failed.getCause() != null
            ? failed.getCause().getMessage() : failed.getMessage();
        out.addProperty("error", Set.of("texture", "entity_model_missing", "model_profile",
                "model_path", "model_visual_data", "model_behaviors", "model_scale",
                "pokemon_missing", "pokemon_species").contains(String.valueOf(code))
            ? code : "preview_unavailable");
      }
      // The reply is dropped if the player has left, is no longer an operator or is not holding
      // the core item. The read is cleared either way.
      ServerPlayer player = server.getPlayerList().getPlayer(current.player);
      if (player != null && NpcPermissions.operator(player) && LorvifenNpc.isCore(player.getMainHandItem())) {
        NpcNetwork.sendGlobal(player, "g_changing_preview", 0L, out.toString(), "");
      }
      read = null;
      current = null;
    }
    if (read != null || pending == null) {
      return;
    }
    current = pending;
    pending = null;
    Request request = current;
    CompoundTag live = null;
    // The live lookup runs on the calling thread and matches the level by its dimension id string,
    // then the entity by UUID.
    for (ServerLevel level : server.getAllLevels()) {
      if (level.dimension().identifier().toString().equals(request.row.dimension)) {
        Entity entity = level.getEntity(request.row.id);
        if (entity != null) {
          live = new CompoundTag();
          NpcNbt.save(entity, live);
          break;
        }
      }
    }
    if (live != null) {
      // An already-completed future lets the next tick report the live snapshot through the same
      // path as a file read.
      read = CompletableFuture.completedFuture(live);
      return;
    }
    // Prefer the saved backup; otherwise reread the actor from its entity region file.
    read = io.submit(() -> {
      // Backups are named by actor UUID, and only their "original" compound is returned (empty if
      // absent). Files over 4194304 bytes are refused before any text is read.
      Path backup = directory.resolve(request.row.id + ".snbt");
      if (Files.isRegularFile(backup)) {
        if (Files.size(backup) > 4194304L) {
          throw new IOException("preview_size");
        }
        return TagParser.parseCompoundFully(Files.readString(backup)).getCompoundOrEmpty("original");
      }
      for (NpcChangingScan.Folder folder : folders) {
        if (folder.dimension().equals(request.row.dimension)) {
          return NpcChangingScan.readActor(folder, request.row);
        }
      }
      // No backup and no folder for the dimension gives null, which is reported as "missing".
      return null;
    });
  }
}
