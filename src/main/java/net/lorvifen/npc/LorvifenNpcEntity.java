/*
 * Runs a configurable NPC on both server and client: an NpcSettings object holds its
 * configuration, and the values the client needs are mirrored into synced entity data. Each server
 * tick passes through authority checks, the employment, ride, kinetic and job controllers, and
 * placement before the vanilla tick, then derives the motion state that renderers read. Death can
 * become a delayed respawn inside tickDeath, and riding, dismounting, death and removal are
 * redirected to live-exit requests while train or passenger markers are held. Synced JSON strings
 * are parsed lazily and cached by their source text. Saving and loading go through one root
 * compound tag, and malformed cargo tags are kept verbatim while that cargo is quarantined.
 */
package net.lorvifen.npc;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.lorvifen.npc.compat.DrmBridge;
import net.lorvifen.npc.compat.NpcCreateSeats;
import net.lorvifen.npc.compat.NpcGeckoModel;
import net.lorvifen.npc.core.NpcCookingCargo;
import net.lorvifen.npc.core.NpcCreateLiveExitPolicy;
import net.lorvifen.npc.core.NpcCreatePassengerPolicy;
import net.lorvifen.npc.core.NpcLorvifenEasterEgg;
import net.lorvifen.npc.core.NpcHumanoidPresets;
import net.lorvifen.npc.core.NpcMiningProgress;
import net.lorvifen.npc.core.NpcMusicState;
import net.lorvifen.npc.core.NpcSettingsSaveSnapshot;
import net.lorvifen.npc.core.NpcWorkCargo;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.BossEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.ContainerUser;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * ContainerUser lets container lids react to this NPC: hasContainerOpen asks NpcContainerLids
 * about each position, and getContainerInteractionRange reports 2.5 blocks.
 */
public final class LorvifenNpcEntity extends PathfinderMob implements ContainerUser {
    /**
     * Music state is swapped whole through the package-private setter below, so holders of an old
     * reference keep the previous object.
     */
    private NpcMusicState musicStateData = new NpcMusicState();
    /**
     * The epoch changes only through acceptActorAuthorityEpoch, which refuses negatives, or
     * through loading. The rejected flag is set by rejectActorAuthority or by a refused load, and
     * accepting a new epoch clears it.
     */
    private long actorAuthorityEpoch; private boolean actorAuthorityRejected;
    /**
     * An empty string means no marker. The accept methods refuse null. Each value is saved under
     * its own key only when it is non-empty, and a non-empty createAlightApplied makes startRiding
     * refuse on the server.
     */
    private String createPassengerReceipt = "", createLiveExitMarker = "", createAlightApplied = "";
    /**
     * Saved only when non-empty, and passed to lumberPlans.retain whenever settings are applied.
     */
    public String employmentId = "";
    public String employmentFunction = "";
    public final NpcEmploymentController employment = new NpcEmploymentController();
    public NpcMusicState musicStateData() { return musicStateData; }
    void musicStateData(NpcMusicState value) { musicStateData = value; }
    private final NpcMusicController music = new NpcMusicController();
    /** 0 while no instrument plays, 1 for the main hand, 2 for the off hand; the session rises with every start. */
    private static final EntityDataAccessor<Integer> MUSIC_STATE = SynchedEntityData.defineId(LorvifenNpcEntity.class, EntityDataSerializers.INT);
    /**
     * The state and session are written together by musicState(int, int), so a new session number
     * reaches clients with its hand state.
     */
    private static final EntityDataAccessor<Integer> MUSIC_SESSION = SynchedEntityData.defineId(LorvifenNpcEntity.class, EntityDataSerializers.INT);
    public NpcMusicController music() { return music; }
    public int musicState() { return entityData.get(MUSIC_STATE); }
    public int musicSession() { return entityData.get(MUSIC_SESSION); }
    public void musicState(int state, int session) { entityData.set(MUSIC_STATE, state); entityData.set(MUSIC_SESSION, session); }
    /** While an instrument plays, the music controller owns the hands and interactions. */
    public boolean musicManaged() { return musicState() != 0; }
    /** The hands show only what is really held: a temporary instrument is not shown in this version. */
    public void musicTemporaryInstrument(ItemStack stack) { }
    /** The stack really held in the hand. */
    public ItemStack musicEquipped(net.lorvifen.npc.core.NpcMusicSettings.Hand hand) { return hand == net.lorvifen.npc.core.NpcMusicSettings.Hand.MAIN ? super.getMainHandItem() : super.getOffhandItem(); }
    /** Skips Mob's own handling (leads, name tags) so a playing NPC only takes this mod's interaction. */
    public InteractionResult musicInteract(Player player, InteractionHand hand) { return mobInteract(player, hand); }
    /**
     * Hands back the stored day cycle itself rather than an exposed copy, unlike dayEntry.
     */
    public NpcDayCycle musicSchedule() { return settings.dayCycle; }
    public long musicOccurrence(NpcDayCycle.Entry entry) { return scheduleOccurrence(entry); }
    /** The neutral model settings (a game editor type, hence Object) decoded from the synced model JSON. */
    public Object modelSettings() { return NpcGeckoModel.profile(this); }
    /** No other schedule provider is stored on the NPC, so its own day cycle runs. */
    public String scheduleProviderId() { return net.lorvifen.npc.api.schedule.NpcScheduleProviderRegistry.LEGACY; }
    /**
     * Blocking applies on the client, when dead, while an editor holds the NPC, during an
     * interaction pause that the current entry honours, or when the authority service refuses to
     * let this instance affect the world.
     */
    public boolean scheduleExecutionBlocked() { return level().isClientSide() || !isAlive() || editorHeld() || interactionPaused() || !NpcActorAuthorityService.canAffect(this); }
    /** A schedule provider's sleep request: lie down when touching the residence bed, or wake up. */
    public boolean scheduleSleep(boolean sleeping) { if (!sleeping) { if (isSleeping()) stopSleeping(); return true; } if (isSleeping()) return true; BlockPos bed = residenceBed(); if (bed == null || !NpcResidenceAccess.touching(this, bed)) return false; getNavigation().stop(); return startSleeping(bed); }
    public String createLiveExitMarker() { return createLiveExitMarker; }
    /**
     * Non-null is required here, because the empty string is what every caller tests for "no
     * marker".
     */
    void acceptCreateLiveExitMarker(String marker) { createLiveExitMarker = Objects.requireNonNull(marker); }
    public String createAlightApplied() { return createAlightApplied; }
    void acceptCreateAlightApplied(String receipt) { createAlightApplied = Objects.requireNonNull(receipt); }
    public String createPassengerReceipt() { return createPassengerReceipt; }
    void acceptCreatePassengerReceipt(String receipt) { createPassengerReceipt = Objects.requireNonNull(receipt); }
    /**
     * Compare-and-swap on the passenger receipt. Both receipts must name this entity and share the
     * current authority epoch, nonce and seat. The expected revision must equal the current one,
     * the next must be exactly one higher, and the stored receipt must equal the expected
     * encoding. For example, at revision 7 expected.revision 7 and next.revision 8 pass, while
     * next.revision 9 throws. Math.addExact throws instead of wrapping at Long.MAX_VALUE.
     */
    void acceptCreatePassengerPermission(NpcCreatePassengerPolicy.Receipt expected, NpcCreatePassengerPolicy.Receipt next) {
        Objects.requireNonNull(expected); Objects.requireNonNull(next);
        if (settings == null || !getUUID().equals(expected.actor()) || !expected.actor().equals(next.actor())
            || actorAuthorityEpoch != expected.epoch() || expected.epoch() != next.epoch()
            || !expected.nonce().equals(next.nonce()) || !expected.seat().equals(next.seat())
            || revision != expected.revision() || next.revision() != Math.addExact(revision, 1L)
            || !createPassengerReceipt.equals(expected.encode())) throw new IllegalStateException("passenger_permission_source");
        // The packed-settings snapshot is invalidated before the day cycle is mutated, so a stale
        // packed copy is not saved. Revision takes the next receipt's value, which keeps it in
        // step for the following swap.
        settingsSave.invalidate(); settings.dayCycle.unloadedExecution.enabled = next.enabled(); revision = next.revision();
        createPassengerReceipt = next.encode();
    }
    public long actorAuthorityEpoch() { return actorAuthorityEpoch; }
    public boolean actorAuthorityRejected() { return actorAuthorityRejected; }
    public void rejectActorAuthority() { actorAuthorityRejected = true; }
    /**
     * An epoch of zero is accepted; only negatives throw. Accepting also lifts an earlier
     * rejection.
     */
    void acceptActorAuthorityEpoch(long epoch) {
        if (epoch < 0) throw new IllegalArgumentException("actor_epoch");
        actorAuthorityEpoch = epoch; actorAuthorityRejected = false;
    }
    /**
     * Synced so the client can hold the death pose at deathTime 20 instead of running the vanilla
     * death fade while a respawn is pending.
     */
    private static final EntityDataAccessor<Boolean> RESPAWN_WAIT = SynchedEntityData.defineId(LorvifenNpcEntity.class, EntityDataSerializers.BOOLEAN);
    private final NpcEquipmentRuntime equipmentRuntime = new NpcEquipmentRuntime();
    /**
     * respawnDue is an absolute game time, with 0 meaning no respawn is scheduled. respawnOrigin
     * is the block where the NPC died and is null once it has respawned.
     */
    private long respawnDue; private BlockPos respawnOrigin;
    @Override public boolean hasContainerOpen(net.minecraft.world.level.block.entity.ContainerOpenersCounter counter, BlockPos pos) { return NpcContainerLids.has(this, pos); }
    @Override public double getContainerInteractionRange() { return 2.5D; }
    /**
     * True only when respawn is enabled, a due time is set and the entity is not alive.
     */
    public boolean awaitingRespawn() { return settings.respawn.enabled && respawnDue > 0L && !isAlive(); }
    /**
     * lastWorkBlock and workBlockLog throttle the schedule-blocked log line.
     */
    private String lastWorkBlock = ""; private long workBlockLog;
    /**
     * The employment controller hears every call on the server. Logging needs a reason different
     * from the last remembered one and at least 100 ticks since the last remembered one; otherwise
     * nothing is updated. For example, "a" at tick 1000 is logged, "b" at 1050 is dropped and not
     * remembered, and "b" at 1100 is logged. An empty reason is remembered without being logged.
     */
    public void workBlocked(String reason) {
        if (!level().isClientSide()) employment.blocked(this, reason);
        if (!reason.equals(lastWorkBlock) && level().getGameTime() - workBlockLog >= 100L) {
            lastWorkBlock = reason; workBlockLog = level().getGameTime();
            if (!reason.isEmpty()) LorvifenNpc.LOGGER.info("NPC {} schedule blocked: {}", getUUID(), reason);
        }
    }
    /**
     * Three server-side refusals come in order. First, while a live exit freezes the NPC, any
     * non-native seating becomes a forced exit request. Second, an applied alight marker refuses
     * any vehicle. Third, a held passenger receipt refuses a different vehicle unless a scoped
     * authority removal or native seating is in progress, and requests a forced exit instead.
     */
    @Override public boolean startRiding(Entity vehicle, boolean force, boolean flag) {
        if (!level().isClientSide() && NpcCreateLiveExit.frozen(this)
            && !NpcCreatePassengerRestoreGate.nativeSeating(this, vehicle)) {
            NpcCreateLiveExit.request(this, NpcCreateLiveExitPolicy.Reason.FORCED, null); return false;
        }
        if (!level().isClientSide() && !createAlightApplied.isEmpty()) return false;
        if (!level().isClientSide() && !createPassengerReceipt.isEmpty() && getVehicle() != vehicle
            && !NpcActorAuthorityService.scopedRemoval(this)
            && !NpcCreatePassengerRestoreGate.nativeSeating(this, vehicle)) {
            NpcCreateLiveExit.request(this, NpcCreateLiveExitPolicy.Reason.FORCED, null); return false;
        }
        return super.startRiding(vehicle, force, flag);
    }
    /**
     * NpcCreateLiveExit may take over the dismount, in which case the vanilla dismount is skipped.
     */
    @Override public void stopRiding() { if (NpcCreateLiveExit.interceptDismount(this)) return; super.stopRiding(); }
    /**
     * Ends a live exit. stopRiding can itself be intercepted, so passenger status is checked again
     * and the method gives up while still seated. After placement is re-anchored, a DEATH reason
     * kills an NPC that is not yet dead, using the generic damage source when none was recorded.
     */
    void finishCreateLiveExit(NpcCreateLiveExitPolicy.Reason reason, DamageSource source) {
        if (isPassenger()) stopRiding();
        if (isPassenger()) return;
        placement.reanchor(this);
        if (reason == NpcCreateLiveExitPolicy.Reason.DEATH && !dead) { setHealth(0F); die(source == null ? damageSources().generic() : source); }
    }
    boolean nativeTrainExitDead() { return dead; }
    /**
     * A death during a native train exit scope is claimed once through takeDeath. Otherwise a
     * frozen NPC or one holding a passenger receipt turns the death into a live-exit DEATH request
     * and returns without dying. With a receipt, the request is made only when the NPC may live or
     * is frozen. Without authority to affect the world, the death is ignored.
     */
    @Override public void die(DamageSource source) {
        boolean ownedTrainDeath = !level().isClientSide() && NpcTrainExitNativeScope.takeDeath(this);
        if (!level().isClientSide() && !ownedTrainDeath && NpcCreateLiveExit.frozen(this)) { NpcCreateLiveExit.request(this, NpcCreateLiveExitPolicy.Reason.DEATH, source); return; }
        if (!level().isClientSide() && !createPassengerReceipt.isEmpty()) {
            if (NpcActorAuthorityService.canLive(this) || NpcCreateLiveExit.frozen(this)) NpcCreateLiveExit.request(this, NpcCreateLiveExitPolicy.Reason.DEATH, source); return;
        }
        if (!level().isClientSide() && !ownedTrainDeath && !NpcActorAuthorityService.canAffect(this)) return;
        if (!level().isClientSide()) employment.died(this);
        // Hand stacks are captured before super.die, which may drop them. firstDeath keeps
        // relation penalties from applying twice when die runs again on an already dead entity.
        ItemStack main = getMainHandItem(), off = getOffhandItem(); boolean firstDeath = !dead; super.die(source);
        if (firstDeath && dead && !level().isClientSide()) NpcRelationDeaths.apply(this, source);
        if (!level().isClientSide() && isDeadOrDying()) {
            // Since && binds tighter than ||, a loadout slot is cleared when it holds the very
            // stack object (identity, not equality) of a hand that is now empty after the drops.
            for (int i = 0; i < 6; i++) if (loadout.getItem(i) == main && getMainHandItem().isEmpty() || loadout.getItem(i) == off && getOffhandItem().isEmpty()) loadout.setItem(i, ItemStack.EMPTY);
            // The due time is counted in ticks at 20 per second; a 30-second delay set at game
            // time 1000 gives 1600. Navigation and item carry are cleared so nothing runs while
            // waiting.
            if (settings.respawn.enabled && respawnDue == 0L) { respawnDue = level().getGameTime() + settings.respawn.delaySeconds * 20L; respawnOrigin = blockPosition(); entityData.set(RESPAWN_WAIT, true); getNavigation().stop(); clearItemCarry(); }
        }
    }
    /**
     * On the client a pending respawn caps deathTime at 20 and skips the vanilla death handling.
     * On the server, respawn-enabled NPCs never reach super.tickDeath. The due time is also set
     * here, in case die did not set it.
     */
    @Override protected void tickDeath() {
        if (level().isClientSide()) { if (entityData.get(RESPAWN_WAIT)) deathTime = Math.min(20, deathTime + 1); else super.tickDeath(); return; }
        if (!settings.respawn.enabled) { super.tickDeath(); return; }
        if (respawnDue == 0L) { respawnDue = level().getGameTime() + settings.respawn.delaySeconds * 20L; respawnOrigin = blockPosition(); }
        entityData.set(RESPAWN_WAIT, true); deathTime = Math.min(20, deathTime + 1);
        // DAY respawns wait while it is dark and NIGHT respawns wait while it is bright; other
        // time settings go straight on.
        if (settings.respawn.time == NpcRespawnSettings.Time.DAY && !level().isBrightOutside() || settings.respawn.time == NpcRespawnSettings.Time.NIGHT && level().isBrightOutside()) return;
        // Past the due time, a spot is searched only on ticks where tickCount is a multiple of 20,
        // once a second.
        if (level().getGameTime() < respawnDue || tickCount % 20 != 0) return;
        BlockPos center = respawnOrigin == null ? blockPosition() : respawnOrigin;
        // HOME waits, retrying each second, until a house exists in the current dimension, and
        // then uses the nearest one.
        if (settings.respawn.location == NpcRespawnSettings.Location.HOME) { var house = nearestHouseInternal(); if (house == null) return; center = house.position(); }
        if (settings.respawn.location == NpcRespawnSettings.Location.CUSTOM) {
            // CUSTOM only respawns while the NPC is in the configured dimension.
            if (!level().dimension().identifier().toString().equals(settings.respawn.dimension)) return;
            center = settings.respawn.point.position();
        }
        // Search growing square rings above the respawn center for a free, solid-floored spot.
        for (int dy = 0; dy <= 3; dy++) for (int radius = 0; radius <= 2; radius++)
            for (int dx = -radius; dx <= radius; dx++) for (int dz = -radius; dz <= radius; dz++) {
                // The Chebyshev filter keeps only each ring's border: radius 0 gives 1 cell,
                // radius 1 gives 8 and radius 2 gives 16. That is 25 cells per height, and every
                // ring at dy 0 is tried before dy 1, up to 100 candidates.
                if (Math.max(Math.abs(dx), Math.abs(dz)) != radius) continue;
                BlockPos pos = center.offset(dx, dy, dz);
                // A candidate needs both its own chunk and the one below it loaded, must lie
                // inside build height and the world border, and needs a floor with a sturdy upward
                // face.
                if (!level().hasChunkAt(pos) || !level().hasChunkAt(pos.below())
                    || level().isOutsideBuildHeight(pos) || !level().getWorldBorder().isWithinBounds(pos)
                    || !level().getBlockState(pos.below()).isFaceSturdy(level(), pos.below(), Direction.UP)) continue;
                // The current box is shifted so its feet sit at the block's Y and it is centred on
                // the block in X and Z.
                AABB box = getBoundingBox().move(pos.getX() + 0.5 - getX(), (double) pos.getY() - getY(), pos.getZ() + 0.5 - getZ());
                // The shifted box must be free of collisions and contain no liquid.
                if (!level().noCollision(this, box) || level().containsAnyLiquid(box)) continue;
                // Revival resets the dead flag, timers, health, fire and effects, adds 20 ticks of
                // invulnerability, and clears target and movement before teleporting.
                dead = false; deathTime = 0; hurtTime = 0; setInvulnerableTime(20);
                fallDistance = 0D; setHealth(getMaxHealth()); clearFire(); removeAllEffects();
                setTarget(null); setLastHurtByMob(null); getNavigation().stop(); stopUsingItem();
                setDeltaMovement(Vec3.ZERO); snapTo(pos.getX() + .5D, pos.getY(), pos.getZ() + .5D, getYRot(), 0F);
                // The edit anchor moves too, because tick snaps an edited NPC back to editAnchor
                // and would otherwise return it to the death spot.
                if (editorHeld()) editAnchor = position(); placement.reanchor(this);
                // Clearing the due time and origin ends the wait. Event 100 tells clients to
                // revive their copy.
                respawnDue = 0L; respawnOrigin = null; entityData.set(RESPAWN_WAIT, false); level().broadcastEntityEvent(this, (byte) 100);
                activity(""); equipmentRuntime.respawn(this, settings.equipmentPools); NpcWorldData.track(this);
                return;
            }
    }
    // Event 100 marks a respawn and revives the entity on the client.
    @Override public void handleEntityEvent(byte event) { if (event == 100) { dead = false; deathTime = 0; hurtTime = 0; } else super.handleEntityEvent(event); }
    /**
     * A client copy that still shows death while health is positive and no respawn wait is set is
     * revived here, even when no event 100 arrived.
     */
    @Override public void onSyncedDataUpdated(java.util.List<net.minecraft.network.syncher.SynchedEntityData.DataValue<?>> updates) { super.onSyncedDataUpdated(updates); if (level().isClientSide() && (dead || deathTime > 0) && getHealth() > 0F && !entityData.get(RESPAWN_WAIT)) { dead = false; deathTime = 0; hurtTime = 0; } }
    /**
     * The SLEEP_EMPTY_HANDS, DRM_SCHEDULED, CUSTOM_HITBOX and HITBOX_* accessors mirror settings
     * written in applySettings; HITBOX_W, HITBOX_H and HITBOX_D are in blocks before scale.
     */
    private static final EntityDataAccessor<Boolean> SLEEP_EMPTY_HANDS = SynchedEntityData.defineId(LorvifenNpcEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> DRM_SCHEDULED = SynchedEntityData.defineId(LorvifenNpcEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> CUSTOM_HITBOX = SynchedEntityData.defineId(LorvifenNpcEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Float> HITBOX_W = SynchedEntityData.defineId(LorvifenNpcEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> HITBOX_H = SynchedEntityData.defineId(LorvifenNpcEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> HITBOX_D = SynchedEntityData.defineId(LorvifenNpcEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> HITBOX_EYE = SynchedEntityData.defineId(LorvifenNpcEntity.class, EntityDataSerializers.FLOAT);
    /**
     * Hides hands only on the client, so server-side inventory and drops still see the real
     * stacks.
     */
    private boolean hideSleepingHands() { return level().isClientSide() && isSleeping() && entityData.get(SLEEP_EMPTY_HANDS); }
    /**
     * Client hand slots show the polishing stacks first. Otherwise sleeping can blank hand slots,
     * and cookingHand may replace the main hand with the cooking tool.
     */
    @Override public ItemStack getItemBySlot(net.minecraft.world.entity.EquipmentSlot slot) { if (level().isClientSide() && polishing() && slot.getType() == net.minecraft.world.entity.EquipmentSlot.Type.HAND) return entityData.get(slot == net.minecraft.world.entity.EquipmentSlot.MAINHAND ? POLISH_MAIN : POLISH_OFF); return cookingHand(slot, slot.getType() == net.minecraft.world.entity.EquipmentSlot.Type.HAND && hideSleepingHands() ? ItemStack.EMPTY : super.getItemBySlot(slot)); }
    /**
     * Lies on the bed head that NpcResidenceAccess reports, or on the given block when none is
     * found, then clears movement input so the NPC does not drift off the bed.
     */
    @Override public boolean startSleeping(BlockPos bed) { BlockPos head = NpcResidenceAccess.head(this, bed); if (!super.startSleeping(head == null ? bed : head)) return false; getNavigation().stop(); stopUsingItem(); setXxa(0F); setZza(0F); setJumping(false); return true; }
    @Override public void travel(Vec3 input) { if (isSleeping()) { setDeltaMovement(Vec3.ZERO); return; } super.travel(input); }
    /**
     * Each tick the sleeper is pinned to the bed's block centre at the bed's Y plus 0.6875, but
     * only while that chunk is loaded and the block is still a bed.
     */
    private void anchorSleeping() {
        if (!isSleeping()) return;
        getSleepingPos().ifPresent(bed -> {
            if (level().hasChunkAt(bed) && level().getBlockState(bed).getBlock() instanceof BedBlock) {
                setPos(bed.getX() + .5D, bed.getY() + .6875D, bed.getZ() + .5D);
                setDeltaMovement(Vec3.ZERO);
                fallDistance = 0D;
            }
        });
    }
    public boolean drmScheduled() { return entityData.get(DRM_SCHEDULED); }
    /**
     * Guards against entityData still being null, and against a non-TRUE value.
     */
    private boolean customHitbox() { return entityData != null && Boolean.TRUE.equals(entityData.get(CUSTOM_HITBOX)); }
    /**
     * Unlike vanilla, width and depth are kept separate and multiplied by scale. For example,
     * width 0.6, depth 1.0, height 1.8 at scale 2 gives a 1.2 by 2.0 footprint 3.6 high. Sleeping
     * keeps the vanilla box.
     */
    @Override protected net.minecraft.world.phys.AABB makeBoundingBox(Vec3 position) { if (customHitbox() && getPose() != Pose.SLEEPING) { double scale = getScale(), w = entityData.get(HITBOX_W) * scale, h = entityData.get(HITBOX_H) * scale, d = entityData.get(HITBOX_D) * scale; return new net.minecraft.world.phys.AABB(position.x - w / 2D, position.y, position.z - d / 2D, position.x + w / 2D, position.y + h, position.z + d / 2D); } return super.makeBoundingBox(position); }
    /**
     * EntityDimensions has a single horizontal size, so the larger of width and depth is used, and
     * the eye height is taken unscaled from HITBOX_EYE.
     */
    @Override protected net.minecraft.world.entity.EntityDimensions getDefaultDimensions(Pose pose) { return customHitbox() && pose != Pose.SLEEPING ? net.minecraft.world.entity.EntityDimensions.scalable(Math.max(entityData.get(HITBOX_W), entityData.get(HITBOX_D)), entityData.get(HITBOX_H)).withEyeHeight(entityData.get(HITBOX_EYE)) : super.getDefaultDimensions(pose); }
    /**
     * Dimensions are recomputed when any hitbox value arrives, on both sides.
     */
    @Override public void onSyncedDataUpdated(EntityDataAccessor<?> key) { super.onSyncedDataUpdated(key); if (key == CUSTOM_HITBOX || key == HITBOX_W || key == HITBOX_H || key == HITBOX_D || key == HITBOX_EYE) refreshDimensions(); }
    private static final EntityDataAccessor<String> VISUAL_ENTITY = SynchedEntityData.defineId(LorvifenNpcEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<String> VISUAL_SPECIES = SynchedEntityData.defineId(LorvifenNpcEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<String> VISUAL_DETAILS = SynchedEntityData.defineId(LorvifenNpcEntity.class, EntityDataSerializers.STRING);
    public String visualEntity() { return entityData.get(VISUAL_ENTITY); }
    public String visualSpecies() { return entityData.get(VISUAL_SPECIES); }
    /**
     * cachedVisualDetails is the raw JSON last parsed; visualDetails and modelOffset are derived
     * from it and rebuilt only when the synced string changes.
     */
    private String cachedVisualDetails = "";
    private com.google.gson.JsonObject visualDetails = new com.google.gson.JsonObject();
    private Vec3 modelOffset = Vec3.ZERO;
    /**
     * Malformed JSON, or JSON that is not an object, becomes an empty object. The offset is reset
     * first and set only for an array of exactly three numbers that NpcModelOffset accepts and
     * that is not all zero.
     */
    private com.google.gson.JsonObject visualDetails() {
        String json = entityData.get(VISUAL_DETAILS);
        if (!cachedVisualDetails.equals(json)) {
            cachedVisualDetails = json;
            try {
                visualDetails = com.google.gson.JsonParser.parseString(json).getAsJsonObject();
            } catch (RuntimeException malformed) {
                visualDetails = new com.google.gson.JsonObject();
            }
            modelOffset = Vec3.ZERO;
            if (visualDetails.get("modelOffset") instanceof com.google.gson.JsonArray axes && axes.size() == 3) try {
                double x = axes.get(0).getAsDouble(), y = axes.get(1).getAsDouble(), z = axes.get(2).getAsDouble();
                if (net.lorvifen.npc.core.NpcModelOffset.isValid(x, y, z) && (x != 0D || y != 0D || z != 0D)) modelOffset = new Vec3(x, y, z);
            } catch (IllegalArgumentException | UnsupportedOperationException ignored) {}
        }
        return visualDetails;
    }
    /**
     * Calls visualDetails first so the offset reflects the current synced string.
     */
    public Vec3 modelOffset() { visualDetails(); return modelOffset; }
    /**
     * Missing keys fall back to an empty string; a present key whose value is not a primitive
     * throws from getAsString.
     */
    public String visualNbt() { var o = visualDetails(); return o.has("entityNbt") ? o.get("entityNbt").getAsString() : ""; }
    public String nativeAppearance() { var o = visualDetails(); return o.has("appearance") ? o.get("appearance").getAsString() : ""; }
    public boolean visualTextureOverride() { var o = visualDetails(); return o.has("textureMode") && o.get("textureMode").getAsString().equals("override"); }
    /**
     * Missing asset scale means 1; no clamping is applied here.
     */
    public float visualAssetScale() { var o = visualDetails(); return o.has("assetScale") ? (float) o.get("assetScale").getAsDouble() : 1F; }
    private static final EntityDataAccessor<String> BOSS_ID = SynchedEntityData.defineId(LorvifenNpcEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<Integer> BOSS_COLOR = SynchedEntityData.defineId(LorvifenNpcEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> NAME_DISTANCE = SynchedEntityData.defineId(LorvifenNpcEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> NAME_BACKGROUND = SynchedEntityData.defineId(LorvifenNpcEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> NAME_GLOBAL = SynchedEntityData.defineId(LorvifenNpcEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Float> NAME_X = SynchedEntityData.defineId(LorvifenNpcEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> NAME_Y = SynchedEntityData.defineId(LorvifenNpcEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> NAME_Z = SynchedEntityData.defineId(LorvifenNpcEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Boolean> TITLE_ABOVE = SynchedEntityData.defineId(LorvifenNpcEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> NAME_SLEEP = SynchedEntityData.defineId(LorvifenNpcEntity.class, EntityDataSerializers.BOOLEAN);
    public String bossbarId() { return entityData.get(BOSS_ID); }
    public int bossbarColor() { return entityData.get(BOSS_COLOR); }
    public boolean titleAbove() { return entityData.get(TITLE_ABOVE); }
    public float nameOffsetX() { return entityData.get(NAME_X); }
    public float nameOffsetY() { return entityData.get(NAME_Y); }
    public float nameOffsetZ() { return entityData.get(NAME_Z); }
    public int nameDistance() { return entityData.get(NAME_DISTANCE); }
    public boolean nameBackground() { return entityData.get(NAME_BACKGROUND); }
    public boolean showNameWhileSleeping() { return entityData.get(NAME_SLEEP); }
    public boolean nameplateGlobal() { return entityData.get(NAME_GLOBAL); }
    public String motionState() { return entityData.get(MOTION_STATE); }
    public long motionStart() { return entityData.get(MOTION_START); }
    public float workSwingTicks() { return entityData.get(WORK_SWING_TICKS); }
    public int workInterval() { return entityData.get(WORK_INTERVAL); }
    private long workAnimationUntil; long workAnimationUntil() { return workAnimationUntil; }
    /**
     * The interval is clamped to 5..1200 ticks, and the animation lasts 20 ticks beyond it. For
     * example, interval 2 becomes 5, and the animation runs until now plus 25.
     */
    public void workAnimation(int interval) { workAnimationUntil = level().getGameTime() + Math.max(5, Math.min(1200, interval)) + 20; entityData.set(WORK_INTERVAL, Math.max(5, Math.min(1200, interval))); activity("work"); }
    /**
     * Attack time comes from the swing progress. For the listed work states during the work
     * activity, elapsed ticks are rescaled so one work swing spans the clip length; for example,
     * 10 elapsed ticks with length 40 and a duration of 20 gives 20. Any other state returns raw
     * elapsed ticks.
     */
    public float motionTime(float partial, int length) {
        if (motionState().equals("attack")) return net.lorvifen.npc.core.NpcSwingMotion.time(getSwingAnimation(partial), length);
        float elapsed = Math.max(0F, level().getGameTime() - motionStart() + partial);
        return activity().equals("work") && java.util.Set.of("work", "mine", "lumber", "farm", "haul", "gather").contains(motionState()) ? (float) (elapsed * length / net.lorvifen.npc.core.NpcWorkMotion.duration(workSwingTicks())) : elapsed;
    }
    /**
     * Resolution order: a direct binding, then the scheduled pose unless the state is one that
     * overrides schedules, then null to let default poses play, or "none" when default poses are
     * disabled.
     */
    public String motionBinding(String state) { String direct = directMotionBinding(state); if (direct != null) return direct; String scheduled = entityData.get(SCHEDULE_POSE); if (!scheduled.isEmpty() && !java.util.Set.of("death", "hurt", "attack", "sleep", "ranged", "interact").contains(state)) return scheduled; return entityData.get(DEFAULT_POSES) ? null : "none"; }
    private String directMotionBinding(String state) {
        // The bindings map is reparsed only when the synced JSON changes. The lumber, farm, haul
        // and gather states borrow the "work" binding when they have none of their own; mine does
        // not.
        String json = entityData.get(MOTION_BINDINGS); if (!json.equals(cachedBindingsJson)) { cachedBindingsJson = json; java.util.HashMap<String, String> map = new java.util.HashMap<>(); com.google.gson.JsonParser.parseString(json).getAsJsonObject().entrySet().forEach(e -> map.put(e.getKey(), e.getValue().getAsString())); cachedBindings = map; }
        if (cachedBindings.containsKey(state)) return cachedBindings.get(state);
        if (java.util.Set.of("lumber", "farm", "haul", "gather").contains(state) && cachedBindings.containsKey("work")) return cachedBindings.get("work");
        return null;
    }
    /**
     * Picks one motion state per server tick. Priority runs death, hurt, sleep, attack (swinging
     * outside work), ride, swim, crouch, work, then movement, then rest, drm, guard and idle.
     * Horizontal travel counts as moving above 0.0001 squared blocks, which is more than 0.01
     * blocks per tick.
     */
    private void updateMotionState() {
        var scheduled = ownsAi() ? dayEntryInternal() : null;
        String state = deathTime > 0 ? "death" : hurtTime > 0 ? "hurt" : isSleeping() ? "sleep" : isSwinging() && !activity().equals("work") ? "attack"
            : isPassenger() ? "ride" : isInWater() ? "swim" : isCrouching() ? "crouch" : activity().equals("work") ? "work" : (getX() - xo) * (getX() - xo) + (getZ() - zo) * (getZ() - zo) > 0.0001 ? isSprinting() ? "sprint" : "walk" : activity().equals("work") ? "work" : activity().equals("rest") ? "rest" :
            activity().equals("drm") ? "drm" : settings.mode == NpcSettings.Mode.GUARD ? "guard" : "idle";
        // Drawing a projectile weapon shows "aim"; a swing while holding a bow or crossbow becomes
        // "ranged".
        if (isUsingItem() && getUseItem().getItem() instanceof net.minecraft.world.item.ProjectileWeaponItem) state = "aim"; if (state.equals("attack") && (getMainHandItem().getItem() instanceof net.minecraft.world.item.BowItem || getMainHandItem().getItem() instanceof net.minecraft.world.item.CrossbowItem)) state = "ranged";
        // The schedule refines only ordinary states. A work entry maps its work kind to a specific
        // clip unless the NPC is walking, and follow, wander and wait entries rename walk or idle.
        if (scheduled != null && !java.util.Set.of("death", "hurt", "attack", "sleep", "ranged", "aim", "swim", "ride", "crouch", "interact").contains(state)) {
            if (scheduled.activity == NpcDayCycle.Activity.WORK && activity().equals("work") && !state.equals("walk") && !state.equals("sprint")) state = switch (scheduled.work) {case MINE -> "mine"; case LUMBER -> "lumber"; case FARM -> "farm"; case HAUL -> "haul"; case GATHER -> "gather"; case PATROL -> "patrol"; default -> "work";};
            else if (scheduled.activity == NpcDayCycle.Activity.FOLLOW && state.equals("walk")) state = "follow"; else if (scheduled.activity == NpcDayCycle.Activity.WANDER && state.equals("walk")) state = "wander"; else if (scheduled.activity == NpcDayCycle.Activity.WAIT && state.equals("idle")) state = "wait";
        }
        boolean stationary = java.util.Set.of("idle", "guard", "wait", "rest", "drm").contains(state);
        // A greeting replaces stationary states, or any state when there is no target and the
        // interaction pause applies, provided the preset allows it and the current pose is not one
        // kept through greetings.
        if (interactionActive() && (stationary || getTarget() == null && interactionPaused()) && net.lorvifen.npc.core.NpcHumanoidPresets.allowsScheduledPose(state) && !keepsPoseDuringGreeting(scheduled, state)) state = "interact";
        // Carrying outranks movement clips when there is no target. Block cargo wins over the
        // take_items activity.
        if (getTarget() == null && !java.util.Set.of("death", "hurt", "attack", "sleep", "interact").contains(state)) { if (blockCargo.present()) state = "carry"; else if (activity().equals("take_items")) state = "take_items"; }
        updateSchedulePose(scheduled, state);
        // MOTION_START restarts on the first tick, on any state change, when a fresh hit resets
        // hurtTime to hurtDuration, or when a new swing begins at animation 0, so clips replay
        // from the start.
        if (tickCount == 0 || !state.equals(motionState()) || (state.equals("hurt") && hurtTime == hurtDuration) || (state.equals("attack") && getSwingAnimation(0F) == 0F)) { entityData.set(MOTION_STATE, state); entityData.set(MOTION_START, level().getGameTime()); }
    }
    /**
     * Decides whether the current pose stays on during a greeting. An explicit greeting binding
     * other than "none" always replaces the pose. Otherwise the pose comes from the direct
     * binding, then from the scheduled pose. With default poses enabled, the global bindings are
     * consulted: a global greeting other than "wave" or "none" wins, and a missing local pose
     * falls back to the global binding for the state.
     */
    private boolean keepsPoseDuringGreeting(NpcDayCycle.Entry scheduled, String state) {
        String greeting = directMotionBinding("interact");
        if (greeting != null && !greeting.equals("none")) return false;
        String pose = directMotionBinding(state);
        if (pose == null && scheduled != null && !scheduled.pose.isEmpty()) pose = scheduled.pose;
        if (!entityData.get(DEFAULT_POSES)) return net.lorvifen.npc.core.NpcHumanoidPresets.keepsPoseDuringGreeting(pose);
        if (pose != null && !net.lorvifen.npc.core.NpcHumanoidPresets.keepsPoseDuringGreeting(pose)) return false;
        NpcGlobalSettings global;
        // The cast assumes a server level. When NpcGlobalStore throws IllegalStateException, the
        // decision falls back to the local pose alone.
        try { global = net.lorvifen.npc.NpcGlobalStore.get(((ServerLevel) level()).getServer()); }
        catch (IllegalStateException unavailable) { return net.lorvifen.npc.core.NpcHumanoidPresets.keepsPoseDuringGreeting(pose); }
        String globalGreeting = global.bindings.get("interact");
        if (greeting == null && globalGreeting != null && !globalGreeting.equals("wave") && !globalGreeting.equals("none")) return false;
        return net.lorvifen.npc.core.NpcHumanoidPresets.keepsPoseDuringGreeting(pose == null ? global.bindings.get(state) : pose);
    }
    /**
     * Publishes the scheduled pose for the client. A preset pose is dropped when the current state
     * does not allow presets, or when the state has a direct binding.
     */
    private void updateSchedulePose(NpcDayCycle.Entry scheduled, String state) {
        String pose = scheduled == null ? "" : scheduled.pose; boolean preset = net.lorvifen.npc.core.NpcHumanoidPresets.isPreset(pose); long now = level().getGameTime();
        if (preset && (!net.lorvifen.npc.core.NpcHumanoidPresets.allowsScheduledPose(state) || directMotionBinding(state) != null)) pose = "";
        // A non-looping hug plays once per occurrence of its schedule entry, through scheduledHug,
        // and is cleared when play refuses or the motion is unknown. Any other pose stops a
        // running hug.
        if ("dnpc_hug".equals(pose)) {
            var motion = net.lorvifen.npc.NpcGlobalStore.get(((ServerLevel) level()).getServer()).motions.get(pose);
            if (motion == null || !motion.loop && !scheduledHug.play(scheduled.workSite.id, scheduleOccurrence(scheduled), now, motion.length)) pose = "";
        } else scheduledHug.stop();
        String previous = entityData.get(SCHEDULE_POSE);
        if (!pose.equals(previous)) {
            entityData.set(SCHEDULE_POSE, pose);
            // Preset poses time themselves from SCHEDULE_POSE_START. Entering or leaving a
            // non-preset pose restarts MOTION_START instead.
            if (net.lorvifen.npc.core.NpcHumanoidPresets.isPreset(pose)) entityData.set(SCHEDULE_POSE_START, now);
            if ((!previous.isEmpty() && !net.lorvifen.npc.core.NpcHumanoidPresets.isPreset(previous)) || (!pose.isEmpty() && !net.lorvifen.npc.core.NpcHumanoidPresets.isPreset(pose))) entityData.set(MOTION_START, now);
        }
    }
    public float humanoidPresetTime(String id, float partial) {
        // The schedule pose clock is used only when the requested id is the current scheduled
        // pose; otherwise the generic motion start is used.
        long started = id.equals(entityData.get(SCHEDULE_POSE)) ? entityData.get(SCHEDULE_POSE_START) : motionStart();
        return Math.max(0F, level().getGameTime() - started + partial);
    }
    private String cachedBindingsJson = ""; private Map<String, String> cachedBindings = Map.of();
    private static final EntityDataAccessor<Integer> WORK_INTERVAL = SynchedEntityData.defineId(LorvifenNpcEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Float> WORK_SWING_TICKS = SynchedEntityData.defineId(LorvifenNpcEntity.class, EntityDataSerializers.FLOAT);
    /**
     * residenceExit and residenceExitUntil remember the bed just left and a deadline, so doors
     * stay usable while the NPC walks out.
     */
    private final NpcWorkSites workSites = new NpcWorkSites(); private BlockPos residenceExit; private long residenceExitUntil; NpcWorkSites workSites() { return workSites; }
    /**
     * Door opening for the residence is allowed while the NPC wants sleep, or for up to 400 ticks
     * after waking.
     */
    boolean residenceDoorAccess() { return settings.sleepOpenDoors && (wantsSleep() || residenceExit != null && level().getGameTime() < residenceExitUntil); }
    void finishResidenceDeparture() { residenceExit = null; }
    /**
     * The wake position must be computed before super.stopSleeping clears the sleeping position.
     * Only the server-side AI owner moves the NPC and opens the 400-tick door window.
     */
    @Override public void stopSleeping() {
        BlockPos bed = getSleepingPos().orElse(null);
        Vec3 wake = bed != null && !level().isClientSide() && ownsAi() ? NpcResidenceAccess.wakePosition(this, bed) : null;
        super.stopSleeping();
        if (bed == null || level().isClientSide() || !ownsAi()) return;
        if (wake != null) setPos(wake);
        residenceExit = bed; residenceExitUntil = level().getGameTime() + 400L; getNavigation().stop(); setDeltaMovement(Vec3.ZERO);
    }
    private final NpcBlockCargo blockCargo = new NpcBlockCargo();
    private static final EntityDataAccessor<ItemStack> CARRY = SynchedEntityData.defineId(LorvifenNpcEntity.class, EntityDataSerializers.ITEM_STACK);
    private static final EntityDataAccessor<Boolean> CARRY_OFF = SynchedEntityData.defineId(LorvifenNpcEntity.class, EntityDataSerializers.BOOLEAN);
    private int carrySlot = -1; private NpcTransferSettings.Hand carryHand = NpcTransferSettings.Hand.NONE;
    public NpcBlockCargo blockCargo() { return blockCargo; }
    public void itemCarry(int slot, NpcTransferSettings.Hand hand) { carrySlot = slot; carryHand = hand; updateCarry(); }
    public void clearItemCarry() { carrySlot = -1; carryHand = NpcTransferSettings.Hand.NONE; }
    public ItemStack carryDisplay() { return entityData.get(CARRY); }
    /**
     * Block cargo takes precedence over an item carried from an inventory slot. The shown stack is
     * emptied while fighting, with no hand, without AI ownership, or for item carry outside a
     * take-items entry or a work entry that one of the job handlers or GATHER covers.
     */
    private void updateCarry() {
        boolean cargo = blockCargo.present(); var hand = cargo ? blockCargo.hand() : carryHand;
        ItemStack stack = cargo ? blockCargo.display(this) : carrySlot >= 0 && carrySlot < inventorySlots() ? inventory.getItem(carrySlot) : ItemStack.EMPTY;
        if (getTarget() != null || hand == NpcTransferSettings.Hand.NONE || !ownsAi() || !cargo && (dayEntryInternal() == null || dayEntryInternal().activity != NpcDayCycle.Activity.TAKE_ITEMS && (dayEntryInternal().activity != NpcDayCycle.Activity.WORK || !NpcJobTask.handles(dayEntryInternal().work) && !NpcNatureWork.handles(dayEntryInternal().work) && !NpcCreateJobsController.handles(dayEntryInternal()) && dayEntryInternal().work != NpcDayCycle.Work.GATHER))) stack = ItemStack.EMPTY;
        // Only a single-count copy is synced, and it is written only when it differs, to avoid
        // resending every tick.
        ItemStack display = stack.isEmpty() ? stack : stack.copyWithCount(1);
        if (!ItemStack.matches(entityData.get(CARRY), display)) entityData.set(CARRY, display);
        entityData.set(CARRY_OFF, hand == NpcTransferSettings.Hand.OFF);
    }
    /**
     * Client priority: polishing stacks, then empty hands during kinetic work or sleep, then the
     * carried display when it is in the main hand, and finally the cooking tool through
     * cookingHand. The server sees the real stack apart from the cooking check.
     */
    @Override public ItemStack getMainHandItem() { if (level().isClientSide() && polishing()) return entityData.get(POLISH_MAIN); if (level().isClientSide() && kineticTarget() != null) return ItemStack.EMPTY; if (hideSleepingHands()) return ItemStack.EMPTY; return cookingHand(EquipmentSlot.MAINHAND, level().isClientSide() && !entityData.get(CARRY_OFF) && !entityData.get(CARRY).isEmpty() ? entityData.get(CARRY) : super.getMainHandItem()); }
    /**
     * Same order as the main hand, except the carried display shows here only when CARRY_OFF is
     * set, and no cooking tool applies.
     */
    @Override public ItemStack getOffhandItem() { if (level().isClientSide() && polishing()) return entityData.get(POLISH_OFF); if (level().isClientSide() && kineticTarget() != null) return ItemStack.EMPTY; if (hideSleepingHands()) return ItemStack.EMPTY; return level().isClientSide() && entityData.get(CARRY_OFF) && !entityData.get(CARRY).isEmpty() ? entityData.get(CARRY) : super.getOffhandItem(); }
    boolean cookingLook(Vec3 point, int duration) { return cookingLook.aim(this, point, duration); }
    private static final EntityDataAccessor<ItemStack> COOK_TOOL = SynchedEntityData.defineId(LorvifenNpcEntity.class, EntityDataSerializers.ITEM_STACK);
    private long cookingToolUntil;
    private final NpcCookingLook cookingLook = new NpcCookingLook();
    public ItemStack cookingToolDisplay() { return entityData.get(COOK_TOOL); }
    void cookingMotionStart() { entityData.set(MOTION_START, level().getGameTime()); }
    /**
     * Server only. The tool is shown for duration ticks from now as a single-count copy, and
     * synced only when it changes; an empty stack with 0 clears it.
     */
    public void cookingTool(ItemStack stack, int duration) { if (level().isClientSide()) return; ItemStack shown = stack.isEmpty() ? ItemStack.EMPTY : stack.copyWithCount(1); cookingToolUntil = level().getGameTime() + duration; if (!ItemStack.matches(shown, entityData.get(COOK_TOOL))) entityData.set(COOK_TOOL, shown); }
    /**
     * The cooking tool replaces the main hand on the client only while a cook_ activity runs and
     * the hands are not hidden for sleep.
     */
    private ItemStack cookingHand(net.minecraft.world.entity.EquipmentSlot slot, ItemStack fallback) { return slot == net.minecraft.world.entity.EquipmentSlot.MAINHAND && level().isClientSide() && !hideSleepingHands() && activity().startsWith("cook_") ? entityData.get(COOK_TOOL) : fallback; }
    /**
     * Skips work when neither a tool nor a cook_ activity is present. Otherwise the tool and
     * activity are cleared once the display expires, AI ownership or the COOK work entry ends, a
     * target appears, or an interaction pause applies.
     */
    private void updateCookingTool() { if (entityData.get(COOK_TOOL).isEmpty() && !activity().startsWith("cook_")) return; var entry = dayEntryInternal(); if (level().getGameTime() >= cookingToolUntil || !ownsAi() || getTarget() != null || interactionPaused() || entry == null || entry.activity != NpcDayCycle.Activity.WORK || entry.work != NpcDayCycle.Work.COOK) { cookingTool(ItemStack.EMPTY, 0); if (activity().startsWith("cook_")) activity(""); } }
    public NpcCookingCargo cookingCargo() { return cookingCargo; }
    public void cookingStatus(String value) { cookingStatus = value; }
    public NpcRideController ride() { return ride; }
    public NpcCreateJobsController createJobs() { return createJobs; }
    private static final EntityDataAccessor<ItemStack> POLISH_MAIN = SynchedEntityData.defineId(LorvifenNpcEntity.class, EntityDataSerializers.ITEM_STACK);
    private static final EntityDataAccessor<ItemStack> POLISH_OFF = SynchedEntityData.defineId(LorvifenNpcEntity.class, EntityDataSerializers.ITEM_STACK);
    private static final EntityDataAccessor<Long> POLISH_START = SynchedEntityData.defineId(LorvifenNpcEntity.class, EntityDataSerializers.LONG);
    /**
     * Both hand stacks must be set; a single stack does not count as polishing.
     */
    public boolean polishing() { return activity().equals("create_polish") && !entityData.get(POLISH_MAIN).isEmpty() && !entityData.get(POLISH_OFF).isEmpty(); }
    public long polishingStart() { return entityData.get(POLISH_START); }
    /**
     * Server only. The start time is stamped when the main stack goes from empty to filled, and
     * each stack is copied and synced only when it changes.
     */
    public void polishingHands(ItemStack main, ItemStack off) { if (level().isClientSide()) return; if (entityData.get(POLISH_MAIN).isEmpty() && !main.isEmpty()) entityData.set(POLISH_START, level().getGameTime()); if (!ItemStack.matches(entityData.get(POLISH_MAIN), main)) entityData.set(POLISH_MAIN, main.copy()); if (!ItemStack.matches(entityData.get(POLISH_OFF), off)) entityData.set(POLISH_OFF, off.copy()); }
    private final NpcKineticWorkController kinetics = new NpcKineticWorkController();
    private final NpcPlacementController placement = new NpcPlacementController();
    public NpcKineticWorkController kinetics() { return kinetics; }
    public float kineticScale() { return getScale(); }
    public BlockPos kineticTarget() { return NpcKineticWorkController.target(activity()); }
    /**
     * A finite height from NpcCreateSeats replaces only the Y of the vanilla attachment point; X
     * and Z stay.
     */
    @Override public net.minecraft.world.phys.Vec3 getVehicleAttachmentPoint(Entity vehicle) {
        net.minecraft.world.phys.Vec3 point = super.getVehicleAttachmentPoint(vehicle);
        double height = NpcCreateSeats.humanoidAttachmentY(this, vehicle);
        return Double.isFinite(height) ? new net.minecraft.world.phys.Vec3(point.x, height, point.z) : point;
    }
    /**
     * A fixed position holds unless ride, kinetic or job controllers currently release placement.
     * On the client, a seated NPC is not locked, so vehicle movement still shows.
     */
    public boolean positionLocked() { return fixedPosition() && (!level().isClientSide() || !isPassenger()) && !ride.releasesPlacement() && !kinetics.releasesPlacement() && !createJobs.releasesPlacement(); }
    /**
     * Counts occurrences against the overworld clock rather than the current level's clock.
     */
    public long scheduleOccurrence(NpcDayCycle.Entry action) { return settings.dayCycle.occurrence(level().getOverworldClockTime(), action); }
    private static final EntityDataAccessor<Boolean> FIXED_POSITION = SynchedEntityData.defineId(LorvifenNpcEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> FIXED_ROTATION = SynchedEntityData.defineId(LorvifenNpcEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Float> BODY_YAW = SynchedEntityData.defineId(LorvifenNpcEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> HEAD_YAW = SynchedEntityData.defineId(LorvifenNpcEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> HEAD_PITCH = SynchedEntityData.defineId(LorvifenNpcEntity.class, EntityDataSerializers.FLOAT);
    private Vec3 editAnchor;
    private float editYaw;
    private float editPitch;
    private float editHead;
    private float editBody;
    public boolean fixedPosition() { return entityData.get(FIXED_POSITION); }
    public boolean fixedRotation() { return entityData.get(FIXED_ROTATION); }
    public float fixedBodyYaw() { return entityData.get(BODY_YAW); }
    public float fixedHeadYaw() { return entityData.get(HEAD_YAW); }
    public float fixedHeadPitch() { return entityData.get(HEAD_PITCH); }
    /**
     * settings can be null before construction finishes, so the lock is checked only once they
     * exist.
     */
    @Override public void move(net.minecraft.world.entity.MoverType type, Vec3 movement) { if (settings != null && positionLocked()) { setDeltaMovement(Vec3.ZERO); return; } super.move(type, movement); }
    /**
     * Expired editor holds are pruned on every query; the client never reports a hold.
     */
    public boolean editorHeld() { if (editingPlayers == null || level().isClientSide()) return false; editingPlayers.values().removeIf(expiry -> expiry < level().getGameTime()); return !editingPlayers.isEmpty(); }
    /**
     * The pose snapshot is taken only when no editor already holds the NPC, so a second editor
     * does not overwrite the first anchor. The hold lasts ticks from now for this player.
     */
    public void holdEditor(java.util.UUID player, int ticks) { pauseForEditor(); if (!editorHeld()) { editAnchor = position(); editYaw = getYRot(); editPitch = getXRot(); editHead = yHeadRot; editBody = yBodyRot; } editingPlayers.put(player, level().getGameTime() + ticks); getNavigation().stop(); setTarget(null); }
    public void releaseEditor(java.util.UUID player) { editingPlayers.remove(player); }
    @Override public boolean isEffectiveAi() { return !editorHeld() && super.isEffectiveAi(); }

    private static final EntityDataAccessor<String> PART_SCALES = SynchedEntityData.defineId(LorvifenNpcEntity.class, EntityDataSerializers.STRING);
    private String cachedPartScalesJson = "";
    private net.lorvifen.npc.core.NpcPartScales cachedPartScales = new net.lorvifen.npc.core.NpcPartScales();
    /**
     * The cache is replaced only after validate succeeds; a failing parse or validation throws to
     * the caller and leaves the old values cached.
     */
    public double partScale(String part, int axis) { String json = entityData.get(PART_SCALES); if (!cachedPartScalesJson.equals(json)) { var scales = NpcSettings.GSON.fromJson(json, net.lorvifen.npc.core.NpcPartScales.class); scales.validate(); cachedPartScales = scales; cachedPartScalesJson = json; } return cachedPartScales.value(part, axis); }

    private static final EntityDataAccessor<String> FISHING_VISUAL = SynchedEntityData.defineId(LorvifenNpcEntity.class, EntityDataSerializers.STRING);
    private String fishingVisualData = "";
    private net.lorvifen.npc.core.NpcFishingLine.Cast fishingVisualCache;
    /**
     * Decoded only when the synced string changes; the result may be null when
     * NpcFishingLine.decode gives none.
     */
    public net.lorvifen.npc.core.NpcFishingLine.Cast fishingVisual() {
        String data = entityData.get(FISHING_VISUAL);
        if (!data.equals(fishingVisualData)) { fishingVisualData = data; fishingVisualCache = net.lorvifen.npc.core.NpcFishingLine.decode(data); }
        return fishingVisualCache;
    }
    /**
     * A line is drawn only for a living, visible NPC with AI that holds a fishing rod and whose
     * cast is still visible at the current game time.
     */
    public boolean fishingVisualActive() { return isAlive() && !isNoAi() && !isInvisible() && getMainHandItem().getItem() instanceof net.minecraft.world.item.FishingRodItem && net.lorvifen.npc.core.NpcFishingLine.visible(fishingVisual(), level().getGameTime()); }
    void fishingCast(net.minecraft.core.BlockPos target) {
        // A new cast starts now with a reel time of -1, the value finishFishingVisual reads as
        // "not reeling".
        entityData.set(FISHING_VISUAL, new net.lorvifen.npc.core.NpcFishingLine.Cast(target.getX(), target.getY(), target.getZ(), level().getGameTime(), -1L).encode());
    }
    void fishingReel() {
        var cast = fishingVisual(); if (cast != null) entityData.set(FISHING_VISUAL, cast.reel(level().getGameTime()).encode());
    }
    void clearFishingVisual() { entityData.set(FISHING_VISUAL, ""); }
    /**
     * Clears when there is no cast, it is not being reeled, or it has stopped being visible.
     */
    void finishFishingVisual() { var cast = fishingVisual(); if (cast == null || cast.reeling() < 0L || !net.lorvifen.npc.core.NpcFishingLine.visible(cast, level().getGameTime())) clearFishingVisual(); }
    private static final EntityDataAccessor<Long> SCHEDULE_POSE_START = SynchedEntityData.defineId(LorvifenNpcEntity.class, EntityDataSerializers.LONG);
    private NpcDayCycle.Entry huntingEntry; private net.minecraft.world.entity.LivingEntity huntingPrey;
    void huntingTarget(NpcDayCycle.Entry entry, net.minecraft.world.entity.LivingEntity target) { huntingEntry = entry; huntingPrey = target; }
    /**
     * The prey counts only while the same schedule entry that recorded it is current and still a
     * scheduled hunt.
     */
    boolean huntingTarget(net.minecraft.world.entity.LivingEntity target) { return target != null && target == huntingPrey && huntingEntry == dayEntryInternal() && NpcHuntingGoal.scheduled(huntingEntry); }
    /**
     * The schedule cache is keyed by the day cycle's identity and the clock time, so one lookup
     * serves every call in the same tick.
     */
    private long cachedScheduleTime = Long.MIN_VALUE; private net.lorvifen.npc.NpcDayCycle cachedSchedule; private net.lorvifen.npc.NpcDayCycle.Entry cachedEntry;
    public net.lorvifen.npc.NpcDayCycle.Entry dayEntry() { return settingsSave.expose(dayEntryInternal()); }
    /**
     * The ride controller may substitute its own entry for the scheduled one.
     */
    net.lorvifen.npc.NpcDayCycle.Entry dayEntryInternal() { return ride.entry(this, scheduledEntryInternal()); }
    public NpcDayCycle.Entry scheduledEntry() { return settingsSave.expose(scheduledEntryInternal()); }
    /**
     * Employed NPCs on the server take their entry from the employment controller. Otherwise the
     * entry is recomputed when the day cycle object or the overworld time changes, seeded with the
     * low bits of the UUID.
     */
    NpcDayCycle.Entry scheduledEntryInternal() { if (NpcEmploymentController.managed(this) && !level().isClientSide()) return employment.entry(this); long time = level().getOverworldClockTime(); if (cachedSchedule != settings.dayCycle || cachedScheduleTime != time) { cachedSchedule = settings.dayCycle; cachedScheduleTime = time; cachedEntry = settings.dayCycle.at(time, getUUID().getLeastSignificantBits()); } return cachedEntry; }
    public String activity() { return entityData.get(ACTIVITY); }
    void activity(String value) { entityData.set(ACTIVITY, value); }
    /**
     * Employment can forbid combat outright or mark the other entity as friendly. Otherwise the
     * target must be alive and not this NPC, must not be a creative or spectator player, must not
     * be a protected friend, and must pass vanilla canAttack.
     */
    public boolean canFight(net.minecraft.world.entity.LivingEntity other) { if (NpcEmploymentController.managed(this) && other != null && (!employment.combat(this) || employment.friendly(other))) return false; return other != null && other.isAlive() && other != this && (!(other instanceof Player p) || !p.isCreative() && !p.isSpectator()) && (!settings.relations.protectFriends || settings.relations.toward(this, other) != NpcRelations.Attitude.FRIENDLY) && canAttack(other); }
    /**
     * Without the right to live, no hit lands. An AI-owning NPC also refuses living targets that
     * canFight rejects.
     */
    @Override public boolean doHurtTarget(ServerLevel serverLevel, Entity target) { if (!NpcActorAuthorityService.canLive(this)) return false; return ownsAi() && target instanceof net.minecraft.world.entity.LivingEntity other && !canFight(other) ? false : super.doHurtTarget(serverLevel, target); }
    boolean canRoam() { return !isSleeping() && interactionPause == 0 && (settings.mode == NpcSettings.Mode.WANDER || settings.mode == NpcSettings.Mode.GUARD); }
    /**
     * Employed NPCs fight when the contract allows it and the task is GUARD, aggression is not
     * passive, or the target is scheduled prey. Otherwise scheduled prey always enables combat,
     * and BY_MODE aggression fights only in GUARD or FOLLOW mode.
     */
    boolean combatEnabled() { if (NpcEmploymentController.managed(this)) return ownsAi() && employment.combat(this) && (employment.contract().task.equals("GUARD") || settings.aggression != NpcSettings.Aggression.PASSIVE || huntingTarget(getTarget())); return ownsAi() && (huntingTarget(getTarget()) || settings.aggression != NpcSettings.Aggression.PASSIVE && (settings.aggression != NpcSettings.Aggression.BY_MODE || settings.mode == NpcSettings.Mode.GUARD || settings.mode == NpcSettings.Mode.FOLLOW)); }
    /**
     * Monsters are hunted by HOSTILE NPCs, or BY_MODE ones in GUARD mode; employed NPCs hunt only
     * under a GUARD contract.
     */
    boolean huntMonsters() { if (NpcEmploymentController.managed(this)) return combatEnabled() && employment.contract().task.equals("GUARD"); return combatEnabled() && (settings.aggression == NpcSettings.Aggression.HOSTILE || settings.aggression == NpcSettings.Aggression.BY_MODE && settings.mode == NpcSettings.Mode.GUARD); }
    /**
     * A pause counts only when the current entry, if any, opts into pausing for interaction.
     */
    boolean interactionPaused() { var entry = dayEntryInternal(); return interactionPause > 0 && (entry == null || entry.pauseForInteraction); }
    NpcSettings aiSettings() { return settings; }
    private final NpcLumberPlans lumberPlans = new NpcLumberPlans();
    /**
     * Not pushable before settings exist, when pinned to a fixed position, or while sleeping.
     */
    @Override public boolean isPushable() { return settings != null && settings.pushable && !fixedPosition() && !isSleeping() && super.isPushable(); }
    NpcLumberPlans lumberPlans() { return lumberPlans; }
    private Tag invalidWorkCargo;
    private NpcMiningProgress miningProgress = new NpcMiningProgress();
    private long workOrdinal;
    private NpcWorkCargo workCargo = new NpcWorkCargo();
    private String backgroundPlan = "";
    public net.lorvifen.npc.core.NpcMiningProgress miningProgress() { return miningProgress; }
    public long workOrdinal() { return workOrdinal; }
    /**
     * The ordinal may only stay the same or grow; a lower value throws.
     */
    public void workOrdinal(long value) { if (value < workOrdinal) throw new IllegalArgumentException("work_ordinal"); workOrdinal = value; }
    public NpcWorkCargo workCargo() { return workCargo; }
    /**
     * Each link is checked for null, since this may be asked before settings are complete.
     */
    public boolean backgroundPermission() { return settings != null && settings.dayCycle != null && settings.dayCycle.unloadedExecution != null && settings.dayCycle.unloadedExecution.enabled; }
    public boolean backgroundEnabled() { return backgroundPermission() && settings.dayCycle.enabled; }
    public String backgroundPlan() { return backgroundPlan; }
    /**
     * Null or an oversized plan throws and keeps the previous plan.
     */
    public void backgroundPlan(String value) { if (value == null || value.length() > NpcBackgroundDefinition.MAX_JSON) throw new IllegalArgumentException("background_definition_size"); backgroundPlan = value; }
    public void backgroundReanchor() { placement.reanchor(this); }
    private NpcSettings settings = new NpcSettings();
    private final NpcSettingsSaveSnapshot settingsSave = new NpcSettingsSaveSnapshot();
    /**
     * Callers get a copy, so edits made through it do not reach the live settings without
     * applySettings.
     */
    public NpcSettings settings() { return settings.copy(); }
    <T> T exposeOwnedSettings(T mutable) { return settingsSave.expose(mutable); }
    /**
     * The packed JSON is cached by settingsSave, and every mutation above invalidates it first.
     */
    private String packedSettingsForSave() { return settingsSave.packed(settings::toPackedJson); }
    public net.lorvifen.npc.NpcRelations.Attitude relationTo(net.minecraft.world.entity.LivingEntity other) { return other == null ? NpcRelations.Attitude.NEUTRAL : settings.relations.toward(this, other); }
    private long revision;
    public long revision() { return revision; }
    /**
     * Any change to the container bumps revision through inventoryChanged. The container always
     * has MAX_INVENTORY_SLOTS, while settings decide how many are in use.
     */
    private final net.minecraft.world.SimpleContainer inventory = new net.minecraft.world.SimpleContainer(NpcSettings.MAX_INVENTORY_SLOTS) { @Override public void setChanged() { super.setChanged(); inventoryChanged(); } };
    private Tag invalidCookingCargo;
    private NpcCookingCargo cookingCargo = new NpcCookingCargo();
    private String cookingStatus = "idle";
    public net.minecraft.world.SimpleContainer inventory() { return inventory; }
    public int inventorySlots() { return settings.inventorySlots; }
    public void inventoryChanged() { revision += 1; }
    /**
     * Loadout slots: 0 and 1 are idle main and off hand, 2 and 3 combat main and off hand, 4 the
     * ranged main-hand weapon.
     */
    private final net.minecraft.world.SimpleContainer loadout = new net.minecraft.world.SimpleContainer(6);
    private boolean combatLoadout;
    private boolean loadoutReady;
    public net.minecraft.world.SimpleContainer loadout() { return loadout; }
    /**
     * Seeds the idle slots from the current hands once, so an NPC without a saved loadout keeps
     * what it holds.
     */
    public void initializeLoadout() { if (!loadoutReady) { loadout.setItem(0, getMainHandItem()); loadout.setItem(1, getOffhandItem()); loadoutReady = true; } }
    public void loadoutChanged() { loadoutReady = true; syncLoadout(); inventoryChanged(); }
    /**
     * Combat means a living target. Empty combat slots fall back to the idle stacks, and a
     * non-melee style prefers slot 4 when filled. Hands are compared by identity, so items are
     * re-equipped, and any item use stopped, only when a different stack object would be held.
     */
    private void syncLoadout() { if (!loadoutReady || !ownsAi() || !isAlive()) return; boolean combat = getTarget() != null && getTarget().isAlive(); var main = loadout.getItem(combat ? 2 : 0); var off = loadout.getItem(combat ? 3 : 1); if (combat && main.isEmpty()) main = loadout.getItem(0); if (combat && off.isEmpty()) off = loadout.getItem(1); if (combat && settings.combatStyle != NpcSettings.CombatStyle.MELEE && !loadout.getItem(4).isEmpty()) main = loadout.getItem(4); if (getMainHandItem() != main || getOffhandItem() != off) { if (isUsingItem()) stopUsingItem(); setItemSlot(EquipmentSlot.MAINHAND, main); setItemSlot(EquipmentSlot.OFFHAND, off); } combatLoadout = combat; }
    public void copyIdleHands(net.minecraft.world.entity.player.Player player) { initializeLoadout(); loadout.setItem(0, player.getMainHandItem().copy()); loadout.setItem(1, player.getOffhandItem().copy()); loadoutChanged(); }
    private net.minecraft.core.NonNullList<ItemStack> loadoutItems() { var items = net.minecraft.core.NonNullList.withSize(6, ItemStack.EMPTY); for (int i = 0; i < 6; i++) items.set(i, loadout.getItem(i)); return items; }
    /**
     * Reading marks the loadout ready and applies it to the hands at once.
     */
    public void readLoadout(CompoundTag tag) { loadout.clearContent(); var items = loadoutItems(); NpcNbt.loadItems(tag, items, registryAccess()); for (int i = 0; i < 6; i++) loadout.setItem(i, items.get(i)); loadoutReady = true; syncLoadout(); }
    public CompoundTag saveLoadout() { initializeLoadout(); var tag = new CompoundTag(); NpcNbt.saveItems(tag, loadoutItems(), registryAccess()); return tag; }
    private static final EntityDataAccessor<String> TEXTURE = SynchedEntityData.defineId(LorvifenNpcEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<Boolean> SLIM = SynchedEntityData.defineId(LorvifenNpcEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<String> TITLE_STYLES = SynchedEntityData.defineId(LorvifenNpcEntity.class, EntityDataSerializers.STRING);
    public String texture() { return entityData.get(TEXTURE); }
    public boolean slim() { return entityData.get(SLIM); }
    /**
     * The title is styled from the synced JSON array; any parse or styling failure falls back to
     * the plain title text.
     */
    public Component npcTitleComponent() { try { return NpcText.component(npcTitle(), JsonParser.parseString(entityData.get(TITLE_STYLES)).getAsJsonArray(), 0xFFFFFF); } catch (RuntimeException invalid) { return Component.literal(npcTitle()); } }

    private static final EntityDataAccessor<String> TITLE = SynchedEntityData.defineId(LorvifenNpcEntity.class, EntityDataSerializers.STRING);
    public String npcTitle() { return entityData.get(TITLE); }

    private UUID followPlayer;
    public UUID followPlayer() { return followPlayer; }
    public void follow(UUID id) { followPlayer = id; revision += 1; }
    private static final EntityDataAccessor<String> ACTIVITY = SynchedEntityData.defineId(LorvifenNpcEntity.class, EntityDataSerializers.STRING);

    private static final EntityDataAccessor<String> MODEL = SynchedEntityData.defineId(LorvifenNpcEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<String> MOTION_BINDINGS = SynchedEntityData.defineId(LorvifenNpcEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<String> MOTION_STATE = SynchedEntityData.defineId(LorvifenNpcEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<Long> MOTION_START = SynchedEntityData.defineId(LorvifenNpcEntity.class, EntityDataSerializers.LONG);
    private static final EntityDataAccessor<Boolean> DEFAULT_POSES = SynchedEntityData.defineId(LorvifenNpcEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<String> SCHEDULE_POSE = SynchedEntityData.defineId(LorvifenNpcEntity.class, EntityDataSerializers.STRING);
    private final NpcHumanoidPresets.ScheduledHug scheduledHug = new NpcHumanoidPresets.ScheduledHug();
    /**
     * The bossbar has a random UUID per entity instance; its id is synced through BOSS_ID so
     * clients can match it.
     */
    private final ServerBossEvent npcBossbar = new ServerBossEvent(UUID.randomUUID(), Component.empty(), BossEvent.BossBarColor.PURPLE, BossEvent.BossBarOverlay.PROGRESS);
    private long lastChatTick = Long.MIN_VALUE;
    /**
     * Maps each editing player to the game time when their hold expires.
     */
    private final Map<UUID, Long> editingPlayers = new HashMap<>();
    private final NpcRideController ride = new NpcRideController();
    private final NpcCreateJobsController createJobs = new NpcCreateJobsController();
    private boolean lorvifenSpawnSoundPending;

    /**
     * Only a plain vanilla MoveControl is replaced. The NPC is made persistent and its bossbar
     * starts hidden.
     */
    public LorvifenNpcEntity(EntityType<? extends PathfinderMob> type, Level level) { super(type, level); if (moveControl.getClass() == net.minecraft.world.entity.ai.control.MoveControl.class) moveControl = new NpcActionMoveControl(this); setPersistenceRequired(); npcBossbar.setVisible(false); }
    public static AttributeSupplier.Builder attributes() { return Mob.createMobAttributes().add(Attributes.MAX_HEALTH, 20D).add(Attributes.MOVEMENT_SPEED, 0.25D).add(Attributes.ATTACK_DAMAGE, 4D).add(Attributes.FOLLOW_RANGE, 16D).add(Attributes.SCALE, 1D); }

    /**
     * Every accessor declared above must be defined here with its default, or reading it fails.
     * The hitbox defaults 0.6, 1.8, 0.6 with eye 1.53 are used until applySettings writes the real
     * values.
     */
    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) { super.defineSynchedData(builder); builder.define(POLISH_MAIN, ItemStack.EMPTY); builder.define(POLISH_OFF, ItemStack.EMPTY); builder.define(POLISH_START, 0L); builder.define(SLEEP_EMPTY_HANDS, true); builder.define(FIXED_POSITION, false); builder.define(FIXED_ROTATION, false); builder.define(BODY_YAW, 0F); builder.define(HEAD_YAW, 0F); builder.define(HEAD_PITCH, 0F); builder.define(COOK_TOOL, ItemStack.EMPTY); builder.define(CARRY, ItemStack.EMPTY); builder.define(CARRY_OFF, false); builder.define(RESPAWN_WAIT, false); builder.define(DRM_SCHEDULED, false); builder.define(CUSTOM_HITBOX, false); builder.define(HITBOX_W, 0.6F); builder.define(HITBOX_H, 1.8F); builder.define(HITBOX_D, 0.6F); builder.define(HITBOX_EYE, 1.53F); builder.define(DEFAULT_POSES, true); builder.define(SCHEDULE_POSE, ""); builder.define(MOTION_BINDINGS, "{}"); builder.define(MOTION_STATE, "idle"); builder.define(MOTION_START, 0L); builder.define(WORK_INTERVAL, 20); builder.define(WORK_SWING_TICKS, 6F); builder.define(VISUAL_DETAILS, "{}"); builder.define(VISUAL_ENTITY, ""); builder.define(VISUAL_SPECIES, "pikachu"); builder.define(BOSS_ID, ""); builder.define(BOSS_COLOR, 0xAA00FF); builder.define(NAME_DISTANCE, 64); builder.define(TITLE_ABOVE, true); builder.define(NAME_X, 0F); builder.define(NAME_Y, 0F); builder.define(NAME_Z, 0F); builder.define(NAME_BACKGROUND, true); builder.define(NAME_GLOBAL, true); builder.define(NAME_SLEEP, true); builder.define(TEXTURE, "minecraft:textures/entity/player/wide/steve.png"); builder.define(SLIM, false); builder.define(TITLE, ""); builder.define(TITLE_STYLES, "[]"); builder.define(FISHING_VISUAL, ""); builder.define(PART_SCALES, NpcSettings.GSON.toJson(new net.lorvifen.npc.core.NpcPartScales())); builder.define(MODEL, "{}"); builder.define(ACTIVITY, ""); builder.define(SCHEDULE_POSE_START, 0L); builder.define(MUSIC_STATE, 0); builder.define(MUSIC_SESSION, 0); }
    @Override protected PathNavigation createNavigation(Level level) { return new NpcActionNavigation(this, level); }
    @Override protected void registerGoals() { NpcAiGoals.register(this, goalSelector, targetSelector); }
    /**
     * Ammunition comes from NpcRangedAttack only while this NPC owns its AI.
     */
    @Override public net.minecraft.world.item.ItemStack getProjectile(net.minecraft.world.item.ItemStack weapon) { return ownsAi() ? NpcRangedAttack.ammunition(this, weapon) : super.getProjectile(weapon); }
    /**
     * AI ownership needs settings, authority to affect the world, and no external controller.
     */
    public boolean ownsAi() { return settings != null && NpcActorAuthorityService.canAffect(this) && !NpcAiOwnership.external(this); }
    @Override public void startSeenByPlayer(ServerPlayer player) { super.startSeenByPlayer(player); npcBossbar.addPlayer(player); }
    @Override public void stopSeenByPlayer(ServerPlayer player) { super.stopSeenByPlayer(player); npcBossbar.removePlayer(player); }
    /**
     * Inside a native train exit scope, removal becomes a live-exit request (DEATH for KILLED,
     * FORCED otherwise) and the entity stays. Otherwise work and background execution are told
     * first. A non-normal authority removal skips the NPC's cleanup, and the finally block
     * releases the authority scope on every path.
     */
    @Override public void remove(RemovalReason reason) {
        if (!level().isClientSide() && NpcTrainExitNativeScope.active(this)) {
            NpcCreateLiveExit.request(this, reason == RemovalReason.KILLED ? NpcCreateLiveExitPolicy.Reason.DEATH
                : NpcCreateLiveExitPolicy.Reason.FORCED, null);
            return;
        }
        NpcWorkExecution.beforeRemoval(this);
        NpcBackgroundExecutionService.beforeRemoval(this, reason);
        try (var scope = NpcActorAuthorityService.removal(this, reason)) {
            if (scope.removal() != NpcActorAuthorityService.Removal.NORMAL) { super.remove(reason); return; }
            // Block cargo is dropped only when the NPC was killed; other removal reasons keep it
            // in the saved state.
            if (!level().isClientSide() && reason == RemovalReason.KILLED) blockCargo.drop(this);
            kinetics.release(this); createJobs.release(this);
            if (reason.shouldDestroy()) NpcCreateFactoryLeases.deleted(this);
            NpcWorldData.removed(this, reason);
            NpcClipboard.removed(this, reason); npcBossbar.removeAllPlayers(); super.remove(reason);
        } finally { NpcActorAuthorityService.released(this); }
    }
    public boolean bossbarVisible() { return npcBossbar.isVisible(); }
    /**
     * Validates before anything changes. Stored items beyond the new slot count block the change;
     * for example, shrinking to 18 slots with an item in slot 20 throws "storage_occupied". A copy
     * becomes the live settings, and the fields that follow are mirrored into synced data,
     * attributes and navigation.
     */
    public void applySettings(NpcSettings next) {
        settingsSave.invalidate();
        if (!level().isClientSide()) clearFishingVisual();
        next.validate();
        for (int i = next.inventorySlots; i < inventory.getContainerSize(); i++) if (!inventory.getItem(i).isEmpty()) throw new IllegalArgumentException("storage_occupied");
        next.validate(); if (!level().isClientSide()) next.equipmentPools.validateItems(this);
        settings = next.copy();
        // Revision advances on every apply, and the model JSON is regenerated from the new
        // settings.
        settingsSave.replaced(); revision += 1; drmModelJson(NpcGeckoModel.json(settings));
        // The residence bed is taken from the first house that has a bed assigned.
        var assigned = settings.houses.stream().filter(h -> h.bedAssigned).findFirst().orElse(null);
        residenceBed = assigned == null ? null : assigned.bed();
        residenceDimension = assigned == null ? "" : assigned.dimension;
        entityData.set(SLEEP_EMPTY_HANDS, settings.sleepEmptyHands);
        entityData.set(DRM_SCHEDULED, settings.drmScheduled);
        entityData.set(HITBOX_W, (float) settings.hitboxWidth);
        entityData.set(HITBOX_H, (float) settings.hitboxHeight);
        entityData.set(HITBOX_D, (float) settings.hitboxDepth);
        entityData.set(HITBOX_EYE, (float) settings.hitboxEye);
        entityData.set(CUSTOM_HITBOX, settings.customHitbox);
        refreshDimensions();
        entityData.set(DEFAULT_POSES, settings.useDefaultPoses);
        entityData.set(MOTION_BINDINGS, NpcMotion.JSON.toJson(settings.motionBindings));
        entityData.set(VISUAL_ENTITY, settings.modelKind == NpcSettings.ModelKind.MODDED ? settings.entityType : "");
        entityData.set(VISUAL_SPECIES, settings.species); entityData.set(VISUAL_DETAILS, settings.visualDetailsJson());
        entityData.set(NAME_DISTANCE, settings.nameDistance); entityData.set(TITLE_ABOVE, settings.titleAbove); entityData.set(NAME_X, (float) settings.nameOffsetX); entityData.set(NAME_Y, (float) settings.nameOffsetY); entityData.set(NAME_Z, (float) settings.nameOffsetZ); entityData.set(NAME_BACKGROUND, settings.nameBackground); entityData.set(NAME_GLOBAL, settings.nameplateGlobal); entityData.set(NAME_SLEEP, settings.showNameWhileSleeping);
        entityData.set(WORK_SWING_TICKS, (float) settings.workSwingTicks);
        entityData.set(PART_SCALES, NpcSettings.GSON.toJson(settings.partScales));
        entityData.set(TEXTURE, settings.texture); entityData.set(SLIM, settings.slim); entityData.set(TITLE, settings.title); entityData.set(TITLE_STYLES, settings.titleStyles.toString()); setCustomName(NpcText.component(settings.name, settings.nameStyles, settings.nameColor));
        // Bossbar visibility also requires the NPC to be alive.
        entityData.set(BOSS_ID, npcBossbar.getId().toString()); entityData.set(BOSS_COLOR, settings.bossbarColor); npcBossbar.setName(getName()); npcBossbar.setVisible(settings.bossbar && isAlive());
        setCustomNameVisible(settings.showName);
        setPermanentlyInvulnerable(settings.invulnerable);
        getAttribute(Attributes.MAX_HEALTH).setBaseValue(settings.health);
        getAttribute(Attributes.ATTACK_DAMAGE).setBaseValue(settings.damage); getAttribute(Attributes.ARMOR).setBaseValue(settings.traits.armor); getAttribute(Attributes.ARMOR_TOUGHNESS).setBaseValue(settings.traits.armorToughness); getAttribute(Attributes.KNOCKBACK_RESISTANCE).setBaseValue(settings.traits.knockbackResistance);
        getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(settings.speed);
        // The home is the nearest house in this dimension, or it is cleared when there is none.
        getAttribute(Attributes.FOLLOW_RANGE).setBaseValue(settings.range); getAttribute(Attributes.SCALE).setBaseValue(settings.scale); var home = nearestHouseInternal(); if (home != null) setHomeTo(home.position(), settings.homeRadius); else clearHome();
        if (ownsAi() && getNavigation() instanceof net.minecraft.world.entity.ai.navigation.GroundPathNavigation ground) { ground.setCanOpenDoors(settings.openDoors); ground.getNodeEvaluator().setCanPassDoors(true); }
        // Health is clamped after max health may have dropped. An AI-owning NPC drops its path,
        // target, sprint and activity. Work sites and lumber plans are pruned to the new day
        // cycle, and any background plan is discarded.
        if (ownsAi()) getNavigation().setCanFloat(settings.swim); setHealth(Math.min(getHealth(), getMaxHealth())); if (ownsAi()) { getNavigation().stop(); setTarget(null); setSprinting(false); activity(""); } workSites.retain(settings.dayCycle); lumberPlans.retain(settings.dayCycle, employmentId); setPersistenceRequired(); entityData.set(FIXED_POSITION, settings.fixedPosition); entityData.set(FIXED_ROTATION, settings.fixedRotation); entityData.set(BODY_YAW, (float) settings.bodyYaw); entityData.set(HEAD_YAW, (float) settings.headYaw); entityData.set(HEAD_PITCH, (float) settings.headPitch); placement.configure(this); backgroundPlan = ""; NpcBackgroundExecutionService.settingsChanged(this);
    }
    /**
     * The texture is validated on a copy first, so an invalid texture throws before the live
     * settings change.
     */
    public void applyTexture(String texture) {
        settingsSave.invalidate();
        var next = settings.copy(); next.texture = texture; next.validate(); settings.texture = next.texture; entityData.set(TEXTURE, next.texture); revision += 1;
    }

    /**
     * Reuses the nearest house in this dimension and moves it here. Creating a new house stops
     * silently at 16 houses.
     */
    public void setHome() { settingsSave.invalidate(); BlockPos pos = blockPosition(); var h = nearestHouseInternal(); if (h == null) { if (settings.houses.size() >= 16) return; h = new NpcHouse(); settings.houses.add(h); } h.dimension = level().dimension().identifier().toString(); h.x = pos.getX(); h.y = pos.getY(); h.z = pos.getZ(); settings.homeConfigured = true; settings.homeX = h.x; settings.homeY = h.y; settings.homeZ = h.z; setHomeTo(pos, settings.homeRadius); revision += 1; }
    public NpcHouse nearestHouse() { return settingsSave.expose(nearestHouseInternal()); }
    /**
     * Distance is measured to the house block's horizontal centre; houses in other dimensions are
     * ignored.
     */
    NpcHouse nearestHouseInternal() { return settings.houses.stream().filter(h -> h.dimension.equals(level().dimension().identifier().toString())).min(Comparator.comparingDouble(h -> distanceToSqr(h.x + .5, h.y, h.z + .5))).orElse(null); }
    public NpcHouse house(String id) { return settingsSave.expose(houseInternal(id)); }
    private NpcHouse houseInternal(String id) { return settings.houses.stream().filter(h -> h.id.equals(id)).findFirst().orElse(null); }
    public String drmModelJson() { return entityData.get(MODEL); }
    public void drmModelJson(String json) { entityData.set(MODEL, json == null ? "" : json); }

    private CompoundTag dormantDrmData = new CompoundTag();
    public CompoundTag dormantDrmData() { return dormantDrmData; }

    private BlockPos residenceBed; private String residenceDimension = "";
    /**
     * While sleeping, the bed being used is returned if it is still a loaded bed block, else null.
     * Otherwise the nearest assigned bed in this dimension that is loaded, still a bed and not
     * occupied is chosen.
     */
    public BlockPos residenceBed() {
        if (isSleeping() && getSleepingPos().isPresent()) { BlockPos bed = getSleepingPos().get(); return level().hasChunkAt(bed) && level().getBlockState(bed).getBlock() instanceof BedBlock ? bed : null; }
        return settings.houses.stream().filter(h -> h.dimension.equals(level().dimension().identifier().toString()) && h.bedAssigned)
            .filter(h -> level().hasChunkAt(h.bed()) && level().getBlockState(h.bed()).getBlock() instanceof BedBlock && !level().getBlockState(h.bed()).getValue(BedBlock.OCCUPIED))
            .min(Comparator.comparingDouble(h -> distanceToSqr(h.x + .5, h.y, h.z + .5))).map(NpcHouse::bed).orElse(null);
    }
    /**
     * Binds to the nearest house in this dimension, creating one at the bed when none exists; at
     * 16 houses it throws instead.
     */
    public void bindResidence(BlockPos bed) {
        settingsSave.invalidate();
        var h = nearestHouseInternal();
        if (h == null) { if (settings.houses.size() >= 16) throw new IllegalArgumentException("houses"); h = new NpcHouse(); h.x = bed.getX(); h.y = bed.getY(); h.z = bed.getZ(); h.dimension = level().dimension().identifier().toString(); settings.houses.add(h); }
        bindResidence(h.id, bed);
    }
    public void bindResidence(String id, BlockPos bed) {
        settingsSave.invalidate();
        var h = houseInternal(id);
        // The house must exist and belong to the current dimension.
        if (h == null || !h.dimension.equals(level().dimension().identifier().toString())) throw new IllegalArgumentException("house");
        if (isSleeping()) stopSleeping();
        h.bedAssigned = true; h.bedX = bed.getX(); h.bedY = bed.getY(); h.bedZ = bed.getZ();
        residenceBed = bed.immutable(); residenceDimension = h.dimension; revision += 1;
    }
    /**
     * An unknown id is ignored. A known one wakes the NPC and clears the bed, although other
     * houses may still have bedAssigned set.
     */
    public void clearResidence(String id) {
        settingsSave.invalidate();
        var h = houseInternal(id);
        if (h == null) return;
        if (isSleeping()) stopSleeping();
        h.bedAssigned = false; residenceBed = null; residenceDimension = ""; revision += 1;
    }
    public void clearResidence() {
        settingsSave.invalidate();
        if (isSleeping()) stopSleeping();
        for (var h : settings.houses) h.bedAssigned = false;
        residenceBed = null; residenceDimension = ""; revision += 1;
    }
    public boolean validResidence() { return residenceBed() != null; }
    // Moves a bed saved outside the house list into the first house.
    private void migrateResidence() {
        settingsSave.invalidate();
        // Runs only when a bed was saved separately and no house already has one, so houses with
        // an assigned bed are left as they are.
        if (residenceBed == null || settings.houses.stream().anyMatch(other -> other.bedAssigned)) return;
        var h = settings.houses.isEmpty() ? new NpcHouse() : settings.houses.get(0);
        if (settings.houses.isEmpty()) { h.id = "legacy_home"; h.x = residenceBed.getX(); h.y = residenceBed.getY(); h.z = residenceBed.getZ(); settings.houses.add(h); }
        h.dimension = residenceDimension; h.bedAssigned = true; h.bedX = residenceBed.getX(); h.bedY = residenceBed.getY(); h.bedZ = residenceBed.getZ();
    }
    /**
     * Sleep is wanted only when unpinned, owning AI, scheduled to sleep (or inside the sleeping
     * time when the day cycle is off), with a usable bed, no target, and not in water.
     */
    public boolean wantsSleep() { return !fixedPosition() && ownsAi() && (settings.dayCycle.enabled ? dayEntryInternal() != null && dayEntryInternal().activity == NpcDayCycle.Activity.SLEEP : settings.sleepingTime(level().getOverworldClockTime())) && validResidence() && getTarget() == null && !isInWater(); }
    /**
     * Builds the editor payload from the settings JSON, overriding the home with the live home
     * position. It adds a summary of stored items, world and controller status, and the bound bed.
     */
    public String editorJson() {
        JsonObject json = JsonParser.parseString(settings.toJson()).getAsJsonObject();
        if (hasHome()) { json.addProperty("homeConfigured", true); json.addProperty("homeX", getHomePosition().getX()); json.addProperty("homeY", getHomePosition().getY()); json.addProperty("homeZ", getHomePosition().getZ()); }
        int previewBytes = 0; JsonArray dropInventory = new JsonArray();
        for (int i = 0; i < inventorySlots(); i++) {
            ItemStack stack = inventory.getItem(i);
            if (stack.isEmpty()) continue;
            JsonObject row = new JsonObject();
            row.addProperty("slot", i); row.addProperty("item", BuiltInRegistries.ITEM.getKey(stack.getItem()).toString()); row.addProperty("name", stack.getHoverName().getString()); row.addProperty("count", stack.getCount());
            String itemData = NpcNbt.encode(stack, registryAccess()).toString();
            // Full item data is only included while the preview stays small.
            if (itemData.length() <= 4096 && previewBytes + itemData.length() <= 24000) { row.addProperty("stack", itemData); previewBytes += itemData.length(); }
            dropInventory.add(row);
        }
        json.add("dropInventory", dropInventory);
        json.addProperty("worldMobGriefing", level().getServer().getGameRules().get(GameRules.MOB_GRIEFING));
        json.addProperty("rideStatus", ride.status()); json.addProperty("createJobStatus", createJobs.status()); json.addProperty("kineticStatus", kinetics.status()); json.addProperty("cookingStatus", cookingStatus);
        json.addProperty("externalController", !ownsAi());
        json.addProperty("boundBed", residenceBed == null ? "" : residenceDimension + " / " + residenceBed.toShortString());
        return json.toString();
    }
    boolean interactionActive() { return interactionPause > 0 && interactionPlayer != null; }
    public Player interactionLookTarget() { return fixedRotation() || interactionPause <= 0 || !settings.lookAtInteraction || interactionPlayer == null || !interactionPlayer.isAlive() ? null : interactionPlayer; }
    /**
     * Yaw comes from atan2 minus 90 degrees, so a point straight along +Z gives atan2(1, 0) = 90
     * and a yaw of 0; pitch is negative when the point is above the eyes. Body, head and look
     * control all turn at once.
     */
    public void faceWork(net.minecraft.world.phys.Vec3 point) {
        if (fixedRotation()) return;
        double dx = point.x - getX(), dz = point.z - getZ(), dy = point.y - getEyeY();
        float yaw = (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90D), pitch = (float) -Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz)));
        setYRot(yaw); yBodyRot = yaw; yHeadRot = yaw; setXRot(pitch);
        getLookControl().setLookAt(point.x, point.y, point.z, 180F, 180F);
    }
    private Player interactionPlayer; private int interactionPause;
    /**
     * Server only. When an editor holds the NPC, or the player is using editor tools, the NPC
     * pauses for editing instead of greeting. For an AI-owning NPC, a non-resting activity is
     * reset and the motion state is recomputed at once, so the greeting starts this tick.
     */
    public void beginInteraction(Player player) {
        if (level().isClientSide()) return;
        if (editorHeld() || net.lorvifen.npc.NpcEditorTools.editing(player)) { pauseForEditor(); return; }
        pauseInteraction(); interactionPlayer = player;
        if (ownsAi()) { if (getTarget() == null && interactionPaused()) { if (!activity().equals("rest") && !activity().equals("drm")) activity(""); updateMotionState(); } if (motionState().equals("interact")) entityData.set(MOTION_START, level().getGameTime()); }
        // Dialogue is delivered at most once per game tick, even if several interactions arrive.
        if (player instanceof ServerPlayer serverPlayer && lastChatTick != level().getGameTime()) { lastChatTick = level().getGameTime(); NpcInteraction.deliver(this, serverPlayer); }
    }
    /**
     * Ends any interaction and, on the server, replaces a visible greeting with idle.
     */
    public void pauseForEditor() { interactionPause = 0; interactionPlayer = null; getNavigation().stop(); if (!level().isClientSide() && motionState().equals("interact")) { entityData.set(MOTION_STATE, "idle"); entityData.set(MOTION_START, level().getGameTime()); } }
    /**
     * Only an AI-owning NPC pauses, for 60 ticks, and it keeps its path when it has a target.
     */
    public void pauseInteraction() { if (ownsAi()) { interactionPause = 60; if (getTarget() == null) getNavigation().stop(); } }
    /**
     * Refusals come in order: no right to live, invulnerability or blocked player damage, then
     * fall or drowning immunity. The remaining amount is reduced by the traits, and damage reduced
     * to zero or below is refused.
     */
    @Override public boolean hurtServer(ServerLevel serverLevel, DamageSource source, float amount) {
        if (!level().isClientSide() && !NpcActorAuthorityService.canLive(this)) return false;
        if (settings.invulnerable || !settings.allowPlayerDamage && (source.getEntity() instanceof Player || source.getDirectEntity() instanceof Player)) return false;
        if (settings.traits.noFallDamage && source.is(DamageTypes.FALL) || !settings.traits.canDrown && source.is(DamageTypes.DROWN)) return false;
        amount = settings.traits.reduce(amount, source.is(DamageTypeTags.IS_PROJECTILE), source.is(DamageTypeTags.IS_EXPLOSION), source.getDirectEntity() instanceof LivingEntity);
        return amount > 0F && super.hurtServer(serverLevel, source, amount);
    }
    @Override public boolean fireImmune() { return settings != null && settings.traits.immuneToFire || super.fireImmune(); }
    @Override public boolean canBeAffected(net.minecraft.world.effect.MobEffectInstance effect) { return !settings.traits.potionImmune && super.canBeAffected(effect); }
    /**
     * Server only, for a living NPC that is not waiting to respawn. Air is refilled every tick for
     * NPCs that cannot drown. Health regenerates once per 20 ticks, at the combat rate while a
     * target is set.
     */
    private void importedRegeneration() {
        if (level().isClientSide() || !isAlive() || awaitingRespawn()) return;
        if (!settings.traits.canDrown) setAirSupply(getMaxAirSupply());
        if (tickCount % 20 != 0) return;
        int amount = getTarget() != null ? settings.traits.combatRegen : settings.traits.healthRegen;
        if (amount > 0 && getHealth() < getMaxHealth()) heal(amount);
    }
    void queueLorvifenSpawnSound() { lorvifenSpawnSoundPending = true; }
    /**
     * Plays at most once per queue call, on the next server tick, and only for a living NPC whose
     * name NpcLorvifenEasterEgg matches.
     */
    private void tickLorvifenSpawnSound() {
        if (level().isClientSide() || !lorvifenSpawnSoundPending) return;
        lorvifenSpawnSoundPending = false;
        if (isAlive() && NpcLorvifenEasterEgg.matches(settings.name)) playSound(SoundEvents.EXPERIENCE_ORB_PICKUP, 0.65F, 1.2F);
    }
    /**
     * The observers run first on both sides. A server NPC without authority to affect the world
     * gets only a reduced tick when it may still live, and no tick otherwise. The full path runs
     * controllers before placement and super.tick, then re-applies editor and sleeping anchors,
     * and ends with motion state, tracking, bossbar and pause bookkeeping.
     */
    @Override public void tick() {
        NpcCreateLiveExit.observe(this);
        ride.observeTrainTrip(this);
        NpcBackgroundExecutionService.observe(this);
        if (!level().isClientSide() && !NpcActorAuthorityService.canAffect(this)) {
            if (NpcActorAuthorityService.canLive(this)) { importedRegeneration(); syncLoadout(); getNavigation().stop(); super.tick(); npcBossbar.setVisible(settings.bossbar && isAlive()); npcBossbar.setProgress(Math.max(0F, Math.min(1F, getHealth() / getMaxHealth()))); }
            return;
        }
        tickLorvifenSpawnSound();
        importedRegeneration();
        // The employment pre-tick can remove the entity, so the tick stops when that happens.
        if (!level().isClientSide() && NpcEmploymentController.managed(this)) { employment.beforeTick(this); if (isRemoved()) return; }
        if (!level().isClientSide()) NpcAiGoals.beforeTick(this);
        if (!level().isClientSide() && ownsAi() && getNavigation() instanceof net.minecraft.world.entity.ai.navigation.GroundPathNavigation ground) { ground.setCanOpenDoors(settings.openDoors || residenceDoorAccess()); ground.getNodeEvaluator().setCanPassDoors(true); }
        if (!level().isClientSide()) { equipmentRuntime.tick(this, settings.equipmentPools); syncLoadout(); updateCarry(); updateCookingTool();
            // The home is refreshed once per 20 ticks to the nearest house in this dimension.
            if (tickCount % 20 == 0) { var h = nearestHouseInternal(); if (h != null) setHomeTo(h.position(), settings.homeRadius); else clearHome(); }
        }
        // Placement is re-anchored when a seat or train trip ended during ride.tick. Authority is
        // checked again because ride.tick can change it.
        if (!level().isClientSide()) { boolean seated = isPassenger(), tripActive = ride.activeTrainTrip(); ride.tick(this); if (seated && !isPassenger() || tripActive && !ride.activeTrainTrip()) placement.reanchor(this); if (!NpcActorAuthorityService.canAffect(this)) return; }
        if (!level().isClientSide()) { boolean working = kinetics.releasesPlacement(); kinetics.tick(this); if (working && !kinetics.releasesPlacement()) placement.reanchor(this); }
        if (!level().isClientSide()) { boolean working = createJobs.releasesPlacement(); createJobs.tick(this); if (working && !createJobs.releasesPlacement()) placement.reanchor(this); }
        // Packed settings are prepared after the first 20 ticks on one tick in four, phased by
        // entity id so NPCs spread out, and only when no editor holds the NPC and NpcActionBudget
        // allows.
        if (settingsSave.needsPreparation() && tickCount >= 20 && (tickCount + getId() & 3) == 0 && level() instanceof ServerLevel serverLevel && (!editorHeld() && NpcActionBudget.prepareSettings(serverLevel))) settingsSave.prepare(settings::toPackedJson);
        placement.beforeTick(this); boolean editing = editorHeld();
        if (editing) { getNavigation().stop(); setDeltaMovement(Vec3.ZERO); }
        super.tick();
        if (!level().isClientSide() && (isNoAi() || !isAlive() || getTarget() != null || interactionPaused())) clearFishingVisual();
        if (!level().isClientSide()) cookingLook.tick(this);
        anchorSleeping();
        // The editor snapshot is reapplied after super.tick so physics or AI during the tick
        // cannot move or turn a held NPC.
        if (editing && editAnchor != null) { setPos(editAnchor); setDeltaMovement(Vec3.ZERO); setYRot(editYaw); setXRot(editPitch); yHeadRot = editHead; yBodyRot = editBody; fallDistance = 0F; }
        if (!level().isClientSide()) kinetics.afterTick(this);
        if (!level().isClientSide()) createJobs.afterTick(this);
        placement.afterTick(this);
        if (!level().isClientSide()) {
            if (interactionPlayer != null && net.lorvifen.npc.NpcEditorTools.editing(interactionPlayer)) pauseForEditor();
            updateMotionState();
            if (tickCount % 20 == 0) NpcWorldData.track(this);
            NpcClipboard.track(this);
            npcBossbar.setVisible(settings.bossbar && isAlive());
            npcBossbar.setProgress(Math.max(0F, Math.min(1F, getHealth() / getMaxHealth())));
            // The pause counts down once per tick; the interaction player is forgotten only after
            // it reaches zero.
            if (interactionPause > 0) interactionPause--;
            else interactionPlayer = null;
            // Owning AI drops targets when combat is off, wakes an NPC that no longer wants sleep,
            // and clears the activity when there is no entry or a target exists. On tick 1 an
            // unnamed NPC re-applies its settings and sets its home here.
            if (ownsAi()) { if (!combatEnabled() && getTarget() != null) setTarget(null); if (isSleeping() && !wantsSleep()) stopSleeping(); if (dayEntryInternal() == null || getTarget() != null) activity(""); } if (tickCount == 1 && !hasCustomName()) { applySettings(settings); setHome(); }
        }
    }
    /**
     * Block cargo and configured death drops are added after vanilla loot.
     */
    @Override protected void dropCustomDeathLoot(ServerLevel level, DamageSource source, boolean recentlyHit) { super.dropCustomDeathLoot(level, source, recentlyHit); blockCargo.drop(this); settings.deathDrops.drop(this); }
    @Override public boolean removeWhenFarAway(double distance) { return false; }
    /**
     * Interaction is refused without authority, for items from the lorvifen_warfare namespace, and
     * for the off hand. The core item opens the editor for players allowed to edit. Editor tools
     * pass, job interactions come next, and anything else begins a greeting.
     */
    @Override protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        if (!level().isClientSide() && !NpcActorAuthorityService.canAffect(this)) return InteractionResult.PASS;
        if (BuiltInRegistries.ITEM.getKey(player.getItemInHand(hand).getItem()).getNamespace().equals("lorvifen_warfare")) return InteractionResult.PASS;
        if (hand != InteractionHand.MAIN_HAND) return InteractionResult.PASS;
        if (LorvifenNpc.isCore(player.getItemInHand(hand))) { if (player instanceof ServerPlayer serverPlayer && NpcNetwork.canEdit(serverPlayer)) NpcNetwork.open(serverPlayer, this); return InteractionResult.SUCCESS; }
        if (NpcEditorTools.editing(player.getItemInHand(hand))) return InteractionResult.PASS;
        if (createJobs.interact(this, player)) return InteractionResult.SUCCESS;
        beginInteraction(player); return InteractionResult.SUCCESS;
    }

    /**
     * Values are gathered in one compound stored under NpcNbt.ROOT. Quarantined cargo is written
     * back as the exact raw tag read at load, rather than the empty placeholder cargo.
     */
    @Override public void addAdditionalSaveData(ValueOutput output) {
        var tag = new CompoundTag();
        if (miningProgress.present()) NpcCookingNbt.write(tag, "LorvifenNpcMiningProgress", NpcSettings.GSON.toJson(miningProgress));
        if (workOrdinal > 0L) tag.putLong("LorvifenNpcWorkOrdinal", workOrdinal);
        if (invalidWorkCargo != null) tag.put("LorvifenNpcWorkCargo", invalidWorkCargo.copy());
        else if (workCargo.present()) NpcCookingNbt.write(tag, "LorvifenNpcWorkCargo", NpcSettings.GSON.toJson(workCargo));
        if (!backgroundPlan.isEmpty()) tag.putString("LorvifenNpcBackgroundPlan", backgroundPlan);
        if (createPassengerReceipt.isEmpty()) tag.remove("LorvifenNpcCreatePassenger");
        else tag.putString("LorvifenNpcCreatePassenger", createPassengerReceipt);
        if (createLiveExitMarker.isEmpty()) tag.remove("LorvifenNpcCreateLiveExit"); else tag.putString("LorvifenNpcCreateLiveExit", createLiveExitMarker);
        if (createAlightApplied.isEmpty()) tag.remove("LorvifenNpcTrainAlightApplied"); else tag.putString("LorvifenNpcTrainAlightApplied", createAlightApplied);
        NpcTrainRetirementNbt.write(this, tag);
        NpcTrainExitHistoryNbt.write(this, tag);
        ride.writeTrainTrip(tag);
        if (actorAuthorityEpoch != 0L) tag.putLong("LorvifenNpcAuthorityEpoch", actorAuthorityEpoch); else tag.remove("LorvifenNpcAuthorityEpoch");
        if (employmentId != null && !employmentId.isEmpty()) tag.putString("LorvifenNpcEmployment", employmentId);
        if (!employmentFunction.isBlank()) tag.putString("LorvifenNpcEmploymentFunction", employmentFunction);
        super.addAdditionalSaveData(output); equipmentRuntime.save(tag);
        if (!scheduledHug.action().isEmpty()) { tag.putString("LorvifenNpcHugAction", scheduledHug.action()); tag.putLong("LorvifenNpcHugOccurrence", scheduledHug.occurrence()); }
        // respawnDue is written even when 0; the origin only when set.
        tag.putLong("LorvifenNpcRespawnDue", respawnDue); if (respawnOrigin != null) tag.putLong("LorvifenNpcRespawnOrigin", respawnOrigin.asLong());
        tag.put("ForgeData", DrmBridge.copyData(this)); var inventoryTag = new CompoundTag(); NpcNbt.saveItems(inventoryTag, inventory.getItems(), registryAccess()); tag.put("LorvifenNpcInventory", inventoryTag);
        NpcCookingNbt.write(tag, "LorvifenNpcLumberPlans", lumberPlans.save());
        if (invalidCookingCargo != null) tag.put("LorvifenNpcCookingCargo", invalidCookingCargo.copy());
        else NpcCookingNbt.write(tag, "LorvifenNpcCookingCargo", NpcSettings.GSON.toJson(cookingCargo));
        tag.putString("LorvifenNpcRideSession", ride.save());
        NpcKineticNbt.write(this, tag);
        NpcCreateJobsNbt.write(this, tag);
        NpcMusicNbt.write(this, tag);
        tag.putString("LorvifenNpcFixedPosition", placement.save());
        tag.putString("LorvifenNpcWorkSites", workSites.save());
        tag.put("LorvifenNpcBlockCargo", blockCargo.save()); tag.putInt("LorvifenNpcCarrySlot", carrySlot); tag.putString("LorvifenNpcCarryHand", carryHand.name());
        tag.put("LorvifenNpcLoadout", saveLoadout());
        // Settings come from the packed cache, which is prepared ahead or packed on demand.
        tag.putInt("LorvifenNpcSchema", 1); tag.putString("LorvifenNpcSettings", packedSettingsForSave()); tag.putLong("LorvifenNpcRevision", revision); if (followPlayer != null) NpcNbt.uuid(tag, "LorvifenNpcFollowPlayer", followPlayer); if (hasHome()) tag.putLong("LorvifenNpcHome", getHomePosition().asLong());
        if (residenceBed != null) { tag.putLong("LorvifenNpcBed", residenceBed.asLong()); tag.putString("LorvifenNpcBedDimension", residenceDimension); }
        output.store(NpcNbt.ROOT, tag);
    }

    /**
     * The epoch comes from the stored value when NpcNbt.has accepts it as type 99; a key present
     * with another type gives -1, and a missing key gives 0. Markers and train history load before
     * the authority check, so they survive a refused load.
     */
    @Override public void readAdditionalSaveData(ValueInput input) {
        settingsSave.invalidate();
        var tag = input.read(NpcNbt.ROOT).orElseGet(CompoundTag::new);
        actorAuthorityEpoch = NpcNbt.has(tag, "LorvifenNpcAuthorityEpoch", 99)
            ? tag.getLongOr("LorvifenNpcAuthorityEpoch", -1L) : tag.contains("LorvifenNpcAuthorityEpoch") ? -1L : 0L;
        actorAuthorityRejected = false;
        createPassengerReceipt = tag.getStringOr("LorvifenNpcCreatePassenger", "");
        createLiveExitMarker = tag.getStringOr("LorvifenNpcCreateLiveExit", "");
        createAlightApplied = tag.getStringOr("LorvifenNpcTrainAlightApplied", "");
        NpcTrainRetirementNbt.read(this, tag);
        NpcTrainExitHistoryNbt.read(this, tag);
        // A refused load stops here, leaving the rest of this NPC's state unread and the rejection
        // flag set.
        if (!NpcActorAuthorityService.readAllowed(this, tag)) { actorAuthorityRejected = true; return; }
        employmentId = tag.getStringOr("LorvifenNpcEmployment", "");
        employmentFunction = tag.getStringOr("LorvifenNpcEmploymentFunction", "");
        super.readAdditionalSaveData(input); equipmentRuntime.load(tag);
        scheduledHug.load(tag.getStringOr("LorvifenNpcHugAction", ""), tag.getLongOr("LorvifenNpcHugOccurrence", 0L));
        respawnDue = Math.max(0L, tag.getLongOr("LorvifenNpcRespawnDue", 0L)); respawnOrigin = NpcNbt.has(tag, "LorvifenNpcRespawnOrigin", 4) ? BlockPos.of(tag.getLongOr("LorvifenNpcRespawnOrigin", 0L)) : null; entityData.set(RESPAWN_WAIT, respawnDue > 0L);
        // Uses ForgeData when it is a compound, otherwise the alternative key, copying it so later
        // edits do not touch the input tag.
        dormantDrmData = tag.getCompoundOrEmpty(NpcNbt.has(tag, "ForgeData", 10) ? "ForgeData" : "lorvifen_rpg_maker:persistent_data").copy();
        DrmBridge.restoreData(this, dormantDrmData); inventory.clearContent(); NpcNbt.loadItems(tag.getCompoundOrEmpty("LorvifenNpcInventory"), inventory.getItems(), registryAccess());
        // Packed settings without a houses field get every house assigned to the current
        // dimension. Any failure falls back to default settings rather than aborting the load.
        if (NpcNbt.has(tag, "LorvifenNpcSettings", 8)) {
            try { var next = NpcSettings.fromJson(tag.getStringOr("LorvifenNpcSettings", "")); if (!JsonParser.parseString(NpcWire.unpack(tag.getStringOr("LorvifenNpcSettings", ""))).getAsJsonObject().has("houses")) for (var h : next.houses) h.dimension = level().dimension().identifier().toString(); applySettings(next); }
            catch (RuntimeException ex) { LorvifenNpc.LOGGER.warn("Invalid settings for NPC {}, using safe defaults", getUUID(), ex); applySettings(new NpcSettings()); }
        }
        // A wrong tag type, bad JSON or failed validation quarantines the cooking cargo, keeps a
        // copy of the raw tag for saving, and logs a warning.
        invalidCookingCargo = null;
        try {
            Tag rawCooking = tag.get("LorvifenNpcCookingCargo");
            if (rawCooking != null && !(rawCooking instanceof StringTag) && !(rawCooking instanceof CompoundTag)) throw new IllegalArgumentException("cooking_cargo_tag");
            String json = NpcCookingNbt.read(tag, "LorvifenNpcCookingCargo");
            cookingCargo = NpcSettings.GSON.fromJson(json, NpcCookingCargo.class); if (cookingCargo == null) cookingCargo = new NpcCookingCargo();
            cookingCargo.validate();
        } catch (RuntimeException invalid) { cookingCargo = new NpcCookingCargo(); cookingCargo.quarantined = true; Tag raw = tag.get("LorvifenNpcCookingCargo"); invalidCookingCargo = raw == null ? null : raw.copy(); LorvifenNpc.LOGGER.warn("Invalid cooking ownership; original evidence retained and work paused", invalid); }
        workSites.load(tag.getStringOr("LorvifenNpcWorkSites", ""), settings.dayCycle);
        // A missing carry slot means no slot, and an unknown hand name means NONE.
        blockCargo.load(tag.getCompoundOrEmpty("LorvifenNpcBlockCargo")); carrySlot = NpcNbt.has(tag, "LorvifenNpcCarrySlot", 3) ? tag.getIntOr("LorvifenNpcCarrySlot", 0) : -1; try { carryHand = NpcTransferSettings.Hand.valueOf(tag.getStringOr("LorvifenNpcCarryHand", "")); } catch (RuntimeException e) { carryHand = NpcTransferSettings.Hand.NONE; }
        ride.load(tag.getStringOr("LorvifenNpcRideSession", ""));
        NpcKineticNbt.read(this, tag);
        NpcCreateJobsNbt.read(this, tag);
        NpcMusicNbt.read(this, tag);
        // Placement data loads only when the settings being applied use a fixed position.
        if (settings.fixedPosition) placement.load(tag.getStringOr("LorvifenNpcFixedPosition", ""));
        revision = Math.max(0, tag.getLongOr("LorvifenNpcRevision", 0L));
        ride.readTrainTrip(this, tag);
        followPlayer = NpcNbt.hasUuid(tag, "LorvifenNpcFollowPlayer") ? NpcNbt.uuid(tag, "LorvifenNpcFollowPlayer") : null;
        // A saved home becomes a legacy_home house only when settings define no houses.
        if (NpcNbt.has(tag, "LorvifenNpcHome", 4) && settings.houses.isEmpty()) { var pos = BlockPos.of(tag.getLongOr("LorvifenNpcHome", 0L)); var h = new NpcHouse(); h.id = "legacy_home"; h.x = pos.getX(); h.y = pos.getY(); h.z = pos.getZ(); h.dimension = level().dimension().identifier().toString(); settings.houses.add(h); setHomeTo(pos, settings.homeRadius); }
        residenceBed = NpcNbt.has(tag, "LorvifenNpcBed", 4) ? BlockPos.of(tag.getLongOr("LorvifenNpcBed", 0L)) : null; residenceDimension = tag.getStringOr("LorvifenNpcBedDimension", "");
        // Residence migration runs only for settings that do not define houses, including settings
        // that fail to parse.
        boolean housesDefined = false; try { housesDefined = NpcNbt.has(tag, "LorvifenNpcSettings", 8) && JsonParser.parseString(NpcWire.unpack(tag.getStringOr("LorvifenNpcSettings", ""))).getAsJsonObject().has("houses"); } catch (RuntimeException ignored) {}
        if (!housesDefined) migrateResidence();
        // Without a saved loadout, the current hands seed the idle slots.
        if (NpcNbt.has(tag, "LorvifenNpcLoadout", 10)) readLoadout(tag.getCompoundOrEmpty("LorvifenNpcLoadout")); else { loadoutReady = false; initializeLoadout(); }
        // An oversized saved plan is ignored and the existing plan stays.
        var savedPlan = tag.getStringOr("LorvifenNpcBackgroundPlan", ""); if (savedPlan.length() <= NpcBackgroundDefinition.MAX_JSON) backgroundPlan = savedPlan;
        // Missing or invalid mining progress resets to an empty progress object.
        try { miningProgress = NpcSettings.GSON.fromJson(NpcCookingNbt.read(tag, "LorvifenNpcMiningProgress"), NpcMiningProgress.class); miningProgress.validate(); } catch (RuntimeException invalid) { miningProgress = new NpcMiningProgress(); }
        lumberPlans.load(tag); workOrdinal = Math.max(0L, tag.getLongOr("LorvifenNpcWorkOrdinal", 0L));
        invalidWorkCargo = null;
        // Work cargo follows the same quarantine path as cooking cargo; an empty stored string
        // yields fresh cargo.
        try {
            Tag cargoTag = tag.get("LorvifenNpcWorkCargo");
            if (cargoTag != null && !(cargoTag instanceof StringTag) && !(cargoTag instanceof CompoundTag)) throw new IllegalArgumentException("work_cargo_tag_type");
            String cargo = NpcCookingNbt.read(tag, "LorvifenNpcWorkCargo");
            workCargo = cargo.isEmpty() ? new NpcWorkCargo() : NpcSettings.GSON.fromJson(cargo, NpcWorkCargo.class); workCargo.validate();
        } catch (RuntimeException invalid) { workCargo = new NpcWorkCargo(); workCargo.quarantined = true; Tag raw = tag.get("LorvifenNpcWorkCargo"); invalidWorkCargo = raw == null ? null : raw.copy(); LorvifenNpc.LOGGER.warn("Invalid work ownership metadata; original evidence retained and work paused", invalid); }
    }
}
