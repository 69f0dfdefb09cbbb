/*
 * Places a split divider at least 328 units from the left and 456 from the right. When the width
 * is below 784, the left minimum wins.
 */
package net.lorvifen.npc.core;

public final class NpcChangingPaneGeometry {
    private NpcChangingPaneGeometry() {
    }

    public static int divider(int width, double ratio) {
        if (!Double.isFinite(ratio)) ratio = .5;
        return (int) Math.max(328, Math.min(width - 456, Math.round(width * ratio)));
    }

    public static double ratio(int width, double pointer) {
        return divider(width, pointer / width) / (double) width;
    }
}
