/*
 * Estimates, by reflection over a stopped train's schedule runtime, a lower bound on how long the
 * train will still wait at its current stop. remaining first checks that the frame is still
 * stopped and that the train class passed the class-file checks in NpcCreateDwellApi. It then
 * walks train, runtime, navigation, schedule, current entry and each condition branch through
 * cached getters and method handles. Each branch must sit on a scheduled-delay condition whose
 * tick method has the verified shape, and its total and elapsed ticks become a Wait passed to
 * NpcTrainDwellPolicy.lowerBound. Any unexpected shape, missing member or failure yields an empty
 * result rather than an exception.
 */
package net.lorvifen.npc.compat;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalLong;

import net.lorvifen.npc.core.NpcTrainDwellPolicy;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;

/** Reads the Create-owned fields and operations needed for a live scheduled-delay lower bound. */
public final class NpcCreateDwellAccess {
	/**
	 * Single shared exception thrown whenever a type or member lookup was cached as unavailable;
	 * remaining catches it and returns empty.
	 */
	private static final ReflectiveOperationException MISSING =
			new ReflectiveOperationException("native_dwell_capability_unavailable");
	/**
	 * Per-class cache of field getters and method handles keyed by "field:" or "method:" plus the
	 * member name; an empty Optional records a failed lookup so it is not retried.
	 */
	private static final ClassValue<Map<String, Optional<MethodHandle>>> HANDLES = new ClassValue<>() {
		@Override
		protected Map<String, Optional<MethodHandle>> computeValue(Class<?> type) {
			return new HashMap<>();
		}
	};
	/**
	 * Per train class cache of resolved helper types keyed by package suffix, where an empty
	 * Optional remembers a type that could not be loaded.
	 */
	private static final ClassValue<Map<String, Optional<Class<?>>>> TYPES = new ClassValue<>() {
		@Override
		protected Map<String, Optional<Class<?>>> computeValue(Class<?> type) {
			return new HashMap<>();
		}
	};
	/**
	 * Caches, per delay-condition class, whether its package prefix is accepted and its tick
	 * method matches the bytecode shape checked by NpcCreateDwellApi.clock; a class whose name
	 * lacks the suffix is rejected without reading any class file.
	 */
	private static final ClassValue<Boolean> CLOCK = new ClassValue<>() {
		@Override
		protected Boolean computeValue(Class<?> type) {
			String name = type.getName();
			String suffix = ".content.trains.schedule.condition.ScheduledDelay";
			// The prefix passed on is the class name with the suffix cut off.
			return name.endsWith(suffix) && NpcCreateDwellApi.clock(type.getClassLoader(),
					name.substring(0, name.length() - suffix.length()));
		}
	};
	/**
	 * Same per-class cache for train classes, backed by NpcCreateDwellApi.headers, which checks
	 * that every field and method read in remaining exists with the expected descriptor.
	 */
	private static final ClassValue<Boolean> HEADERS = new ClassValue<>() {
		@Override
		protected Boolean computeValue(Class<?> type) {
			String name = type.getName();
			String suffix = ".content.trains.entity.Train";
			return name.endsWith(suffix) && NpcCreateDwellApi.headers(type.getClassLoader(),
					name.substring(0, name.length() - suffix.length()));
		}
	};

	private NpcCreateDwellAccess() {
	}

	/**
	 * Runs a handle, letting unchecked exceptions and errors pass unchanged and wrapping any other
	 * throwable, so callers only have to handle ReflectiveOperationException.
	 */
	private static Object invoke(MethodHandle method, Object... args) throws ReflectiveOperationException {
		try {
			return method.invokeWithArguments(args);
		} catch (RuntimeException | Error failure) {
			throw failure;
		} catch (Throwable failure) {
			throw new ReflectiveOperationException(failure);
		}
	}

	/**
	 * Resolves the frame's prefix plus suffix with the train class's loader without initializing
	 * the class; the outcome, found or not, is cached per train class so each lookup is attempted
	 * once.
	 */
	private static Class<?> type(NpcCreateWalkAccess.Frame frame, String suffix)
			throws ReflectiveOperationException {
		Class<?> owner = frame.model().train().getClass();
		Map<String, Optional<Class<?>>> cache = TYPES.get(owner);
		Optional<Class<?>> found = cache.get(suffix);
		if (found == null) {
			try {
				found = Optional.of(Class.forName(frame.model().prefix() + suffix, false, owner.getClassLoader()));
			} catch (ClassNotFoundException | LinkageError unavailable) {
				found = Optional.empty();
			}
			cache.put(suffix, found);
		}
		if (found.isEmpty()) {
			throw MISSING;
		}
		return found.get();
	}

	/**
	 * Reads a possibly private instance field through a private lookup into the owner's runtime
	 * class; the field type must match exactly, or the lookup fails and is cached as missing.
	 */
	private static Object get(Object owner, String name, Class<?> value) throws ReflectiveOperationException {
		Map<String, Optional<MethodHandle>> cache = HANDLES.get(owner.getClass());
		String key = "field:" + name;
		Optional<MethodHandle> found = cache.get(key);
		if (found == null) {
			try {
				found = Optional.of(MethodHandles.privateLookupIn(owner.getClass(), MethodHandles.lookup())
						.findGetter(owner.getClass(), name, value));
			} catch (ReflectiveOperationException | LinkageError unavailable) {
				found = Optional.empty();
			}
			cache.put(key, found);
		}
		if (found.isEmpty()) {
			throw MISSING;
		}
		return invoke(found.get(), owner);
	}

	/**
	 * Invokes a public no-argument instance method on the owner's runtime class through the public
	 * lookup, caching the handle or its absence under a "method:" key.
	 */
	private static Object call(Object owner, String name, Class<?> result)
			throws ReflectiveOperationException {
		Map<String, Optional<MethodHandle>> cache = HANDLES.get(owner.getClass());
		String key = "method:" + name;
		Optional<MethodHandle> found = cache.get(key);
		if (found == null) {
			try {
				found = Optional.of(MethodHandles.publicLookup()
						.findVirtual(owner.getClass(), name, MethodType.methodType(result)));
			} catch (ReflectiveOperationException | LinkageError unavailable) {
				found = Optional.empty();
			}
			cache.put(key, found);
		}
		if (found.isEmpty()) {
			throw MISSING;
		}
		return invoke(found.get(), owner);
	}

	public static OptionalLong remaining(NpcCreateWalkAccess.Frame frame) {
		if (!NpcCreateWalkAccess.stillStopped(frame)) {
			return OptionalLong.empty();
		}
		try {
			Object train = frame.model().train();
			// The train class must pass the class-file check before any handle is created for it.
			if (!HEADERS.get(train.getClass())) {
				return OptionalLong.empty();
			}
			Object runtime = get(train, "runtime", type(frame, ".content.trains.schedule.ScheduleRuntime"));
			// The runtime must be exactly the expected class and must point back at this same
			// train.
			if (runtime == null || runtime.getClass() != type(frame, ".content.trains.schedule.ScheduleRuntime")
					|| get(runtime, "train", type(frame, ".content.trains.entity.Train")) != train) {
				return OptionalLong.empty();
			}
			Object navigation = get(train, "navigation", type(frame, ".content.trains.entity.Navigation"));
			// A non-null navigation destination means the train is heading somewhere, so no dwell
			// bound applies.
			if (navigation == null || get(navigation, "destination",
					type(frame, ".content.trains.station.GlobalStation")) != null) {
				return OptionalLong.empty();
			}
			Object schedule = get(runtime, "schedule", type(frame, ".content.trains.schedule.Schedule"));
			Object state = get(runtime, "state",
					type(frame, ".content.trains.schedule.ScheduleRuntime$State"));
			// Only the POST_TRANSIT state, with the runtime neither paused nor completed, counts
			// as a dwell at a stop.
			if (schedule == null || !(state instanceof Enum<?> mode) || !mode.name().equals("POST_TRANSIT")
					|| Boolean.TRUE.equals(get(runtime, "paused", boolean.class))
					|| Boolean.TRUE.equals(get(runtime, "completed", boolean.class))) {
				return OptionalLong.empty();
			}
			// The current entry index must fall inside the entries list, which is capped at 1024
			// entries; for example, index 2 with 2 entries returns empty.
			if (!(get(runtime, "currentEntry", int.class) instanceof Integer index)
					|| !(get(schedule, "entries", List.class) instanceof List<?> entries)
					|| entries.size() > 1024
					|| index < 0 || index >= entries.size()) {
				return OptionalLong.empty();
			}
			Object entry = entries.get(index);
			if (entry == null || entry.getClass() != type(frame, ".content.trains.schedule.ScheduleEntry")) {
				return OptionalLong.empty();
			}
			Object instruction = get(entry, "instruction",
					type(frame, ".content.trains.schedule.destination.ScheduleInstruction"));
			// Only an entry whose instruction is exactly the destination class and reports that it
			// supports conditions is measured.
			if (instruction == null || instruction.getClass()
					!= type(frame, ".content.trains.schedule.destination.DestinationInstruction")
					|| !Boolean.TRUE.equals(call(instruction, "supportsConditions", boolean.class))) {
				return OptionalLong.empty();
			}
			// Condition branches, their progress indices and their context tags are parallel lists
			// that must all have the same size, from 1 to 64.
			if (!(get(entry, "conditions", List.class) instanceof List<?> branches)
					|| branches.isEmpty() || branches.size() > 64
					|| !(get(runtime, "conditionProgress", List.class)
							instanceof List<?> progress)
					|| progress.size() != branches.size()
					|| !(get(runtime, "conditionContext", List.class)
							instanceof List<?> contexts)
					|| contexts.size() != branches.size()) {
				return OptionalLong.empty();
			}
			int count = branches.size();
			if (count < 1 || count > 64) {
				return OptionalLong.empty();
			}
			ArrayList<NpcTrainDwellPolicy.Wait> waits = new ArrayList<>();
			for (int i = 0; i < count; i++) {
				// Each branch's progress index selects the condition it is waiting on; a branch
				// over 256 entries, an out-of-range index or a non-tag context rejects the whole
				// estimate.
				if (!(branches.get(i) instanceof List<?> list) || list.size() > 256
						|| !(progress.get(i) instanceof Integer at) || at < 0 || at >= list.size()
						|| !(contexts.get(i) instanceof CompoundTag context)) {
					return OptionalLong.empty();
				}
				Object condition = list.get(at);
				// Every current condition must be exactly the scheduled-delay class with a
				// verified clock, since any other kind of condition leaves the bound unknown.
				if (condition == null || condition.getClass() !=
						type(frame, ".content.trains.schedule.condition.ScheduledDelay")
						|| !CLOCK.get(condition.getClass())) {
					return OptionalLong.empty();
				}
				// A Time entry holding a non-int tag rejects the estimate, while an absent Time
				// counts as 0 elapsed ticks.
				if (context.get("Time") != null && !(context.get("Time") instanceof IntTag)
						|| !(call(condition, "totalWaitTicks", int.class) instanceof Integer total)) {
					return OptionalLong.empty();
				}
				// Each Wait records the branch's total wait ticks and its elapsed Time, for
				// example a total of 200 with Time 50.
				waits.add(new NpcTrainDwellPolicy.Wait(true, total, context.getIntOr("Time", 0)));
			}
			// Re-reads every value used above and compares by identity, so a runtime that
			// advanced, replaced its lists or left the stop during the loop yields empty instead
			// of a stale bound.
			if (get(train, "runtime", type(frame, ".content.trains.schedule.ScheduleRuntime")) != runtime
					|| get(runtime, "schedule", type(frame, ".content.trains.schedule.Schedule")) != schedule
					|| !get(runtime, "currentEntry", int.class).equals(index)
					|| get(runtime, "state", type(frame, ".content.trains.schedule.ScheduleRuntime$State")) != state
					|| get(entry, "conditions", List.class) != branches
					|| get(runtime, "conditionProgress", List.class) != progress
					|| get(runtime, "conditionContext", List.class) != contexts
					|| branches.size() != count || progress.size() != count || contexts.size() != count
					|| Boolean.TRUE.equals(get(runtime, "paused", boolean.class))
					|| Boolean.TRUE.equals(get(runtime, "completed", boolean.class))
					|| get(navigation, "destination",
							type(frame, ".content.trains.station.GlobalStation")) != null
					|| !NpcCreateWalkAccess.stillStopped(frame)) {
				return OptionalLong.empty();
			}
			// Combining the per-branch waits into a single value is left to NpcTrainDwellPolicy.
			return NpcTrainDwellPolicy.lowerBound(waits);
		} catch (ReflectiveOperationException | RuntimeException | LinkageError unknown) {
			return OptionalLong.empty();
		}
	}
}
