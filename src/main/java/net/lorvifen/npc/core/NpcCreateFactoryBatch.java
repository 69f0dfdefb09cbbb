/*
 * Tracks one factory batch through GATHER, INSERT, WAIT, OBSERVED, DELIVER and COMPLETE, with fail
 * able to switch it to FAULT. validate checks a whole loaded record. accepted, observe, collected
 * and delivered advance it and throw IllegalStateException when called in the wrong phase or with
 * counts out of range. Mismatched output seen on the machine moves the batch to FAULT rather than
 * throwing. mayProcess decides whether work may go on.
 */
package net.lorvifen.npc.core;

import java.util.List;
import java.util.UUID;

public final class NpcCreateFactoryBatch {
    public String id = "";
    public String job = "";
    public String definition = "";
    public String owner = "";
    public String domain = "";
    public String phase = "GATHER";
    public String inputItem = "";
    public int inputTotal = 1;
    public int inserted;
    public String inputFingerprint = "";
    public String recipe = "";
    public String outputItem = "";
    public int outputTotal = 1;
    public int observed;
    public int collected;
    public String outputFingerprint = "";
    public String depotIdentity = "";
    public String pressIdentity = "";
    public String sourceIdentity = "";
    public String outputIdentity = "";
    public String inputTemplate = "";
    public String fault = "";
    public long acceptedEpoch;
    public long completedOrdinal;
    public boolean machineQuiet;
    public NpcCreateJobSettings.Point portal = new NpcCreateJobSettings.Point();
    public NpcCreateJobSettings.Point source = new NpcCreateJobSettings.Point();
    public NpcCreateJobSettings.Point depot = new NpcCreateJobSettings.Point();
    public NpcCreateJobSettings.Point press = new NpcCreateJobSettings.Point();
    public NpcCreateJobSettings.Point output = new NpcCreateJobSettings.Point();

    public void validate() {
        // Ids must be canonical UUID strings, and the definition must be a 64-character lowercase
        // hex digest.
        if (!uuid(id) || !uuid(owner) || !uuid(depotIdentity)
                || !uuid(pressIdentity)
                || job == null || job.length() > 128 || !digest(definition)
                || domain == null || domain.length() > 4096
                || !List.of("GATHER", "INSERT", "WAIT", "OBSERVED", "DELIVER",
                        "COMPLETE", "FAULT").contains(phase)
                || fault == null || fault.length() > 160
                || acceptedEpoch < 0L) {
            throw new IllegalArgumentException("factory_batch_record");
        }
        // The invariants are 0 ≤ inserted ≤ inputTotal ≤ 64 and 0 ≤ collected ≤ observed ≤
        // outputTotal ≤ 64. The output fingerprint and the recipe may stay empty until they are
        // known.
        if (!NpcCreateFactorySettings.itemId(inputItem)
                || !NpcCreateFactorySettings.itemId(outputItem)
                || !digest(inputFingerprint)
                || outputFingerprint == null || (!outputFingerprint.isEmpty()
                        && !digest(outputFingerprint))
                || recipe == null || (!recipe.isEmpty() && !digest(recipe))
                || inputTotal < 1 || inputTotal > 64
                || inserted < 0 || inserted > inputTotal
                || outputTotal < 1 || outputTotal > 64
                || observed < 0 || observed > outputTotal
                || collected < 0 || collected > observed) {
            throw new IllegalArgumentException("factory_batch_quantities");
        }
        // && binds tighter than ||. GATHER has nothing inserted, WAIT onward has everything
        // inserted, DELIVER and COMPLETE have everything collected, and fault text is present
        // exactly in FAULT.
        if (phase.equals("GATHER") && inserted != 0
                || List.of("WAIT", "OBSERVED", "DELIVER", "COMPLETE").contains(phase)
                && inserted != inputTotal
                || (phase.equals("DELIVER") || phase.equals("COMPLETE"))
                && collected != outputTotal
                || phase.equals("FAULT") && fault.isEmpty()
                || !phase.equals("FAULT") && !fault.isEmpty()) {
            throw new IllegalArgumentException("factory_batch_phase");
        }
        String portalDimension = null;
        // All five points must be set and valid, and in the same dimension as the first point, the
        // portal.
        for (NpcCreateJobSettings.Point point : List.of(portal, source,
                depot, press, output)) {
            if (point == null || !point.set) {
                throw new IllegalArgumentException("factory_batch_point");
            }
            point.validate();
            if (portalDimension == null) {
                portalDimension = point.dimension;
            } else if (!portalDimension.equals(point.dimension)) {
                throw new IllegalArgumentException("factory_batch_dimension");
            }
        }
        // The press must sit directly above the depot at two blocks higher; a depot at y 64 means
        // a press at y 66.
        if (press.x != depot.x || press.z != depot.z
                || press.y != depot.y + 2) {
            throw new IllegalArgumentException("factory_batch_machine_pair");
        }
        // The source and output identities are optional, but each must be a canonical UUID when
        // present.
        if (inputTemplate == null || inputTemplate.length() > 2048
                || sourceIdentity == null || outputIdentity == null
                || (!sourceIdentity.isEmpty() && !uuid(sourceIdentity))
                || (!outputIdentity.isEmpty() && !uuid(outputIdentity))) {
            throw new IllegalArgumentException("factory_batch_original_inventory");
        }
        // A completion ordinal is only allowed once the batch has finished or faulted.
        if (completedOrdinal < 0L || completedOrdinal > 0L
                && !phase.equals("COMPLETE") && !phase.equals("FAULT")) {
            throw new IllegalArgumentException("factory_batch_completion");
        }
    }

    public void accepted(int count) {
        // Example: inputTotal 4 with 3 inserted accepts only count 1, which moves the batch to
        // WAIT; a smaller insert stays in INSERT.
        if (!fault.isEmpty()
                || !List.of("GATHER", "INSERT").contains(phase) || count < 1
                || count > inputTotal - inserted) {
            throw new IllegalStateException("factory_batch_input");
        }
        inserted += count;
        phase = inserted == inputTotal ? "WAIT" : "INSERT";
    }

    public void observe(int presentOutput, String fingerprint) {
        if (!fault.isEmpty()
                || !List.of("WAIT", "OBSERVED").contains(phase)
                || presentOutput < 0 || presentOutput > 64) {
            throw new IllegalStateException("factory_batch_observation");
        }
        // Output that is present must carry a digest equal to the first one recorded; any other
        // digest faults the batch instead of throwing.
        if (presentOutput > 0 && (!digest(fingerprint)
                || !outputFingerprint.isEmpty()
                && !outputFingerprint.equals(fingerprint))) {
            fail("output_changed");
            return;
        }
        // Observed includes output already collected, so collecting does not lower it. With 2
        // collected and 1 present it is 3, and a drop below the earlier value faults.
        int newObserved = presentOutput + collected;
        if (newObserved > outputTotal || newObserved < observed) {
            fail("output_quantity_changed");
            return;
        }
        // The fingerprint is stored only when output is present; observing zero leaves it
        // unchanged.
        if (presentOutput > 0) {
            outputFingerprint = fingerprint;
        }
        observed = newObserved;
        if (observed == outputTotal) {
            phase = "OBSERVED";
        }
    }

    public void collected(int count) {
        if (!fault.isEmpty()
                || !List.of("WAIT", "OBSERVED").contains(phase) || count < 1
                || count > observed - collected) {
            throw new IllegalStateException("factory_batch_collection");
        }
        collected += count;
        if (collected == outputTotal) {
            phase = "DELIVER";
        }
    }

    public void delivered() {
        if (!fault.isEmpty() || !phase.equals("DELIVER")
                || collected != outputTotal) {
            throw new IllegalStateException("factory_batch_delivery");
        }
        phase = "COMPLETE";
    }

    public void fail(String reason) {
        // The reason is checked even when the batch has already faulted.
        if (reason == null || reason.isEmpty() || reason.length() > 160) {
            throw new IllegalArgumentException("factory_batch_fault");
        }
        // The first fault wins; later calls keep the original reason and phase.
        if (fault.isEmpty()) {
            fault = reason;
            phase = "FAULT";
        }
    }

    public boolean mayProcess(boolean natural, boolean ownLease,
            boolean enabled, boolean authorityValid,
            boolean originalValid, boolean recipeValid) {
        // natural alone allows processing. Otherwise the lease, flags and validity checks must all
        // hold, with some input inserted and the phase INSERT or WAIT.
        return natural || ownLease && enabled
                && authorityValid && originalValid
                && recipeValid && fault.isEmpty() && inserted > 0
                && List.of("INSERT", "WAIT").contains(phase);
    }

    private static boolean digest(String value) {
        return value != null && value.matches("[a-f0-9]{64}");
    }

    public static boolean validIdentity(String value) {
        return uuid(value);
    }

    private static boolean uuid(String value) {
        try {
            // The round-trip comparison rejects forms that fromString accepts but prints
            // differently, such as uppercase or short groups. Null returns false.
            return value != null && UUID.fromString(value).toString().equals(value);
        } catch (IllegalArgumentException ignored) {
            return false;
        }
    }
}
