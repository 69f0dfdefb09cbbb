/*
 * Caches the cooking recipe catalog for one editor screen: summary rows fetched page by page,
 * per-recipe details and one list of ingredient variants, all requested through the editor's
 * cookingRequest. Binding a different screen wipes every cache. tick() drives paging, keeping one
 * page request outstanding, resending it after 5 s and spacing sends by at least 250 ms. accept()
 * checks each response, stores what passes, advances the offset and notifies whichever recipe
 * screen is showing. detail() returns null until its response arrives, resending at most every 5 s
 * per id.
 */
package net.lorvifen.npc.client;

import com.google.gson.JsonObject;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.lorvifen.npc.NpcNetwork;
import net.lorvifen.npc.NpcSettings;
import net.lorvifen.npc.NpcStackData;
import net.lorvifen.npc.core.NpcCookingRecipeView;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

final class NpcCookingRecipeClient {
    /**
     * Weak reference: the cache does not keep the editor reachable, and once it is gone tick()
     * does nothing and responses are acknowledged but dropped.
     */
    private static WeakReference<NpcEditorScreen> owner =
            new WeakReference<>(null);
    /**
     * Keyed by recipe id in arrival order; a repeated id replaces its row in place.
     */
    private static final Map<String, NpcCookingRecipeView.Summary> rows =
            new LinkedHashMap<>();
    /**
     * Insertion order doubles as eviction order, oldest first, with the cap applied in accept().
     */
    private static final Map<String, NpcCookingRecipeView.Detail> details =
            new LinkedHashMap<>();
    /**
     * Per id, the time before which detail() will not send another request.
     */
    private static final Map<String, Long> requested = new HashMap<>();
    /**
     * wanted: the catalog should be fetched; loading: a page request is outstanding; complete:
     * paging has stopped.
     */
    private static boolean wanted, loading, complete;
    /**
     * offset is both the next row index to request and the offset an incoming page must carry to
     * be accepted.
     */
    private static int offset, total;
    /**
     * deadline is when an outstanding page request counts as lost; next is the earliest time
     * another may be sent.
     */
    private static long deadline, next;
    private static String error = "";
    private static NpcCookingRecipeView.Variants variants;

    static void clear() {
        owner.clear();
        rows.clear();
        details.clear();
        requested.clear();
        variants = null;
        complete = loading = wanted = false;
        offset = total = 0;
        next = deadline = 0L;
        error = "";
    }

    private static void bind(NpcEditorScreen screen) {
        if (owner.get() != screen) {
            clear();
            owner = new WeakReference<>(screen);
        }
    }

    /**
     * Does not reset the cache for the same screen; close() only stops further page requests.
     */
    static void open(NpcEditorScreen screen) {
        bind(screen);
        wanted = true;
        tick();
    }

    static void close() {
        wanted = false;
    }

    /**
     * Unlike clear(), keeps the bound owner and the current variants; next = 0 lets tick() send
     * the first page at once.
     */
    static void refresh(NpcEditorScreen screen) {
        bind(screen);
        rows.clear();
        details.clear();
        requested.clear();
        total = offset = 0;
        loading = complete = false;
        error = "";
        wanted = true;
        next = 0;
        tick();
    }

    static List<NpcCookingRecipeView.Summary> rows() {
        return List.copyOf(rows.values());
    }

    static String error() {
        return error;
    }

    /**
     * Reports !complete, so it is also true before any request has been sent.
     */
    static boolean loading() {
        return !complete;
    }

    static int total() {
        return total;
    }

    static void tick() {
        var screen = owner.get();
        if (screen == null)
            return;
        long now = System.currentTimeMillis();
        // Requests the next catalog page, retrying when a pending request has timed out.
        if (!wanted || complete || now < next || loading && now <= deadline)
            return;
        // Example: a request sent at t=1000 sets next=1250 and deadline=6000; with no reply, the
        // same offset is sent again at t=6001.
        var q = new JsonObject();
        q.addProperty("offset", offset);
        screen.cookingRequest("cook_catalog", q.toString());
        loading = true;
        deadline = now + 5_000L;
        next = now + 250L;
    }

    /**
     * Returns a cached detail at once; otherwise it requests the id unless a request is still
     * inside its 5 s window, and returns null so the caller polls again.
     */
    static NpcCookingRecipeView.Detail detail(
            NpcEditorScreen screen,
            String id) {
        bind(screen);
        if (id.isEmpty())
            return null;
        var ready = details.get(id);
        if (ready != null)
            return ready;
        long now = System.currentTimeMillis();
        if (now >= requested.getOrDefault(id, 0L)) {
            requested.put(id, now + 5_000L);
            var q = new JsonObject();
            q.addProperty("id", id);
            screen.cookingRequest("cook_recipe", q.toString());
        }
        return null;
    }

    /**
     * The previous variants are dropped first, so variants() returns null until the reply arrives;
     * the offset parameter hides the static field.
     */
    static void variants(
            NpcEditorScreen screen,
            String id,
            int index,
            int offset) {
        bind(screen);
        variants = null;
        var q = new JsonObject();
        q.addProperty("id", id);
        q.addProperty("index", index);
        q.addProperty("offset", offset);
        screen.cookingRequest("cook_variants", q.toString());
    }

    static NpcCookingRecipeView.Variants variants() {
        return variants;
    }

    /**
     * No level, no data or an undecodable string all give ItemStack.EMPTY.
     */
    static ItemStack stack(String data) {
        try {
            var minecraft = Minecraft.getInstance();
            return minecraft.level == null
                            || data == null
                            || data.isEmpty()
                    ? ItemStack.EMPTY
                    : NpcStackData.decode(
                            data,
                            minecraft.level.registryAccess());
        } catch (RuntimeException invalid) {
            return ItemStack.EMPTY;
        }
    }

    static Component name(String data) {
        var s = stack(data);
        return s.isEmpty()
                ? Component.translatable(
                        "lorvifen_npc.cook.unknown_item")
                : s.getHoverName();
    }

    /**
     * Returns false for other actions so another handler can take them; these three are claimed
     * even when dropped for a missing or non-matching screen.
     */
    static boolean accept(NpcNetwork.Response response) {
        if (!Set.of(
                        "cook_page",
                        "cook_details",
                        "cook_variants")
                .contains(response.action()))
            return false;
        var screen = owner.get();
        if (screen == null || !screen.matches(response))
            return true;
        try {
            switch (response.action()) {
                case "cook_page" -> {
                    var page = NpcSettings.GSON.fromJson(
                            response.data(),
                            NpcCookingRecipeView.Page.class);
                    // A page out of range or for another offset is ignored; loading stays set, so
                    // tick() resends the current offset after the deadline.
                    if (page.rows == null
                            || page.rows.size() > 48
                            || page.total < 0
                            || page.total > 4096
                            || page.offset != offset)
                        break;
                    // Rows failing these checks are dropped but still count toward the offset,
                    // which advances by the full page size.
                    for (NpcCookingRecipeView.Summary value : page.rows)
                        if (NpcCookingRecipeView.id(value.id)
                                && NpcCookingRecipeView.id(value.item)
                                && Set.of("pot", "fire")
                                        .contains(value.kind)
                                && value.count > 0
                                && value.count <= 64)
                            rows.put(value.id, value);
                    // Example: offset 0, 48 rows and total 100 give offset 48; the third page
                    // reaches 100 and sets complete. A non-empty error also stops paging.
                    offset = page.offset + page.rows.size();
                    total = page.total;
                    complete =
                            offset >= total
                                    || !page.error.isEmpty();
                    loading = false;
                    error = page.error;
                }
                case "cook_details" -> {
                    var next = NpcSettings.GSON.fromJson(
                            response.data(),
                            NpcCookingRecipeView.Detail.class);
                    // An invalid detail throws into the catch below, which stops paging with the
                    // "integration" error.
                    if (!NpcCookingRecipeView.id(next.id)
                            || next.ingredients == null
                            || next.ingredients.size() > 6
                            || next.result.length() > 16_384
                            || next.container.length() > 16_384)
                        throw new IllegalArgumentException();
                    for (var group : next.ingredients)
                        if (group.index < 0 || group.index >= 6
                                || group.count < 1
                                || group.count > 6
                                || group.examples == null
                                || group.examples.size() > 4
                                || group.examples.stream()
                                        .anyMatch(
                                                value ->
                                                        value
                                                                        .length()
                                                                > 2_048))
                            throw new IllegalArgumentException();
                    // When 64 details are held, the oldest inserted one is evicted before storing.
                    if (details.size() >= 64)
                        details.remove(details.keySet().iterator().next());
                    details.put(next.id, next);
                    // Clearing the timer lets detail() request this id again at once if it is
                    // later evicted.
                    requested.remove(next.id);
                }
                case "cook_variants" -> {
                    var value = NpcSettings.GSON.fromJson(
                            response.data(),
                            NpcCookingRecipeView.Variants.class);
                    if (value.items == null
                            || value.items.size() > 16
                            || value.items.stream()
                                    .anyMatch(
                                            item ->
                                                    item
                                                                    .length()
                                                            > 16_384))
                        throw new IllegalArgumentException();
                    variants = value;
                }
                default -> {
                }
            }
            var minecraft = Minecraft.getInstance();
            // Only the recipe picker, if it is showing, is told; otherwise the editor is told only
            // when it is the current screen.
            if (minecraft.gui.screen()
                    instanceof NpcCookingRecipeScreen picker)
                picker.changed();
            else if (minecraft.gui.screen() == screen)
                screen.cookingRecipesChanged();
        } catch (RuntimeException invalid) {
            // Any failure while handling a response ends paging for this binding until refresh()
            // or a new screen resets it.
            error = "integration";
            loading = false;
            complete = true;
        }
        return true;
    }

    private NpcCookingRecipeClient() {
    }
}
