/*
 * Runs the beekeeper and fisher day-cycle jobs for one NPC, called once per tick with the active
 * schedule entry. `tick` works through a set order. It checks the NPC can act, hands off to
 * `NpcDeliveryTask` when there is cargo or a full batch, checks game rules and tools, and counts
 * down the cooldown. It then scans the work area a slice at a time for a full hive or open source
 * water, approaches it, and finally calls `harvest` or `fish`. The target, scan cursor, cooldown,
 * cast state and rejected-position map persist across ticks, and a new entry or `reset` wipes them
 * all.
 */
package net.lorvifen.npc;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.lorvifen.npc.core.NpcAiLimits;
import net.lorvifen.npc.core.NpcNatureWorkSettings;
import net.lorvifen.npc.core.NpcWorkSearch;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.animal.bee.Bee;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.item.FishingRodItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.ShearsItem;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.block.BeehiveBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.entity.BeehiveBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.storage.loot.BuiltInLootTables;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.Vec3;

final class NpcNatureWork {
    private final NpcBlockWork contact = new NpcBlockWork();
    private final NpcFishingAccess fishingAccess = new NpcFishingAccess();
    private final NpcDeliveryTask delivery = new NpcDeliveryTask();
    /**
     * Maps a rejected position to the game time when it may be picked again; expired entries are
     * pruned in `tick`, and the whole map is cleared once it reaches 64 entries.
     */
    private final Map<BlockPos, Long> rejected = new HashMap<>();
    /**
     * Compared by reference in `tick`, so any different entry object, even an equal one, triggers
     * a full reset.
     */
    private NpcDayCycle.Entry previous;
    private BlockPos target;
    /**
     * Cursor into the `NpcWorkSearch` ordering; it wraps modulo the search size and survives
     * between ticks, so one sweep can span many ticks.
     */
    private int scan;
    private int cooldown;
    /**
     * Game time when the current cast finishes; 0 means no cast is out.
     */
    private long due;
    private long searchAt;
    /**
     * Key of the item held when the cast was made; if the held item's key differs later, the cast
     * is dropped.
     */
    private String rod = "";
    /**
     * Loot is rolled once per cast and kept here, so a retry after a full inventory grants the
     * same items instead of rolling again.
     */
    private List<ItemStack> catchItems;
    /**
     * Once set, delivery keeps running while any goods remain, even below the batch size, until a
     * delivery tick reports it is done.
     */
    private boolean delivering;

    static boolean handles(NpcDayCycle.Work work) {
        return NpcNatureWorkSettings.handles(work.name());
    }

    void reset(LorvifenNpcEntity npc) {
        // Pending work is cancelled only if an entry was already active, so the first `tick` does
        // not cancel anything.
        if (previous != null) NpcWorkExecution.cancelPending(npc, "nature_job_changed");
        previous = null;
        target = null;
        cooldown = 0;
        scan = 0;
        searchAt = 0L;
        due = 0L;
        rod = "";
        catchItems = null;
        delivering = false;
        rejected.clear();
        contact.reset();
        fishingAccess.reset();
        delivery.reset();
        npc.clearItemCarry();
        npc.clearFishingVisual();
    }

    boolean idle() {
        return target == null && !delivering && cooldown == 0;
    }

    private void stop(LorvifenNpcEntity npc, String reason) { npc.getNavigation().stop(); npc.activity(""); npc.workBlocked(reason); }

    private void clearCast(LorvifenNpcEntity npc) {
        due = 0L; rod = ""; catchItems = null; npc.finishFishingVisual();
    }

    private void release(LorvifenNpcEntity npc) {
        target = null; contact.reset(); fishingAccess.reset(); clearCast(npc); npc.clearFishingVisual(); npc.activity("");
    }

    /**
     * Pauses the current target until now plus `FAILED_TARGET_PAUSE`, drops it, and waits 10 ticks
     * before doing anything else.
     */
    private void reject(LorvifenNpcEntity npc) {
        if (target != null) {
            if (rejected.size() >= 64) rejected.clear();
            rejected.put(target, npc.level().getGameTime() + NpcAiLimits.FAILED_TARGET_PAUSE);
        }
        release(npc); cooldown = 10;
    }

    /**
     * Casting the radius to `double` before multiplying keeps the square out of int arithmetic;
     * with radius 8, a block exactly 8 away (distSqr 64) is still inside.
     */
    private static boolean inArea(LorvifenNpcEntity npc, NpcDayCycle.Entry e, BlockPos p) {
        return npc.level().hasChunkAt(p) && NpcActionRange.allows(npc, p)
                && npc.level().getWorldBorder().isWithinBounds(p) && p.distSqr(e.center(npc)) <= (double) e.radius * e.radius;
    }

    private static boolean hive(ServerLevel level, BlockPos p) {
        BlockState state = level.getBlockState(p);
        // A hive counts only at honey level 5 or more, the full level of a vanilla hive.
        return state.getBlock() instanceof BeehiveBlock && state.hasProperty(BeehiveBlock.HONEY_LEVEL)
                && state.getValue(BeehiveBlock.HONEY_LEVEL) >= 5;
    }

    private static boolean water(ServerLevel level, BlockPos p) {
        // Both chunk checks come before any block read; the empty collision shape rules out
        // waterlogged solid blocks, and the air above keeps the cast spot open.
        return level.hasChunkAt(p) && level.hasChunkAt(p.above())
                && level.getFluidState(p).is(FluidTags.WATER) && level.getFluidState(p).isSource()
                && level.getBlockState(p).getCollisionShape(level, p).isEmpty()
                && level.getBlockState(p.above()).isAir();
    }

    void tick(LorvifenNpcEntity npc, NpcDayCycle.Entry e) {
        if (!(npc.level() instanceof ServerLevel level)) return;
        if (previous != e) { reset(npc); previous = e; }
        // Combat, lost AI ownership or a paused interaction drop the target and any cast, with no
        // blocked reason shown.
        if (!npc.ownsAi() || npc.getTarget() != null || npc.interactionPaused()) { release(npc); stop(npc, ""); return; }
        // A fixed origin must be located and in the same dimension, compared by identifier string.
        if (!e.relativeToNpc && (!e.located || !level.dimension().identifier().toString().equals(e.dimension))) {
            release(npc); stop(npc, "work origin unavailable"); return;
        }
        if (npc.workCargo().present()) {
            clearCast(npc);
            delivering = true;
            delivery.tick(npc, e);
            return;
        }
        // Example: with batch 16 and 10 goods, work continues; at 16 goods delivery starts, and
        // because `delivering` is then true it continues down to 0 goods.
        int goods = NpcDeliveryTask.count(npc, e);
        if (e.job.deliver && e.job.outputSet && goods > 0 && (delivering || goods >= e.job.batch)) {
            clearCast(npc); delivering = true;
            if (delivery.tick(npc, e)) { delivering = false; release(npc); }
            return;
        }
        delivering = false;
        npc.clearItemCarry();
        if (e.work == NpcDayCycle.Work.BEEKEEPER && e.respectMobGriefing
                && !level.getGameRules().get(GameRules.MOB_GRIEFING)) {
            release(npc); stop(npc, "mobGriefing=false"); return;
        }
        if ((e.work == NpcDayCycle.Work.FISHER && !(npc.getMainHandItem().getItem() instanceof FishingRodItem))
                || (e.work == NpcDayCycle.Work.BEEKEEPER && e.nature.honeyProduct
                        == NpcNatureWorkSettings.HoneyProduct.HONEYCOMB
                        && !(npc.getMainHandItem().getItem() instanceof ShearsItem))) {
            release(npc); stop(npc, "required tool missing"); return;
        }
        npc.workBlocked("");
        if (cooldown > 0) {
            cooldown--;
            if (level.getGameTime() >= npc.workAnimationUntil()) npc.activity("");
            return;
        }
        rejected.entrySet().removeIf(v -> v.getValue() <= level.getGameTime());
        // The target is rechecked each tick; smoke is not rechecked here, which is why `harvest`
        // tests it again.
        if (target != null && (!inArea(npc, e, target)
                || (e.work == NpcDayCycle.Work.BEEKEEPER ? !hive(level, target) : !water(level, target)))) release(npc);
        if (target == null) {
            // After a full sweep found nothing, searching waits until `searchAt`.
            if (level.getGameTime() < searchAt) { stop(npc, ""); return; }
            int total = NpcWorkSearch.size(e.radius, e.radius);
            // Each tick checks at most 64 positions, and fewer if the shared search budget runs
            // out first.
            for (int i = 0; i < 64 && target == null && NpcActionBudget.search(level, npc.getId()); i++) {
                int offset = NpcWorkSearch.offset(scan, e.radius, e.radius);
                scan = (scan + 1) % total;
                BlockPos p = e.center(npc).offset(NpcWorkSearch.x(offset), NpcWorkSearch.y(offset), NpcWorkSearch.z(offset));
                if (inArea(npc, e, p) && rejected.getOrDefault(p, 0L) <= level.getGameTime()
                        && (e.work == NpcDayCycle.Work.BEEKEEPER
                        ? (hive(level, p) && (!e.nature.requireSmoke || smoked(level, p))) : water(level, p)))
                    target = p.immutable();
                // Reaching `scan == 0` means a whole sweep ended without a match, so search pauses
                // for `EMPTY_WORK_PAUSE` ticks.
                if (scan == 0 && target == null) { searchAt = level.getGameTime() + NpcAiLimits.EMPTY_WORK_PAUSE; break; }
            }
            if (target == null) { stop(npc, ""); return; }
        }
        NpcBlockWork.Access access = e.work == NpcDayCycle.Work.FISHER
                ? fishingAccess.approach(npc, e, target) : contact.approach(npc, target);
        if (access == NpcBlockWork.Access.FAILED) { reject(npc); return; }
        if (access != NpcBlockWork.Access.READY) {
            // A fisher that is still moving or not yet in place loses its cast, so the bobber is
            // never left out while walking.
            if (e.work == NpcDayCycle.Work.FISHER) clearCast(npc);
            return;
        }
        if (e.work == NpcDayCycle.Work.BEEKEEPER) harvest(npc, e, level); else fish(npc, e, level);
    }

    private static boolean smoked(ServerLevel level, BlockPos p) {
        return CampfireBlock.isSmokeyPos(level, p);
    }

    private void harvest(LorvifenNpcEntity npc, NpcDayCycle.Entry e, ServerLevel level) {
        BlockState state = level.getBlockState(target);
        boolean smoke = smoked(level, target);
        if (e.nature.requireSmoke && !smoke) { reject(npc); return; }
        boolean bottle = e.nature.honeyProduct == NpcNatureWorkSettings.HoneyProduct.HONEY_BOTTLE;
        int input = -1;
        // Honey bottles need a glass bottle; the index of the first slot holding one is passed to
        // `plan` as the input slot.
        if (bottle) {
            for (int i = 0; i < npc.inventorySlots(); i++) if (npc.inventory().getItem(i).is(Items.GLASS_BOTTLE)) { input = i; break; }
            if (input < 0) { stop(npc, "glass bottles missing"); cooldown = 20; return; }
        }
        List<ItemStack> drops = List.of(new ItemStack(bottle ? Items.HONEY_BOTTLE : Items.HONEYCOMB, bottle ? 1 : 3));
        List<ItemStack> plan = NpcJobInventory.plan(npc, drops, input);
        // A null plan means the drops do not fit; setting `delivering` makes the next tick try
        // delivery instead.
        if (plan == null) { delivering = true; stop(npc, "inventory full"); cooldown = 20; return; }
        NpcWorkExecution.Permit permit = NpcWorkExecution.blockPermit(
                npc, e, target, "beekeeping_harvest");
        // `WAITING` returns with nothing changed; `READY` results are reported, and other permits
        // proceed untracked, so their errors are rethrown.
        if (permit == NpcWorkExecution.Permit.WAITING) return;
        boolean tracked = permit == NpcWorkExecution.Permit.READY;
        boolean harvested = false;
        try {
            BlockState next = state.setValue(BeehiveBlock.HONEY_LEVEL, 0);
            String before = NpcWorkExecution.inventory(npc);
            // Flag 3 notifies neighbours and sends the change to clients.
            boolean changed = level.setBlock(target, next, 3);
            if (changed) {
                // The inventory snapshot check stops a block change that touched the NPC's
                // inventory from being followed by a second grant through `commit`.
                if (!before.equals(NpcWorkExecution.inventory(npc))) {
                    throw new IllegalStateException("native_block_inventory_changed");
                }
                NpcJobInventory.commit(npc, plan);
                harvested = true;
                if (!bottle) damage(npc);
                level.playSound(null, target, bottle ? SoundEvents.BOTTLE_FILL : SoundEvents.BEEHIVE_SHEAR,
                        SoundSource.BLOCKS, 1.0F, 1.0F);
                level.gameEvent(npc, bottle ? GameEvent.FLUID_PICKUP : GameEvent.SHEAR, target);
                // Without smoke, the hive's bees are released in emergency mode, and every bee
                // within 8 blocks that has no target turns angry at the NPC.
                if (!smoke) {
                    if (level.getBlockEntity(target) instanceof BeehiveBlockEntity hive)
                        hive.emptyAllLivingFromHive(null, next, BeehiveBlockEntity.BeeReleaseStatus.EMERGENCY);
                    for (Bee bee : level.getEntitiesOfClass(Bee.class, npc.getBoundingBox().inflate(8.0)))
                        if (bee.getTarget() == null) {
                            bee.setTarget(npc);
                            bee.startPersistentAngerTimer();
                        }
                }
                npc.workAnimation(e.job.interval);
            }
            if (tracked) NpcWorkExecution.blockCompleted(npc, target, target, next, changed);
        } catch (RuntimeException error) {
            if (!tracked) throw error;
            NpcWorkExecution.failed(npc, error);
        }
        // The target is released and the job interval starts even when `setBlock` made no change
        // or the tracked work failed.
        release(npc); cooldown = e.job.interval;
        if (harvested) npc.workAnimation(e.job.interval);
    }

    private void fish(LorvifenNpcEntity npc, NpcDayCycle.Entry e, ServerLevel level) {
        // Standing in water counts as a failed spot, so the target is paused and another is
        // searched for.
        if (npc.isInWater()) { reject(npc); return; }
        String current = NpcWorkExecution.item(npc, npc.getMainHandItem());
        if (!rod.isEmpty() && !rod.equals(current)) clearCast(npc);
        // The bobber point is 0.45 above the water block's centre; facing, particles and loot
        // origin all use it.
        Vec3 at = Vec3.atCenterOf(target).add(0, 0.45, 0);
        npc.faceWork(at);
        if (due == 0L) {
            npc.fishingCast(target);
            rod = current;
            // The wait is drawn from the NPC's random source and shortened by the rod's lure-style
            // time reduction.
            due = level.getGameTime() + e.nature.waitTicks(npc.getRandom()::nextInt,
                    EnchantmentHelper.getFishingTimeReduction(level, npc.getMainHandItem(), npc));
            npc.workAnimation(5);
            level.playSound(null, target, SoundEvents.FISHING_BOBBER_THROW, SoundSource.NEUTRAL, 0.5F, 1.0F);
            return;
        }
        if (level.getGameTime() < due) {
            if (level.getGameTime() >= npc.workAnimationUntil()) npc.activity("");
            if (npc.tickCount % 20 == 0)
                level.sendParticles(ParticleTypes.BUBBLE, at.x, at.y, at.z, 2, 0.15, 0.0, 0.15, 0.0);
            return;
        }
        if (catchItems == null) {
            // The callback reports -1 for an unloaded or solid non-lily-pad block, 0 for open
            // source water, and 1 for air or a lily pad.
            boolean open = NpcNatureWorkSettings.openWater((x, y, z) -> {
                BlockPos p = target.offset(x, y, z);
                if (!level.hasChunkAt(p)) return -1;
                BlockState state = level.getBlockState(p);
                FluidState fluid = state.getFluidState();
                if (fluid.is(FluidTags.WATER) && fluid.isSource() && state.getCollisionShape(level, p).isEmpty())
                    return 0;
                return !state.isAir() && !state.is(Blocks.LILY_PAD) ? -1 : 1;
            });
            // A temporary hook that is never added to the level stands in as the loot context
            // entity only when the spot is open water; otherwise the NPC is used, so hook-based
            // conditions of the fishing table cannot match.
            FishingHook hook = new FishingHook(EntityTypes.FISHING_BOBBER, level);
            hook.setOwner(npc);
            hook.setPos(at.x, at.y, at.z);
            LootParams params = new LootParams.Builder(level)
                    .withParameter(LootContextParams.ORIGIN, at)
                    .withParameter(LootContextParams.TOOL, npc.getMainHandItem())
                    .withParameter(LootContextParams.THIS_ENTITY, open ? hook : npc)
                    .withLuck(EnchantmentHelper.getFishingLuckBonus(level, npc.getMainHandItem(), npc))
                    .create(LootContextParamSets.FISHING);
            catchItems = level.getServer().reloadableRegistries()
                    .getLootTable(BuiltInLootTables.FISHING).getRandomItems(params);
        }
        // The `(Block) null` cast selects the `plan` overload.
        List<ItemStack> plan = NpcJobInventory.plan(npc, catchItems, (Block) null);
        if (plan == null) { delivering = true; stop(npc, "inventory full"); cooldown = 20; return; }
        NpcWorkExecution.Permit permit = NpcWorkExecution.blockPermit(
                npc, e, target, "fishing_catch");
        if (permit == NpcWorkExecution.Permit.WAITING) return;
        boolean tracked = permit == NpcWorkExecution.Permit.READY;
        try {
            NpcJobInventory.commit(npc, plan);
            damage(npc);
            npc.workAnimation(5);
            npc.fishingReel();
            level.playSound(null, target, SoundEvents.FISHING_BOBBER_RETRIEVE, SoundSource.NEUTRAL, 0.5F, 1.0F);
            level.sendParticles(ParticleTypes.SPLASH, at.x, at.y, at.z, 8, 0.25, 0.05, 0.25, 0.1);
            if (tracked)
                NpcWorkExecution.completed(npc, NpcWorkExecution.blockEvidence(npc, target), 1);
        } catch (RuntimeException error) {
            if (!tracked) throw error;
            NpcWorkExecution.failed(npc, error);
        }
        clearCast(npc); cooldown = e.job.interval;
    }

    /**
     * Costs one point of durability on the main-hand tool and reports the loadout change.
     */
    private static void damage(LorvifenNpcEntity npc) { npc.getMainHandItem().hurtAndBreak(1, npc, EquipmentSlot.MAINHAND); npc.loadoutChanged(); }
}
