/*
 * Keeps two maps from seat and from door to the claim holding them, plus one map from each owner
 * to the tick of its last claim or heartbeat, and that last map alone decides whether an owner's
 * claims are live. seat and door both go through the generic claim, which refuses while another
 * live owner holds the key and otherwise renews the claim or replaces it. ownsSeat and ownsDoor
 * let a caller confirm that it still holds a key under the permit it was given. Ticks come from
 * the caller, and a lapsed claim is purged by advance or taken over earlier by another owner's
 * claim.
 */
package net.lorvifen.npc.core;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/**
 * Seat and door reservations of walking train passengers on one server. Each seat and each door is
 * held by one owner at a time under a permit. An owner's reservations lapse LEASE_TICKS after it
 * last claimed or sent a heartbeat, and advance then drops them.
 */
public final class NpcTrainReservations {
    /**
     * The lease is inclusive: an owner last renewed at tick 10 is live through tick 110 and lapses
     * at 111.
     */
    public static final long LEASE_TICKS = 100L;
    public enum Direction { BOARD, ALIGHT }
    public enum Status { GRANTED, OCCUPIED }
    /**
     * Equality covers actor, epoch and journey, so the same actor in a new epoch or journey is a
     * different owner and cannot renew the old claims.
     */
    public record Owner(UUID actor, long epoch, UUID journey) {
        public Owner { Objects.requireNonNull(actor); Objects.requireNonNull(journey); }
    }
    public record Door(UUID train, int carriage, String dimension, int x, int y, int z) {
        public Door { Objects.requireNonNull(train); Objects.requireNonNull(dimension); }
    }
    /** A granted view carries its permit; any other status has none. */
    public record View(Status status, UUID permit) {}
    public record Counts(int seats, int doors, int owners, long granted, long refused, long expired) {}
    /**
     * Station and direction are kept so that the same owner claiming for another stop or direction
     * gets a new permit.
     */
    private record Claim(Owner owner, UUID station, Direction direction, UUID permit) {}

    private final Map<NpcCreatePassengerPolicy.Seat, Claim> seats = new HashMap<>();
    private final Map<Door, Claim> doors = new HashMap<>();
    /**
     * The lease belongs to the owner, not to each claim, so renewing any one claim keeps all that
     * owner's claims live.
     */
    private final Map<Owner, Long> renewed = new HashMap<>();
    /**
     * These totals only grow; neither release nor clear resets them.
     */
    private long granted, refused, expired;

    private boolean live(Owner owner, long now) {
        Long last = renewed.get(owner);
        return last != null && now - last <= LEASE_TICKS;
    }

    /**
     * The owner's own claim for the same stop and direction is renewed under its permit. A live
     * claim of another owner refuses; anything else is replaced by a new permit.
     */
    private <K> View claim(Map<K, Claim> claims, K key, Owner owner, UUID station, Direction direction, long now) {
        Claim held = claims.get(key);
        // Another owner's lapsed claim does not refuse; it falls through and is replaced even
        // before advance removes it.
        if (held != null && !held.owner.equals(owner) && live(held.owner, now)) {
            refused++;
            return new View(Status.OCCUPIED, null);
        }
        // Only the same owner at the same station and direction keeps its permit; the owner's
        // claim for another stop is replaced, and the old permit then fails ownsSeat and ownsDoor.
        if (held == null || !held.owner.equals(owner) || !held.station.equals(station) || held.direction != direction) {
            held = new Claim(owner, station, direction, UUID.randomUUID());
            claims.put(key, held);
            // Only new permits count as granted; renewals do not.
            granted++;
        }
        renewed.put(owner, now);
        return new View(Status.GRANTED, held.permit);
    }

    /**
     * A matching claim still reports false once its owner's lease has lapsed, even before advance
     * removes it.
     */
    private boolean owns(Claim held, Owner owner, UUID station, Direction direction, UUID permit, long now) {
        return held != null && held.owner.equals(owner) && held.station.equals(station) && held.direction == direction
                && held.permit.equals(permit) && live(owner, now);
    }

    /**
     * Seats are always claimed with BOARD, so a seat claim never differs by direction and ownsSeat
     * checks BOARD too.
     */
    public View seat(Owner owner, NpcCreatePassengerPolicy.Seat seat, UUID station, long now) {
        return claim(seats, Objects.requireNonNull(seat), Objects.requireNonNull(owner), Objects.requireNonNull(station),
                Direction.BOARD, now);
    }

    public View door(Owner owner, Door door, UUID station, Direction direction, long now) {
        return claim(doors, Objects.requireNonNull(door), Objects.requireNonNull(owner), Objects.requireNonNull(station),
                Objects.requireNonNull(direction), now);
    }

    public boolean ownsSeat(Owner owner, NpcCreatePassengerPolicy.Seat seat, UUID station, UUID permit, long now) {
        return owns(seats.get(seat), owner, station, Direction.BOARD, permit, now);
    }

    public boolean ownsDoor(Owner owner, Door door, UUID station, Direction direction, UUID permit, long now) {
        return owns(doors.get(door), owner, station, direction, permit, now);
    }

    /** Renews an owner that holds something; an owner with nothing held is not recorded. */
    public void heartbeat(Owner owner, long now) {
        // An owner that was released or purged stays unknown, so its heartbeats do nothing until
        // it claims again.
        if (renewed.containsKey(owner)) renewed.put(owner, now);
    }

    public void release(Owner owner) {
        // Released claims are not counted as expired.
        seats.values().removeIf(held -> held.owner.equals(owner));
        doors.values().removeIf(held -> held.owner.equals(owner));
        renewed.remove(owner);
    }

    /** Drops every reservation whose owner's lease has lapsed by now. */
    public void advance(long now) {
        int before = seats.size() + doors.size();
        // Both maps use the same now as the prune below, so the owners dropped from renewed are
        // exactly those whose claims were dropped here.
        seats.values().removeIf(held -> !live(held.owner, now));
        doors.values().removeIf(held -> !live(held.owner, now));
        // Only claims removed here count as expired, and owners' entries are pruned after the
        // claims because live reads renewed.
        expired += before - seats.size() - doors.size();
        renewed.values().removeIf(last -> now - last > LEASE_TICKS);
    }

    /**
     * owners counts every entry in renewed, including lapsed owners that advance has not yet
     * pruned.
     */
    public Counts counts() { return new Counts(seats.size(), doors.size(), renewed.size(), granted, refused, expired); }

    /**
     * The counters granted, refused and expired are kept.
     */
    public void clear() { seats.clear(); doors.clear(); renewed.clear(); }
}
