/*
 * Checks, by reading class files rather than loading them, whether a supported namespace has
 * carriage, train and oriented contraption types with the expected fields and exact rotation code,
 * and reports the vector, axis, anchor, helper and graph class names it finds. profile maps a
 * Class to a namespace through a ClassValue cache and calls inspect. inspect reads class files
 * from that class's loader and runs its checks in a fixed order, stopping at the first failure.
 * The resulting Profile holds a short reason code in unavailable on failure and an empty one on
 * success, which shape() reports.
 */
package net.lorvifen.npc.compat;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

public final class NpcCreateTrainPoseApi {
    /**
     * Caches one Profile per class. For a class named N.content.trains.entity.Carriage, namespace
     * N is inspected through that class's own loader; any other class name gets an empty namespace
     * with the reason carriage_type.
     */
    private static final ClassValue<Profile> PROFILES = new ClassValue<>() {
        @Override
        protected Profile computeValue(Class<?> type) {
            String suffix = ".content.trains.entity.Carriage";
            String name = type.getName();
            return name.endsWith(suffix)
                    ? inspect(type.getClassLoader(), name.substring(0, name.length() - suffix.length()))
                    : missing("", "carriage_type");
        }
    };

    private NpcCreateTrainPoseApi() {
    }

    /**
     * Looks the Profile up through the cache, so the argument's own binary name must end with the
     * carriage suffix.
     */
    public static Profile profile(Class<?> carriageEntity) {
        return PROFILES.get(carriageEntity);
    }

    /**
     * Failure profile: every type name is empty and the reason is set, so shape() returns false.
     */
    private static Profile missing(String namespace, String reason) {
        return new Profile(namespace, "", "", "", "", "", reason);
    }

    /**
     * Takes an internal name and returns null when there is no such resource, which inspect
     * reports as classes.
     */
    private static ClassNode node(ClassLoader loader, String name) throws IOException {
        try (InputStream stream = loader.getResourceAsStream(name + ".class")) {
            if (stream == null) {
                return null;
            }
            // Reads at most (2 << 20) + 1 = 2,097,153 bytes. Getting more than 2,097,152 bytes
            // proves the class is over the bound without reading the rest, and the resulting
            // IOException becomes unreadable in inspect.
            byte[] bytes = stream.readNBytes((2 << 20) + 1);
            if (bytes.length > (2 << 20)) {
                throw new IOException("pose_class_bound");
            }
            ClassNode result = new ClassNode();
            new ClassReader(bytes).accept(result, ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
            return result;
        }
    }

    /**
     * Only instance fields count, and the name must match exactly one of them; two fields with the
     * same name and different descriptors give null.
     */
    private static FieldNode field(ClassNode node, String name) {
        if (node == null) {
            return null;
        }
        List<FieldNode> fields = node.fields.stream()
                .filter(value -> value.name.equals(name) && (value.access & Opcodes.ACC_STATIC) == 0)
                .toList();
        return fields.size() == 1 ? fields.get(0) : null;
    }

    /**
     * True only when the single instance field with that name has exactly this descriptor.
     */
    private static boolean field(ClassNode node, String name, String descriptor) {
        FieldNode value = field(node, name);
        return value != null && value.desc.equals(descriptor);
    }

    /**
     * Returns the internal name of a field's class type, so La/b/C; gives a/b/C. Arrays,
     * primitives and a null field give null.
     */
    private static String object(FieldNode field) {
        if (field == null) {
            return null;
        }
        Type type = Type.getType(field.desc);
        return type.getSort() == Type.OBJECT ? type.getInternalName() : null;
    }

    /**
     * Tests whether an internal name lies in the platform's net/minecraft/ package tree.
     */
    private static boolean platform(String name) {
        return name != null && name.startsWith("net/minecraft/");
    }

    /**
     * Matches a local-variable instruction with a given opcode and slot.
     */
    private static boolean variable(AbstractInsnNode instruction, int opcode, int slot) {
        return instruction instanceof VarInsnNode value
                && value.getOpcode() == opcode && value.var == slot;
    }

    /**
     * Matches a non-interface INVOKEVIRTUAL on owner whose name is in the set and whose descriptor
     * matches exactly.
     */
    private static boolean virtual(
            AbstractInsnNode instruction,
            String owner,
            Set<String> names,
            String descriptor
    ) {
        return instruction instanceof MethodInsnNode value
                && value.getOpcode() == Opcodes.INVOKEVIRTUAL
                && !value.itf
                && value.owner.equals(owner)
                && names.contains(value.name)
                && value.desc.equals(descriptor);
    }

    /**
     * Matches a GETSTATIC of a constant declared on owner with owner's own type, the way enum
     * constants are read. The names cover both naming schemes.
     */
    private static boolean axis(AbstractInsnNode instruction, String owner, Set<String> names) {
        return instruction instanceof FieldInsnNode value
                && value.getOpcode() == Opcodes.GETSTATIC
                && value.owner.equals(owner)
                && names.contains(value.name)
                && value.desc.equals("L" + owner + ";");
    }

    /**
     * Labels, line numbers and frames have opcode -1. Skipping them maps a jump target label to
     * the first real instruction after it, which the shape checks compare by identity with entries
     * of their filtered lists.
     */
    private static AbstractInsnNode nextOpcode(AbstractInsnNode instruction) {
        while (instruction != null && instruction.getOpcode() < 0) {
            instruction = instruction.getNext();
        }
        return instruction;
    }

    /**
     * Matches a GETFIELD of a float field with this owner and name.
     */
    private static boolean floatField(AbstractInsnNode instruction, String owner, String name) {
        return instruction instanceof FieldInsnNode value
                && value.getOpcode() == Opcodes.GETFIELD
                && value.owner.equals(owner)
                && value.name.equals(name)
                && value.desc.equals("F");
    }

    // Matches: partialTicks == 1 ? current : angleLerp(partialTicks, previous, current), negated for yaw.
    private static boolean angleShape(ClassNode owner, String getter, boolean yaw, String angleHelper) {
        // The getter must be the only (F)F method with that name, and it must be an instance
        // method, concrete and free of handlers.
        List<MethodNode> matches = owner.methods.stream()
                .filter(candidate -> candidate.name.equals(getter)
                        && candidate.desc.equals("(F)F"))
                .toList();
        if (matches.size() != 1) {
            return false;
        }
        MethodNode method = matches.get(0);
        if ((method.access & (Opcodes.ACC_ABSTRACT | Opcodes.ACC_NATIVE | Opcodes.ACC_STATIC)) != 0
                || !method.tryCatchBlocks.isEmpty()) {
            return false;
        }
        // Only real instructions are kept, so the indices below count opcodes only.
        List<AbstractInsnNode> code = new ArrayList<>();
        for (AbstractInsnNode instruction : method.instructions) {
            if (instruction.getOpcode() >= 0) {
                code.add(instruction);
            }
        }
        String current = yaw ? "yaw" : "pitch";
        String previous = yaw ? "prevYaw" : "prevPitch";
        // Expected layout: 0 FLOAD 1, 1 FCONST_1, 2 FCMPL, 3 IFNE to index 7, 4-5 load
        // this.current, 6 GOTO to index 16. Then 7-14 push partialTicks, previous and current,
        // each widened by F2D, and 15 calls angleLerp. Pitch ends with 16 FRETURN; yaw has 16 FNEG
        // and 17 FRETURN, hence 18 instead of 17.
        if (code.size() != (yaw ? 18 : 17)
                || !field(owner, current, "F")
                || !field(owner, previous, "F")
                || !variable(code.get(0), Opcodes.FLOAD, 1)
                || code.get(1).getOpcode() != Opcodes.FCONST_1
                || code.get(2).getOpcode() != Opcodes.FCMPL
                || !(code.get(3) instanceof JumpInsnNode branch) || branch.getOpcode() != Opcodes.IFNE
                || nextOpcode(branch.label) != code.get(7)
                || !variable(code.get(4), Opcodes.ALOAD, 0)
                || !floatField(code.get(5), owner.name, current)
                || !(code.get(6) instanceof JumpInsnNode jump) || jump.getOpcode() != Opcodes.GOTO
                || nextOpcode(jump.label) != code.get(16)
                || !variable(code.get(7), Opcodes.FLOAD, 1)
                || code.get(8).getOpcode() != Opcodes.F2D
                || !variable(code.get(9), Opcodes.ALOAD, 0)
                || !floatField(code.get(10), owner.name, previous)
                || code.get(11).getOpcode() != Opcodes.F2D
                || !variable(code.get(12), Opcodes.ALOAD, 0)
                || !floatField(code.get(13), owner.name, current)
                || code.get(14).getOpcode() != Opcodes.F2D
                || !(code.get(15) instanceof MethodInsnNode lerp)
                || lerp.getOpcode() != Opcodes.INVOKESTATIC
                || lerp.itf
                || !lerp.owner.equals(angleHelper)
                || !lerp.name.equals("angleLerp")
                || !lerp.desc.equals("(DDD)F")) {
            return false;
        }
        // The GOTO lands on index 16, so for yaw the FNEG applies to both the fast path and the
        // interpolated path.
        return yaw
                ? code.get(16).getOpcode() == Opcodes.FNEG && code.get(17).getOpcode() == Opcodes.FRETURN
                : code.get(16).getOpcode() == Opcodes.FRETURN;
    }

    // Matches three consecutive rotate calls (initial yaw, pitch about Z, yaw about Y) and a return of the vector.
    private static boolean rotationShape(
            MethodNode method,
            String owner,
            String axis,
            String angleHelper,
            String rotationDesc
    ) {
        // Keeping only real opcodes lets the 25-entry layout be checked by index.
        List<AbstractInsnNode> instructions = new ArrayList<>();
        for (AbstractInsnNode instruction : method.instructions) {
            if (instruction.getOpcode() >= 0) {
                instructions.add(instruction);
            }
        }
        if (instructions.size() != 25 || !method.tryCatchBlocks.isEmpty()) {
            return false;
        }
        // Blocks start at 0, 7 and 15. The first block has 7 instructions because it has no
        // partialTicks load; the others have 8 because FLOAD 2 comes before the getter, which is
        // why offset shifts their later positions by one. For start 7: getter at 10, F2D at 11,
        // axis at 12, rotate at 13, ASTORE at 14. Blocks 0 and 15 read the Y constant, and block 7
        // reads the Z constant.
        for (int start : new int[]{0, 7, 15}) {
            boolean initial = start == 0;
            int offset = initial ? 0 : 1;
            if (!variable(instructions.get(start), Opcodes.ALOAD, 1)
                    || !variable(instructions.get(start + 1), Opcodes.ALOAD, 0)
                    || !initial && !variable(instructions.get(start + 2), Opcodes.FLOAD, 2)
                    || !virtual(
                    instructions.get(start + 2 + offset),
                    owner,
                    initial
                            ? Set.of("getInitialYaw")
                            : start == 7
                            ? Set.of("getViewXRot", "m_5686_", "method_5695")
                            : Set.of("getViewYRot", "m_5675_", "method_5705"),
                    initial ? "()F" : "(F)F")
                    || instructions.get(start + 3 + offset).getOpcode() != Opcodes.F2D
                    || !axis(
                    instructions.get(start + 4 + offset),
                    axis,
                    start == 7 ? Set.of("Z", "field_11051") : Set.of("Y", "field_11052"))
                    || !(instructions.get(start + 5 + offset) instanceof MethodInsnNode call)
                    || call.getOpcode() != Opcodes.INVOKESTATIC
                    || call.itf
                    || !call.owner.equals(angleHelper)
                    || !call.name.equals("rotate")
                    || !call.desc.equals(rotationDesc)
                    || !variable(instructions.get(start + 6 + offset), Opcodes.ASTORE, 1)) {
                return false;
            }
        }
        // Indices 23 and 24 must load the rotated vector from local 1 and return it.
        return variable(instructions.get(23), Opcodes.ALOAD, 1)
                && instructions.get(24).getOpcode() == Opcodes.ARETURN;
    }

    /**
     * Runs its checks in a fixed order and returns at the first failure with a reason code. Later
     * checks rely on types found by earlier ones: the vector type feeds the rotation descriptor,
     * and the rotate helper's package locates AngleHelper.
     */
    public static Profile inspect(ClassLoader loader, String namespace) {
        // Only two dotted namespaces are accepted; base is the same prefix written with slashes
        // for class file paths.
        if (!Set.of("com.simibubi.create", "com.zurrtum.create").contains(namespace)) {
            return missing(namespace, "namespace");
        }
        String base = namespace.replace('.', '/');
        try {
            // All four classes must be present in the loader; one missing resource gives classes.
            ClassNode carriage = node(loader, base + "/content/trains/entity/Carriage");
            ClassNode dimension = node(loader, base + "/content/trains/entity/Carriage$DimensionalCarriageEntity");
            ClassNode train = node(loader, base + "/content/trains/entity/Train");
            ClassNode oriented = node(loader, base + "/content/contraptions/OrientedContraptionEntity");
            if (carriage == null || dimension == null || train == null || oriented == null) {
                return missing(namespace, "classes");
            }
            // The vector and couple types come from the declared types of the anchor fields on the
            // dimensional carriage class; couple stays null if its field is not an object type.
            String vector = object(field(dimension, "positionAnchor"));
            String couple = object(field(dimension, "rotationAnchors"));
            String graph = base + "/content/trains/graph/TrackGraph";
            // The vector must be a platform type, and couple must sit under base or the other
            // allowed library prefix. The carriage, train and inner-class links (this$0 to
            // Carriage) must have the exact descriptors; any mismatch gives pose_fields.
            if (!platform(vector) || couple == null
                    || !couple.startsWith(base + "/") && !couple.startsWith("net/createmod/catnip/")
                    || !field(carriage, "train", "L" + train.name + ";")
                    || !field(carriage, "entities", "Ljava/util/Map;")
                    || !field(dimension, "this$0", "L" + carriage.name + ";")
                    || !field(train, "graph", "L" + graph + ";")
                    || !field(train, "invalid", "Z")
                    || !field(train, "derailed", "Z")) {
                return missing(namespace, "pose_fields");
            }
            // Rotation takes (vector, float) and returns a vector; for a vector a/b/V this is
            // (La/b/V;F)La/b/V;.
            String rotationDesc = "(L" + vector + ";F)L" + vector + ";";
            // Exactly one concrete instance applyRotation with that descriptor must exist; none or
            // several give native_rotation.
            List<MethodNode> transforms = oriented.methods.stream()
                    .filter(method -> method.name.equals("applyRotation")
                            && method.desc.equals(rotationDesc)
                            && (method.access & (Opcodes.ACC_ABSTRACT | Opcodes.ACC_NATIVE | Opcodes.ACC_STATIC)) == 0)
                    .toList();
            if (transforms.size() != 1) {
                return missing(namespace, "native_rotation");
            }
            // Collects static calls named rotate by name only; their owner and descriptor are
            // checked next.
            List<MethodInsnNode> calls = new ArrayList<>();
            for (AbstractInsnNode instruction : transforms.get(0).instructions) {
                if (instruction instanceof MethodInsnNode call
                        && call.getOpcode() == Opcodes.INVOKESTATIC
                        && call.name.equals("rotate")) {
                    calls.add(call);
                }
            }
            if (calls.size() != 3) {
                return missing(namespace, "rotation_calls");
            }
            MethodInsnNode first = calls.get(0);
            Type[] args = Type.getArgumentTypes(first.desc);
            String angleHelper = first.owner;
            // The first rotate call must take (vector, double, a platform object type) and return
            // the vector, and its owner must sit under base or the other allowed prefix. All three
            // calls must share that owner and descriptor and be non-interface calls.
            if (args.length != 3
                    || !args[0].getDescriptor().equals("L" + vector + ";")
                    || !args[1].equals(Type.DOUBLE_TYPE)
                    || args[2].getSort() != Type.OBJECT
                    || !platform(args[2].getInternalName())
                    || !Type.getReturnType(first.desc).getDescriptor().equals("L" + vector + ";")
                    || !angleHelper.startsWith(base + "/")
                    && !angleHelper.startsWith("net/createmod/catnip/")
                    || calls.stream().anyMatch(other -> !other.owner.equals(angleHelper)
                    || !other.desc.equals(first.desc)
                    || other.itf)) {
                return missing(namespace, "rotation_descriptor");
            }
            // The third rotate parameter becomes the axis type that rotationShape checks the
            // GETSTATIC constants against.
            if (!rotationShape(
                    transforms.get(0), oriented.name, args[2].getInternalName(), angleHelper, first.desc)) {
                return missing(namespace, "rotation_shape");
            }
            // After rotationShape passes, the (F)F virtual calls in applyRotation are the X-view
            // getter and then the Y-view getter, in that order.
            List<MethodInsnNode> views = new ArrayList<>();
            for (AbstractInsnNode instruction : transforms.get(0).instructions) {
                if (instruction instanceof MethodInsnNode call
                        && call.getOpcode() == Opcodes.INVOKEVIRTUAL
                        && call.desc.equals("(F)F")) {
                    views.add(call);
                }
            }
            // AngleHelper is expected in the same package as the rotate helper: p/q/R gives
            // p/q/AngleHelper.
            String angleHelperOwner = angleHelper.substring(0, angleHelper.lastIndexOf('/') + 1)
                    + "AngleHelper";
            // The first view is checked as pitch, without negation, and the second as yaw, with
            // negation.
            if (views.size() != 2
                    || !angleShape(oriented, views.get(0).name, false, angleHelperOwner)
                    || !angleShape(oriented, views.get(1).name, true, angleHelperOwner)) {
                return missing(namespace, "native_angle_view");
            }
            // Success profile: the type names are converted to dotted binary names, and an empty
            // reason marks success.
            return new Profile(namespace, vector.replace('/', '.'), args[2].getClassName(),
                    couple.replace('/', '.'), angleHelper.replace('/', '.'), graph.replace('/', '.'), "");
        } catch (IOException | RuntimeException | LinkageError ignored) {
            return missing(namespace, "unreadable");
        }
    }

    /**
     * prefix is the namespace, the other names are dotted class names found by inspect and left
     * empty on failure, and unavailable holds the failure reason.
     */
    public record Profile(
            String prefix,
            String vector,
            String axis,
            String couple,
            String vectorHelper,
            String graph,
            String unavailable
    ) {
        /**
         * True only for a profile built by the success path of inspect, since every failure path
         * sets a non-empty reason.
         */
        public boolean shape() {
            return this.unavailable.isEmpty();
        }
    }
}
