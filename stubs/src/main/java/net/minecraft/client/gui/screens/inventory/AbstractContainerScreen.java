// Stand-in for Minecraft (outside code, not part of this mod): only what the mod calls.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;

/** A screen over a menu, centred by its image size. */
public abstract class AbstractContainerScreen<T extends AbstractContainerMenu> extends Screen {
    protected final T menu;
    protected int imageWidth, imageHeight, leftPos, topPos;
    protected int titleLabelX, titleLabelY, inventoryLabelX, inventoryLabelY;

    protected AbstractContainerScreen(T menu, Inventory inventory, Component title, int imageWidth, int imageHeight) {
        super(title);
        this.menu = menu;
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
    }

    protected void init() {
        leftPos = (width - imageWidth) / 2;
        topPos = (height - imageHeight) / 2;
    }

    /** Draws the screen, then the labels in the image's own coordinates. */
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partial) {
        // Minecraft also draws the slots, their items, the carried stack and the hovered tooltip;
        // this stub draws only the widgets and the labels.
        super.extractRenderState(graphics, mouseX, mouseY, partial);
        graphics.pose().pushMatrix();
        graphics.pose().translate(leftPos, topPos);
        extractLabels(graphics, mouseX, mouseY);
        graphics.pose().popMatrix();
    }

    protected void extractLabels(GuiGraphicsExtractor graphics, int mouseX, int mouseY) { }
    protected void extractTooltip(GuiGraphicsExtractor graphics, int mouseX, int mouseY) { }
    public void tick() { containerTick(); }
    protected void containerTick() { }

    protected boolean hasClickedOutside(double x, double y, int left, int top) {
        return x < left || y < top || x >= left + imageWidth || y >= top + imageHeight;
    }
}
