/*
 * Measures and draws text wrapped to a width. Widths below 1 are raised to 1 before splitting, and
 * a measured height is never less than one line.
 */
package net.lorvifen.npc.client;

import java.util.Collection;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/** Width-aware wrapped text helpers. */
final class NpcLabelUi {
	private NpcLabelUi(){}
	static int height(Font font,Component text,int width){
		return Math.max(font.lineHeight,font.split(text,Math.max(1,width)).size()*font.lineHeight);
	}
	static int height(Font font,String text,int width){return height(font,Component.literal(text),width);}
	static int stride(Font font,Collection<String> labels,int width,int min){
		// Returns the tallest label plus 10 px, or min when that is larger or labels is empty.
		int h=min;for(String label:labels)h=Math.max(h,height(font,label,width)+10);
		return h;
	}
	static void left(GuiGraphicsExtractor g,Font font,Component text,int x,int y,int width,int color){
		for(FormattedCharSequence line:font.split(text,Math.max(1,width))){g.text(font,line,x,y,color,false);y+=font.lineHeight;}
	}
	static void left(GuiGraphicsExtractor g,Font font,String text,int x,int y,int width,int color){
		left(g,font,Component.literal(text),x,y,width,color);
	}
	static void centered(GuiGraphicsExtractor g,Font font,Component text,int x,int y,int width,int height,int color){
		// The vertical offset is floored at 0, so text taller than the box starts at its top; each
		// line is centered on its own width.
		List<FormattedCharSequence> lines=font.split(text,Math.max(1,width));int yy=y+Math.max(0,(height-lines.size()*font.lineHeight)/2);
		for(FormattedCharSequence line:lines){g.text(font,line,x+(width-font.width(line))/2,yy,color,false);yy+=font.lineHeight;}
	}
}
