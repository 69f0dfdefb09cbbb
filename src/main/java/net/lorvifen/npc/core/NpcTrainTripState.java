/*
 * Models one NPC train trip as an immutable record whose phase runs from BOARD_WALK through
 * BOARDING, RIDING, EXIT_PENDING and EXIT_WALK to COMPLETE, or branches to RETURN_WALK, CANCELLED
 * or INTERRUPTED. Every transition builds a new record through the compact constructor, which
 * rejects any mix of phase, walk plan, route, seat, departure flag and passenger nonce the rules
 * do not allow, so an illegal step throws instead of yielding a state. Receipts and a retirement
 * certificate bring in new epochs and revisions, and a changed revision marks the trip for
 * cancellation. encode and decode give a pipe-separated text that must round-trip exactly.
 */
package net.lorvifen.npc.core;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

/** Persisted state of one train trip: board walk, boarding, ride and exit walk. */
public record NpcTrainTripState(UUID actor, UUID journey, UUID action, long occurrence, long revision, long epoch,
        NpcCreatePassengerPolicy.Seat seat, NpcTrainTripRoute route, Phase phase, NpcTrainJourneyPlan walk,
        boolean cancelRequested, boolean departed, UUID passengerNonce) {
    /**
     * Upper bound in chars for the encoded text, checked when encoding and again before decoding.
     */
    public static final int MAX_TEXT = 65_536;
    public enum Phase { BOARD_WALK, BOARDING, RIDING, EXIT_PENDING, EXIT_WALK, RETURN_WALK, COMPLETE, CANCELLED, INTERRUPTED }
    public NpcTrainTripState {
        Objects.requireNonNull(actor); Objects.requireNonNull(journey); Objects.requireNonNull(action); Objects.requireNonNull(seat);
        Objects.requireNonNull(route); Objects.requireNonNull(phase); Objects.requireNonNull(walk);
        // The walk plan must agree with the record on journey, train, carriage and seat index,
        // walk.bound must accept this actor, epoch and revision, and the route must match the
        // seat, so no transition can swap identities.
        if (revision < 0 || epoch < 0 || !route.matches(seat) || !walk.bound(actor, epoch, revision) || !walk.journey().equals(journey)
                || !walk.train().equals(seat.train()) || walk.carriage() != seat.carriage() || walk.seat() != seat.index())
            throw new IllegalArgumentException("train_trip_identity");
        // Exit phases, and an interruption taken after the walk switched to alighting, use the
        // alighting stop and exit path. A return walk, or a cancellation that ended one, keeps the
        // boarding stop but uses the ALIGHT direction and a reversed prefix of the board path.
        boolean interruptedExit = phase == Phase.INTERRUPTED && walk.direction() == NpcTrainJourneyPlan.Direction.ALIGHT;
        boolean exit = phase == Phase.EXIT_WALK || phase == Phase.COMPLETE || interruptedExit;
        boolean returning = phase == Phase.RETURN_WALK || phase == Phase.CANCELLED && walk.direction() == NpcTrainJourneyPlan.Direction.ALIGHT;
        NpcTrainTripRoute.Stop stop = exit ? route.alighting() : route.boarding();
        if (walk.direction() != (exit || returning ? NpcTrainJourneyPlan.Direction.ALIGHT : NpcTrainJourneyPlan.Direction.BOARD)
                || !walk.station().equals(stop.station()) || !walk.door().equals(stop.door())
                || (returning ? !returnPath(route, walk.points()) : !walk.points().equals(exit ? route.exitPath() : route.boardPath())))
            throw new IllegalArgumentException("train_trip_cursor_binding");
        // BOARDING needs the walker arrived, and both seated phases need SEATED.
        boolean valid = switch (phase) {
            case BOARD_WALK -> walk.stage() == NpcTrainJourneyPlan.Stage.WAIT_STOP || walk.stage() == NpcTrainJourneyPlan.Stage.WALKING || walk.stage() == NpcTrainJourneyPlan.Stage.ARRIVED;
            case BOARDING -> walk.stage() == NpcTrainJourneyPlan.Stage.ARRIVED;
            case RIDING, EXIT_PENDING -> walk.stage() == NpcTrainJourneyPlan.Stage.SEATED;
            // The cursor floor of 1 matches nativeExitApplied, which starts the exit walk at
            // cursor 1.
            case EXIT_WALK -> walk.cursor() >= 1 && (walk.stage() == NpcTrainJourneyPlan.Stage.WAIT_STOP || walk.stage() == NpcTrainJourneyPlan.Stage.WALKING || walk.stage() == NpcTrainJourneyPlan.Stage.ARRIVED);
            // RETURN_WALK is entered only by cancelBacktrack, which always requests cancellation.
            case RETURN_WALK -> cancelRequested && (walk.stage() == NpcTrainJourneyPlan.Stage.WAIT_STOP || walk.stage() == NpcTrainJourneyPlan.Stage.WALKING || walk.stage() == NpcTrainJourneyPlan.Stage.ARRIVED);
            case COMPLETE -> walk.stage() == NpcTrainJourneyPlan.Stage.COMPLETE;
            // A cancellation after a return walk carries COMPLETE from returnedToPlatform; one at
            // the platform carries CANCELLED from cancelAtPlatform.
            case CANCELLED -> cancelRequested && walk.stage() == (returning ? NpcTrainJourneyPlan.Stage.COMPLETE : NpcTrainJourneyPlan.Stage.CANCELLED);
            case INTERRUPTED -> cancelRequested && walk.stage() == NpcTrainJourneyPlan.Stage.CANCELLED;
        };
        // Before seating there is no nonce and no departure, while EXIT_PENDING, EXIT_WALK and
        // COMPLETE need departed. INTERRUPTED is exempt from the nonce rule because interrupted
        // accepts BOARDING as well as seated phases, unless its walk is alighting, which needs a
        // nonce, departure and a cursor of at least 1.
        boolean beforeSeat = phase == Phase.BOARD_WALK || phase == Phase.BOARDING || phase == Phase.RETURN_WALK || phase == Phase.CANCELLED;
        if (!valid || interruptedExit && (passengerNonce == null || !departed || walk.cursor() < 1)
                || phase != Phase.INTERRUPTED && (beforeSeat ? passengerNonce != null : passengerNonce == null)
                || beforeSeat && departed || (phase == Phase.EXIT_PENDING || phase == Phase.EXIT_WALK || phase == Phase.COMPLETE) && !departed)
            throw new IllegalArgumentException("train_trip_phase");
    }
    /**
     * Starts on the platform with a BOARD walk from the boarding door at cursor 0, waiting to
     * start, with no nonce, no departure and no cancel request.
     */
    public static NpcTrainTripState begin(UUID actor, UUID journey, UUID action, long occurrence, long revision, long epoch,
            NpcCreatePassengerPolicy.Seat seat, NpcTrainTripRoute route) {
        NpcTrainJourneyPlan plan = new NpcTrainJourneyPlan(actor, journey, seat.train(), seat.carriage(), route.boarding().station(),
                seat.index(), route.boarding().door(), revision, epoch, NpcTrainJourneyPlan.Direction.BOARD,
                route.boardPath(), 0, NpcTrainJourneyPlan.Stage.WAIT_STOP);
        return new NpcTrainTripState(actor,journey,action,occurrence,revision,epoch,seat,route,Phase.BOARD_WALK,plan,false,false,null);
    }
    public boolean bound(UUID actor, long epoch, long revision) { return this.actor.equals(actor) && this.epoch == epoch && this.revision == revision; }
    /**
     * Accepts only a non-empty prefix of the board path in reverse. With board path [A, B, C], [B,
     * A] passes, since index 0 is checked against board index 1 and index 1 against index 0; [C,
     * A] and [] fail.
     */
    private static boolean returnPath(NpcTrainTripRoute route, List<NpcTrainWalkGeometry.Vec> path) {
        if (path.isEmpty() || path.size() > route.boardPath().size()) return false;
        for (int i = 0; i < path.size(); i++) if (!path.get(i).equals(route.boardPath().get(path.size() - 1 - i))) return false;
        return true;
    }
    /**
     * Guards the three walk updates below, which replace only the walk plan.
     */
    private void walkingPhase() {
        if (phase != Phase.BOARD_WALK && phase != Phase.EXIT_WALK && phase != Phase.RETURN_WALK) throw new IllegalStateException("train_trip_not_walking");
    }
    public NpcTrainTripState walking() { walkingPhase(); return with(phase, walk.walking(), epoch, cancelRequested, departed, passengerNonce); }
    public NpcTrainTripState arrived(int expectedCursor) { walkingPhase(); return with(phase, walk.arrived(expectedCursor), epoch, cancelRequested, departed, passengerNonce); }
    public NpcTrainTripState pauseWalking() { walkingPhase(); return with(phase, walk.waitAgain(), epoch, cancelRequested, departed, passengerNonce); }
    /**
     * Needs an arrived walk and no pending cancel; the nonce stays null until boarded accepts a
     * receipt.
     */
    public NpcTrainTripState boarding() {
        if (phase != Phase.BOARD_WALK || walk.stage() != NpcTrainJourneyPlan.Stage.ARRIVED || cancelRequested)
            throw new IllegalStateException("train_trip_boarding");
        return with(Phase.BOARDING, walk, epoch, false, false, null);
    }
    /**
     * The walk is still ARRIVED, which BOARD_WALK accepts, so the walk can resume or be cancelled.
     */
    public NpcTrainTripState boardingUnapplied() {
        if (phase != Phase.BOARDING) throw new IllegalStateException("train_trip_not_boarding");
        return with(Phase.BOARD_WALK, walk, epoch, cancelRequested, false, null);
    }
    /**
     * The receipt must be owned under the given root and carry a strictly newer epoch and a
     * revision no older than the current one.
     */
    public NpcTrainTripState boarded(NpcCreatePassengerPolicy.Receipt receipt, NpcActorAuthorityPolicy.State root) {
        if (phase != Phase.BOARDING || !receipt.actor().equals(actor) || receipt.epoch() <= epoch || receipt.revision() < revision
                || !receipt.seat().equals(seat) || !NpcCreatePassengerPolicy.owns(receipt, root))
            throw new IllegalStateException("train_trip_board_receipt");
        // The seated plan puts the cursor at the end of the board path and adopts the receipt's
        // epoch, revision and nonce. A revision that differs sets cancelRequested: at revision 4,
        // a receipt at 5 rides on but is marked for cancel.
        NpcTrainJourneyPlan next = new NpcTrainJourneyPlan(actor, journey, seat.train(), seat.carriage(), walk.station(),
                seat.index(), walk.door(), receipt.revision(), receipt.epoch(), NpcTrainJourneyPlan.Direction.BOARD,
                route.boardPath(), route.boardPath().size(), NpcTrainJourneyPlan.Stage.SEATED);
        return new NpcTrainTripState(actor,journey,action,occurrence,receipt.revision(),receipt.epoch(),seat,route,
                Phase.RIDING,next,cancelRequested || receipt.revision() != revision,false,receipt.nonce());
    }
    /** Renews the riding state from a receipt, using the receipt's own revision as the current one. */
    public NpcTrainTripState ridingReceipt(NpcCreatePassengerPolicy.Receipt receipt, NpcActorAuthorityPolicy.State root) {
        return ridingReceipt(receipt, root, receipt.revision());
    }
    /**
     * Advances the seated state to a newer epoch or revision, but only while the receipt's seat, nonce and
     * ownership still match; an unchanged epoch and revision keep this state.
     */
    public NpcTrainTripState ridingReceipt(NpcCreatePassengerPolicy.Receipt receipt, NpcActorAuthorityPolicy.State root,
                                           long currentRevision) {
        // Unlike boarded, the epoch may stay equal, and the receipt must carry the nonce taken at
        // boarding; currentRevision may not be older than the state's or the receipt's revision.
        if (phase != Phase.RIDING || !receipt.actor().equals(actor) || receipt.epoch() < epoch || currentRevision < revision
                || currentRevision < receipt.revision() || !receipt.seat().equals(seat) || !receipt.nonce().equals(passengerNonce)
                || !NpcCreatePassengerPolicy.owns(receipt, root))
            throw new IllegalStateException("train_trip_ride_receipt");
        // Nothing moved, so this same instance is returned.
        if (receipt.epoch() == epoch && currentRevision == revision) return this;
        NpcTrainJourneyPlan next = new NpcTrainJourneyPlan(actor, journey, seat.train(), seat.carriage(), walk.station(),
                seat.index(), walk.door(), currentRevision, receipt.epoch(), NpcTrainJourneyPlan.Direction.BOARD,
                route.boardPath(), route.boardPath().size(), NpcTrainJourneyPlan.Stage.SEATED);
        return new NpcTrainTripState(actor,journey,action,occurrence,currentRevision,receipt.epoch(),seat,route,
                phase,next,cancelRequested || currentRevision != revision,departed,passengerNonce);
    }
    /**
     * A second call returns this unchanged.
     */
    public NpcTrainTripState departedNative() {
        if (phase != Phase.RIDING) throw new IllegalStateException("train_trip_not_riding");
        return departed ? this : with(phase, walk, epoch, cancelRequested, true, passengerNonce);
    }
    /**
     * nativeExitApplied compares this claim to the certificate's natural claim.
     */
    public NpcTrainAlightClaim claim() { return route.claim(journey); }
    /**
     * Departure must already be recorded by departedNative.
     */
    public NpcTrainTripState awaitingNativeExit() {
        if (phase != Phase.RIDING || !departed) throw new IllegalStateException("train_trip_not_departed");
        return with(Phase.EXIT_PENDING, walk, epoch, cancelRequested, true, passengerNonce);
    }
    public NpcTrainTripState nativeExitApplied(NpcTrainSourceRetirement certificate,
                                               NpcActorAuthorityPolicy.State root) {
        NpcCreateLiveExitPolicy.Intent intent = certificate.intent();
        // The intent must name this actor, epoch, seat, nonce, revision and claim. The root must
        // be STABLE, owned by WORLD_ENTITY, at the intent's target epoch, with an empty execution
        // and a settings revision no older than the trip's.
        if (phase != Phase.EXIT_PENDING || !intent.source().actor().equals(actor)
                || intent.source().epoch() != epoch || !intent.source().seat().equals(seat)
                || !intent.source().nonce().equals(passengerNonce) || intent.revision() != revision
                || !claim().equals(intent.natural()) || !certificate.rootCandidate(root)
                || root.phase() != NpcActorAuthorityPolicy.Phase.STABLE
                || root.token().owner() != NpcActorAuthorityPolicy.Owner.WORLD_ENTITY
                || root.token().epoch() != intent.targetEpoch()
                || root.settingsRevision() < revision || !root.execution().isEmpty())
            throw new IllegalStateException("train_trip_exit_receipt");
        // The exit walk takes the root's settings revision and starts after the first exit point.
        long nextRevision = root.settingsRevision();
        // The exit walk follows the alighting door's exit path in ALIGHT direction at the target
        // epoch; a root revision that differs from the trip's sets cancelRequested.
        NpcTrainJourneyPlan next = new NpcTrainJourneyPlan(actor, journey, seat.train(), seat.carriage(),
                route.alighting().station(), seat.index(), route.alighting().door(), nextRevision,
                intent.targetEpoch(), NpcTrainJourneyPlan.Direction.ALIGHT, route.exitPath(), 1,
                NpcTrainJourneyPlan.Stage.WAIT_STOP);
        return new NpcTrainTripState(actor,journey,action,occurrence,nextRevision,intent.targetEpoch(),
                seat,route,Phase.EXIT_WALK,next,cancelRequested || nextRevision != revision,true,passengerNonce);
    }
    /**
     * The constructor then requires the completed walk to be in stage COMPLETE.
     */
    public NpcTrainTripState completed() {
        if (phase != Phase.EXIT_WALK) throw new IllegalStateException("train_trip_not_exiting");
        return with(Phase.COMPLETE, walk.completed(), epoch, cancelRequested, true, passengerNonce);
    }
    /**
     * Returns this when already requested; otherwise the constructor must still accept the phase
     * with the flag set.
     */
    public NpcTrainTripState requestCancel() { return cancelRequested ? this : with(phase, walk, epoch, true, departed, passengerNonce); }
    /**
     * The walk is cancelled and cancelRequested forced, while the nonce and departure flag are
     * kept as they were.
     */
    public NpcTrainTripState interrupted() {
        if (phase != Phase.BOARDING && phase != Phase.RIDING && phase != Phase.EXIT_PENDING && phase != Phase.EXIT_WALK)
            throw new IllegalStateException("train_trip_not_external_handoff");
        return with(Phase.INTERRUPTED, walk.cancel(), epoch, true, departed, passengerNonce);
    }
    /** Requests cancellation of a walk, first moving it to a newer world revision when one is given. */
    public NpcTrainTripState worldRevisionForCancel(long currentRevision) {
        // Only walking phases, and the revision may not go backwards.
        if (currentRevision < revision || phase != Phase.BOARD_WALK && phase != Phase.RETURN_WALK && phase != Phase.EXIT_WALK)
            throw new IllegalStateException("train_trip_world_revision");
        // With revision 4 and currentRevision 6, the result is a revision-6 state with the same
        // direction, points, cursor and stage, and cancelRequested set.
        if (currentRevision == revision) return requestCancel();
        NpcTrainJourneyPlan next = new NpcTrainJourneyPlan(actor, journey, seat.train(), seat.carriage(), walk.station(),
                seat.index(), walk.door(), currentRevision, epoch, walk.direction(), walk.points(), walk.cursor(), walk.stage());
        return new NpcTrainTripState(actor,journey,action,occurrence,currentRevision,epoch,seat,route,phase,next,true,departed,passengerNonce);
    }
    /** Turns a started board walk around, retracing the walked points back toward the platform. */
    public NpcTrainTripState cancelBacktrack() {
        // At cursor 0 the reversed prefix would be empty and fail returnPath in the constructor;
        // cancelAtPlatform handles that case.
        if (phase != Phase.BOARD_WALK || walk.cursor() == 0) throw new IllegalStateException("train_trip_no_return_anchor");
        // Cursor 2 on [A, B, C] gives [B, A], walked from cursor 0 in ALIGHT direction toward the
        // boarding door.
        ArrayList<NpcTrainWalkGeometry.Vec> points = new ArrayList<>(route.boardPath().subList(0, walk.cursor()));
        Collections.reverse(points);
        NpcTrainJourneyPlan next = new NpcTrainJourneyPlan(actor, journey, seat.train(), seat.carriage(),
                route.boarding().station(), seat.index(), route.boarding().door(), revision, epoch,
                NpcTrainJourneyPlan.Direction.ALIGHT, points, 0, NpcTrainJourneyPlan.Stage.WAIT_STOP);
        return with(Phase.RETURN_WALK, next, epoch, true, false, null);
    }
    /**
     * The walk is completed, which the constructor expects for a cancelled ALIGHT walk.
     */
    public NpcTrainTripState returnedToPlatform() {
        if (phase != Phase.RETURN_WALK) throw new IllegalStateException("train_trip_not_returning");
        return with(Phase.CANCELLED, walk.completed(), epoch, true, false, null);
    }
    /**
     * The BOARD direction makes the constructor expect the walk's CANCELLED stage.
     */
    public NpcTrainTripState cancelAtPlatform() {
        if (phase != Phase.BOARD_WALK) throw new IllegalStateException("train_trip_cancel_requires_world_original");
        return with(Phase.CANCELLED, walk.cancel(), epoch, true, false, null);
    }
    /**
     * Keeps identity, revision, seat and route; only transitions that build the record directly
     * change the revision.
     */
    private NpcTrainTripState with(Phase phase, NpcTrainJourneyPlan walk, long epoch, boolean cancel, boolean departed,
            UUID nonce) {
        return new NpcTrainTripState(actor,journey,action,occurrence,revision,epoch,seat,route,phase,walk,cancel,departed,nonce);
    }
    /**
     * URL-safe Base64 without padding contains no '|', so nested encodings cannot split the outer
     * fields.
     */
    private static String b64(String text) { return Base64.getUrlEncoder().withoutPadding().encodeToString(text.getBytes(StandardCharsets.US_ASCII)); }
    private static String raw(String text) { return new String(Base64.getUrlDecoder().decode(text), StandardCharsets.US_ASCII); }
    private String seatText() { return seat.train() + "|" + seat.carriage() + "|" + seat.index() + "|" + seat.dimension()
            + "|" + seat.x() + "|" + seat.y() + "|" + seat.z() + "|" + seat.catalog(); }
    private static NpcCreatePassengerPolicy.Seat seat(String text) {
        // The -1 limit keeps trailing empty fields, so an empty catalog still gives eight fields.
        String[] fields = text.split("\\|", -1); if (fields.length != 8) throw new IllegalArgumentException("train_trip_seat");
        return new NpcCreatePassengerPolicy.Seat(UUID.fromString(fields[0]), Integer.parseInt(fields[1]), Integer.parseInt(fields[2]),
                fields[3], Integer.parseInt(fields[4]), Integer.parseInt(fields[5]), Integer.parseInt(fields[6]), fields[7]);
    }
    public String encode() {
        // Fourteen fields in the order decode expects: the tag, three ids, occurrence, revision,
        // epoch and phase, cancel and departed as 1 or 0, the nonce or empty, then the Base64
        // seat, route and walk.
        String text = "TS1|" + actor + "|" + journey + "|" + action + "|" + occurrence + "|" + revision + "|" + epoch + "|"
                + phase + "|" + (cancelRequested ? 1 : 0) + "|" + (departed ? 1 : 0) + "|" + (passengerNonce == null ? "" : passengerNonce)
                + "|" + b64(seatText()) + "|" + b64(route.encode()) + "|" + b64(walk.encode());
        if (text.length() > MAX_TEXT) throw new IllegalArgumentException("train_trip_state_length");
        return text;
    }
    public static NpcTrainTripState decode(String text) {
        if (text == null || text.length() > MAX_TEXT) throw new IllegalArgumentException("train_trip_state_text");
        // Any parse or constructor failure is rethrown as IllegalArgumentException with the same
        // message.
        try { String[] fields = text.split("\\|", -1);
            if (fields.length != 14 || !fields[0].equals("TS1") || !fields[8].matches("[01]") || !fields[9].matches("[01]")) throw new IllegalArgumentException();
            NpcTrainTripState value = new NpcTrainTripState(UUID.fromString(fields[1]), UUID.fromString(fields[2]), UUID.fromString(fields[3]),
                    Long.parseLong(fields[4]), Long.parseLong(fields[5]), Long.parseLong(fields[6]), seat(raw(fields[11])),
                    NpcTrainTripRoute.decode(raw(fields[12])), Phase.valueOf(fields[7]), NpcTrainJourneyPlan.decode(raw(fields[13])),
                    fields[8].equals("1"), fields[9].equals("1"), fields[10].isEmpty() ? null : UUID.fromString(fields[10]));
            // Exact re-encoding rejects non-canonical input that still parses, such as a revision
            // written 05 or an uppercase UUID.
            if (!value.encode().equals(text)) throw new IllegalArgumentException();
            return value;
        } catch (RuntimeException invalid) { throw new IllegalArgumentException("train_trip_state_text", invalid); }
    }
}
