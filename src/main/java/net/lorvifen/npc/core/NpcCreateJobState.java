/*
 * Durable state for one Create job occurrence: the output being handled, an optional parcel
 * delivery with its recipient and destination, and nested factory and parcel state. validate
 * checks each nested state, checks that the parcel slot matches whether the parcel is being
 * carried, and checks scalar ranges, replacing null points with defaults. The helper methods start
 * a new occurrence or reset the output or parcel fields.
 */
package net.lorvifen.npc.core;

/** Durable state for one Create job occurrence. */
public final class NpcCreateJobState {
    public String job = "", signature = "", recipient = "", recipientDimension = "", address = "", item = "", keeperSeat = "";
    public long occurrence, readyAt; public int completed, polishTicks, outputSlot = -1, outputCount;
    public int parcelSlot = -1, waited;
    public boolean parcelContainer; public int parcelWait, parcelInterval;
    public NpcCreateFactoryState factory = new NpcCreateFactoryState();
    public NpcCreateParcelState parcel = new NpcCreateParcelState();
    public NpcCreateJobSettings.Point parcelDestination = new NpcCreateJobSettings.Point();
    public NpcCreateJobSettings.Point output = new NpcCreateJobSettings.Point(),
            returns = new NpcCreateJobSettings.Point();

    /**
     * A managed parcel being carried needs a slot; holding a slot while not carrying is allowed
     * only in the FAULT phase.
     */
    public void validate() {
        if (parcel == null) throw new IllegalArgumentException("parcel_state");
        parcel.validate();
        if (parcel.managed && ((parcel.carrying() && parcelSlot < 0) ||
                (parcelSlot >= 0 && !parcel.carrying() && !parcel.phase.equals("FAULT"))))
            throw new IllegalArgumentException("parcel_slot_state");
        if (factory == null) factory = new NpcCreateFactoryState();
        factory.validate();
        if (parcelDestination == null) parcelDestination = new NpcCreateJobSettings.Point();
        parcelDestination.validate();
        // A container parcel needs a set destination; wait is limited to 0..24000 and interval to
        // 0..1200.
        if ((parcelContainer && !parcelDestination.set) || parcelWait < 0 || parcelWait > 24_000 ||
                parcelInterval < 0 || parcelInterval > 1200)
            throw new IllegalArgumentException("create_job_parcel_destination");
        if (job == null || job.length() > 128 || signature == null || signature.length() > 32768 ||
                recipient == null || recipient.length() > 36 || recipientDimension == null ||
                recipientDimension.length() > 128 || address == null || address.length() > 256 ||
                item == null || item.length() > 256 || keeperSeat == null || keeperSeat.length() > 36 ||
                readyAt < 0L || completed < 0 || completed > 64 || polishTicks < 0 || polishTicks > 32 ||
                outputSlot < -1 || outputSlot > 255 || parcelSlot < -1 || parcelSlot > 255 || outputCount < 0 ||
                outputCount > 65_536 || waited < 0 || waited > 24_000)
            throw new IllegalArgumentException("create_job_state");
        if (output == null) output = new NpcCreateJobSettings.Point();
        if (returns == null) returns = new NpcCreateJobSettings.Point();
        output.validate(); returns.validate();
    }

    /**
     * Resets the counters for the new occurrence while leaving output, parcel and factory state
     * unchanged.
     */
    public void newOccurrence(String id, long occurrenceId, String plannedSignature) {
        job = id; occurrence = occurrenceId; signature = plannedSignature; completed = 0; polishTicks = 0; readyAt = 0L;
    }
    /**
     * Returns the output slot to the -1 sentinel with no count or item.
     */
    public void clearOutput() { outputSlot = -1; outputCount = 0; item = ""; }
    /**
     * Restores parcel fields to values that pass validate, including an unset destination with
     * parcelContainer false; the parcel state object itself is not reset.
     */
    public void clearParcel() { parcelSlot = -1; recipient = ""; recipientDimension = ""; address = ""; waited = 0;
        parcelContainer = false; parcelInterval = 0; parcelWait = 0;
        parcelDestination = new NpcCreateJobSettings.Point(); }
}
