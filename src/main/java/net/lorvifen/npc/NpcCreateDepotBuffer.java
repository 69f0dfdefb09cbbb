/*
 * Takes a bounded snapshot of a depot's item buffer, read as a Container or through slot accessors
 * found by reflection.
 */
package net.lorvifen.npc;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

final class NpcCreateDepotBuffer {
	private record Access(Method size, Method stack) {}

	/**
	 * Public getSlots/getStackInSlot are tried first, then getContainerSize/getItem; cached per
	 * class, so reflection runs once.
	 */
	private static final ClassValue<Optional<Access>> API = new ClassValue<>() {
		@Override protected Optional<Access> computeValue(Class<?> type) {
			try { return Optional.of(new Access(type.getMethod("getSlots"), type.getMethod("getStackInSlot", int.class))); }
			catch (ReflectiveOperationException ignored) {}
			try { return Optional.of(new Access(type.getMethod("getContainerSize"), type.getMethod("getItem", int.class))); }
			catch (ReflectiveOperationException ignored) { return Optional.empty(); }
		}
	};

	/**
	 * Returns an unmodifiable list of copies of non-empty stacks, or null for a null or
	 * unsupported buffer, over 16 slots, a non-stack entry, a count over 64 or any failure.
	 */
	static List<ItemStack> read(Object buffer) {
		if (buffer == null) { return null; }
		try {
			var api = API.get(buffer.getClass()).orElse(null);
			if (!(buffer instanceof Container) && api == null) { return null; }
			int size = buffer instanceof Container c ? c.getContainerSize() : ((Number) api.size.invoke(buffer)).intValue();
			if (size < 0 || size > 16) { return null; }
			var result = new ArrayList<ItemStack>();
			for (int i = 0; i < size; i++) {
				Object raw = buffer instanceof Container c ? c.getItem(i) : api.stack.invoke(buffer, i);
				if (!(raw instanceof ItemStack stack) || stack.getCount() > 64) { return null; }
				if (!stack.isEmpty()) { result.add(stack.copy()); }
			}
			return List.copyOf(result);
		} catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
			return null;
		}
	}

	private NpcCreateDepotBuffer() {}
}
