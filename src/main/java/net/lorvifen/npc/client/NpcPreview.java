/*
 * Draws an entity into GUI screens. It extracts the entity's render state, removes the name tag,
 * score text, shadow and outline, and forces a front-facing pose. `draw` anchors the model above a
 * baseline point at a given scale, can turn on the NPC hitbox, and shows a fixed-rotation NPC's
 * stored facing. `drawInBounds` fits the model into a rectangle under its own scissor and stratum.
 * For NPCs with a visual, both the NPC state and the nested visual state are adjusted, and
 * `height` and `width` use the visual's scaled box.
 */
package net.lorvifen.npc.client;

import net.lorvifen.npc.LorvifenNpcEntity;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.world.entity.LivingEntity;

import org.joml.Quaternionf;
import org.joml.Vector2f;
import org.joml.Vector3f;

/** Inventory-style entity preview rendering for UI screens. */
final class NpcPreview {
    static void draw(GuiGraphicsExtractor g, LivingEntity actor, int x, int y, int scale, float yaw, float pitch) {
        draw(g, actor, x, y, scale, yaw, pitch, false);
    }

    static void draw(GuiGraphicsExtractor g, LivingEntity actor, int x, int y, int scale, float yaw, float pitch, boolean hitbox) {
        // A partial tick of 1 extracts the entity at its end-of-tick state.
        EntityRenderState state = Minecraft.getInstance().getEntityRenderDispatcher().extractEntity(actor, 1f);
        state.nameTag = null;
        state.scoreText = null;
        state.shadowPieces.clear();
        state.outlineColor = 0;
        if (state instanceof LivingEntityRenderState living) {
            // A body rotation of 180 with zero head angles turns the model to face the viewer.
            living.bodyRot = 180f;
            living.yRot = 0;
            living.xRot = 0;
        }
        if (state instanceof NpcRenderState npc) {
            npc.previewHitbox = hitbox;
            if (npc.visual != null && npc.visual.state() instanceof LivingEntityRenderState living) {
                living.bodyRot = 180f;
                living.yRot = 0;
                living.xRot = 0;
            }
        }
        // This runs after the front-facing defaults, so a fixed-rotation NPC's stored angles
        // replace them, offset from the front view.
        if (actor instanceof LorvifenNpcEntity npc && npc.fixedRotation()) {
            // Show the NPC's fixed facing relative to the front view.
            if (state instanceof LivingEntityRenderState living) {
                living.bodyRot = 180f + npc.fixedBodyYaw();
                living.yRot = npc.fixedHeadYaw();
                living.xRot = npc.fixedHeadPitch();
            }
            if (state instanceof NpcRenderState rendered && rendered.visual != null
                    && rendered.visual.state() instanceof LivingEntityRenderState living) {
                living.bodyRot = 180f + npc.fixedBodyYaw();
                living.yRot = npc.fixedHeadYaw();
                living.xRot = npc.fixedHeadPitch();
            }
        }
        float height = height(state);
        // The top edge sits the scaled height plus 16 pixels above y. For example, height 1.8 at
        // scale 30 gives 54, so top = y − 70.
        int top = y - Math.max(1, Math.round(height * scale)) - 16;
        // The drawing area grows on every side by the model offset's length in pixels, rounded up.
        int padding = state instanceof NpcRenderState npc ? (int) Math.ceil(npc.modelOffset.length() * scale) : 0;
        // The model is rolled half a turn on Z, then pitched, then turned by yaw − 180 degrees.
        Quaternionf rotation = new Quaternionf().rotateZ((float) Math.PI).rotateX((float) Math.toRadians(pitch)).rotateY((float) Math.toRadians(yaw - 180));
        g.entity(state, scale, new Vector3f(0, height / 2, 0), rotation, new Quaternionf(), x - 200 - padding, top - padding, x + 200 + padding, y + 16 + padding);
    }

    /** Render an actual entity directly inside preallocated UI bounds and preserve their aspect ratio. */
    static void drawInBounds(GuiGraphicsExtractor g, LivingEntity actor, int x, int y, int w, int h, float yaw, float pitch) {
        // An empty or negative rectangle draws nothing.
        if (w <= 0 || h <= 0) {
            return;
        }
        // Map the bounds through the current pose to screen space for the scissor.
        Vector2f a = g.pose().transformPosition(x, y, new Vector2f());
        Vector2f b = g.pose().transformPosition(x + w, y + h, new Vector2f());
        // Taking the min and max of the corners keeps the rectangle ordered even if the pose
        // mirrors an axis.
        int left = Math.round(Math.min(a.x, b.x));
        int top = Math.round(Math.min(a.y, b.y));
        int right = Math.round(Math.max(a.x, b.x));
        int bottom = Math.round(Math.max(a.y, b.y));
        if (right <= left || bottom <= top) {
            return;
        }
        // poseScale is screen pixels per requested unit, limited by the smaller axis. A 100 × 150
        // box drawn at 200 × 300 gives 2.
        float poseScale = Math.min((float) (right - left) / w, (float) (bottom - top) / h);
        Minecraft minecraft = Minecraft.getInstance();
        // Unlike `draw`, this uses the live partial tick, so the preview moves smoothly between
        // ticks.
        EntityRenderState state = minecraft.getEntityRenderDispatcher().extractEntity(actor, minecraft.getDeltaTracker().getGameTimeDeltaPartialTick(false));
        state.nameTag = null;
        state.scoreText = null;
        state.shadowPieces.clear();
        state.outlineColor = 0;

        // Preview a front-facing standing pose.
        if (state instanceof LivingEntityRenderState living) {
            living.bodyRot = 180f;
            living.yRot = 0;
            living.xRot = 0;
        }
        if (state instanceof NpcRenderState npc && npc.visual != null
                && npc.visual.state() instanceof LivingEntityRenderState living) {
            living.bodyRot = 180f;
            living.yRot = 0;
            living.xRot = 0;
        }

        float height = height(state);
        // Scale is the least of 72 × poseScale, 80% of the height and 65% of the width over the
        // larger box side. For example, a 100 × 150 box, height 1.8, width 0.6 and poseScale 1
        // give min(72, 66.7, 36.1) = 36.1.
        float width = width(state);
        // Fit the model inside the bounds, capped by the pose's screen scale.
        float scale = Math.max(0.01f, Math.min(72f * poseScale, Math.min((bottom - top) * 0.8f / height, (right - left) * 0.65f / Math.max(width, height))));
        Quaternionf rotation = new Quaternionf().rotateZ((float) Math.PI).rotateX((float) Math.toRadians(pitch)).rotateY((float) Math.toRadians(yaw - 180));

        // Render on its own stratum in screen space, clipped to the bounds.
        g.nextStratum();
        g.pose().pushMatrix();
        // The bounds are already in screen space, so the pose is reset to identity for the draw.
        g.pose().identity();
        g.enableScissor(left, top, right, bottom);
        try {
            g.entity(state, scale, new Vector3f(0, height / 2, 0), rotation, new Quaternionf(), left, top, right, bottom);
        } finally {
            // The finally block restores the stratum, scissor and matrix even if rendering throws.
            g.nextStratum();
            g.disableScissor();
            g.pose().popMatrix();
        }
    }

    /** Rendered height, using the scaled visual when one is present. */
    private static float height(EntityRenderState state) {
        // The 0.1 floor keeps the scale divisions in `drawInBounds` from dividing by zero.
        return Math.max(0.1f, state instanceof NpcRenderState npc && npc.visual != null ? npc.visual.state().boundingBoxHeight * npc.visual.scale() : state.boundingBoxHeight);
    }

    private static float width(EntityRenderState state) {
        return Math.max(0.1f, state instanceof NpcRenderState npc && npc.visual != null ? npc.visual.state().boundingBoxWidth * npc.visual.scale() : state.boundingBoxWidth);
    }
}
