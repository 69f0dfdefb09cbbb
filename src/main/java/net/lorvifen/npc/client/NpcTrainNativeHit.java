/*
 * Finds the train carriage the local player is looking at within six blocks by handing the
 * eye-to-reach ray to the carriage mod's own contraption ray trace, reached through reflection.
 * Nearby entities are filtered by class name to carriages from either of two accepted package
 * roots. Each carriage is traced on its own, and its hit point is mapped back to world space so
 * the nearest hit wins. The result is a small JSON object with the entity id, the UUID and a
 * packed block position, or null.
 */
package net.lorvifen.npc.client;

import com.google.gson.JsonObject;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Optional Create integration: traces moving carriages through each Create implementation's own
 * contraption ray trace and reports the closest block hit.
 */
final class NpcTrainNativeHit {
    private NpcTrainNativeHit() {}

    /**
     * Returns null when there is no player or level, when more than 64 candidate entities are
     * nearby, or when no carriage is hit.
     */
    static JsonObject read() {
        var mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) return null;
        var eye = mc.player.getEyePosition();
        var end = eye.add(mc.player.getLookAngle().scale(6));
        JsonObject best = null;
        // This is a squared distance: the cutoff is the 6-block reach plus a small margin, and a
        // hit must be strictly closer to replace the current best.
        double bestDistance = 6 * 6 + 1.0e-3;
        // The search box is the player's box stretched along the look vector and grown by 2, so
        // carriages that overlap the ray are included.
        var entities = mc.level.getEntities(mc.player, mc.player.getBoundingBox().expandTowards(mc.player.getLookAngle().scale(6)).inflate(2));
        if (entities.size() > 64) return null;
        for (Entity entity : entities) {
            if (!entity.getClass().getName().endsWith(".content.trains.entity.CarriageContraptionEntity") || entity.isRemoved()) continue;
            // Removes the fixed class-name suffix to recover the package root, which selects the
            // matching class names below.
            String base = entity.getClass().getName().substring(0, entity.getClass().getName().length() - ".content.trains.entity.CarriageContraptionEntity".length());
            if (!java.util.Set.of("com.simibubi.create", "com.zurrtum.create").contains(base)) continue;
            try {
                ClassLoader createLoader = entity.getClass().getClassLoader();
                Class<?> contraptionType = Class.forName(base + ".content.contraptions.AbstractContraptionEntity", false, createLoader);
                // One package root keeps the client handler under an extra client segment. Both
                // lookups use the carriage's own class loader and skip static initialisation.
                Class<?> handler = Class.forName(base + (base.equals("com.zurrtum.create") ? ".client" : "") + ".content.contraptions.ContraptionHandlerClient", false, createLoader);
                var trace = MethodHandles.publicLookup().findStatic(handler, "rayTraceContraption",
                        MethodType.methodType(BlockHitResult.class, Vec3.class, Vec3.class, contraptionType));
                var raw = trace.invoke(eye, end, entity);
                // A null result, a non-block result or a miss skips this carriage.
                if (!(raw instanceof BlockHitResult contraptionHit) || contraptionHit.getType() != HitResult.Type.BLOCK) continue;
                var toWorld = MethodHandles.publicLookup().findVirtual(contraptionType, "toGlobalVector",
                        MethodType.methodType(Vec3.class, Vec3.class, float.class));
                // The trace works in contraption-local space, so the hit point is converted to
                // world coordinates through the entity's own method before it is measured against
                // the eye position.
                Vec3 globalHit = (Vec3) toWorld.invoke(entity, contraptionHit.getLocation(), 1.0F);
                double distance = eye.distanceToSqr(globalHit);
                if (distance < bestDistance) {
                    bestDistance = distance;
                    best = new JsonObject();
                    best.addProperty("entity", entity.getId());
                    best.addProperty("entityUuid", entity.getUUID().toString());
                    // The stored block position is the contraption-local one from the trace,
                    // packed into a long.
                    best.addProperty("hit", contraptionHit.getBlockPos().asLong());
                }
            } catch (RuntimeException | LinkageError ignored) {
                // Missing or changed Create internals: skip this carriage.
            } catch (Throwable ignored) {
            }
        }
        return best;
    }
}
