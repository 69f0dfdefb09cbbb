/*
 * Centers a Save As dialog in the editor and places its label, name field and footer relative to
 * the dialog's corner.
 */
package net.lorvifen.npc.core;

/** Save As modal coordinates. */
public record NpcSaveAsLayout(int x, int y, int width, int height, int labelX, int labelY, int nameX, int nameY,
    int nameWidth, int nameHeight, int footerY) {
  /** Bounds the dialog to the editor's actual size. */
  public static NpcSaveAsLayout bounded(int editorWidth, int editorHeight) {
    // The target is editor width minus 80, kept between 320 and 640, but never wider than editor
    // width minus 16: 800 gives 640, 360 gives 320, and 300 gives 284.
    int width = Math.min(Math.max(1, editorWidth - 16), Math.min(640, Math.max(320, editorWidth - 80)));
    int height = Math.min(Math.max(1, editorHeight - 16), Math.min(180, Math.max(160, editorHeight - 100)));
    int x = (editorWidth - width) / 2;
    int y = (editorHeight - height) / 2;
    return new NpcSaveAsLayout(x, y, width, height, x + 18, y + 61, x + 112, y + 56,
        Math.max(120, width - 130), 20, y + height - 30);
  }

}
