/*
 * Centres the recipe screen frame within the window, and derives every panel position from the
 * frame's origin and size: the catalog column, search and filter rows, list, divider, detail pane
 * and footer.
 */
package net.lorvifen.npc.core;

public final class NpcCookingRecipeLayout {
    private NpcCookingRecipeLayout() {
    }

    public static Frame centered(int screenWidth, int screenHeight) {
        // Example: a 1000 × 600 screen gives width 880, height 500, left 60, top 50 and a catalog
        // width of min(320, 400) = 320.
        int width = Math.min(880, screenWidth - 32);
        int height = Math.min(500, screenHeight - 32);
        int left = (screenWidth - width) / 2;
        int top = (screenHeight - height) / 2;
        // The catalog takes at most half of what remains after 80 pixels of gutters.
        int catalogWidth = Math.min(320, (width - 80) / 2);
        return new Frame(left, top, width, height, catalogWidth);
    }

    public record Frame(int x, int y, int width, int height, int catalogWidth) {
        public int catalogX() {
            return x + 16;
        }

        public int headingY() {
            return y + 44;
        }

        public int searchY() {
            return y + 62;
        }

        public int filterY() {
            return y + 90;
        }

        public int listHeaderY(int filtersHeight) {
            // The list header sits below however tall the filter area turns out, and the list
            // starts 16 pixels under it.
            return filterY() + filtersHeight + 4;
        }

        public int listY(int filtersHeight) {
            return listHeaderY(filtersHeight) + 16;
        }

        public int dividerX() {
            return catalogX() + catalogWidth + 24;
        }

        public int detailX() {
            return dividerX() + 14;
        }

        public int detailWidth() {
            // With x 60 and catalog 320: catalogX is 76, dividerX 420, detailX 434, so detailWidth
            // is 60 + 880 - 16 - 434 = 490.
            return x + width - 16 - detailX();
        }

        public int detailY() {
            return y + 66;
        }

        public int bottom() {
            return y + height - 56;
        }

        public int footerY() {
            return y + height - 32;
        }
    }
}
