// Stand-in for the game editor mod (outside code, not part of this mod): only what the mod calls.
package net.lorvifen.gameeditor.api.client;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/** A tab of the editor's config screen, provided by another mod. */
public interface LorvifenConfigTab {
    boolean hasApplyButton();
    void discard();
    void apply(LorvifenConfigTabContext context);
    void init(LorvifenConfigTabContext context);
    void render(LorvifenConfigTabContext context, GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick);
}
