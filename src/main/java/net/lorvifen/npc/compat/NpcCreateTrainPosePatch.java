/*
 * Injects, at load time, a call into a train carriage's `travel` method so that the carriage,
 * level and track graph are handed to `NpcCreateTrainPoseAccess.nativeTravelled` just before the
 * method returns its distance. `site` locates the single `travel` method with the expected
 * signature and checks that its tail is exactly "update anchors, manage entities, return
 * distance". `supports` runs that same check against the class bytes found on the class loader,
 * without changing anything. `apply` inserts the call and adds a synthetic bridge method, a
 * failure flag and a marker field. Because of the marker, `site` refuses a class that was already
 * patched.
 */
package net.lorvifen.npc.compat;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Set;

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
import org.objectweb.asm.tree.LookupSwitchInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TableSwitchInsnNode;
import org.objectweb.asm.tree.TryCatchBlockNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

public final class NpcCreateTrainPosePatch {
    /**
     * Name of the added static final int field; a class that already has it, or `FAILED` or
     * `BRIDGE`, is treated as patched and not matched again.
     */
    public static final String MARKER = "dnpc$logicalPoseHook";
    /**
     * Volatile static flag that the bridge sets after `nativeTravelled` throws an ordinary error,
     * so every later bridge call returns at once.
     */
    public static final String FAILED = "dnpc$logicalPoseFailed";
    public static final String BRIDGE = "dnpc$observeLogicalPose";
    private static final String ACCESS = "net/lorvifen/npc/compat/NpcCreateTrainPoseAccess";

    /**
     * The matched `travel` method and its only `DRETURN`, which is where the hook goes.
     */
    private record Site(MethodNode method, AbstractInsnNode returned) {
    }

    private NpcCreateTrainPosePatch() {
    }

    /**
     * Takes a dotted class name such as `a.b.C` and reads the resource `a/b/C.class`; a missing
     * resource, a read error or a failed parse all give false.
     */
    public static boolean supports(String target) {
        try (var stream = NpcCreateTrainPosePatch.class.getClassLoader().getResourceAsStream(target.replace('.', '/') + ".class")) {
            if (stream == null) return false;
            ClassNode node = new ClassNode();
            // Debug info and frames are skipped because only the instruction shape is checked, and
            // `previous` already steps over label pseudo-nodes.
            new ClassReader(stream).accept(node, ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
            return site(node) != null;
        } catch (IOException | RuntimeException | LinkageError unavailable) {
            return false;
        }
    }

    /**
     * Returns false and changes nothing unless `site` finds a match, so calling it on an
     * unsupported or already patched class leaves the class as it was.
     */
    public static boolean apply(ClassNode node) {
        var target = site(node);
        if (target == null) return false;
        var insert = new InsnList();
        insert.add(new VarInsnNode(Opcodes.ALOAD, 0));
        insert.add(new VarInsnNode(Opcodes.ALOAD, 1));
        insert.add(new VarInsnNode(Opcodes.ALOAD, 2));
        // Slots 0, 1 and 2 of `travel` hold this, the level and the track graph, because the
        // signature check in `site` fixed the first two arguments.
        insert.add(new MethodInsnNode(Opcodes.INVOKESTATIC, node.name, BRIDGE, "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Object;)V", false));
        // The call goes in front of the return, where the returned double already sits on the
        // stack; the bridge pops its three arguments and pushes nothing, so that value is what the
        // method returns.
        target.method().instructions.insertBefore(target.returned(), insert);
        // Three extra references sit on top of whatever the stack held at the return, so the stack
        // limit grows by that much.
        target.method().maxStack += 3;
        node.fields.add(new FieldNode(Opcodes.ACC_PRIVATE | Opcodes.ACC_SYNTHETIC | Opcodes.ACC_STATIC | Opcodes.ACC_VOLATILE, FAILED, Type.BOOLEAN_TYPE.getDescriptor(), null, null));
        node.methods.add(bridge(node.name));
        node.fields.add(new FieldNode(Opcodes.ACC_PRIVATE | Opcodes.ACC_SYNTHETIC | Opcodes.ACC_STATIC | Opcodes.ACC_FINAL, MARKER, Type.INT_TYPE.getDescriptor(), null, 2));
        return true;
    }

    /**
     * Builds a static bridge that calls `nativeTravelled` only while `FAILED` is false. Any
     * throwable is caught: `VirtualMachineError` and `ThreadDeath` are rethrown, and every other
     * one sets `FAILED` and returns normally, so `travel` itself never fails because of the hook.
     */
    private static MethodNode bridge(String owner) {
        var method = new MethodNode(Opcodes.ACC_PRIVATE | Opcodes.ACC_SYNTHETIC | Opcodes.ACC_STATIC, BRIDGE,
                "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Object;)V", null, null);
        var list = method.instructions;
        var start = new LabelNode();
        var end = new LabelNode();
        var failure = new LabelNode();
        var fatal = new LabelNode();
        list.add(new FieldInsnNode(Opcodes.GETSTATIC, owner, FAILED, Type.BOOLEAN_TYPE.getDescriptor()));
        list.add(new JumpInsnNode(Opcodes.IFEQ, start));
        list.add(new InsnNode(Opcodes.RETURN));
        list.add(start);
        // `start` is reached by a jump, so it needs a stack map frame, which here is the same as
        // the frame on entry.
        list.add(new FrameNode(Opcodes.F_SAME, 0, null, 0, null));
        list.add(new VarInsnNode(Opcodes.ALOAD, 0));
        list.add(new VarInsnNode(Opcodes.ALOAD, 1));
        list.add(new VarInsnNode(Opcodes.ALOAD, 2));
        list.add(new MethodInsnNode(Opcodes.INVOKESTATIC, ACCESS, "nativeTravelled",
                "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Object;)V", false));
        list.add(end);
        list.add(new InsnNode(Opcodes.RETURN));
        list.add(failure);
        // The handler is entered with the caught throwable as the single stack item, which
        // `F_SAME1` records.
        list.add(new FrameNode(Opcodes.F_SAME1, 0, null, 1, new Object[]{"java/lang/Throwable"}));
        // Each `instanceof` test consumes a copy of the throwable, so the original stays on the
        // stack for the rethrow at `fatal` or the `POP`.
        list.add(new InsnNode(Opcodes.DUP));
        list.add(new TypeInsnNode(Opcodes.INSTANCEOF, "java/lang/VirtualMachineError"));
        list.add(new JumpInsnNode(Opcodes.IFNE, fatal));
        list.add(new InsnNode(Opcodes.DUP));
        list.add(new TypeInsnNode(Opcodes.INSTANCEOF, "java/lang/ThreadDeath"));
        list.add(new JumpInsnNode(Opcodes.IFNE, fatal));
        list.add(new InsnNode(Opcodes.POP));
        list.add(new InsnNode(Opcodes.ICONST_1));
        list.add(new FieldInsnNode(Opcodes.PUTSTATIC, owner, FAILED, Type.BOOLEAN_TYPE.getDescriptor()));
        list.add(new InsnNode(Opcodes.RETURN));
        list.add(fatal);
        list.add(new FrameNode(Opcodes.F_SAME1, 0, null, 1, new Object[]{"java/lang/Throwable"}));
        list.add(new InsnNode(Opcodes.ATHROW));
        // Only the `nativeTravelled` call lies between `start` and `end`, so the early return when
        // `FAILED` is set is not covered by the handler.
        method.tryCatchBlocks.add(new TryCatchBlockNode(start, end, failure, "java/lang/Throwable"));
        // Three argument references at most on the stack; the three locals are the three
        // parameters.
        method.maxStack = 3;
        method.maxLocals = 3;
        return method;
    }

    /**
     * Walks backwards over labels, line numbers and frames, whose opcode is -1, and returns the
     * nearest real instruction, or null at the start of the list.
     */
    private static AbstractInsnNode previous(AbstractInsnNode node) {
        for (var current = node.getPrevious(); current != null; current = current.getPrevious()) {
            if (current.getOpcode() >= 0) return current;
        }
        return null;
    }

    private static boolean load(AbstractInsnNode node, int slot) {
        return node instanceof VarInsnNode var && var.getOpcode() == Opcodes.ALOAD && var.var == slot;
    }

    /**
     * Matches only non-interface `INVOKEVIRTUAL` calls with this exact owner, name and descriptor.
     */
    private static boolean call(AbstractInsnNode node, String owner, String name, String descriptor) {
        return node instanceof MethodInsnNode call && call.getOpcode() == Opcodes.INVOKEVIRTUAL && !call.itf
                && call.owner.equals(owner) && call.name.equals(name) && call.desc.equals(descriptor);
    }

    /**
     * Returns null for a null node, any other class name, an already patched class, or any
     * `travel` method that does not match; otherwise returns the method and its return
     * instruction.
     */
    private static Site site(ClassNode node) {
        if (node == null || !Set.of("com/simibubi/create/content/trains/entity/Carriage", "com/zurrtum/create/content/trains/entity/Carriage").contains(node.name)) {
            return null;
        }
        if (node.fields.stream().anyMatch(field -> field.name.equals(MARKER) || field.name.equals(FAILED))
                || node.methods.stream().anyMatch(method -> method.name.equals(BRIDGE))) {
            return null;
        }
        // For `com/simibubi/create/content/trains/entity/Carriage` the prefix is
        // `com/simibubi/create`, and the graph and point types are then expected in that same
        // package tree.
        var prefix = node.name.substring(0, node.name.indexOf("/content/"));
        var matches = node.methods.stream().filter(method -> method.name.equals("travel")).toList();
        if (matches.size() != 1) return null;
        var method = matches.get(0);
        var arguments = Type.getArgumentTypes(method.desc);
        // The method must be a concrete instance method returning double with the arguments
        // (level, graph, double, point, point, int). It must also have no try/catch blocks and at
        // most 4096 instructions.
        if ((method.access & (Opcodes.ACC_ABSTRACT | Opcodes.ACC_NATIVE | Opcodes.ACC_STATIC)) != 0
                || !Type.getReturnType(method.desc).equals(Type.DOUBLE_TYPE)
                || arguments.length != 6
                || !Set.of("Lnet/minecraft/world/level/Level;", "Lnet/minecraft/class_1937;").contains(arguments[0].getDescriptor())
                || !arguments[1].getDescriptor().equals("L" + prefix + "/content/trains/graph/TrackGraph;")
                || !arguments[2].equals(Type.DOUBLE_TYPE)
                || !arguments[3].getDescriptor().equals("L" + prefix + "/content/trains/entity/TravellingPoint;")
                || !arguments[3].equals(arguments[4])
                || !arguments[5].equals(Type.INT_TYPE)
                || !method.tryCatchBlocks.isEmpty() || method.instructions.size() > 4096) {
            return null;
        }
        AbstractInsnNode returned = null;
        int anchors = 0;
        int manage = 0;
        for (var instruction : method.instructions) {
            int opcode = instruction.getOpcode();
            // The range `IRETURN` to `RETURN` covers every return opcode, so a second return of
            // any kind, or one that is not `DRETURN`, rejects the method.
            if (opcode >= Opcodes.IRETURN && opcode <= Opcodes.RETURN) {
                if (opcode != Opcodes.DRETURN || returned != null) return null;
                returned = instruction;
            }
            if (call(instruction, node.name, "updateContraptionAnchors", "()V")) anchors++;
            if (call(instruction, node.name, "manageEntities", "(" + arguments[0].getDescriptor() + ")V")) manage++;
        }
        // Each of the two calls must appear exactly once in the whole method, so the tail matched
        // below is their only use.
        if (returned == null || anchors != 1 || manage != 1) return null;
        var value = previous(returned);
        // The distance is read in one of two ways: `getValue()` followed by unboxing with
        // `doubleValue()`, or a direct `doubleValue()` on the `MutableDouble`.
        if (call(value, "java/lang/Double", "doubleValue", "()D")) {
            value = previous(value);
            if (!call(value, "org/apache/commons/lang3/mutable/MutableDouble", "getValue", "()Ljava/lang/Double;")) return null;
            value = previous(value);
        } else if (call(value, "org/apache/commons/lang3/mutable/MutableDouble", "doubleValue", "()D")) {
            value = previous(value);
        } else {
            return null;
        }
        // Slots 0 to 7 hold the parameters (this, level, graph, a double taking two slots, two
        // points, an int), so the distance must be a local at slot 8 or above.
        if (!(value instanceof VarInsnNode distance) || distance.getOpcode() != Opcodes.ALOAD || distance.var < 8) return null;
        value = previous(value);
        // Walking backwards, the tail must read `this.updateContraptionAnchors();
        // this.manageEntities(level); return distance...` with nothing else in between.
        if (!call(value, node.name, "manageEntities", "(" + arguments[0].getDescriptor() + ")V")) return null;
        value = previous(value);
        if (!load(value, 1)) return null;
        value = previous(value);
        if (!load(value, 0)) return null; // this carriage
        value = previous(value);
        if (!call(value, node.name, "updateContraptionAnchors", "()V")) return null;
        value = previous(value);
        if (!load(value, 0)) return null;
        // The indices cover the span from the first `ALOAD 0` to the return, and are used to
        // reject branch targets inside that span.
        int start = method.instructions.indexOf(value);
        int end = method.instructions.indexOf(returned);
        // No jump may land inside the matched tail sequence
        for (var instruction : method.instructions) {
            var labels = new ArrayList<LabelNode>();
            if (instruction instanceof JumpInsnNode jump) labels.add(jump.label);
            else if (instruction instanceof TableSwitchInsnNode table) {
                labels.add(table.dflt);
                labels.addAll(table.labels);
            } else if (instruction instanceof LookupSwitchInsnNode lookup) {
                labels.add(lookup.dflt);
                labels.addAll(lookup.labels);
            }
            for (var label : labels) {
                int position = method.instructions.indexOf(label);
                // A label exactly at `start` comes before the `ALOAD 0` in the list, so jumping to
                // the start of the tail is still allowed.
                if (position > start && position <= end) return null;
            }
        }
        return new Site(method, returned);
    }
}
