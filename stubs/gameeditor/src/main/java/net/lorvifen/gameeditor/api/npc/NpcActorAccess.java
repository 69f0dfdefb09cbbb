// Stand-in for the game editor mod (outside code, not part of this mod): only what the mod calls.
package net.lorvifen.gameeditor.api.npc;

import com.google.gson.JsonObject;

import java.util.Optional;
import java.util.Set;

import net.lorvifen.gameeditor.npcmodel.NpcModelSettings;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** How the editor reads and changes an NPC of another mod. */
public interface NpcActorAccess {
    enum Capability { SETTINGS, INVENTORY, HOME, RELATIONS, MODEL, RUNTIME_ACCESS, AI_CONTROL }

    enum Relation { FRIENDLY, NEUTRAL, HOSTILE }

    Set<Capability> capabilities();
    JsonObject settings();
    long revision();
    String editorId();
    Runnable prepareSettings(JsonObject patch);
    JsonObject basicData();
    void applyBasic(JsonObject data);
    Optional<Container> inventory();
    Optional<BlockPos> home();
    void setHome(BlockPos position);
    Relation relationTo(LivingEntity other);
    boolean ownsInteractionTool(Player player, ItemStack stack);
    void interactionStarted(ServerPlayer player);
    boolean runtimePermitted(ServerPlayer player, String domain);
    boolean overridesBinding(String target);
    void modelSettingsChanged(NpcModelSettings settings);

    default CompoundTag previewNbt() {
        return new CompoundTag();
    }

    default Optional<NpcModelSettings> modelSettings() {
        return Optional.empty();
    }

    default String animationBehavior() {
        return "";
    }

    default int animationWalkingSpeed() {
        return 0;
    }

    default long animationEventToken() {
        return 0L;
    }
}
