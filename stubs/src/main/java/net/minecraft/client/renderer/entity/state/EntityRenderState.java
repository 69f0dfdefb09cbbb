// Stand-in for Minecraft (outside code, not part of this mod): only what the mod calls.
package net.minecraft.client.renderer.entity.state;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

/** What a renderer took from an entity for one frame. */
public class EntityRenderState {
    public Component nameTag, scoreText;
    public final List<Object> shadowPieces = new ArrayList<>();
    public int outlineColor, lightCoords;
    public float boundingBoxWidth, boundingBoxHeight;
    public boolean isInvisible;
}
