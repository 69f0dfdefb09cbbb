/*
 * Draws a DNPC with an imported CustomNPCs look by building a CustomNPCs entity from the DNPC's
 * stored appearance string and handing that entity to its own renderer. render returns false when
 * there is no appearance or the customnpcs:customnpc type is not registered. Otherwise Native
 * keeps one mirror entity per DNPC in a weak cache and rebuilds it only when the appearance string
 * changes. Every frame it copies the DNPC's position, rotations, animation timers, part scales and
 * equipment onto the mirror before drawing. An appearance string that fails once is remembered and
 * skipped until the string changes.
 */
package net.lorvifen.npc.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Map;
import java.util.WeakHashMap;

import net.lorvifen.npc.LorvifenNpc;
import net.lorvifen.npc.LorvifenNpcEntity;
import net.lorvifen.npc.NpcInventoryMenu;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;

import noppes.npcs.entity.EntityCustomNpc;

/** Renders an imported CustomNPCs appearance through a cached CustomNPCs entity mirroring the DNPC. */
final class NpcLegacyVisual {
    /**
     * Returns false when nothing was drawn here. The registry check runs before Native is touched,
     * so the CustomNPCs classes that Native refers to are only reached when that entity type
     * exists.
     */
    static boolean render(LorvifenNpcEntity source, float bodyYaw, float partialTick, PoseStack pose,
            MultiBufferSource buffers, int light) {
        if (source.nativeAppearance().isBlank()) return false;
        if (!BuiltInRegistries.ENTITY_TYPE.containsKey(ResourceLocation.tryParse("customnpcs:customnpc"))) return false;
        return Native.render(source, bodyYaw, partialTick, pose, buffers, light);
    }

    private static final class Native {
        private record Visual(String data, EntityCustomNpc entity) {}
        /**
         * Both maps are weakly keyed on the DNPC, so an entry goes away once the DNPC itself is no
         * longer referenced. FAILED holds the appearance string whose build or draw threw; CACHE
         * holds the mirror built from the current string.
         */
        private static final Map<LorvifenNpcEntity, String> FAILED = new WeakHashMap<>();
        private static final WeakHashMap<LorvifenNpcEntity, Visual> CACHE = new WeakHashMap<>();

        static boolean render(LorvifenNpcEntity source, float bodyYaw, float partialTick, PoseStack pose,
                MultiBufferSource buffers, int light) {
            String data = source.nativeAppearance();
            // A string that already failed is not retried, and true is returned without drawing.
            // If the appearance changes, for example from A (failed) to B, the comparison no
            // longer matches and a fresh build is tried.
            if (data.equals(FAILED.get(source))) return true;
            Visual visual = CACHE.get(source);
            try {
                // Rebuild on first use, or when the stored string differs from the one the cached
                // mirror was loaded from.
                if (visual == null || !visual.data.equals(data)) {
                    EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.tryParse("customnpcs:customnpc"));
                    Entity e = type.create(source.level());
                    // A null or non-CustomNPCs result returns false without caching anything, so
                    // the next frame tries again.
                    if (!(e instanceof EntityCustomNpc npc)) return false;
                    // The string is SNBT. ModelData, the display fields and the three
                    // PositionOffset floats are all read from the same root compound, and a parse
                    // error lands in the catch and marks this string as failed.
                    CompoundTag tag = TagParser.parseTag(data);
                    npc.modelData.load(tag.getCompound("ModelData"));
                    npc.display.readToNBT(tag);
                    npc.ais.bodyOffsetX = tag.getFloat("PositionOffsetX");
                    npc.ais.bodyOffsetY = tag.getFloat("PositionOffsetY");
                    npc.ais.bodyOffsetZ = tag.getFloat("PositionOffsetZ");
                    npc.display.setShowName(1);
                    visual = new Visual(data, npc);
                    CACHE.put(source, visual);
                }
                EntityCustomNpc n = visual.entity;
                // Per-frame sync. Both the current and the previous (…O) rotation values are
                // copied, so interpolation with partialTick sees both ends of the step.
                n.setId(source.getId());
                n.setUUID(source.getUUID());
                n.setPos(source.position());
                n.tickCount = source.tickCount;
                n.setYRot(source.getYRot());
                n.yRotO = source.yRotO;
                n.setXRot(source.getXRot());
                n.xRotO = source.xRotO;
                n.yBodyRot = source.yBodyRot;
                n.yBodyRotO = source.yBodyRotO;
                n.yHeadRot = source.yHeadRot;
                n.yHeadRotO = source.yHeadRotO;
                n.walkAnimation.update(source.walkAnimation.speed(), 1.0F);
                n.attackAnim = source.attackAnim;
                n.oAttackAnim = source.oAttackAnim;
                n.swinging = source.swinging;
                n.swingTime = source.swingTime;
                n.hurtTime = source.hurtTime;
                n.deathTime = source.deathTime;
                n.display.setSize(5); // DNPC applies the actual scale to the pose below.
                n.display.setSkinTexture(LorvifenNpcRenderer.texture(source).toString());
                // The animation value is chosen by walk speed alone: one value above 0.02, the
                // other at or below it.
                n.currentAnimation = source.walkAnimation.speed() > 0.02F ? 15 : 16;
                String[] parts = {"head", "body", "left_arm", "right_arm", "left_leg", "right_leg"};
                // Index i is the part's position in parts, and partScale axes 0, 1 and 2 of that
                // part are passed in that order.
                for (int i = 0; i < parts.length; i++) {
                    n.display.setModelScale(i, (float) source.partScale(parts[i], 0), (float) source.partScale(parts[i], 1), (float) source.partScale(parts[i], 2));
                }
                for (var slot : NpcInventoryMenu.EQUIPMENT) n.setItemSlot(slot, source.getItemBySlot(slot));
                // The pose is pushed before the DNPC's scale is applied and popped in finally, so
                // a renderer that throws still leaves the caller's stack as it found it.
                pose.pushPose();
                try {
                    float scale = source.getScale();
                    pose.scale(scale, scale, scale);
                    Minecraft.getInstance().getEntityRenderDispatcher().getRenderer(n)
                            .render(n, bodyYaw, partialTick, pose, buffers, light);
                } finally {
                    pose.popPose();
                }
                return true;
            } catch (RuntimeException | LinkageError | CommandSyntaxException error) {
                FAILED.put(source, data);
                LorvifenNpc.LOGGER.warn("Cannot render imported native appearance: {}", error.toString());
                return true;
            }
        }
    }
}
