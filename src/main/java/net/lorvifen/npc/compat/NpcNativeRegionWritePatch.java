/*
 * Finds, in a class under net/minecraft, the one private void method that writes a pending entry's
 * payload through a storage field and then completes that entry's future, and inserts a call right
 * after that write. supports reads class bytes from the class loader and only reports whether such
 * a site exists; apply changes an already parsed ClassNode by adding the call, a static bridge
 * method and three synthetic fields. Both rely on the same site() matching. The bridge forwards
 * the receiver, first argument and payload to NpcNativeRegionWriteAccess.nativeWritten, and after
 * its first non-fatal throwable sets a flag so later writes skip the forward.
 */
package net.lorvifen.npc.compat;

import java.io.IOException;
import java.io.InputStream;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.FrameNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TryCatchBlockNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

/** Patches a Minecraft region write method at class-transform time so each written payload is reported to NpcNativeRegionWriteAccess. */
public final class NpcNativeRegionWritePatch {
    /**
     * Names of the added members; site() refuses any class that already has a field named MARKER,
     * FAILED or TARGET or a method named BRIDGE, so apply never patches a class twice.
     */
    public static final String MARKER = "dnpc$regionWriteHook";
    public static final String FAILED = "dnpc$regionWriteFailed";
    public static final String BRIDGE = "dnpc$observeRegionWrite";
    public static final String TARGET = "dnpc$regionWriteTarget";
    /**
     * (Object, Object, Object)void is the descriptor of both the bridge and the nativeWritten it
     * calls; the typed receiver, argument and payload are passed where Object is expected.
     */
    private static final String DESC = "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Object;)V";
    private static final String ACCESS = "net/lorvifen/npc/NpcNativeRegionWriteAccess";

    private NpcNativeRegionWritePatch() {}

    /**
     * Converts a dotted binary name to a resource path and parses it without debug info or frames,
     * which site() does not use; a missing resource or any read, parse or linkage failure gives
     * false instead of an exception.
     */
    public static boolean supports(String binary) {
        try (InputStream in = NpcNativeRegionWritePatch.class.getClassLoader()
                .getResourceAsStream(binary.replace('.', '/') + ".class")) {
            if (in == null) return false;
            ClassNode node = new ClassNode();
            new ClassReader(in).accept(node, ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
            return site(node) != null;
        } catch (IOException | RuntimeException | LinkageError unavailable) {
            return false;
        }
    }

    /**
     * Returns false and leaves node unchanged unless site() finds exactly one match; otherwise it
     * pushes this, the first argument and the second argument's payload field, then calls the
     * bridge, which returns void, so the stack after the hook is the same as before it.
     */
    public static boolean apply(ClassNode node) {
        Site site = site(node);
        if (site == null) return false;
        InsnList insert = new InsnList();
        insert.add(new VarInsnNode(Opcodes.ALOAD, 0));
        insert.add(new VarInsnNode(Opcodes.ALOAD, 1));
        insert.add(new VarInsnNode(Opcodes.ALOAD, 2));
        insert.add(new FieldInsnNode(Opcodes.GETFIELD, site.payload.owner, site.payload.name, site.payload.desc));
        insert.add(new MethodInsnNode(Opcodes.INVOKESTATIC, node.name, BRIDGE, DESC, false));
        site.method.instructions.insert(site.write, insert);
        // The hook holds at most three values at once (this, first argument, second argument,
        // whose slot the GETFIELD payload then replaces), so three extra slots cover it.
        site.method.maxStack += 3;
        // FAILED starts false and only the bridge sets it; MARKER is the constant 1 and TARGET
        // holds the patched method's name, both as constant values.
        node.fields.add(new FieldNode(Opcodes.ACC_PRIVATE | Opcodes.ACC_STATIC | Opcodes.ACC_VOLATILE | Opcodes.ACC_SYNTHETIC, FAILED, "Z", null, null));
        node.fields.add(new FieldNode(Opcodes.ACC_PRIVATE | Opcodes.ACC_STATIC | Opcodes.ACC_FINAL | Opcodes.ACC_SYNTHETIC, MARKER, "I", null, 1));
        node.fields.add(new FieldNode(Opcodes.ACC_PRIVATE | Opcodes.ACC_STATIC | Opcodes.ACC_FINAL | Opcodes.ACC_SYNTHETIC, TARGET, "Ljava/lang/String;", null, site.method.name));
        node.methods.add(bridge(node.name));
        return true;
    }

    /**
     * Steps back over labels, line numbers and frames, whose opcode is -1, so debug nodes do not
     * break the pattern; returns null at the start of the list.
     */
    private static AbstractInsnNode previous(AbstractInsnNode node) {
        for (AbstractInsnNode item = node.getPrevious(); item != null; item = item.getPrevious()) if (item.getOpcode() >= 0) return item;
        return null;
    }

    /**
     * A null node fails the instanceof test, so chained previous() calls that run off the list
     * start are simply false.
     */
    private static boolean load(AbstractInsnNode node, int slot) {
        return node instanceof VarInsnNode var && var.getOpcode() == Opcodes.ALOAD && var.var == slot;
    }

    /**
     * Returns null when the class is outside net/minecraft or already patched, or when there is no
     * matching method or more than one; a second write or second complete call inside one
     * candidate also returns null for the whole class instead of choosing one.
     */
    private static Site site(ClassNode node) {
        if (node == null || !node.name.startsWith("net/minecraft/")) return null;
        if (node.fields.stream().anyMatch(field -> field.name.equals(MARKER) || field.name.equals(FAILED) || field.name.equals(TARGET))) return null;
        if (node.methods.stream().anyMatch(method -> method.name.equals(BRIDGE))) return null;
        Site result = null;
        for (MethodNode method : node.methods) {
            // only private, concrete instance methods
            if ((method.access & (Opcodes.ACC_PRIVATE | Opcodes.ACC_ABSTRACT | Opcodes.ACC_NATIVE | Opcodes.ACC_STATIC)) != Opcodes.ACC_PRIVATE) continue;
            if (!Type.getReturnType(method.desc).equals(Type.VOID_TYPE)) continue;
            // Methods with more than 256 instruction nodes, pseudo-nodes included, are skipped.
            if (method.instructions.size() > 256) continue;
            Type[] arguments = Type.getArgumentTypes(method.desc);
            // Exactly two non-array reference parameters; the second must be listed in
            // innerClasses as a member of this class, and its fields are what the pattern reads.
            if (arguments.length != 2 || arguments[0].getSort() != Type.OBJECT || arguments[1].getSort() != Type.OBJECT) continue;
            String pending = arguments[1].getInternalName();
            if (node.innerClasses.stream().noneMatch(item -> item.name.equals(pending) && node.name.equals(item.outerName))) continue;
            MethodInsnNode write = null;
            MethodInsnNode complete = null;
            FieldInsnNode payload = null;
            int failures = 0;
            for (AbstractInsnNode instruction : method.instructions) {
                if (!(instruction instanceof MethodInsnNode call)) continue;
                // A candidate write is a non-interface virtual call on a net/minecraft owner whose
                // first parameter has the first argument's type and which returns void.
                if (call.getOpcode() == Opcodes.INVOKEVIRTUAL && !call.itf && call.owner.startsWith("net/minecraft/")
                        && call.desc.startsWith("(" + arguments[0].getDescriptor()) && call.desc.endsWith(")V")) {
                    // Requires exactly ALOAD 0, GETFIELD this.<field of the call owner's type>,
                    // ALOAD 1, ALOAD 2, GETFIELD pending.<object field> before the call, whose
                    // descriptor must be exactly those two types; a call without this shape is
                    // ignored, not rejected.
                    AbstractInsnNode field = previous(call);
                    if (!(field instanceof FieldInsnNode value) || value.getOpcode() != Opcodes.GETFIELD
                            || !value.owner.equals(pending) || Type.getType(value.desc).getSort() != Type.OBJECT
                            || !load(previous(field), 2) || !load(previous(previous(field)), 1)) continue;
                    AbstractInsnNode storage = previous(previous(previous(field)));
                    if (!(storage instanceof FieldInsnNode store) || store.getOpcode() != Opcodes.GETFIELD
                            || !store.owner.equals(node.name) || !store.desc.equals("L" + call.owner + ";")
                            || !load(previous(store), 0)
                            || !call.desc.equals("(" + arguments[0].getDescriptor() + value.desc + ")V")) continue;
                    if (write != null) return null;
                    write = call; payload = value;
                }
                // Across the whole method, complete(Object) must appear exactly once and
                // completeExceptionally(Throwable) exactly once.
                if (call.owner.equals("java/util/concurrent/CompletableFuture") && call.name.equals("complete")
                        && call.desc.equals("(Ljava/lang/Object;)Z")) {
                    if (complete != null) return null;
                    complete = call;
                }
                if (call.owner.equals("java/util/concurrent/CompletableFuture") && call.name.equals("completeExceptionally")
                        && call.desc.equals("(Ljava/lang/Throwable;)Z")) failures++;
            }
            // The write must also come before the complete call in instruction order.
            if (write == null || payload == null || complete == null || failures != 1
                    || method.instructions.indexOf(write) >= method.instructions.indexOf(complete)) continue;
            // There must be a single handler, catching Exception or IOException, whose range
            // [start, end) contains the write.
            if (method.tryCatchBlocks.size() != 1) continue;
            TryCatchBlockNode handler = method.tryCatchBlocks.get(0);
            if (!handler.type.equals("java/lang/Exception") && !handler.type.equals("java/io/IOException")) continue;
            if (method.instructions.indexOf(write) < method.instructions.indexOf(handler.start)
                    || method.instructions.indexOf(write) >= method.instructions.indexOf(handler.end)) continue;
            // expect pending.future.complete(null) directly after the write
            AbstractInsnNode next = write.getNext();
            while (next != null && next.getOpcode() < 0) next = next.getNext();
            // Skipping pseudo-instructions at each step, the write must be followed directly by
            // ALOAD 2, GETFIELD pending.<CompletableFuture field>, ACONST_NULL and the one
            // complete call found above.
            if (!load(next, 2)) continue;
            next = next.getNext();
            while (next != null && next.getOpcode() < 0) next = next.getNext();
            if (!(next instanceof FieldInsnNode returned) || returned.getOpcode() != Opcodes.GETFIELD
                    || !returned.owner.equals(pending) || !returned.desc.equals("Ljava/util/concurrent/CompletableFuture;")) continue;
            next = next.getNext();
            while (next != null && next.getOpcode() < 0) next = next.getNext();
            if (next == null || next.getOpcode() != Opcodes.ACONST_NULL) continue;
            next = next.getNext();
            while (next != null && next.getOpcode() < 0) next = next.getNext();
            if (next != complete) continue;
            // A second method that passes every test makes the class ambiguous, so nothing is
            // patched.
            if (result != null) return null;
            result = new Site(method, write, payload);
        }
        return result;
    }

    /**
     * Builds a method that returns at once when FAILED is set, otherwise forwards its three
     * arguments to nativeWritten inside a try range covering only that call; a caught
     * VirtualMachineError or ThreadDeath is rethrown, any other throwable is dropped and FAILED
     * set, so one failure stops the forward for this class while the write itself goes on.
     */
    private static MethodNode bridge(String owner) {
        MethodNode method = new MethodNode(Opcodes.ACC_PRIVATE | Opcodes.ACC_STATIC | Opcodes.ACC_SYNTHETIC, BRIDGE, DESC, null, null);
        InsnList code = method.instructions;
        LabelNode start = new LabelNode();
        LabelNode end = new LabelNode();
        LabelNode disabled = new LabelNode();
        LabelNode isolation = new LabelNode();
        code.add(new FieldInsnNode(Opcodes.GETSTATIC, owner, FAILED, "Z"));
        code.add(new JumpInsnNode(Opcodes.IFEQ, start));
        code.add(new InsnNode(Opcodes.RETURN));
        code.add(start);
        // Frames are built by hand: F_SAME keeps the three parameter locals, and the F_SAME1
        // frames below carry the caught Throwable as the one stack item.
        code.add(new FrameNode(Opcodes.F_SAME, 0, null, 0, null));
        for (int i = 0; i < 3; i++) code.add(new VarInsnNode(Opcodes.ALOAD, i));
        code.add(new MethodInsnNode(Opcodes.INVOKESTATIC, ACCESS, "nativeWritten", DESC, false));
        code.add(end);
        code.add(new InsnNode(Opcodes.RETURN));
        code.add(disabled);
        code.add(new FrameNode(Opcodes.F_SAME1, 0, null, 1, new Object[]{"java/lang/Throwable"}));
        // Each DUP keeps the throwable while instanceof consumes a copy; POP drops it before the
        // flag is set, and ATHROW at isolation rethrows the kept copy.
        code.add(new InsnNode(Opcodes.DUP));
        code.add(new TypeInsnNode(Opcodes.INSTANCEOF, "java/lang/VirtualMachineError"));
        code.add(new JumpInsnNode(Opcodes.IFNE, isolation));
        code.add(new InsnNode(Opcodes.DUP));
        code.add(new TypeInsnNode(Opcodes.INSTANCEOF, "java/lang/ThreadDeath"));
        code.add(new JumpInsnNode(Opcodes.IFNE, isolation));
        code.add(new InsnNode(Opcodes.POP));
        code.add(new InsnNode(Opcodes.ICONST_1));
        code.add(new FieldInsnNode(Opcodes.PUTSTATIC, owner, FAILED, "Z"));
        code.add(new InsnNode(Opcodes.RETURN));
        code.add(isolation);
        code.add(new FrameNode(Opcodes.F_SAME1, 0, null, 1, new Object[]{"java/lang/Throwable"}));
        code.add(new InsnNode(Opcodes.ATHROW));
        method.tryCatchBlocks.add(new TryCatchBlockNode(start, end, disabled, "java/lang/Throwable"));
        // Three locals for the three parameters, and at most three stack values while loading
        // them.
        method.maxStack = 3;
        method.maxLocals = 3;
        return method;
    }

    /**
     * The matched method, the write call the hook follows, and the payload field read whose owner,
     * name and descriptor the inserted GETFIELD repeats.
     */
    private record Site(MethodNode method, MethodInsnNode write, FieldInsnNode payload) {}
}
