/*
 * Builds an elbow texture cut: u shifts back by width when maximumY is set, and v (after adding
 * 10) and height are scaled by four.
 */
package net.lorvifen.npc.core;

public final class NpcArmTexture {
	private NpcArmTexture() {}

	public record Cut(int u, int v, int textureHeight) {}

	public static Cut elbow(int textureX, int textureY, int width, boolean maximumY, int textureHeight) {
		return new Cut(textureX - (maximumY ? width : 0), (textureY + 10) * 4, textureHeight * 4);
	}
}
