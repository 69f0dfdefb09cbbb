package net.lorvifen.npc.client;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.WeakHashMap;

import net.lorvifen.npc.LorvifenNpc;
import net.lorvifen.npc.LorvifenNpcEntity;
import net.lorvifen.npc.NpcInventoryMenu;
import net.lorvifen.npc.NpcNbt;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.resources.Identifier;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntitySpawnRequest;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

final class NpcModdedVisual {
    /**
     * Record equality compares all four fields, so a change in type, species, variant NBT text or
     * override texture makes extract rebuild the visual.
     */
    private record Key(String type, String species, String variant, String texture) {
    }

    /**
     * A null entity means creation failed or the type was unusable; rendering is then null, and
     * the entry stays cached so the same key is not retried every frame.
     */
    private record Visual(Key key, LivingEntity entity, Rendering rendering) {
        Visual(Key key, LivingEntity entity) {
            this(key, entity, entity == null ? null : new Rendering(key.type));
        }

        boolean available() {
            return this.rendering != null && !this.rendering.failed;
        }
    }

    private static final class Rendering {
        final String type;
        final PoseStack pose = new PoseStack();
        /**
         * Once set, this flag is never cleared; only a new key, through load, brings a fresh
         * Rendering.
         */
        volatile boolean failed;

        Rendering(String type) {
            this.type = type;
        }

        void fail(Throwable failure) {
            this.failed = true;
            LorvifenNpc.LOGGER.warn("Cannot render NPC entity visual {}: {}", this.type, failure.toString());
        }
    }

    record Snapshot(
        Rendering rendering,
        EntityRenderer<?, ?> renderer,
        EntityRenderState state,
        float scale,
        Identifier nativeTexture,
        Identifier overrideTexture
    ) {
    }

    /**
     * Entries drop out when an NPC is no longer strongly referenced; world records the level the
     * cached entities were created in.
     */
    private static final WeakHashMap<LorvifenNpcEntity, Visual> CACHE = new WeakHashMap<>();
    private static Level world;

    static float previewHeight(LorvifenNpcEntity npc) {
        Visual visual = CACHE.get(npc);
        return visual != null && visual.available() ? Math.max(0.1F, visual.entity.getBbHeight()) : 1.8F;
    }

    static float previewWidth(LorvifenNpcEntity npc) {
        Visual visual = CACHE.get(npc);
        return visual != null && visual.available() ? Math.max(0.1F, visual.entity.getBbWidth()) : 0.6F;
    }

    private static LivingEntity create(LorvifenNpcEntity npc, Key key, CompoundTag variant)
        throws ReflectiveOperationException {
        Identifier id = Identifier.tryParse(key.type);
        // Unparsable or unregistered ids give null, which load turns into an unavailable Visual
        // rather than an error.
        if (id == null || !BuiltInRegistries.ENTITY_TYPE.containsKey(id)) return null;
        EntityType<?> entityType = BuiltInRegistries.ENTITY_TYPE.getValue(id);
        Entity created = NpcPreviewEntity.assign(
            entityType.create(npc.level(), new EntitySpawnRequest(EntitySpawnReason.LOAD, true))
        );
        // Non-living results and nested NPC entities are rejected.
        if (!(created instanceof LivingEntity entity) || entity instanceof LorvifenNpcEntity) return null;
        if (!variant.isEmpty()) {
            // Overlay the variant on the entity's own defaults so missing keys keep their values
            CompoundTag defaults = new CompoundTag();
            // Saving the entity first keeps its default values; merge overwrites only the keys
            // present in the variant, for example a variant holding just Health keeps every other
            // saved key.
            NpcNbt.save(entity, defaults);
            entity.load(NpcNbt.input(defaults.merge(variant), entity.registryAccess()));
        }
        // For this type the entity is discarded when species() returns false.
        return key.type.equals("cobblemon:pokemon")
            && !NpcPokemonVisual.species(entity, key.species, variant.getCompoundOrEmpty("Pokemon"))
            ? null : entity;
    }

    private static Visual load(LorvifenNpcEntity npc, Key key) {
        // A parse or creation exception here is logged and the empty-variant attempt below runs; a
        // null result from create is not retried.
        if (!key.variant.isBlank()) try {
            return new Visual(key, create(npc, key, TagParser.parseCompoundFully(key.variant)));
        } catch (Exception | LinkageError error) {
            LorvifenNpc.LOGGER.warn("Cannot load NPC entity variant for {}. Using the default variant: {}",
                key.type, error.toString());
        }
        try {
            return new Visual(key, create(npc, key, new CompoundTag()));
        } catch (ReflectiveOperationException | RuntimeException | LinkageError error) {
            LorvifenNpc.LOGGER.warn("Cannot create NPC entity visual {}: {}", key.type, error.toString());
            return new Visual(key, null);
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    static Snapshot extract(LorvifenNpcEntity npc, float partial) {
        if (world != npc.level()) {
            CACHE.clear();
            world = npc.level();
        }
        String type = npc.visualEntity();
        // An empty type drops any stale visual for this NPC.
        if (type.isEmpty()) {
            CACHE.remove(npc);
            return null;
        }
        Key key = new Key(type, npc.visualSpecies(), npc.visualNbt(),
            npc.visualTextureOverride() ? npc.texture() : null);
        Visual visual = CACHE.get(npc);
        if (visual == null || !visual.key.equals(key)) {
            visual = load(npc, key);
            CACHE.put(npc, visual);
        }
        // Failed or unavailable visuals return null every frame without retrying.
        if (!visual.available()) return null;
        LivingEntity entity = visual.entity;
        try {
            // Mirror the NPC's position, rotation and equipment onto the visual entity
            entity.setPos(npc.position());
            // Both the current and previous positions and rotations are copied so the renderer
            // interpolates with partial exactly as it would for the NPC.
            entity.tickCount = npc.tickCount;
            entity.xo = npc.xo;
            entity.yo = npc.yo;
            entity.zo = npc.zo;
            entity.xOld = npc.xOld;
            entity.yOld = npc.yOld;
            entity.zOld = npc.zOld;
            entity.setYRot(npc.getYRot());
            entity.setXRot(npc.getXRot());
            entity.yRotO = npc.yRotO;
            entity.xRotO = npc.xRotO;
            entity.yBodyRot = npc.yBodyRot;
            entity.yBodyRotO = npc.yBodyRotO;
            entity.yHeadRot = npc.yHeadRot;
            entity.yHeadRotO = npc.yHeadRotO;
            entity.hurtTime = npc.hurtTime;
            for (EquipmentSlot slot : NpcInventoryMenu.EQUIPMENT) {
                entity.setItemSlot(slot, npc.getItemBySlot(slot));
            }

            EntityRenderer<Entity, EntityRenderState> renderer =
                (EntityRenderer<Entity, EntityRenderState>) Minecraft.getInstance()
                    .getEntityRenderDispatcher()
                    .getRenderer(entity);
            EntityRenderState state = renderer.createRenderState(entity, partial);
            state.nameTag = null;
            state.scoreText = null;
            state.shadowPieces.clear();
            Identifier nativeTexture = null;
            if (state instanceof LivingEntityRenderState living) {
                living.walkAnimationPos = npc.walkAnimation.position(partial);
                living.walkAnimationSpeed = npc.walkAnimation.speed(partial);
                // The native texture is looked up only when an override is keyed and the renderer
                // is a LivingEntityRenderer; the raw cast gets past the generic types.
                if (key.texture != null
                    && (Object) renderer instanceof LivingEntityRenderer textured) {
                    nativeTexture = textured.getTextureLocation(living);
                }
            }
            // Scale is the NPC scale times the asset scale, e.g. 2.0 × 0.5 gives 1.0; the override
            // texture is supplied only alongside a native texture, so the wrapper gets both or
            // neither.
            return new Snapshot(visual.rendering, renderer, state, npc.getScale() * npc.visualAssetScale(),
                nativeTexture, nativeTexture == null ? null : LorvifenNpcRenderer.texture(npc));
        } catch (RuntimeException | LinkageError error) {
            // Marking failure makes later extract and submit calls skip this visual.
            visual.rendering.fail(error);
            return null;
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    static boolean submit(
        Snapshot snapshot,
        PoseStack pose,
        SubmitNodeCollector nodes,
        CameraRenderState camera,
        int lightCoords
    ) {
        Rendering rendering = snapshot.rendering;
        // A failure recorded after extract built this Snapshot also stops drawing here.
        if (rendering.failed) return false;
        try {
            PoseStack modelPose = rendering.pose;
            // The Rendering's own stack is set to the caller's current pose before scaling, so the
            // caller's stack is left unscaled.
            modelPose.last().set(pose.last());
            modelPose.scale(snapshot.scale, snapshot.scale, snapshot.scale);
            // The state's light is combined with the passed lightCoords through
            // LightCoordsUtil.max before drawing.
            snapshot.state.lightCoords = LightCoordsUtil.max(snapshot.state.lightCoords, lightCoords);
            ((EntityRenderer<?, EntityRenderState>) snapshot.renderer).submit(
                snapshot.state,
                modelPose,
                NpcTextureOverrideCollector.wrap(nodes, snapshot.nativeTexture, snapshot.overrideTexture),
                camera
            );
            // The reused pose stack must be back at its base entry after the renderer is done
            if (!modelPose.isEmpty()) throw new IllegalStateException("Unbalanced entity visual pose stack");
            return true;
        } catch (RuntimeException | LinkageError error) {
            // Any error, including an unbalanced stack, disables this visual for later frames.
            rendering.fail(error);
            return false;
        }
    }
}
