/*
 * Rewrites the bytecode of two train carriage classes so that passenger saving, restoring and
 * removal call static hooks in NpcCreatePassengerService and NpcCreatePassengerRestoreGate.
 * supports parses a class through the class loader and only checks whether the instruction shapes
 * can be found. apply finds them again on a given ClassNode and edits it. Each locator (manage,
 * site, capture) matches one narrow instruction shape and returns null on any mismatch, and all
 * locating finishes before the first edit, so a class is either changed at every point or left
 * alone. Marker fields added by apply stop a second pass from matching the same class again.
 */
package net.lorvifen.npc.compat;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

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
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

/** Bytecode patch that routes Create's carriage passenger save, restore and removal through the NPC services. */
public final class NpcCreatePassengerPatch {

    /**
     * Name of the static int field added to the dimensional entity class after the loadout edit;
     * site returns null once the field exists.
     */
    public static final String MARKER = "dnpc$restoreReceiptHook";

    /**
     * Match points in updatePassengerLoadout: the receipt Set.add call, the local slots of the
     * loaded passenger and of its CompoundTag, the Map.entrySet call, the static entity loader
     * call, and the POP that drops the result of adding the fresh entity.
     */
    private record Site(
            MethodNode method,
            MethodInsnNode receipt,
            int passenger,
            int nbt,
            MethodInsnNode entries,
            MethodInsnNode loader,
            AbstractInsnNode added
    ) {
    }

    /**
     * Match points for saving and discarding: removeAndSaveEntity and its passenger discard, the
     * first instruction of the save expression in updatePassengerLoadout, the passenger local
     * slot, the loop's backward GOTO, and the discard inside that loop.
     */
    private record CaptureSite(
            MethodNode remove,
            MethodInsnNode removeDiscard,
            AbstractInsnNode beforeSave,
            int passenger,
            JumpInsnNode loop,
            MethodInsnNode discard
    ) {
    }

    /**
     * Match in manageEntities: the load of the dimensional entity that begins the
     * removeAndSaveEntity call, the slots of that entity and of the carriage, and the label that
     * both the skip jump and the portal branch reach.
     */
    private record ManageSite(
            MethodNode method,
            AbstractInsnNode before,
            int dimensionLocal,
            int carriageLocal,
            LabelNode nextIterationLabel
    ) {
    }

    /**
     * Added by ownerMarker on both apply paths; manage returns null once it is present.
     */
    public static final String OWNER_MARKER = "dnpc$passengerOwnerHook";
    /**
     * Signature of the gate's accept hook: the receipt Set, then the seat value, the passenger,
     * the dimensional entity and the passenger's tag, in the order the rewritten call site leaves
     * them on the stack.
     */
    private static final String DESCRIPTOR =
            "(Ljava/util/Set;Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Object;)Z";

    private NpcCreatePassengerPatch() {
    }

    /**
     * Reads the class bytes through this class's loader and runs the same locators apply uses,
     * without changing anything. Debug info and frames are skipped because only instruction shapes
     * are checked. A missing resource, a read failure, or any runtime or linkage error while
     * parsing gives false.
     */
    public static boolean supports(String binaryName) {
        try (var input = NpcCreatePassengerPatch.class.getClassLoader()
                .getResourceAsStream(binaryName.replace('.', '/') + ".class")) {
            if (input == null) {
                return false;
            }
            var owner = new ClassNode();
            new ClassReader(input).accept(owner, ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
            // && binds tighter than ||, so this is true when manage matches, or when both site and
            // capture match.
            return manage(owner) != null || site(owner) != null && capture(owner) != null;
        } catch (IOException | RuntimeException | LinkageError unsupported) {
            return false;
        }
    }

    /**
     * Patches either {@code Carriage.manageEntities} or the passenger loadout of
     * {@code Carriage$DimensionalCarriageEntity}; returns whether anything was changed.
     */
    public static boolean apply(ClassNode owner) {
        // Carriage is tried first. When manage matches, the dimensional entity path is not
        // attempted, and a class matching neither path is returned untouched with false.
        var manage = manage(owner);
        if (manage != null) {
            // The guard hands the dimensional entity and the carriage to beforeRemove. A false
            // result is zero for IFEQ, which jumps to the shared label, so neither
            // removeAndSaveEntity nor the portal branch's Iterator.remove runs for that entry.
            var guard = new InsnList();
            guard.add(new VarInsnNode(Opcodes.ALOAD, manage.dimensionLocal));
            guard.add(new VarInsnNode(Opcodes.ALOAD, manage.carriageLocal));
            guard.add(new MethodInsnNode(Opcodes.INVOKESTATIC,
                    "net/lorvifen/npc/NpcCreatePassengerService", "beforeRemove",
                    "(Ljava/lang/Object;Ljava/lang/Object;)Z", false));
            guard.add(new JumpInsnNode(Opcodes.IFEQ, manage.nextIterationLabel));
            // The guard leaves the stack as it found it. It sits ahead of all three operand loads
            // of removeAndSaveEntity, so taking the jump leaves none of them behind.
            manage.method.instructions.insertBefore(manage.before, guard);
            // The guard needs two extra slots for the two arguments it pushes.
            manage.method.maxStack += 2;
            ownerMarker(owner);
            return true;
        }
        var site = site(owner);
        var capture = capture(owner);
        // Both locators must match before the first edit, so a partial match leaves the class
        // unchanged.
        if (site == null || capture == null) {
            return false;
        }

        // Replace the receipt Set.add with the restore gate, which also gets the passenger,
        // the carriage entity and the source tag.
        var admit = new InsnList();
        // The stack already holds the set and the seat value for Set.add. Appending the passenger,
        // this and the tag gives the five arguments of DESCRIPTOR, and the boolean result lands
        // where Set.add's result was.
        admit.add(new VarInsnNode(Opcodes.ALOAD, site.passenger));
        admit.add(new VarInsnNode(Opcodes.ALOAD, 0));
        admit.add(new VarInsnNode(Opcodes.ALOAD, site.nbt));
        site.method.instructions.insertBefore(site.receipt, admit);
        site.method.instructions.set(site.receipt, new MethodInsnNode(
                Opcodes.INVOKESTATIC, "net/lorvifen/npc/NpcCreatePassengerRestoreGate",
                "accept", DESCRIPTOR, false));

        // this is pushed after the serialisedPassengers map, turning entrySet into the static
        // entries(Map, Object) call, whose Set the loop then iterates.
        site.method.instructions.insertBefore(site.entries, new VarInsnNode(Opcodes.ALOAD, 0));
        site.method.instructions.set(site.entries, new MethodInsnNode(
                Opcodes.INVOKESTATIC, "net/lorvifen/npc/NpcCreatePassengerRestoreGate",
                "entries", "(Ljava/util/Map;Ljava/lang/Object;)Ljava/util/Set;", false));

        // Route the entity loader through a synthetic bridge that hands the original
        // arguments and the loader's identity to the restore gate.
        var loader = site.loader;
        // site has checked that every loader argument is an object type, so each takes one local
        // slot in the static bridge. For a four-argument loader, slots 0 to 3 hold those
        // arguments, slot 4 the tag and slot 5 the dimensional entity.
        var original = Type.getArgumentTypes(loader.desc);
        var bridgeArguments = new ArrayList<>(Arrays.asList(original));
        bridgeArguments.add(Type.getType(Object.class));
        bridgeArguments.add(Type.getType(Object.class));
        var bridgeDesc = Type.getMethodDescriptor(
                Type.getReturnType(loader.desc),
                bridgeArguments.toArray(Type[]::new));
        var bridge = new MethodNode(
                Opcodes.ACC_PRIVATE | Opcodes.ACC_STATIC | Opcodes.ACC_SYNTHETIC,
                "dnpc$loadPassenger", bridgeDesc, null, null);
        var code = bridge.instructions;
        // load receives the dimensional entity and the tag first, then the original arguments
        // packed into an Object array.
        code.add(new VarInsnNode(Opcodes.ALOAD, original.length + 1));
        code.add(new VarInsnNode(Opcodes.ALOAD, original.length));
        // ICONST_0 plus the count yields ICONST_3 or ICONST_4 for the array length. This opcode
        // arithmetic only reaches up to ICONST_5, which the three-or-four argument check in site
        // keeps within.
        code.add(new InsnNode(Opcodes.ICONST_0 + original.length));
        code.add(new TypeInsnNode(Opcodes.ANEWARRAY, "java/lang/Object"));
        for (var i = 0; i < original.length; i++) {
            code.add(new InsnNode(Opcodes.DUP));
            // The same opcode arithmetic gives the indices 0 to 3.
            code.add(new InsnNode(Opcodes.ICONST_0 + i));
            code.add(new VarInsnNode(Opcodes.ALOAD, i));
            code.add(new InsnNode(Opcodes.AASTORE));
        }
        // The loader's owner, name and descriptor go to load as string constants after the array.
        code.add(new LdcInsnNode(loader.owner));
        code.add(new LdcInsnNode(loader.name));
        code.add(new LdcInsnNode(loader.desc));
        code.add(new MethodInsnNode(Opcodes.INVOKESTATIC,
                "net/lorvifen/npc/NpcCreatePassengerRestoreGate", "load",
                "(Ljava/lang/Object;Ljava/lang/Object;[Ljava/lang/Object;"
                        + "Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Ljava/lang/Object;", false));
        // load returns Object, so the result is cast back to the loader's return type before
        // ARETURN.
        code.add(new TypeInsnNode(Opcodes.CHECKCAST,
                Type.getReturnType(loader.desc).getInternalName()));
        code.add(new InsnNode(Opcodes.ARETURN));
        // The stack peaks at six values: the two leading objects, the array, its duplicate, an
        // index and a value during the loop, or the array with the three strings afterwards.
        bridge.maxStack = 8;
        bridge.maxLocals = original.length + 2;

        // At the call site, the tag and this are pushed after the original arguments, matching the
        // two trailing Object parameters of bridgeDesc.
        var extra = new InsnList();
        extra.add(new VarInsnNode(Opcodes.ALOAD, site.nbt));
        extra.add(new VarInsnNode(Opcodes.ALOAD, 0));
        site.method.instructions.insertBefore(loader, extra);
        site.method.instructions.set(loader, new MethodInsnNode(
                Opcodes.INVOKESTATIC, owner.name, bridge.name, bridgeDesc, false));
        owner.methods.add(bridge);

        // Runs right after the POP that drops the add result. The passenger local is overwritten
        // with whatever added returns, cast to the entity type, so later loads of that slot,
        // including the one in the receipt gate, see that value.
        var success = new InsnList();
        success.add(new VarInsnNode(Opcodes.ALOAD, site.passenger));
        success.add(new MethodInsnNode(Opcodes.INVOKESTATIC,
                "net/lorvifen/npc/NpcCreatePassengerRestoreGate", "added",
                "(Ljava/lang/Object;)Ljava/lang/Object;", false));
        success.add(new TypeInsnNode(Opcodes.CHECKCAST,
                Type.getReturnType(loader.desc).getInternalName()));
        success.add(new VarInsnNode(Opcodes.ASTORE, site.passenger));
        site.method.instructions.insert(site.added, success);

        // Before a passenger is saved, ask the service; if it declines, continue with
        // the next passenger. Discards go through the service as well.
        var beforeCapture = new InsnList();
        // IFEQ targets the label of the loop's backward GOTO, so a false result goes to the loop
        // head without running the save expression, which begins at capture.beforeSave.
        beforeCapture.add(new VarInsnNode(Opcodes.ALOAD, 0));
        beforeCapture.add(new VarInsnNode(Opcodes.ALOAD, capture.passenger));
        beforeCapture.add(new MethodInsnNode(Opcodes.INVOKESTATIC,
                "net/lorvifen/npc/NpcCreatePassengerService", "beforeCapture",
                "(Ljava/lang/Object;Ljava/lang/Object;)Z", false));
        beforeCapture.add(new JumpInsnNode(Opcodes.IFEQ, capture.loop.label));
        // capture found its points in the single updatePassengerLoadout()V method, and site
        // requires that method to be the only non-static one, so both refer to the same MethodNode
        // here.
        site.method.instructions.insertBefore(capture.beforeSave, beforeCapture);
        // The passenger is already on the stack as the discard receiver, so the static
        // discard(Object) consumes it just as the instance call did.
        site.method.instructions.set(capture.discard, new MethodInsnNode(
                Opcodes.INVOKESTATIC, "net/lorvifen/npc/NpcCreatePassengerService",
                "discard", "(Ljava/lang/Object;)V", false));

        // Same substitution inside removeAndSaveEntity.
        capture.remove.instructions.set(capture.removeDiscard, new MethodInsnNode(
                Opcodes.INVOKESTATIC, "net/lorvifen/npc/NpcCreatePassengerService",
                "discard", "(Ljava/lang/Object;)V", false));
        // Prepended to removeAndSaveEntity, where slot 0 is this and slot 1 its first parameter.
        // When beforeRemove returns false the method returns at once; otherwise control jumps past
        // the RETURN to the label.
        var beforePortalProcess = new InsnList();
        var processPassenger = new LabelNode();
        beforePortalProcess.add(new VarInsnNode(Opcodes.ALOAD, 0));
        beforePortalProcess.add(new VarInsnNode(Opcodes.ALOAD, 1));
        beforePortalProcess.add(new MethodInsnNode(Opcodes.INVOKESTATIC,
                "net/lorvifen/npc/NpcCreatePassengerService", "beforeRemove",
                "(Ljava/lang/Object;Ljava/lang/Object;)Z", false));
        beforePortalProcess.add(new JumpInsnNode(Opcodes.IFNE, processPassenger));
        beforePortalProcess.add(new InsnNode(Opcodes.RETURN));
        beforePortalProcess.add(processPassenger);
        // The label is a jump target at method entry, so the frame declares the entry locals
        // unchanged with an empty stack.
        beforePortalProcess.add(new FrameNode(Opcodes.F_SAME, 0, null, 0, null));
        // insert with only a list puts it at the very start of the method.
        capture.remove.instructions.insert(beforePortalProcess);
        capture.remove.maxStack += 2;
        // Headroom for the extra values pushed by the sequences inserted into
        // updatePassengerLoadout.
        site.method.maxStack += 5;
        owner.fields.add(new FieldNode(Opcodes.ACC_PRIVATE | Opcodes.ACC_STATIC | Opcodes.ACC_FINAL
                | Opcodes.ACC_SYNTHETIC, MARKER, "I", null, 1));
        ownerMarker(owner);
        return true;
    }

    /**
     * Adds OWNER_MARKER as a private static final synthetic int with constant value 1.
     */
    private static void ownerMarker(ClassNode owner) {
        owner.fields.add(new FieldNode(Opcodes.ACC_PRIVATE | Opcodes.ACC_STATIC | Opcodes.ACC_FINAL
                | Opcodes.ACC_SYNTHETIC, OWNER_MARKER, "I", null, 1));
    }

    private static ManageSite manage(ClassNode owner) {
        // Only Carriage under either of the two package prefixes is eligible, and only while
        // OWNER_MARKER is absent.
        if (owner == null || !Set.of(
                "com/simibubi/create/content/trains/entity/Carriage",
                "com/zurrtum/create/content/trains/entity/Carriage").contains(owner.name)
                || owner.fields.stream().anyMatch(f -> f.name.equals(OWNER_MARKER))) {
            return null;
        }
        // Exactly one manageEntities with a single parameter is required; none or several give
        // null.
        var methods = owner.methods.stream()
                .filter(m -> m.name.equals("manageEntities") && Type.getArgumentTypes(m.desc).length == 1)
                .toList();
        if (methods.size() != 1) {
            return null;
        }
        var method = methods.get(0);
        // The single removeAndSaveEntity call must read dimension.removeAndSaveEntity(carriage,
        // portal), so the three real instructions before it are two ALOADs and an ILOAD. previous
        // skips labels, line numbers and frames in between.
        var saves = calls(method, c -> c.owner.equals(owner.name + "$DimensionalCarriageEntity")
                && c.name.equals("removeAndSaveEntity"));
        if (saves.size() != 1) {
            return null;
        }
        var save = saves.get(0);
        var portal = previous(save);
        if (!(portal instanceof VarInsnNode p) || p.getOpcode() != Opcodes.ILOAD) {
            return null;
        }
        var carriage = previous(p);
        if (!(carriage instanceof VarInsnNode carrier) || carrier.getOpcode() != Opcodes.ALOAD) {
            return null;
        }
        var dimension = previous(carrier);
        if (!(dimension instanceof VarInsnNode d) || d.getOpcode() != Opcodes.ALOAD) {
            return null;
        }
        // Right after the call the same portal flag must be reloaded and tested with IFEQ.
        var after = next(save);
        if (!(after instanceof VarInsnNode check) || check.getOpcode() != Opcodes.ILOAD
                || check.var != p.var) {
            return null;
        }
        var checkNext = next(check);
        if (!(checkNext instanceof JumpInsnNode notPortal) || notPortal.getOpcode() != Opcodes.IFEQ) {
            return null;
        }
        // The portal branch may only call Iterator.remove before its GOTO, and that
        // GOTO must lead to the same label as the skip jump.
        var removes = calls(method, c -> c.owner.equals("java/util/Iterator")
                && c.name.equals("remove") && c.desc.equals("()V"));
        AbstractInsnNode skipped = notPortal.getNext();
        LabelNode nextIterationLabel = null;
        // Walks the portal branch forward. Any call other than an Iterator.remove from this method
        // rejects the match, other instructions are allowed, and reaching the end without a GOTO
        // also gives null.
        while (skipped != null) {
            if (skipped instanceof JumpInsnNode j && j.getOpcode() == Opcodes.GOTO) {
                if (j.label != notPortal.label) {
                    return null;
                }
                nextIterationLabel = j.label;
                break;
            }
            if (skipped instanceof MethodInsnNode call && !removes.contains(call)) {
                return null;
            }
            skipped = skipped.getNext();
        }
        if (nextIterationLabel == null) {
            return null;
        }
        // d is returned as the insertion point so the guard comes before the whole call.
        return new ManageSite(method, d, d.var, carrier.var, nextIterationLabel);
    }

    /**
     * Requires exactly one updatePassengerLoadout()V and one removeAndSaveEntity whose descriptor
     * ends in a boolean parameter, each with exactly one passenger discard.
     */
    private static CaptureSite capture(ClassNode owner) {
        if (owner == null) {
            return null;
        }
        var updates = owner.methods.stream()
                .filter(m -> m.name.equals("updatePassengerLoadout") && m.desc.equals("()V"))
                .toList();
        var removes = owner.methods.stream()
                .filter(m -> m.name.equals("removeAndSaveEntity") && m.desc.endsWith(";Z)V"))
                .toList();
        if (updates.size() != 1 || removes.size() != 1) {
            return null;
        }
        var update = updates.get(0);
        var remove = removes.get(0);
        var discards = calls(update, NpcCreatePassengerPatch::passengerDiscard);
        var removeDiscards = calls(remove, NpcCreatePassengerPatch::passengerDiscard);
        if (discards.size() != 1 || removeDiscards.size() != 1) {
            return null;
        }
        var discard = discards.get(0);
        // The discard receiver must be a plain ALOAD, and its slot is taken as the passenger
        // local.
        var passenger = previous(discard);
        if (!(passenger instanceof VarInsnNode p) || p.getOpcode() != Opcodes.ALOAD) {
            return null;
        }
        // The back edge is the first GOTO after the discard whose label lies earlier in the
        // method. For example, with the loop head at index 12 and the discard at 40, a GOTO at 45
        // to index 12 is chosen and a forward GOTO is passed over.
        JumpInsnNode loop = null;
        for (var node = discard.getNext(); node != null; node = node.getNext()) {
            if (node instanceof JumpInsnNode jump && jump.getOpcode() == Opcodes.GOTO
                    && update.instructions.indexOf(jump.label) < update.instructions.indexOf(discard)) {
                loop = jump;
                break;
            }
        }
        if (loop == null) {
            return null;
        }
        // Exactly one call with any of these save names must appear; its name decides how the
        // insertion point is found.
        var saves = calls(update, c -> Set.of("saveAsPassenger", "m_20240_", "method_5662",
                "serializePassenger", "serializeNBT", "serializeNBTCompound").contains(c.name));
        if (saves.size() != 1) {
            return null;
        }
        var save = saves.get(0);
        AbstractInsnNode before = null;
        // For this$0.serializePassenger(passenger, ...), the walk back looks for GETFIELD this$0
        // loaded from slot 0 and followed by the passenger load. It stops at the discard or at any
        // jump, and the ALOAD 0 becomes the insertion point.
        if (save.name.equals("serializePassenger")) {
            for (var node = previous(save); node != null && node != discard; node = previous(node)) {
                if (node instanceof FieldInsnNode outer && outer.name.equals("this$0")
                        && aload(previous(outer), 0) && aload(next(outer), p.var)) {
                    before = previous(outer);
                    break;
                }
                if (node instanceof JumpInsnNode) {
                    break;
                }
            }
        } else if (save.name.equals("serializeNBT") || save.name.equals("serializeNBTCompound")) {
            // For this$0.serialisedPassengers.put(key, passenger.serializeNBT()), the passenger
            // load must come just before the save and Map.put just after it. Looking three
            // instructions back for the field assumes the key is pushed by a single instruction.
            if (!aload(previous(save), p.var) || !(next(save) instanceof MethodInsnNode put)
                    || !put.owner.equals("java/util/Map")
                    || !put.name.equals("put")) {
                return null;
            }
            var map = previous(previous(previous(save)));
            if (!(map instanceof FieldInsnNode passengers) || !passengers.name.equals("serialisedPassengers")) {
                return null;
            }
            var nested = previous(passengers);
            if (!(nested instanceof FieldInsnNode outer) || !outer.name.equals("this$0")
                    || !aload(previous(outer), 0)) {
                return null;
            }
            before = previous(outer);
        } else {
            // For passenger.saveAsPassenger(data) and similar calls, the passenger ALOAD is the
            // insertion point. If the shape differs, before stays null unless the ValueOutput case
            // below sets it.
            var arguments = previous(save);
            if (arguments instanceof VarInsnNode data && data.getOpcode() == Opcodes.ALOAD
                    && aload(previous(data), p.var)) {
                before = previous(data);
            }
        }
        // This replaces any point found above, and the walk back stops at the first jump.
        if (save.desc.contains("ValueOutput")) {
            // With a ValueOutput save, insert before the enclosing ScopedCollector allocation.
            for (var node = previous(save); node != null; node = previous(node)) {
                if (node instanceof TypeInsnNode create && create.getOpcode() == Opcodes.NEW
                        && create.desc.equals("net/minecraft/util/ProblemReporter$ScopedCollector")) {
                    before = create;
                    break;
                }
                if (node instanceof JumpInsnNode) {
                    break;
                }
            }
        }
        if (before == null) {
            return null;
        }
        return new CaptureSite(remove, removeDiscards.get(0), before, p.var, loop, discard);
    }

    /**
     * Accepts a no-argument discard on the entity class under either owner name and any of the
     * three method names.
     */
    private static boolean passengerDiscard(MethodInsnNode call) {
        return Set.of("net/minecraft/world/entity/Entity", "net/minecraft/class_1297").contains(call.owner)
                && Set.of("discard", "m_146870_", "method_31472").contains(call.name)
                && call.desc.equals("()V");
    }

    private static Site site(ClassNode owner) {
        // Only the dimensional carriage entity class under either package prefix is eligible, and
        // only without MARKER.
        if (owner == null || Set.of("com/simibubi/create", "com/zurrtum/create").stream()
                .noneMatch(p -> owner.name.equals(p + "/content/trains/entity/Carriage$DimensionalCarriageEntity"))
                || owner.fields.stream().anyMatch(f -> f.name.equals(MARKER))) {
            return null;
        }
        var methods = owner.methods.stream()
                .filter(m -> m.name.equals("updatePassengerLoadout") && m.desc.equals("()V")
                        && (m.access & Opcodes.ACC_STATIC) == 0)
                .toList();
        if (methods.size() != 1) {
            return null;
        }
        var method = methods.get(0);
        // The loader, the receipt Set.add and the Map.entrySet call must each occur exactly once
        // in the method.
        var loads = calls(method, c -> c.getOpcode() == Opcodes.INVOKESTATIC
                && c.owner.startsWith("net/minecraft/")
                && Set.of("loadEntityRecursive", "m_20645_", "method_17842").contains(c.name));
        var adds = calls(method, c -> c.getOpcode() == Opcodes.INVOKEINTERFACE
                && c.owner.equals("java/util/Set") && c.name.equals("add")
                && c.desc.equals("(Ljava/lang/Object;)Z"));
        var entries = calls(method, c -> c.getOpcode() == Opcodes.INVOKEINTERFACE
                && c.owner.equals("java/util/Map") && c.name.equals("entrySet")
                && c.desc.equals("()Ljava/util/Set;"));
        if (loads.size() != 1 || adds.size() != 1 || entries.size() != 1) {
            return null;
        }
        // The entry set must come from GETFIELD serialisedPassengers on the outer class, whose
        // name is the owner's name up to the first '$'.
        var entryField = previous(entries.get(0));
        if (!(entryField instanceof FieldInsnNode field) || field.getOpcode() != Opcodes.GETFIELD
                || !field.name.equals("serialisedPassengers") || !field.desc.equals("Ljava/util/Map;")
                || !field.owner.equals(owner.name.substring(0, owner.name.indexOf('$')))) {
            return null;
        }
        var load = loads.get(0);
        var add = adds.get(0);
        // The loader must return an object type from net/minecraft. That type is reused below to
        // build the descriptors of the add and seat calls.
        var entityType = Type.getReturnType(load.desc);
        if (entityType.getSort() != Type.OBJECT || !entityType.getInternalName().startsWith("net/minecraft/")) {
            return null;
        }
        // The loader must take three or four object arguments.
        var arguments = Type.getArgumentTypes(load.desc);
        if ((arguments.length != 3 && arguments.length != 4)
                || Arrays.stream(arguments).anyMatch(type -> type.getSort() != Type.OBJECT)) {
            return null;
        }
        // The loader's result must go straight into a local other than slot 0, which is this; that
        // slot is the passenger.
        var storeInstruction = next(load);
        if (!(storeInstruction instanceof VarInsnNode store) || store.getOpcode() != Opcodes.ASTORE
                || store.var == 0) {
            return null;
        }
        // The tag must come from a single Map.Entry.getValue, be cast to CompoundTag under either
        // name, and be stored in a slot distinct from this and from the passenger.
        var getValues = calls(method, c -> c.getOpcode() == Opcodes.INVOKEINTERFACE
                && c.owner.equals("java/util/Map$Entry") && c.name.equals("getValue")
                && c.desc.equals("()Ljava/lang/Object;"));
        if (getValues.size() != 1 || !(next(getValues.get(0)) instanceof TypeInsnNode cast)
                || cast.getOpcode() != Opcodes.CHECKCAST
                || !Set.of("net/minecraft/nbt/CompoundTag", "net/minecraft/class_2487").contains(cast.desc)
                || !(next(cast) instanceof VarInsnNode all) || all.getOpcode() != Opcodes.ASTORE
                || all.var == 0 || all.var == store.var) {
            return null;
        }
        // The tag local must reach the loader and stay unchanged until the receipt.
        var loaderFound = false;
        // Any VarInsnNode on the tag slot other than ALOAD, such as an ASTORE, between the tag
        // store and the receipt rejects the match.
        for (var node = all.getNext(); node != null && node != add; node = node.getNext()) {
            if (node == load) {
                loaderFound = true;
            }
            if (node instanceof VarInsnNode write && write.var == all.var
                    && write.getOpcode() != Opcodes.ALOAD) {
                return null;
            }
        }
        if (!loaderFound) {
            return null;
        }
        var type = entityType.getInternalName();
        // Both calls are matched by descriptors built from the entity type, and the add must
        // receive the passenger local directly.
        var added = calls(method, c -> c.desc.equals("(L" + type + ";)Z")
                && Set.of("tryAddFreshEntityWithPassengers", "m_8860_", "method_30736").contains(c.name));
        var seats = calls(method, c -> c.name.equals("addSittingPassenger")
                && c.desc.equals("(L" + type + ";I)V"));
        if (added.size() != 1 || seats.size() != 1 || !aload(previous(added.get(0)), store.var)) {
            return null;
        }
        var seatInstruction = previous(seats.get(0));
        VarInsnNode seatLocal;
        boolean primitiveSeat = false;
        // The seat argument is either a boxed Integer unboxed with intValue or a plain int local.
        // primitiveSeat records which, because the receipt must then box the int with
        // Integer.valueOf.
        if (seatInstruction instanceof MethodInsnNode unbox
                && unbox.owner.equals("java/lang/Integer") && unbox.name.equals("intValue")
                && unbox.desc.equals("()I")
                && previous(unbox) instanceof VarInsnNode boxedLocal && boxedLocal.getOpcode() == Opcodes.ALOAD) {
            seatLocal = boxedLocal;
        } else if (seatInstruction instanceof VarInsnNode intLocal && intLocal.getOpcode() == Opcodes.ILOAD) {
            seatLocal = intLocal;
            primitiveSeat = true;
        } else {
            return null;
        }
        // The passenger load must sit right before the seat load, as the entity argument of
        // addSittingPassenger.
        if (!aload(previous(seatLocal), store.var)) {
            return null;
        }
        boolean sawAdd = false;
        boolean sawSeat = false;
        boolean sawReceipt = false;
        // Walks forward from the passenger store to the receipt. The add and seat calls must both
        // come before the receipt, and nothing may store into the passenger slot in between.
        for (var node = store.getNext(); node != null; node = node.getNext()) {
            if (node == added.get(0)) {
                sawAdd = true;
            }
            if (node == seats.get(0)) {
                sawSeat = true;
            }
            if (node == add) {
                sawReceipt = true;
                break;
            }
            if (node instanceof VarInsnNode write && write.var == store.var
                    && write.getOpcode() != Opcodes.ALOAD) {
                return null;
            }
        }
        if (!sawReceipt || !sawAdd || !sawSeat) {
            return null;
        }
        // The receipt must be set.add(seat) with the same seat local, boxed first when it is an
        // int, and with the set loaded by an ALOAD.
        var receiptSeat = previous(add);
        if (primitiveSeat) {
            if (!(receiptSeat instanceof MethodInsnNode box)
                    || box.getOpcode() != Opcodes.INVOKESTATIC
                    || !box.owner.equals("java/lang/Integer") || !box.name.equals("valueOf")
                    || !box.desc.equals("(I)Ljava/lang/Integer;")) {
                return null;
            }
            receiptSeat = previous(box);
        }
        if (!(receiptSeat instanceof VarInsnNode seat) || seat.var != seatLocal.var
                || seat.getOpcode() != (primitiveSeat ? Opcodes.ILOAD : Opcodes.ALOAD)
                || !(previous(seat) instanceof VarInsnNode set)
                || set.getOpcode() != Opcodes.ALOAD) {
            return null;
        }
        // The add result must be dropped with POP; the success hook goes right after that POP.
        var admitted = next(added.get(0));
        if (admitted == null || admitted.getOpcode() != Opcodes.POP) {
            return null;
        }
        return new Site(method, add, store.var, all.var, entries.get(0), load, admitted);
    }

    /**
     * True only for an ALOAD of the given slot; null or any other instruction gives false.
     */
    private static boolean aload(AbstractInsnNode node, int local) {
        return node instanceof VarInsnNode var && var.getOpcode() == Opcodes.ALOAD && var.var == local;
    }

    /**
     * Steps back over labels, line numbers and frames, whose opcode is -1, to the nearest real
     * instruction. A null argument or reaching the start gives null.
     */
    private static AbstractInsnNode previous(AbstractInsnNode node) {
        if (node == null) {
            return null;
        }
        do {
            node = node.getPrevious();
        } while (node != null && node.getOpcode() < 0);
        return node;
    }

    /**
     * Steps forward in the same way, but unlike previous it expects a non-null node.
     */
    private static AbstractInsnNode next(AbstractInsnNode node) {
        do {
            node = node.getNext();
        } while (node != null && node.getOpcode() < 0);
        return node;
    }

    /**
     * Collects matching calls in instruction order. Callers compare the list size to reject a
     * method where a call appears zero times or several times.
     */
    private static List<MethodInsnNode> calls(MethodNode method, Predicate<MethodInsnNode> predicate) {
        var result = new ArrayList<MethodInsnNode>();
        for (var instruction : method.instructions) {
            if (instruction instanceof MethodInsnNode call && predicate.test(call)) {
                result.add(call);
            }
        }
        return result;
    }
}
