/*
 * Lets an NPC sit on seat blocks placed in the world and on seats inside contraption entities,
 * reaching the foreign seat and contraption classes only by reflection on class names. find picks
 * a target seat from the ride settings and saved ride state. available and mount check the seat
 * and sit the NPC down. current and remember read back the occupied seat, and dismount leaves it
 * once the carrier is still and a safe exit spot is found. A weak-keyed cache of parsed model
 * profiles is the only shared state.
 */
package net.lorvifen.npc.compat;

import com.google.common.collect.MapMaker;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.lorvifen.npc.LorvifenNpcEntity;
import net.lorvifen.npc.NpcActionRange;
import net.lorvifen.npc.NpcActorAuthorityService;
import net.lorvifen.npc.NpcDayCycle;
import net.lorvifen.npc.core.NpcRideSettings;
import net.lorvifen.npc.core.NpcRideState;
import net.lorvifen.npc.core.NpcSeatGeometry;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class NpcCreateSeats {
    /**
     * origin is the seat's world block, carrier is null for a seat block found by find and the
     * vehicle otherwise, index is -1 outside a contraption, and point is the world-space seat
     * centre.
     */
    public record Seat(BlockPos origin,Entity carrier,int index,Vec3 point){}

    /**
     * Walks the class and its superclasses and returns the first whose name has one of the two
     * package prefixes and ends with the suffix, so subclasses from any package still match
     * through an inherited class; null when none does.
     */
    private static Class<?> owner(Class<?> type, String suffix) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) if ((c.getName().startsWith("com.simibubi.create.") || c.getName().startsWith("com.zurrtum.create.")) && c.getName().endsWith(suffix)) return c;
        return null;
    }

    public static boolean isSeat(Level level, BlockPos pos) {
        return level.hasChunkAt(pos) && owner(level.getBlockState(pos).getBlock().getClass(), ".actors.seat.SeatBlock") != null;
    }

    private static boolean seatEntity(Entity entity) {
        return owner(entity.getClass(), ".actors.seat.SeatEntity") != null;
    }

    private record BodyProfile(String json,boolean humanoid){}
    /**
     * Weak keys let an entry be dropped once the NPC entity is no longer referenced elsewhere.
     */
    private static final Map<LorvifenNpcEntity,BodyProfile> BODY_PROFILES = Collections.synchronizedMap(new MapMaker().weakKeys().makeMap());

    private static boolean humanoid(LorvifenNpcEntity npc) {
        // NPCs with a visual entity or a native appearance are never humanoid and skip the cache.
        if (!npc.visualEntity().isEmpty() || !npc.nativeAppearance().isBlank()) return false;
        String json = npc.drmModelJson();
        BodyProfile cached = BODY_PROFILES.get(npc);
        // The JSON is re-parsed only when there is no entry or the model text has changed since it
        // was cached.
        if (cached == null || !cached.json.equals(json)) {
            boolean nativeBody = true;
            try {
                JsonObject profile = JsonParser.parseString(json).getAsJsonObject();
                // Humanoid unless a "provider" field equals "geckolib": "{}" gives true,
                // "{"provider":"geckolib"}" gives false, and a root that is not an object throws
                // into the catch.
                nativeBody = !profile.has("provider") || !profile.get("provider").getAsString().equals("geckolib");
            } catch (RuntimeException malformed) {
                // Malformed model JSON counts as a non-humanoid body.
                nativeBody = false;
            }
            cached = new BodyProfile(json, nativeBody);
            BODY_PROFILES.put(npc, cached);
        }
        return cached.humanoid;
    }

    /**
     * Returns NaN when no special riding height applies: no vehicle, a non-humanoid body, or a
     * vehicle that is neither a seat entity nor a contraption.
     */
    public static double humanoidAttachmentY(LorvifenNpcEntity npc, Entity vehicle) {
        if (vehicle == null || !humanoid(npc)) return Double.NaN;
        double nativeFoot;
        // For a seat entity the foot height is its passenger riding offset above its own Y plus
        // 1/16 block; contraptions use a fixed half block, and both are scaled by the NPC's scale.
        if (seatEntity(vehicle)) nativeFoot = vehicle.getPassengerRidingPosition(npc).y - vehicle.getY() + 0.0625D;
        else if (owner(vehicle.getClass(), ".contraptions.AbstractContraptionEntity") != null) nativeFoot = 0.5D;
        else return Double.NaN;
        return NpcSeatGeometry.attachmentY(npc.getScale(), nativeFoot);
    }

    /**
     * Resolves the public method on the matched contraption class rather than the runtime class;
     * an entity that is not a contraption throws NoSuchMethodException, which callers catch.
     */
    private static Object invoke(Entity entity, String method, Class<?>[] types, Object... values) throws ReflectiveOperationException {
        Class<?> type = owner(entity.getClass(), ".contraptions.AbstractContraptionEntity");
        if (type == null) throw new NoSuchMethodException(method);
        return type.getMethod(method, types).invoke(entity, values);
    }

    /**
     * origin is anchor plus the local seat position, for example anchor (100,64,0) and local
     * (1,0,2) give (101,64,2); point is the local block centre mapped to world space at partial
     * tick 1.0. Returns null for a missing contraption or an index outside the seat list.
     */
    private static Seat seat(Entity entity, int index) throws ReflectiveOperationException {
        Object data = invoke(entity, "getContraption", new Class<?>[0]);
        if (data == null) return null;
        List<?> seats = (List<?>)data.getClass().getMethod("getSeats").invoke(data);
        if (index < 0 || index >= seats.size()) return null;
        BlockPos local = (BlockPos)seats.get(index), anchor = (BlockPos)data.getClass().getField("anchor").get(data);
        Vec3 point = (Vec3)invoke(entity, "toGlobalVector", new Class<?>[]{Vec3.class,float.class}, Vec3.atCenterOf(local), 1.0F);
        return new Seat(anchor.offset(local), entity, index, point);
    }

    public static Seat current(Entity npc) {
        Entity vehicle = npc.getVehicle();
        if (vehicle == null) return null;
        // A seat entity is reported at its own block with index -1 and the entity as carrier.
        if (seatEntity(vehicle)) return new Seat(vehicle.blockPosition(), vehicle, -1, Vec3.atCenterOf(vehicle.blockPosition()));
        // Any reflection, runtime or linkage failure means no seat, so null is returned.
        try {
            Object data = invoke(vehicle, "getContraption", new Class<?>[0]);
            if (data == null) return null;
            Map<?,?> mapping = (Map<?,?>)data.getClass().getMethod("getSeatMapping").invoke(data);
            // The seat mapping is keyed by passenger UUID; a missing key means the NPC rides the
            // contraption without a seat.
            Integer index = (Integer)mapping.get(npc.getUUID());
            return index == null ? null : seat(vehicle, index);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError absent) { return null; }
    }

    public static boolean transferred(Entity npc, NpcRideState state) {
        Seat seat = current(npc);
        if (seat == null || !state.createSeat) return false;
        BlockPos selected = new BlockPos(state.createX, state.createY, state.createZ);
        // The seat counts as the chosen one if its origin equals the saved block or its point is
        // within 1.5 blocks (2.25 squared) of the last remembered point, so a contraption that has
        // shifted slightly still matches.
        return seat.origin.equals(selected) || seat.point.distanceToSqr(state.lastSeatX, state.lastSeatY, state.lastSeatZ) < 2.25D;
    }

    /**
     * Does nothing when the NPC is not seated; the createSeat flag itself is left unchanged.
     */
    public static void remember(Entity npc, NpcRideState state) {
        Seat seat = current(npc);
        if (seat == null) return;
        state.lastSeatX = seat.point.x; state.lastSeatY = seat.point.y; state.lastSeatZ = seat.point.z;
        state.createX = seat.origin.getX(); state.createY = seat.origin.getY(); state.createZ = seat.origin.getZ();
    }

    public static Seat find(LorvifenNpcEntity npc, NpcDayCycle.Entry action, NpcRideState state) {
        // Works only on the server and only in the dimension named by the ride settings.
        if (!(npc.level() instanceof ServerLevel level)) return null;
        NpcRideSettings policy = action.ride;
        if (!policy.seatDimension.equals(level.dimension().identifier().toString())) return null;
        // Saved coordinates are used only when state marks a seat as chosen and its seatSpec
        // matches the policy's seatKey; otherwise the configured seat coordinates are used.
        BlockPos selected = state.createSeat && state.seatSpec.equals(policy.seatKey()) ? new BlockPos(state.createX, state.createY, state.createZ) : new BlockPos(policy.seatX, policy.seatY, policy.seatZ);
        // A seat block at the selected position is the only candidate, with a null carrier.
        if (isSeat(level, selected)) return allowed(npc, action, Vec3.atCenterOf(selected)) ? new Seat(selected, null, -1, Vec3.atCenterOf(selected)) : null;
        // A bounded scan is used only when the selected block is not a placed seat;
        // more than one matching contraption seat is treated as ambiguous.
        ArrayList<Entity> rows = new ArrayList<>();
        // Collects at most 64 living contraption entities within the ride radius of the NPC's box.
        level.getEntities(EntityTypeTest.forClass(Entity.class), npc.getBoundingBox().inflate(policy.radius), e -> e.isAlive() && owner(e.getClass(), ".contraptions.AbstractContraptionEntity") != null, rows, 64);
        Seat found = null;
        for (Entity entity : rows) {
            try {
                Object data = invoke(entity, "getContraption", new Class<?>[0]); if (data == null) continue;
                BlockPos anchor = (BlockPos)data.getClass().getField("anchor").get(data);
                List<?> seats = (List<?>)data.getClass().getMethod("getSeats").invoke(data);
                // The selected world position is matched as a position local to each contraption's
                // anchor.
                int index = seats.indexOf(selected.subtract(anchor)); if (index < 0) continue;
                Seat candidate = seat(entity, index);
                if (candidate == null || !allowed(npc, action, candidate.point)) continue;
                // A second allowed match makes the result ambiguous, so null is returned at once;
                // entities whose reflection fails are skipped.
                if (found != null) return null; found = candidate;
            } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {}
        }
        return found;
    }

    private static boolean allowed(LorvifenNpcEntity npc, NpcDayCycle.Entry action, Vec3 point) {
        BlockPos pos = BlockPos.containing(point);
        BlockPos center = action.relativeToNpc ? npc.blockPosition() : action.position();
        // The point must lie within the ride radius of the centre, for example radius 4 allows a
        // squared distance up to 16, and inside the NPC's action range in a loaded chunk.
        return point.distanceToSqr(Vec3.atCenterOf(center)) <= (double) action.ride.radius * action.ride.radius
                && NpcActionRange.allows(npc, pos) && npc.level().hasChunkAt(pos);
    }

    public static boolean available(LorvifenNpcEntity npc, Seat seat) {
        // For a seat block, the block must still be a seat and no seat entity in its block box may
        // have passengers; no seat entity at all counts as free.
        if (seat.carrier == null) {
            if (!isSeat(npc.level(), seat.origin)) return false;
            List<Entity> rows = npc.level().getEntitiesOfClass(Entity.class, new AABB(seat.origin), NpcCreateSeats::seatEntity);
            return rows.stream().allMatch(e -> e.getPassengers().isEmpty());
        }
        try {
            Object data = invoke(seat.carrier, "getContraption", new Class<?>[0]);
            Map<?,?> mapping = (Map<?,?>)data.getClass().getMethod("getSeatMapping").invoke(data);
            // A contraption seat is free when no passenger is mapped to its index; any failure
            // reports it as taken.
            return !mapping.containsValue(seat.index);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError absent) { return false; }
    }

    public static boolean mount(LorvifenNpcEntity npc, Seat seat) {
        // Refuses if the NPC already rides, the seat is taken, the NPC box grown by 0.65 sideways
        // and 0.5 up and down misses the seat's block, or the NPC is more than 2.5 blocks (6.25
        // squared) from the point.
        if (npc.isPassenger() || !available(npc, seat)
                || !npc.getBoundingBox().inflate(.65D,.5D,.65D).intersects(new AABB(BlockPos.containing(seat.point)))
                || npc.position().distanceToSqr(seat.point) > 6.25D) return false;
        try {
            if (seat.carrier == null) {
                Class<?> seatClass = owner(npc.level().getBlockState(seat.origin).getBlock().getClass(), ".actors.seat.SeatBlock");
                // The seat block class's static canBePickedUp must return TRUE before its static
                // sitDown seats the NPC.
                if (seatClass == null || !Boolean.TRUE.equals(seatClass.getMethod("canBePickedUp", Entity.class).invoke(null, npc))) return false;
                seatClass.getMethod("sitDown", Level.class, BlockPos.class, Entity.class).invoke(null, npc.level(), seat.origin, npc);
            } else {
                Class<?> carrier = owner(seat.carrier.getClass(), ".contraptions.AbstractContraptionEntity");
                // The seat block class is found by swapping the name suffix under the same prefix
                // and class loader, without initializing it.
                Class<?> seatClass = Class.forName(carrier.getName().replace("AbstractContraptionEntity", "actors.seat.SeatBlock"), false, carrier.getClassLoader());
                if (!Boolean.TRUE.equals(seatClass.getMethod("canBePickedUp", Entity.class).invoke(null, npc))) return false;
                invoke(seat.carrier, "addSittingPassenger", new Class<?>[]{Entity.class,int.class}, npc, seat.index);
            }
            // Success is judged by reading the seat back, not by the calls returning normally.
            return current(npc) != null;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError absent) { return false; }
    }

    public static boolean moving(Entity npc) {
        Entity carrier = npc.getVehicle();
        if (carrier == null || seatEntity(carrier)) return false;
        try {
            Vec3 motion = (Vec3)invoke(carrier, "getContactPointMotion", new Class<?>[]{Vec3.class}, npc.position());
            // Squared contact-point motion above 4.0E-4 means more than 0.02 blocks per tick; no
            // vehicle or a seat entity counts as still, and a motion read failure counts as
            // moving.
            return motion.lengthSqr() > 4.0E-4D;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError absent) { return true; }
    }

    public static boolean dismount(LorvifenNpcEntity npc) {
        if (npc == null || npc.level() instanceof ServerLevel == false || !NpcActorAuthorityService.canAffect(npc)) return false;
        Entity vehicle = npc.getVehicle();
        Seat seat = current(npc);
        // No dismount while the contraption is moving (or its motion cannot be read).
        if (seat == null || moving(npc)) return false;
        Vec3 exit = null;
        try {
            // The vehicle's own dismount location is tried first, floored to a whole block Y.
            Vec3 nativeExit = npc.getVehicle().getDismountLocationForPassenger(npc);
            Vec3 grounded = new Vec3(nativeExit.x, Math.floor(nativeExit.y), nativeExit.z);
            if (safe(npc, grounded)) exit = grounded;
        } catch (RuntimeException | LinkageError absent) { /* Use the bounded exit search around the seat. */ }
        BlockPos center = BlockPos.containing(seat.point);
        // Levels are tried in the order same, one above, one below; finding an exit stops every
        // inner loop.
        for (int dy : new int[]{0, 1, -1}) {
            for (int radius = 1; radius <= 2 && exit == null; radius++) for (int dx = -radius; dx <= radius && exit == null; ++dx) for (int dz = -radius; dz <= radius && exit == null; ++dz) {
                // Only the border of each square ring is visited: 8 cells at radius 1, 16 at
                // radius 2.
                if (Math.max(Math.abs(dx), Math.abs(dz)) != radius) continue;
                Vec3 candidate = Vec3.atBottomCenterOf(center.offset(dx, dy, dz));
                if (safe(npc, candidate)) exit = candidate;
            }
        }
        // Re-check the vehicle and actor authority before leaving the seat.
        if (exit == null || npc.getVehicle() != vehicle || !NpcActorAuthorityService.canAffect(npc)) return false;
        npc.stopRiding();
        // The NPC is moved only if it really left the vehicle and authority still holds; clearing
        // motion and fall distance lands it at rest.
        if (npc.isPassenger() || !NpcActorAuthorityService.canAffect(npc)) return false;
        npc.setPos(exit); npc.setDeltaMovement(Vec3.ZERO); npc.fallDistance = 0.0;
        return true;
    }

    private static boolean safe(LorvifenNpcEntity npc, Vec3 pos) {
        Level level = npc.level();
        BlockPos feet = BlockPos.containing(pos);
        // The feet and the block below must be loaded, in build height and inside the world
        // border, with no fluid, a sturdy top face below, and no collision for the NPC's box moved
        // to the spot.
        if (!level.hasChunkAt(feet) || !level.hasChunkAt(feet.below()) || level.isOutsideBuildHeight(feet)
                || !level.getWorldBorder().isWithinBounds(feet)
                || !level.getFluidState(feet).isEmpty()
                || !level.getFluidState(feet.below()).isEmpty()
                || !level.getBlockState(feet.below()).isFaceSturdy(level, feet.below(), Direction.UP)
                || !level.noCollision(npc, npc.getBoundingBox().move(pos.subtract(npc.position())))) return false;
        // Hazard blocks below, at or above the feet also reject the spot.
        for (BlockPos at : List.of(feet.below(), feet, feet.above())) {
            BlockState b = level.getBlockState(at);
            if (b.is(Blocks.FIRE) || b.is(Blocks.SOUL_FIRE) || b.is(Blocks.LAVA) || b.is(Blocks.CACTUS)
                    || b.is(Blocks.MAGMA_BLOCK) || b.is(Blocks.CAMPFIRE) || b.is(Blocks.SOUL_CAMPFIRE)
                    || b.is(Blocks.SWEET_BERRY_BUSH) || b.is(Blocks.POWDER_SNOW) || b.is(Blocks.WITHER_ROSE)) return false;
        }
        return true;
    }

    private NpcCreateSeats() {}
}
