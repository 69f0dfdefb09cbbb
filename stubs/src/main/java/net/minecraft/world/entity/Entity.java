// Stand-in for Minecraft (outside code, not part of this mod): only what the mod calls.
package net.minecraft.world.entity;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.entity.EntityAccess;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

// Plain state: position, rotation, motion, passengers, tags and synched data; no physics.
public class Entity implements EntityAccess {
    private static final AtomicInteger NEXT_ID = new AtomicInteger();
    private static final Codec<List<Number>> NUMBERS = new Codec<>() {
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, List<Number> values) { return DataResult.success(ops.createList(values.stream().map(ops::createNumeric))); }
        public <T> DataResult<List<Number>> parse(DynamicOps<T> ops, T input) { return DataResult.success(ops.getStream(input).getOrThrow().map(v -> ops.getNumberValue(v).getOrThrow()).toList()); }
    };
    private final EntityType<?> type;
    private Level level;
    private int id = NEXT_ID.incrementAndGet();
    protected UUID uuid = UUID.randomUUID();
    protected final SynchedEntityData entityData;
    protected final RandomSource random = RandomSource.create();
    private Vec3 position = Vec3.ZERO, deltaMovement = Vec3.ZERO;
    private AABB bb = new AABB(0, 0, 0, 0, 0, 0);
    private float yRot, xRot;
    public double xo, yo, zo, xOld, yOld, zOld;
    public float yRotO, xRotO;
    public int tickCount;
    public boolean noPhysics, needsSync, syncVelocity;
    public double fallDistance;
    private boolean onGround, inWater, sprinting, shiftKey, invisible, silent, noGravity, glowing, customNameVisible, invulnerable;
    private Component customName;
    private RemovalReason removalReason;
    private Entity vehicle;
    private final List<Entity> passengers = new ArrayList<>();
    private final Set<String> tags = new HashSet<>();
    private CompoundTag persistentData;
    private Pose pose = Pose.STANDING;
    protected int invulnerableTime;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        SynchedEntityData.Builder builder = new SynchedEntityData.Builder(this);
        defineSynchedData(builder);
        entityData = builder.build();
    }

    protected void defineSynchedData(SynchedEntityData.Builder builder) {}
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {}
    public void onSyncedDataUpdated(List<SynchedEntityData.DataValue<?>> updates) {}
    public SynchedEntityData getEntityData() { return entityData; }

    public EntityType<?> getType() { return type; }
    public Level level() { return level; }
    public void setLevel(Level level) { this.level = level; }
    public net.minecraft.server.MinecraftServer getServer() { return level == null ? null : level.getServer(); }
    public net.minecraft.core.RegistryAccess registryAccess() { return level.registryAccess(); }
    /**
     * Each call builds a new DamageSources, whereas Minecraft returns the level's shared instance.
     */
    public DamageSources damageSources() { return new DamageSources(); }
    public RandomSource getRandom() { return random; }
    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public UUID getUUID() { return uuid; }
    public void setUUID(UUID uuid) { this.uuid = uuid; }

    public void tick() { baseTick(); }
    /**
     * Only the previous position and rotation are recorded and tickCount is counted. Minecraft's
     * baseTick also handles fire, fluids and portals.
     */
    public void baseTick() { xo = xOld = getX(); yo = yOld = getY(); zo = zOld = getZ(); yRotO = yRot; xRotO = xRot; tickCount++; }

    public Vec3 position() { return position; }
    public double getX() { return position.x; }
    public double getY() { return position.y; }
    public double getZ() { return position.z; }
    public double getY(double fraction) { return position.y + getBbHeight() * fraction; }
    public BlockPos blockPosition() { return BlockPos.containing(position); }
    public Vec3 getPosition(float partial) { return new Vec3(xo + (getX() - xo) * partial, yo + (getY() - yo) * partial, zo + (getZ() - zo) * partial); }
    public void setPos(double x, double y, double z) { position = new Vec3(x, y, z); setBoundingBox(makeBoundingBox(position)); }
    public void setPos(Vec3 pos) { setPos(pos.x, pos.y, pos.z); }
    public void snapTo(double x, double y, double z, float yRot, float xRot) { setPos(x, y, z); xo = xOld = x; yo = yOld = y; zo = zOld = z; setYRot(yRot); setXRot(xRot); yRotO = yRot; xRotO = xRot; }
    public void snapTo(Vec3 pos) { snapTo(pos.x, pos.y, pos.z, yRot, xRot); }
    public boolean teleportTo(double x, double y, double z) { snapTo(x, y, z, yRot, xRot); return true; }
    /**
     * The relatives set and resetCamera are ignored, so the coordinates and rotations are always
     * absolute, and only the level field changes. In Minecraft, flags in relatives turn those
     * values into offsets.
     */
    public boolean teleportTo(ServerLevel level, double x, double y, double z, Set<Relative> relatives, float yRot, float xRot, boolean resetCamera) { this.level = level; snapTo(x, y, z, yRot, xRot); return true; }
    /**
     * Movement is added with no collision check and the type is ignored, whereas Minecraft's move
     * clips against blocks and updates onGround.
     */
    public void move(MoverType type, Vec3 movement) { setPos(position.add(movement)); }
    public Vec3 getDeltaMovement() { return deltaMovement; }
    public void setDeltaMovement(Vec3 motion) { deltaMovement = motion; }
    public void setDeltaMovement(double x, double y, double z) { setDeltaMovement(new Vec3(x, y, z)); }
    public float getYRot() { return yRot; }
    public float getXRot() { return xRot; }
    public void setYRot(float yRot) { this.yRot = yRot; }
    public void setXRot(float xRot) { this.xRot = xRot; }
    public float getYHeadRot() { return yRot; }
    public void setYHeadRot(float rot) {}
    public Vec3 getLookAngle() {
        double p = Math.toRadians(xRot), y = Math.toRadians(-yRot);
        return new Vec3(Math.sin(y) * Math.cos(p), -Math.sin(p), Math.cos(y) * Math.cos(p));
    }
    /**
     * Nothing sets onGround or inWater, so both always read false, whereas Minecraft updates them
     * while moving and ticking.
     */
    public boolean onGround() { return onGround; }
    public boolean isInWater() { return inWater; }

    public EntityDimensions getDimensions(Pose pose) { return getDefaultDimensions(pose); }
    protected EntityDimensions getDefaultDimensions(Pose pose) { return type.getDimensions(); }
    public void refreshDimensions() { setBoundingBox(makeBoundingBox(position)); }
    protected AABB makeBoundingBox(Vec3 pos) { return getDimensions(pose).makeBoundingBox(pos); }
    public AABB getBoundingBox() { return bb; }
    public void setBoundingBox(AABB bb) { this.bb = bb; }
    public float getBbWidth() { return (float) (bb.maxX - bb.minX); }
    public float getBbHeight() { return (float) (bb.maxY - bb.minY); }
    public float getEyeHeight() { return getEyeHeight(pose); }
    public float getEyeHeight(Pose pose) { return getDimensions(pose).eyeHeight(); }
    public double getEyeY() { return getY() + getEyeHeight(); }
    public Vec3 getEyePosition() { return new Vec3(getX(), getEyeY(), getZ()); }
    public Vec3 getEyePosition(float partial) { return getPosition(partial).add(0, getEyeHeight(), 0); }
    public Pose getPose() { return pose; }
    public void setPose(Pose pose) { this.pose = pose; refreshDimensions(); }
    public double distanceToSqr(double x, double y, double z) { return position.distanceToSqr(x, y, z); }
    public double distanceToSqr(Vec3 v) { return position.distanceToSqr(v); }
    public double distanceToSqr(Entity e) { return distanceToSqr(e.position()); }
    public float distanceTo(Entity e) { return (float) Math.sqrt(distanceToSqr(e)); }

    public boolean isSprinting() { return sprinting; }
    public void setSprinting(boolean sprinting) { this.sprinting = sprinting; }
    public boolean isShiftKeyDown() { return shiftKey; }
    public void setShiftKeyDown(boolean down) { shiftKey = down; }
    /**
     * Here crouching follows the shift key, whereas Minecraft's isCrouching checks for the
     * CROUCHING pose.
     */
    public boolean isCrouching() { return shiftKey; }
    public boolean isInvisible() { return invisible; }
    public void setInvisible(boolean invisible) { this.invisible = invisible; }
    public boolean isSilent() { return silent; }
    public void setSilent(boolean silent) { this.silent = silent; }
    public boolean isNoGravity() { return noGravity; }
    public void setNoGravity(boolean noGravity) { this.noGravity = noGravity; }
    public boolean isCurrentlyGlowing() { return glowing; }
    public void setGlowingTag(boolean glowing) { this.glowing = glowing; }
    public boolean isInvulnerable() { return invulnerable; }
    public void setPermanentlyInvulnerable(boolean invulnerable) { this.invulnerable = invulnerable; }
    public void setInvulnerableTime(int ticks) { invulnerableTime = ticks; }
    public boolean fireImmune() { return type.fireImmune(); }
    public void clearFire() {}
    public boolean isPushable() { return false; }
    public boolean canBeCollidedWith(Entity other) { return false; }
    public boolean isAlliedTo(Entity other) { return false; }
    public boolean isSpectator() { return false; }

    public Component getName() { return customName != null ? customName : type.getDescription(); }
    public Component getDisplayName() { return getName(); }
    public boolean hasCustomName() { return customName != null; }
    public void setCustomName(Component name) { customName = name; }
    public boolean isCustomNameVisible() { return customNameVisible; }
    public void setCustomNameVisible(boolean visible) { customNameVisible = visible; }

    public Set<String> entityTags() { return tags; }
    public boolean addTag(String tag) { return tags.add(tag); }
    public CompoundTag getPersistentData() { if (persistentData == null) persistentData = new CompoundTag(); return persistentData; }

    public boolean isAlive() { return !isRemoved(); }
    public boolean isRemoved() { return removalReason != null; }
    public RemovalReason getRemovalReason() { return removalReason; }
    public void remove(RemovalReason reason) { setRemoved(reason); }
    public void setRemoved(RemovalReason reason) { if (removalReason == null) removalReason = reason; ejectPassengers(); stopRiding(); }
    public void discard() { remove(RemovalReason.DISCARDED); }
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) { return false; }
    public void handleEntityEvent(byte event) {}

    public boolean startRiding(Entity vehicle) { return startRiding(vehicle, false, true); }
    /**
     * force and the third flag are ignored, and no canRide or passenger check runs, unlike
     * Minecraft. Targeting the current vehicle or itself returns false; any other target first
     * leaves the old vehicle.
     */
    public boolean startRiding(Entity vehicle, boolean force, boolean flag) {
        if (vehicle == this.vehicle || vehicle == this) return false;
        stopRiding();
        this.vehicle = vehicle;
        vehicle.passengers.add(this);
        return true;
    }
    public void stopRiding() { if (vehicle != null) { vehicle.passengers.remove(this); vehicle = null; } }
    public void ejectPassengers() { for (Entity p : List.copyOf(passengers)) p.stopRiding(); }
    public Entity getVehicle() { return vehicle; }
    public boolean isPassenger() { return vehicle != null; }
    public boolean isVehicle() { return !passengers.isEmpty(); }
    public List<Entity> getPassengers() { return passengers; }
    public Entity getRootVehicle() { return vehicle == null ? this : vehicle.getRootVehicle(); }
    public Vec3 getPassengerRidingPosition(Entity passenger) { return position.add(0, getBbHeight(), 0); }
    public Vec3 getVehicleAttachmentPoint(Entity vehicle) { return Vec3.ZERO; }
    public Vec3 getDismountLocationForPassenger(LivingEntity passenger) { return position.add(0, getBbHeight(), 0); }

    public void startSeenByPlayer(ServerPlayer player) {}
    public void stopSeenByPlayer(ServerPlayer player) {}
    public InteractionResult interact(Player player, InteractionHand hand) { return InteractionResult.PASS; }
    public void playSound(SoundEvent sound, float volume, float pitch) {}
    /**
     * No pickup delay is set here, whereas Minecraft gives the dropped item its default pickup
     * delay.
     */
    public ItemEntity spawnAtLocation(ServerLevel level, ItemStack stack) {
        if (stack.isEmpty()) return null;
        ItemEntity item = new ItemEntity(level, getX(), getY(), getZ(), stack);
        level.addFreshEntity(item);
        return item;
    }

    /**
     * Only these five keys are written and read back, whereas Minecraft also saves flags, the
     * custom name, tags and passengers.
     */
    public void saveWithoutId(ValueOutput output) {
        output.store("UUID", UUIDUtil.CODEC, uuid);
        output.store("Pos", NUMBERS, List.of(getX(), getY(), getZ()));
        output.store("Motion", NUMBERS, List.of(deltaMovement.x, deltaMovement.y, deltaMovement.z));
        output.store("Rotation", NUMBERS, List.of(yRot, xRot));
        output.putDouble("FallDistance", fallDistance);
        addAdditionalSaveData(output);
    }
    public void load(ValueInput input) {
        input.read("UUID", UUIDUtil.CODEC).ifPresent(id -> uuid = id);
        input.read("Pos", NUMBERS).filter(p -> p.size() == 3).ifPresent(p -> snapTo(p.get(0).doubleValue(), p.get(1).doubleValue(), p.get(2).doubleValue(), yRot, xRot));
        input.read("Motion", NUMBERS).filter(m -> m.size() == 3).ifPresent(m -> setDeltaMovement(m.get(0).doubleValue(), m.get(1).doubleValue(), m.get(2).doubleValue()));
        input.read("Rotation", NUMBERS).filter(r -> r.size() == 2).ifPresent(r -> { setYRot(r.get(0).floatValue()); setXRot(r.get(1).floatValue()); });
        fallDistance = input.getDoubleOr("FallDistance", 0);
        readAdditionalSaveData(input);
    }
    protected void addAdditionalSaveData(ValueOutput output) {}
    protected void readAdditionalSaveData(ValueInput input) {}

    public enum RemovalReason {
        KILLED, DISCARDED, UNLOADED_TO_CHUNK, UNLOADED_WITH_PLAYER, CHANGED_DIMENSION;
        public boolean shouldDestroy() { return this == KILLED || this == DISCARDED; }
    }
}
