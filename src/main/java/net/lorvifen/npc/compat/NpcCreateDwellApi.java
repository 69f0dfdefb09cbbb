/*
 * Inspects class files with ASM, without loading or initializing them, to confirm that train
 * classes under one of two accepted package prefixes have the shape NpcCreateDwellAccess reads.
 * headers checks instance fields and public methods by exact descriptor, with a Reader that parses
 * and caches class nodes for a single check. clock walks the instructions of the scheduled-delay
 * tickCompletion method with a Cursor and accepts it only if they match one fixed sequence that
 * reads, compares and increments the Time counter. Both return false instead of throwing on any
 * mismatch, missing resource or parse error.
 */
package net.lorvifen.npc.compat;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

/** Verifies the selected Create build exposes the conditions and exact scheduled-delay clock read-only. */
public final class NpcCreateDwellApi {
	private NpcCreateDwellApi() {
	}

	public static boolean headers(ClassLoader loader, String prefix) {
		// Any prefix outside the two listed packages is rejected before any class file is read.
		if (!Set.of("com.simibubi.create", "com.zurrtum.create").contains(prefix)) {
			return false;
		}
		// ASM works with internal names, so dots become slashes.
		String p = prefix.replace('.', '/');
		String train = p + "/content/trains/entity/Train";
		String runtime = p + "/content/trains/schedule/ScheduleRuntime";
		String navigation = p + "/content/trains/entity/Navigation";
		String schedule = p + "/content/trains/schedule/Schedule";
		String entry = p + "/content/trains/schedule/ScheduleEntry";
		try {
			Reader reader = new Reader(loader);
			// The checks short-circuit, so the first missing or retyped field stops the scan.
			return reader.field(train, "runtime", "L" + runtime + ";")
					&& reader.field(train, "navigation", "L" + navigation + ";")
					&& reader.field(navigation, "destination", "L" + p + "/content/trains/station/GlobalStation;")
					&& reader.field(runtime, "train", "L" + train + ";")
					&& reader.field(runtime, "schedule", "L" + schedule + ";")
					&& reader.field(runtime, "state", "L" + runtime + "$State;")
					&& reader.field(runtime, "paused", "Z")
					&& reader.field(runtime, "completed", "Z")
					&& reader.field(runtime, "currentEntry", "I")
					&& reader.field(runtime, "conditionProgress", "Ljava/util/List;")
					&& reader.field(runtime, "conditionContext", "Ljava/util/List;")
					&& reader.field(schedule, "entries", "Ljava/util/List;")
					&& reader.field(entry, "conditions", "Ljava/util/List;")
					&& reader.field(entry, "instruction",
							"L" + p + "/content/trains/schedule/destination/ScheduleInstruction;")
					&& reader.method(p + "/content/trains/schedule/destination/DestinationInstruction",
							"supportsConditions", "()Z", new HashSet<>())
					&& reader.method(p + "/content/trains/schedule/condition/ScheduledDelay",
							"totalWaitTicks", "()I", new HashSet<>());
		} catch (IOException | RuntimeException | LinkageError unsupported) {
			return false;
		}
	}

	/**
	 * Accepts the delay class only if tickCompletion counts elapsed ticks in its tag's Time int in
	 * exactly the expected way, so that Time can be read elsewhere as the wait already served.
	 */
	public static boolean clock(ClassLoader loader, String prefix) {
		if (!Set.of("com.simibubi.create", "com.zurrtum.create").contains(prefix)) {
			return false;
		}
		String owner = prefix.replace('.', '/') + "/content/trains/schedule/condition/ScheduledDelay";
		try (InputStream input = loader.getResourceAsStream(owner + ".class")) {
			if (input == null) {
				return false;
			}
			ClassNode node = new ClassNode();
			// Debug info and frames are skipped so the Cursor sees real instructions plus labels
			// only.
			new ClassReader(input).accept(node, ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
			List<MethodNode> methods = node.methods.stream()
					.filter(m -> m.name.equals("tickCompletion")).toList();
			// No tickCompletion, or more than one overload of it, means the shape is unknown.
			if (methods.size() != 1) {
				return false;
			}
			MethodNode method = methods.get(0);
			Type[] args = Type.getArgumentTypes(method.desc);
			// The method must take three arguments, the second the train and the third an object
			// tag, must return boolean and must have no exception handlers.
			if (args.length != 3 || Type.getReturnType(method.desc).getSort() != Type.BOOLEAN
					|| !args[1].getDescriptor().equals("L" + prefix.replace('.', '/') + "/content/trains/entity/Train;")
					|| args[2].getSort() != Type.OBJECT || !method.tryCatchBlocks.isEmpty()) {
				return false;
			}
			String tag = args[2].getInternalName();
			// The tag type may appear under either of the two listed internal names.
			if (!Set.of("net/minecraft/nbt/CompoundTag", "net/minecraft/class_2487").contains(tag)) {
				return false;
			}
			// Expected body: time = tag.getInt("Time"); if (time >= totalWaitTicks()) return true;
			// tag.putInt("Time", time + 1); requestDisplayIfNecessary(tag, time); return false;
			Cursor c = new Cursor(method);
			// In this instance method local 0 is this and local 3 is the tag argument; local 4
			// holds the time that was read.
			c.var(Opcodes.ALOAD, 3);
			c.text("Time");
			// One accepted form reads Time with a default of 0 through getIntOr, the other through
			// a one-argument getter; a leading ICONST_0 decides which call and descriptor are
			// expected.
			boolean defaultZero = c.peek() == Opcodes.ICONST_0;
			if (defaultZero) {
				c.op(Opcodes.ICONST_0);
			}
			c.call(tag, defaultZero ? Set.of("getIntOr") : Set.of("getInt", "m_128451_", "method_10550"),
					defaultZero ? "(Ljava/lang/String;I)I" : "(Ljava/lang/String;)I");
			c.var(Opcodes.ISTORE, 4);
			c.var(Opcodes.ILOAD, 4);
			c.var(Opcodes.ALOAD, 0);
			c.call(owner, Set.of("totalWaitTicks"), "()I");
			// The comparison jumps past the early return when time is below the total, and its
			// target must be the very next real instruction, otherwise the body has extra
			// branches.
			JumpInsnNode jump = c.jump(Opcodes.IF_ICMPLT);
			c.op(Opcodes.ICONST_1);
			c.op(Opcodes.IRETURN);
			if (real(jump.label) != c.next()) {
				return false;
			}
			c.var(Opcodes.ALOAD, 3);
			c.text("Time");
			c.var(Opcodes.ILOAD, 4);
			c.op(Opcodes.ICONST_1);
			c.op(Opcodes.IADD);
			// The store writes time plus one, so a tag holding Time 49 holds 50 after one tick.
			c.call(tag, Set.of("putInt", "m_128405_", "method_10569"), "(Ljava/lang/String;I)V");
			c.var(Opcodes.ALOAD, 0);
			c.var(Opcodes.ALOAD, 3);
			c.var(Opcodes.ILOAD, 4);
			c.call(owner, Set.of("requestDisplayIfNecessary"), "(L" + tag + ";I)V");
			c.op(Opcodes.ICONST_0);
			c.op(Opcodes.IRETURN);
			// Any instruction after the final return rejects the shape.
			return c.next() == null;
		} catch (IOException | RuntimeException | LinkageError unsupported) {
			return false;
		}
	}

	/**
	 * Skips labels, line numbers and frames, which ASM reports with a negative opcode, returning
	 * the first real instruction or null.
	 */
	private static AbstractInsnNode real(AbstractInsnNode node) {
		while (node != null && node.getOpcode() < 0) {
			node = node.getNext();
		}
		return node;
	}

	/**
	 * Loads class files as resources from one loader and caches parsed nodes, including absent
	 * ones, for the life of one headers call.
	 */
	private static final class Reader {
		final ClassLoader loader;
		final Map<String, Optional<ClassNode>> classes = new HashMap<>();

		Reader(ClassLoader loader) {
			this.loader = loader;
		}

		ClassNode node(String name) throws IOException {
			Optional<ClassNode> found = classes.get(name);
			if (found != null) {
				return found.orElse(null);
			}
			try (InputStream input = loader.getResourceAsStream(name + ".class")) {
				if (input == null) {
					classes.put(name, Optional.empty());
					return null;
				}
				ClassNode node = new ClassNode();
				// Code is skipped because only field and method signatures are checked.
				new ClassReader(input).accept(node, ClassReader.SKIP_CODE
						| ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
				classes.put(name, Optional.of(node));
				return node;
			}
		}

		/**
		 * A field matches only on exact name and descriptor, and it must be an instance field.
		 */
		boolean field(String owner, String name, String descriptor) throws IOException {
			ClassNode node = node(owner);
			return node != null && node.fields.stream()
					.anyMatch(f -> f.name.equals(name) && f.desc.equals(descriptor)
							&& (f.access & Opcodes.ACC_STATIC) == 0);
		}

		/**
		 * Searches the class, then its superclass, then its interfaces, depth-first; the seen set
		 * stops repeats and caps the walk at 16 distinct classes, and a class outside the two
		 * accepted packages ends that branch with false.
		 */
		boolean method(String owner, String name, String descriptor, Set<String> seen) throws IOException {
			if (!seen.add(owner) || seen.size() > 16 || (!owner.startsWith("com/simibubi/create/")
					&& !owner.startsWith("com/zurrtum/create/"))) {
				return false;
			}
			ClassNode node = node(owner);
			if (node == null) {
				return false;
			}
			// The method must be public and not static.
			if (node.methods.stream().anyMatch(m -> m.name.equals(name) && m.desc.equals(descriptor)
					&& (m.access & (Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC)) == Opcodes.ACC_PUBLIC)) {
				return true;
			}
			if (node.superName != null && method(node.superName, name, descriptor, seen)) {
				return true;
			}
			for (String parent : node.interfaces) {
				if (method(parent, name, descriptor, seen)) {
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * Walks a method's real instructions in order; each expectation consumes one instruction and
	 * throws IllegalArgumentException on mismatch, so clock reaches its end only if every step
	 * matched.
	 */
	private static final class Cursor {
		AbstractInsnNode at;

		Cursor(MethodNode method) {
			at = real(method.instructions.getFirst());
		}

		AbstractInsnNode next() {
			return at;
		}

		/**
		 * Returns -1 at the end so peeking never throws.
		 */
		int peek() {
			return at == null ? -1 : at.getOpcode();
		}

		/**
		 * Running out of instructions counts as a shape mismatch.
		 */
		AbstractInsnNode take() {
			if (at == null) {
				throw new IllegalArgumentException("dwell_clock_shape");
			}
			AbstractInsnNode result = at;
			at = real(at.getNext());
			return result;
		}

		void op(int code) {
			if (take().getOpcode() != code) {
				throw new IllegalArgumentException("dwell_clock_shape");
			}
		}

		void var(int code, int index) {
			AbstractInsnNode node = take();
			if (!(node instanceof VarInsnNode value) || value.getOpcode() != code || value.var != index) {
				throw new IllegalArgumentException("dwell_clock_shape");
			}
		}

		void text(String expected) {
			if (!(take() instanceof LdcInsnNode node) || !expected.equals(node.cst)) {
				throw new IllegalArgumentException("dwell_clock_shape");
			}
		}

		/**
		 * Matches only INVOKEVIRTUAL on the exact owner, with one of the allowed names and the
		 * exact descriptor.
		 */
		void call(String owner, Set<String> names, String descriptor) {
			if (!(take() instanceof MethodInsnNode node) || node.getOpcode() != Opcodes.INVOKEVIRTUAL
					|| !owner.equals(node.owner) || !names.contains(node.name) || !descriptor.equals(node.desc)) {
				throw new IllegalArgumentException("dwell_clock_shape");
			}
		}

		JumpInsnNode jump(int code) {
			if (!(take() instanceof JumpInsnNode node) || node.getOpcode() != code) {
				throw new IllegalArgumentException("dwell_clock_shape");
			}
			return node;
		}
	}
}
