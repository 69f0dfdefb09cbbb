/*
 * Lays out one block-target field for an editor form: a caption, a find button, an optional clear
 * button, the current value and an optional hint, stacked vertically. build returns the next free
 * y so callers can chain fields, and the button actions run only while capture returns true. value
 * formats the stored position and names the block when the client has it loaded.
 */
package net.lorvifen.npc.client;

import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.Button;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

final class NpcBlockTargetForm {
	private final Font font;
	private final java.util.function.Consumer<Button> add;
	private final NpcKineticWorkForm.Caption caption;
	private final BooleanSupplier capture;
	private final Runnable rebuild;

	NpcBlockTargetForm(
			Font font,
			java.util.function.Consumer<Button> add,
			NpcKineticWorkForm.Caption caption,
			BooleanSupplier capture,
			Runnable rebuild) {
		this.font = font;
		this.add = add;
		this.caption = caption;
		this.capture = capture;
		this.rebuild = rebuild;
	}

	private static Component t(String key) {
		return NpcEditorScreen.t(key);
	}

	private int text(Component value, int x, int y, int width) {
		caption.add(value, x, y + 4, width);
		// Each text line advances at least 24 px, or its wrapped height plus 10.
		return y + Math.max(24, NpcLabelUi.height(font, value, width) + 10);
	}

	int build(
			String key,
			Component value,
			int x,
			int y,
			int width,
			Runnable pick,
			Runnable clear,
			String hint) {
		var label = t(key);
		// Reserves 24 px for the find button alone, or 50 with the 4 px gap and the 22 px clear
		// button.
		int controls = clear == null ? 24 : 50;
		int labelWidth = Math.max(1, width - controls - 8);
		caption.add(label, x, y + 4, labelWidth);
		// The button follows the caption text but never past the reserved space; with width 200, a
		// clear button and a 60 px caption, labelWidth is 142 and the button sits at x + 68.
		int actionX = x + Math.min(font.width(label) + 8, labelWidth + 8);
		add.accept(NpcControls.find(actionX, y, 24, label, b -> {
			if (capture.getAsBoolean())
				pick.run();
		}));
		if (clear != null)
			add.accept(NpcControls.icon(actionX + 28, y, 22, Component.literal("X"),
					t("block_target.clear"), b -> {
				if (capture.getAsBoolean()) {
					clear.run();
					// Rebuilding after the clear lets the form show the emptied value.
					rebuild.run();
				}
			}));
		y += Math.max(24, NpcLabelUi.height(font, label, labelWidth) + 10);
		y = text(value, x, y, width);
		return hint == null ? y : text(t(hint), x, y, width);
	}

	static Component value(boolean set, String dimension, int x, int y, int z) {
		if (!set)
			return t("block_target.none");
		var value = Component.literal(dimension + " / " + x + ", " + y + ", " + z);
		var level = Minecraft.getInstance().level;
		var at = new BlockPos(x, y, z);
		// The block name is added only in the same dimension, in a loaded chunk and for a non-air
		// block; otherwise only the coordinates are shown.
		if (level != null && level.dimension().identifier().toString().equals(dimension)
				&& level.hasChunkAt(at)) {
			var state = level.getBlockState(at);
			if (!state.isAir())
				return state.getBlock().getName().copy().append(" \u00b7 ")
						.append(value);
		}
		return value;
	}
}
