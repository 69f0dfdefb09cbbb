/*
 * Captures a GeckoLib render state for an NPC during extraction and submits it later with scale,
 * facing and sleep rotation applied. `extract` checks the models capability and an NpcOptionalApi
 * ready check, then runs `apiExtract` through a guarded call whose fallback is null. A null result
 * means the GeckoLib path is not used for this NPC. `apiExtract` merges the accessory hooks and
 * the equipment bone renderer into one per-bone callback, with the accessories seeing each bone
 * first. `Snapshot.submit` wraps the model submission between the accessories' `begin` and `end`.
 */
package net.lorvifen.npc.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.function.Function;

import net.lorvifen.gameeditor.client.npcmodel.GeckoLibCompat;
import net.lorvifen.gameeditor.npcmodel.NpcModelSettings;
import net.lorvifen.npc.LorvifenNpcEntity;
import net.lorvifen.npc.compat.DrmCapabilities;
import net.lorvifen.npc.compat.NpcGeckoModel;
import net.lorvifen.npc.compat.NpcOptionalApi;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.Direction;

final class NpcGeckoVisual {
    record Snapshot(GeckoLibCompat.WorldRenderState model, float scale, Direction bed, float bodyRot,
                    NpcGeckoAccessories accessories) {
        void submit(PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera, float cameraYRot) {
            pose.pushPose();
            try {
                pose.scale(scale, scale, scale);
                // Turns the model by the body yaw minus the camera yaw.
                pose.rotate(Axis.YP.rotationDegrees(bodyRot - cameraYRot));
                // `bed` is set only for a sleeping NPC whose model has no sleep clip; such an NPC
                // is lifted 0.25, turned to face the bed, and laid on its side by 90° about Z.
                if (bed != null) {
                    pose.translate(0.0, 0.25, 0.0);
                    pose.rotate(Axis.YP.rotationDegrees(bed.toYRot()));
                    pose.rotate(Axis.ZP.rotationDegrees(90.0F));
                }
                accessories.begin(pose);
                model.submit(pose, collector, camera);
                accessories.end(pose, collector);
            } finally {
                pose.popPose();
            }
        }
    }

    static Snapshot extract(
            LorvifenNpcEntity npc, NpcRenderState state, float partialTick, NpcGeckoEquipment equipment,
            Function<NpcRenderState, NpcGeckoAccessories> accessories) {
        if (equipment == null || !DrmCapabilities.models() || !NpcOptionalApi.ready(
                "drm.gecko.render", "net.lorvifen.npc.client.NpcGeckoVisual",
                "net.lorvifen.npc.client.NpcGeckoEquipment")) {
            return null;
        }
        return NpcOptionalApi.call("drm.gecko.render",
                () -> apiExtract(npc, state, partialTick, equipment, accessories), null);
    }

    private static Snapshot apiExtract(
            LorvifenNpcEntity npc, NpcRenderState state, float partialTick, NpcGeckoEquipment equipment,
            Function<NpcRenderState, NpcGeckoAccessories> accessories) {
        // The capability is checked again inside the guarded call, so this method returns null on
        // its own.
        if (!DrmCapabilities.models()) {
            return null;
        }
        NpcModelSettings model = NpcGeckoModel.profile(npc);
        if (!model.usesGeckoLib() || !GeckoLibCompat.isAvailable()) {
            return null;
        }
        NpcGeckoAccessories currentAccessories = accessories.apply(state);
        GeckoLibCompat.BoneRenderer boneChildren = equipment.snapshot(
                state, model.model.contains("dnpc_default_steve_model"));
        GeckoLibCompat.BoneRenderer renderer = (bone, pose, collector, light, overlay) -> {
            currentAccessories.bone(bone, pose);
            boneChildren.submit(bone, pose, collector, light, overlay);
        };
        GeckoLibCompat.WorldRenderState geckoState = GeckoLibCompat.extractWorld(
                npc, model, state.texture, state.bodyRot, partialTick, state.lightCoords, renderer);
        // A null GeckoLib state yields no snapshot; otherwise the accessories captured here are
        // reused at submit time.
        return geckoState == null ? null : new Snapshot(geckoState, npc.getScale(),
                npc.isSleeping() && model.clip("sleep").isBlank() ? npc.getBedOrientation() : null,
                state.bodyRot, currentAccessories);
    }
}
