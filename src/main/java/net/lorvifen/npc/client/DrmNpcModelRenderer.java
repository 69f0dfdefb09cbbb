/*
 * Keeps one cached CustomNPCs proxy per rendered NPC, mirrors the source entity's state onto it on
 * each render, and hands it to GeckoLib. Model settings are rebuilt into a JSON signature and
 * pushed to NpcModelClientState only when the settings object, the sprint state or the activity
 * changes. Pose stack changes are scoped to a single render call.
 */
package net.lorvifen.npc.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.WeakHashMap;

import net.lorvifen.gameeditor.client.npcmodel.GeckoLibCompat;
import net.lorvifen.gameeditor.client.npcmodel.NpcModelClientState;
import net.lorvifen.gameeditor.npcmodel.NpcAnimationBinding;
import net.lorvifen.gameeditor.npcmodel.NpcModelSettings;
import net.lorvifen.npc.LorvifenNpcEntity;
import net.lorvifen.npc.NpcInventoryMenu;
import net.lorvifen.npc.compat.DrmModelIntegration;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;

import noppes.npcs.entity.EntityCustomNpc;

/**
 * Draws a LorvifenNpcEntity through a hidden EntityCustomNpc proxy when its model settings use
 * GeckoLib. A false return leaves rendering to the caller.
 */
final class DrmNpcModelRenderer {
    /**
     * Holds the proxy entity and the inputs last used to build its signature, so render can skip
     * the rebuild when none of them changed. tick starts at Integer.MIN_VALUE so the first render
     * always advances the walk animation.
     */
    private static final class Visual {
        final EntityCustomNpc entity;
        String signature = "";
        String activity = "";
        Object profile;
        boolean sprint;
        int tick = Integer.MIN_VALUE;

        Visual(EntityCustomNpc entity) {
            this.entity = entity;
        }
    }

    /**
     * Weak keys let an entry disappear once its NPC is no longer referenced elsewhere.
     */
    private static final WeakHashMap<LorvifenNpcEntity, Visual> VISUALS = new WeakHashMap<>();

    static boolean render(LorvifenNpcEntity source, ResourceLocation texture, float yaw, float partial,
                          PoseStack pose, MultiBufferSource buffers, int light) {
        NpcModelSettings settings = DrmModelIntegration.modelSettings(source);
        if (!settings.usesGeckoLib() || !GeckoLibCompat.isAvailable()) return false;

        Visual visual = VISUALS.get(source);
        EntityCustomNpc actor = visual == null ? null : visual.entity;
        // A cached Visual always holds its proxy, so a proxy is created only when none is cached.
        // If the registered type does not yield an EntityCustomNpc, nothing is cached and the
        // caller renders instead.
        if (actor == null) {
            EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.get(
                    ResourceLocation.fromNamespaceAndPath("customnpcs", "customnpc"));
            Entity created = type.create(source.level());
            if (!(created instanceof EntityCustomNpc npc)) return false;
            actor = npc;
        }
        if (visual == null) {
            visual = new Visual(actor);
            VISUALS.put(source, visual);
        }

        // A speed above 0.02 counts as moving. The activity is "sleep" while sleeping, blank while
        // moving, and otherwise the entity's own activity, so movement overrides activity clips.
        boolean moving = source.walkAnimation.speed() > 0.02F && !source.isSleeping();
        boolean sprinting = moving && source.isSprinting();
        String activity = source.isSleeping() ? "sleep"
                : moving ? "" : source.activity();
        actor.setId(source.getId());
        actor.setUUID(source.getUUID());
        // profile is compared by reference, so only a different settings object triggers a
        // rebuild. On a rebuild, sprinting puts the resolved sprint behaviour in the walk slot,
        // and an activity with a non-blank clip takes over the idle slot of the copy.
        if (visual.profile != settings || visual.sprint != sprinting
                || !visual.activity.equals(activity)) {
            NpcModelSettings effective = settings.copy();
            if (sprinting) {
                effective.behaviors.put("walk",
                        NpcAnimationBinding.fromJson(
                                settings.resolvedBehavior("sprint").toJson()));
            }
            if (!activity.isBlank() && !settings.clip(activity).isBlank()) {
                effective.behaviors.put("idle",
                        NpcAnimationBinding.fromJson(settings.behavior(activity).toJson()));
            }
            visual.signature = effective.toJson().toString();
            visual.profile = settings;
            visual.sprint = sprinting;
            visual.activity = activity;
            NpcModelClientState.receive(source.getId(), visual.signature);
        }
        actor.currentAnimation = moving ? 15 : 16;
        // Movement speed is counted in steps of 0.05 and clamped to 1..20. For example, 0.25 gives
        // round(5.0) = 5, and 0.01 gives round(0.2) = 0, which is raised to 1.
        actor.ais.setWalkingSpeed(Math.max(1, Math.min(20, (int) Math.round(
                source.getAttributeValue(Attributes.MOVEMENT_SPEED) / 0.05))));
        // Advances the walk animation at most once per game tick, although several frames may
        // render in one tick, so the proxy's limbs keep pace with the source.
        if (visual.tick != source.tickCount) {
            visual.tick = source.tickCount;
            actor.walkAnimation.update(source.walkAnimation.speed(), 1.0f);
        }
        actor.setPos(source.position());
        actor.setDeltaMovement(source.getDeltaMovement());
        actor.tickCount = source.tickCount;
        actor.setYRot(source.getYRot());
        // Previous rotations are copied as well so the renderer can interpolate with partial
        // ticks.
        actor.yRotO = source.yRotO;
        actor.setXRot(source.getXRot());
        actor.xRotO = source.xRotO;
        actor.yBodyRot = source.yBodyRot;
        actor.yBodyRotO = source.yBodyRotO;
        actor.yHeadRot = source.yHeadRot;
        actor.yHeadRotO = source.yHeadRotO;
        actor.hurtTime = source.hurtTime;
        actor.deathTime = source.deathTime;
        // During the "work" activity, arm swings and attack animation are suppressed on the proxy.
        actor.swinging = source.swinging
                && !source.activity().equals("work");
        actor.swingTime = source.swingTime;
        actor.attackAnim = source.activity().equals("work")
                ? 0.0f : source.attackAnim;
        actor.oAttackAnim = source.activity().equals("work")
                ? 0.0f : source.oAttackAnim;
        actor.setHealth(source.getHealth());
        actor.setSprinting(source.isSprinting());
        actor.setInvisible(source.isInvisible());
        for (EquipmentSlot slot : NpcInventoryMenu.EQUIPMENT) {
            // A slot is replaced only when its stacks differ, and the proxy receives a copy rather
            // than the source's stack.
            if (!ItemStack.matches(actor.getItemBySlot(slot), source.getItemBySlot(slot))) {
                actor.setItemSlot(slot, source.getItemBySlot(slot).copy());
            }
        }
        actor.display.skinType = 0;
        actor.display.setSkinTexture(texture.toString());

        pose.pushPose();
        try {
            float scale = source.getScale();
            pose.scale(scale, scale, scale);
            // Without a sleep clip the model is laid flat: it is lifted by 0.25, turned toward the
            // bed direction when one is known, then rolled 90 degrees about Z.
            if (source.isSleeping()
                    && settings.clip("sleep").isBlank()) {
                Direction direction = source.getBedOrientation();
                pose.translate(0.0, 0.25, 0.0);
                if (direction != null) {
                    pose.mulPose(Axis.YP.rotationDegrees(direction.toYRot()));
                }
                pose.mulPose(Axis.ZP.rotationDegrees(90.0f));
            }
            return GeckoLibCompat.renderWorld(actor, texture, yaw, partial, pose, buffers, light);
        } finally {
            pose.popPose();
        }
    }
}
