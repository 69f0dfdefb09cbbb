/*
 * Checks that one encoded NPC body differs from another only in its position, motion, rotation,
 * ground flag and fall distance, and that each of those matches a given spatial state exactly.
 * follows size-checks both byte arrays and decodes them. It then compares each body's spatial tags
 * with tags rebuilt from that body's state. Finally it copies the second body's spatial keys over
 * the first's and requires the re-encoded result to equal the second array byte for byte.
 */
package net.lorvifen.npc;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import net.lorvifen.npc.compat.NpcCreateTrainCollisionAccess;
import net.minecraft.nbt.ByteTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

public final class NpcTrainColdMotionBody {
    /**
     * Upper bound, in bytes, on each encoded body that follows will decode; longer arrays, like
     * empty or null ones, are rejected before any decoding.
     */
    public static final int MAX_BYTES = 262_144;

    private NpcTrainColdMotionBody() {
    }

    /**
     * Builds a list in x, y, z order, so it equals a stored list only when the order and every
     * value match.
     */
    private static ListTag vector(double x, double y, double z) {
        ListTag list = new ListTag();
        list.add(DoubleTag.valueOf(x));
        list.add(DoubleTag.valueOf(y));
        list.add(DoubleTag.valueOf(z));
        return list;
    }

    private static ListTag rotation(NpcCreateTrainCollisionAccess.Spatial state) {
        ListTag list = new ListTag();
        list.add(FloatTag.valueOf(state.yaw()));
        list.add(FloatTag.valueOf(state.pitch()));
        return list;
    }

    private static String fallKey() {
        return "fall_distance";
    }

    private static Tag fall(NpcCreateTrainCollisionAccess.Spatial state) {
        return DoubleTag.valueOf(state.fallDistance());
    }

    /**
     * Rejects a null state, a null position or motion, any non-finite component, any position
     * coordinate beyond 30,000,000 in absolute value and a negative fall distance; for example a
     * position x of 30,000,000.5 fails. It runs first in spatial, so the later tag building never
     * dereferences a null position or motion.
     */
    private static boolean finite(NpcCreateTrainCollisionAccess.Spatial state) {
        return state != null && state.position() != null && state.motion() != null
                && Double.isFinite(state.position().x) && Double.isFinite(state.position().y)
                && Double.isFinite(state.position().z) && Math.abs(state.position().x) <= 30_000_000
                && Math.abs(state.position().y) <= 30_000_000 && Math.abs(state.position().z) <= 30_000_000
                && Double.isFinite(state.motion().x) && Double.isFinite(state.motion().y)
                && Double.isFinite(state.motion().z) && Double.isFinite(state.fallDistance())
                && state.fallDistance() >= 0 && Float.isFinite(state.yaw()) && Float.isFinite(state.pitch());
    }

    /**
     * True only when every spatial tag in the body equals one rebuilt from the state; a missing
     * key gives null from get, which no rebuilt tag equals. OnGround must be exactly the byte 1 or
     * 0.
     */
    private static boolean spatial(CompoundTag body, NpcCreateTrainCollisionAccess.Spatial state) {
        return finite(state)
                && vector(state.position().x, state.position().y, state.position().z)
                .equals(body.get("Pos"))
                && vector(state.motion().x, state.motion().y, state.motion().z)
                .equals(body.get("Motion"))
                && rotation(state).equals(body.get("Rotation"))
                && ByteTag.valueOf((byte) (state.grounded() ? 1 : 0)).equals(body.get("OnGround"))
                && fall(state).equals(body.get(fallKey()));
    }

    public static boolean follows(
            byte[] before,
            NpcCreateTrainCollisionAccess.Spatial old,
            byte[] after,
            NpcCreateTrainCollisionAccess.Spatial next
    ) throws IOException {
        if (before == null || after == null || before.length < 1 || after.length < 1
                || before.length > MAX_BYTES || after.length > MAX_BYTES) {
            return false;
        }
        CompoundTag a = NpcActorAuthorityService.decode(before);
        CompoundTag b = NpcActorAuthorityService.decode(after);
        if (!spatial(a, old) || !spatial(b, next)) return false;
        // Apart from the spatial keys, both bodies must encode identically.
        for (String key : List.of("Pos", "Motion", "Rotation", "OnGround", fallKey())) {
            // Mutates the decoded first body in place, and copy keeps it from sharing tag
            // instances with the second. b.get(key) is non-null here because spatial already
            // matched every one of these keys in b.
            a.put(key, b.get(key).copy());
        }
        // Compares against the raw after bytes rather than decoded tags, so encoding the merged
        // body must reproduce after exactly.
        return Arrays.equals(NpcActorAuthorityService.encode(a), after);
    }
}
