/*
 * Name pools are kept per language in catalog, an immutable map replaced as a whole, and each pool
 * carries a revision that publish raises only when the list actually changes. Defaults come from
 * bundled resources when the class initializes. loadConfig then reads each language's file,
 * seeding a missing file from the defaults and falling back to them on any error. Network requests
 * either stream a pool to the client in chunks or apply edits after an optimistic revision check
 * and write the file. Spawning code draws a random name from a pool and swaps in a fixed
 * appearance when the name matches NpcLorvifenEasterEgg.
 */
package net.lorvifen.npc;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.function.IntUnaryOperator;

import net.lorvifen.npc.core.NpcLorvifenEasterEgg;
import net.lorvifen.npc.core.NpcNamePool;
import net.lorvifen.npc.core.NpcRandomNames;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** Loads, edits and serves the global NPC name pools, one file per language. */
public final class NpcNames {
	/**
	 * Revisions start at 0 for bundled names and count publishes in this process; clients send
	 * theirs back on save.
	 */
	private record Pool(long revision, List<String> names) {}
	/**
	 * DEFAULTS must be declared before catalog, because initialCatalog reads it during static
	 * initialization.
	 */
	private static final Map<String, List<String>> DEFAULTS = bundledCatalog();
	/**
	 * volatile lets lock-free readers see the latest snapshot, while every publish runs inside a
	 * synchronized method.
	 */
	private static volatile Map<String, Pool> catalog = initialCatalog();
	private NpcNames() {}

	private static Map<String, List<String>> bundledCatalog() {
		var result = new java.util.LinkedHashMap<String, List<String>>();
		for (var language : NpcRandomNames.LANGUAGES) {
			var path = "/assets/lorvifen_npc/names/" + language + ".txt";
			try (var stream = NpcNames.class.getResourceAsStream(path)) {
				// A missing or empty bundled list fails class initialization outright.
				if (stream == null) throw new IllegalStateException("Missing NPC names: " + language);
				var names = NpcRandomNames.parsePool(new String(stream.readAllBytes(), StandardCharsets.UTF_8));
				if (names.isEmpty()) throw new IllegalStateException("Empty bundled NPC names: " + language);
				result.put(language, names);
			} catch (IOException error) {
				throw new IllegalStateException(path, error);
			}
		}
		return Map.copyOf(result);
	}

	private static Map<String, Pool> initialCatalog() {
		var pools = new java.util.LinkedHashMap<String, Pool>();
		DEFAULTS.forEach((language, names) -> pools.put(language, new Pool(0, names)));
		return Map.copyOf(pools);
	}

	static synchronized void loadConfig() {
		for (String language : NpcRandomNames.LANGUAGES) {
			var relative = "names/" + language + ".txt";
			try {
				publish(language, read(language));
			} catch (IOException | IllegalArgumentException error) {
				// On error the bundled list is published, but the bad file on disk is left
				// untouched.
				publish(language, DEFAULTS.get(language));
				LorvifenNpc.LOGGER.warn("Could not load NPC name pool {}. Using bundled names for {}.", relative, language, error);
			}
		}
	}

	private static List<String> read(String language) throws IOException {
		var file = NpcFiles.resolve("names/" + language + ".txt");
		if (Files.notExists(file)) seedPool(file, DEFAULTS.get(language));
		return NpcRandomNames.parsePool(NpcFiles.read(file, NpcNamePool.MAX_BYTES));
	}

	private static Pool pool(String language) {
		var value = catalog.get(language);
		if (value == null) throw new IllegalArgumentException("invalid");
		return value;
	}

	private static Pool publish(String language, List<String> names) {
		var current = pool(language);
		// Equal lists keep their revision, so reloading an unchanged file does not invalidate
		// revisions held by clients.
		if (current.names().equals(names)) return current;
		var pools = new java.util.LinkedHashMap<>(catalog);
		var updated = new Pool(current.revision() + 1, names);
		pools.put(language, updated);
		// Copy-and-swap keeps the old map intact for any reader still using it.
		catalog = Map.copyOf(pools);
		return updated;
	}

	private static synchronized long save(String language, long revision, NpcNamePool.Edit[] edits) throws IOException {
		// The pool lookup rejects an unknown language before any file access.
		pool(language);
		// Re-reading the file publishes outside edits first. Example: a client holding revision 3
		// after the file changed on disk now sees revision 4, so the save fails with "conflict".
		var current = publish(language, read(language));
		if (revision != current.revision()) throw new IllegalArgumentException("conflict");
		var names = NpcNamePool.apply(current.names(), edits);
		// Edits that change nothing return the current revision without writing.
		if (current.names().equals(names)) return current.revision();
		NpcFiles.write("names/" + language + ".txt", NpcNamePool.encode(names));
		return publish(language, names).revision();
	}

	static void handle(ServerPlayer player, NpcNetwork.Request packet) {
		try {
			if (packet.action().equals("global_names_get")) sendPool(player, packet.data());
			else if (packet.action().equals("global_names_save")) {
				if (!NpcNetwork.canEdit(player)) throw new IllegalArgumentException("permission");
				if (!LorvifenNpc.isCore(player.getMainHandItem())) throw new IllegalArgumentException("core");
				var json = JsonParser.parseString(packet.data()).getAsJsonObject();
				var language = json.get("language").getAsString();
				NpcNamePool.Edit[] edits = NpcMotion.JSON.fromJson(json.get("edits"), NpcNamePool.Edit[].class);
				long revision = save(language, packet.revision(), edits);
				NpcNetwork.sendGlobal(player, "g_names_saved", revision, "", language);
			}
		} catch (IOException | RuntimeException error) {
			// IO errors report global_save and the known messages pass through; anything else,
			// including malformed JSON, reports invalid. Other actions are ignored.
			String reason = error instanceof IOException ? "global_save"
					: switch (String.valueOf(error.getMessage())) {
						case "permission", "core", "conflict", "name_pool_size" -> error.getMessage();
						default -> "invalid";
					};
			NpcNetwork.sendGlobal(player, "g_names_error", 0, "", reason);
		}
	}

	private static void sendPool(ServerPlayer player, String language) {
		var current = pool(language);
		String names = NpcNamePool.encode(current.names());
		// The begin message carries the total character count so the receiver can check the
		// assembled text.
		NpcNetwork.sendGlobal(player, "g_names_begin", current.revision(), Integer.toString(names.length()), language);
		for (int start = 0; start < names.length();) {
			// Chunks hold at most 7,000 chars; if char 6,999 is a high surrogate the chunk ends
			// one earlier, and the next chunk starts with the whole pair.
			int end = Math.min(names.length(), start + 7_000);
			// Keep surrogate pairs within one chunk.
			if (end < names.length() && Character.isHighSurrogate(names.charAt(end - 1))) end--;
			NpcNetwork.sendGlobal(player, "g_names_chunk", current.revision(), names.substring(start, end), language);
			start = end;
		}
		NpcNetwork.sendGlobal(player, "g_names_end", current.revision(), "", language);
	}

	private static void seedPool(Path file, List<String> defaults) throws IOException {
		Files.createDirectories(file.getParent());
		// The file is written to a temp file in the same directory, then moved into place; if the
		// target appeared meanwhile, that file is kept and the finally block removes the temp
		// file.
		var temporary = Files.createTempFile(file.getParent(), "dnpc-names-", ".tmp");
		try {
			Files.write(temporary, defaults, StandardCharsets.UTF_8);
			try {
				Files.move(temporary, file);
			} catch (FileAlreadyExistsException ignored) {
			}
		} finally {
			Files.deleteIfExists(temporary);
		}
	}

	public static NpcSettings fresh(String locale, IntUnaryOperator random) {
		// Without a server the default SpawnPolicy applies.
		return fresh(locale, random, new NpcRandomNames.SpawnPolicy());
	}

	public static NpcSettings fresh(MinecraftServer server, String locale, IntUnaryOperator random) {
		return fresh(locale, random, policy(server));
	}

	private static NpcSettings fresh(String locale, IntUnaryOperator random, NpcRandomNames.SpawnPolicy policy) {
		var settings = new NpcSettings();
		settings.randomName.enabled = true;
		settings.randomName.language = policy.resolveLanguage(locale);
		// When the policy is disabled, random naming stays enabled with the resolved language but
		// no name is drawn.
		return policy.enabled ? roll(settings, random) : settings;
	}

	private static NpcRandomNames.SpawnPolicy policy(MinecraftServer server) {
		if (server != null) {
			try {
				// If the global store is unavailable and throws IllegalStateException, the default
				// policy is used.
				return NpcGlobalStore.get(server).nameSpawn;
			} catch (IllegalStateException ignored) {
			}
		}
		return new NpcRandomNames.SpawnPolicy();
	}

	public static NpcSettings roll(NpcSettings settings, IntUnaryOperator random) {
		// Working on a copy leaves the caller's settings unchanged; an invalid or unknown language
		// throws.
		var next = settings.copy();
		next.randomName.validate();
		var names = pool(next.randomName.language).names();
		// An empty pool leaves the existing name in place.
		if (names.isEmpty()) return next;
		next.name = NpcRandomNames.choose(names, random);
		// Styles are cleared so earlier styling does not carry over to the new name.
		next.nameStyles = new JsonArray();
		return next;
	}

	public static void created(LorvifenNpcEntity npc) {
		var settings = npc.settings();
		if (settings.randomName.enabled) {
			var policy = policy(npc.level().getServer());
			if (policy.enabled) {
				settings.randomName.language = policy.resolveLanguage(settings.randomName.language);
				npc.applySettings(roll(settings, npc.getRandom()::nextInt));
			}
		}
		// The easter-egg check runs whether or not a random name was drawn.
		prepareSpawn(npc);
	}

	public static void prepareSpawn(LorvifenNpcEntity npc) {
		if (!NpcLorvifenEasterEgg.matches(npc.settings().name)) return;
		npc.applySettings(spawnAppearance(npc.settings()));
		npc.queueLorvifenSpawnSound();
	}

	/**
	 * A name that does not match still returns a copy, unchanged.
	 */
	public static NpcSettings spawnAppearance(NpcSettings settings) {
		var next = settings.copy();
		if (NpcLorvifenEasterEgg.matches(next.name)) {
			next.texture = "lorvifen_npc:textures/entity/smartdochi.png";
			next.slim = false;
			next.modelKind = NpcSettings.ModelKind.HUMANOID;
			next.nativeEntityModel = false;
			next.nativeAppearance = "";
		}
		return next;
	}
}
