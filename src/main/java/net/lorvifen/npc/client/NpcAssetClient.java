/*
 * Fetches server-hosted NPC textures and catalog pages on demand and keeps decoded images as
 * registered dynamic textures. resolve queues a request and returns the fallback until accept has
 * received a matching a_begin, in-order a_chunk pieces and an a_end, checked the base64 length and
 * digest, decoded the image on a worker and registered it on the client thread. Catalog browsing
 * follows the same pattern: page and folderPage resend a request only when its key changes or ten
 * seconds pass, and return the last received page only when its parameters match. clear resets all
 * shared state and bumps epoch so late decodes are dropped.
 */
package net.lorvifen.npc.client;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.lorvifen.npc.LorvifenNpc;
import net.lorvifen.npc.NpcNetwork;
import net.lorvifen.npc.NpcTextureAssets;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

public final class NpcAssetClient {
	private record Texture(Identifier id, long bytes) {
	}

	private record Incoming(int expected, String digest, StringBuilder data) {
	}

	/**
	 * Access-ordered, so the first key is the least recently resolved texture and is the one
	 * evicted first.
	 */
	private static final Map<String, Texture> READY = new java.util.LinkedHashMap<>(16, .75f, true);
	/**
	 * Maps each in-flight id to the time its request lapses; at most four are in flight, and a
	 * lapsed id can be requested again.
	 */
	private static final Map<String, Long> REQUESTED = new HashMap<>();
	private static final Map<String, Incoming> INCOMING = new HashMap<>();
	/**
	 * Maps an id to the time before which it is not requested again; insertion order lets failed
	 * drop the oldest entries past 256.
	 */
	private static final Map<String, Long> FAILED = new java.util.LinkedHashMap<>();
	private static TextureAssetPage page = TextureAssetPage.empty("", 0, 20);
	private static String pageKey = "";
	private static long pageDeadline;
	/**
	 * Compared by async decode callbacks so that images finishing after clear are closed instead
	 * of registered.
	 */
	private static long epoch;
	private static String receivedFolder = "";
	private static Boolean supportsFolders;

	private static void send(String action, String data) {
		NpcNetwork.sendToServer(new NpcNetwork.Request(action, -1, NpcNetwork.NONE, 0, data));
	}

	public static void clear() {
		epoch++;
		var textures = Minecraft.getInstance().getTextureManager();
		READY.values().forEach(t -> textures.release(t.id));
		READY.clear();
		REQUESTED.clear();
		INCOMING.clear();
		FAILED.clear();
		page = TextureAssetPage.empty("", 0, 20);
		pageKey = "";
		pageDeadline = 0;
		receivedFolder = "";
		supportsFolders = null;
	}

	public static Identifier resolve(String id, Identifier fallback) {
		if (!id.startsWith("lorvifen_npc_assets:textures/"))
			return fallback;
		var ready = READY.get(id);
		if (ready != null)
			return ready.id;
		long now = System.currentTimeMillis();
		// Drops lapsed requests together with their partial transfer, so a stalled download frees
		// its slot after 20 seconds.
		REQUESTED.entrySet().removeIf(e -> {
			if (e.getValue() > now)
				return false;
			INCOMING.remove(e.getKey());
			return true;
		});
		// Requests only while connected, not already pending, with fewer than four pending, and
		// once any failure back-off has passed.
		if (Minecraft.getInstance().getConnection() != null && !REQUESTED.containsKey(id) && REQUESTED.size() < 4
				&& FAILED.getOrDefault(id, 0L) < now) {
			REQUESTED.put(id, now + 20000);
			send("asset_texture", id);
		}
		return fallback;
	}

	public static TextureAssetPage page(String query, int offset, int limit) {
		return requestPage("", query, offset, limit);
	}

	static TextureAssetPage folderPage(String folder, String query, int offset, int limit) {
		if (Boolean.FALSE.equals(supportsFolders))
			return null;
		var result = requestPage(folder, query, offset, limit);
		return Boolean.FALSE.equals(supportsFolders) ? null : result;
	}

	private static TextureAssetPage requestPage(String folder, String query, int offset, int limit) {
		// Example: folder "", query "oak", offset 20 and limit 20 give the key "|oak|20|20".
		String key = folder + "|" + query + "|" + offset + "|" + limit;
		long now = System.currentTimeMillis();
		// A new key or an expired deadline resends; otherwise repeated calls, such as one per
		// frame, reuse the pending request.
		if (!key.equals(pageKey) || now > pageDeadline) {
			pageKey = key;
			pageDeadline = now + 10000;
			var request = new JsonObject();
			request.addProperty("query", query);
			request.addProperty("offset", offset);
			request.addProperty("limit", limit);
			if (!folder.isEmpty())
				request.addProperty("folder", folder);
			send("asset_page", request.toString());
		}
		// Until the matching response arrives, callers get an empty placeholder page for the same
		// parameters.
		if (page.search().equals(query) && page.offset() == offset && page.limit() == limit
				&& receivedFolder.equals(folder))
			return page;
		return new TextureAssetPage(query, offset, limit, 0, java.util.List.of(), true);
	}

	private static void acceptPage(String json) {
		var response = JsonParser.parseString(json).getAsJsonObject();
		String folder = response.has("folder") ? response.get("folder").getAsString() : "";
		String query = response.get("query").getAsString();
		int offset = response.get("offset").getAsInt();
		int limit = response.get("limit").getAsInt();
		var entries = new ArrayList<String>();
		for (var entry : response.getAsJsonArray("entries")) {
			String id = entry.getAsString();
			// Rejects the whole response if any entry lies outside the root prefix or requested
			// folder, exceeds 256 characters, is past the twentieth, or is neither a .png nor,
			// inside a folder, a subfolder ending in "/".
			if (!id.startsWith(folder.isEmpty() ? "lorvifen_npc_assets:textures/" : folder) || id.length() > 256
					|| entries.size() >= 20
					|| !id.endsWith(".png") && (folder.isEmpty() || !id.endsWith("/")))
				throw new IllegalArgumentException();
			entries.add(id);
		}
		// Any folder response sets support to true; a root response only decides it while it is
		// still unknown.
		if (!folder.isEmpty())
			supportsFolders = true;
		else if (supportsFolders == null)
			supportsFolders = false;
		receivedFolder = folder;
		page = new TextureAssetPage(query, offset, limit, response.get("total").getAsInt(), java.util.List.copyOf(entries),
				false);
	}

	private static void failed(String id) {
		REQUESTED.remove(id);
		INCOMING.remove(id);
		FAILED.put(id, System.currentTimeMillis() + 15000);
		while (FAILED.size() > 256)
			FAILED.remove(FAILED.keySet().iterator().next());
	}

	public static boolean accept(NpcNetwork.Response packet) {
		// Returns false so other handlers can take non-asset packets; every "a_" packet counts as
		// handled, even when rejected.
		if (!packet.action().startsWith("a_"))
			return false;
		String id = packet.info();
		try {
			switch (packet.action()) {
				case "a_page" -> acceptPage(packet.data());
				case "a_begin" -> {
					if (!REQUESTED.containsKey(id))
						break;
					// Data has the form "length:digest", the base64 length and a 64-digit
					// lowercase hex hash; transfers for ids not currently requested are ignored.
					String[] meta = packet.data().split(":", 2);
					int length = Integer.parseInt(meta[0]);
					if (length < 32 || length > 11_184_812 || !meta[1].matches("[0-9a-f]{64}"))
						throw new IllegalArgumentException();
					INCOMING.put(id, new Incoming(length, meta[1], new StringBuilder()));
				}
				case "a_chunk" -> {
					var data = INCOMING.get(id);
					if (data == null)
						break;
					// The revision carries the chunk's offset in the buffer, so chunks must arrive
					// in order without gaps or overlaps and may not overshoot the announced
					// length.
					if (packet.revision() != data.data.length()
							|| data.data.length() + packet.data().length() > data.expected)
						throw new IllegalArgumentException();
					data.data.append(packet.data());
				}
				case "a_end" -> {
					var data = INCOMING.remove(id);
					if (data == null || data.data.length() != data.expected)
						throw new IllegalArgumentException();
					// The buffer must be complete before decoding, and the decoded bytes must pass
					// validation and match the announced hash.
					byte[] bytes = Base64.getDecoder().decode(data.data.toString());
					NpcTextureAssets.validate(bytes);
					if (!NpcTextureAssets.hash(bytes).equals(data.digest))
						throw new IllegalArgumentException();
					long requestEpoch = epoch;
					// Decoding runs off the client thread; registration and map updates hop back
					// through execute.
					CompletableFuture.runAsync(() -> {
						try {
							var image = NativeImage.read(new ByteArrayInputStream(bytes));
							Minecraft.getInstance().execute(() -> {
								if (epoch != requestEpoch) {
									image.close();
									return;
								}
								REQUESTED.remove(id);
								// Estimated at four bytes per pixel, so a 256 by 256 image counts
								// 262,144 bytes.
								long memory = (long) image.getWidth() * image.getHeight() * 4L;
								var textures = Minecraft.getInstance().getTextureManager();
								// Evicts least recently used textures until fewer than 32 remain
								// and the new one fits within 64 MiB in total.
								while (!READY.isEmpty()
										&& (READY.size() >= 32
												|| READY.values().stream().mapToLong(Texture::bytes).sum()
														+ memory > 64L * 1024L * 1024L)) {
									String key = READY.keySet().iterator().next();
									textures.release(READY.remove(key).id);
								}
								READY.put(id, new Texture(
										NpcTextures.register("dnpc_server_asset", new DynamicTexture(
												() -> "DNPC server asset", image)),
										memory));
							});
						} catch (Exception e) {
							// Decode failures also start the back-off, unless the state was
							// cleared meanwhile.
							Minecraft.getInstance().execute(() -> {
								if (epoch == requestEpoch)
									failed(id);
							});
						}
					});
				}
				case "a_error" -> {
					// A catalog error moves the page deadline to two seconds ahead, so the next
					// page call after that resends instead of waiting ten.
					if (id.equals("catalog"))
						pageDeadline = System.currentTimeMillis() + 2000;
					else
						failed(id);
				}
			}
		} catch (Exception e) {
			// Any malformed packet aborts that id's transfer and starts its 15-second back-off.
			failed(id);
			LorvifenNpc.LOGGER.warn("Rejected DNPC texture transfer: {}", e.getMessage());
		}
		return true;
	}
}
