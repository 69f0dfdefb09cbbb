// Stand-in for the game editor mod (outside code, not part of this mod): only what the mod calls.
package net.lorvifen.gameeditor.client.npcmodel;

import com.mojang.blaze3d.vertex.PoseStack;

import net.lorvifen.gameeditor.npcmodel.NpcModelSettings;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.LivingEntity;

/** The editor's bridge to GeckoLib models. */
public final class GeckoLibCompat {
    /** Called for each bone as the model is drawn, so equipment can follow it. */
    public interface BoneRenderer {
        void submit(String bone, PoseStack pose, SubmitNodeCollector collector, int light, int overlay);
    }

    public interface WorldRenderState {
        void submit(PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera);
    }

    /** GeckoLib is there when its classes are. */
    public static boolean isAvailable() {
        try {
            Class.forName("software.bernie.geckolib.animatable.GeoEntity", false, GeckoLibCompat.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException | LinkageError missing) {
            return false;
        }
    }

    /** The stand-in loads no model geometry, so the state it extracts has no bones to draw. */
    public static WorldRenderState extractWorld(LivingEntity entity, NpcModelSettings model, Identifier texture,
            float bodyRot, float partialTick, int light, BoneRenderer bones) {
        return (pose, collector, camera) -> { };
    }
}
