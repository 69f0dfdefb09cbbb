/*
 * Pure checks for an NPC riding a Create train seat, judged against authority states from
 * NpcActorAuthorityPolicy. A Receipt names the actor, its passenger epoch, a nonce, the seat and
 * the settings revision, and its CR1 text is stored as the authority's execution string. prepare
 * builds a receipt one epoch past a world-entity token, and owns tests whether a stable passenger
 * authority holds exactly that receipt. The other methods compare a stored receipt with an
 * authority state and with what is observed of the train, returning a boolean or the first unmet
 * condition as an enum.
 */
package net.lorvifen.npc.core;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

/** Side-effect-free fences for the passenger lifecycle. */
public final class NpcCreatePassengerPolicy {
    public enum Exit { READY, WAIT_PERMISSION, WAIT_AUTHORITY, WAIT_NATIVE, WAIT_SOURCE,
        WAIT_OBSERVATION, WAIT_STATION, WAIT_STOP, WAIT_PORTAL }
    public enum Recovery { CURRENT, RESUME_PREPARED, REPLACE_STALE, WAIT_AUTHORITY, WAIT_SOURCE, WAIT_NATIVE }

    public record Point(int x, int y, int z) {
        public Point {
            // Each coordinate is widened to long before abs, because Math.abs(Integer.MIN_VALUE)
            // stays negative and would otherwise pass the bound.
            if (Math.abs((long) x) > 30_000_000L || Math.abs((long) y) > 30_000_000L
                    || Math.abs((long) z) > 30_000_000L) {
                throw new IllegalArgumentException("passenger_point");
            }
        }
    }

    /** Hashes the seats in order, so the same positions in another order give another catalog. */
    public static String catalog(List<Point> points) {
        // At least one and at most 4096 seats are accepted.
        if (points == null || points.isEmpty() || points.size() > 4096) {
            throw new IllegalArgumentException("passenger_catalog");
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            HashSet<Point> seen = new HashSet<>();
            for (int i = 0; i < points.size(); i++) {
                Point point = Objects.requireNonNull(points.get(i), "passenger_point");
                if (!seen.add(point)) throw new IllegalArgumentException("passenger_duplicate_seat");
                // Each entry carries its position in the list, for example "0:1,64,-3;". This is
                // what makes the digest depend on order.
                digest.update((i + ":" + point.x() + "," + point.y() + "," + point.z() + ";")
                        .getBytes(StandardCharsets.UTF_8));
            }
            return HexFormat.of().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException unavailable) {
            throw new IllegalStateException(unavailable);
        }
    }

    public record Seat(UUID train, int carriage, int index, String dimension,
            int x, int y, int z, String catalog) {
        public Seat {
            Objects.requireNonNull(train, "passenger_train");
            // The Location is built only so that its constructor validates the dimension; the
            // object is discarded.
            new NpcActorAuthorityPolicy.Location(dimension, 0.0D, 0.0D, 0.0D);
            // Carriage may be 0 to 1023 and index 0 to 4095, and the catalog must be a lowercase
            // SHA-256 hex digest like the one catalog returns.
            if (carriage < 0 || carriage > 1023 || index < 0 || index > 4095
                    || Math.abs((long) x) > 30_000_000L || Math.abs((long) y) > 30_000_000L
                    || Math.abs((long) z) > 30_000_000L || !digest(catalog)) {
                throw new IllegalArgumentException("passenger_seat");
            }
        }
    }

    public record Receipt(UUID actor, long epoch, UUID nonce, Seat seat,
            long revision, boolean enabled) {
        public Receipt {
            Objects.requireNonNull(actor, "passenger_actor");
            Objects.requireNonNull(nonce, "passenger_nonce");
            Objects.requireNonNull(seat, "passenger_seat");
            // Epoch starts at 1, so prepare's source epoch + 1 from any non-negative source epoch
            // fits.
            if (epoch < 1L || revision < 0L) throw new IllegalArgumentException("passenger_generation");
        }

        public String encode() {
            return "CR1|" + actor + "|" + epoch + "|" + nonce + "|" + seat.train()
                    + "|" + seat.carriage() + "|" + seat.index() + "|" + seat.dimension()
                    + "|" + seat.x() + "|" + seat.y() + "|" + seat.z() + "|" + seat.catalog()
                    + "|" + revision + "|" + (enabled ? "1" : "0");
        }

        public static Receipt decode(String value) {
            if (value == null || value.length() > 2048) {
                throw new IllegalArgumentException("passenger_metadata");
            }
            // A limit of -1 keeps trailing empty fields, so a missing enabled flag changes the
            // count from 14 and is rejected rather than silently dropped.
            String[] parts = value.split("\\|", -1);
            if (parts.length != 14 || !parts[0].equals("CR1")
                    || !parts[13].matches("[01]")) throw new IllegalArgumentException("passenger_metadata");
            // Epoch and revision both go through positive, which also admits 0. A 0 epoch is then
            // rejected by the Receipt constructor. Bad numbers and UUIDs throw
            // IllegalArgumentException or its subclass NumberFormatException.
            Receipt receipt = new Receipt(uuid(parts[1]), positive(parts[2]), uuid(parts[3]),
                    new Seat(uuid(parts[4]), integer(parts[5]), integer(parts[6]), parts[7],
                            integer(parts[8]), integer(parts[9]), integer(parts[10]), parts[11]),
                    positive(parts[12]), parts[13].equals("1"));
            // The round trip rejects any text that does not re-encode identically, so each receipt
            // has a single stored form that owns can compare as a string.
            if (!receipt.encode().equals(value)) throw new IllegalArgumentException("passenger_metadata_canonical");
            return receipt;
        }
    }

    public record Portal(UUID station, NpcActorAuthorityPolicy.Location point, String proof) {
        public Portal {
            Objects.requireNonNull(station, "passenger_station");
            Objects.requireNonNull(point, "passenger_portal");
            if (!digest(proof)) throw new IllegalArgumentException("passenger_portal_proof");
        }
    }

    public record Observation(Seat seat, UUID presentStation, double speed, boolean nativeBody,
            boolean storedBody, boolean singleDimension, long simulation) {
        public Observation {
            Objects.requireNonNull(seat, "passenger_observed_seat");
            if (!Double.isFinite(speed) || simulation < 0L) {
                throw new IllegalArgumentException("passenger_observation");
            }
        }
    }

    private NpcCreatePassengerPolicy() { }

    public static boolean entryCaptureFenced(NpcActorAuthorityPolicy.State state, UUID actor, long sourceEpoch) {
        // The fence holds while a passenger claim is PREPARED over the world-entity token of this
        // actor at this exact source epoch.
        return state != null && state.phase() == NpcActorAuthorityPolicy.Phase.PREPARED
                && state.token().owner() == NpcActorAuthorityPolicy.Owner.CREATE_PASSENGER
                && state.source().owner() == NpcActorAuthorityPolicy.Owner.WORLD_ENTITY
                && state.source().actor().equals(actor)
                && state.source().epoch() == sourceEpoch;
    }

    public static Receipt prepare(NpcActorAuthorityPolicy.Token source, UUID nonce, Seat seat,
            long settingsRevision, boolean enabled) {
        Objects.requireNonNull(source, "passenger_source");
        if (source.owner() != NpcActorAuthorityPolicy.Owner.WORLD_ENTITY) {
            throw new IllegalArgumentException("passenger_source");
        }
        // addExact throws ArithmeticException instead of wrapping when the source epoch is
        // Long.MAX_VALUE.
        return new Receipt(source.actor(), Math.addExact(source.epoch(), 1L), nonce, seat,
                settingsRevision, enabled);
    }

    public static boolean owns(Receipt receipt, NpcActorAuthorityPolicy.State state) {
        // Comparing the execution string with the encoded receipt also ties the nonce, seat and
        // enabled flag to the authority, not only actor, epoch and revision.
        return receipt != null && state != null && state.phase() == NpcActorAuthorityPolicy.Phase.STABLE
                && state.token().owner() == NpcActorAuthorityPolicy.Owner.CREATE_PASSENGER
                && state.token().actor().equals(receipt.actor())
                && state.token().epoch() == receipt.epoch()
                && state.settingsRevision() == receipt.revision()
                && state.execution().equals(receipt.encode());
    }

    /** Only an older receipt for the same seat and nonce may be replaced. */
    public static Recovery recovery(Receipt saved, NpcActorAuthorityPolicy.State authority,
            Seat actualSeat, boolean siblingPresent) {
        // Missing inputs wait on the source, but a missing, deleted or non-passenger authority
        // waits on the authority.
        if (saved == null || actualSeat == null) return Recovery.WAIT_SOURCE;
        if (authority == null || authority.phase() == NpcActorAuthorityPolicy.Phase.DELETED
                || authority.token().owner() != NpcActorAuthorityPolicy.Owner.CREATE_PASSENGER) {
            return Recovery.WAIT_AUTHORITY;
        }
        Receipt target;
        try {
            // The authority's execution string must itself be a canonical CR1 receipt, and the
            // result is compared with the saved one below.
            target = Receipt.decode(authority.execution());
        } catch (IllegalArgumentException invalid) {
            return Recovery.WAIT_AUTHORITY;
        }
        // Actor, nonce and seat must agree across the saved receipt, the authority's receipt and
        // the actual seat, and the saved receipt may not be newer than the authority's in either
        // epoch or revision.
        if (!saved.actor().equals(authority.token().actor())
                || !target.actor().equals(saved.actor())
                || target.epoch() != authority.token().epoch()
                || target.revision() != authority.settingsRevision()
                || !target.nonce().equals(saved.nonce())
                || !saved.seat().equals(actualSeat) || !target.seat().equals(actualSeat)
                || saved.revision() > target.revision() || saved.epoch() > target.epoch()) {
            return Recovery.WAIT_SOURCE;
        }
        // A sibling being present takes priority over every phase-based answer.
        if (siblingPresent) return Recovery.WAIT_NATIVE;
        if (authority.phase() == NpcActorAuthorityPolicy.Phase.PREPARED) {
            if (authority.source().owner() != NpcActorAuthorityPolicy.Owner.WORLD_ENTITY
                    && authority.source().owner() != NpcActorAuthorityPolicy.Owner.CREATE_PASSENGER) {
                return Recovery.WAIT_AUTHORITY;
            }
            // A prepared transition is resumed only when the saved receipt is the very one being
            // prepared.
            return saved.equals(target) ? Recovery.RESUME_PREPARED : Recovery.WAIT_SOURCE;
        }
        if (owns(saved, authority)) return Recovery.CURRENT;
        // The checks above already ensure saved ≤ target in both epoch and revision, so this
        // branch means the two are equal in both yet owns failed. For example, a differing enabled
        // flag gives WAIT_SOURCE. Saved epoch 3 against target epoch 4 instead gives
        // REPLACE_STALE.
        if (saved.epoch() >= target.epoch() && saved.revision() >= target.revision()) {
            return Recovery.WAIT_SOURCE;
        }
        return Recovery.REPLACE_STALE;
    }

    public static boolean nativeBody(Receipt stored, NpcActorAuthorityPolicy.State authority,
            Seat actualSeat, UUID actualActor, long actualEpoch, String actualToken) {
        // Beyond owns, the live entity's seat, actor, epoch and token text must all match the
        // stored receipt.
        return owns(stored, authority)
                && stored.seat().equals(actualSeat)
                && stored.actor().equals(actualActor)
                && stored.epoch() == actualEpoch
                && stored.encode().equals(actualToken);
    }

    public static Exit logicalExit(Receipt stored, NpcActorAuthorityPolicy.State authority,
            Observation observation, Portal portal, String currentProof,
            boolean currentPermission, long simulation) {
        // The checks run in a fixed order and the first unmet one is returned. A missing
        // permission therefore masks every later problem, and a disabled receipt reports the same
        // WAIT_PERMISSION.
        if (!currentPermission) return Exit.WAIT_PERMISSION;
        if (!owns(stored, authority)) return Exit.WAIT_AUTHORITY;
        if (!stored.enabled()) return Exit.WAIT_PERMISSION;
        if (observation == null) return Exit.WAIT_NATIVE;
        if (!stored.seat().equals(observation.seat()) || !observation.singleDimension()) {
            return Exit.WAIT_SOURCE;
        }
        // The observation must come from the same simulation tick the caller passes in.
        if (observation.simulation() != simulation) return Exit.WAIT_OBSERVATION;
        // The portal proof must equal the current proof, and the portal must lie in the seat's
        // dimension.
        if (portal == null || !portal.proof().equals(currentProof)
                || !portal.point().dimension().equals(stored.seat().dimension())) {
            return Exit.WAIT_PORTAL;
        }
        if (!portal.station().equals(observation.presentStation())) return Exit.WAIT_STATION;
        // Speed is compared to exactly zero, with no tolerance.
        if (observation.speed() != 0.0D) return Exit.WAIT_STOP;
        // The final gate needs nativeBody false and storedBody true. Either condition failing
        // gives WAIT_NATIVE.
        if (observation.nativeBody() || !observation.storedBody()) return Exit.WAIT_NATIVE;
        return Exit.READY;
    }

    public static boolean preparedExit(Receipt stored, NpcActorAuthorityPolicy.State state) {
        // The target must be a PREPARED virtual owner whose source is this receipt's actor and
        // epoch at the same revision. Its execution string must have the CX1 prefix.
        return stored != null && state != null
                && state.phase() == NpcActorAuthorityPolicy.Phase.PREPARED
                && state.token().owner() == NpcActorAuthorityPolicy.Owner.DNPC_VIRTUAL
                && state.source().owner() == NpcActorAuthorityPolicy.Owner.CREATE_PASSENGER
                && state.source().actor().equals(stored.actor())
                && state.source().epoch() == stored.epoch()
                && state.settingsRevision() == stored.revision()
                && state.execution().startsWith("CX1:");
    }

    public static boolean committedExit(Receipt stored, NpcActorAuthorityPolicy.State state,
            long operationEpoch) {
        // Guarding against Long.MAX_VALUE keeps stored.epoch() + 1 from overflowing. The operation
        // epoch must be exactly one past the receipt.
        if (stored == null || state == null
                || state.phase() != NpcActorAuthorityPolicy.Phase.STABLE
                || state.token().owner() != NpcActorAuthorityPolicy.Owner.DNPC_VIRTUAL
                || !state.token().actor().equals(stored.actor())
                || stored.epoch() == Long.MAX_VALUE
                || operationEpoch != stored.epoch() + 1L) return false;
        // Any later virtual epoch also counts as committed, not only the operation epoch itself.
        return state.token().epoch() >= operationEpoch;
    }

    public static boolean retiredSource(Receipt target, Receipt source) {
        // Every field except epoch must match, and the target may not be newer than the source.
        // For example, target epoch 5 with source epoch 5 or 6 passes, but source epoch 4 fails.
        return target != null && source != null && target.actor().equals(source.actor())
                && target.nonce().equals(source.nonce()) && target.seat().equals(source.seat())
                && target.revision() == source.revision() && target.enabled() == source.enabled()
                && target.epoch() <= source.epoch();
    }

    private static UUID uuid(String value) {
        // Like the parcel check, only the lowercase hyphenated form returned by toString is
        // accepted.
        UUID parsed = UUID.fromString(value);
        if (!parsed.toString().equals(value)) throw new IllegalArgumentException("passenger_uuid");
        return parsed;
    }

    private static long positive(String value) {
        // Leading zeros and signs are refused. Up to 19 digits pass the pattern, so values above
        // Long.MAX_VALUE still fail in parseLong with NumberFormatException.
        if (!value.matches("0|[1-9][0-9]{0,18}")) throw new IllegalArgumentException("passenger_number");
        return Long.parseLong(value);
    }

    private static int integer(String value) {
        // An optional minus is allowed, but not "-0" or leading zeros. Ten-digit values beyond the
        // int range fail in parseInt.
        if (!value.matches("0|-?[1-9][0-9]{0,9}")) throw new IllegalArgumentException("passenger_number");
        return Integer.parseInt(value);
    }

    private static boolean digest(String value) { return value != null && value.matches("[0-9a-f]{64}"); }
}
