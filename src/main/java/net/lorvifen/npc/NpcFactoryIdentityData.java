/*
 * Holds one block entity's factory identity. The identity is empty until bound and cannot change
 * once set. Reading a tag that is not a valid string, or that conflicts with the bound identity,
 * marks the data invalid and keeps a copy of the raw tag. From then on identity returns null, bind
 * throws, further reads are ignored, and snapshot gives back the kept tag so it is saved as it
 * was. ensure gives an entity a random UUID identity the first time it is needed, and matches
 * compares the stored identity with an expected one.
 */
package net.lorvifen.npc;

import java.util.UUID;

import net.lorvifen.npc.core.NpcCreateFactoryBatch;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;

public final class NpcFactoryIdentityData {
    public static final String KEY = "LorvifenNpcFactoryIdentity";
    private String identity = "";
    private Tag invalid;

    public String identity() {
        // null marks invalid data, which is different from an empty, unbound identity.
        return invalid == null ? identity : null;
    }

    public void bind(String value) {
        if (invalid != null || !NpcCreateFactoryBatch.validIdentity(value)
                || !identity.isEmpty() && !identity.equals(value)) {
            throw new IllegalStateException("factory_identity_conflict");
        }
        identity = value;
    }

    public void read(Tag raw) {
        if (raw == null || invalid != null) return;
        String value = raw instanceof StringTag
                ? NbtOps.INSTANCE.getStringValue(raw).result().orElse(null) : null;
        if (!NpcCreateFactoryBatch.validIdentity(value)
                || !identity.isEmpty() && !identity.equals(value)) {
            invalid = raw.copy();
            return;
        }
        identity = value;
    }

    public Tag snapshot() {
        // An unbound identity yields null, so nothing is written.
        return invalid != null ? invalid.copy() : identity.isEmpty() ? null : StringTag.valueOf(identity);
    }

    public static String ensure(BlockEntity entity) {
        if (!(entity instanceof NpcFactoryBlockIdentity access)) return null;
        String value = access.dnpcFactoryIdentity();
        // null means the stored identity is invalid, so no new one is assigned over it.
        if (value == null) return null;
        if (value.isEmpty()) {
            // Identities are only assigned on the server thread
            if (!(entity.getLevel() instanceof ServerLevel level)
                    || !level.getServer().isSameThread()) return null;
            value = UUID.randomUUID().toString();
            access.dnpcFactoryBindIdentity(value);
            entity.setChanged();
        }
        return value;
    }

    public static boolean matches(BlockEntity entity, String expected) {
        return entity instanceof NpcFactoryBlockIdentity access
                && expected != null && expected.equals(access.dnpcFactoryIdentity());
    }
}
