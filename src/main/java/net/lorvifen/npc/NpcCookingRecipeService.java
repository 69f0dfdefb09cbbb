/*
 * Serves an NPC's cooking-recipe screens and checks whether a cooking job can restart. handle
 * parses the request JSON and answers one of three actions with a catalogue page, a recipe detail
 * or a page of ingredient variants. Each answer is serialised to JSON, passed through NpcWire.pack
 * and sent with NpcNetwork. describe builds the detail used by both handle and view. recover
 * checks a job's saved station, recipe and existing claims, returns a status word, and removes old
 * claims only when every check passes.
 */
package net.lorvifen.npc;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.lorvifen.npc.core.NpcCookingRecipeView;
import net.lorvifen.npc.core.NpcCookingSettings;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;

public final class NpcCookingRecipeService {
    static NpcCookingRecipeView.Detail describe(ServerLevel level, NpcCookingRecipes.Recipe recipe) {
        NpcCookingRecipeView.Detail d = new NpcCookingRecipeView.Detail();
        d.id = recipe.id();
        d.kind = recipe.kind();
        d.definition = recipe.definition();
        d.result = NpcStackData.encode(recipe.result(), level.registryAccess());
        d.container = NpcStackData.encode(recipe.container(), level.registryAccess());
        d.count = recipe.result().getCount();
        // containers equals the result count when the recipe has a container item, otherwise 0; a
        // result of 2 with a container gives 2.
        d.containers = recipe.container().isEmpty() ? 0 : d.count;
        d.ticks = recipe.time();
        LinkedHashMap<String, NpcCookingRecipeView.Ingredient> groups = new LinkedHashMap<>();
        for (int i = 0; i < recipe.ingredients().size(); i++) {
            Ingredient ingredient = recipe.ingredients().get(i);
            // Ingredients with the same encoded data merge into one group that keeps the first
            // index and counts each occurrence; identical ingredients at indexes 1, 3 and 5 give
            // one group with index 1 and count 3.
            String key = NpcCookingRecipes.ingredientData(level, ingredient);
            NpcCookingRecipeView.Ingredient group = groups.get(key);
            if (group == null) {
                group = new NpcCookingRecipeView.Ingredient();
                group.index = i;
                List<ItemStack> options = NpcCookingRecipes.alternatives(ingredient);
                group.total = options.size();
                // At most four examples are kept, each encoded at count 1; encodings longer than
                // 2,048 characters are left out, while total still counts every alternative.
                for (ItemStack item : options.stream().limit(4).toList()) {
                    String data = NpcStackData.encode(item.copyWithCount(1), level.registryAccess());
                    if (data.length() <= 2_048) group.examples.add(data);
                }
                groups.put(key, group);
            }
            group.count++;
        }
        d.ingredients.addAll(groups.values());
        return d;
    }

    private static void send(ServerPlayer player, LorvifenNpcEntity npc, String action, Object value, String info) {
        String json = NpcSettings.GSON.toJson(value);
        // The cook_recipe branch treats an IllegalArgumentException raised by send as an oversized
        // recipe.
        NpcWire.pack(json, 30_000);
        NpcNetwork.send(player, npc, action, json, info);
    }

    public static void handle(ServerPlayer player, LorvifenNpcEntity npc, NpcNetwork.Request packet) {
        ServerLevel level = (ServerLevel) npc.level();
        // Data that is malformed or is not a JSON object throws here; handle does not catch it.
        JsonObject request = JsonParser.parseString(packet.data()).getAsJsonObject();
        switch (packet.action()) {
        case "cook_catalog" -> {
            // The offset is clamped to the range 0 to 4,096.
            int offset = Math.max(0, Math.min(4_096, request.get("offset").getAsInt()));
            // Both recipe lists are merged and sorted by id so pages stay stable; a page holds up
            // to 48 rows, so offset 96 with 120 recipes gives rows 96 to 119.
            ArrayList<NpcCookingRecipes.Recipe> all = new ArrayList<>(NpcCookingRecipes.list(level, true));
            all.addAll(NpcCookingRecipes.list(level, false));
            all.sort(Comparator.comparing(NpcCookingRecipes.Recipe::id));
            NpcCookingRecipeView.Page page = new NpcCookingRecipeView.Page();
            page.offset = offset;
            page.total = all.size();
            // Without the integration class, the page reports total 0 with an error and no rows.
            if (!installed()) { page.total = 0; page.error = "integration"; }
            else for (int i = offset; i < Math.min(offset + 48, all.size()); i++) {
                NpcCookingRecipes.Recipe r = all.get(i);
                NpcCookingRecipeView.Summary s = new NpcCookingRecipeView.Summary();
                s.id = r.id();
                s.kind = r.kind();
                s.item = BuiltInRegistries.ITEM.getKey(r.result().getItem()).toString();
                s.count = r.result().getCount();
                page.rows.add(s);
            }
            send(player, npc, "cook_page", page, "");
        }
        case "cook_recipe" -> {
            String id = request.get("id").getAsString();
            NpcCookingRecipes.Recipe r = NpcCookingRecipes.find(level, id);
            NpcCookingRecipeView.Detail d = new NpcCookingRecipeView.Detail();
            d.id = id;
            if (r == null || !installed()) d.error = "recipe_missing";
            else d = describe(level, r);
            // An oversized detail is replaced by one that carries only the id and a "recipe_size"
            // error.
            try { send(player, npc, "cook_details", d, id); }
            catch (IllegalArgumentException tooLarge) {
                d = new NpcCookingRecipeView.Detail();
                d.id = id;
                d.error = "recipe_size";
                send(player, npc, "cook_details", d, id);
            }
        }
        case "cook_variants" -> {
            String id = request.get("id").getAsString();
            int index = request.get("index").getAsInt();
            // Only the offset's lower bound is clamped; an offset past the end simply yields no
            // items.
            int offset = Math.max(0, request.get("offset").getAsInt());
            NpcCookingRecipes.Recipe r = NpcCookingRecipes.find(level, id);
            NpcCookingRecipeView.Variants d = new NpcCookingRecipeView.Variants();
            d.id = id;
            d.index = index;
            d.offset = offset;
            if (r == null || index < 0 || index >= r.ingredients().size()) d.error = "recipe_missing";
            else {
                List<ItemStack> options = NpcCookingRecipes.alternatives(r.ingredients().get(index));
                d.total = options.size();
                int size = 0;
                // Sends up to 16 variants starting at the offset. A single encoding over 16,384
                // characters sets "recipe_size" and stops. Otherwise the loop stops before the
                // running size passes 18,000: with items of 7,000 characters, two fit (14,000) and
                // a third would reach 21,000.
                for (int i = offset; i < Math.min(offset + 16, options.size()); i++) {
                    String data = NpcStackData.encode(options.get(i).copyWithCount(1), level.registryAccess());
                    if (data.length() > 16_384) { d.error = "recipe_size"; break; }
                    if (size + data.length() > 18_000) break;
                    d.items.add(data);
                    size += data.length();
                }
            }
            send(player, npc, "cook_variants", d, id);
        }
        // Unknown actions get no reply.
        default -> {}
        }
    }

    private static boolean installed() {
        // The false flag checks for the class without initialising it.
        try { Class.forName("vectorwing.farmersdelight.common.block.entity.CookingPotBlockEntity", false,
                NpcCookingRecipeService.class.getClassLoader()); return true; }
        catch (ClassNotFoundException | LinkageError absent) { return false; }
    }

    public static NpcCookingRecipeView.Detail view(ServerLevel level, String id) {
        NpcCookingRecipes.Recipe r = NpcCookingRecipes.find(level, id);
        if (r == null || !installed()) {
            NpcCookingRecipeView.Detail d = new NpcCookingRecipeView.Detail();
            d.id = id;
            d.error = "recipe_missing";
            return d;
        }
        return describe(level, r);
    }

    static String recover(LorvifenNpcEntity npc, String job) {
        ArrayList<NpcDayCycle.Entry> entries = new ArrayList<>();
        // Flattens top-level entries and their direct actions into one list, so a job can be found
        // at either level.
        for (NpcDayCycle.Entry e : npc.settings().dayCycle.entries) {
            entries.add(e);
            entries.addAll(e.actions);
        }
        NpcDayCycle.Entry e = entries.stream().filter(a -> a.workSite.id.equals(job)
                && a.activity == NpcDayCycle.Activity.WORK && a.work == NpcDayCycle.Work.COOK).findFirst().orElse(null);
        if (e == null) return "save_first";
        ServerLevel level = (ServerLevel) npc.level();
        NpcCookingSettings.Point p = e.cooking.station;
        // The station must be set, lie in this level's dimension, and sit in a loaded chunk.
        if (!p.set || !p.dimension.equals(level.dimension().identifier().toString())
                || !level.hasChunkAt(new BlockPos(p.x, p.y, p.z))) return "setup";
        NpcCookingRecipes.Recipe r = NpcCookingRecipes.find(level, e.cooking.recipe);
        // An empty saved recipe id reports "recipe_required"; an id that no longer resolves
        // reports "recipe_missing".
        if (r == null) return e.cooking.recipe.isEmpty() ? "recipe_required" : "recipe_missing";
        if (!r.definition().equals(e.cooking.definition)) return "recipe_changed";
        NpcCookingStation station = NpcCookingStation.find(level, new BlockPos(p.x, p.y, p.z));
        if (station == null) return "station_changed";
        if (!NpcCookingRecipeView.compatible(r.kind(), station.kind)) return "recipe_station";
        try {
            if (!station.empty()) return "clear_station";
            NpcCookingClaims store = NpcCookingClaims.get(level);
            // The first pass only checks: a busy claim that is not faulted gives "batch_active",
            // an unloaded claim position gives "setup", and an attached claim whose station still
            // holds items gives "clear_station".
            for (Map.Entry<BlockPos, NpcCookingClaims.Claim> pair : store.owned(npc.getUUID().toString(), job)) {
                if (NpcCookingClaims.busy(pair.getValue()) && !"FAULT".equals(pair.getValue().phase)) {
                    return "batch_active";
                }
                if (!level.hasChunkAt(pair.getKey())) return "setup";
                NpcCookingStation old = NpcCookingStation.find(level, pair.getKey());
                if (!pair.getValue().detached && old != null && !old.empty()) return "clear_station";
            }
            // Claims are removed only after every check has passed, so any refusal above leaves
            // all of them in place.
            for (Map.Entry<BlockPos, NpcCookingClaims.Claim> pair : store.owned(npc.getUUID().toString(), job)) {
                store.remove(pair.getKey());
            }
            return "ready";
        } catch (ReflectiveOperationException | RuntimeException invalid) { return "integration"; }
    }

    private NpcCookingRecipeService() {}
}
