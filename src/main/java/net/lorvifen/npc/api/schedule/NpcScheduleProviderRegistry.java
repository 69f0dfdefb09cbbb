/*
 * Holds the schedule providers that other mods register and routes per-entity schedule control
 * between them and the built-in native schedule. A provider registers callbacks for loading,
 * preparing, describing, controlling, ticking and suspending, and may add a preset store; both
 * maps keep insertion order. beforeTick runs each NPC tick. It detects provider switches and loss
 * of native AI ownership, and suspends whatever stopped being in charge before ticking the current
 * provider. prepareSave splits a save into a validating step that can throw and a returned
 * Runnable that performs the switch.
 */
package net.lorvifen.npc.api.schedule;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.lorvifen.npc.LorvifenNpcEntity;
import net.lorvifen.npc.NpcScheduleLifecycle;
import net.lorvifen.npc.NpcWire;
import net.minecraft.world.entity.LivingEntity;

public final class NpcScheduleProviderRegistry {
	public static final int API_VERSION = 1;
	/**
	 * Selection ids with no registered provider: LEGACY is what non-NPC entities report, and
	 * neither id blocks native control.
	 */
	public static final String LEGACY = "legacy";
	public static final String NATIVE = "lorvifen_npc:native";

	private record Provider(String id, String title, Function<LivingEntity, String> load,
			BiFunction<LivingEntity, String, Runnable> prepare,
			Function<LivingEntity, String> catalog, Predicate<LivingEntity> controls,
			Consumer<LivingEntity> tick, Consumer<LivingEntity> suspend) {
	}

	private record Presets(Supplier<String> list, Function<String, String> load, BiConsumer<String, String> save) {
	}

	private static final Map<String, Provider> PROVIDERS = new LinkedHashMap<>();
	private static final Map<String, Presets> PRESETS = new LinkedHashMap<>();
	/**
	 * The last selected provider id and native AI ownership for each entity, which beforeTick
	 * compares against to detect changes; weak keys drop an entry along with its entity.
	 */
	private static final Map<LivingEntity, String> LAST = new WeakHashMap<>();
	private static final Map<LivingEntity, Boolean> NATIVE_LAST = new WeakHashMap<>();

	private NpcScheduleProviderRegistry() {
	}

	public static synchronized void register(String id, String title, Function<LivingEntity, String> load,
			BiFunction<LivingEntity, String, Runnable> prepare, Function<LivingEntity, String> catalog,
			Predicate<LivingEntity> controls, Consumer<LivingEntity> tick, Consumer<LivingEntity> suspend) {
		// Ids must have a namespace:path form such as "mymod:patrol" and may not claim the native
		// id.
		if (id == null || !id.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")
				|| NATIVE.equals(id)) throw new IllegalArgumentException("schedule_provider");
		Provider p = new Provider(id, Objects.requireNonNull(title), Objects.requireNonNull(load),
				Objects.requireNonNull(prepare), Objects.requireNonNull(catalog), Objects.requireNonNull(controls),
				Objects.requireNonNull(tick), Objects.requireNonNull(suspend));
		if (PROVIDERS.putIfAbsent(id, p) != null) {
			throw new IllegalStateException("Duplicate schedule provider: " + id);
		}
	}

	/**
	 * A provider must be registered before its presets, and each id can have only one preset
	 * store.
	 */
	public static void registerPresets(String id, Supplier<String> list, Function<String, String> load, BiConsumer<String, String> save) {
		if (!PROVIDERS.containsKey(id) || PRESETS.putIfAbsent(id, new Presets(Objects.requireNonNull(list),
				Objects.requireNonNull(load), Objects.requireNonNull(save))) != null) {
			throw new IllegalArgumentException("schedule_presets");
		}
	}

	public static String listPresets(String id) {
		Presets p = PRESETS.get(id);
		if (p == null) throw new IllegalArgumentException("schedule_unavailable");
		return p.list.get();
	}

	public static String loadPreset(String id, String name) {
		Presets p = PRESETS.get(id);
		if (p == null) throw new IllegalArgumentException("schedule_unavailable");
		return p.load.apply(name);
	}

	public static void savePreset(String id, String name, String data) {
		Presets p = PRESETS.get(id);
		if (p == null) throw new IllegalArgumentException("schedule_unavailable");
		p.save.accept(name, data);
	}

	public static void validateDocument(LivingEntity npc, String id, String json) {
		Provider p = PROVIDERS.get(id);
		if (p == null) throw new IllegalArgumentException("schedule_unavailable");
		// A document is accepted if the provider's prepare callback returns a non-null Runnable
		// without throwing; that Runnable is never run.
		Objects.requireNonNull(p.prepare.apply(npc, json));
	}

	public static String selected(LivingEntity entity) {
		return entity instanceof LorvifenNpcEntity npc ? npc.scheduleProviderId() : LEGACY;
	}

	public static boolean blocksNative(LivingEntity entity) {
		String id = selected(entity);
		if (LEGACY.equals(id) || NATIVE.equals(id)) return false;
		Provider p = PROVIDERS.get(id);
		// A selected id with no registered provider keeps native control blocked; a registered
		// provider decides through its controls callback.
		return p == null || p.controls.test(entity);
	}

	public static boolean blocked(LivingEntity entity) {
		// Entities that are not a LorvifenNpcEntity always count as blocked.
		return !(entity instanceof LorvifenNpcEntity npc) || npc.scheduleExecutionBlocked();
	}

	public static boolean sleep(LivingEntity entity, boolean sleeping) {
		return entity instanceof LorvifenNpcEntity npc && npc.scheduleSleep(sleeping);
	}

	public static void beforeTick(LorvifenNpcEntity npc) {
		String current = selected(npc);
		String previous = LAST.put(npc, current);
		boolean nativeNow = npc.ownsAi();
		Boolean nativeBefore = NATIVE_LAST.put(npc, nativeNow);
		// Native behaviour is suspended once, on the tick where native AI ownership changes from
		// held to lost.
		if (Boolean.TRUE.equals(nativeBefore) && !nativeNow) NpcScheduleLifecycle.suspend(npc);
		// Also fires on the first tick seen for an entity whose selected provider blocks native
		// control, because no earlier id is recorded for it then.
		if ((previous != null && !Objects.equals(previous, current))
				|| (previous == null && blocksNative(npc))) {
			NpcScheduleLifecycle.suspend(npc);
			Provider old = PROVIDERS.get(previous);
			if (old != null) old.suspend.accept(npc);
		}
		Provider provider = PROVIDERS.get(current);
		if (provider != null) {
			// While blocked, the current provider receives suspend every tick instead of tick.
			if (blocked(npc)) provider.suspend.accept(npc);
			else provider.tick.accept(npc);
		}
	}

	public static JsonArray describe(LivingEntity npc) {
		JsonArray result = new JsonArray();
		for (Provider p : PROVIDERS.values()) {
			JsonObject row = new JsonObject();
			row.addProperty("id", p.id);
			row.addProperty("title", p.title);
			row.addProperty("presets", PRESETS.containsKey(p.id));
			try {
				JsonObject document = JsonParser.parseString(p.load.apply(npc)).getAsJsonObject();
				JsonObject catalog = JsonParser.parseString(p.catalog.apply(npc)).getAsJsonObject();
				row.add("document", document);
				row.add("catalog", catalog);
				// A provider is available when its catalog does not set documentAvailable to
				// false, its document has an entries array and an enabled field, and its schema
				// equals the catalog's documentSchema when one is given. Example: a documentSchema
				// of 2 against a schema of 1 gives false.
				boolean available = (!catalog.has("documentAvailable")
						|| catalog.get("documentAvailable").getAsBoolean())
						&& document.has("entries") && document.get("entries").isJsonArray()
						&& document.has("enabled") && (!catalog.has("documentSchema")
						|| (document.has("schema") && document.get("schema").getAsInt()
						== catalog.get("documentSchema").getAsInt()));
				row.addProperty("available", available);
			} catch (RuntimeException invalid) {
				row.add("document", new JsonObject());
				row.add("catalog", new JsonObject());
				row.addProperty("available", false);
			}
			result.add(row);
		}
		return result;
	}

	public static Runnable prepareSave(LorvifenNpcEntity npc, String data) {
		JsonObject body = JsonParser.parseString(NpcWire.unpack(data)).getAsJsonObject();
		// Without a scheduleProvider field the current selection is kept.
		String next = body.has("scheduleProvider") ? body.get("scheduleProvider").getAsString() : selected(npc);
		String previous = selected(npc);
		Provider p = PROVIDERS.get(next);
		Runnable commit = () -> {
		};
		if (!LEGACY.equals(next) && !NATIVE.equals(next)) {
			if (p == null) {
				// An unregistered provider may stay selected only if the save neither switches to
				// it nor carries an edit.
				if (!next.equals(previous) || body.has("scheduleEdit")) {
					throw new IllegalArgumentException("schedule_unavailable");
				}
			} else if (!body.has("templateName")) {
				JsonObject edit = body.has("scheduleEdit") ? body.getAsJsonObject("scheduleEdit") : null;
				// The edit is used only if it targets the provider being selected; otherwise the
				// provider's current document is prepared again.
				String json = edit != null && next.equals(edit.get("provider").getAsString())
						? edit.get("document").toString() : p.load.apply(npc);
				commit = Objects.requireNonNull(p.prepare.apply(npc, json));
			}
		}
		Runnable prepared = commit;
		// Nothing changes until the returned Runnable runs. On a provider change it first suspends
		// the old provider and native behaviour, then runs the prepared commit.
		return () -> {
			if (!Objects.equals(previous, next)) {
				Provider old = PROVIDERS.get(previous);
				if (old != null) old.suspend.accept(npc);
				NpcScheduleLifecycle.suspend(npc);
			}
			prepared.run();
		};
	}
}
