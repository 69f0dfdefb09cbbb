package net.lorvifen.npc.core;

/** Quick Template panel coordinates fitted to the GUI surface. */
public final class NpcQuickTemplateLayout {
  /** Preferred panel width. */
  public static final int WIDTH = 360;
  /** Preferred panel height. */
  public static final int HEIGHT = 224;
  public static final int MIN_SURFACE_WIDTH = 384;
  public static final int MIN_SURFACE_HEIGHT = 248;

  /** Integer panel, search, list and footer-button coordinates. */
  public record Bounds(int x, int y, int w, int h, int searchX, int searchY, int searchW, int listX, int listY,
      int listW, int listH, int primaryX, int cancelX, int footerY) {}

  /** Fits the panel inside the actual GUI surface while reserving a 12-pixel margin. */
  public static Bounds fit(int width, int height) {
    // Width is capped at 360 and floored at 240, otherwise the surface minus a 12-pixel margin on
    // each side. Example: width 300 gives w = 276 and x = 12.
    int w = Math.min(WIDTH, Math.max(240, width - 24));
    int h = Math.min(HEIGHT, Math.max(180, height - 24));
    int x = (width - w) / 2;
    int y = (height - h) / 2;
    // The list fills what the search row and footer leave over: with h = 224 the list is 96 tall.
    // The footer buttons sit 100 pixels apart from the right edge.
    return new Bounds(x, y, w, h, x + 12, y + 64, w - 24, x + 12, y + 90, w - 24, h - 128, x + w - 204, x + w - 104,
        y + h - 30);
  }

  private NpcQuickTemplateLayout() {}
}
