/*
 * Rewrites a contraption collider's static collideEntities method with ASM so that it reports four
 * points to a synthetic bridge: phase 0 at entry, phase 2 just before registerColliding, phase 3
 * just before setOnGround, and phase 1 before each void return. site finds and checks those points
 * and returns null on any mismatch. supports runs site on class bytes read from this class's
 * loader and changes nothing, while apply inserts the calls into the given ClassNode and adds the
 * bridge, a failure flag and a marker field. The bridge forwards to nativeCollision on the access
 * class, and the added members make site reject a class that is already patched.
 */
package net.lorvifen.npc.compat;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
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
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TryCatchBlockNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

public final class NpcCreateTrainCollisionPatch {
    /**
     * Name of a synthetic static final int field that apply adds; site rejects any class that
     * already declares it, so the same class is not patched a second time.
     */
    public static final String MARKER = "dnpc$collisionWitnessHook";
    /**
     * Name of the volatile static boolean that the bridge sets after its first non-fatal failure;
     * once it is true, the bridge returns without forwarding.
     */
    public static final String FAILED = "dnpc$collisionWitnessFailed";
    /**
     * Name of the synthetic static method that every inserted call site invokes on the patched
     * class itself.
     */
    public static final String BRIDGE = "dnpc$observeCollisionWitness";

    /**
     * Bridge arguments are the carrier, the entity or null, a boolean (the onGround value in phase
     * 3 and false otherwise) and the phase number.
     */
    private static final String DESC = "(Ljava/lang/Object;Ljava/lang/Object;ZI)V";
    /**
     * Internal name of the class whose static nativeCollision method receives every forwarded
     * report, using the same descriptor as the bridge.
     */
    private static final String ACCESS = "net/lorvifen/npc/compat/NpcCreateTrainCollisionAccess";

    private NpcCreateTrainCollisionPatch() {
    }

    /**
     * Takes a dotted class name and turns it into a resource path. It parses the class without
     * debug info or frames and runs the same site search that apply uses, so it answers without
     * defining or changing the class. A missing resource, a read error, a malformed class or a
     * linkage problem each give false.
     */
    public static boolean supports(String name) {
        try (InputStream stream = NpcCreateTrainCollisionPatch.class.getClassLoader()
                .getResourceAsStream(name.replace('.', '/') + ".class")) {
            if (stream == null) {
                return false;
            }
            ClassNode node = new ClassNode();
            new ClassReader(stream).accept(node, ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
            return site(node) != null;
        } catch (IOException | RuntimeException | LinkageError ignored) {
            return false;
        }
    }

    /**
     * Changes node in place and returns true only when site accepts it; on false the node is left
     * as it was. Every insertion is anchored on an instruction that site located, so the order of
     * insertions does not move any target.
     */
    public static boolean apply(ClassNode node) {
        Site site = site(node);
        if (site == null) {
            return false;
        }
        // Phase 0 at method entry pushes (carrier, null, false, 0); collideEntities is static, so
        // local 0 is its only parameter, the carrier.
        InsnList start = event(node.name, 0);
        site.method.instructions.insertBefore(site.method.instructions.getFirst(), start);

        // Copies (carrier, entity) from the registerColliding call and reports phase 2.
        InsnList positive = new InsnList();
        // Stack trace: [carrier, entity] becomes [carrier, entity, carrier, entity] after DUP2,
        // then false and 2 are pushed. The bridge consumes the top four values and leaves the
        // original pair for registerColliding.
        positive.add(new InsnNode(Opcodes.DUP2));
        positive.add(new InsnNode(Opcodes.ICONST_0));
        positive.add(new InsnNode(Opcodes.ICONST_2));
        positive.add(call(node.name));
        site.method.instructions.insertBefore(site.contact, positive);

        // Copies (entity, onGround) from the setOnGround call, puts the carrier in front and reports phase 3.
        InsnList negative = new InsnList();
        // Stack trace: [entity, z] -> DUP2 -> [entity, z, entity, z] -> ALOAD 0 -> [..., carrier]
        // -> DUP_X2 -> [entity, z, carrier, entity, z, carrier] -> POP -> [entity, z, carrier,
        // entity, z]. After 3 is pushed, the bridge gets (carrier, entity, z, 3) and setOnGround
        // still sees [entity, z].
        negative.add(new InsnNode(Opcodes.DUP2));
        negative.add(new VarInsnNode(Opcodes.ALOAD, 0));
        negative.add(new InsnNode(Opcodes.DUP_X2));
        negative.add(new InsnNode(Opcodes.POP));
        negative.add(new InsnNode(Opcodes.ICONST_3));
        negative.add(call(node.name));
        site.method.instructions.insertBefore(site.ground, negative);

        // Each void RETURN gets its own freshly built phase-1 list, because an ASM instruction
        // node can belong to only one InsnList.
        for (AbstractInsnNode instruction : site.returns) {
            site.method.instructions.insertBefore(instruction, event(node.name, 1));
        }
        // Every inserted sequence rises at most four values above the stack it finds; the phase-3
        // sequence peaks at four extra right after DUP_X2. Adding five therefore covers all of
        // them with one slot to spare.
        site.method.maxStack += 5;
        // FAILED starts as false, so forwarding stays on until the bridge records a failure.
        node.fields.add(new FieldNode(
                Opcodes.ACC_PRIVATE | Opcodes.ACC_STATIC | Opcodes.ACC_VOLATILE | Opcodes.ACC_SYNTHETIC,
                FAILED, "Z", null, null));
        // MARKER gets the constant 1 as its static initial value; site treats the name of either
        // added field as proof that the class was already patched.
        node.fields.add(new FieldNode(
                Opcodes.ACC_PRIVATE | Opcodes.ACC_STATIC | Opcodes.ACC_FINAL | Opcodes.ACC_SYNTHETIC,
                MARKER, "I", null, 1));
        node.methods.add(bridge(node.name));
        return true;
    }

    /**
     * An INVOKESTATIC on the patched class itself, so every inserted site reaches the private
     * bridge that apply adds to that same class.
     */
    private static MethodInsnNode call(String owner) {
        return new MethodInsnNode(Opcodes.INVOKESTATIC, owner, BRIDGE, DESC, false);
    }

    /**
     * Builds a boundary report (carrier, null, false, phase). A phase of 0 pushes 0, and any other
     * phase pushes 1; apply only passes 0 or 1.
     */
    private static InsnList event(String owner, int phase) {
        InsnList list = new InsnList();
        list.add(new VarInsnNode(Opcodes.ALOAD, 0));
        list.add(new InsnNode(Opcodes.ACONST_NULL));
        list.add(new InsnNode(Opcodes.ICONST_0));
        list.add(new InsnNode(phase == 0 ? Opcodes.ICONST_0 : Opcodes.ICONST_1));
        list.add(call(owner));
        return list;
    }

    // Forwards to the access class; any non-fatal failure disables further forwarding.
    private static MethodNode bridge(String owner) {
        MethodNode method = new MethodNode(Opcodes.ACC_PRIVATE | Opcodes.ACC_STATIC | Opcodes.ACC_SYNTHETIC,
                BRIDGE, DESC, null, null);
        InsnList code = method.instructions;
        LabelNode start = new LabelNode();
        LabelNode end = new LabelNode();
        LabelNode failure = new LabelNode();
        LabelNode fatal = new LabelNode();
        // The flag is checked first: when FAILED is true, the method returns before loading any
        // argument.
        code.add(new FieldInsnNode(Opcodes.GETSTATIC, owner, FAILED, "Z"));
        code.add(new JumpInsnNode(Opcodes.IFEQ, start));
        code.add(new InsnNode(Opcodes.RETURN));
        code.add(start);
        // Frames are written by hand. The label after the early return needs a same-locals,
        // empty-stack frame, and the handler labels need one with a single Throwable on the stack.
        code.add(new FrameNode(Opcodes.F_SAME, 0, null, 0, null));
        code.add(new VarInsnNode(Opcodes.ALOAD, 0));
        code.add(new VarInsnNode(Opcodes.ALOAD, 1));
        code.add(new VarInsnNode(Opcodes.ILOAD, 2));
        code.add(new VarInsnNode(Opcodes.ILOAD, 3));
        // Passes all four arguments through unchanged. A missing or mismatched nativeCollision
        // surfaces as a LinkageError here, which the handler treats as non-fatal and which sets
        // FAILED.
        code.add(new MethodInsnNode(Opcodes.INVOKESTATIC, ACCESS, "nativeCollision", DESC, false));
        code.add(end);
        code.add(new InsnNode(Opcodes.RETURN));
        code.add(failure);
        code.add(new FrameNode(Opcodes.F_SAME1, 0, null, 1, new Object[]{"java/lang/Throwable"}));
        // DUP keeps the throwable for the rethrow path, because instanceof consumes the copy it
        // tests.
        code.add(new InsnNode(Opcodes.DUP));
        code.add(new TypeInsnNode(Opcodes.INSTANCEOF, "java/lang/VirtualMachineError"));
        code.add(new JumpInsnNode(Opcodes.IFNE, fatal));
        code.add(new InsnNode(Opcodes.DUP));
        code.add(new TypeInsnNode(Opcodes.INSTANCEOF, "java/lang/ThreadDeath"));
        code.add(new JumpInsnNode(Opcodes.IFNE, fatal));
        // Non-fatal path: the throwable is discarded and FAILED is latched to true; nothing in
        // this class clears it again.
        code.add(new InsnNode(Opcodes.POP));
        code.add(new InsnNode(Opcodes.ICONST_1));
        code.add(new FieldInsnNode(Opcodes.PUTSTATIC, owner, FAILED, "Z"));
        code.add(new InsnNode(Opcodes.RETURN));
        code.add(fatal);
        code.add(new FrameNode(Opcodes.F_SAME1, 0, null, 1, new Object[]{"java/lang/Throwable"}));
        // A fatal error is rethrown unchanged.
        code.add(new InsnNode(Opcodes.ATHROW));
        method.tryCatchBlocks.add(new TryCatchBlockNode(start, end, failure, "java/lang/Throwable"));
        // Four stack slots hold the four forwarded arguments, and four locals hold the parameters
        // (two references, a boolean and an int).
        method.maxStack = 4;
        method.maxLocals = 4;
        return method;
    }

    /**
     * Returns null unless both the class and its collideEntities method meet every expected
     * condition. The resulting Site names the exact instructions that apply anchors on.
     */
    private static Site site(ClassNode node) {
        // Only two collider class names are accepted. Any sign of an earlier patch, meaning either
        // added field or the bridge method, rejects the class.
        if (node == null || !Set.of(
                "com/simibubi/create/content/contraptions/ContraptionCollider",
                "com/zurrtum/create/content/contraptions/ContraptionCollider"
        ).contains(node.name)
                || node.fields.stream().anyMatch(field -> field.name.equals(MARKER) || field.name.equals(FAILED))
                || node.methods.stream().anyMatch(method -> method.name.equals(BRIDGE))) {
            return null;
        }
        // The carrier type shares the collider's prefix before /content/: for
        // P/content/contraptions/ContraptionCollider, the carrier is
        // P/content/contraptions/AbstractContraptionEntity.
        String simple = node.name.substring(0, node.name.indexOf("/content/"));
        String carrier = simple + "/content/contraptions/AbstractContraptionEntity";
        List<MethodNode> matches = node.methods.stream()
                .filter(method -> method.name.equals("collideEntities"))
                .toList();
        // A missing collideEntities method or an overloaded one both reject the class.
        if (matches.size() != 1) {
            return null;
        }
        MethodNode method = matches.get(0);
        // The method must be static, so that local 0 is the carrier, and concrete. It must take
        // only the carrier, have no exception handlers, and stay within 4096 instruction nodes,
        // where labels and frames count too.
        if ((method.access & Opcodes.ACC_STATIC) == 0
                || (method.access & (Opcodes.ACC_ABSTRACT | Opcodes.ACC_NATIVE)) != 0
                || !method.desc.equals("(L" + carrier + ";)V")
                || !method.tryCatchBlocks.isEmpty()
                || method.instructions.size() > 4096) {
            return null;
        }

        MethodInsnNode contact = null;
        MethodInsnNode ground = null;
        List<AbstractInsnNode> returns = new ArrayList<>();
        String entityType = null;
        for (AbstractInsnNode instruction : method.instructions) {
            // IRETURN through RETURN form the return opcode family. A value return rejects the
            // method, and each void RETURN is recorded for phase 1.
            if (instruction.getOpcode() >= Opcodes.IRETURN && instruction.getOpcode() <= Opcodes.RETURN) {
                if (instruction.getOpcode() != Opcodes.RETURN) {
                    return null;
                }
                returns.add(instruction);
            }
            if (instruction instanceof MethodInsnNode call) {
                if (call.getOpcode() == Opcodes.INVOKEVIRTUAL && !call.itf) {
                    // Only one registerColliding call on the carrier is allowed, and its single
                    // parameter must be the entity type under one of two mappings. The chosen type
                    // is kept so the ground call can be checked against the same mapping.
                    if (call.owner.equals(carrier) && call.name.equals("registerColliding")) {
                        if (contact != null || !Set.of(
                                "(Lnet/minecraft/world/entity/Entity;)V",
                                "(Lnet/minecraft/class_1297;)V")
                                .contains(call.desc)) {
                            return null;
                        }
                        contact = call;
                        entityType = Type.getArgumentTypes(call.desc)[0].getInternalName();
                    }
                    // setOnGround is recognized under three names on either entity class name; a
                    // second matching call rejects the method.
                    if (Set.of(
                            "net/minecraft/world/entity/Entity", "net/minecraft/class_1297")
                            .contains(call.owner)
                            && Set.of("setOnGround", "m_6853_", "method_24830").contains(call.name)
                            && call.desc.equals("(Z)V")) {
                        if (ground != null) {
                            return null;
                        }
                        ground = call;
                    }
                }
            }
        }
        // Requires both calls, a ground call owned by the same entity class as registerColliding's
        // argument, at least one return, and the contact call placed earlier in the list than the
        // ground call.
        if (contact == null || ground == null || !ground.owner.equals(entityType) || returns.isEmpty()
                || method.instructions.indexOf(contact) >= method.instructions.indexOf(ground)) {
            return null;
        }
        // The recorded returns are copied into an unmodifiable list.
        return new Site(method, contact, ground, List.copyOf(returns));
    }

    /**
     * The validated method, its registerColliding and setOnGround calls, and every void RETURN,
     * which together are the anchors apply inserts before.
     */
    private record Site(MethodNode method, MethodInsnNode contact, MethodInsnNode ground,
                        List<AbstractInsnNode> returns) {
    }
}
