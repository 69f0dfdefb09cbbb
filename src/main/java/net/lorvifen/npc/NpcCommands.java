/*
 * Registers the /dnpc command tree for creating, cloning, inspecting, editing and removing NPCs,
 * and for handing out the core item. Access needs gamemaster permission or a creative-mode player.
 * Subcommands that act on an existing NPC find it with target, the nearest live NPC whose slightly
 * enlarged hitbox meets a 12-block ray from the player's eyes; they fail with a translated error
 * when none is hit. Names typed for create or name are rejected above 64 characters.
 */
package net.lorvifen.npc;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import java.util.Comparator;
import java.util.Locale;

import net.lorvifen.npc.compat.DrmBridge;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.util.Prediction;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.item.ItemStack;

public final class NpcCommands {
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Either condition suffices, so a creative player without operator permission can use
        // every subcommand.
        dispatcher.register(Commands.literal("dnpc")
            .requires(source -> source.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER)
                || source.getEntity() instanceof ServerPlayer player && player.isCreative())
            .executes(context -> help(context.getSource()))
            .then(Commands.literal("create")
                .executes(context -> create(context, null))
                .then(Commands.argument("name", StringArgumentType.greedyString())
                    .executes(context -> create(context, StringArgumentType.getString(context, "name")))))
            .then(Commands.literal("core").executes(NpcCommands::giveCore))
            .then(Commands.literal("wand").executes(NpcCommands::giveCore))
            .then(Commands.literal("edit").executes(context -> {
                var player = context.getSource().getPlayerOrException();
                NpcNetwork.open(player, target(player));
                return 1;
            }))
            .then(Commands.literal("info").executes(context -> {
                var npc = target(context.getSource().getPlayerOrException());
                // Reports the UUID, the mode and, when LorvifenNpc.drm() is true,
                // DrmBridge.status; otherwise it reports Standalone.
                context.getSource().sendSuccess(() -> Component.literal(npc.getUUID() + " / "
                    + npc.settings().mode + " / "
                    + (LorvifenNpc.drm() ? DrmBridge.status(npc) : "Standalone")), false);
                return 1;
            }))
            .then(Commands.literal("clone").executes(NpcCommands::cloneNpc))
            .then(Commands.literal("remove").executes(context -> {
                var player = context.getSource().getPlayerOrException();
                NpcDeletedNpcs.delete(player, target(player));
                return 1;
            }))
            .then(Commands.literal("mode")
                .then(Commands.argument("mode", StringArgumentType.word())
                    .suggests((context, builder) -> SharedSuggestionProvider.suggest(
                        new String[] {"stand", "wander", "guard", "follow"}, builder))
                    .executes(context -> {
                        var player = context.getSource().getPlayerOrException();
                        var npc = target(player);
                        var next = npc.settings();
                        try {
                            // The word is upper-cased and matched to Mode by name, so guard gives
                            // GUARD; an unknown word turns IllegalArgumentException into the
                            // invalid error before settings are applied.
                            next.mode = NpcSettings.Mode.valueOf(StringArgumentType.getString(context, "mode")
                                .toUpperCase(Locale.ROOT));
                        } catch (IllegalArgumentException error) {
                            throw new SimpleCommandExceptionType(Component.translatable("lorvifen_npc.error.invalid")).create();
                        }
                        npc.applySettings(next);
                        // Switching to FOLLOW also makes the NPC follow the player who ran the
                        // command.
                        if (next.mode == NpcSettings.Mode.FOLLOW) npc.follow(player.getUUID());
                        return 1;
                    })))
            .then(Commands.literal("name")
                .then(Commands.argument("name", StringArgumentType.greedyString())
                    .executes(context -> {
                        var npc = target(context.getSource().getPlayerOrException());
                        var next = npc.settings();
                        next.name = StringArgumentType.getString(context, "name");
                        // Rejected before applySettings is called.
                        if (next.name.length() > 64) {
                            throw new SimpleCommandExceptionType(Component.translatable("lorvifen_npc.error.invalid")).create();
                        }
                        npc.applySettings(next);
                        return 1;
                    }))));
    }

    private static int help(CommandSourceStack source) {
        source.sendSuccess(() -> Component.translatable("lorvifen_npc.command.help"), false);
        return 1;
    }

    private static int giveCore(CommandContext<CommandSourceStack> context)
        throws CommandSyntaxException {
        ServerPlayer player = context.getSource().getPlayerOrException();
        ItemStack stack = new ItemStack(LorvifenNpc.CORE);
        // When the inventory has no room, the stack is dropped at the player instead.
        if (!player.getInventory().add(stack)) {
            player.drop(stack, false, Prediction.SERVER_ONLY);
        }
        return 1;
    }

    private static int create(CommandContext<CommandSourceStack> context, String name)
        throws CommandSyntaxException {
        var player = context.getSource().getPlayerOrException();
        if (name != null && name.length() > 64) {
            throw new SimpleCommandExceptionType(Component.translatable("lorvifen_npc.error.invalid")).create();
        }
        var npc = LorvifenNpc.NPC.create(player.level(), EntitySpawnReason.COMMAND);
        // The spawn point is two blocks along the horizontal part of the look direction, and yaw +
        // 180 turns the NPC to face the player.
        var pos = player.position().add(player.getLookAngle().multiply(2, 0, 2));
        npc.snapTo(pos.x, pos.y, pos.z, player.getYRot() + 180.0F, 0.0F);
        // Without a typed name, NpcNames.fresh builds the settings using the player's client
        // language; with one, default settings receive that name.
        var next = name == null ? NpcNames.fresh(player.level().getServer(),
            player.clientInformation().language(), npc.getRandom()::nextInt) : new NpcSettings();
        if (name != null) next.name = name;
        npc.applySettings(next);
        npc.setHome();
        NpcNames.prepareSpawn(npc);
        // Collision is checked only after settings, home and spawn preparation, and a blocked spot
        // throws before the entity is added to the level.
        if (!player.level().noCollision(npc)) {
            throw new SimpleCommandExceptionType(Component.translatable("lorvifen_npc.error.space")).create();
        }
        player.level().addFreshEntity(npc);
        NpcNetwork.open(player, npc);
        return 1;
    }

    private static int cloneNpc(CommandContext<CommandSourceStack> context)
        throws CommandSyntaxException {
        var player = context.getSource().getPlayerOrException();
        var original = target(player);
        // The copy spawns at the player's position and yaw, takes the original's settings, then
        // gets the captured template extras applied.
        var copy = LorvifenNpc.NPC.create(player.level(), EntitySpawnReason.COMMAND);
        copy.snapTo(player.getX(), player.getY(), player.getZ(), player.getYRot(), 0.0F);
        copy.applySettings(original.settings());
        NpcTemplates.capture(original, original.settings()).applyExtras(copy);
        NpcNames.created(copy);
        copy.setHome();
        player.level().addFreshEntity(copy);
        NpcNetwork.open(player, copy);
        return 1;
    }

    public static LorvifenNpcEntity target(net.minecraft.server.level.ServerPlayer player)
        throws CommandSyntaxException {
        var eye = player.getEyePosition();
        // The ray spans 12 blocks; candidates come from the player's box inflated by 12, each
        // candidate's hitbox grown by 0.3 must intersect the ray, and the one closest to the
        // player wins.
        var end = eye.add(player.getLookAngle().scale(12.0));
        return player.level().getEntitiesOfClass(LorvifenNpcEntity.class, player.getBoundingBox().inflate(12.0),
                npc -> npc.isAlive() && npc.getBoundingBox().inflate(0.3).clip(eye, end).isPresent())
            .stream().min(Comparator.comparingDouble(player::distanceToSqr))
            .orElseThrow(() -> new SimpleCommandExceptionType(Component.translatable("lorvifen_npc.error.target")).create());
    }
}
