/*
 * Draws a GeckoLib rig in place of an NPC's normal model when the NPC's model settings ask for
 * GeckoLib. render keeps one Visual proxy per NPC in a weak map. Each frame it copies the NPC's
 * position, rotations, hurt time and equipment onto that proxy and hands it to a single shared
 * Renderer. The shared Model reads the live NPC through the proxy's weak reference. It picks
 * clips, applies command signals, external poses or sampled motions to bones, and scales parts;
 * render undoes the scaling in its finally block because every proxy shares the same bones. Render
 * layers then attach held items, wearables, Curios bone captures and three armor passes to named
 * bones.
 */
package net.lorvifen.npc.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.lang.ref.WeakReference;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.lorvifen.gameeditor.client.npcmodel.NpcModelClientCache;
import net.lorvifen.gameeditor.client.npcmodel.NpcModelClientState;
import net.lorvifen.gameeditor.npcmodel.NpcAnimationBinding;
import net.lorvifen.gameeditor.npcmodel.NpcModelRenderReadiness;
import net.lorvifen.gameeditor.npcmodel.NpcModelSettings;
import net.lorvifen.npc.LorvifenNpcEntity;
import net.lorvifen.npc.NpcCuriosAccess;
import net.lorvifen.npc.NpcInventoryMenu;
import net.lorvifen.npc.NpcMotion;
import net.lorvifen.npc.compat.DrmModelIntegration;
import net.lorvifen.npc.core.NpcModelProfilePolicy;
import net.lorvifen.npc.core.NpcPartScales;
import net.lorvifen.npc.core.NpcWorkMotion;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.Animation;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.animation.PlayState;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.loading.object.BakedAnimations;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;
import software.bernie.geckolib.renderer.layer.ItemArmorGeoLayer;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * All state here is static and shared by every NPC drawn through render.
 */
final class NpcGeckoEquipmentRenderer {
    /**
     * Keyed weakly by NPC, so an entry goes away once its NPC is unreachable. Visual points back
     * through a WeakReference so the value never keeps its own key alive. The map is cleared when
     * the level changes.
     */
    private static final WeakHashMap<LorvifenNpcEntity, Visual> ACTORS = new WeakHashMap<>();
    /**
     * One renderer, and so one Model, serves all NPCs. It is built lazily on the first GeckoLib
     * draw and dropped on a level change.
     */
    private static Renderer renderer;
    /**
     * The level the cached proxies belong to, compared by identity to detect a switch.
     */
    private static Level world;

    /**
     * Returns false only when the NPC has no settings or its settings don't use GeckoLib. Every
     * other path returns true, even when nothing is drawn because neither the current nor the last
     * profile is ready.
     */
    static boolean render(LorvifenNpcEntity source, ResourceLocation texture, float entityYaw, float partialTick,
            PoseStack stack, MultiBufferSource renderTypes, int packedLight) {
        // Proxies are ArmorStands constructed in the old level, so a level switch discards them
        // together with the renderer.
        if (world != source.level()) {
            ACTORS.clear();
            renderer = null;
            world = source.level();
        }
        NpcModelSettings profile = DrmModelIntegration.modelSettings(source);
        if (profile == null || !profile.usesGeckoLib()) {
            ACTORS.remove(source);
            return false;
        }
        Visual previous = ACTORS.get(source);
        boolean renderReady = ready(profile);
        if (!renderReady) {
            // While a new profile is not yet ready, keep drawing with the last profile that was
            // ready on this proxy.
            if (previous != null && ready(previous.profile)) {
                profile = previous.profile;
            } else {
                // Do not draw vanilla as a half-ready model.
                return true;
            }
        }
        Minecraft client = Minecraft.getInstance();
        if (renderer == null) {
            EntityRenderDispatcher entityRenderer = client.getEntityRenderDispatcher();
            // Built from the client's current dispatcher, item, block, hand-item, resource and
            // model sources and font.
            renderer = new Renderer(new EntityRendererProvider.Context(
                    entityRenderer, client.getItemRenderer(), client.getBlockRenderer(),
                    entityRenderer.getItemInHandRenderer(), client.getResourceManager(),
                    client.getEntityModels(), client.font));
        }
        // Created once per NPC. Everything the controller and layers read is copied onto it below,
        // so it mirrors the NPC as of this call.
        Visual visual = ACTORS.computeIfAbsent(source, Visual::new);
        visual.profile = profile;
        visual.texture = texture;
        visual.setPos(source.position());
        visual.tickCount = source.tickCount;
        visual.yBodyRot = source.yBodyRot;
        visual.yBodyRotO = source.yBodyRotO;
        visual.yHeadRot = source.yHeadRot;
        visual.yHeadRotO = source.yHeadRotO;
        visual.setYRot(source.getYRot());
        visual.setXRot(source.getXRot());
        visual.hurtTime = source.hurtTime;
        // Only the slots in NpcInventoryMenu.EQUIPMENT are mirrored; the Hands, Wearables and
        // Armor layers read items from the proxy, not the NPC.
        for (EquipmentSlot slot : NpcInventoryMenu.EQUIPMENT)
            visual.setItemSlot(slot, source.getItemBySlot(slot));

        stack.pushPose();
        try {
            // For example, an entity scale of 1.0 with an assetScale of 0.9375 gives 0.9375 on all
            // three axes.
            float rigScale = (float) (source.getScale() * profile.assetScale);
            stack.scale(rigScale, rigScale, rigScale);
            // Curios bone transforms are captured by the CuriosBones layer
            // during render() and drawn afterwards.
            if (NpcCuriosAccess.rendering()) {
                if (visual.curiosRig == null) visual.curiosRig = new NpcCuriosLayer.Rig();
                // begin runs before renderer.render so CuriosBones captures bone poses against
                // this stack; the rig draws after the main pass.
                visual.curiosRig.begin(stack);
            }
            // The Model's controller and setCustomAnimations run inside this call, reading both
            // the proxy's copied state and the live NPC.
            renderer.render(visual, entityYaw, partialTick, stack, renderTypes, packedLight);
            if (visual.curiosRig != null) {
                visual.curiosRig.render(source, stack, renderTypes, packedLight, partialTick);
            }
        } finally {
            // Part scales are written to shared bones per frame; restore them after drawing.
            ((Model) renderer.getGeoModel()).restorePartScales();
            stack.popPose();
        }
        return true;
    }

    private static boolean ready(NpcModelSettings profile) {
        // Only READY counts; any other readiness value is treated as not drawable.
        return NpcModelClientCache.renderReadiness(profile) == NpcModelRenderReadiness.READY;
    }

    /**
     * Ratio of clip length to NpcWorkMotion.duration(cycleTicks), so the clip plays once per
     * swing. A clip of length 20 against a duration of 10 gives 2. Returns 1 when the animation
     * file or clip isn't loaded, or the length is non-finite or not positive.
     */
    static double workSpeed(NpcModelSettings profile, String clipName, double cycleTicks) {
        // Same default animation location as Model.getAnimationResource, so the lookup matches the
        // file the model plays.
        ResourceLocation id = NpcModelClientCache.animationResource(profile.animation,
                ResourceLocation.tryParse("lorvifen_npc:animations/dnpc_default_steve_model.animation.json"));
        BakedAnimations animations = GeckoLibCache.getBakedAnimations().get(id);
        Animation clip = animations == null ? null : animations.getAnimation(clipName);
        return clip == null || !Double.isFinite(clip.length()) || clip.length() <= 0 ? 1 :
            clip.length() / NpcWorkMotion.duration(cycleTicks);
    }

    static final class Visual extends ArmorStand implements GeoEntity {
        final WeakReference<LorvifenNpcEntity> sourceRef;
        final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
        NpcModelSettings profile;
        ResourceLocation texture;
        /**
         * Key of the clip last started. A change triggers a reset; an unchanged key lets the clip
         * keep running across frames.
         */
        String signature = "";
        RawAnimation clip;
        // Created lazily while Curios rendering is active.
        NpcCuriosLayer.Rig curiosRig;

        Visual(LorvifenNpcEntity source) {
            super(source.level(), 0, 0, 0);
            sourceRef = new WeakReference<>(source);
            // Initial profile only; render overwrites it before every draw.
            profile = DrmModelIntegration.modelSettings(source);
        }

        @Override public AnimatableInstanceCache getAnimatableInstanceCache() { return cache; }

        @Override
        public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
            // One controller with a transition length of 3. Each call either follows an external
            // command signal or maps the NPC's state to a clip through the profile.
            controllers.add(new AnimationController<>(this, "dnpc", 3, state -> {
                LorvifenNpcEntity npc = sourceRef.get();
                // The NPC has been collected, so the orphaned proxy stops animating.
                if (npc == null) return PlayState.STOP;
                var externalSignal = NpcModelClientState.animation(npc.getId(), npc.tickCount);
                // A geckolib command signal wins unless the NPC sleeps; while sleeping, the sleep
                // mapping below applies.
                if (!npc.isSleeping() && externalSignal != null && externalSignal.provider().equals("geckolib")) {
                    // Including the sequence means a new command restarts the clip even when it
                    // names the same clip as the previous one.
                    String identity = profile.model + "|" + profile.animation + "|command|" +
                            externalSignal.sequence();
                    if (!signature.equals(identity)) {
                        signature = identity;
                        // Playback "loop" loops, "hold_last" plays once and holds, and any other
                        // value plays once.
                        clip = externalSignal.playback().equals("loop") ? RawAnimation.begin().thenLoop(externalSignal.clip()) :
                                externalSignal.playback().equals("hold_last") ? RawAnimation.begin().thenPlayAndHold(externalSignal.clip()) :
                                RawAnimation.begin().thenPlay(externalSignal.clip());
                        state.getController().forceAnimationReset();
                    }
                    state.getController().setAnimationSpeed(externalSignal.speed());
                    state.setAnimation(clip);
                    return PlayState.CONTINUE;
                }
                // Resets any speed a previous command set.
                state.getController().setAnimationSpeed(1);
                String requested = npc.isSleeping() ? "sleep" : npc.motionState();
                // An idle NPC with a non-blank activity animates by that activity. For example,
                // idle with activity "lumber" becomes "lumber", which then maps to "work".
                if (requested.equals("idle") && !npc.activity().isBlank()) requested = npc.activity();
                // Movement and gathering states share the walk and work clips.
                String clipState = switch (requested) {
                    case "wander", "follow", "patrol" -> "walk";
                    case "mine", "lumber", "farm", "haul", "gather" -> "work";
                    default -> requested;
                };
                NpcAnimationBinding behavior = profile.resolvedBehavior(clipState);
                // Empty mappings produce no animation.
                String animationName = behavior == null ? "" : behavior.clip;
                // With nothing to play, this controller is stopped.
                if (animationName.isBlank()) return PlayState.STOP;
                // The movement speed attribute is passed divided by 0.05, so 0.1 becomes 2.
                double speed = NpcModelProfilePolicy.animationSpeed(behavior.speedMultiplier,
                        behavior.followsCustomNpcMovement(),
                        npc.getAttributeValue(Attributes.MOVEMENT_SPEED) / 0.05,
                        behavior.referenceWalkingSpeed);
                if (clipState.equals("work")) {
                    // Work clip playback follows the NPC's swing duration.
                    speed *= workSpeed(profile, animationName, npc.workSwingTicks());
                }
                state.getController().setAnimationSpeed(speed);
                // Including motionStart restarts the clip each time a new motion begins, even when
                // the state and clip are unchanged.
                String newSignature = profile.model + "|" + profile.animation + "|" + requested + "|" +
                        animationName + "|" + behavior.playback + "|" + npc.motionStart();
                if (!signature.equals(newSignature)) {
                    signature = newSignature;
                    // holdsLastFrame is checked before isLoop, so a binding reporting both holds
                    // its last frame.
                    clip = behavior.holdsLastFrame()
                            ? RawAnimation.begin().thenPlayAndHold(animationName)
                            : behavior.isLoop()
                            ? RawAnimation.begin().thenLoop(animationName)
                            : RawAnimation.begin().thenPlay(animationName);
                    state.getController().forceAnimationReset();
                }
                state.setAnimation(clip);
                return PlayState.CONTINUE;
            }));
        }
    }

    /**
     * Shared by every proxy. Bones from getAnimationProcessor belong to the loaded model, not to
     * one NPC, so poses and scales written here only hold for the current draw.
     */
    static final class Model extends GeoModel<Visual> {
        /**
         * Lazily built player model used as a scratch pose target for NpcExternalPose,
         * NpcMusicClient and NpcCookingClient; it is never drawn.
         */
        private PlayerModel<LorvifenNpcEntity> dwModel;
        // Original [x,y,z] scales of every posed GeckoLib part.  The Geo
        // model is shared by all actors using it, while NPC scale is
        // per entity and per frame, so bones must be restored after render.
        private final Map<GeoBone, float[]> scaleBases = new IdentityHashMap<>();

        /**
         * Writes each recorded base scale back, then empties the map; with an empty map it does
         * nothing.
         */
        void restorePartScales() {
            scaleBases.forEach((bone, base) -> {
                bone.setScaleX(base[0]);
                bone.setScaleY(base[1]);
                bone.setScaleZ(base[2]);
            });
            scaleBases.clear();
        }

        private void applyPartScales(LorvifenNpcEntity npc) {
            // Multiplies the posed bones' scales by the NPC's per-part scales.
            for (String part : NpcPartScales.PARTS) {
                GeoBone bone = getAnimationProcessor().getBone(part.equals("body") ? "torso" : part);
                if (bone == null) continue;
                float x = bone.getScaleX();
                float y = bone.getScaleY();
                float z = bone.getScaleZ();
                // The base is recorded before multiplying so restorePartScales can undo it. A bone
                // at 1.0 with a Y part scale of 1.2 becomes 1.2, then returns to 1.0.
                scaleBases.put(bone, new float[]{x, y, z});
                bone.setScaleX(x * (float) npc.partScale(part, 0));
                bone.setScaleY(y * (float) npc.partScale(part, 1));
                bone.setScaleZ(z * (float) npc.partScale(part, 2));
            }
        }

        /**
         * Runs after GeckoLib applies the controller's clip, so every bone written here overrides
         * the clip pose for this frame.
         */
        @Override public void setCustomAnimations(Visual actor, long instanceId,
                AnimationState<Visual> animation) {
            super.setCustomAnimations(actor, instanceId, animation);
            LorvifenNpcEntity npc = actor.sourceRef.get();
            if (npc == null) return;
            try {
                if (npc.isSleeping()) {
                    GeoBone body = getAnimationProcessor().getBone("body");
                    if (body != null) {
                        // Reset the root bone's pose while sleeping.
                        body.setRotX(0);
                        body.setRotY(0);
                        body.setRotZ(0);
                        body.setPosX(0);
                        body.setPosY(0);
                        body.setPosZ(0);
                        body.setScaleX(1);
                        body.setScaleY(1);
                        body.setScaleZ(1);
                    }
                }
                // Detached player model that only receives external poses.
                if (dwModel == null) dwModel = new PlayerModel<>(NpcHumanoidGeometry.player(false), false);
                // Every part is reset each frame so the previous NPC's or frame's pose doesn't
                // leak into NpcExternalPose.apply.
                for (ModelPart part : java.util.List.of(dwModel.head, dwModel.body, dwModel.rightArm,
                        dwModel.leftArm, dwModel.rightLeg, dwModel.leftLeg)) part.resetPose();
                // True means an external pose was written into dwModel, and it is copied onto the
                // bones below.
                boolean modInstalled = NpcExternalPose.apply(npc, dwModel, npc.walkAnimation.position(),
                        npc.walkAnimation.speed(), npc.tickCount + animation.getPartialTick());
                var modSignal = NpcModelClientState.animation(npc.getId(), npc.tickCount);
                // Sleep ignores command signals here, as the controller does.
                if (npc.isSleeping()) modSignal = null;
                String requested = npc.isSleeping() ? "sleep" : npc.motionState();
                String motionId = npc.motionBinding(requested);
                // The NPC's own binding comes first, then the global binding for the same state.
                if (motionId == null) motionId = NpcGlobalClient.settings.bindings.get(requested);
                NpcMotion motion = NpcGlobalClient.settings.motions.get(motionId);
                // True when the NPC is interacting and its profile maps "interact" to a clip other
                // than "", "interact" or "waves". In that case the early return below leaves the
                // clip's pose in place.
                boolean waving = npc.motionState().equals("interact") &&
                        actor.profile.behaviors.containsKey("interact") &&
                        !java.util.List.of("", "interact", "waves").contains(
                                actor.profile.clip("interact"));
                // Without an external pose, the clip's pose is kept when no motion is bound, a
                // command signal is active, or waving is true. Look and stride still apply unless
                // a command signal is active.
                if (!modInstalled && (motion == null || modSignal != null || waving)) {
                    if (modSignal == null) aimAndStride(npc, animation.getPartialTick());
                    return;
                }
                // motion is null only when an external pose is installed, and then the time is not
                // used; 20 is the fallback length.
                float time = npc.motionTime(animation.getPartialTick(), motion == null ? 20 : motion.length);
                for (String bodyPart : NpcMotion.BODY_PARTS) {
                    GeoBone bone = getAnimationProcessor().getBone(bodyPart.equals("body") ? "torso" : bodyPart);
                    if (bone == null) continue;
                    if (modInstalled) {
                        ModelPart part = switch (bodyPart) {
                            case "head" -> dwModel.head;
                            case "body" -> dwModel.body;
                            case "right_arm" -> dwModel.rightArm;
                            case "left_arm" -> dwModel.leftArm;
                            case "right_leg" -> dwModel.rightLeg;
                            default -> dwModel.leftLeg;
                        };
                        // Geo bones mirror the X and Y axes of ModelPart.
                        bone.setRotX(-part.xRot);
                        bone.setRotY(-part.yRot);
                        bone.setRotZ(part.zRot);
                        PartPose initial = part.getInitialPose();
                        // Positions are offsets from the part's initial pose, with X and Y negated
                        // like the rotations. A part moved from y 2 to y 3 sets the bone's Y to
                        // -1.
                        bone.setPosX(-(part.x - initial.x));
                        bone.setPosY(-(part.y - initial.y));
                        bone.setPosZ(part.z - initial.z);
                        continue;
                    }
                    // Sample layout: rotations in degrees at indices 0 to 2, offsets at 3 to 5. A
                    // null sample leaves that bone's clip pose.
                    float[] value = motion.sample(bodyPart, time);
                    if (value == null) continue;
                    // For example, value[0] = 90 sets rotX to about -1.5708.
                    bone.setRotX(-(float) Math.toRadians(value[0]));
                    bone.setRotY(-(float) Math.toRadians(value[1]));
                    bone.setRotZ((float) Math.toRadians(value[2]));
                    bone.setPosX(-value[3]);
                    bone.setPosY(-value[4]);
                    bone.setPosZ(value[5]);
                }
                // The same look-and-stride step as the early return, skipped when an external pose
                // or a command signal drives the bones.
                if (!modInstalled && modSignal == null) aimAndStride(npc, animation.getPartialTick());
            } finally {
                // Runs on every exit path; music and cooking poses override
                // the head and arm rotations.
                if (dwModel != null && (NpcMusicClient.apply(npc, dwModel,
                        animation.getPartialTick()) || NpcCookingClient.apply(npc, dwModel,
                        animation.getPartialTick()))) {
                    // Because of the short-circuit above, NpcCookingClient.apply is only called
                    // when music did not apply. Only head and arm rotations are copied; positions
                    // stay as posed earlier.
                    for (String bodyPart : java.util.List.of("head", "left_arm", "right_arm")) {
                        GeoBone bone = getAnimationProcessor().getBone(bodyPart);
                        if (bone == null) continue;
                        ModelPart part = bodyPart.equals("head") ? dwModel.head :
                                bodyPart.equals("left_arm") ? dwModel.leftArm : dwModel.rightArm;
                        bone.setRotX(-part.xRot);
                        bone.setRotY(-part.yRot);
                        bone.setRotZ(part.zRot);
                    }
                }
                // Always last, after all poses are set.
                applyPartScales(npc);
            }
        }

        /**
         * Called only when no external pose drove the bones and no command signal is active.
         */
        private void aimAndStride(LorvifenNpcEntity npc, float partial) {
            // While working, the head follows the look direction; Geo bones
            // use negated pitch and yaw.
            GeoBone head = getAnimationProcessor().getBone("head");
            if (npc.activity().equals("work") && head != null) {
                // Pitch comes from the NPC's X rotation, and yaw from the head's offset to the
                // body wrapped to -180..180. Head 350 and body 10 give -20 degrees, so rotY is
                // about 0.349.
                head.setRotX(-(float) Math.toRadians(npc.getXRot()));
                head.setRotY(-(float) Math.toRadians(Mth.wrapDegrees(npc.yHeadRot - npc.yBodyRot)));
            }
            // Vanilla-style leg swing when no motion is bound to the current state.
            float speed = npc.walkAnimation.speed(partial);
            float position = npc.walkAnimation.position(partial);
            // Stride applies only when the current state has no NPC-specific motion binding, walk
            // speed exceeds 0.025, and the NPC neither sleeps nor rides.
            if (npc.motionBinding(npc.motionState()) == null && speed > 0.025F &&
                    !npc.isSleeping() && !npc.isPassenger()) {
                for (String part : java.util.List.of("right_leg", "left_leg")) {
                    GeoBone leg = getAnimationProcessor().getBone(part);
                    if (leg != null) {
                        // The left leg is offset by pi so the legs swing in opposition. Position 0
                        // and speed 0.5 give -0.7 for the right leg and 0.7 for the left.
                        leg.setRotX(-(float) Math.cos(position * 0.6662F +
                                (part.equals("left_leg") ? Math.PI : 0)) * 1.4F * speed);
                    }
                }
            }
        }

        @Override public ResourceLocation getModelResource(Visual actor) {
            // The second argument is the default geometry location handed to the cache alongside
            // the profile's model.
            return NpcModelClientCache.modelResource(actor.profile.model,
                    ResourceLocation.tryParse("lorvifen_npc:geo/dnpc_default_steve_model.geo.json"));
        }
        @Override public ResourceLocation getAnimationResource(Visual actor) {
            return NpcModelClientCache.animationResource(actor.profile.animation,
                    ResourceLocation.tryParse("lorvifen_npc:animations/dnpc_default_steve_model.animation.json"));
        }
        /**
         * The texture passed to render for the current frame.
         */
        @Override public ResourceLocation getTextureResource(Visual actor) { return actor.texture; }
    }

    static final class Renderer extends GeoEntityRenderer<Visual> {
        Renderer(EntityRendererProvider.Context context) {
            super(context, new Model());
            addRenderLayer(new Hands(this));
            // Ordinary wearables attached to head, torso and leg bones.
            addRenderLayer(new Wearables(this));
            // Captures bone transforms for Curios rendering.
            addRenderLayer(new CuriosBones(this));
            // Three armor passes, because each pass maps a bone to at most one slot: pass 0 covers
            // head, chest and legs, pass 1 feet on the leg bones, and pass 2 legs on the torso
            // bone.
            addRenderLayer(new Armor(this, 0));
            addRenderLayer(new Armor(this, 1));
            addRenderLayer(new Armor(this, 2));
        }

        /**
         * Name tags are never drawn by this renderer.
         */
        @Override public boolean shouldShowName(Visual actor) { return false; }
        @Override protected void applyRotations(Visual actor, PoseStack stack, float ageInTicks,
                float rotationYaw, float partialTick) {
            LorvifenNpcEntity npc = actor.sourceRef.get();
            if (npc != null && npc.isSleeping()) {
                Direction face = npc.getBedOrientation();
                if (face != null && face.getAxis().isHorizontal()) {
                    // Lay the body flat along the bed, shifted 1.5 blocks
                    // against the bed orientation.
                    double diagonalXSlot = 1.5D;
                    // For example, a bed facing south (stepZ 1) shifts the body 1.5 blocks toward
                    // negative Z before the 90-degree tip about X.
                    stack.translate(-face.getStepX() * diagonalXSlot, 0,
                            -face.getStepZ() * diagonalXSlot);
                    stack.mulPose(Axis.YP.rotationDegrees(-face.toYRot()));
                    stack.mulPose(Axis.XP.rotationDegrees(90));
                    return;
                }
            }
            // Standing pose uses yaw only; rotationYaw 90 gives a 90-degree turn about Y.
            stack.mulPose(Axis.YP.rotationDegrees(180 - rotationYaw));
        }
    }

    static final class Hands extends GeoRenderLayer<Visual> {
        Hands(Renderer renderer) { super(renderer); }

        @Override
        public void renderForBone(PoseStack stack, Visual actor, GeoBone bone, RenderType renderType,
                MultiBufferSource bufferSource, VertexConsumer buffer, float partialTick,
                int packedLight, int packedOverlay) {
            // Only arm bones carry items: left_arm shows the off hand and right_arm the main hand.
            boolean offHand = bone.getName().equals("left_arm");
            if (!offHand && !bone.getName().equals("right_arm")) return;
            ItemStack held = offHand ? actor.getOffhandItem() : actor.getMainHandItem();
            if (held.isEmpty()) return;
            stack.pushPose();
            try {
                // Pivots are in model pixels, so dividing by 16 converts them to block units.
                stack.translate(bone.getPivotX() / 16, bone.getPivotY() / 16, bone.getPivotZ() / 16);
                // Geo bone space mirrors X and Y.
                stack.scale(-1, -1, 1);
                // Turn the bone space into held-item space at the hand.
                stack.mulPose(com.mojang.math.Axis.XP.rotationDegrees(-90));
                stack.mulPose(com.mojang.math.Axis.YP.rotationDegrees(180));
                // Shifts one pixel along X (positive for the main hand, negative for the off
                // hand), then 0.125 and -0.625.
                stack.translate((offHand ? -1 : 1) / 16.0, 0.125, -0.625);
                LorvifenNpcEntity npc = actor.sourceRef.get();
                if (npc != null) NpcItemPose.apply(npc, offHand ? HumanoidArm.LEFT :
                        HumanoidArm.RIGHT, stack, partialTick);
                // begin reports whether it opened a scope. end runs in finally only in that case,
                // so an exception in renderItem still closes the scope.
                boolean externalScope = NpcExternalHandRender.begin(npc, held);
                try {
                    Minecraft.getInstance().getEntityRenderDispatcher().getItemInHandRenderer().renderItem(
                        actor, held, offHand ? ItemDisplayContext.THIRD_PERSON_LEFT_HAND :
                        ItemDisplayContext.THIRD_PERSON_RIGHT_HAND, offHand, stack, bufferSource,
                        packedLight);
                } finally {
                    if (externalScope) NpcExternalHandRender.end();
                }
            } finally {
                stack.popPose();
            }
        }
    }

    static final class CuriosBones extends GeoRenderLayer<Visual> {
        CuriosBones(Renderer renderer) { super(renderer); }

        @Override
        public void renderForBone(PoseStack stack, Visual actor, GeoBone bone, RenderType renderType,
                MultiBufferSource bufferSource, VertexConsumer buffer, float partialTick,
                int light, int overlay) {
            // Nothing is captured unless render started a rig for this frame.
            if (actor.curiosRig == null) return;
            stack.pushPose();
            try {
                stack.translate(bone.getPivotX() / 16, bone.getPivotY() / 16, bone.getPivotZ() / 16);
                // Same bone space as the Wearables layer.
                stack.scale(-1, -1, 1);
                // Torso captures are lowered by 0.75, matching Wearables, so both use the same
                // attachment point.
                if (bone.getName().equals("torso")) stack.translate(0, -0.75, 0);
                actor.curiosRig.capture(bone.getName(), stack);
            } finally { stack.popPose(); }
        }
    }

    static final class Wearables extends GeoRenderLayer<Visual> {
        Wearables(Renderer renderer) { super(renderer); }

        @Override
        public void renderForBone(PoseStack stack, Visual actor, GeoBone bone, RenderType renderType,
                MultiBufferSource bufferSource, VertexConsumer buffer, float partialTick,
                int packedLight, int packedOverlay) {
            // Only head, torso and right_leg carry wearables. right_leg takes both the leg and
            // foot slots, so each is drawn once rather than once per leg.
            EquipmentSlot[] slots = switch (bone.getName()) {
                case "head" -> new EquipmentSlot[]{EquipmentSlot.HEAD};
                case "torso" -> new EquipmentSlot[]{EquipmentSlot.CHEST};
                case "right_leg" -> new EquipmentSlot[]{EquipmentSlot.LEGS, EquipmentSlot.FEET};
                default -> new EquipmentSlot[0];
            };
            for (EquipmentSlot slot : slots) {
                ItemStack wearable = actor.getItemBySlot(slot);
                // Items that aren't ordinary wearables are left to the Armor layers.
                if (!NpcWearableLayer.ordinary(wearable, slot)) continue;
                stack.pushPose();
                try {
                    stack.translate(bone.getPivotX() / 16, bone.getPivotY() / 16, bone.getPivotZ() / 16);
                    stack.scale(-1, -1, 1);
                    if (bone.getName().equals("torso")) stack.translate(0, -0.75, 0);
                    NpcWearableLayer.renderAttachment(actor, wearable, slot, stack, bufferSource,
                            packedLight);
                } finally { stack.popPose(); }
            }
        }
    }

    static final class Armor extends ItemArmorGeoLayer<Visual> {
        /**
         * Which armor pass this instance is, from 0 to 2; slot uses it to choose bones.
         */
        final int layer;
        Armor(Renderer renderer, int layer) { super(renderer); this.layer = layer; }
        private final HumanoidModel<?> inner = new HumanoidModel(NpcHumanoidGeometry.armor(0.5F));
        private final HumanoidModel<?> outer = new HumanoidModel(NpcHumanoidGeometry.armor(1.0F));

        @Override protected HumanoidModel<?> getModelForItem(GeoBone bone, EquipmentSlot slot,
                ItemStack stack, Visual actor) {
            HumanoidModel<?> base = super.getModelForItem(bone, slot, stack, actor);
            // Swaps GeckoLib's default inner and outer armor models for ones built from
            // NpcHumanoidGeometry.armor at 0.5 and 1.0; any other model passes through unchanged.
            return base == INNER_ARMOR_MODEL ? inner :
                    base == OUTER_ARMOR_MODEL ? outer : base;
        }
        /**
         * Returns null for bones this pass doesn't handle, so no armor is drawn there.
         */
        private EquipmentSlot slot(GeoBone bone) {
            String name = bone.getName();
            if (layer == 2) return name.equals("torso") ? EquipmentSlot.LEGS : null;
            if (layer == 1) return name.equals("left_leg") || name.equals("right_leg") ? EquipmentSlot.FEET : null;
            return switch (name) {
                case "head" -> EquipmentSlot.HEAD;
                case "torso", "left_arm", "right_arm" -> EquipmentSlot.CHEST;
                case "left_leg", "right_leg" -> EquipmentSlot.LEGS;
                default -> null;
            };
        }
        @Override protected ItemStack getArmorItemForBone(GeoBone bone, Visual actor) {
            // Null when this pass has no slot for the bone or the slot's item is an ordinary
            // wearable.
            EquipmentSlot s = slot(bone);
            // Ordinary wearables are drawn by the Wearables layer instead.
            return s != null && !NpcWearableLayer.ordinary(actor.getItemBySlot(s), s) ?
                    actor.getItemBySlot(s) : null;
        }
        @Override protected EquipmentSlot getEquipmentSlotForBone(GeoBone bone, ItemStack stack,
                Visual actor) { return slot(bone); }
        @Override protected ModelPart getModelPartForBone(GeoBone bone, EquipmentSlot slot,
                ItemStack stack, Visual actor, HumanoidModel<?> model) {
            // Unlisted bones, such as torso, fall back to the body part.
            return switch (bone.getName()) {
                case "head" -> model.head;
                case "left_arm" -> model.leftArm;
                case "right_arm" -> model.rightArm;
                case "left_leg" -> model.leftLeg;
                case "right_leg" -> model.rightLeg;
                default -> model.body;
            };
        }
        protected void prepModelPartForRender(PoseStack stack, GeoBone bone, ModelPart part) {
            // Arms are narrowed to 0.75 on X; the part is placed at the bone
            // pivot with its rotation and scale reset.
            float arm = bone.getName().endsWith("_arm") ? 0.75F : 1;
            // Part X is -pivotX/arm, so after X is scaled by arm it lands at -pivotX. A pivot of 5
            // on an arm gives -6.667, which scales by 0.75 to -5. The torso uses a fixed Y of 24
            // instead of its pivot.
            part.setPos(-(bone.getPivotX() - (bone.getPivotX() * arm - bone.getPivotX()) / arm),
                    -(bone.getName().equals("torso") ? 24.0F : bone.getPivotY()), bone.getPivotZ());
            // With rotation and scale zeroed, the armor piece follows only the transforms applied
            // through the stack.
            part.zRot = part.yRot = part.xRot = 0;
            part.zScale = part.yScale = part.xScale = 1;
            stack.scale(arm, 1, 1);
        }
    }
}
