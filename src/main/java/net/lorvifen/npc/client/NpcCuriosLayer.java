/*
 * Draws Curios accessories on the NPC and keeps a preview NPC's curio contents in step with a live
 * NPC and an open inventory menu. A Curios layer needs a player-shaped model, so each Rig keeps
 * one and poses its parts from the NPC's own bones during a frame. begin stores the inverse of the
 * root pose. Each bone call turns the bone's pose into a transform relative to that root and
 * writes it onto the matching part. end submits the layer only if at least one bone was matched.
 * preview copies stacks from the live NPC first and then overwrites them from the menu, so the
 * menu's contents win.
 */
package net.lorvifen.npc.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.lorvifen.npc.LorvifenNpcEntity;
import net.lorvifen.npc.NpcInventoryMenu;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;

/**
 * Curios layer subclass bound to the NPC render state and pose model; the constructor only passes
 * its arguments to the Curios layer.
 */
final class NpcCuriosLayer extends top.theillusivec4.curios.client.CuriosLayer<NpcRenderState, NpcPoseModel> {
    NpcCuriosLayer(RenderLayerParent<NpcRenderState, NpcPoseModel> parent, EntityRendererProvider.Context context) {
        super(parent, context);
    }

    /**
     * Gives the renderer a factory that builds one Rig for each render state it is asked about.
     */
    static void attach(LorvifenNpcRenderer renderer, EntityRendererProvider.Context context) {
        renderer.geckoAccessories(state -> new Rig(state, context));
    }

    /**
     * Either source may be absent: a null live NPC skips the copy from it, and a null menu stops
     * after that copy.
     */
    static void preview(LorvifenNpcEntity preview, LorvifenNpcEntity live, NpcInventoryMenu menu) {
        CuriosApi.getCuriosInventory(preview).ifPresent(target -> {
            if (live != null) {
                // Only curio identifiers that also exist on the preview are copied; identifiers
                // found only on the live NPC are skipped.
                CuriosApi.getCuriosInventory(live).ifPresent(source -> source.getCurios().forEach((id, from) -> target.getStacksHandler(id).ifPresent(to -> {
                    // Both handlers may have different slot counts, so only the shared slots are
                    // copied; with 3 live slots and 2 preview slots, slot 2 is left alone.
                    for (int slot = 0; slot < Math.min(from.getStacks().getSlots(), to.getStacks().getSlots()); slot++) {
                        ItemStack stack = from.getStacks().getStackInSlot(slot);
                        if (!ItemStack.matches(stack, to.getStacks().getStackInSlot(slot))) {
                            // Stacks are written only when they differ, and each one is copied so
                            // the preview and the live NPC do not hold the same stack object.
                            to.getStacks().setStackInSlot(slot, stack.copy());
                        }
                    }
                    for (int slot = 0; slot < Math.min(from.getCosmeticStacks().getSlots(), to.getCosmeticStacks().getSlots()); slot++) {
                        ItemStack stack = from.getCosmeticStacks().getStackInSlot(slot);
                        if (!ItemStack.matches(stack, to.getCosmeticStacks().getStackInSlot(slot))) {
                            to.getCosmeticStacks().setStackInSlot(slot, stack.copy());
                        }
                    }
                    // Render toggles are copied the same way, one for each shared index.
                    for (int slot = 0; slot < Math.min(from.getRenders().size(), to.getRenders().size()); slot++) {
                        to.getRenders().set(slot, from.getRenders().get(slot));
                    }
                })));
            }
            if (menu == null) {
                return;
            }
            // Each menu curio name is read as an identifier, a space, then a 1-based slot number:
            // "ring 2" gives identifier "ring" and slot index 1; names with no space or a
            // non-numeric tail are skipped.
            for (int i = 0; i < menu.curioNames.length; i++) {
                String name = menu.curioNames[i];
                int split = name.lastIndexOf(' ');
                if (split < 0) {
                    continue;
                }
                int index;
                try {
                    index = Integer.parseInt(name.substring(split + 1)) - 1;
                } catch (NumberFormatException ignored) {
                    continue;
                }
                ICurioStacksHandler handler = target.getStacksHandler(name.substring(0, split)).orElse(null);
                // Unknown identifiers and slot numbers outside the preview handler's range are
                // skipped, so a name such as "ring 0" is ignored.
                if (handler == null || index < 0 || index >= handler.getStacks().getSlots()) {
                    continue;
                }
                // The menu slot read is offset 87 plus the name's position in curioNames.
                ItemStack stack = menu.slots.get(87 + i).getItem();
                if (!ItemStack.matches(stack, handler.getStacks().getStackInSlot(index))) {
                    handler.getStacks().setStackInSlot(index, stack.copy());
                }
            }
        });
    }

    /**
     * Acts as the parent of its own Curios layer, so the layer gets this Rig's posed model through
     * getModel.
     */
    static final class Rig implements NpcGeckoAccessories, RenderLayerParent<NpcRenderState, NpcPoseModel> {
        private final NpcRenderState state;
        private final NpcPoseModel model;
        private final top.theillusivec4.curios.client.CuriosLayer<NpcRenderState, NpcPoseModel> layer;
        /**
         * Inverse of the root pose, set in begin and used by every bone call in the same frame.
         */
        private final Matrix4f inverse = new Matrix4f();
        /**
         * Set once any bone matches a model part; end skips rendering while it is false.
         */
        private boolean captured;

        Rig(NpcRenderState state, EntityRendererProvider.Context context) {
            this.state = state;
            // The player model is baked once for each Rig, using the slim arm flag that the render
            // state holds at construction.
            model = new NpcPoseModel(context.bakeLayer(ModelLayers.PLAYER), state.slim);
            layer = new top.theillusivec4.curios.client.CuriosLayer<>(this, context);
        }

        @Override
        public void begin(PoseStack pose) {
            // Taking the inverse here lets each later bone pose be expressed relative to the root
            // pose instead of in world space.
            inverse.set(pose.last().pose()).invert();
            captured = false;
        }

        @Override
        public void bone(String name, PoseStack pose) {
            // Both snake_case and camelCase bone names are accepted, and "torso" and "body" both
            // pose the body; any other name is ignored.
            ModelPart part = switch (name) {
                case "head" -> model.head;
                case "torso", "body" -> model.body;
                case "left_arm", "leftArm" -> model.leftArm;
                case "right_arm", "rightArm" -> model.rightArm;
                case "left_leg", "leftLeg" -> model.leftLeg;
                case "right_leg", "rightLeg" -> model.rightLeg;
                default -> null;
            };
            if (part == null) {
                return;
            }
            // The relative transform is the root inverse times the bone pose, then X and Y are
            // mirrored by the scale of -1, -1, 1.
            Matrix4f matrix = new Matrix4f(inverse).mul(pose.last().pose()).scale(-1, -1, 1);
            // Only the name "torso" gets the offset; a bone named "body" is not moved.
            if (name.equals("torso")) {
                // Shift the torso anchor by 12/16 of a block.
                matrix.translate(0, -0.75F, 0);
            }
            // Translation, scale and rotation are taken apart from the combined matrix; the
            // rotation is normalized first so the scale does not distort the Euler angles.
            Vector3f translation = matrix.getTranslation(new Vector3f());
            Vector3f scale = matrix.getScale(new Vector3f());
            Vector3f rotation = matrix.getUnnormalizedRotation(new Quaternionf()).normalize().getEulerAnglesZYX(new Vector3f());
            // Matrix units are blocks and model part positions are in sixteenths, so a 0.75 block
            // offset becomes 12.
            part.setPos(translation.x * 16, translation.y * 16, translation.z * 16);
            part.setRotation(rotation.x, rotation.y, rotation.z);
            part.xScale = scale.x;
            part.yScale = scale.y;
            part.zScale = scale.z;
            captured = true;
        }

        @Override
        public void end(PoseStack pose, SubmitNodeCollector nodes) {
            if (captured) {
                // The layer is submitted with the light, yaw and pitch held in the render state,
                // after all bones have posed the model.
                layer.submit(pose, nodes, state.lightCoords, state, state.yRot, state.xRot);
            }
        }

        @Override
        public NpcPoseModel getModel() {
            return model;
        }
    }
}
