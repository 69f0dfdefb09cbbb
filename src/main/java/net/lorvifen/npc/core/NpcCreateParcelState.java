/*
 * Mutable record of one managed parcel job: its phase string, the parcel count (0 or 1), an
 * optional fault, identities, digests and four points. The transition methods move PICKUP to
 * CARRY, optionally to RETURN, then to DELIVERED or RETURNED, and throw IllegalStateException when
 * called out of order. fail records a fault and sets FAULT, and resumeReturnAfterDeviceFault is
 * the only method here that leaves FAULT. validate checks a loaded record against the same phase
 * and count rules.
 */
package net.lorvifen.npc.core;

import java.util.List;
import java.util.UUID;

public final class NpcCreateParcelState {
    public boolean managed;
    public String phase = "";
    public String batch = "";
    public String definition = "";
    public String fingerprint = "";
    public String address = "";
    public int count;
    public String fault = "";
    public String sourceIdentity = "";
    public String destinationIdentity = "";
    public String returnsIdentity = "";
    public NpcCreateJobSettings.Point source = new NpcCreateJobSettings.Point();
    public NpcCreateJobSettings.Point destination = new NpcCreateJobSettings.Point();
    public NpcCreateJobSettings.Point returns = new NpcCreateJobSettings.Point();
    public NpcCreateJobSettings.Point portal = new NpcCreateJobSettings.Point();

    /**
     * A count of 1 is required as well as the phase, so a record whose count disagrees with its
     * phase is not treated as carrying.
     */
    public boolean carrying() { return managed && count == 1
            && List.of("CARRY", "RETURN").contains(phase); }

    public void picked(int actual) {
        // Exactly one parcel must have been picked up. Any other amount, or a pending fault,
        // throws and leaves the record unchanged.
        if (!managed || !phase.equals("PICKUP") || actual != 1 || !fault.isEmpty()) {
            throw new IllegalStateException("parcel_pickup");
        }
        count = 1;
        phase = "CARRY";
    }

    public void returning() {
        if (!carrying() || !fault.isEmpty()) throw new IllegalStateException("parcel_return");
        phase = "RETURN";
    }

    public void delivered(boolean returned, int actual) {
        // The returned flag must agree with the phase: true only from RETURN, false only from
        // CARRY.
        if (!carrying() || actual != 1 || returned != phase.equals("RETURN") || !fault.isEmpty()) {
            throw new IllegalStateException("parcel_delivery");
        }
        count = 0;
        phase = returned ? "RETURNED" : "DELIVERED";
    }

    public void fail(String reason) {
        // The reason is checked even when a fault already exists, and its 160-character limit
        // matches the one validate enforces.
        if (reason == null || reason.isEmpty() || reason.length() > 160) {
            throw new IllegalArgumentException("parcel_fault");
        }
        // The first fault wins and later calls are ignored. count is left as it was, so a fault
        // raised while carrying keeps count 1, which recoverableDeviceFault relies on.
        if (fault.isEmpty()) {
            fault = reason;
            phase = "FAULT";
        }
    }

    /** Only a device-change fault while still holding the parcel may reopen the return phase. */
    public boolean recoverableDeviceFault() {
        return managed && count == 1 && phase.equals("FAULT")
                && fault.equals("parcel_or_original_device_changed");
    }

    /**
     * Clearing the fault together with the phase keeps the FAULT-iff-fault rule in validate true.
     */
    public void resumeReturnAfterDeviceFault() {
        if (!recoverableDeviceFault()) throw new IllegalStateException("parcel_return");
        fault = "";
        phase = "RETURN";
    }

    public void validate() {
        // Null and range checks come first so that the later isEmpty and equals calls cannot throw
        // NullPointerException.
        if (phase == null || fault == null || fault.length() > 160 || address == null
                || address.length() > 256 || sourceIdentity == null || destinationIdentity == null
                || returnsIdentity == null || batch == null || definition == null
                || fingerprint == null || count < 0 || count > 1) {
            throw new IllegalArgumentException("parcel_record");
        }
        if (!managed) {
            // An unmanaged record may carry no job evidence: empty strings and a count of 0. Its
            // address is still range-checked above.
            if (!phase.isEmpty() || count != 0 || !batch.isEmpty() || !definition.isEmpty() || !fingerprint.isEmpty()
                    || !fault.isEmpty() || !sourceIdentity.isEmpty() || !destinationIdentity.isEmpty()
                    || !returnsIdentity.isEmpty()) {
                throw new IllegalArgumentException("parcel_unmanaged_evidence");
            }
        } else {
            // Batch and the three identities must be canonical UUIDs and both digests 64 lowercase
            // hex characters. FAULT is allowed exactly when fault is non-empty.
            if (!List.of("PICKUP", "CARRY", "RETURN", "DELIVERED", "RETURNED", "FAULT").contains(phase)
                    || !uuid(batch) || !digest(definition) || !digest(fingerprint) || !uuid(sourceIdentity)
                    || !uuid(destinationIdentity) || !uuid(returnsIdentity)
                    || phase.equals("FAULT") != !fault.isEmpty()) {
                throw new IllegalArgumentException("parcel_identity");
            }
            // FAULT has no count rule here, so a faulted record may hold 0 or 1.
            if (List.of("CARRY", "RETURN").contains(phase) && count != 1
                    || List.of("PICKUP", "DELIVERED", "RETURNED").contains(phase) && count != 0) {
                throw new IllegalArgumentException("parcel_count");
            }
        }
        String dimension = null;
        // All four points must be present and validate themselves. For a managed job they must
        // also be set and share one dimension, taken from the first point.
        for (NpcCreateJobSettings.Point point : List.of(source, destination, returns, portal)) {
            if (point == null || managed && !point.set) throw new IllegalArgumentException("parcel_point");
            point.validate();
            if (managed) {
                if (dimension == null) dimension = point.dimension;
                else if (!dimension.equals(point.dimension)) {
                    throw new IllegalArgumentException("parcel_dimension");
                }
            }
        }
    }

    private static boolean uuid(String value) {
        // The round trip accepts only the lowercase hyphenated form that UUID.toString gives.
        // Uppercase or shortened forms that fromString accepts are rejected.
        try { return value != null && UUID.fromString(value).toString().equals(value); }
        catch (IllegalArgumentException invalid) { return false; }
    }

    private static boolean digest(String value) { return value != null && value.matches("[a-f0-9]{64}"); }
}
