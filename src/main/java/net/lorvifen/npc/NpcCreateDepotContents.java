/*
 * Takes a read-only copy of the items on a Create depot: the held item, items still arriving and
 * the processed output buffer, all reached through private fields by reflection. The fields and
 * the output check are looked up once per block entity class and cached. The read returns null,
 * never a partial view, when the class is not a depot, a field is missing, or any value has an
 * unexpected type or size.
 */
package net.lorvifen.npc;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;

/** Read-only snapshot of a Create depot's contents. */
final class NpcCreateDepotContents {
	/**
	 * `settled` is true only when nothing is arriving and there is no held item, or the held item
	 * is not locked; for example, one incoming item makes it false.
	 */
	record View(List<ItemStack> items, boolean outputEmpty, boolean settled) {
		/**
		 * Both conditions are needed because `items` also holds buffered output, which the depot's
		 * own flag may report on separately.
		 */
		boolean empty() { return this.outputEmpty && this.items.isEmpty(); }
	}

	private record Access(
		Field behaviour, Field incoming, Field held, Field stack, Field locked,
		Field buffer, Method outputEmpty
	) {}

	/**
	 * Any class other than the two accepted depot class names maps to null, as does one missing a
	 * single field or the method, so `read` checks once for null instead of failing later.
	 */
	private static final ClassValue<Access> API = new ClassValue<>() {
		@Override protected Access computeValue(Class<?> type) {
			try {
				String n = type.getName();
				if (!n.equals("com.simibubi.create.content.logistics.depot.DepotBlockEntity")
					&& !n.equals("com.zurrtum.create.content.logistics.depot.DepotBlockEntity")) {
					return null;
				}
				Field behaviour = field(type, "depotBehaviour");
				Class<?> b = behaviour.getType();
				Field held = field(b, "heldItem"); Field buffer = field(b, "processingOutputBuffer");
				return new Access(behaviour, field(b, "incoming"), held,
					field(held.getType(), "stack"), field(held.getType(), "locked"), buffer,
					b.getMethod("isOutputEmpty"));
			} catch (ReflectiveOperationException | LinkageError unsupported) {
				return null;
			}
		}
	};

	/**
	 * Walks up the superclass chain, because `getDeclaredField` only sees fields declared on that
	 * exact class; the closest declaration wins.
	 */
	private static Field field(Class<?> type, String name) throws NoSuchFieldException {
		for (Class<?> c = type; c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name); f.setAccessible(true); return f;
			} catch (NoSuchFieldException ignored) {
			}
		}
		throw new NoSuchFieldException(name);
	}

	/** A conservative copy of in-transit, held, and already-processed items. */
	static View read(BlockEntity depot) {
		if (depot == null) return null;
		Access api = API.get(depot.getClass()); if (api == null) return null;
		try {
			Object behaviour = api.behaviour.get(depot);
			// At most 16 incoming entries are copied; a longer or non-list value is treated as
			// unreadable.
			if (behaviour == null || !(api.incoming.get(behaviour) instanceof List<?> incoming) || incoming.size() > 16) return null;
			ArrayList<ItemStack> result = new ArrayList<>(); Object held = api.held.get(behaviour);
			// Items are collected in the order held, incoming, then output, and any bad entry
			// aborts the whole read.
			if (held != null && !append(result, api.stack.get(held))) return null;
			for (Object row : incoming) if (row == null || !append(result, api.stack.get(row))) return null;
			List<ItemStack> output = NpcCreateDepotBuffer.read(api.buffer.get(behaviour)); if (output == null) return null; result.addAll(output);
			return new View(List.copyOf(result), Boolean.TRUE.equals(api.outputEmpty.invoke(behaviour)), incoming.isEmpty() && (held == null || !api.locked.getBoolean(held)));
		} catch (ReflectiveOperationException | RuntimeException | LinkageError unsupported) { return null; }
	}

	/**
	 * Returns false, so the caller rejects the depot, for a non-stack value or a count over 64;
	 * empty stacks are skipped but still accepted.
	 */
	private static boolean append(List<ItemStack> result, Object raw) {
		if (!(raw instanceof ItemStack item) || item.getCount() > 64) return false;
		if (!item.isEmpty()) result.add(item.copy()); return true;
	}

	private NpcCreateDepotContents() {}
}
