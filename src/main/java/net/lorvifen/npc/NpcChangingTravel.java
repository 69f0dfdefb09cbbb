/*
 * Moves one operator next to a scanned actor over several server ticks. request claims the single
 * visit slot, answering busy to any other player while a visit runs. It then picks the level whose
 * dimension id matches the row and replies loading. tick calls advance until finish sends a final
 * status and cancel releases any chunk ticket and clears all state. While the entity is not
 * loaded, a ticket on its recorded chunk keeps that chunk loading until the entity appears or the
 * policy timeout passes. Once the entity is found, the player is placed on a free standing spot
 * around it, facing it.
 */
package net.lorvifen.npc;

import com.google.gson.JsonObject;

import java.util.Set;
import java.util.UUID;

import net.lorvifen.npc.core.NpcChangingPolicy;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Teleports one operator next to a scanned actor, loading its chunk with a ticket if needed. */
final class NpcChangingTravel {
  private static final TicketType TICKET = NpcTickets.CHANGING;
  /**
   * visitor, row and the other fields are set together by request and cleared together by cancel;
   * row being non-null means a visit is active.
   */
  private UUID visitor;
  private NpcChangingScan.Row row;
  private ServerLevel level;
  private ChunkPos chunk;
  private int ticks;

  void request(ServerPlayer player, NpcChangingScan.Row target, UUID token) {
    // The same player may ask again; their earlier visit is cancelled and its ticket released
    // without a status reply.
    if (row != null && !visitor.equals(player.getUUID())) {
      send(player, token, target.id, "busy");
      return;
    }
    cancel();
    visitor = player.getUUID();
    row = target;
    ticks = 0;
    // If no level matches the dimension, level stays null and the next advance reports missing.
    for (ServerLevel candidate : player.level().getServer().getAllLevels()) {
      if (candidate.dimension().identifier().toString().equals(target.dimension)) {
        level = candidate;
        break;
      }
    }
    send(player, token, target.id, "loading");
  }

  /**
   * Catching here makes any failure end the visit and release its chunk ticket, instead of leaving
   * the ticket in place.
   */
  void tick(MinecraftServer server, UUID token) {
    try {
      advance(server, token);
    } catch (RuntimeException | LinkageError failed) {
      LorvifenNpc.LOGGER.warn("NPC visit failed", failed);
      if (row != null) {
        finish(server.getPlayerList().getPlayer(visitor), token, "failed");
      }
    }
  }

  private void advance(MinecraftServer server, UUID token) {
    if (row == null) {
      return;
    }
    ServerPlayer player = server.getPlayerList().getPlayer(visitor);
    // These checks repeat every tick, so losing operator rights or switching away from the core
    // item ends the visit with permission.
    if (player == null || !player.isAlive() || !NpcPermissions.operator(player)
        || !LorvifenNpc.isCore(player.getMainHandItem())) {
      finish(player, token, "permission");
      return;
    }
    if (level == null) {
      finish(player, token, "missing");
      return;
    }
    Entity entity = level.getEntity(row.id);
    // Fall back to the UUID the policy maps this actor to.
    if (entity == null) {
      entity = level.getEntity(NpcChangingPolicy.target(row.id));
    }
    if (entity == null) {
      // The ticket is added only once per visit. The check ++ticks > CHUNK_TIMEOUT fails the visit
      // on the (CHUNK_TIMEOUT + 1)th tick spent waiting.
      if (chunk == null) {
        chunk = new ChunkPos(row.x >> 4, row.z >> 4);
        level.getChunkSource().addTicketWithRadius(TICKET, chunk, 0);
      }
      if (++ticks > NpcChangingPolicy.CHUNK_TIMEOUT) {
        finish(player, token, "missing");
      }
      return;
    }
    if (!(entity instanceof LivingEntity) || !entity.isAlive()) {
      finish(player, token, "missing");
      return;
    }
    // Candidate spots form square rings at Chebyshev distance 2, 3 and 4, at 0 to 2 blocks above
    // the entity's block. A ring of radius 2 has 16 cells per height. All three heights of a ring
    // are tried before the next larger ring.
    for (int radius = 2; radius <= 4; radius++) {
      for (int y = 0; y <= 2; y++) {
        for (int x = -radius; x <= radius; x++) {
          for (int z = -radius; z <= radius; z++) {
            if (Math.max(Math.abs(x), Math.abs(z)) != radius) {
              continue;
            }
            BlockPos foot = entity.blockPosition().offset(x, y, z);
            Vec3 feet = Vec3.atBottomCenterOf(foot);
            AABB moved = player.getBoundingBox().move(feet.subtract(player.position()));
            // A spot must be loaded, inside build height and the world border, and free of
            // collision for the player's box. It also needs a sturdy top face underneath and no
            // fluid at the feet or head block.
            if (level.hasChunkAt(foot) && !level.isOutsideBuildHeight(foot)
                && level.getWorldBorder().isWithinBounds(moved) && level.noCollision(player, moved)
                && level.getBlockState(foot.below()).isFaceSturdy(level, foot.below(), Direction.UP)
                && level.getFluidState(foot).isEmpty() && level.getFluidState(foot.above()).isEmpty()) {
              double dx = entity.getX() - feet.x;
              double dz = entity.getZ() - feet.z;
              // Converts the direction to the entity into yaw. For an entity straight at +z, atan2
              // gives 90 degrees, minus 90 is 0, which faces south.
              float yaw = (float) (Math.atan2(dz, dx) * 180 / Math.PI - 90);
              player.stopRiding();
              player.teleportTo(level, feet.x, feet.y, feet.z, Set.of(), yaw, 0, false);
              player.setDeltaMovement(Vec3.ZERO);
              player.fallDistance = 0;
              finish(player, token, "arrived");
              return;
            }
          }
        }
      }
    }
    // No spot in any ring gives status space.
    finish(player, token, "space");
  }

  private static void send(ServerPlayer player, UUID token, UUID id, String status) {
    JsonObject out = new JsonObject();
    out.addProperty("token", token.toString());
    out.addProperty("id", id.toString());
    out.addProperty("status", status);
    NpcNetwork.sendGlobal(player, "g_changing_travel", 0L, out.toString(), "");
  }

  /**
   * Callers use this only while row is set. The finally block releases the ticket even if sending
   * the status throws.
   */
  private void finish(ServerPlayer player, UUID token, String status) {
    try {
      if (player != null) {
        send(player, token, row.id, status);
      }
    } finally {
      cancel();
    }
  }

  /**
   * The ticket is removed only if advance added one for this visit.
   */
  void cancel() {
    if (level != null && chunk != null) {
      level.getChunkSource().removeTicketWithRadius(TICKET, chunk, 0);
    }
    visitor = null;
    row = null;
    level = null;
    chunk = null;
    ticks = 0;
  }

  /**
   * A cancelled status is sent only while a visit is active; otherwise this just clears state.
   */
  void cancel(MinecraftServer server, UUID token) {
    if (row != null) {
      finish(server.getPlayerList().getPlayer(visitor), token, "cancelled");
    } else {
      cancel();
    }
  }
}
