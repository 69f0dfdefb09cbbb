/*
 * Runs a time-limited mode in which a player picks a bed to set an NPC's residence, either the
 * default one or a named house. `begin` records a per-player `Pending` entry and opens a 6000-tick
 * edit session. A sneaking main-hand right click on a block, or a client `select` call, reaches
 * `use`, which checks the entry, finds the bed head and binds it. A finished or cancelled bind
 * ends the long session and, if the player is still within edit range, reopens a short 120-tick
 * one. Logout and server stop drop the pending entries.
 */
package net.lorvifen.npc;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

public final class ResidenceBinding {
  /**
   * `expires` is a level game-time tick, and an empty `house` means the default residence.
   */
  private record Pending(UUID npc, ResourceKey<Level> dimension, long expires, String house) {}
  private static final Map<UUID, Pending> PENDING = new HashMap<>();
  public static void begin(ServerPlayer player, LorvifenNpcEntity npc) { begin(player, npc, ""); }
  public static void begin(ServerPlayer player, LorvifenNpcEntity npc, String house) {
    // The edit session and the pending entry both last 6000 ticks; at game time 1000 the entry
    // expires after tick 7000.
    NpcEditSessions.begin(player, npc, 6000); PENDING.put(player.getUUID(), new Pending(npc.getUUID(), npc.level().dimension(), player.level().getGameTime() + 6000L, house));
  }
  public static void cancel(ServerPlayer player) {
    // The entry and the session are always ended; the NPC is notified and a short session reopened
    // only if it is still loaded in the recorded dimension.
    Pending pending = PENDING.remove(player.getUUID()); NpcEditSessions.end(player);
    if (pending != null) { ServerLevel level = player.level().getServer().getLevel(pending.dimension);
      if (level != null && level.getEntity(pending.npc) instanceof LorvifenNpcEntity npc) { if (NpcEditRange.allows(player, npc)) NpcEditSessions.begin(player, npc, 120); NpcNetwork.send(player, npc, "bed_cancel", npc.editorJson(), ""); } }
  }
  public static void select(ServerPlayer player, UUID expected, BlockPos pos) {
    // The chosen bed must belong to the expected NPC, be in a loaded chunk and have its centre
    // within 8 blocks (64 squared). `use` still requires the player to be sneaking.
    Pending pending = PENDING.get(player.getUUID()); if (pending == null || !pending.npc.equals(expected) || !player.level().hasChunkAt(pos) || player.distanceToSqr(Vec3.atCenterOf(pos)) > 64.0) return;
    use(player, player.level(), InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
  }
  public static void register() {
    NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent event) -> PENDING.remove(event.getEntity().getUUID()));
    NeoForge.EVENT_BUS.addListener((ServerStoppedEvent event) -> PENDING.clear());
    NeoForge.EVENT_BUS.addListener((PlayerInteractEvent.RightClickBlock event) -> {
      InteractionResult result = use(event.getEntity(), event.getLevel(), event.getHand(), event.getHitVec());
      // The event is cancelled only when `use` handled the click, so ordinary interactions go
      // ahead unchanged.
      if (result != InteractionResult.PASS) { event.setCancellationResult(result); event.setCanceled(true); }
    });
  }

  private static InteractionResult use(Player player, Level level, InteractionHand hand, BlockHitResult hit) {
      // Only server-side, main-hand clicks by a sneaking `ServerPlayer` are considered.
      if (level.isClientSide() || hand != InteractionHand.MAIN_HAND || !(player instanceof ServerPlayer sp) || !player.isShiftKeyDown()) return InteractionResult.PASS;
      Pending pending = PENDING.get(player.getUUID()); if (pending == null) return InteractionResult.PASS;
      // A lapsed permission, an expired entry or a click in a different dimension drops the mode,
      // and the click goes ahead normally. At `expires` itself the entry is still valid.
      if (!NpcNetwork.canEdit(player) || pending.expires < level.getGameTime() || pending.dimension != level.dimension()) { PENDING.remove(player.getUUID()); return InteractionResult.PASS; }
      // A click on a block that is not a bed keeps the mode active and shows the instructions in
      // the action bar.
      BlockState state = level.getBlockState(hit.getBlockPos()); if (!(state.getBlock() instanceof BedBlock)) { sp.sendSystemMessage(Component.translatable("lorvifen_npc.bed.instructions"), true); return InteractionResult.FAIL; }
      Entity target = sp.level().getEntity(pending.npc); if (!(target instanceof LorvifenNpcEntity npc) || !npc.isAlive()) { PENDING.remove(player.getUUID()); return InteractionResult.FAIL; }
      // Binding always uses the head part; for a foot block, the head is one step in the bed's
      // `FACING` direction.
      BlockPos bed = state.getValue(BedBlock.PART) == BedPart.HEAD ? hit.getBlockPos() : hit.getBlockPos().relative(state.getValue(BedBlock.FACING));
      // The bed head must lie within 128 blocks of the NPC; the mode stays active so another bed
      // can be tried.
      if (npc.distanceToSqr(bed.getX() + .5, bed.getY() + .5, bed.getZ() + .5) > 128.0 * 128.0) { sp.sendSystemMessage(Component.translatable("lorvifen_npc.bed.too_far"), false); return InteractionResult.FAIL; }
      if (!(level.getBlockState(bed).getBlock() instanceof BedBlock)) return InteractionResult.FAIL;
      // A named house must exist on the NPC and be in the clicked dimension, otherwise the mode is
      // cancelled.
      if (!pending.house().isEmpty() && (npc.house(pending.house()) == null || !npc.house(pending.house()).dimension.equals(level.dimension().identifier().toString()))) { PENDING.remove(player.getUUID()); NpcEditSessions.end(sp); return InteractionResult.FAIL; }
      if (pending.house().isEmpty()) npc.bindResidence(bed); else npc.bindResidence(pending.house(), bed); PENDING.remove(player.getUUID()); NpcEditSessions.end(sp);
      // The `bed_bound` update is sent even when the player is out of range and no new session
      // opens.
      if (NpcEditRange.allows(sp, npc)) NpcEditSessions.begin(sp, npc, 120); NpcNetwork.send(sp, npc, "bed_bound", npc.editorJson(), "");
      sp.sendSystemMessage(Component.translatable("lorvifen_npc.bed.bound", npc.getName(), bed.toShortString()), false);
      return InteractionResult.SUCCESS;
  }
}
