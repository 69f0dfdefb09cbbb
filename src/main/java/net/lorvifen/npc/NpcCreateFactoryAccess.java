/*
 * Drives optional Create blocks and items without a compile-time dependency: each call resolves
 * classes, methods and fields by name at runtime and accepts either of two package roots. Every
 * reflective failure becomes a neutral result (UNAVAILABLE, NaN, null or false) instead of an
 * exception. Public methods cover ordering through a stock ticker, sensor readings, block
 * inspection, forwarding linked-controller input and writing to flap display boards. Method
 * lookups are cached per class by name and argument count. Loaded-chunk checks come before any
 * block entity is read.
 */
package net.lorvifen.npc;

import com.google.gson.JsonPrimitive;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.lorvifen.npc.core.NpcCreateFactorySettings;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;

/** Reflective access to optional Create blocks and items. */
public final class NpcCreateFactoryAccess {
	/**
	 * UNCERTAIN is used only when the send call itself throws, because the order may already have
	 * been broadcast at that point.
	 */
	public enum RequestResult { UNAVAILABLE, NO_STOCK, REJECTED, SENT, UNCERTAIN }
	public enum BoardResult { WRITTEN, UNAVAILABLE, TOO_SMALL }
	public record Inspection(String kind, double value) {}

	/**
	 * Both successful and failed lookups are stored, as empty Optionals for misses, so a missing
	 * method is searched for only once per class.
	 */
	private static final ClassValue<Map<String, Optional<Method>>> METHODS = new ClassValue<>() {
		@Override protected Map<String, Optional<Method>> computeValue(Class<?> type) { return new HashMap<>(); }
	};

	/**
	 * Matching is by name and parameter count only, among public and inherited methods; when
	 * several overloads share a count, the first one `getMethods` reports is used.
	 */
	private static Method method(Class<?> type, String name, int arity) {
		return METHODS.get(type).computeIfAbsent(name + "/" + arity, key -> Arrays.stream(type.getMethods())
			.filter(m -> m.getName().equals(name) && m.getParameterCount() == arity).findFirst()).orElse(null);
	}

	/**
	 * The method is looked up on the runtime class of `owner`, so the same name works across both
	 * package roots.
	 */
	private static Object call(Object owner, String name, Object... args) throws ReflectiveOperationException {
		Method method = method(owner.getClass(), name, args.length);
		if (method == null) throw new NoSuchMethodException(name);
		return method.invoke(owner, args);
	}

	/**
	 * Walks the superclass chain, so a subclass declared in another package still counts if it
	 * extends a Create class.
	 */
	private static String root(Class<?> type) {
		for (Class<?> c = type; c != null; c = c.getSuperclass()) {
			if (c.getName().startsWith("com.simibubi.create.")) return "com.simibubi.create";
			if (c.getName().startsWith("com.zurrtum.create.")) return "com.zurrtum.create";
		}
		return "";
	}

	/**
	 * Requires both a Create ancestor and a runtime class name ending in `suffix`, so a same-named
	 * class from another package is rejected.
	 */
	private static boolean owns(Object object, String suffix) {
		return object != null && !root(object.getClass()).isEmpty() && object.getClass().getName().endsWith(suffix);
	}

	/**
	 * Checks that the sand paper item is registered and that its item class comes from Create.
	 */
	public static boolean available() {
		Identifier id = Identifier.tryParse("create:sand_paper");
		return BuiltInRegistries.ITEM.containsKey(id) && !root(BuiltInRegistries.ITEM.getValue(id).getClass()).isEmpty();
	}

	/**
	 * A count-1 copy serves as the lookup key for stock counts and as the template for the order,
	 * while the requested amount travels separately.
	 */
	private static ItemStack one(ItemStack stack) { ItemStack copy = stack.copy(); copy.setCount(1); return copy; }

	private record RequestApi(Constructor<?> big, Constructor<?> order, Method send, Object restock) {}

	/**
	 * The broadcast method must match the exact four-parameter signature and return boolean. The
	 * ticker's own class loader is used to load the helper classes without initializing them.
	 */
	private static final ClassValue<Optional<RequestApi>> REQUESTS = new ClassValue<>() {
		@Override protected Optional<RequestApi> computeValue(Class<?> ticker) {
			try {
				String prefix = root(ticker);
				if (prefix.isEmpty() || !ticker.getName().endsWith(".StockTickerBlockEntity")) return Optional.empty();
				ClassLoader loader = ticker.getClassLoader();
				Class<?> big = Class.forName(prefix + ".content.logistics.BigItemStack", false, loader);
				Class<?> order = Class.forName(prefix + ".content.logistics.stockTicker.PackageOrder", false, loader);
				Class<?> request = Class.forName(prefix + ".content.logistics.packagerLink.LogisticallyLinkedBehaviour$RequestType", false, loader);
				Method send = Arrays.stream(ticker.getMethods()).filter(m -> m.getName().equals("broadcastPackageRequest")
					&& m.getParameterCount() == 4 && m.getParameterTypes()[0] == request
					&& m.getParameterTypes()[1] == order
					&& m.getParameterTypes()[2].getName().equals(prefix + ".content.logistics.packager.IdentifiedInventory")
					&& m.getParameterTypes()[3] == String.class && m.getReturnType() == boolean.class)
					.findFirst().orElse(null);
				if (send == null) return Optional.empty();
				return Optional.of(new RequestApi(big.getConstructor(ItemStack.class, int.class),
					order.getConstructor(List.class), send, request.getField("RESTOCK").get(null)));
			} catch (ReflectiveOperationException | RuntimeException | LinkageError absent) { return Optional.empty(); }
		}
	};

	/**
	 * Goes through the registered block's class loader to find the ticker block entity class
	 * without initializing it, then reuses the same cached check as `request`.
	 */
	public static boolean orderingAvailable() {
		Identifier id = Identifier.tryParse("create:stock_ticker");
		if (!BuiltInRegistries.BLOCK.containsKey(id)) return false;
		Class<? extends Block> type = BuiltInRegistries.BLOCK.getValue(id).getClass();
		String prefix = root(type); if (prefix.isEmpty()) return false;
		try {
			Class<?> ticker = Class.forName(prefix + ".content.logistics.stockTicker.StockTickerBlockEntity", false, type.getClassLoader());
			return REQUESTS.get(ticker).isPresent();
		} catch (ClassNotFoundException | RuntimeException | LinkageError unavailable) { return false; }
	}

	/** Whether the block at the position is a Create stock ticker that supports package requests. */
	public static boolean ordering(ServerLevel level, BlockPos at) {
		// Only positions in loaded chunks are checked.
		if (!level.hasChunkAt(at)) return false;
		BlockEntity ticker = level.getBlockEntity(at);
		return owns(ticker, ".StockTickerBlockEntity") && REQUESTS.get(ticker.getClass()).isPresent();
	}

	/**
	 * Checks run in order. Bad arguments or an unloaded chunk give REJECTED, and a missing ticker
	 * or API gives UNAVAILABLE. Stock is read from the ticker's recent summary: a request for 10
	 * when the summary reports 7 gives NO_STOCK. Only then is the order built and sent.
	 */
	public static RequestResult request(ServerLevel level, BlockPos at, ItemStack stack, int count, String address) {
		if (stack.isEmpty() || count < 1 || count > 64 || address == null || address.isBlank()
			|| !level.hasChunkAt(at)) return RequestResult.REJECTED;
		BlockEntity ticker = level.getBlockEntity(at);
		if (!owns(ticker, ".StockTickerBlockEntity")) return RequestResult.UNAVAILABLE;
		RequestApi api = REQUESTS.get(ticker.getClass()).orElse(null);
		if (api == null) return RequestResult.UNAVAILABLE;
		final Object order;
		try {
			Object summary = call(ticker, "getRecentSummary");
			if (((Number) call(summary, "getCountOf", one(stack))).intValue() < count) return RequestResult.NO_STOCK;
			order = api.order.newInstance(List.of(api.big.newInstance(one(stack), count)));
		} catch (ReflectiveOperationException | RuntimeException | LinkageError absent) { return RequestResult.UNAVAILABLE; }
		try {
			// The order is sent as a RESTOCK request with no identified inventory; a false return
			// gives REJECTED.
			return Boolean.TRUE.equals(api.send.invoke(ticker, api.restock, order, null, address))
				? RequestResult.SENT : RequestResult.REJECTED;
		} catch (ReflectiveOperationException | RuntimeException | LinkageError uncertain) { return RequestResult.UNCERTAIN; }
	}

	/** Reads the configured sensor value, or NaN when it cannot be read. */
	public static double reading(ServerLevel level, BlockPos at, NpcCreateFactorySettings policy, LorvifenNpcEntity npc) {
		// REDSTONE and ITEMS use vanilla lookups, while the other kinds need a Create block entity
		// at the position.
		if (!level.hasChunkAt(at)) return Double.NaN;
		if (policy.sensorKind.equals("REDSTONE")) return level.getBestNeighborSignal(at);
		if (policy.sensorKind.equals("ITEMS")) {
			NpcContainerAccess.Access access = NpcVanillaContainerAccess.find(npc, at);
			if (access == null) access = NpcContainerAccess.find(level, at, npc);
			// Inventories over 128 slots are refused. Each slot visited draws on the NPC's search
			// budget, and when the budget runs out the result is NaN, not a partial count.
			if (access == null || access.size() > 128) return Double.NaN;
			int count = 0;
			for (int i = 0; i < access.size(); i++) {
				if (!NpcActionBudget.search(level, npc.getId())) return Double.NaN;
				ItemStack stack = access.peek(i); if (stack.isEmpty()) continue;
				// Stacks are matched by registry id string, for example `minecraft:iron_ingot`,
				// and their counts are summed.
				if (BuiltInRegistries.ITEM.getKey(stack.getItem()).toString().equals(policy.sensorItem)) count += stack.getCount();
			}
			return count;
		}
		BlockEntity entity = level.getBlockEntity(at);
		if (entity == null || root(entity.getClass()).isEmpty()) return Double.NaN;
		try {
			return switch (policy.sensorKind) {
				case "FLUID" -> fluid(level, entity);
				// Direction is ignored: a speed of -32 reads as 32.
				case "SPEED" -> Math.abs(((Number) call(entity, "getSpeed")).doubleValue());
				case "OVERSTRESS" -> Boolean.TRUE.equals(call(entity, "isOverStressed")) ? 1.0 : 0.0;
				default -> Double.NaN;
			};
		} catch (ReflectiveOperationException | RuntimeException | LinkageError absent) { return Double.NaN; }
	}

	/**
	 * When the block has a controller whose position is returned, the fill level is read from the
	 * controller's block entity. When no position is returned and the block reports that it is not
	 * the controller, the result is NaN. The fill fraction is scaled to a percentage and clamped:
	 * 0.375 gives 37.5 and 1.2 gives 100.
	 */
	private static double fluid(Level level, Object entity) throws ReflectiveOperationException {
		if (method(entity.getClass(), "getController", 0) != null) {
			Object controller = call(entity, "getController");
			if (controller instanceof BlockPos at) {
				if (!level.hasChunkAt(at)) return Double.NaN;
				entity = level.getBlockEntity(at);
				if (entity == null || root(entity.getClass()).isEmpty()) return Double.NaN;
			}
			else if (method(entity.getClass(), "isController", 0) != null && !Boolean.TRUE.equals(call(entity, "isController")))
				return Double.NaN;
		}
		double value = ((Number) call(entity, "getFillState")).doubleValue() * 100.0;
		return Double.isFinite(value) ? Math.max(0, Math.min(100, value)) : Double.NaN;
	}

	/**
	 * Checks in fixed priority, and the first method present decides the kind: overstress, then
	 * fluid, then heat, then speed. A thrown exception falls through to "unavailable".
	 */
	public static Inspection inspect(Level level, BlockPos at) {
		if (!level.hasChunkAt(at)) return new Inspection("unavailable", 0);
		BlockEntity entity = level.getBlockEntity(at); if (entity == null || root(entity.getClass()).isEmpty())
			return new Inspection("unavailable", 0);
		try {
			if (method(entity.getClass(), "isOverStressed", 0) != null && Boolean.TRUE.equals(call(entity, "isOverStressed"))) return new Inspection("overstressed", 0);
			if (method(entity.getClass(), "getFillState", 0) != null) {
				double value = fluid(level, entity); return new Inspection(Double.isFinite(value) ? "fluid" : "unavailable", Double.isFinite(value) ? value : 0);
			}
			if (method(entity.getClass(), "getHeatLevelFromBlock", 0) != null) {
				// The heat level enum name is lowercased with `Locale.ROOT`, so the kind string
				// does not depend on the server's locale.
				Object heat = call(entity, "getHeatLevelFromBlock"); return new Inspection("heat_" + ((Enum<?>) heat).name().toLowerCase(Locale.ROOT), 0);
			}
			if (method(entity.getClass(), "getSpeed", 0) != null) {
				double speed = ((Number) call(entity, "getSpeed")).doubleValue(); return new Inspection(speed == 0 ? "stopped" : "running", Math.abs(speed));
			}
		} catch (ReflectiveOperationException | RuntimeException | LinkageError absent) {}
		return new Inspection("unavailable", 0);
	}

	/** Resolves the frequency of a linked controller button, or null when both of its slots are empty. */
	public static Object frequency(ItemStack controller, int button) {
		if (controller.isEmpty() || !owns(controller.getItem(), ".LinkedControllerItem")) return null;
		try {
			// `toFrequency` is invoked with a null receiver, so it must be static.
			Object frequency = method(controller.getItem().getClass(), "toFrequency", 2).invoke(null, controller, button);
			Object first = call(frequency, "getFirst"); Object second = call(frequency, "getSecond");
			return (((ItemStack) call(first, "getStack")).isEmpty() && ((ItemStack) call(second, "getStack")).isEmpty()) ? null : frequency;
		} catch (ReflectiveOperationException | RuntimeException | LinkageError absent) { return null; }
	}

	/** Forwards a linked controller press or release to Create's server handler. */
	public static boolean linked(Level level, BlockPos at, UUID owner, Object frequency, boolean pressed) {
		// The handler class is chosen by the frequency's package root and loaded with the
		// frequency's own class loader. True means the handler call returned without throwing.
		if (frequency == null) return false;
		try {
			String name = frequency.getClass().getName();
			String root = name.startsWith("com.zurrtum.") ? "com.zurrtum.create" : "com.simibubi.create";
			Class<?> handler = Class.forName(root + ".content.redstone.link.controller.LinkedControllerServerHandler",
				false, frequency.getClass().getClassLoader());
			Method receive = method(handler, "receivePressed", 5); if (receive == null) return false;
			receive.invoke(null, level, at, owner, List.of(frequency), pressed); return true;
		} catch (ReflectiveOperationException | RuntimeException | LinkageError absent) { return false; }
	}

	/** Resolves the controller of a flap display board after ownership and chunk checks. */
	public static Object board(Level level, BlockPos at) {
		// Returns the board's controller, which owns the full set of lines that the writer
		// addresses.
		if (!level.hasChunkAt(at)) return null; BlockEntity entity = level.getBlockEntity(at);
		if (!owns(entity, ".FlapDisplayBlockEntity")) return null;
		try { return call(entity, "getController"); }
		catch (ReflectiveOperationException | RuntimeException | LinkageError absent) { return null; }
	}

	/** Writes only the board's reserved lines, wrapped to its real Create character capacity. */
	public static BoardResult board(Level level, BlockPos at, int firstLine, int reservedLines, List<Component> messages) {
		// Messages are word-wrapped into the reserved range. The whole output is built before
		// anything is written, so a TOO_SMALL result leaves the board unchanged.
		Object entity = board(level, at); if (entity == null) return BoardResult.UNAVAILABLE;
		try {
			List<?> lines = (List<?>) call(entity, "getLines");
			if (firstLine < 0 || reservedLines < 1 || firstLine + reservedLines > lines.size()) return BoardResult.TOO_SMALL;
			ArrayList<String> output = new ArrayList<>();
			for (Component message : messages) {
				String text = message.getString();
				while (!text.isEmpty()) {
					if (output.size() >= reservedLines) return BoardResult.TOO_SMALL;
					// Capacity is read again for every chunk and counted in code points, not
					// chars.
					int capacity = ((Number) call(entity, "getMaxCharCount")).intValue();
					if (capacity < 1) return BoardResult.TOO_SMALL;
					int points = text.codePointCount(0, text.length());
					int end = text.offsetByCodePoints(0, Math.min(capacity, points));
					if (end < text.length()) {
						// With capacity 10, "hello big world" cuts at the space at index 9, giving
						// "hello big" and then "world". The `space > 0` guard prevents a
						// zero-length cut that would make no progress.
						int space = text.lastIndexOf(' ', end - 1); if (space > 0) end = space;
					}
					output.add(text.substring(0, end));
					text = text.substring(end);
					if (text.startsWith(" ")) text = text.substring(1);
				}
				// An empty message still takes one blank line, so line positions stay aligned with
				// the messages.
				if (message.getString().isEmpty()) output.add("");
			}
			if (output.size() > reservedLines) return BoardResult.TOO_SMALL;
			Method write = method(entity.getClass(), "applyTextManually", 2); if (write == null) return BoardResult.UNAVAILABLE;
			for (int i = 0; i < reservedLines; i++) {
				String text = i < output.size() ? output.get(i) : "";
				// Every reserved line is written, and unused ones are cleared to "". A String
				// parameter receives the text as a JSON string literal; otherwise a literal
				// Component is passed.
				write.invoke(entity, firstLine + i, write.getParameterTypes()[1] == String.class
					? new JsonPrimitive(text).toString() : Component.literal(text));
			}
			return BoardResult.WRITTEN;
		} catch (ReflectiveOperationException | RuntimeException | LinkageError absent) { return BoardResult.UNAVAILABLE; }
	}

	private NpcCreateFactoryAccess() {}
}
