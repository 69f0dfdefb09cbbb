/*
 * Builds the NPC humanoid geometry as trees of ModelPart: a root with six named limbs, each
 * holding one cube and, on the player body, one inflated overlay child. The player body maps its
 * texture as 64 by 64 and the armor body as 64 by 32. Every cube goes through the shared part
 * helper, which also sets the pose. The armor overload that takes a part set keeps all six limbs
 * in every slot model and only leaves out cubes, so code that looks up any limb by name finds it
 * in each model.
 */
package net.lorvifen.npc.client;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.renderer.entity.ArmorModelSet;
import net.minecraft.core.Direction;

/**
 * The humanoid geometry of the NPC models, built directly as model parts: the player body on the
 * 64x64 skin layout (overlay layers as children of their part) and the armor body on the 64x32
 * armor layout.
 */
final class NpcHumanoidGeometry {
    /**
     * Default part set: the whole armor body is drawn with a cube on every limb.
     */
    private static final Set<String> ALL = Set.of("head", "body", "right_arm", "left_arm", "right_leg", "left_leg");

    private NpcHumanoidGeometry() {
    }

    /** Slim arms are 3 px wide and sit half a pixel lower. */
    static ModelPart player(boolean slim) {
        // The right arm cube starts at 1 - arm so its inner side stays at x = 1: classic spans -3
        // to 1, slim -2 to 1. The left arm always starts at -1, and only its width changes.
        int arm = slim ? 3 : 4;
        float armY = slim ? 2.5F : 2.0F;
        Map<String, ModelPart> parts = new HashMap<>();
        // Overlays inflate by 0.5 on the head and 0.25 elsewhere. They sit at zero pose, so they
        // follow their parent limb.
        parts.put("head", part(0, 0, -4, -8, -4, 8, 8, 8, 0, false, 64, PartPose.ZERO,
                Map.of("hat", part(32, 0, -4, -8, -4, 8, 8, 8, 0.5F, false, 64, PartPose.ZERO, Map.of()))));
        parts.put("body", part(16, 16, -4, 0, -2, 8, 12, 4, 0, false, 64, PartPose.ZERO,
                Map.of("jacket", part(16, 32, -4, 0, -2, 8, 12, 4, 0.25F, false, 64, PartPose.ZERO, Map.of()))));
        parts.put("right_arm", part(40, 16, 1 - arm, -2, -2, arm, 12, 4, 0, false, 64, PartPose.offset(-5, armY, 0),
                Map.of("right_sleeve", part(40, 32, 1 - arm, -2, -2, arm, 12, 4, 0.25F, false, 64, PartPose.ZERO, Map.of()))));
        parts.put("left_arm", part(32, 48, -1, -2, -2, arm, 12, 4, 0, false, 64, PartPose.offset(5, armY, 0),
                Map.of("left_sleeve", part(48, 48, -1, -2, -2, arm, 12, 4, 0.25F, false, 64, PartPose.ZERO, Map.of()))));
        parts.put("right_leg", part(0, 16, -2, 0, -2, 4, 12, 4, 0, false, 64, PartPose.offset(-1.9F, 12, 0),
                Map.of("right_pants", part(0, 32, -2, 0, -2, 4, 12, 4, 0.25F, false, 64, PartPose.ZERO, Map.of()))));
        parts.put("left_leg", part(16, 48, -2, 0, -2, 4, 12, 4, 0, false, 64, PartPose.offset(1.9F, 12, 0),
                Map.of("left_pants", part(0, 48, -2, 0, -2, 4, 12, 4, 0.25F, false, 64, PartPose.ZERO, Map.of()))));
        return new ModelPart(List.of(), parts);
    }

    /** The whole armor body grown by inflate on every side: 0.5 for the inner layer, 1.0 for the outer. */
    static ModelPart armor(float inflate) {
        return armor(inflate, ALL);
    }

    /**
     * One model per armor slot. Each holds every part, so humanoid models can be built on it, but
     * only the parts its slot covers have cubes: the helmet the head, the chestplate the body and
     * arms, the leggings (inner layer) the body and legs, the boots the legs.
     */
    static <T> ArmorModelSet<T> armor(Function<ModelPart, T> model) {
        // Arguments run helmet, chestplate, leggings, boots. Only the leggings use the 0.5 inner
        // inflate, so they sit inside the chestplate.
        return new ArmorModelSet<>(
                model.apply(armor(1.0F, Set.of("head"))),
                model.apply(armor(1.0F, Set.of("body", "right_arm", "left_arm"))),
                model.apply(armor(0.5F, Set.of("body", "right_leg", "left_leg"))),
                model.apply(armor(1.0F, Set.of("right_leg", "left_leg"))));
    }

    private static ModelPart armor(float g, Set<String> shown) {
        Map<String, ModelPart> parts = new HashMap<>();
        // The hat is the head cube grown half a pixel more than g. It is shown or hidden together
        // with the head.
        parts.put("head", part(0, 0, -4, -8, -4, 8, 8, 8, g, false, 32, PartPose.ZERO, shown.contains("head"),
                Map.of("hat", part(32, 0, -4, -8, -4, 8, 8, 8, g + 0.5F, false, 32, PartPose.ZERO, shown.contains("head"), Map.of()))));
        parts.put("body", part(16, 16, -4, 0, -2, 8, 12, 4, g, false, 32, PartPose.ZERO, shown.contains("body"), Map.of()));
        parts.put("right_arm", part(40, 16, -3, -2, -2, 4, 12, 4, g, false, 32, PartPose.offset(-5, 2, 0), shown.contains("right_arm"), Map.of()));
        // The left arm and left leg reuse the right limbs' texture area with mirror set, since the
        // 64x32 layout has no separate left limbs.
        parts.put("left_arm", part(40, 16, -1, -2, -2, 4, 12, 4, g, true, 32, PartPose.offset(5, 2, 0), shown.contains("left_arm"), Map.of()));
        parts.put("right_leg", part(0, 16, -2, 0, -2, 4, 12, 4, g, false, 32, PartPose.offset(-1.9F, 12, 0), shown.contains("right_leg"), Map.of()));
        parts.put("left_leg", part(0, 16, -2, 0, -2, 4, 12, 4, g, true, 32, PartPose.offset(1.9F, 12, 0), shown.contains("left_leg"), Map.of()));
        return new ModelPart(List.of(), parts);
    }

    private static ModelPart part(int u, int v, float x, float y, float z, float w, float h, float d, float grow,
            boolean mirror, float textureHeight, PartPose pose, Map<String, ModelPart> children) {
        return part(u, v, x, y, z, w, h, d, grow, mirror, textureHeight, pose, true, children);
    }

    private static ModelPart part(int u, int v, float x, float y, float z, float w, float h, float d, float grow,
            boolean mirror, float textureHeight, PartPose pose, boolean cube, Map<String, ModelPart> children) {
        // Texture width is always 64. Children are copied into a new HashMap, so the part never
        // keeps the caller's Map.of instance. Without a cube, the part has no geometry but still
        // carries its pose and children.
        ModelPart part = new ModelPart(cube ? List.of(new ModelPart.Cube(u, v, x, y, z, w, h, d, grow, grow, grow,
                mirror, 64.0F, textureHeight, EnumSet.allOf(Direction.class))) : List.of(), new HashMap<>(children));
        // Setting the initial pose and then resetting makes the current pose equal the initial one
        // from the start, so a later reset returns the limb to this offset.
        part.setInitialPose(pose);
        part.resetPose();
        return part;
    }
}
