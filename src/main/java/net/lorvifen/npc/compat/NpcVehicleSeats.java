/*
 * Decides which vanilla entities an NPC may ride and how many passengers each holds, and mounts an
 * NPC into a requested seat. A seat is a position in the vehicle's passenger list, so the only
 * seat that can be requested is the next free index. A negative seat means any seat.
 */
package net.lorvifen.npc.compat;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.animal.camel.Camel;
import net.minecraft.world.entity.animal.equine.AbstractHorse;
import net.minecraft.world.entity.animal.nautilus.AbstractNautilus;
import net.minecraft.world.entity.animal.pig.Pig;
import net.minecraft.world.entity.monster.Strider;
import net.minecraft.world.entity.vehicle.boat.AbstractBoat;
import net.minecraft.world.entity.vehicle.boat.AbstractChestBoat;
import net.minecraft.world.entity.vehicle.minecart.Minecart;

/** One acceptance policy for Vanilla's ordinary vehicle classes. */
public final class NpcVehicleSeats {
    public static boolean supported(Entity entity) {
        return entity instanceof AbstractBoat || entity instanceof Minecart ||
                entity instanceof AbstractHorse || entity instanceof Pig ||
                entity instanceof Strider || entity instanceof AbstractNautilus;
    }

    /**
     * Chest boats are checked first because they are also boats. They give 1, while other boats
     * and camels give 2, other supported entities give 1, and everything else gives 0.
     */
    public static int capacity(Entity entity) {
        return entity instanceof AbstractChestBoat ? 1
                : entity instanceof AbstractBoat || entity instanceof Camel ? 2
                : supported(entity) ? 1 : 0;
    }

    public static int currentSeat(Entity npc) {
        var vehicle = npc.getVehicle();
        // Returns -1 when the entity is not riding, otherwise its index among the vehicle's
        // passengers.
        return vehicle == null ? -1 : vehicle.getPassengers().indexOf(npc);
    }

    public static boolean available(Entity entity, int seat) {
        int count = entity.getPassengers().size();
        // For example, a boat with one passenger has count 1, which is below 2, so seat -1 or 1 is
        // accepted but seat 0 is refused.
        return supported(entity) && count < capacity(entity) &&
                (seat < 0 || seat == count);
    }

    public static boolean mount(Entity npc, Entity vehicle, int seat) {
        // 16 is a squared distance, which means the NPC must be within 4 blocks.
        if (!available(vehicle, seat) || npc.isPassenger() ||
                npc.level() != vehicle.level() ||
                npc.distanceToSqr(vehicle) > 16) return false;
        boolean mounted = npc.startRiding(vehicle);
        // If riding put the NPC somewhere other than the requested seat, it is dismounted again
        // and the call reports false.
        if (mounted && (seat < 0 || currentSeat(npc) == seat)) return true;
        if (npc.getVehicle() == vehicle) npc.stopRiding();
        return false;
    }

    private NpcVehicleSeats() { }
}
