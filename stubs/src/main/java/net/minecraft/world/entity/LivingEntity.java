// Stand-in for Minecraft (outside code, not part of this mod): only what the mod calls.
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

// Health, equipment, item use, sleep and attributes as plain fields; death runs tickDeath.
public abstract class LivingEntity extends Entity {
    private final AttributeSupplier attributeDefaults;
    private final Map<Attribute, AttributeInstance> attributes = new java.util.HashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private float health;
    public boolean dead;
    public int deathTime, hurtTime, hurtDuration = 10;
    public float yBodyRot, yBodyRotO, yHeadRot, yHeadRotO;
    public final WalkAnimationState walkAnimation = new WalkAnimationState();
    public boolean swinging;
    public int swingTime;
    public float attackAnim, oAttackAnim;
    public float xxa, zza;
    protected boolean jumping;
    private float speed;
    private ItemStack useItem = ItemStack.EMPTY;
    private InteractionHand usedHand = InteractionHand.MAIN_HAND;
    private int useTicks;
    private LivingEntity lastHurtByMob;
    private int lastHurtByMobTimestamp;
    private BlockPos sleepingPos;
    private int airSupply = 300;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        attributeDefaults = AttributeSupplier.forType(type);
        health = getMaxHealth();
    }

    @Override public void tick() {
        super.tick();
        yBodyRotO = yBodyRot; yHeadRotO = yHeadRot; oAttackAnim = attackAnim;
        if (!useItem.isEmpty()) useTicks++;
        if (swinging && ++swingTime >= 6) { swinging = false; swingTime = 0; }
        attackAnim = swinging ? swingTime / 6F : 0F;
        if (hurtTime > 0) hurtTime--;
        if (invulnerableTime > 0) invulnerableTime--;
        if (isDeadOrDying()) tickDeath(); else aiStep();
        walkAnimation.update((float) Math.hypot(getX() - xo, getZ() - zo), 0.4F);
    }
    public void aiStep() {
        if (!level().isClientSide() && isEffectiveAi()) serverAiStep();
        travel(new Vec3(xxa, 0, zza));
    }
    protected void serverAiStep() {}
    /**
     * The input vector is ignored and only the current motion is applied, with none of the
     * gravity, friction or steering that Minecraft applies.
     */
    public void travel(Vec3 input) { if (!getDeltaMovement().equals(Vec3.ZERO)) move(MoverType.SELF, getDeltaMovement()); }
    public boolean isEffectiveAi() { return !level().isClientSide(); }
    protected void tickDeath() { if (++deathTime >= 20 && !isRemoved()) remove(RemovalReason.KILLED); }

    public AttributeInstance getAttribute(Attribute attribute) { return attributes.computeIfAbsent(attribute, a -> new AttributeInstance(a, attributeDefaults.getBaseValue(a))); }
    public double getAttributeValue(Attribute attribute) { return getAttribute(attribute).getValue(); }
    public static AttributeSupplier.Builder createLivingAttributes() { return AttributeSupplier.builder().add(Attributes.MAX_HEALTH).add(Attributes.MOVEMENT_SPEED).add(Attributes.ARMOR).add(Attributes.SCALE); }
    public float getHealth() { return health; }
    public void setHealth(float health) { this.health = Math.max(0F, Math.min(health, getMaxHealth())); }
    public float getMaxHealth() { return (float) getAttributeValue(Attributes.MAX_HEALTH); }
    public void heal(float amount) { if (getHealth() > 0F) setHealth(getHealth() + amount); }
    public float getScale() { return (float) getAttributeValue(Attributes.SCALE); }
    public boolean isDeadOrDying() { return health <= 0F; }
    @Override public boolean isAlive() { return !isRemoved() && health > 0F; }
    public boolean isSleeping() { return sleepingPos != null; }
    @Override public boolean isPushable() { return isAlive() && !isSpectator(); }

    /**
     * Any hit while invulnerableTime is above zero is refused outright, the window is 10 ticks,
     * and armor is not applied. Minecraft sets 20 ticks and, in the first half of that window,
     * lets a stronger hit deal only the difference.
     */
    @Override public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        if (isInvulnerable() || isDeadOrDying() || invulnerableTime > 0) return false;
        if (source.getEntity() instanceof LivingEntity attacker) setLastHurtByMob(attacker);
        hurtTime = hurtDuration; invulnerableTime = 10;
        setHealth(getHealth() - amount);
        if (isDeadOrDying()) die(source);
        return true;
    }
    /**
     * Only dropCustomDeathLoot runs here, whereas Minecraft's die also drops loot-table items and
     * experience.
     */
    public void die(DamageSource source) {
        if (isRemoved() || dead) return;
        dead = true;
        if (level() instanceof ServerLevel server) dropCustomDeathLoot(server, source, lastHurtByMob != null);
    }
    protected void dropCustomDeathLoot(ServerLevel level, DamageSource source, boolean recentlyHit) {}
    public LivingEntity getLastHurtByMob() { return lastHurtByMob; }
    public int getLastHurtByMobTimestamp() { return lastHurtByMobTimestamp; }
    public void setLastHurtByMob(LivingEntity mob) { lastHurtByMob = mob; lastHurtByMobTimestamp = tickCount; }
    public boolean canAttack(LivingEntity target) { return target.isAlive() && !target.isInvulnerable(); }
    public boolean canBeAffected(MobEffectInstance effect) { return true; }
    public void removeAllEffects() {}
    public void setAirSupply(int air) { airSupply = air; }
    public int getMaxAirSupply() { return 300; }
    /** True when no block's collision shape lies between the two eye positions. */
    public boolean hasLineOfSight(Entity other) {
        return other.level() == level() && level().clip(new ClipContext(getEyePosition(), other.getEyePosition(),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this)).getType() == HitResult.Type.MISS;
    }
    public void take(Entity entity, int amount) {}
    public void knockback(double strength, double x, double z, DamageSource source, float damage) {
        strength *= 1 - getAttributeValue(Attributes.KNOCKBACK_RESISTANCE);
        // A direction shorter than about 0.003 cancels the knockback, whereas Minecraft
        // substitutes a small random direction. For example, strength 0.4 with x 1, z 0, starting
        // still and in the air, gives a motion of (-0.4, 0, 0).
        if (strength <= 0 || x * x + z * z < 1.0E-5) return;
        needsSync = true;
        Vec3 push = new Vec3(x, 0, z).normalize().scale(strength), v = getDeltaMovement();
        setDeltaMovement(v.x / 2 - push.x, onGround() ? Math.min(0.4, v.y / 2 + strength) : v.y, v.z / 2 - push.z);
    }

    public ItemStack getItemBySlot(EquipmentSlot slot) { return equipment.getOrDefault(slot, ItemStack.EMPTY); }
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) { equipment.put(slot, stack); }
    public ItemStack getMainHandItem() { return getItemBySlot(EquipmentSlot.MAINHAND); }
    public ItemStack getOffhandItem() { return getItemBySlot(EquipmentSlot.OFFHAND); }
    public ItemStack getItemInHand(InteractionHand hand) { return getItemBySlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND); }
    public ItemStack getWeaponItem() { return getMainHandItem(); }
    public EquipmentSlot getEquipmentSlotForItem(ItemStack stack) { return EquipmentSlot.MAINHAND; }
    public HumanoidArm getMainArm() { return HumanoidArm.RIGHT; }

    public void startUsingItem(InteractionHand hand) { useItem = getItemInHand(hand); usedHand = hand; useTicks = 0; }
    public void stopUsingItem() { useItem = ItemStack.EMPTY; useTicks = 0; }
    /**
     * releaseUsing gets the ticks used so far, whereas Minecraft passes the ticks remaining in the
     * use duration.
     */
    public void releaseUsingItem() { if (!useItem.isEmpty()) useItem.releaseUsing(level(), this, useTicks); stopUsingItem(); }
    public boolean isUsingItem() { return !useItem.isEmpty(); }
    public ItemStack getUseItem() { return useItem; }
    public InteractionHand getUsedItemHand() { return usedHand; }
    public int getTicksUsingItem() { return isUsingItem() ? useTicks : 0; }
    public void swing(InteractionHand hand) { swinging = true; swingTime = 0; }
    public void swingForAttack(InteractionHand hand) { swing(hand); }
    public boolean isSwinging() { return swinging; }
    public float getSwingAnimation(float partial) { return oAttackAnim + (attackAnim - oAttackAnim) * partial; }

    public void setXxa(float xxa) { this.xxa = xxa; }
    public void setZza(float zza) { this.zza = zza; }
    public void setJumping(boolean jumping) { this.jumping = jumping; }
    public void setSpeed(float speed) { this.speed = speed; }
    @Override public float getYHeadRot() { return yHeadRot; }
    @Override public void setYHeadRot(float rot) { yHeadRot = rot; }

    public Optional<BlockPos> getSleepingPos() { return Optional.ofNullable(sleepingPos); }
    public boolean startSleeping(BlockPos bed) { sleepingPos = bed; setPose(Pose.SLEEPING); setPos(bed.getX() + 0.5, bed.getY() + 0.6875, bed.getZ() + 0.5); return true; }
    public void stopSleeping() { sleepingPos = null; setPose(Pose.STANDING); }
    /**
     * Facing comes from yBodyRot here, not from the bed block as in Minecraft. For example, 90
     * rounds to 1, giving WEST, and -90 gives floorMod(-1, 4) = 3, giving EAST.
     */
    public Direction getBedOrientation() { return isSleeping() ? new Direction[] {Direction.SOUTH, Direction.WEST, Direction.NORTH, Direction.EAST}[Math.floorMod(Math.round(yBodyRot / 90F), 4)] : null; }

    @Override protected void addAdditionalSaveData(net.minecraft.world.level.storage.ValueOutput output) { output.putFloat("Health", health); }
    @Override protected void readAdditionalSaveData(net.minecraft.world.level.storage.ValueInput input) { health = input.getFloatOr("Health", getMaxHealth()); }
}
