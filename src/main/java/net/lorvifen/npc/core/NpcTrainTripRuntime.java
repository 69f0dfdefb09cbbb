/*
 * Wraps a trip state together with optional boarding and exit walk anchors. The constructor
 * requires each anchor to name this trip's actor, journey, epoch, revision, seat, station, door
 * and matching path endpoint. Trips adopted from an already seated passenger have no boarding
 * anchor and encode as "TX2|"; others encode as "TX1|", and both formats store the trip, board and
 * exit as Base64url fields. For the exit, withExitAnchor or awaitingNativeExit attach a fresh exit
 * anchor, canonicalExit projects an EXIT_PENDING trip to a SHA-256 digest plus its anchors, and
 * nativeExitApplied reconciles against that projection before applying the native exit. Each
 * transition returns a new record.
 */
package net.lorvifen.npc.core;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Objects;
import java.util.UUID;

/** Persisted trip progress with an optional boarding anchor and optional exit anchor. */
public record NpcTrainTripRuntime(NpcTrainTripState trip, NpcTrainWalkAnchor board,
                                  NpcTrainWalkAnchor exit) {
    /** Exit projection bound to the trip digest and its anchors. */
    public record Canonical(String tripDigest, NpcTrainWalkAnchor board, NpcTrainWalkAnchor exit,
                            boolean cancelRequested) {
        public Canonical {
            // The digest must be 64 lowercase hex characters and the exit anchor must be present
            // with the EXIT_PLATFORM role; a board anchor is optional but must have the
            // BOARD_PLATFORM role.
            if (tripDigest == null || !tripDigest.matches("[0-9a-f]{64}") || exit == null
                    || (board != null && board.role() != NpcTrainWalkAnchor.Role.BOARD_PLATFORM)
                    || exit.role() != NpcTrainWalkAnchor.Role.EXIT_PLATFORM) {
                throw new IllegalArgumentException("train_trip_canonical_projection");
            }
        }
    }
    public static final String NBT_KEY = "LorvifenNpcTrainTrip";
    /**
     * Checked in both encode and decode.
     */
    public static final int MAX_TEXT = 65535;

    public NpcTrainTripRuntime {
        Objects.requireNonNull(trip);
        // A missing board anchor is allowed only in RIDING, EXIT_PENDING, EXIT_WALK, COMPLETE or
        // INTERRUPTED; every other phase needs one.
        if (board == null && trip.phase() != NpcTrainTripState.Phase.RIDING
                && trip.phase() != NpcTrainTripState.Phase.EXIT_PENDING
                && trip.phase() != NpcTrainTripState.Phase.EXIT_WALK
                && trip.phase() != NpcTrainTripState.Phase.COMPLETE
                && trip.phase() != NpcTrainTripState.Phase.INTERRUPTED) {
            throw new IllegalArgumentException("train_trip_manual_phase");
        }
        NpcTrainTripRoute route = trip.route();
        // The board anchor must target the first point of the boarding path, while the exit anchor
        // below must target the last point of the exit path.
        if (board != null && !board.refersTo(trip.actor(), trip.journey(), trip.epoch(), trip.revision(),
                NpcTrainWalkAnchor.Role.BOARD_PLATFORM, trip.seat(), route.boarding().station(),
                route.boarding().door(), route.boardPath().get(0))) {
            throw new IllegalArgumentException("train_trip_board_anchor");
        }
        if (exit != null && !exit.refersTo(trip.actor(), trip.journey(), trip.epoch(), trip.revision(),
                NpcTrainWalkAnchor.Role.EXIT_PLATFORM, trip.seat(), route.alighting().station(),
                route.alighting().door(), route.exitPath().get(route.exitPath().size() - 1))) {
            throw new IllegalArgumentException("train_trip_exit_anchor");
        }
        // EXIT_PENDING, EXIT_WALK and COMPLETE cannot exist without an exit anchor.
        if ((trip.phase() == NpcTrainTripState.Phase.EXIT_PENDING || trip.phase() == NpcTrainTripState.Phase.EXIT_WALK
                || trip.phase() == NpcTrainTripState.Phase.COMPLETE) && exit == null) {
            throw new IllegalArgumentException("train_trip_missing_exit_anchor");
        }
    }

    /** Adopts an already seated passenger as a riding trip without a boarding anchor. */
    public static NpcTrainTripRuntime adopt(UUID actor, UUID operation, UUID trip, long journey,
                                            long revision, NpcCreatePassengerPolicy.Receipt receipt,
                                            NpcActorAuthorityPolicy.State current, NpcTrainTripRoute route) {
        // The revision must be at least both the receipt's revision and the current settings
        // revision, the route must match the receipt's seat, and the receipt must be owned by the
        // current state.
        if (receipt == null || current == null || route == null || !receipt.actor().equals(actor)
                || revision < receipt.revision() || revision < current.settingsRevision()
                || !route.matches(receipt.seat()) || !NpcCreatePassengerPolicy.owns(receipt, current)) {
            throw new IllegalArgumentException("train_trip_manual_receipt");
        }
        NpcCreatePassengerPolicy.Seat seat = receipt.seat();
        // The plan is recorded as an already finished boarding: direction BOARD, progress equal to
        // the full boarding path size, and stage SEATED.
        NpcTrainJourneyPlan plan = new NpcTrainJourneyPlan(actor, operation, seat.train(), seat.carriage(),
                route.boarding().station(), seat.index(), route.boarding().door(), revision, receipt.epoch(),
                NpcTrainJourneyPlan.Direction.BOARD, route.boardPath(), route.boardPath().size(),
                NpcTrainJourneyPlan.Stage.SEATED);
        NpcTrainTripState adopted = new NpcTrainTripState(actor, operation, trip, journey, revision,
                receipt.epoch(), seat, route, NpcTrainTripState.Phase.RIDING, plan, false, false,
                receipt.nonce());
        // With no anchors, the result reports adoptedPassenger and encodes as "TX2|".
        return new NpcTrainTripRuntime(adopted, null, null);
    }

    public boolean adoptedPassenger() {
        return this.board == null;
    }

    public NpcTrainTripRuntime withTrip(NpcTrainTripState next) {
        return new NpcTrainTripRuntime(next, this.board, this.exit);
    }

    public NpcTrainTripRuntime awaitingNativeExit(NpcTrainWalkAnchor fresh) {
        // Only epoch and revision are checked here; the constructor checks the anchor's other
        // identity fields.
        if (fresh == null || fresh.epoch() != this.trip.epoch() || fresh.revision() != this.trip.revision()) {
            throw new IllegalArgumentException("train_trip_fresh_exit_anchor");
        }
        return new NpcTrainTripRuntime(this.trip.awaitingNativeExit(), this.board, fresh);
    }

    public NpcTrainTripRuntime withExitAnchor(NpcTrainWalkAnchor fresh) {
        // Valid only in RIDING or EXIT_PENDING, and the phase is left as it is; scope errors throw
        // IllegalStateException, unlike awaitingNativeExit.
        if ((this.trip.phase() != NpcTrainTripState.Phase.RIDING
                && this.trip.phase() != NpcTrainTripState.Phase.EXIT_PENDING)
                || fresh == null || fresh.epoch() != this.trip.epoch()
                || fresh.revision() != this.trip.revision()) {
            throw new IllegalStateException("train_trip_exit_anchor_scope");
        }
        return new NpcTrainTripRuntime(this.trip, this.board, fresh);
    }

    private String tripDigest() {
        try {
            // The hash covers the encoding of trip.requestCancel(), not of trip itself;
            // nativeExitApplied compares digests the same way and takes the cancel flag from the
            // projection.
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(this.trip.requestCancel().encode().getBytes(StandardCharsets.US_ASCII)));
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    /** Canonical exit projection of a trip pending its exit. */
    public Canonical canonicalExit() {
        if (this.trip.phase() != NpcTrainTripState.Phase.EXIT_PENDING || this.exit == null) {
            throw new IllegalStateException("train_trip_not_pending_exit");
        }
        return new Canonical(tripDigest(), this.board, this.exit, this.trip.cancelRequested());
    }

    /** Reconciles with the canonical projection, then applies the native exit to the trip. */
    public NpcTrainTripRuntime nativeExitApplied(NpcTrainSourceRetirement certificate,
                                                 NpcActorAuthorityPolicy.State root,
                                                 Canonical canonical) {
        // A differing digest or board anchor is a conflict; the exit anchor is not compared,
        // because it is taken from the projection.
        if (canonical == null || !tripDigest().equals(canonical.tripDigest())
                || !Objects.equals(this.board, canonical.board())) {
            throw new IllegalStateException("train_trip_canonical_conflict");
        }
        // Building through the constructor checks the projected exit anchor against this trip
        // before the native exit is applied.
        NpcTrainTripRuntime reconciled = new NpcTrainTripRuntime(
                canonical.cancelRequested() ? this.trip.requestCancel() : this.trip, canonical.board(), canonical.exit());
        return new NpcTrainTripRuntime(reconciled.trip.nativeExitApplied(certificate, root),
                reconciled.board, reconciled.exit);
    }

    private static String b64(String text) {
        return Base64.getUrlEncoder().withoutPadding()
                .encodeToString(text.getBytes(StandardCharsets.US_ASCII));
    }

    private static String raw(String text) {
        return new String(Base64.getUrlDecoder().decode(text), StandardCharsets.US_ASCII);
    }

    public String encode() {
        // "TX2" marks a runtime with no board anchor and an empty middle field.
        String value = (this.board == null ? "TX2|" : "TX1|") + b64(this.trip.encode()) + '|'
                + (this.board == null ? "" : b64(this.board.encode())) + '|'
                + (this.exit == null ? "" : b64(this.exit.encode()));
        if (value.length() > MAX_TEXT) throw new IllegalArgumentException("train_trip_runtime_length");
        return value;
    }

    public static NpcTrainTripRuntime decode(String text) {
        if (text == null || text.length() > MAX_TEXT) throw new IllegalArgumentException("train_trip_runtime_text");
        try {
            String[] fields = text.split("\\|", -1);
            // The header must agree with the board field: "TX1" requires it to be filled and "TX2"
            // requires it to be empty, so "TX2|a|b|" is rejected.
            if (fields.length != 4 || !fields[0].equals("TX1") && !fields[0].equals("TX2")
                    || fields[0].equals("TX1") && fields[2].isEmpty() || fields[0].equals("TX2") && !fields[2].isEmpty()) {
                throw new IllegalArgumentException();
            }
            NpcTrainTripRuntime decoded = new NpcTrainTripRuntime(NpcTrainTripState.decode(raw(fields[1])),
                    fields[2].isEmpty() ? null : NpcTrainWalkAnchor.decode(raw(fields[2])),
                    fields[3].isEmpty() ? null : NpcTrainWalkAnchor.decode(raw(fields[3])));
            // The round-trip comparison rejects any text that does not re-encode exactly, such as
            // Base64 padding.
            if (!decoded.encode().equals(text)) throw new IllegalArgumentException();
            return decoded;
        } catch (RuntimeException exception) {
            throw new IllegalArgumentException("train_trip_runtime_text", exception);
        }
    }
}
