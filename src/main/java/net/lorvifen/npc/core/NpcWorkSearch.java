/*
 * Orders the cells of a box around an NPC for work scanning, and rotates between scan sources.
 * offset maps an index to a relative cell so that rising indexes move outward one cubic shell at a
 * time, and packs the cell into one int that x, y and z unpack. FairTurn and EmptyPass hold the
 * per-scan state that picks the next source and tells when a full pass found nothing.
 */
package net.lorvifen.npc.core;

/** Tick fairness plus a bounded relative visit order for the work cells. */
public final class NpcWorkSearch {
    private NpcWorkSearch() {
    }

    public enum Source { NONE, CHANGED, NEAR, AREA }

    public static final class FairTurn {
        private int turn;

        public void reset() { turn = 0; }

        /**
         * The counter advances on every call, so its low two bits cycle 0 to 3. With all three
         * sources ready the answers run CHANGED, NEAR, AREA, NEAR, and a source that is not ready
         * gives its slot to the fallbacks below.
         */
        public Source next(boolean changed, boolean nearFill, boolean areaFill) {
            int position = turn++ & 3;
            if (position == 0 && changed) return Source.CHANGED;
            if ((position == 1 || position == 3) && nearFill) return Source.NEAR;
            if (areaFill) return Source.AREA;
            if (nearFill) return Source.NEAR;
            return changed ? Source.CHANGED : Source.NONE;
        }
    }

    /** Requires one complete rolling pass over the selected stable shape. */
    public static final class EmptyPass {
        private int checked;
        private boolean empty;

        public void reset() {
            checked = 0;
            empty = false;
        }

        public boolean empty() { return empty; }

        /**
         * Counts misses since the last reset or completed pass. The call that reaches size clears
         * the count and latches empty, so with size 3 the third miss returns true; only reset
         * clears the latch.
         */
        public boolean miss(int size) {
            if (size < 1) throw new IllegalArgumentException("work_search_size");
            if (++checked < size) return false;
            checked = 0;
            empty = true;
            return true;
        }
    }

    public static int size(int horizontal, int vertical) {
        return (horizontal * 2 + 1) * (horizontal * 2 + 1) * (vertical * 2 + 1);
    }

    private static int volume(int horizontal, int vertical, int squareRadius) {
        if (squareRadius < 0) return 0;
        return size(Math.min(horizontal, squareRadius), Math.min(vertical, squareRadius));
    }

    /**
     * Maps 0, 1, 2, 3, 4 to 0, 1, -1, 2, -2, so layers and rows are visited from the middle
     * outward.
     */
    private static int centered(int offset) {
        return offset == 0 ? 0 : ((offset + 1) / 2) * (offset % 2 == 1 ? 1 : -1);
    }

    public static int offset(int order, int horizontal, int vertical) {
        if (horizontal < 0 || horizontal > 32
            || vertical < 0 || vertical > 32
            || order < 0 || order >= size(horizontal, vertical)) throw new IllegalArgumentException("work_search");
        if (order == 0) return pack(0, 0, 0);
        int low = 1;
        // Binary search for the smallest shell radius whose volume exceeds order. The range check
        // above keeps order below the volume at the largest radius, so the answer lies in 1..max.
        int high = Math.max(horizontal, vertical);
        while (low < high) {
            int middle = (low + high) / 2;
            if (order < volume(horizontal, vertical, middle)) high = middle;
            else low = middle + 1;
        }
        int square = low;
        int offset = order - volume(horizontal, vertical, square - 1);
        int verticals = Math.min(vertical, square - 1);
        // Side rings come first, one per y layer within verticals, each 8 * square cells long.
        // There are none once the shell passes the horizontal radius.
        int faceCount = square > horizontal ? 0 : 8 * square * (2 * verticals + 1);
        if (offset < faceCount) {
            int index = offset % (8 * square);
            int y = centered(offset / (8 * square));
            int x;
            int z;
            if (index < 2 * square) {
                x = -square + index;
                z = -square;
            } else if (index < 4 * square) {
                x = square;
                z = -3 * square + index;
            } else if (index < 6 * square) {
                x = 5 * square - index;
                z = square;
            } else {
                x = -square;
                z = 7 * square - index;
            }
            return pack(x, y, z);
        }
        offset -= faceCount;
        // The rest of the shell is the cap at y = square, then the cap at y = -square, each a full
        // layer of the clipped horizontal radius. With radii 1 and 1, order 9 has offset 0 here
        // after the 8 ring cells and gives (0, 1, 0).
        int faceRadius = Math.min(horizontal, square);
        int faceSide = faceRadius * 2 + 1;
        int area = faceSide * faceSide;
        return pack(centered(offset % faceSide), offset < area ? square : -square,
            centered((offset % area) / faceSide));
    }

    /**
     * Biases each axis by 32 into 7 bits, so -32..32 fits as 0..64: x in bits 0-6, y in 7-13, z in
     * 14-20.
     */
    private static int pack(int x, int y, int z) {
        return (x + 32)
            | ((y + 32) << 7)
            | ((z + 32) << 14);
    }

    public static int x(int offset) { return (offset & 127) - 32; }
    public static int y(int offset) { return ((offset >> 7) & 127) - 32; }
    public static int z(int offset) { return ((offset >> 14) & 127) - 32; }
}
