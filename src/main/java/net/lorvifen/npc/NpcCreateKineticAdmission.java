/*
 * Inspects the block-entity NBT of chunks near a Create work domain and feeds each Create
 * component to an NpcKineticDomainPolicy. begin returns an instance only for crank, valve, control
 * and process domain kinds. chunk is then called once per chunk tag, and returns false on
 * malformed data or on any component the policy refuses. complete reports the policy's verdict
 * after the chunks have been fed.
 */
package net.lorvifen.npc;

import net.lorvifen.npc.core.NpcKineticDomainPolicy;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;

final class NpcCreateKineticAdmission {
    private final NpcWorkDomainRegistry.Domain domain;
    private final NpcKineticDomainPolicy policy;

    private NpcCreateKineticAdmission(NpcWorkDomainRegistry.Domain domain) {
        this.domain = domain;
        // The policy gets the center x and z, the vertical bounds, and two flags from the kind:
        // any CREATE_PROCESS kind, and exactly CREATE_PROCESS_ORDER.
        policy = new NpcKineticDomainPolicy(domain.center().x(), domain.center().z(), domain.minY(), domain.maxY(),
                domain.kind().startsWith("CREATE_PROCESS"), domain.kind().equals("CREATE_PROCESS_ORDER"));
    }

    static NpcCreateKineticAdmission begin(NpcWorkDomainRegistry.Domain domain) {
        return domain == null || !(domain.kind().equals("CREATE_CRANK") || domain.kind().equals("CREATE_VALVE")
                || domain.kind().equals("CREATE_CONTROL") || domain.kind().startsWith("CREATE_PROCESS"))
                ? null : new NpcCreateKineticAdmission(domain);
    }

    boolean chunk(CompoundTag chunk, int x, int z) {
        // Chunks whose x or z differ from the center's by more than one are accepted without
        // inspection; the long cast keeps the subtraction from overflowing at the int limits.
        if (Math.abs((long) x - domain.center().x()) > 1L || Math.abs((long) z - domain.center().z()) > 1L) return true;
        Tag raw = chunk.get("block_entities");
        if (raw == null) return true;
        // A block_entities tag that is not a list, or that holds more than 1024 entries, rejects
        // the chunk.
        if (!(raw instanceof ListTag list) || list.size() > 1024) return false;
        for (Tag value : list) {
            if (!(value instanceof CompoundTag body) || !(body.get("id") instanceof StringTag)) return false;
            String id = NpcCreateKineticIds.canonical(body.getStringOr("id", ""));
            // Non-Create ids are skipped, but only after their id has been checked to be a string.
            if (!id.startsWith("create:")) continue;
            if (!(body.get("x") instanceof IntTag) || !(body.get("y") instanceof IntTag)
                    || !(body.get("z") instanceof IntTag)) return false;
            NpcKineticDomainPolicy.Point at = new NpcKineticDomainPolicy.Point(
                    body.getIntOr("x", 0), body.getIntOr("y", 0), body.getIntOr("z", 0));
            // Each entity's block position must fall inside this chunk; floorDiv sends x = -1 to
            // chunk -1, not 0.
            if (Math.floorDiv(at.x(), 16) != x || Math.floorDiv(at.z(), 16) != z) return false;
            // Logistics components go to the policy without a source or a network size.
            if (NpcKineticDomainPolicy.logisticsType(id)) {
                if (!policy.component(id, at, null, 0)) return false;
                continue;
            }
            NpcKineticDomainPolicy.Point source = null;
            // Source may be a compound with int X/Y/Z or an int array of length 3; any other tag
            // rejects, and absence leaves the source null.
            Tag link = body.get("Source");
            if (link instanceof CompoundTag point) {
                if (!(point.get("X") instanceof IntTag) || !(point.get("Y") instanceof IntTag)
                        || !(point.get("Z") instanceof IntTag)) return false;
                source = new NpcKineticDomainPolicy.Point(point.getIntOr("X", 0), point.getIntOr("Y", 0), point.getIntOr("Z", 0));
            } else if (link instanceof IntArrayTag array) {
                int[] values = array.getAsIntArray();
                if (values.length != 3) return false;
                source = new NpcKineticDomainPolicy.Point(values[0], values[1], values[2]);
            } else if (link != null) return false;
            // The size stays 0 when Network is absent; a Network that is present must carry an int
            // Size.
            int size = 0;
            Tag network = body.get("Network");
            if (network instanceof CompoundTag details) {
                if (!(details.get("Size") instanceof IntTag)) return false;
                size = details.getIntOr("Size", -1);
            } else if (network != null) return false;
            if (!policy.component(id, at, source, size)) return false;
        }
        return true;
    }

    /**
     * Valid only after every relevant chunk has been passed through chunk.
     */
    boolean complete() { return policy.complete(); }
}
