/*
 * Lets a player who may edit NPCs either open the shared NPC store by using the item in the air,
 * or spawn a new NPC against a clicked block and open its editor. The name and the four grey
 * tooltip lines are fixed translation keys, whatever the stack holds. use() handles clicks on
 * nothing and useOn() handles clicks on a block.
 */
package net.lorvifen.npc;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;

public final class LorvifenCoreItem extends Item {
	public LorvifenCoreItem(Properties properties) {
		super(properties);
	}

	@Override
	public Component getName(ItemStack stack) {
		return Component.translatable("item.lorvifen_npc.lorvifen_core");
	}

	@Override
	public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display, Consumer<Component> lines, TooltipFlag flag) {
		lines.accept(Component.translatable("lorvifen_npc.core.global").withStyle(ChatFormatting.GRAY));
		lines.accept(Component.translatable("lorvifen_npc.core.utility").withStyle(ChatFormatting.GRAY));
		lines.accept(Component.translatable("lorvifen_npc.core.spawn").withStyle(ChatFormatting.GRAY));
		lines.accept(Component.translatable("lorvifen_npc.core.edit").withStyle(ChatFormatting.GRAY));
	}

	@Override
	public InteractionResult use(Level level, Player player, InteractionHand hand) {
		// Off-hand use, or use by a player who may not edit, fails before any other check.
		if (hand != InteractionHand.MAIN_HAND || !NpcNetwork.canEdit(player)) return InteractionResult.FAIL;
		// Entity.pick casts a 5-block ray from the eyes, ignoring fluids. If it hits something,
		// PASS lets the block path in useOn handle the click instead.
		if (player.pick(5, 0, false).getType() != HitResult.Type.MISS) return InteractionResult.PASS;
		// On the client this only returns SUCCESS, because the store is opened from the server
		// side.
		if (player instanceof ServerPlayer server) NpcGlobalStore.open(server);
		return InteractionResult.SUCCESS;
	}

	@Override
	public InteractionResult useOn(UseOnContext context) {
		if (context.getPlayer() == null || !NpcNetwork.canEdit(context.getPlayer())) return InteractionResult.FAIL;
		// The client returns SUCCESS without spawning anything, so only the server creates the
		// NPC.
		if (context.getLevel().isClientSide()) return InteractionResult.SUCCESS;
		// The NPC goes into the block next to the clicked face. For example, clicking the top of a
		// block at y=64 places it at y=65.
		BlockPos pos = context.getClickedPos().relative(context.getClickedFace());
		LorvifenNpcEntity entity = LorvifenNpc.NPC.create(context.getLevel(), EntitySpawnReason.SPAWN_ITEM_USE);
		if (entity == null) return InteractionResult.FAIL;
		// The NPC is centred in the block (x+0.5, z+0.5). Its yaw is the player's facing plus 180,
		// so it faces the player, and its pitch is level.
		entity.snapTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, context.getRotation() + 180.0F, 0.0F);
		ServerPlayer player = (ServerPlayer) context.getPlayer();
		// Fresh settings are drawn using the player's client language and the entity's own random
		// source.
		entity.applySettings(NpcNames.fresh(player.level().getServer(), player.clientInformation().language(), entity.getRandom()::nextInt));
		entity.setHome();
		NpcNames.prepareSpawn(entity);
		// If the spot is blocked, the click fails before addFreshEntity, so the entity never
		// enters the world.
		if (!context.getLevel().noCollision(entity)) return InteractionResult.FAIL;
		context.getLevel().addFreshEntity(entity);
		NpcNetwork.open((ServerPlayer) context.getPlayer(), entity);
		return InteractionResult.CONSUME;
	}
}
