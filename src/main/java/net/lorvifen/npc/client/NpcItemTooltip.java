/*
 * Maps the mouse point through the current pose transform and queues the item's tooltip for the
 * next frame at the rounded result.
 */
package net.lorvifen.npc.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.world.item.ItemStack;

import org.joml.Vector2f;

final class NpcItemTooltip {
	static void schedule(GuiGraphicsExtractor g,ItemStack stack,int x,int y){
		var pointer=g.pose().transformPosition(x,y,new Vector2f());
		g.setTooltipForNextFrame(Minecraft.getInstance().font,stack,Math.round(pointer.x),Math.round(pointer.y));
	}
}
