/*
 * Stores hire catalogs and NPC templates as JSON files and connects them to the editor and to
 * in-game NPC clicks. register wires up the storage folders, the apply and clear editor actions,
 * the binding label and the click handler that opens the recruiter. The path method turns every
 * file name into a single checked form before load, save, delete or apply use it. save and delete
 * use a revision number so that a stale editor cannot overwrite or remove newer data.
 */
package net.lorvifen.npc.compat;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import net.lorvifen.gameeditor.ServerJsonStorage;
import net.lorvifen.gameeditor.api.ApplyBindingState;
import net.lorvifen.gameeditor.api.ApplyBindingStateRegistry;
import net.lorvifen.gameeditor.api.EditorActionRegistry;
import net.lorvifen.gameeditor.api.NpcRuntimeInteractionProvider;
import net.lorvifen.gameeditor.api.NpcRuntimeInteractionRegistry;
import net.lorvifen.gameeditor.api.ServerJsonDomain;
import net.lorvifen.gameeditor.api.ServerJsonDomainRegistry;
import net.lorvifen.npc.LorvifenNpcEntity;
import net.lorvifen.npc.NpcEmploymentController;
import net.lorvifen.npc.NpcEmploymentService;
import net.lorvifen.npc.NpcNetwork;
import net.lorvifen.npc.NpcTemplates;
import net.lorvifen.npc.core.NpcEmploymentData;
import net.lorvifen.npc.core.NpcEmploymentDefinition;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/** JSON-backed employment definitions and shipped DRM employment function. */
public final class NpcEmploymentFunction {
    public static final String ID = "lorvifen_npc:employment";
    public static final String KIND = "lorvifen_npc_hires";
    public static final String FOLDER = "lorvifen_npc/employment";
    public static final String TEMPLATE_KIND = "lorvifen_npc_hire_templates";
    public static final String TEMPLATE_FOLDER = "lorvifen_npc/employment_npcs";

    private NpcEmploymentFunction() {}

    public static void register() {
        NpcRecruitmentGui.register();
        ServerJsonDomainRegistry.register(
                ServerJsonDomain.jsonFiles(KIND, FOLDER, 1, false));
        ServerJsonDomainRegistry.register(ServerJsonDomain.jsonFiles(
                TEMPLATE_KIND, TEMPLATE_FOLDER, 1, false));
        EditorActionRegistry.register(ID, "apply",
                c -> apply(c.player(), c.entityId(), c.payloadJson()));
        EditorActionRegistry.register(ID, "clear", c -> clear(c.player(), c.entityId()));
        // Reports which catalog an NPC is bound to; NPCs that are missing, of another type or
        // unbound report none.
        ApplyBindingStateRegistry.register(ID, (player, entityId) -> {
            if (!(player.level().getEntity(entityId) instanceof LorvifenNpcEntity npc)
                    || npc.employmentFunction.isBlank()) {
                return List.of(ApplyBindingState.none(ID, ID));
            }
            String label = npc.employmentFunction;
            try {
                // If the catalog cannot be loaded, the label stays as the stored path, so the
                // binding is still shown.
                label = load(label).name;
            } catch (IOException | RuntimeException ignored) {
            }
            return List.of(new ApplyBindingState(ID, ID, true,
                    KIND, npc.employmentFunction, label));
        });
        // Only unmanaged NPCs with a catalog open the recruiter; all others pass the click on to
        // the next handler.
        NpcRuntimeInteractionRegistry.register(ID, 11_000, (player, entity) -> {
            if (!(entity instanceof LorvifenNpcEntity npc)
                    || npc.employmentFunction.isBlank()
                    || NpcEmploymentController.managed(npc)) {
                return NpcRuntimeInteractionProvider.Result.pass();
            }
            try {
                NpcEmploymentService.openRecruiter(player, npc);
                return NpcRuntimeInteractionProvider.Result.consume();
            } catch (IOException | RuntimeException ignored) {
                // A failure still consumes the click and shows the player an "unavailable" message
                // rather than passing the click to another handler.
                return NpcRuntimeInteractionProvider.Result.consume(
                        Component.translatable("lorvifen_npc.employment.function_unavailable"));
            }
        });
    }

    /**
     * Reads a default file from the classpath under lorvifen_npc_defaults/ and decodes it as UTF-8. A
     * missing resource is an IOException.
     */
    private static String bundled(String path) throws IOException {
        try (InputStream input = NpcEmploymentFunction.class.getClassLoader()
                .getResourceAsStream("lorvifen_npc_defaults/" + path)) {
            if (input == null) {
                throw new IOException("Missing bundled employment file: " + path);
            }
            return new String(input.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Installs the default UI, NPC template, and hire catalog only when absent. */
    public static void installDefaults() throws IOException {
        NpcRecruitmentGui.install();
        // The template is installed before the catalog because each offer's templateHash is
        // computed from the stored template loaded by template().
        String templateFile = "lorvifen_default_hired_npc.json";
        if (!ServerJsonStorage.list(TEMPLATE_KIND).contains(templateFile)) {
            ServerJsonStorage.save(TEMPLATE_KIND, templateFile,
                    bundled("employment_npcs/" + templateFile));
        }
        String catalogFile = "default_hired_npcs.json";
        if (!ServerJsonStorage.list(KIND).contains(catalogFile)) {
            NpcEmploymentDefinition definition = NpcEmploymentDefinition.parse(
                    bundled("employment/" + catalogFile));
            for (NpcEmploymentData.Offer offer : definition.offers) {
                // Each offer is stamped with a hash of the template JSON as it is now stored,
                // before the catalog is saved.
                offer.templateHash = NpcEmploymentService.hash(template(offer.template).json());
            }
            ServerJsonStorage.save(KIND, catalogFile, definition.json());
        }
    }

    /**
     * Only the one bundled template id is accepted; any other id throws IllegalArgumentException
     * before storage is read.
     */
    public static NpcTemplates.Blueprint template(String id) throws IOException {
        if (!"lorvifen_default_hired_npc".equals(id)) {
            throw new IllegalArgumentException("template");
        }
        return NpcTemplates.parseBlueprint(
                ServerJsonStorage.load(TEMPLATE_KIND, id + ".json"));
    }

    public static String path(String value) {
        if (value == null) {
            throw new IllegalArgumentException("definition");
        }
        // Example: " lorvifen_npc\employment\shop_a.json " becomes
        // "lorvifen_npc/employment/shop_a.json", then "shop_a", and "shop_a.json" is returned.
        // Backslashes are normalized first so the folder prefix still matches.
        String clean = value.trim().replace('\\', '/');
        if (clean.startsWith(FOLDER + "/")) {
            clean = clean.substring(FOLDER.length() + 1);
        }
        if (clean.endsWith(".json")) {
            clean = clean.substring(0, clean.length() - 5);
        }
        // The name must be 1 to 64 characters of lowercase letters, digits, underscore or hyphen;
        // "Shop.json" and an empty name are both rejected.
        if (!clean.matches("[a-z0-9_-]{1,64}")) {
            throw new IllegalArgumentException("definition");
        }
        return clean + ".json";
    }

    /**
     * Returns stored names unchanged, skipping any that path() would reject, sorted and capped at
     * 384 entries.
     */
    public static List<String> list() {
        return ServerJsonStorage.list(KIND).stream()
                .filter(p -> {
                    try {
                        path(p);
                        return true;
                    } catch (RuntimeException ignored) {
                        return false;
                    }
                })
                .sorted().limit(384L).toList();
    }

    public static NpcEmploymentDefinition load(String path) throws IOException {
        String safe = path(path);
        String raw = ServerJsonStorage.load(KIND, safe);
        // Files larger than 128 * 1024 = 131072 characters are refused before parsing.
        if (raw.length() > 128 * 1024) {
            throw new IllegalArgumentException("bounds");
        }
        NpcEmploymentDefinition value = NpcEmploymentDefinition.parse(raw);
        // The id inside the file must map to the same file name, so a file with id "shop_b" stored
        // as shop_a.json fails to load.
        if (!safe.equals(path(value.id))) {
            throw new IllegalArgumentException("definition");
        }
        return value;
    }

    public static void save(NpcEmploymentDefinition value, long expectedRevision)
            throws IOException {
        value.validate();
        String safe = path(value.id);
        // The revision starts at 0 for a new file: if stored revision 4 is expected as 4, the file
        // saves as 5; if 3 is expected, it throws "conflict".
        long current = ServerJsonStorage.list(KIND).contains(safe)
                ? load(safe).revision : 0;
        if (current != expectedRevision) {
            throw new IllegalArgumentException("conflict");
        }
        // addExact throws ArithmeticException instead of wrapping past Long.MAX_VALUE.
        value.revision = Math.addExact(current, 1);
        for (NpcEmploymentData.Offer offer : value.offers) {
            offer.revision = value.revision;
            // Every offer takes the new revision, and its quote is cleared.
            offer.quote = "";
        }
        String json = value.json();
        if (json.length() > 128 * 1024) {
            throw new IllegalArgumentException("bounds");
        }
        ServerJsonStorage.save(KIND, safe, json);
    }

    public static void delete(String path, long expectedRevision) throws IOException {
        String safe = path(path);
        if (load(safe).revision != expectedRevision) {
            throw new IllegalArgumentException("conflict");
        }
        ServerJsonStorage.delete(KIND, safe);
    }

    private static LorvifenNpcEntity target(ServerPlayer player, int entityId) {
        if (!NpcNetwork.canEdit(player)) {
            throw new IllegalArgumentException("permission");
        }
        // Managed NPCs and entities of other types are refused with a translated message; editing
        // rights are checked before the entity lookup.
        if (!(player.level().getEntity(entityId) instanceof LorvifenNpcEntity npc)
                || NpcEmploymentController.managed(npc)) {
            throw new IllegalArgumentException(Component.translatable(
                    "lorvifen_npc.employment.dnpc_only").getString());
        }
        return npc;
    }

    public static void apply(ServerPlayer player, int entityId, String payload)
            throws IOException {
        LorvifenNpcEntity npc = target(player, entityId);
        // The payload must be a JSON object with a string "path" field.
        JsonObject data = JsonParser.parseString(payload).getAsJsonObject();
        String safe = path(data.get("path").getAsString());
        NpcEmploymentDefinition definition = load(safe);
        NpcEmploymentService.verifyDefinition(player, definition);
        // The function is assigned only after the definition loads and verifies, so any failure
        // leaves the NPC's previous binding in place.
        npc.employmentFunction = safe;
    }

    public static void clear(ServerPlayer player, int entityId) {
        target(player, entityId).employmentFunction = "";
    }
}
