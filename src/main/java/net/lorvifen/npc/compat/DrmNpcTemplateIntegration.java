/*
 * Exposes the saved NPC templates to the game editor's template registry. Listing names each
 * readable template with its display name and exact flag. Preparing turns one exact template into
 * a factory that spawns the NPC and reports a SHA-256 fingerprint and the byte size of its JSON.
 */
package net.lorvifen.npc.compat;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

import net.lorvifen.gameeditor.api.npc.NpcTemplateProvider;
import net.lorvifen.gameeditor.api.npc.NpcTemplateRegistry;
import net.lorvifen.npc.LorvifenNpc;
import net.lorvifen.npc.NpcTemplates;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

public final class DrmNpcTemplateIntegration implements NpcTemplateProvider {
    private static AutoCloseable registration;

    public static void register() {
        // Keeps the registration handle so that repeated calls register only once.
        if (registration == null) {
            registration = NpcTemplateRegistry.register("lorvifen_npc:actor", new DrmNpcTemplateIntegration());
        }
    }

    @Override
    public List<Template> list(MinecraftServer server) throws Exception {
        var result = new ArrayList<Template>();
        for (var name : NpcTemplates.list(server)) {
            // A template that fails to load is logged and left out rather than aborting the whole
            // listing.
            try {
                var blueprint = NpcTemplates.loadBlueprint(server, name);
                result.add(new Template(name, blueprint.settings().name, blueprint.exact()));
            } catch (Exception error) {
                LorvifenNpc.LOGGER.warn("Skipping invalid NPC template {}: {}", name, error.toString());
            }
        }
        // Returned as an unmodifiable copy.
        return List.copyOf(result);
    }

    @Override
    public Prepared prepare(MinecraftServer server, String id) throws Exception {
        var blueprint = NpcTemplates.loadBlueprint(server, id);
        // Non-exact templates are refused with that message code.
        if (!blueprint.exact()) throw new IllegalArgumentException("template_exact_required");
        var bytes = blueprint.json().getBytes(StandardCharsets.UTF_8);
        // Hashes the UTF-8 bytes of the blueprint JSON and writes lowercase hex, so identical JSON
        // gives identical fingerprints; estimatedBytes reports the same byte count.
        var hash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        return new Prepared() {
            @Override
            public LivingEntity create(ServerLevel level) {
                return blueprint.create(level);
            }

            @Override
            public String fingerprint() {
                return hash;
            }

            @Override
            public int estimatedBytes() {
                return bytes.length;
            }
        };
    }
}
