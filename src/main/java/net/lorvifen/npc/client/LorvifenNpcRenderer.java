/*
 * Renders the mod's humanoid NPC entity in two stages. extractRenderState copies what a frame
 * needs from the entity into an NpcRenderState: texture, arm poses, motion clip, part scales,
 * held-item transforms, attachment item states, nameplate settings and an optional alternate
 * visual. submit then draws from that state. It picks the wide or slim model and draws either the
 * alternate visual or the normal humanoid with its layers. It then adds the fishing line, an
 * optional hitbox outline and the nameplate. The constructor swaps the vanilla held-item and head
 * layers for the mod's own and attaches Curios support by reflection when that mod is present.
 */
package net.lorvifen.npc.client;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.function.Function;

import net.lorvifen.npc.LorvifenNpc;
import net.lorvifen.npc.LorvifenNpcEntity;
import net.lorvifen.npc.compat.DrmCapabilities;
import net.lorvifen.npc.compat.NpcOptionalApi;
import net.lorvifen.npc.core.NpcCookingMotion;
import net.lorvifen.npc.core.NpcPartScales;
import net.lorvifen.npc.core.NpcSkinSource;
import net.lorvifen.npc.core.NpcSleepGeometry;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.client.renderer.entity.layers.CustomHeadLayer;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;

public final class LorvifenNpcRenderer extends HumanoidMobRenderer<
		LorvifenNpcEntity,
		NpcRenderState,
		NpcPoseModel> {
	/**
	 * Two model instances share one renderer; submit swaps the inherited model field between them
	 * for each state, and wide is the instance passed to super.
	 */
	private final NpcPoseModel wide;
	private final NpcPoseModel slim;
	private final NpcFishingRender fishing;
	private final NpcGeckoEquipment geckoEquipment;

	/**
	 * Defaults to a factory that returns NONE; geckoAccessories(factory) replaces it, and it is
	 * handed to NpcGeckoVisual.extract on every frame.
	 */
	private Function<NpcRenderState, NpcGeckoAccessories> geckoAccessories =
			state -> NpcGeckoAccessories.NONE;

	public void geckoAccessories(
			Function<NpcRenderState, NpcGeckoAccessories> factory
	) {
		geckoAccessories = factory;
	}

	@SuppressWarnings({"rawtypes", "unchecked"})
	public LorvifenNpcRenderer(EntityRendererProvider.Context context) {
		super(
				context,
				new NpcPoseModel(
						NpcHumanoidGeometry.player(false),
						false
				),
				0.45F
		);
		// Created only when DrmCapabilities.models() and the readiness probe both pass; otherwise,
		// or when call returns its null default, the field stays null and extraction receives
		// null.
		geckoEquipment = DrmCapabilities.models()
				&& NpcOptionalApi.ready(
						"drm.gecko.equipment",
						"net.lorvifen.npc.client.NpcGeckoEquipment"
				)
				? NpcOptionalApi.call(
						"drm.gecko.equipment",
						() -> new NpcGeckoEquipment(context),
						null
				)
				: null;
		fishing = new NpcFishingRender(context);
		// super stored the wide model in model, so this field captures that same instance.
		wide = model;
		slim = new NpcPoseModel(
				NpcHumanoidGeometry.player(true),
				true
		);
		// The vanilla held-item and head layers are removed so the mod's held-item and wearable
		// layers added below take their place.
		layers.removeIf(
				layer -> layer instanceof ItemInHandLayer
						|| layer instanceof CustomHeadLayer
		);
		addLayer(new NpcHeldItemLayer(this));
		addLayer(new NpcWearableLayer(this));
		addLayer((RenderLayer) new HumanoidArmorLayer(
				this,
				NpcHumanoidGeometry.armor(NpcArmorModel::new),
				context.getEquipmentRenderer()
		));
		// The first lookup only probes for Curios without initializing it; a missing class is the
		// normal absent case, while other reflective or linkage failures are logged and rendering
		// continues without the layer.
		try {
			Class.forName(
					"top.theillusivec4.curios.api.CuriosApi",
					false,
					getClass().getClassLoader()
			);
			// NpcCuriosLayer is reached by reflection, so this class does not link to it directly;
			// its static attach(renderer, context) is invoked with a null receiver.
			var hook = Class.forName("net.lorvifen.npc.client.NpcCuriosLayer")
					.getDeclaredMethod(
							"attach",
							LorvifenNpcRenderer.class,
							EntityRendererProvider.Context.class
					);
			hook.setAccessible(true);
			hook.invoke(null, this, context);
		} catch (ClassNotFoundException ignored) {
			// Curios is not installed
		} catch (ReflectiveOperationException | LinkageError failure) {
			LorvifenNpc.LOGGER.warn(
					"Optional Curios renderer unavailable",
					failure
			);
		}
	}

	/**
	 * Lets outside code append layers, since addLayer itself is protected.
	 */
	public void addNativeLayer(RenderLayer<NpcRenderState, NpcPoseModel> layer) {
		addLayer(layer);
	}

	@Override
	public NpcRenderState createRenderState() {
		return new NpcRenderState();
	}

	/**
	 * Uses the entity height, or, when a visual entity is set, that visual's preview height times
	 * the entity scale: preview 2.0 at scale 0.5 gives 1.0.
	 */
	static float nameplateHeight(LorvifenNpcEntity npc) {
		return npc.visualEntity().isEmpty()
				? npc.getBbHeight()
				: NpcModdedVisual.previewHeight(npc) * npc.getScale();
	}

	/**
	 * Resolution order is mod asset textures, then non-texture skin sources through NpcUrlSkins,
	 * then the texture compat path when available, and finally a plain id that must exist as a
	 * resource; every branch can fall back to the default wide Steve skin.
	 */
	static Identifier texture(
			LorvifenNpcEntity npc
	) {
		var fallback = Identifier.withDefaultNamespace(
				"textures/entity/player/wide/steve.png"
		);
		if (npc.texture().startsWith("lorvifen_npc_assets:textures/"))
			return NpcAssetClient.resolve(npc.texture(), fallback);
		if (NpcSkinSource.type(npc.texture())
				!= NpcSkinSource.Type.TEXTURE)
			return NpcUrlSkins.resolve(npc.texture(), fallback);
		if (NpcTextureCompat.available("Texture"))
			return NpcTextureCompat.texture(npc.texture(), fallback);
		var id = Identifier.tryParse(npc.texture());
		return id == null
				|| Minecraft.getInstance().getResourceManager()
				.getResource(id).isEmpty()
				? fallback
				: id;
	}

	/**
	 * If normal culling hides the NPC, it is still drawn while an active fishing cast is in view.
	 * The test box spans the offset hitbox and a 1x2x1 box at the cast point, grown by 0.5 on each
	 * side, so the line stays drawn when the body is off screen.
	 */
	@Override
	public boolean shouldRender(
			LorvifenNpcEntity npc,
			Frustum frustum,
			double x,
			double y,
			double z,
			float partial
	) {
		if (super.shouldRender(npc, frustum, x, y, z, partial))
			return true;
		var cast = npc.fishingVisual();
		return npc.fishingVisualActive()
				&& frustum.isVisible(npc.getBoundingBox()
				.move(npc.modelOffset())
				.minmax(new AABB(
						cast.x(), cast.y(), cast.z(),
						cast.x() + 1, cast.y() + 2, cast.z() + 1
				)).inflate(0.5));
	}

	@Override
	protected AABB getBoundingBoxForCulling(
			LorvifenNpcEntity npc,
			float partial
	) {
		var bounds = super.getBoundingBoxForCulling(npc, partial);
		var offset = npc.modelOffset();
		// This is a reference comparison: only the Vec3.ZERO instance itself leaves the box
		// unchanged; any other offset widens it to cover both the original and the shifted
		// position.
		return offset == Vec3.ZERO
				? bounds
				: bounds.minmax(bounds.move(offset));
	}

	@Override
	public Identifier getTextureLocation(
			NpcRenderState state
	) {
		return state.texture;
	}

	@Override
	protected boolean shouldShowName(
			LorvifenNpcEntity npc,
			double distance
	) {
		// Global settings take over when forced or when the NPC opts into them. distance is
		// squared, so range is squared too: range 16 allows 256, which is 16 blocks. A range of 0
		// or less hides the name.
		var global = NpcGlobalClient.settings;
		var range = global.forceNameplate || npc.nameplateGlobal()
				? global.nameDistance
				: npc.nameDistance();
		return range > 0
				&& distance <= (double) range * range
				&& (!npc.isSleeping() || npc.showNameWhileSleeping())
				&& npc.hasCustomName()
				&& npc.isCustomNameVisible()
				&& !npc.isInvisible()
				&& !Minecraft.getInstance().gui.hud.isHidden();
	}

	@Override
	public void extractRenderState(
			LorvifenNpcEntity npc,
			NpcRenderState state,
			float partial
	) {
		super.extractRenderState(npc, state, partial);
		NpcFishingRender.extract(npc, state, partial);
		// Fixed rotation applies only to living NPCs, and its angles are used only without a
		// kinetic target; a crank yaw then overrides the body yaw and zeroes yRot so the head
		// follows the body.
		state.fixedRotation = npc.fixedRotation() && npc.isAlive();
		if (state.fixedRotation && npc.kineticTarget() == null) {
			state.bodyRot = npc.fixedBodyYaw();
			state.yRot = npc.fixedHeadYaw();
			state.xRot = npc.fixedHeadPitch();
		}
		var kineticYaw = NpcCrankClient.yaw(npc, partial);
		if (kineticYaw != null) {
			state.bodyRot = kineticYaw;
			state.yRot = 0;
		}
		state.texture = texture(npc);
		state.slim = NpcUrlSkins.slim(npc.texture(), npc.slim());
		state.working = npc.activity()
				.equals("work");
		state.crankPose = NpcCrankClient.snapshot(npc, partial);
		state.polishing = npc.polishing();
		state.carryingParcel = NpcCrankClient.parcel(npc);
		state.parcelLeft =
				npc.getMainArm() == HumanoidArm.LEFT;
		// When carrying a parcel, the main-hand item is resolved again with display context NONE
		// into the main arm's slot, replacing the item state super produced.
		if (state.carryingParcel)
			itemModelResolver.updateForLiving(
					state.parcelLeft
							? state.leftHandItemState
							: state.rightHandItemState,
					npc.getMainHandItem(),
					ItemDisplayContext.NONE,
					npc
			);
		// The cooking pose is sampled at ticks since motionStart plus the partial tick: game time
		// 120, start 100 and partial 0.5 give 20.5. The nod uses absolute game time.
		state.cookingPose = NpcCookingMotion.sample(
				npc.activity(),
				npc.level().getGameTime() - npc.motionStart() + partial
		);
		state.cookingLeft =
				npc.getMainArm() == HumanoidArm.LEFT;
		state.cookingFacing = !npc.activity()
				.equals("cook_carry");
		state.cookingNod = NpcCookingMotion.nod(
				npc.level().getGameTime() + partial
		);
		// Only a copy of the rod gets the cast item model, so the entity's stack is left unchanged
		// while the held rod renders in its cast form.
		if (npc.fishingVisualActive()
				&& npc.getMainHandItem().is(Items.FISHING_ROD)) {
			ItemStack cast = npc.getMainHandItem().copy();
			cast.set(
					DataComponents.ITEM_MODEL,
					Identifier
							.fromNamespaceAndPath(
									"lorvifen_npc",
									"fishing_rod_cast"
							)
			);
			var left = npc.getMainArm() == HumanoidArm.LEFT;
			itemModelResolver.updateForLiving(
					left
							? state.leftHandItemState
							: state.rightHandItemState,
					cast,
					left
							? ItemDisplayContext.THIRD_PERSON_LEFT_HAND
							: ItemDisplayContext.THIRD_PERSON_RIGHT_HAND,
					npc
			);
		}
		// Each arm gets the pose of the hand it holds: the main arm reads the main hand, and the
		// other arm reads the offhand.
		state.rightArmPose =
				npc.getMainArm() == HumanoidArm.RIGHT
						? arm(npc, true)
						: arm(npc, false);
		state.leftArmPose =
				npc.getMainArm() == HumanoidArm.LEFT
						? arm(npc, true)
						: arm(npc, false);
		// Interacting or working suppresses the attack swing so it is not mixed with the activity
		// motion.
		if (npc.motionState()
				.equals("interact")
				|| state.working)
			state.swingAnimation = 0;
		// The NPC counts as walking above a walkAnimationSpeed of 0.025. Stride is kept only under
		// these conditions: no authored body, not the preview entity, no motion binding for the
		// current state, and not sleeping or riding.
		var clip = NpcHumanoidMotion.sample(
				npc,
				partial,
				state.walkAnimationSpeed > 0.025F
		);
		state.motion = clip.motion();
		state.motionTime = clip.time();
		state.motionRoot = clip.root();
		state.authoredBody = clip.ownsBody();
		state.preserveStride = !state.authoredBody
				&& npc != NpcPoseModel.previewEntity
				&& npc.motionBinding(npc.motionState()) == null
				&& state.walkAnimationSpeed > 0.025F
				&& !npc.isSleeping()
				&& !npc.isPassenger();
		// Copies three axis scales for each part in NpcPartScales.PARTS order, so the rows of
		// partScales line up with that list.
		for (var i = 0; i < NpcPartScales.PARTS.size(); i++)
			for (var axis = 0; axis < 3; axis++)
				state.partScales[i][axis] = (float)
						npc.partScale(
								NpcPartScales.PARTS.get(i),
								axis
						);
		// Each hand's item transform is built on a fresh PoseStack, and only its final matrix is
		// kept in the state.
		var right = new PoseStack();
		NpcItemPose.apply(
				npc,
				HumanoidArm.RIGHT,
				right,
				partial
		);
		state.rightItemPose.set(right.last().pose());
		var left = new PoseStack();
		NpcItemPose.apply(
				npc,
				HumanoidArm.LEFT,
				left,
				partial
		);
		state.leftItemPose.set(left.last().pose());
		// Indexes 0 to 3 map HEAD, CHEST, LEGS and FEET to attachments. Each slot is cleared first
		// so a removed item does not linger from an earlier frame, and only the head uses the HEAD
		// display context.
		var slots = new EquipmentSlot[]{
				EquipmentSlot.HEAD,
				EquipmentSlot.CHEST,
				EquipmentSlot.LEGS,
				EquipmentSlot.FEET
		};
		for (var i = 0; i < slots.length; i++) {
			ItemStack stack = npc.getItemBySlot(slots[i]);
			state.attachments[i].clear();
			if (NpcWearableLayer.ordinary(stack, slots[i]))
				itemModelResolver.updateForLiving(
						state.attachments[i],
						stack,
						i == 0
								? ItemDisplayContext.HEAD
								: ItemDisplayContext.NONE,
						npc
				);
		}
		// The gecko visual wins: the other modded visual is extracted only when gecko extraction
		// returns null, so at most one of the two is set.
		state.gecko = NpcGeckoVisual.extract(
				npc,
				state,
				partial,
				geckoEquipment,
				geckoAccessories
		);
		state.visual = state.gecko == null
				? NpcModdedVisual.extract(npc, partial)
				: null;
		state.modelOffset = npc.modelOffset();
		state.title = npc.npcTitleComponent();
		state.titleAbove = npc.titleAbove();
		state.nameX = npc.nameOffsetX();
		state.nameY = npc.nameOffsetY();
		state.nameZ = npc.nameOffsetZ();
		state.nameHeight =
				nameplateHeight(npc);
		var global = NpcGlobalClient.settings;
		state.nameBackground = global.forceNameplate
				|| npc.nameplateGlobal()
				? global.nameBackground
				: npc.nameBackground();
		// A sleeping NPC gets a correction derived from its standing eye height and scale, which
		// submit applies along the bed direction; an awake NPC gets 0.
		state.sleepingCorrection = npc.isSleeping()
				? (float)
						NpcSleepGeometry.humanoidCorrection(
								npc.getEyeHeight(Pose.STANDING),
								npc.getScale()
						)
				: 0;
		state.hitboxWidth = (float) npc.getBoundingBox().getXsize();
		state.hitboxDepth = (float) npc.getBoundingBox().getZsize();
	}

	/**
	 * An empty hand gives EMPTY. Only the arm whose hand is in use gets bow or crossbow-charge
	 * poses. Otherwise a charged crossbow is held ready, and any other item gives ITEM.
	 */
	private static HumanoidModel.ArmPose arm(
			LorvifenNpcEntity npc,
			boolean main
	) {
		var stack = main
				? npc.getMainHandItem()
				: npc.getOffhandItem();
		if (stack.isEmpty()) return HumanoidModel.ArmPose.EMPTY;
		// This evaluates as (usedHand == MAIN_HAND) == main, which is true only for the arm whose
		// hand is in use.
		if (npc.isUsingItem()
				&& npc.getUsedItemHand()
				== InteractionHand.MAIN_HAND
				== main)
			return switch (stack.getItem()) {
				case BowItem ignored -> HumanoidModel.ArmPose.BOW_AND_ARROW;
				case CrossbowItem ignored -> HumanoidModel.ArmPose.CROSSBOW_CHARGE;
				default -> HumanoidModel.ArmPose.ITEM;
			};
		return stack.getItem() instanceof CrossbowItem
				&& CrossbowItem.isCharged(stack)
				? HumanoidModel.ArmPose.CROSSBOW_HOLD
				: HumanoidModel.ArmPose.ITEM;
	}

	@Override
	protected void setupRotations(
			NpcRenderState state,
			PoseStack pose,
			float yaw,
			float scale
	) {
		// The offset is divided by scale so that, inside a stack already scaled by it, the shift
		// stays in world units: offset 1 at scale 2 translates 0.5. Root motion is applied after
		// the rotation, so it moves in the rotated frame.
		var offset = state.modelOffset;
		pose.translate(
				offset.x / scale,
				offset.y / scale,
				offset.z / scale
		);
		super.setupRotations(state, pose, yaw, scale);
		NpcHumanoidMotion.applyRoot(
				pose,
				state.motionRoot,
				1
		);
	}

	@Override
	public void submit(
			NpcRenderState state,
			PoseStack pose,
			SubmitNodeCollector nodes,
			CameraRenderState camera
	) {
		// The model is chosen per state, so one renderer can draw both wide and slim NPCs in the
		// same frame.
		model = state.slim ? slim : wide;
		// fishingBase stores the entity matrix and fishingHand is reset before either drawing path
		// can fill it for the fishing line drawn afterwards.
		state.fishingBase.set(pose.last().pose());
		state.fishingHand = null;
		// An alternate visual replaces the humanoid model and its layers, so only the nameplate is
		// drawn with it.
		if (submitAlternateModel(state, pose, nodes, camera))
			submitNameDisplay(state, pose, nodes, camera);
		else {
			pose.pushPose();
			try {
				// The sleeping correction shifts the body along the bed direction; push and pop
				// keep that shift out of the fishing line and the hitbox outline.
				if (state.bedOrientation != null)
					pose.translate(
							state.bedOrientation.getStepX()
									* state.sleepingCorrection,
							0,
							state.bedOrientation.getStepZ()
									* state.sleepingCorrection
					);
				super.submit(state, pose, nodes, camera);
			} finally {
				pose.popPose();
			}
		}
		fishing.submit(state, pose, nodes, camera);
		// The preview outline centres the extracted hitbox width and depth on the entity origin
		// and uses the state's bounding-box height.
		if (state.previewHitbox)
			nodes.submitShapeOutline(
					pose,
					Shapes.box(
							-state.hitboxWidth / 2,
							0,
							-state.hitboxDepth / 2,
							state.hitboxWidth / 2,
							state.boundingBoxHeight,
							state.hitboxDepth / 2
					),
					RenderTypes.lines(),
					0xFF33FFBF,
					1,
					false
			);
	}

	private boolean submitAlternateModel(
			NpcRenderState state,
			PoseStack pose,
			SubmitNodeCollector nodes,
			CameraRenderState camera
	) {
		// The modded visual's submit result says whether it replaced the humanoid, and false lets
		// the normal model draw; a gecko visual always counts as drawn.
		if (state.gecko == null && state.visual == null) return false;
		var offset = state.modelOffset;
		pose.pushPose();
		try {
			pose.translate(offset.x, offset.y, offset.z);
			if (state.gecko == null)
				return NpcModdedVisual.submit(
						state.visual,
						pose,
						nodes,
						camera,
						state.lightCoords
				);
			state.gecko.submit(pose, nodes, camera, state.bodyRot);
			return true;
		} finally {
			pose.popPose();
		}
	}

	@Override
	protected void submitNameDisplay(
			NpcRenderState state,
			PoseStack pose,
			SubmitNodeCollector nodes,
			CameraRenderState camera
	) {
		if (state.nameTag == null) return;
		pose.pushPose();
		try {
			// The height is the nameplate height plus 0.5 plus the NPC's own y offset, raised
			// another 0.25 when a non-blank title sits below the name, so both lines stay above
			// the head.
			pose.translate(
					state.nameX,
					state.nameHeight
							+ 0.5
							+ state.nameY
							+ (!state.titleAbove
							&& !state.title.getString().isBlank()
							? 0.25
							: 0),
					state.nameZ
			);
			pose.rotate(camera.orientation);
			// The negative y scale turns the text upright; at 0.025 per text unit, the title's
			// offset of 10 equals 0.25 blocks.
			pose.scale(0.025F, -0.025F, 0.025F);
			// 0x80000000 is a half-transparent black background; 0 draws no background.
			var background = state.nameBackground
					? 0x80000000
					: 0;
			// 0xF000F0 is full-bright packed light, so the text is not darkened by its
			// surroundings.
			nodes.submitText(
					pose,
					-getFont().width(state.nameTag) / 2.0F,
					0,
					state.nameTag.getVisualOrderText(),
					false,
					Font.DisplayMode.NORMAL,
					0xF000F0,
					-1,
					background,
					0
			);
			if (!state.title.getString().isBlank())
				nodes.submitText(
						pose,
						-getFont().width(state.title) / 2.0F,
						state.titleAbove ? -10 : 10,
						state.title.getVisualOrderText(),
						false,
						Font.DisplayMode.NORMAL,
						0xF000F0,
						-1,
						background,
						0
				);
		} finally {
			pose.popPose();
		}
	}
}
