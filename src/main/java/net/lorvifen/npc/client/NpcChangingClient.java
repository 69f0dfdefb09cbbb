/*
 * Keeps the client-side copy of a server "changing" session as JSON in shared static fields and
 * pages the session's row catalog in from the server. accept routes four response actions: the
 * main state reply replaces state, and wipes the catalog when the session token changes; travel
 * and preview replies update the status or the open screen; catalog replies merge a page of rows
 * and move the paging cursor. Replies whose token differs from the current state's token are
 * dropped. tickCatalog is polled to request the next page, throttled and limited to certain
 * phases, and request sends user actions tagged with the current token.
 */
package net.lorvifen.npc.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.lorvifen.npc.NpcNetwork;
import net.minecraft.client.Minecraft;

final class NpcChangingClient {
	/**
	 * Status text from the last travel reply whose token matched; emptied whenever the session
	 * token changes.
	 */
	static String travel = "";
	static JsonObject state = new JsonObject();
	static String error = "";
	static long updated;
	static long catalogUpdated;
	/**
	 * Rows keyed by their id in arrival order; a row that arrives again replaces the cached one
	 * but keeps its original position.
	 */
	static final Map<String, JsonObject> catalog = new LinkedHashMap<>();
	static List<String> visible = List.of();
	/**
	 * Offset of the next catalog page, taken from the server's "next" value and sent back as
	 * "offset".
	 */
	static int cursor;
	private static boolean catalogPending;
	private static boolean catalogComplete;
	/**
	 * Time of the last catalog request, used both for the 200 ms spacing and for the 5 s retry of
	 * a request that got no reply.
	 */
	private static long sent;

	static void clear() {
		travel = "";
		state = new JsonObject();
		error = "";
		updated = 0L;
		catalog.clear();
		visible = List.of();
		cursor = 0;
		catalogPending = false;
		catalogComplete = false;
		// Incremented rather than reset, so anything comparing against an earlier value still sees
		// a change after clear.
		catalogUpdated++;
	}

	static String text(String key, String fallback) {
		return state.has(key) ? state.get(key).getAsString() : fallback;
	}

	static int number(String key) {
		return state.has(key) ? state.get(key).getAsInt() : 0;
	}

	/**
	 * The token from the current state ties the request to this session, and only the first 32
	 * visible ids, in list order, are sent.
	 */
	static void request(String action, int index, boolean partial, String id) {
		JsonObject data = new JsonObject();
		data.addProperty("action", action);
		data.addProperty("partial", partial);
		data.addProperty("token", text("token", ""));
		if (id != null)
			data.addProperty("id", id);
		JsonArray ids = new JsonArray();
		visible.stream().limit(32L).forEach(ids::add);
		data.add("visible", ids);
		NpcGlobalClient.send("changing", 0L, data.toString());
		// updated is stamped on sending as well as on receiving a state reply.
		updated = System.currentTimeMillis();
	}

	static void tickCatalog() {
		long now = System.currentTimeMillis();
		// && binds tighter than ||, so an in-flight request blocks only for 5 s and is then
		// treated as lost and re-sent; a missing "total" reads as 0, so no page is ever requested.
		if (catalogComplete || catalogPending && now - sent < 5000L || cursor >= number("total"))
			return;
		// Pages are fetched only in these phases, and sends stay at least 200 ms apart even when
		// nothing is pending.
		if (!Set.of("ready", "selecting", "converting", "paused", "finishing", "completed", "stopped", "failed")
				.contains(text("phase", "idle")) || now - sent < 200L)
			return;
		JsonObject data = new JsonObject();
		data.addProperty("action", "catalog");
		data.addProperty("token", text("token", ""));
		data.addProperty("offset", cursor);
		// Marked pending before sending so the next tick does not send the same offset again.
		catalogPending = true;
		sent = now;
		NpcGlobalClient.send("changing", 0L, data.toString());
	}

	/**
	 * Each row must carry an "id"; a row without one throws, and accept catches that.
	 */
	private static void updateRows(JsonObject value) {
		if (!value.has("rows"))
			return;
		for (JsonElement raw : value.getAsJsonArray("rows")) {
			JsonObject row = raw.getAsJsonObject();
			catalog.put(row.get("id").getAsString(), row);
		}
	}

	/**
	 * Returns true for any of the four changing actions, even when the payload fails to parse, and
	 * false for other actions.
	 */
	static boolean accept(NpcNetwork.Response p) {
		if (p.action().equals("g_changing_travel")) {
			try {
				JsonObject value = JsonParser.parseString(p.data()).getAsJsonObject();
				// Travel replies for an earlier token are ignored.
				if (value.get("token").getAsString().equals(text("token", ""))) {
					travel = value.get("status").getAsString();
					if (Minecraft.getInstance().gui.screen() instanceof NpcGlobalScreen screen)
						screen.changingUpdated();
				}
			} catch (RuntimeException ignored) {
			}
			return true;
		}
		if (p.action().equals("g_changing_preview")) {
			try {
				JsonObject value = JsonParser.parseString(p.data()).getAsJsonObject();
				if (value.get("token").getAsString().equals(text("token", ""))
						&& Minecraft.getInstance().gui.screen() instanceof NpcGlobalScreen screen)
					screen.changingPreviewUpdated(value);
			} catch (RuntimeException ignored) {
			}
			return true;
		}
		if (p.action().equals("g_changing_catalog")) {
			try {
				JsonObject value = JsonParser.parseString(p.data()).getAsJsonObject();
				if (value.get("token").getAsString().equals(text("token", ""))) {
					updateRows(value);
					// Completion needs "total" in this same reply: with total 120 and next 120
					// paging stops; without total, tickCatalog keeps comparing the cursor against
					// state's total.
					cursor = value.get("next").getAsInt();
					catalogPending = false;
					catalogComplete = value.has("total") && cursor >= value.get("total").getAsInt();
					catalogUpdated++;
					if (Minecraft.getInstance().gui.screen() instanceof NpcGlobalScreen screen)
						screen.changingUpdated();
				}
			} catch (RuntimeException ignored) {
				// A malformed page clears the pending flag so tickCatalog can ask again after the
				// 200 ms spacing.
				catalogPending = false;
			}
			return true;
		}
		if (!p.action().equals("g_changing"))
			return false;
		try {
			JsonObject next = JsonParser.parseString(p.data()).getAsJsonObject();
			String previous = text("token", "");
			// An absent token counts as the empty string, so state going from tokenless to
			// tokenless keeps the catalog.
			if (!previous.equals(next.has("token") ? next.get("token").getAsString() : "")) {
				travel = "";
				catalog.clear();
				cursor = 0;
				catalogPending = false;
				catalogComplete = false;
				catalogUpdated++;
			}
			// Runs before state is replaced so number("selected") still reads the old count; when
			// it drops from above zero to zero, every cached row is unmarked.
			if (next.has("selected") && next.get("selected").getAsInt() == 0 && number("selected") > 0)
				for (JsonObject row : catalog.values())
					row.addProperty("selected", false);
			// Rows embedded in the state reply are merged into the catalog too.
			state = next;
			updateRows(state);
			error = p.info();
			updated = System.currentTimeMillis();
			if (Minecraft.getInstance().gui.screen() instanceof NpcGlobalScreen screen)
				screen.changingUpdated();
		} catch (RuntimeException ignored) {
			// A state reply that fails to parse leaves the previous state in place and only sets
			// the error.
			error = "request";
		}
		return true;
	}
}
