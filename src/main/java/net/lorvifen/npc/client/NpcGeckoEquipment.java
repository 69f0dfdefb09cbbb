/*
 * Builds a per-bone callback that attaches held items, armor and fallback attachment items to
 * GeckoLib humanoid bones. The constructor prepares one armor model set per body part, each of
 * which shows only that part at the origin, so armor is drawn in the bone's own space. `snapshot`
 * maps bone names (snake case, camel case, or "torso" for the body) to those parts. For each bone,
 * it draws the hand item on arms, then, for each armor slot the part owns, either the real armor
 * layer or, on selected parts, an item from `state.attachments`. Every pose change is pushed and
 * then popped in finally blocks, so the caller's stack is left as it was.
 */
package net.lorvifen.npc.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.HashMap;
import java.util.Map;

import net.lorvifen.gameeditor.client.npcmodel.GeckoLibCompat;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.ArmorModelSet;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.layers.EquipmentLayerRenderer;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.resources.model.EquipmentClientInfo;
import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.equipment.Equippable;

/** Armor-model and held-item transforms for GeckoLib humanoid bones. */
final class NpcGeckoEquipment {
    private final EquipmentLayerRenderer renderer;
    private final Map<String, ArmorModelSet<BoneArmor>> armor = new HashMap<>();

    NpcGeckoEquipment(EntityRendererProvider.Context context) {
        renderer = context.getEquipmentRenderer();
        for (String part : new String[] {"head", "body", "left_arm", "right_arm", "left_leg", "right_leg"}) {
            // Each part gets its own model set, so `setupAnim` can hide every other part.
            armor.put(part, NpcHumanoidGeometry.armor(root -> new BoneArmor(root, part)));
        }
    }

    GeckoLibCompat.BoneRenderer snapshot(NpcRenderState state, boolean steveHands) {
        return (bone, pose, collector, light, overlay) -> {
            // Invisible NPCs get nothing attached to any bone.
            if (state.isInvisible) {
                return;
            }
            String part = switch (bone) {
                case "head" -> "head";
                case "body", "torso" -> "body";
                case "right_arm", "rightArm" -> "right_arm";
                case "left_arm", "leftArm" -> "left_arm";
                case "right_leg", "rightLeg" -> "right_leg";
                case "left_leg", "leftLeg" -> "left_leg";
                // Unknown bone names map to the empty string and are skipped below.
                default -> "";
            };
            if (part.isEmpty()) {
                return;
            }
            pose.pushPose();
            try {
                // Mirrors X and Y before anything is drawn on this bone; the torso bone is also
                // shifted down 0.75.
                pose.scale(-1.0F, -1.0F, 1.0F);
                if (bone.equals("torso")) {
                    pose.translate(0.0, -0.75, 0.0);
                }
                if (part.endsWith("_arm")) {
                    hand(state, part.equals("left_arm"), pose, collector, light, overlay);
                }
                for (EquipmentSlot slot : new EquipmentSlot[]{
                        EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET}) {
                    // Chest armor belongs to the body and both arms, leggings to the body and both
                    // legs, boots to both legs, and the helmet to the head.
                    boolean owner = switch (slot) {
                        case HEAD -> part.equals("head");
                        case CHEST -> part.equals("body") || part.endsWith("_arm");
                        case LEGS -> part.equals("body") || part.endsWith("_leg");
                        case FEET -> part.endsWith("_leg");
                        default -> false;
                    };
                    if (!owner) {
                        continue;
                    }
                    ItemStack stack = switch (slot) {
                        case HEAD -> state.headEquipment;
                        case CHEST -> state.chestEquipment;
                        case LEGS -> state.legsEquipment;
                        default -> state.feetEquipment;
                    };
                    // When a slot's armor is not rendered, an attachment item is used instead, but
                    // only on the head, the body's chest slot, and the right leg's legs and feet
                    // slots. The body skips legs here, so each attachment is drawn at most once
                    // per model.
                    if (HumanoidArmorLayer.shouldRender(stack, slot)) {
                        Equippable equippable = stack.get(DataComponents.EQUIPPABLE);
                        pose.pushPose();
                        try {
                            // For the Steve model, armor on the arms is narrowed to 0.75 on X.
                            if (steveHands && part.endsWith("_arm")) {
                                pose.scale(0.75F, 1.0F, 1.0F);
                            }
                            renderer.renderLayers(
                                    slot == EquipmentSlot.LEGS ? EquipmentClientInfo.LayerType.HUMANOID_LEGGINGS
                                            : EquipmentClientInfo.LayerType.HUMANOID,
                                    (ResourceKey) equippable.assetId().orElseThrow(), (Model) armor.get(part).get(slot),
                                    state, stack, pose, collector, light, state.outlineColor);
                        } finally {
                            pose.popPose();
                        }
                    } else if (part.equals("head") || (part.equals("body") && slot != EquipmentSlot.LEGS)
                            || part.equals("right_leg")) {
                        // The attachment index follows slot order: head 0, chest 1, legs 2, feet
                        // 3.
                        int paperdollIndex = switch (slot) {
                            case HEAD -> 0;
                            case CHEST -> 1;
                            case LEGS -> 2;
                            default -> 3;
                        };
                        ItemStackRenderState paperdoll = state.attachments[paperdollIndex];
                        if (!paperdoll.isEmpty()) {
                            pose.pushPose();
                            try {
                                switch (paperdollIndex) {
                                    case 0 -> pose.translate(0.0, -0.25, 0.0);
                                    case 1 -> pose.translate(0.0, 0.375, -0.2);
                                    case 2 -> pose.translate(0.0, 0.25, -0.15);
                                    default -> pose.translate(0.0, 0.65, -0.15);
                                }
                                pose.rotate(Axis.YP.rotationDegrees(180.0F));
                                // Helmets use a scale of 0.625, chest items 0.5, and legs and feet
                                // 0.3; the negative Y and Z scales flip the item after the 180°
                                // turn.
                                float scale = paperdollIndex == 0 ? 0.625F : paperdollIndex == 1 ? 0.5F : 0.3F;
                                pose.scale(scale, -scale, -scale);
                                paperdoll.submit(pose, collector, light, overlay, state.outlineColor);
                            } finally {
                                pose.popPose();
                            }
                        }
                    }
                }
            } finally {
                pose.popPose();
            }
        };
    }

    /**
     * Draws the hand item on an arm bone: it tilts and turns the pose, shifts it 1/16 toward that
     * hand's side, 0.125 on Y and -0.625 on Z, then applies the per-hand item pose from the state.
     */
    private static void hand(
            NpcRenderState state,
            boolean left,
            PoseStack pose,
            SubmitNodeCollector collector,
            int light,
            int overlay) {
        ItemStackRenderState hand = left ? state.leftHandItemState : state.rightHandItemState;
        if (hand.isEmpty()) {
            return;
        }
        pose.pushPose();
        try {
            pose.rotate(Axis.XP.rotationDegrees(-90.0F));
            pose.rotate(Axis.YP.rotationDegrees(180.0F));
            pose.translate((left ? -1 : 1) / 16.0F, 0.125F, -0.625F);
            pose.mulPose(left ? state.leftItemPose : state.rightItemPose);
            hand.submit(pose, collector, light, overlay, state.outlineColor);
        } finally {
            pose.popPose();
        }
    }

    /**
     * A humanoid model used for one part only, picked by `part`.
     */
    private static final class BoneArmor extends HumanoidModel<NpcRenderState> {
        private final String part;

        BoneArmor(ModelPart root, String part) {
            super(root);
            this.part = part;
        }

        @Override
        public void setupAnim(NpcRenderState state) {
            // Resets the pose and hides every part, then shows only the chosen one, zeroed to the
            // origin so it sits on the bone; the head also shows the hat.
            resetPose();
            for (ModelPart child : new ModelPart[]{head, hat, body, leftArm, rightArm, leftLeg, rightLeg}) {
                child.visible = false;
            }
            ModelPart selected = switch (part) {
                case "head" -> head;
                case "body" -> body;
                case "left_arm" -> leftArm;
                case "right_arm" -> rightArm;
                case "left_leg" -> leftLeg;
                default -> rightLeg;
            };
            selected.visible = true;
            selected.setPos(0, 0, 0);
            selected.setRotation(0, 0, 0);
            if (part.equals("head")) {
                hat.visible = true;
            }
        }
    }
}
