/*
 * Decides from class files parsed with ASM, without loading them, whether code that refers to
 * optional mods can link on the current classpath, and turns off a feature for the session once it
 * does fail to link. ready, readyMethod and mixin walk a class's signatures and bytecode and check
 * every reference whose owner falls under an optional() prefix against parsed class files. Both
 * the parsed classes and each verdict are cached in static maps that nothing here clears. run and
 * call wrap feature code and turn a LinkageError into a logged entry in the same disabled set the
 * ready checks consult first.
 */
package net.lorvifen.npc.compat;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Handle;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.InnerClassNode;
import org.objectweb.asm.tree.InvokeDynamicInsnNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.slf4j.LoggerFactory;

/** Checks third-party API visible on the current classpath before a piece of code is allowed to link. */
public final class NpcOptionalApi {
	private static final ClassLoader LOADER = NpcOptionalApi.class.getClassLoader();
	/**
	 * Keyed by internal name; CLASSES holds nodes read without method bodies, CODE with them. A
	 * missing or unreadable class is stored as an empty Optional, so the lookup is not repeated.
	 */
	private static final Map<String, Optional<ClassNode>> CLASSES = new ConcurrentHashMap<>();
	private static final Map<String, Optional<ClassNode>> CODE = new ConcurrentHashMap<>();
	/**
	 * PRESENT caches has() by the name as passed; READY caches verdicts by feature name and by
	 * mixin:target:mixin keys; DISABLED holds features that hit a LinkageError.
	 */
	private static final Map<String, Boolean> PRESENT = new ConcurrentHashMap<>();
	private static final Map<String, Boolean> READY = new ConcurrentHashMap<>();
	private static final Set<String> DISABLED = ConcurrentHashMap.newKeySet();

	private NpcOptionalApi() {
	}

	private static ClassNode info(String binary) {
		return read(binary, false);
	}

	private static ClassNode code(String binary) {
		return read(binary, true);
	}

	/**
	 * Adds SKIP_CODE for the info variant; IllegalArgumentException covers class files ASM cannot
	 * parse. Absent or unreadable classes come back as null.
	 */
	private static ClassNode read(String binary, boolean code) {
		return (code ? CODE : CLASSES).computeIfAbsent(binary.replace('.', '/'), name -> {
			try (InputStream in = LOADER.getResourceAsStream(name + ".class")) {
				if (in == null) return Optional.empty();
				ClassNode node = new ClassNode();
				new ClassReader(in).accept(node, ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES | (code ? 0 : ClassReader.SKIP_CODE));
				return Optional.of(node);
			} catch (IOException | IllegalArgumentException | LinkageError unavailable) {
				return Optional.empty();
			}
		}).orElse(null);
	}

	/** Reports whether a class file is visible to this class loader. */
	public static boolean has(String binary) {
		// The key is the name as given, so a dotted and a slashed form get separate entries with
		// the same answer, since info() converts dots itself.
		return PRESENT.computeIfAbsent(binary, name -> info(name) != null);
	}

	/**
	 * Owners under these prefixes may be absent at runtime. Everything else, including
	 * net/lorvifen/npc, is assumed present and never checked.
	 */
	private static boolean optional(String name) {
		return name.startsWith("net/lorvifen/") && !name.startsWith("net/lorvifen/npc/")
				|| name.startsWith("software/bernie/")
				|| name.startsWith("top/theillusivec4/")
				|| name.startsWith("com/cobblemon/")
				|| name.startsWith("immersive_melodies/")
				|| name.startsWith("vectorwing/");
	}

	/**
	 * Only object types under an optional prefix must be present; primitives and other packages
	 * pass. Arrays recurse to the element type, and a method type passes when its return and each
	 * argument pass, e.g. (Lsoftware/bernie/X;)V needs software/bernie/X.
	 */
	private static boolean type(Type type) {
		if (type.getSort() == Type.ARRAY) return type(type.getElementType());
		if (type.getSort() == Type.METHOD) {
			if (!type(type.getReturnType())) return false;
			for (Type arg : type.getArgumentTypes()) if (!type(arg)) return false;
		}
		return type.getSort() != Type.OBJECT || !optional(type.getInternalName()) || has(type.getInternalName());
	}

	/**
	 * Searches owner, then its superclass chain, then interfaces, matching name and descriptor
	 * exactly and, when staticOnly is non-null, staticness. seen stops cycles and repeated
	 * interfaces, and a revisited owner counts as not found. Constructors are only sought on the
	 * owner itself, and static method lookups skip interfaces; field lookups and lookups of either
	 * staticness still search them.
	 */
	private static boolean member(String owner, String name, String desc, boolean field, Boolean staticOnly, Set<String> seen) {
		if (!seen.add(owner)) return false;
		ClassNode c = info(owner);
		if (c == null) return false;
		if (field) {
			for (FieldNode candidate : c.fields) {
				if (candidate.name.equals(name) && candidate.desc.equals(desc)
						&& (staticOnly == null || (candidate.access & Opcodes.ACC_STATIC) != 0 == staticOnly)) return true;
			}
		} else for (MethodNode candidate : c.methods) {
			if (candidate.name.equals(name) && candidate.desc.equals(desc)
					&& (staticOnly == null || (candidate.access & Opcodes.ACC_STATIC) != 0 == staticOnly)) return true;
		}
		if (name.equals("<init>")) return false;
		if (c.superName != null && member(c.superName, name, desc, field, staticOnly, seen)) return true;
		if (field || !Boolean.TRUE.equals(staticOnly)) for (String iface : c.interfaces) {
			if (member(iface, name, desc, field, staticOnly, seen)) return true;
		}
		return false;
	}

	/** Reports whether an exact method signature is visible, including inherited methods. */
	public static boolean method(String owner, String name, String desc) {
		return member(owner.replace('.', '/'), name, desc, false, null, new HashSet<>());
	}

	private static boolean reference(String owner, String name, String desc, boolean field, boolean staticOnly) {
		// Owners outside optional() pass without reading anything; otherwise every type in the
		// descriptor must be present and the member must resolve.
		return !optional(owner) || type(Type.getType(desc)) && member(owner, name, desc, field, staticOnly, new HashSet<>());
	}

	/**
	 * Tags up to H_PUTSTATIC are the four field handle kinds; only GETSTATIC, PUTSTATIC and
	 * INVOKESTATIC count as static, so special, virtual, interface and constructor handles are
	 * sought as instance members.
	 */
	private static boolean handle(Handle handle) {
		int tag = handle.getTag();
		return reference(handle.getOwner(), handle.getName(), handle.getDesc(), tag <= Opcodes.H_PUTSTATIC,
				tag == Opcodes.H_GETSTATIC || tag == Opcodes.H_PUTSTATIC || tag == Opcodes.H_INVOKESTATIC);
	}

	/**
	 * Checks one class, or with methodName only that method and its lambda$name$ bodies, plus
	 * supertypes and field types: signatures, method calls, field accesses, type instructions,
	 * class constants, invokedynamic descriptors and bootstrap arguments. A class already in seen
	 * counts as passing, which ends recursion. Returns false if methodName matched no method.
	 */
	private static boolean inspect(String className, String methodName, Set<String> seen) {
		className = className.replace('.', '/');
		if (!seen.add(className)) return true;
		ClassNode node = code(className);
		if (node == null) return false;
		if (node.superName != null && optional(node.superName) && !has(node.superName)) return false;
		for (String iface : node.interfaces) if (optional(iface) && !has(iface)) return false;
		for (FieldNode field : node.fields) if (!type(Type.getType(field.desc))) return false;
		boolean complete = methodName == null;
		for (MethodNode method : node.methods) {
			if (methodName != null && !method.name.equals(methodName)
					&& !method.name.startsWith("lambda$" + methodName + "$")) continue;
			complete = true;
			if (!type(Type.getMethodType(method.desc))) return false;
			for (AbstractInsnNode insn : method.instructions) {
				if (insn instanceof MethodInsnNode call && !reference(call.owner, call.name, call.desc,
						false, call.getOpcode() == Opcodes.INVOKESTATIC)) return false;
				if (insn instanceof FieldInsnNode field && !reference(field.owner, field.name, field.desc,
						true, field.getOpcode() == Opcodes.GETSTATIC || field.getOpcode() == Opcodes.PUTSTATIC)) return false;
				if (insn instanceof TypeInsnNode use && optional(use.desc) && !has(use.desc)) return false;
				if (insn instanceof LdcInsnNode constant && constant.cst instanceof Type t && !type(t)) return false;
				if (insn instanceof InvokeDynamicInsnNode call) {
					if (!type(Type.getMethodType(call.desc))) return false;
					for (Object arg : call.bsmArgs) {
						if (arg instanceof Type t && !type(t)) return false;
						if (arg instanceof Handle handle && !handle(handle)) return false;
					}
				}
			}
		}
		// For a whole-class check, nested classes named className$... are checked with the same
		// seen set, so the inner and anonymous classes the feature uses must pass too.
		if (methodName == null) for (InnerClassNode inner : node.innerClasses) {
			if (inner.name.startsWith(className + "$") && !inspect(inner.name, null, seen)) return false;
		}
		return complete;
	}

	/** Pre-checks every statically referenced optional class, field, method, and type before the feature class can link. */
	public static boolean ready(String feature, String className) {
		if (DISABLED.contains(feature)) return false;
		// A disabled feature fails before any cache lookup; the verdict is cached under the
		// feature name alone, so a later call with the same feature and another class gets the
		// first result.
		Boolean cached = READY.get(feature);
		if (cached != null) return cached;
		return READY.computeIfAbsent(feature, ignored -> inspect(className, null, new HashSet<>()));
	}

	public static boolean ready(String feature, String... classNames) {
		if (DISABLED.contains(feature)) return false;
		Boolean cached = READY.get(feature);
		if (cached != null) return cached;
		return READY.computeIfAbsent(feature, ignored -> {
			// Every class must pass, each with its own seen set, so a class reached from two names
			// is inspected once per name.
			for (String name : classNames) if (!inspect(name, null, new HashSet<>())) return false;
			return true;
		});
	}

	/**
	 * Same caching as ready, but only the named method and its lambdas are scanned, along with the
	 * class's supertypes and field types; nested classes are not visited.
	 */
	public static boolean readyMethod(String feature, String className, String methodName) {
		if (DISABLED.contains(feature)) return false;
		Boolean cached = READY.get(feature);
		if (cached != null) return cached;
		return READY.computeIfAbsent(feature, ignored -> inspect(className, methodName, new HashSet<>()));
	}

	/** Disables an optional feature after a linkage error for the rest of the session. */
	public static void failed(String feature, LinkageError error) {
		// add is true only for a feature's first failure, so each feature is logged once.
		if (DISABLED.add(feature)) LoggerFactory.getLogger("lorvifen_npc")
				.warn("Optional integration {} disabled for this session: {}", feature, error.toString());
	}

	/**
	 * A disabled feature's action is not run; only LinkageError, such as NoClassDefFoundError or
	 * NoSuchMethodError, disables the feature, and any other exception reaches the caller.
	 */
	public static boolean run(String feature, Runnable action) {
		if (DISABLED.contains(feature)) return false;
		try {
			action.run();
			return true;
		} catch (LinkageError error) {
			failed(feature, error);
			return false;
		}
	}

	/**
	 * Like run, but returns the action's value, or fallback when the feature is disabled or fails
	 * to link.
	 */
	public static <T> T call(String feature, Supplier<T> action, T fallback) {
		if (DISABLED.contains(feature)) return fallback;
		try {
			return action.get();
		} catch (LinkageError error) {
			failed(feature, error);
			return fallback;
		}
	}

	/**
	 * Matches by descriptor suffix, so "/Shadow;" finds a Shadow annotation from any package; a
	 * null list gives null.
	 */
	private static AnnotationNode annotation(List<AnnotationNode> annotations, String suffix) {
		if (annotations != null) for (AnnotationNode annotation : annotations) if (annotation.desc.endsWith(suffix)) return annotation;
		return null;
	}

	/**
	 * ASM stores annotation values as alternating name and value entries, hence the step of two;
	 * keys left at their default are not stored and come back null.
	 */
	private static Object value(AnnotationNode annotation, String key) {
		if (annotation == null || annotation.values == null) return null;
		for (int i = 0; i < annotation.values.size(); i += 2) {
			if (annotation.values.get(i).equals(key)) return annotation.values.get(i + 1);
		}
		return null;
	}

	private static boolean selector(ClassNode target, String selector, MethodNode handler) {
		int at = selector.indexOf('(');
		String name = at < 0 ? selector : selector.substring(0, at);
		Type[] args = Type.getArgumentTypes(handler.desc);
		int prefix = 0;
		while (prefix < args.length && !args[prefix].getDescriptor().contains("/callback/CallbackInfo")) prefix++;
		for (MethodNode candidate : target.methods) {
			if (!candidate.name.equals(name) || at >= 0 && !candidate.desc.equals(selector.substring(at))) continue;
			// With nothing before the callback parameter, a name (and descriptor, if given) match
			// is enough.
			if (prefix == 0) return true;
			Type[] targetArgs = Type.getArgumentTypes(candidate.desc);
			if (targetArgs.length < prefix) continue;
			boolean matches = true;
			for (int i = 0; i < prefix; i++) {
				if (args[i].equals(targetArgs[i])) continue;
				AnnotationNode coerce = handler.invisibleParameterAnnotations != null
						&& handler.invisibleParameterAnnotations.length > i
						? annotation(handler.invisibleParameterAnnotations[i], "/Coerce;") : null;
				if (coerce == null && handler.visibleParameterAnnotations != null
						&& handler.visibleParameterAnnotations.length > i) {
					coerce = annotation(handler.visibleParameterAnnotations[i], "/Coerce;");
				}
				if (coerce == null || args[i].getSort() != Type.OBJECT || targetArgs[i].getSort() != Type.OBJECT) matches = false;
			}
			if (matches) return true;
		}
		return false;
	}

	/** Validates a mixin class's shadows and required injector targets against its target class. */
	public static boolean mixin(String targetName, String mixinName) {
		// Cached in READY under mixin:target:mixin and not checked against DISABLED. Fails when
		// either class is missing, the mixin's own references fail inspect, a @Shadow field or
		// method (runtime-visible annotations only) is absent from the target and its supertypes,
		// or an @Inject without require = 0 has no matching method selector; an @Inject with no
		// method list also fails.
		return READY.computeIfAbsent("mixin:" + targetName + ":" + mixinName, ignored -> {
			ClassNode target = info(targetName);
			ClassNode mixin = info(mixinName);
			if (target == null || mixin == null || !inspect(mixinName, null, new HashSet<>())) return false;
			for (FieldNode field : mixin.fields) {
				if (annotation(field.visibleAnnotations, "/Shadow;") != null
						&& !member(target.name, field.name, field.desc, true, null, new HashSet<>())) return false;
			}
			for (MethodNode method : mixin.methods) {
				if (annotation(method.visibleAnnotations, "/Shadow;") != null
						&& !member(target.name, method.name, method.desc, false, null, new HashSet<>())) return false;
				AnnotationNode inject = annotation(method.visibleAnnotations, "/Inject;");
				if (inject == null || Integer.valueOf(0).equals(value(inject, "require"))) continue;
				Object selectors = value(inject, "method");
				boolean found = false;
				if (selectors instanceof List<?> names) for (Object name : names) {
					if (name instanceof String selector && selector(target, selector, method)) found = true;
				}
				if (!found) return false;
			}
			return true;
		});
	}
}
