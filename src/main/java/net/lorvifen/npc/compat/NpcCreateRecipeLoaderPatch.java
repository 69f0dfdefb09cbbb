/*
 * Rewrites one method of a recipe loader class with ASM so that a PendingRegistration's
 * value().left() pair becomes a single call to NpcCreateRecipeLoaderCompat.left. site() accepts a
 * method only when its instruction shape matches exactly and returns null otherwise, so any
 * unexpected shape leaves the class unpatched. supports runs site() against the class bytes read
 * from the class loader without changing them. apply performs the rewrite and adds the MARKER
 * field, so a second pass finds no site.
 */
package net.lorvifen.npc.compat;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;

public final class NpcCreateRecipeLoaderPatch {
    /**
     * Added as a private static final synthetic int field with constant 1; site() treats its
     * presence as "already patched".
     */
    public static final String MARKER = "dnpc$nullableRecipeTask";
    private static final String TARGET = "com/zurrtum/create/content/processing/RecipeLoaderTask";
    private static final String ENTRY = "net/minecraft/resources/RegistryLoadTask$PendingRegistration";
    private static final String DESC = "(Lnet/minecraft/resources/Identifier;Lnet/minecraft/server/packs/resources/Resource;)Lnet/minecraft/resources/RegistryLoadTask$PendingRegistration;";

    private NpcCreateRecipeLoaderPatch() {}

    private record Site(MethodNode method, MethodInsnNode value, MethodInsnNode left) {}

    public static boolean supports(String target) {
        // Accepts both dotted and internal slash-separated class names.
        if (!target.replace('.', '/').equals(TARGET)) {
            return false;
        }
        try (InputStream stream = NpcCreateRecipeLoaderPatch.class.getClassLoader()
            .getResourceAsStream(TARGET + ".class")) {
            if (stream == null) {
                return false;
            }
            ClassNode node = new ClassNode();
            // Frames and debug data are skipped because only the call instructions are inspected.
            new ClassReader(stream).accept(node, ClassReader.SKIP_FRAMES | ClassReader.SKIP_DEBUG);
            return site(node) != null;
        }
        catch (IOException | RuntimeException | LinkageError absent) {
            return false;
        }
    }

    public static boolean apply(ClassNode node) {
        Site site = site(node);
        if (site == null) {
            return false;
        }
        // value() takes the entry and pushes an Either, then left() takes that Either and pushes
        // an Optional. The static left(Object) takes the entry and pushes an Optional directly, so
        // removing the left() call keeps the operand stack balanced.
        site.method.instructions.set(site.value, new MethodInsnNode(Opcodes.INVOKESTATIC,
            "net/lorvifen/npc/compat/NpcCreateRecipeLoaderCompat", "left",
            "(Ljava/lang/Object;)Ljava/util/Optional;", false));
        site.method.instructions.remove(site.left);
        node.fields.add(new FieldNode(Opcodes.ACC_PRIVATE | Opcodes.ACC_STATIC | Opcodes.ACC_FINAL | Opcodes.ACC_SYNTHETIC,
            MARKER, "I", null, 1));
        return true;
    }

    private static Site site(ClassNode node) {
        if (node == null || !node.name.equals(TARGET)
            || node.fields.stream().anyMatch(field -> field.name.equals(MARKER))) {
            return null;
        }
        List<MethodNode> methods = node.methods.stream().filter(method -> method.name.equals("apply")
            && method.desc.equals(DESC)).toList();
        // Zero matches, or any ambiguity among methods named apply with this descriptor, aborts
        // the patch.
        if (methods.size() != 1) {
            return null;
        }
        MethodNode method = methods.get(0);
        // Excludes abstract, native and static methods, and any method over 256 instructions, as
        // not matching the expected shape.
        if ((method.access & (Opcodes.ACC_ABSTRACT | Opcodes.ACC_NATIVE | Opcodes.ACC_STATIC)) != 0
            || method.instructions.size() > 256) {
            return null;
        }
        MethodInsnNode value = null;
        MethodInsnNode left = null;
        int delegates = 0;
        for (AbstractInsnNode instruction : method.instructions) {
            if (!(instruction instanceof MethodInsnNode call)) {
                continue;
            }
            if (call.getOpcode() == Opcodes.INVOKEINTERFACE
                && call.owner.equals("java/util/function/BiFunction")
                && call.name.equals("apply")
                && call.desc.equals("(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;")) {
                // Counts BiFunction.apply calls. The final check requires exactly one.
                delegates++;
            }
            if (call.getOpcode() == Opcodes.INVOKEVIRTUAL && !call.itf
                && call.owner.equals(ENTRY)
                && call.name.equals("value")
                && call.desc.equals("()Lcom/mojang/datafixers/util/Either;")) {
                // A second value() call makes the site ambiguous, so nothing is patched.
                if (value != null) {
                    return null;
                }
                value = call;
                AbstractInsnNode next = call.getNext();
                // Skips ASM pseudo-instructions such as labels, line numbers and frames, whose
                // opcode is -1, to reach the next real instruction.
                while (next != null && next.getOpcode() < 0) {
                    next = next.getNext();
                }
                // value() must be followed directly by Either.left(); any other next instruction
                // aborts the patch.
                if (!(next instanceof MethodInsnNode candidate)
                    || candidate.getOpcode() != Opcodes.INVOKEVIRTUAL
                    || candidate.itf
                    || !candidate.owner.equals("com/mojang/datafixers/util/Either")
                    || !candidate.name.equals("left")
                    || !candidate.desc.equals("()Ljava/util/Optional;")) {
                    return null;
                }
                left = candidate;
            }
        }
        // A site is returned only when all three conditions hold: one delegate call, one value()
        // call and its adjacent left() call.
        return delegates == 1 && value != null && left != null ? new Site(method, value, left) : null;
    }
}
