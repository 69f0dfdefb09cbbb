/*
 * Chooses the motion clip and playback time that drive an NPC's humanoid model for one frame, and
 * applies that clip's root channel to the render pose. sample resolves the clip. The returned
 * Sample then answers whether it has root data and whether the motion takes over the whole body.
 * applyRoot turns the root values into a translation followed by rotations on the PoseStack.
 */
package net.lorvifen.npc.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.lorvifen.npc.LorvifenNpcEntity;
import net.lorvifen.npc.NpcGlobalSettings;
import net.lorvifen.npc.NpcMotion;
import net.lorvifen.npc.core.NpcHumanoidPresets;

final class NpcHumanoidMotion {
    private NpcHumanoidMotion() {}

    record Sample(NpcMotion motion, float time) {
        float[] root() { return motion == null ? null : motion.sample("root", time); }
        boolean ownsBody() { return motion != null && (NpcHumanoidPresets.isPreset(motion.id) || root() != null); }
    }

    /**
     * The preview entity always uses the preview clip and time. Otherwise the slot is "sleep"
     * while sleeping, else the entity's motion state. The entity's own binding for the slot wins
     * over the global one.
     */
    static Sample sample(LorvifenNpcEntity entity, float partial, boolean movement) {
        if (entity == NpcPoseModel.previewEntity)
            return new Sample(NpcPoseModel.previewMotion, NpcPoseModel.previewTime);
        NpcGlobalSettings settings = NpcGlobalClient.settings;
        String slot = entity.isSleeping() ? "sleep" : entity.motionState();
        String id = entity.motionBinding(slot);
        if (id == null) id = settings.bindings.get(slot);
        NpcMotion motion = settings.motions.get(id);
        if (motion != null && NpcHumanoidPresets.isPreset(id)) {
            float time = entity.humanoidPresetTime(id, partial);
            // A non-looping hug that has run past its length falls back to the slot's global
            // binding. If that binding is the hug itself, motion becomes null, so no clip plays.
            if ("dnpc_hug".equals(id) && !motion.loop && time >= motion.length) {
                String fallback = settings.bindings.get(slot);
                motion = "dnpc_hug".equals(fallback) ? null : settings.motions.get(fallback);
            } else return new Sample(motion, NpcHumanoidPresets.sampleTime(id, time, movement));
        }
        // With no motion, 20 is passed as the length to motionTime.
        return new Sample(motion, entity.motionTime(partial, motion == null ? 20 : motion.length));
    }

    static void applyRoot(PoseStack pose, float[] root, float scale) {
        if (root == null) return;
        float sx = scale / 16F, sy = scale / 16F, sz = scale / 16F;
        // Offsets in root[3..5] are in sixteenths of scale, with Y negated. For example, root[3]=8
        // at scale 1 moves 0.5. Rotations follow the translation in X, Y, Z order, using degrees
        // from root[0..2]; zero angles are skipped.
        pose.translate(root[3] * sx, -root[4] * sy, root[5] * sz);
        if (root[0] != 0) pose.rotate(Axis.XP.rotationDegrees(root[0]));
        if (root[1] != 0) pose.rotate(Axis.YP.rotationDegrees(root[1]));
        if (root[2] != 0) pose.rotate(Axis.ZP.rotationDegrees(root[2]));
    }
}
