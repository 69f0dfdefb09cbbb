/*
 * Finds one of two spots in a train class purely by the shape of its bytecode and inserts a call
 * to NpcCreateNaturalExit there. apply runs both searches, and it patches only when exactly one of
 * them finds a single match. The detach patch adds a branch, and a branch target needs a stack-map
 * frame. That frame is built from an ASM data-flow analysis that keeps exact reference types. The
 * method's existing frames are first rewritten as full frames, because compressed frames are
 * encoded relative to the frame before them, and the inserted frame would change that base. The
 * location patch adds no branch, so it only wraps a returned value. A marker field stops a class
 * from being patched twice.
 */
package net.lorvifen.npc.compat;

import java.util.ArrayList;
import java.util.List;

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
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;
import org.objectweb.asm.tree.analysis.Analyzer;
import org.objectweb.asm.tree.analysis.AnalyzerException;
import org.objectweb.asm.tree.analysis.BasicInterpreter;
import org.objectweb.asm.tree.analysis.BasicValue;

/** Installs either a detach guard or a location guard into a train class. */
public final class NpcTrainNaturalPatch {
    /**
     * Either marker name on a field means the class was already patched; apply then returns true
     * and changes nothing.
     */
    public static final String DETACH = "dnpc$naturalDetachGuard";
    public static final String LOCATION = "dnpc$naturalLocationGuard";
    /**
     * Internal name of the class that both inserted static calls target.
     */
    private static final String SERVICE = "net/lorvifen/npc/NpcCreateNaturalExit";
    /**
     * The method, the PUTFIELD to guard, and the verification types of the locals and the stack
     * just before that write. These become the full frame at the inserted label.
     */
    private record Detach(MethodNode method, FieldInsnNode write, List<Object> locals, List<Object> stack) { }
    /**
     * The matched method and the superclass call whose returned value is wrapped.
     */
    private record Location(MethodNode method, MethodInsnNode call) { }

    private NpcTrainNaturalPatch() { }

    /**
     * Steps back to the nearest real instruction, skipping labels, line numbers and frames, which
     * ASM gives opcode -1. Returns null when the start of the method is reached.
     */
    private static AbstractInsnNode previous(AbstractInsnNode node) {
        do {
            node = node.getPrevious();
        } while (node != null && node.getOpcode() < 0);
        return node;
    }

    /**
     * The type BasicInterpreter uses for the value of aconst_null. UNKNOWN marks a merge of two
     * different reference types, and verificationType rejects it.
     */
    private static final Type NULL_REFERENCE = Type.getObjectType("null");
    private static final Type UNKNOWN = Type.getObjectType("dnpc/unresolvedNativeFrame");

    /** Keeps exact object and array types instead of BasicInterpreter's collapsed
     *  reference value, so rebuilt frames match the ones the class already records. */
    private static final class NativeTypes extends BasicInterpreter {
        NativeTypes() {
            super(Opcodes.ASM9);
        }

        /**
         * Objects and arrays keep their real Type. Every other sort is handled by
         * BasicInterpreter.
         */
        @Override
        public BasicValue newValue(Type type) {
            if (type != null && (type.getSort() == Type.OBJECT || type.getSort() == Type.ARRAY)) {
                return new BasicValue(type);
            }
            return super.newValue(type);
        }

        /**
         * No common supertype is looked up. For example, String merged with null gives String, but
         * String merged with Integer gives UNKNOWN, which later aborts the detach search. An
         * uninitialized value on either side makes the result uninitialized.
         */
        @Override
        public BasicValue merge(BasicValue a, BasicValue b) {
            if (a.equals(b)) return a;
            if (a.equals(BasicValue.UNINITIALIZED_VALUE) || b.equals(BasicValue.UNINITIALIZED_VALUE)) return BasicValue.UNINITIALIZED_VALUE;
            if (a.isReference() && b.isReference()) {
                if (NULL_REFERENCE.equals(a.getType())) return b;
                if (NULL_REFERENCE.equals(b.getType())) return a;
                return new BasicValue(UNKNOWN);
            }
            return super.merge(a, b);
        }
    }

    /**
     * Converts an analyzer value into a stack-map entry. A slot with no type becomes TOP, sub-int
     * primitives become INTEGER, arrays use their descriptor and objects use their internal name.
     * UNKNOWN and any other sort throw IllegalArgumentException, and detach catches this and gives
     * up.
     */
    private static Object verificationType(BasicValue value) {
        Type type = value.getType();
        if (type == null) return Opcodes.TOP;
        if (type.equals(UNKNOWN)) throw new IllegalArgumentException("natural_native_frame_unknown");
        if (type.equals(NULL_REFERENCE)) return Opcodes.NULL;
        return switch (type.getSort()) {
            case Type.BOOLEAN, Type.BYTE, Type.CHAR, Type.SHORT, Type.INT -> Opcodes.INTEGER;
            case Type.FLOAT -> Opcodes.FLOAT;
            case Type.LONG -> Opcodes.LONG;
            case Type.DOUBLE -> Opcodes.DOUBLE;
            case Type.ARRAY -> type.getDescriptor();
            case Type.OBJECT -> type.getInternalName();
            default -> throw new IllegalArgumentException("natural_native_frame_type");
        };
    }

    /**
     * Candidates are non-static ()V methods that store null, placed by the immediately preceding
     * real instruction, into a field of this class whose type is this class. Later in the same
     * method there must be exactly one INVOKEVIRTUAL on this class taking one argument of this
     * class's type. A result is returned only when exactly one write in the whole class qualifies.
     * Any analysis failure or unrepresentable type makes the whole search return null.
     */
    private static Detach detach(ClassNode node) {
        var result = new ArrayList<Detach>();
        for (var method : node.methods) if (method.desc.equals("()V") && (method.access & Opcodes.ACC_STATIC) == 0)
            for (var instruction : method.instructions) if (instruction instanceof FieldInsnNode field
                    && field.getOpcode() == Opcodes.PUTFIELD && field.owner.equals(node.name)
                    && field.desc.equals("L" + node.name + ";")) {
                var nil = previous(field);
                if (nil == null || nil.getOpcode() != Opcodes.ACONST_NULL) continue;
                int calls = 0;
                for (var next = field.getNext(); next != null; next = next.getNext())
                    if (next instanceof MethodInsnNode call && call.getOpcode() == Opcodes.INVOKEVIRTUAL
                            && call.owner.equals(node.name) && call.desc.equals("(L" + node.name + ";)V")) calls++;
                if (calls != 1) continue;
                try {
                    var frames = new Analyzer<>(new NativeTypes()).analyze(node.name, method);
                    // The frames array lines up with instruction indexes. A null frame means the
                    // write is unreachable.
                    var frame = frames[method.instructions.indexOf(field)];
                    // The stack just before the write must be exactly [this class's reference,
                    // null], which is what the inserted code relies on.
                    if (frame == null || frame.getStackSize() != 2
                            || !Type.getObjectType(node.name).equals(frame.getStack(0).getType())
                            || !NULL_REFERENCE.equals(frame.getStack(1).getType())) continue;
                    var locals = new ArrayList<>();
                    // A long or double fills two slots but is a single frame entry, so its second
                    // slot is skipped. For example, slots this, long (1–2) and int (3) give three
                    // entries.
                    for (int slot = 0; slot < frame.getLocals(); slot++) {
                        var value = frame.getLocal(slot);
                        locals.add(verificationType(value));
                        if (value.getSize() == 2) slot++;
                    }
                    result.add(new Detach(method, field, locals, List.of(node.name, Opcodes.NULL)));
                } catch (AnalyzerException | IllegalArgumentException unsupported) {
                    return null;
                }
            }
        return result.size() == 1 ? result.get(0) : null;
    }

    /**
     * Candidates are non-static void methods with one argument of the superclass type that contain
     * any call with descriptor (DDD)V. In those methods it collects each INVOKEVIRTUAL on the
     * superclass that takes exactly one argument of this class and returns an object. Exactly one
     * such call must exist across the whole class.
     */
    private static Location location(ClassNode node) {
        var result = new ArrayList<Location>();
        for (var method : node.methods) if (method.desc.equals("(L" + node.superName + ";)V")
                && (method.access & Opcodes.ACC_STATIC) == 0) {
            boolean place = false;
            for (var instruction : method.instructions)
                if (instruction instanceof MethodInsnNode call && call.desc.equals("(DDD)V"))
                    place = true;
            if (!place) continue;
            for (var instruction : method.instructions) if (instruction instanceof MethodInsnNode call
                    && call.getOpcode() == Opcodes.INVOKEVIRTUAL && call.owner.equals(node.superName)
                    && call.desc.startsWith("(L" + node.name + ";)L") && Type.getArgumentTypes(call.desc).length == 1) result.add(new Location(method, call));
        }
        return result.size() == 1 ? result.get(0) : null;
    }

    public static boolean apply(ClassNode node) {
        if (node == null) return false;
        if (node.fields.stream().anyMatch(field -> field.name.equals(DETACH) || field.name.equals(LOCATION))) return true;
        var detach = detach(node);
        var location = location(node);
        // Both patches matching is treated the same as neither matching.
        if ((detach == null) == (location == null)) return false;
        if (detach != null) {
            var code = new InsnList();
            var ready = new LabelNode();
            // Pushes this and calls allowDetach. When the result is nonzero, execution jumps to
            // ready and the original PUTFIELD runs on the untouched [reference, null] stack. When
            // it is zero, POP2 discards those two one-word values and the method returns.
            code.add(new VarInsnNode(Opcodes.ALOAD, 0));
            code.add(new MethodInsnNode(Opcodes.INVOKESTATIC, SERVICE, "allowDetach", "(Ljava/lang/Object;)Z", false));
            // Runs while the new code is still in its own list, so only the method's original
            // frames are rewritten.
            absoluteFrames(node.name, detach.method);
            code.add(new JumpInsnNode(Opcodes.IFNE, ready));
            code.add(new InsnNode(Opcodes.POP2));
            code.add(new InsnNode(Opcodes.RETURN));
            code.add(ready);
            code.add(new FrameNode(Opcodes.F_FULL, detach.locals.size(), detach.locals.toArray(), detach.stack.size(), detach.stack.toArray()));
            detach.method.instructions.insertBefore(detach.write, code);
            // The stack is already two deep at the write, and pushing this makes three.
            detach.method.maxStack++;
            marker(node, DETACH);
        } else {
            var code = new InsnList();
            // Runs right after the call, with its result on the stack. It pushes this and the
            // method's first argument and passes all three to nativeLocation. The result is then
            // cast back to the call's return type so that the following code sees the type it
            // expects.
            code.add(new VarInsnNode(Opcodes.ALOAD, 0));
            code.add(new VarInsnNode(Opcodes.ALOAD, 1));
            code.add(new MethodInsnNode(Opcodes.INVOKESTATIC, SERVICE, "nativeLocation", "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;", false));
            code.add(new TypeInsnNode(Opcodes.CHECKCAST, Type.getReturnType(location.call.desc).getInternalName()));
            location.method.instructions.insert(location.call, code);
            // Two more values are on the stack at once: this and the argument, on top of the
            // call's result.
            location.method.maxStack += 2;
            marker(node, LOCATION);
        }
        return true;
    }

    /**
     * Replays the compressed frames to track the current locals, then replaces each frame with an
     * F_FULL frame. Tracking starts from this class alone, which is slot 0 of a ()V instance
     * method. For example, [C] followed by F_APPEND [I] gives [C, INTEGER], and then F_CHOP 1
     * gives [C] again.
     */
    private static void absoluteFrames(String owner, MethodNode method) {
        var locals = new ArrayList<>();
        locals.add(owner);
        for (var instruction = method.instructions.getFirst(); instruction != null;) {
            // The next node is read before set replaces the current one, which unlinks it.
            var next = instruction.getNext();
            if (instruction instanceof FrameNode frame) {
                switch (frame.type) {
                    case Opcodes.F_NEW, Opcodes.F_FULL -> {
                        locals.clear();
                        if (frame.local != null) locals.addAll(frame.local);
                    }
                    case Opcodes.F_APPEND -> locals.addAll(frame.local);
                    case Opcodes.F_CHOP -> {
                        for (int i = 0; i < frame.local.size(); i++) locals.remove(locals.size() - 1);
                    }
                    case Opcodes.F_SAME, Opcodes.F_SAME1 -> {
                    }
                    default -> throw new IllegalArgumentException("natural_native_frame");
                }
                // Frames that carry no stack have a null list, which is treated as empty.
                var stack = frame.stack == null ? List.of() : frame.stack;
                method.instructions.set(frame, new FrameNode(
                        Opcodes.F_FULL, locals.size(), locals.toArray(),
                        stack.size(), stack.toArray()));
            }
            instruction = next;
        }
    }

    /**
     * Adds a public static final synthetic int constant. Only the field's name is checked later;
     * its value of 1 is never read.
     */
    private static void marker(ClassNode node, String name) {
        node.fields.add(new FieldNode(Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC | Opcodes.ACC_FINAL | Opcodes.ACC_SYNTHETIC,
                name, "I", null, 1));
    }
}
