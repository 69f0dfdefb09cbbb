/*
 * Describes one weighted greeting line with an optional sound. Static helpers validate a list of
 * rows, substitute the player's name into the text and pick a row for a roll through
 * NpcProbability.
 */
package net.lorvifen.npc;

import java.util.List;
import java.util.regex.Matcher;

import net.minecraft.resources.Identifier;

public final class NpcGreeting {
	public String text = "", sound = "";
	public boolean soundEnabled = true;
	public float volume = 1F, pitch = 1F;
	public double chance;

	public NpcGreeting() {}
	public NpcGreeting(String text, double chance) { this.text = text; this.chance = chance; }

	public static void validate(List<NpcGreeting> rows) {
		if (rows == null || rows.size() > 32) throw new IllegalArgumentException("greetings");
		double total = 0;
		for (var row : rows) {
			if (row == null || row.text == null || row.text.length() > 512 || row.text.indexOf(0) >= 0
					|| !Double.isFinite(row.chance) || row.chance < 0 || row.chance > 100)
				throw new IllegalArgumentException("greeting_chance");
			// An empty sound means no sound; otherwise it must parse as a resource identifier.
			// Volume must be 0–4 and pitch 0.5–2.
			if (row.sound == null || row.sound.length() > 256 || !row.sound.isEmpty() && Identifier.tryParse(row.sound) == null
					|| !Float.isFinite(row.volume) || row.volume < 0 || row.volume > 4
					|| !Float.isFinite(row.pitch) || row.pitch < 0.5F || row.pitch > 2)
				throw new IllegalArgumentException("greeting_sound");
			total += row.chance;
		}
		NpcProbability.validate(rows, row -> row.chance);
	}

	public static String format(String text, String player) {
		// Example: with player Alex, "Hi @p!" becomes "Hi Alex!", but "@pal" is left alone.
		// quoteReplacement keeps any $ or \ in the name literal.
		return text.replace("{player}", player).replace("@player", player)
				.replaceAll("@p(?![A-Za-z0-9_])", Matcher.quoteReplacement(player));
	}

	public static NpcGreeting select(List<NpcGreeting> rows, double roll) { return NpcProbability.choose(rows, row -> row.chance, roll); }

	/**
	 * When no row is selected, the greeting text is empty.
	 */
	public static String choose(List<NpcGreeting> rows, double roll) { var selected = select(rows, roll); return selected == null ? "" : selected.text; }
}
