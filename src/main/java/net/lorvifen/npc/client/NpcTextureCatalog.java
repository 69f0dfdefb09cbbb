/*
 * Builds a browsable list of NPC skin texture ids for the client GUI. It combines a locally
 * indexed set of PNG resources with two remote sources shown as virtual folders. A static snapshot
 * of local PNG ids is built once on a background thread by warm(), dropped by invalidate() on
 * resource reload or logout, and published on the client thread only if no invalidation happened
 * meanwhile. Each instance filters that snapshot per folder and search asynchronously, and hands
 * virtual-folder requests to per-instance RemoteCatalog fetchers. Callers poll page() repeatedly,
 * and each page carries a loading flag until its results arrive.
 */
package net.lorvifen.npc.client;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;

import net.lorvifen.npc.LorvifenNpc;
import net.lorvifen.npc.core.NpcSkinSource;
import net.lorvifen.npc.core.NpcTexturePaths;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ReloadableResourceManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.util.Util;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.common.NeoForge;

final class NpcTextureCatalog {
    /**
     * Virtual folder prefixes shown in the GUI; remotePrefix maps each one to its real namespace
     * prefix.
     */
    static final String SERVER = "@drm/";
    static final String DNPC = "@dnpc/";
    private static final String DRM_PREFIX = "lorvifen_rpg_maker:textures/";

    private final RemoteCatalog drm = new RemoteCatalog();
    private final RemoteCatalog legacy = new RemoteCatalog();
    /**
     * Bumped by every invalidate() so that an index job started under an older value discards its
     * result; guarded by the class lock along with snapshot and indexing.
     */
    private static long generation;
    private static List<String> snapshot;
    private static boolean indexing;
    /**
     * source and key record which snapshot and folder+query the filtered list was built from, so
     * page() can tell when to refilter.
     */
    private List<String> source, filtered = List.of();
    private String key = "";
    private long queryGeneration;
    private boolean filtering;

    static void register() {
        ((ReloadableResourceManager) Minecraft.getInstance().getResourceManager()).registerReloadListener(
                new ResourceManagerReloadListener() {
                    @Override
                    public void onResourceManagerReload(ResourceManager resources) {
                        // Invalidation happens at once on the reload callback, while clearing the
                        // asset client and re-indexing are deferred to the client thread.
                        invalidate();
                        Minecraft.getInstance().execute(() -> {
                            NpcAssetClient.clear();
                            warm();
                        });
                    }
                });
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut event) -> {
            invalidate();
            warm();
        });
    }

    /**
     * Resetting indexing lets warm() start a fresh job even if an older one is still running; the
     * older job's result then fails the generation check.
     */
    static synchronized void invalidate() {
        generation++;
        snapshot = null;
        indexing = false;
    }

    static synchronized void warm() {
        // At most one index job per generation; calls made while indexing or after a snapshot
        // exists do nothing.
        if (snapshot != null || indexing) return;
        indexing = true;
        long request = generation;
        Minecraft mc = Minecraft.getInstance();
        ResourceManager resources = mc.getResourceManager();
        Path game = mc.gameDirectory.toPath();
        boolean localServer = mc.hasSingleplayerServer();
        CompletableFuture.supplyAsync(() -> {
            TreeSet<String> values = new TreeSet<>();
            // The TreeSet removes duplicates and sorts the ids, so the snapshot is in alphabetical
            // order, including local-server entries.
            resources.listResources("textures", id -> id.getPath().endsWith(".png")).keySet()
                    .forEach(id -> values.add(id.toString()));
            if (localServer) values.addAll(NpcTextureCompat.local(game));
            return List.copyOf(values);
        }, Util.backgroundExecutor()).whenComplete((values, error) -> mc.execute(() -> {
            synchronized (NpcTextureCatalog.class) {
                if (request != generation) return;
                // A failure stores an empty list rather than null, so page() stops calling warm()
                // until the next invalidate().
                snapshot = error == null ? values : List.of();
                indexing = false;
                if (error != null) LorvifenNpc.LOGGER.warn("NPC skin index failed", error);
                else LorvifenNpc.LOGGER.info("DNPC texture catalog indexed {} PNG paths", values.size());
            }
        }));
    }

    static String initialFolder(String texture) {
        if (NpcSkinSource.type(texture) != NpcSkinSource.Type.TEXTURE) return "";
        String folder = NpcTexturePaths.parent(texture);
        if (folder.startsWith("lorvifen_npc_assets:textures/")) {
            return DNPC + folder.substring("lorvifen_npc_assets:textures/".length());
        }
        if (folder.startsWith(DRM_PREFIX) && hasRemoteDrm()) {
            Identifier id = Identifier.tryParse(texture);
            if (id != null && Minecraft.getInstance().getResourceManager().getResource(id).isEmpty()) {
                return SERVER + folder.substring(DRM_PREFIX.length());
            }
        }
        return folder;
    }

    /**
     * Remote DRM requires a live connection to a server that is not the integrated one, plus a
     * passing Page probe.
     */
    private static boolean hasRemoteDrm() {
        Minecraft mc = Minecraft.getInstance();
        return mc.getConnection() != null && !mc.hasSingleplayerServer()
                && NpcTextureCompat.available("Page");
    }

    static String remotePrefix(String virtual) {
        if (virtual.startsWith(DNPC)) return "lorvifen_npc_assets:textures/" + virtual.substring(DNPC.length());
        if (virtual.startsWith(SERVER)) return DRM_PREFIX + virtual.substring(SERVER.length());
        return null;
    }

    TextureAssetPage page(String search, String folder, int offset, int limit) {
        String query = search.trim().toLowerCase(Locale.ROOT);
        // The page size is clamped to 1..20, so 0 gives 1 and 50 gives 20.
        int size = Math.max(1, Math.min(20, limit));
        if (folder.startsWith(DNPC)) {
            String remote = remotePrefix(folder);
            // The asset client's folder page is tried first; a null result falls back to the
            // incremental legacy catalog.
            TextureAssetPage page = NpcAssetClient.folderPage(remote, query, offset, size);
            if (page != null) return virtualPage(page, DNPC, "lorvifen_npc_assets:textures/");
            return virtualPage(legacy.page(remote, query, offset, size, false), DNPC, "lorvifen_npc_assets:textures/");
        }
        if (folder.startsWith(SERVER)) {
            String remote = remotePrefix(folder);
            return virtualPage(drm.page(remote, query, offset, size, true), SERVER, DRM_PREFIX);
        }
        List<String> current;
        synchronized (NpcTextureCatalog.class) { current = snapshot; }
        // Until a snapshot exists, the caller gets an empty loading page and indexing is started.
        if (current == null) { warm(); return new TextureAssetPage(query, offset, size, 0, List.of(), true); }
        String nextKey = folder + '\n' + query;
        // This is an identity check on purpose: re-indexing replaces the list object, which forces
        // a refilter even when folder and query are unchanged.
        if (current != source || !nextKey.equals(key)) {
            source = current; key = nextKey; filtering = true; filtered = List.of();
            long request = ++queryGeneration;
            // Evaluated before going async because hasRemoteDrm reads live client state.
            boolean includeServer = folder.isEmpty() && query.isEmpty() && hasRemoteDrm();
            CompletableFuture.supplyAsync(() -> {
                ArrayList<String> values = new ArrayList<>(NpcTexturePaths.entries(current, folder, query));
                // At the root with no search, the virtual folders are listed first: DNPC at index
                // 0, then SERVER at index 1 when available.
                if (folder.isEmpty() && query.isEmpty()) {
                    values.add(0, DNPC);
                    if (includeServer) values.add(1, SERVER);
                }
                return List.copyOf(values);
            }, Util.backgroundExecutor()).thenAccept(values -> Minecraft.getInstance().execute(() -> {
                // Results from a superseded query are dropped, because a newer call has already
                // raised queryGeneration.
                if (request != queryGeneration) return;
                filtered = values;
                filtering = false;
            }));
        }
        // An offset past the end gives an empty slice while still reporting the full total.
        int start = Math.min(offset, filtered.size());
        return new TextureAssetPage(query, offset, size, filtered.size(),
                filtered.subList(start, Math.min(filtered.size(), start + size)), filtering);
    }

    /**
     * Only folder ids under the real prefix are turned back into virtual folders; file ids keep
     * their real names.
     */
    private static TextureAssetPage virtualPage(TextureAssetPage page, String virtual, String remote) {
        List<String> entries = page.entries().stream().map(id -> NpcTexturePaths.isFolder(id)
                && id.startsWith(remote) ? virtual + id.substring(remote.length()) : id).toList();
        return new TextureAssetPage(page.search(), page.offset(), page.limit(),
                page.total(), entries, page.loading());
    }

    /**
     * Pulls remote ids in pages of 20, at most one request per call and throttled, until the
     * reported total is reached, then filters once. A new folder or search resets everything.
     */
    private static final class RemoteCatalog {
        private String folder = "", search = "";
        private final List<String> ids = new ArrayList<>();
        private List<String> filtered = List.of();
        private boolean complete;
        private long nextRequest;

        TextureAssetPage page(String folder, String search, int offset, int limit, boolean drm) {
            if (!this.folder.equals(folder) || !this.search.equals(search)) {
                this.folder = folder; this.search = search; ids.clear();
                filtered = List.of(); complete = false;
            }
            if (!complete && System.nanoTime() >= nextRequest) {
                // With no search, the folder itself is sent as the query if it is at most 128
                // characters long; otherwise the search text is sent.
                String query = search.isEmpty() && folder.length() <= 128 ? folder : search;
                int cursor = ids.size();
                TextureAssetPage page = drm
                        ? NpcTextureCompat.page(query, cursor, 20)
                        : NpcAssetClient.page(query, cursor, 20);
                if (!page.loading()) {
                    ids.addAll(page.entries());
                    // An empty page also ends fetching, so a source that reports a larger total
                    // than it delivers cannot keep the loop running forever.
                    complete = ids.size() >= page.total() || page.entries().isEmpty();
                    if (complete) {
                        // Raw ids are released once filtered, and only the filtered result is
                        // kept.
                        filtered = NpcTexturePaths.entries(ids, folder, search); ids.clear();
                    }
                    // Delay of 100 ms for DRM and 500 ms for the asset client. It is set only
                    // after a non-loading reply, so a loading reply is retried on the next call.
                    nextRequest = System.nanoTime() + (drm ? 100_000_000L : 500_000_000L);
                }
            }
            int start = Math.min(offset, filtered.size());
            return new TextureAssetPage(search, offset, limit, filtered.size(),
                    filtered.subList(start, Math.min(filtered.size(), start + limit)), !complete);
        }
    }
}
