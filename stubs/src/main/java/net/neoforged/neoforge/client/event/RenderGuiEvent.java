// Stand-in for NeoForge (outside code, not part of this mod): only what the mod calls.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.neoforged.bus.api.Event;

public abstract class RenderGuiEvent extends Event {
    private final GuiGraphicsExtractor graphics;

    /**
     * Holds only the graphics; NeoForge's event also gives the partial tick.
     */
    protected RenderGuiEvent(GuiGraphicsExtractor graphics) { this.graphics = graphics; }

    public GuiGraphicsExtractor getGuiGraphics() { return graphics; }

    public static class Post extends RenderGuiEvent {
        public Post(GuiGraphicsExtractor graphics) { super(graphics); }
    }
}
