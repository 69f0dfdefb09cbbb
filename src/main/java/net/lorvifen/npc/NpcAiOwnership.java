/*
 * Decides whether something other than the NPC's own goals controls it. It checks the DRM
 * capability first, then the registered predicates, then a method of another mod found by
 * reflection. That method is looked up at most once, and only when the lorvifen_warfare mod is
 * loaded. Failures of that reflective query are throttled per NPC through DW_RECOVERY.
 */
package net.lorvifen.npc;

import java.lang.reflect.Method;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import net.lorvifen.npc.compat.DrmCapabilities;
import net.lorvifen.npc.core.NpcQueryRecovery;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.fml.ModList;

/** Decides whether an NPC's AI is controlled by something other than its own goals. */
public final class NpcAiOwnership {
    /**
     * A copy-on-write list lets predicates be added or removed while external iterates over it.
     */
    private static final CopyOnWriteArrayList<Predicate<LorvifenNpcEntity>>
            OWNERS = new CopyOnWriteArrayList<>();
    /**
     * resolved is set before the lookup, so a failed lookup is never retried and dwManaged stays
     * null.
     */
    private static boolean resolved;
    private static Method dwManaged;

    /** Registers an ownership predicate; closing the returned handle removes it. */
    public static AutoCloseable register(Predicate<LorvifenNpcEntity> controls) {
        OWNERS.add(controls);
        // Removing the predicate takes away one registration, so a predicate registered twice
        // needs two closes.
        return () -> OWNERS.remove(controls);
    }

    public static boolean external(LorvifenNpcEntity npc) {
        // The first source that claims the NPC wins, and the reflective query is only reached when
        // none does.
        if (DrmCapabilities.controlled(npc)) return true;
        for (var owner : OWNERS) if (owner.test(npc)) return true;

        // Resolve the optional DW query once, by reflection.
        if (!resolved) {
            resolved = true;
            if (ModList.get().isLoaded("lorvifen_warfare")) {
                try {
                    dwManaged = Class.forName("net.lorvifen.tacznpcfire.TaczNpcFireMod")
                            .getMethod("isManagedNpcForCompat", LivingEntity.class);
                } catch (ReflectiveOperationException | LinkageError e) {
                    LorvifenNpc.LOGGER.warn(
                            "DW ownership query unavailable; registered ownership providers remain available", e);
                }
            }
        }
        return dwExternal(npc);
    }

    private static final NpcQueryRecovery<LorvifenNpcEntity> DW_RECOVERY =
            new NpcQueryRecovery<>();

    private static boolean dwExternal(LorvifenNpcEntity npc) {
        if (dwManaged == null) return false;
        long now = npc.level().getGameTime();
        if (!DW_RECOVERY.ready(npc, now)) return false;
        try {
            // The method is invoked as a static method; any result other than Boolean.TRUE,
            // including null, counts as not managed.
            boolean result = Boolean.TRUE.equals(dwManaged.invoke(null, npc));
            DW_RECOVERY.success(npc);
            return result;
        } catch (ReflectiveOperationException | LinkageError error) {
            // A warning is logged only when failed returns true, and false is returned whether or
            // not it logs.
            if (DW_RECOVERY.failed(npc, now)) {
                LorvifenNpc.LOGGER.warn(
                        "DW ownership query failed; retrying this NPC after 20 ticks", error);
            }
            return false;
        }
    }
}
