// Stand-in for Minecraft (outside code, not part of this mod): only what the mod calls.
package net.minecraft.client.renderer.rendertype;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

/** One RenderType instance per kind and texture. */
public class RenderTypes {
    private static final Map<RenderType, RenderType> CACHE = new HashMap<>();

    private static RenderType of(String name, Identifier texture) {
        return CACHE.computeIfAbsent(new RenderType(name, texture), type -> type);
    }

    public static RenderType entitySolid(Identifier texture) { return of("entity_solid", texture); }
    public static RenderType entityCutout(Identifier texture) { return of("entity_cutout", texture); }
    public static RenderType entityCutoutCull(Identifier texture) { return of("entity_cutout_cull", texture); }
    public static RenderType entityTranslucent(Identifier texture) { return of("entity_translucent", texture); }
    public static RenderType entityTranslucentCull(Identifier texture) { return of("entity_translucent_cull", texture); }
    public static RenderType lines() { return of("lines", null); }
}
