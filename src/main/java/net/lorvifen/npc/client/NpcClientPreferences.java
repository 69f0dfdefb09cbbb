/*
 * Holds the client employment-key toggle in a static field, read from and written to
 * client-settings.json through NpcFiles. load keeps the default true when the file or key is
 * missing, and logs any read failure without throwing.
 */
package net.lorvifen.npc.client;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;

import net.lorvifen.npc.LorvifenNpc;
import net.lorvifen.npc.NpcFiles;

public final class NpcClientPreferences {
	public static boolean employmentKeyEnabled = true;

	private NpcClientPreferences() {
	}

	public static void load() {
		try {
			Path path = NpcFiles.resolve("client-settings.json");
			if (Files.isRegularFile(path)) {
				JsonObject o = JsonParser.parseString(NpcFiles.read(path, 4096)).getAsJsonObject();
				if (o.has("employmentKeyEnabled")) employmentKeyEnabled = o.get("employmentKeyEnabled").getAsBoolean();
			}
		} catch (Exception e) {
			LorvifenNpc.LOGGER.warn("Cannot read DNPC client settings", e);
		}
	}

	// Keeps any other settings already stored in the file
	public static void save(boolean enabled) throws java.io.IOException {
		Path path = NpcFiles.resolve("client-settings.json");
		// Read or parse errors go to the caller.
		JsonObject o = Files.exists(path) ? JsonParser.parseString(NpcFiles.read(path, 4096)).getAsJsonObject() : new JsonObject();
		o.addProperty("employmentKeyEnabled", enabled);
		NpcFiles.write("client-settings.json", o.toString());
		// The field changes only after the write returns, so a failed save leaves it as it was.
		employmentKeyEnabled = enabled;
	}
}
