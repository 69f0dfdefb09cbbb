package net.lorvifen.npc.core;

/** Seat attachment geometry for NPCs. */
public final class NpcSeatGeometry {
    /** Attachment height for the given scale and native foot height; NaN for invalid input. */
    public static double attachmentY(double scale, double nativeFootHeight) {
        // Zero or negative scale is rejected. With foot height 0, scale 1 gives 0.25 and scale 2
        // gives 1.0.
        return Double.isFinite(scale) && scale > 0.0 && Double.isFinite(nativeFootHeight)
            ? nativeFootHeight + 0.75 * scale - 0.5 : Double.NaN;
    }

    private NpcSeatGeometry() {}
}
