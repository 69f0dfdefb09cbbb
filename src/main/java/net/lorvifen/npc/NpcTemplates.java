/*
 * Saves, loads and rebuilds NPC templates kept as JSON files in a templates directory. A Blueprint
 * holds validated settings plus equipment and binding NBT, and optionally full entity NBT, and
 * copies every tag on the way in and out so outside code cannot change its state. capture builds
 * an exact blueprint from a live NPC, and parseBlueprint accepts a bare settings object, a v2
 * document or a v3 document that also carries entity NBT. Loads and saves resolve their path
 * through file(), which checks the name and first runs root(); list calls root() directly, so
 * legacy world-local templates are migrated before any template is touched.
 */
package net.lorvifen.npc;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.EnumMap;
import java.util.List;
import java.util.stream.Stream;

import net.lorvifen.npc.compat.DrmBridge;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.LevelResource;

public final class NpcTemplates {
    /**
     * When nativeData is present the blueprint is exact and that NBT replaces everything else when
     * it is applied; otherwise complete decides whether equipment and bindings are applied at all.
     */
    public record Blueprint(NpcSettings settings, CompoundTag equipment, CompoundTag bindings, boolean complete, CompoundTag nativeData) {
        /**
         * Builds a non-exact blueprint, as used for v2 files and for bare settings.
         */
        public Blueprint(NpcSettings settings, CompoundTag equipment, CompoundTag bindings, boolean complete) {
            this(settings, equipment, bindings, complete, null);
        }

        /**
         * Settings are copied before validate() so a caller's object is never changed, and a bad
         * value fails here before any tag is copied.
         */
        public Blueprint {
            settings = settings.copy();
            settings.validate();
            if (nativeData != null) {
                // Exact data must carry all three Lorvifen NPC keys, or the constructor rejects it
                // with template_entity.
                if (!nativeData.contains("LorvifenNpcSchema") || !nativeData.contains("LorvifenNpcInventory") || !nativeData.contains("LorvifenNpcLoadout")) {
                    throw new IllegalArgumentException("template_entity");
                }
                // Only exact blueprints clear bed assignments, and only on the settings copy, so
                // each spawned copy starts without an assigned bed.
                for (var home : settings.houses) {
                    home.bedAssigned = false;
                }
            }
            equipment = equipment.copy();
            bindings = bindings.copy();
            // sanitize receives the adjusted settings copy, so it sees the cleared bed flags.
            nativeData = nativeData == null ? null : NpcCloneSnapshot.sanitize(nativeData, settings);
        }

        /**
         * These accessors return copies, so nothing handed out can change the stored values.
         */
        @Override
        public NpcSettings settings() {
            return settings.copy();
        }

        @Override
        public CompoundTag equipment() {
            return equipment.copy();
        }

        @Override
        public CompoundTag bindings() {
            return bindings.copy();
        }

        @Override
        public CompoundTag nativeData() {
            return nativeData == null ? null : nativeData.copy();
        }

        public boolean exact() {
            return nativeData != null;
        }

        /**
         * Goes back through the compact constructor, so next is copied and validated and the
         * native data is sanitized again against it.
         */
        public Blueprint withSettings(NpcSettings next) {
            return new Blueprint(next, equipment, bindings, complete, nativeData);
        }

        /**
         * Only exact blueprints can spawn an entity; any other blueprint throws
         * template_exact_required.
         */
        public LorvifenNpcEntity create(ServerLevel level) {
            if (!exact()) {
                throw new IllegalArgumentException("template_exact_required");
            }
            var npc = NpcCloneSnapshot.create(level, nativeData);
            NpcNames.created(npc);
            return npc;
        }

        /**
         * Exact data overrides all else; a blueprint that is not complete, such as one read from
         * bare settings, leaves the entity's items untouched.
         */
        public void applyExtras(LorvifenNpcEntity npc) {
            if (exact()) {
                NpcCloneSnapshot.apply(npc, nativeData);
                return;
            }
            if (!complete) return;
            var items = new EnumMap<EquipmentSlot, ItemStack>(EquipmentSlot.class);
            // Every slot is decoded; slots missing from the tag are read from an empty compound.
            for (var slot : EquipmentSlot.values()) {
                items.put(slot, NpcNbt.decode(npc.registryAccess(), equipment.getCompoundOrEmpty(slot.getName())));
            }
            NonNullList<ItemStack> storage = NonNullList.withSize(NpcSettings.MAX_INVENTORY_SLOTS, ItemStack.EMPTY);
            NpcNbt.loadItems(equipment.getCompoundOrEmpty("Inventory"), storage, npc.registryAccess());
            // Hand items are set before the loadout step below, because the fallback branch copies
            // the main hand and offhand into loadout slots 0 and 1.
            items.forEach(npc::setItemSlot);
            DrmBridge.replaceBindings(npc, bindings);
            for (int i = 0; i < storage.size(); i++) {
                npc.inventory().setItem(i, storage.get(i));
            }
            if (NpcCuriosAccess.available()) {
                NpcCurios.restore(npc, equipment);
            }
            if (NpcNbt.has(equipment, "Loadout", net.minecraft.nbt.Tag.TAG_COMPOUND)) {
                npc.readLoadout(equipment.getCompoundOrEmpty("Loadout"));
            } else {
                npc.initializeLoadout();
                npc.loadout().setItem(0, npc.getMainHandItem());
                npc.loadout().setItem(1, npc.getOffhandItem());
                npc.loadoutChanged();
            }
            // The residence is cleared last, after all items and bindings are in place.
            npc.clearResidence();
        }

        /**
         * NBT is stored as SNBT strings that parseBlueprint reads back with TagParser, while
         * settings are embedded as a parsed JSON object rather than a string.
         */
        public String json() {
            var json = new JsonObject();
            json.addProperty("schema", exact() ? "lorvifen_npc.template.v3" : "lorvifen_npc.template.v2");
            if (exact()) json.addProperty("entity", nativeData.toString());
            json.add("settings", JsonParser.parseString(settings.toJson()));
            json.addProperty("equipment", equipment.toString());
            json.addProperty("drmBindings", bindings.toString());
            return NpcSettings.GSON.toJson(json);
        }
    }

    /**
     * Captures the loadout, each non-empty equipment slot, the inventory and curios when present,
     * and returns an exact blueprint that holds the entity snapshot.
     */
    public static Blueprint capture(LorvifenNpcEntity npc, NpcSettings settings) {
        settings.validate();
        var equipment = new CompoundTag();
        equipment.put("Loadout", npc.saveLoadout());
        for (var slot : EquipmentSlot.values()) {
            if (!npc.getItemBySlot(slot).isEmpty()) {
                equipment.put(slot.getName(), NpcNbt.encode(npc.getItemBySlot(slot), npc.registryAccess()));
            }
        }
        var storage = new CompoundTag();
        NpcNbt.saveItems(storage, npc.inventory().getItems(), npc.registryAccess());
        equipment.put("Inventory", storage);
        if (NpcCuriosAccess.available()) {
            NpcCurios.capture(npc, equipment);
        }
        return new Blueprint(settings.copy(), equipment, DrmBridge.templateBindings(npc), true, NpcCloneSnapshot.capture(npc, settings));
    }

    /**
     * Returns the template directory and, once for each world path, copies legacy templates from
     * the world folder into it.
     */
    private static Path root(MinecraftServer server) throws IOException {
        var path = NpcFiles.directory("templates");
        var legacy = server.getWorldPath(LevelResource.ROOT).resolve("lorvifen_npc/templates").toAbsolutePath().normalize();
        // The marker name holds the hex hash of the legacy path, so each world directory is
        // migrated only once.
        var marker = "migrations/templates-" + Integer.toHexString(legacy.toString().hashCode()) + ".json";
        if (Files.isDirectory(legacy, LinkOption.NOFOLLOW_LINKS) && !Files.exists(NpcFiles.resolve(marker))) {
            try (Stream<Path> files = Files.list(legacy)) {
                for (var source : files.filter(p -> Files.isRegularFile(p, LinkOption.NOFOLLOW_LINKS)).toList()) {
                    var name = source.getFileName().toString();
                    // Legacy files must pass the same name pattern and 256 KiB cap used when
                    // loading.
                    if (name.matches("[a-zA-Z0-9_-]{1,64}\\.json") && Files.size(source) <= 262144) {
                        var dest = NpcFiles.resolve("templates/" + name);
                        // An existing destination is kept; when the legacy file differs (mismatch
                        // is not -1), the legacy text is saved as a backup under
                        // migrations/<hash>/<name>.
                        if (!Files.exists(dest)) {
                            Files.copy(source, dest);
                        } else if (Files.mismatch(source, dest) != -1L) {
                            var backup = "migrations/" + Integer.toHexString(legacy.toString().hashCode()) + "/" + name;
                            NpcFiles.write(backup, Files.readString(source));
                        }
                    }
                }
            }
            // The marker is written only after the loop, so an exception part way through leaves
            // no marker and the migration runs again on the next call.
            NpcFiles.write(marker, "{\"migrated\":true}");
        }
        return path;
    }

    private static Path file(MinecraftServer server, String name) throws IOException {
        // Names are 1 to 64 letters, digits, underscores or hyphens, so they cannot hold path
        // separators.
        if (name == null || !name.matches("[a-zA-Z0-9_-]{1,64}")) {
            throw new IllegalArgumentException("template_name");
        }
        // Called for its migration side effect; the returned path is not used.
        root(server);
        var path = NpcFiles.resolve("templates/" + name + ".json");
        if (Files.isSymbolicLink(path)) {
            throw new IllegalArgumentException("template_link");
        }
        return path;
    }

    /**
     * Returns at most 384 names, sorted, each without its 5-character ".json" suffix, for example
     * "guard.json" becomes "guard".
     */
    public static List<String> list(MinecraftServer server) throws IOException {
        try (Stream<Path> stream = Files.list(root(server))) {
            return stream.filter(p -> Files.isRegularFile(p, LinkOption.NOFOLLOW_LINKS))
                    .map(p -> p.getFileName().toString())
                    .filter(n -> n.matches("[a-zA-Z0-9_-]{1,64}\\.json"))
                    .map(n -> n.substring(0, n.length() - 5))
                    .sorted()
                    .limit(384)
                    .toList();
        }
    }

    public static NpcSettings load(MinecraftServer server, String name) throws IOException {
        return loadBlueprint(server, name).settings();
    }

    public static Blueprint loadBlueprint(MinecraftServer server, String name) throws IOException {
        var path = file(server, name);
        // The on-disk size is checked before reading, so an oversized file is never loaded into
        // memory.
        if (Files.size(path) > 262_144) {
            throw new IllegalArgumentException("template_size");
        }
        return parseBlueprint(Files.readString(path, StandardCharsets.UTF_8));
    }

    public static Blueprint parseBlueprint(String value) throws IOException {
        // This cap counts characters, whereas save counts UTF-8 bytes.
        if (value == null || value.length() > 262_144) {
            throw new IllegalArgumentException("template_size");
        }
        var json = JsonParser.parseString(value).getAsJsonObject();
        // A document without a schema is treated as bare settings and gives a non-exact blueprint
        // with complete set to false.
        if (!json.has("schema")) {
            return new Blueprint(NpcSettings.fromJson(json.toString()), new CompoundTag(), new CompoundTag(), false);
        }
        var schema = json.get("schema").getAsString();
        if (!schema.equals("lorvifen_npc.template.v2") && !schema.equals("lorvifen_npc.template.v3")) {
            throw new IllegalArgumentException("template_schema");
        }
        try {
            return new Blueprint(
                    NpcSettings.fromJson(json.get("settings").toString()),
                    TagParser.parseCompoundFully(json.get("equipment").getAsString()),
                    TagParser.parseCompoundFully(json.get("drmBindings").getAsString()),
                    true,
                    schema.equals("lorvifen_npc.template.v3")
                            ? TagParser.parseCompoundFully(json.get("entity").getAsString())
                            : null);
        } catch (CommandSyntaxException exception) {
            // SNBT parse errors are rethrown as IOException so callers handle every file problem
            // the same way.
            throw new IOException("template_nbt", exception);
        }
    }

    public static void save(MinecraftServer server, String name, Blueprint blueprint) throws IOException {
        blueprint.settings.validate();
        var json = blueprint.json();
        // The size is counted in UTF-8 bytes, matching the on-disk check in loadBlueprint.
        if (json.getBytes(StandardCharsets.UTF_8).length > 262_144) {
            throw new IllegalArgumentException("template_size");
        }
        // CREATE_NEW makes the write fail if a template of that name already exists.
        Files.writeString(file(server, name), json, StandardCharsets.UTF_8, StandardOpenOption.CREATE_NEW);
    }

    /**
     * Writes bare settings JSON with no schema, which parseBlueprint later reads as a non-exact
     * blueprint.
     */
    public static void save(MinecraftServer server, String name, NpcSettings settings) throws IOException {
        settings.validate();
        var path = file(server, name);
        // The explicit check reports template_exists before CREATE_NEW would fail with a
        // file-system exception.
        if (Files.exists(path)) {
            throw new IllegalArgumentException("template_exists");
        }
        Files.writeString(path, settings.toJson(), StandardCharsets.UTF_8, StandardOpenOption.CREATE_NEW);
    }
}
