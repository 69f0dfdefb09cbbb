/*
 * Routes each NPC's editor data. data() picks the editor's persistent tag when that integration is
 * ready, with the NPC's dormant tag as the fallback value. Copying, merging, restoring and clone
 * replacement all act on that tag in place. Binding helpers move only dialogue, shop and
 * teleporter keys, letting templates carry bindings without other runtime data.
 */
package net.lorvifen.npc.compat;

import java.util.List;

import net.lorvifen.npc.LorvifenNpc;
import net.lorvifen.npc.LorvifenNpcEntity;
import net.lorvifen.npc.NpcCloneSnapshot;
import net.minecraft.nbt.CompoundTag;

public final class DrmBridge {
    private DrmBridge() {
    }

    /**
     * Does nothing without LorvifenNpc.drm(). Each part is checked and registered on its own, so one
     * part that is not ready skips only that part.
     */
    public static void initialize() {
        if (!LorvifenNpc.drm()) return;
        if (NpcOptionalApi.ready("drm.templates", "net.lorvifen.npc.compat.DrmNpcTemplateIntegration")) {
            NpcOptionalApi.run("drm.templates", DrmNpcTemplateIntegration::register);
        }
        // Each part has its own feature key, drm.register.part, so readiness and failure are
        // tracked per part.
        for (String part : new String[]{"actor", "editors", "employment", "schedule", "condition"}) {
            if (NpcOptionalApi.readyMethod("drm.register." + part, "net.lorvifen.npc.compat.DrmNativeBridge", part)) {
                NpcOptionalApi.run("drm.register." + part, () -> DrmNativeBridge.registerPart(part));
            }
        }
    }

    // Uses the editor's persistent data when available, otherwise the NPC's own dormant copy.
    private static CompoundTag data(LorvifenNpcEntity npc) {
        if (LorvifenNpc.drm() && NpcOptionalApi.readyMethod("drm.persistent",
                "net.lorvifen.npc.compat.DrmNativeBridge", "persistentData")) {
            return NpcOptionalApi.call("drm.persistent",
                    () -> DrmNativeBridge.persistentData(npc), npc.dormantDrmData());
        }
        return npc.dormantDrmData();
    }

    public static CompoundTag copyData(LorvifenNpcEntity npc) {
        // A copy, so later edits by the caller do not write into the live tag.
        return data(npc).copy();
    }

    public static void applyData(LorvifenNpcEntity npc, CompoundTag tag) {
        // Overlays the tag onto the live data; keys absent from the tag keep their values.
        data(npc).merge(tag);
    }

    // Adds only keys that are not already present.
    public static void restoreData(LorvifenNpcEntity npc, CompoundTag tag) {
        CompoundTag target = data(npc);
        for (String key : tag.keySet()) {
            // Each value is copied so the target never shares tags with the input.
            if (!target.contains(key)) target.put(key, tag.get(key).copy());
        }
    }

    public static void replaceCloneData(LorvifenNpcEntity npc, CompoundTag authored, CompoundTag original) {
        CompoundTag replacement = NpcCloneSnapshot.mergeRuntimeData(authored, original);
        CompoundTag target = data(npc);
        // Iterates a copy of the keys because entries are removed during the loop; this clears
        // everything before the merged replacement goes in.
        for (String key : List.copyOf(target.keySet())) target.remove(key);
        target.merge(replacement);
    }

    private static boolean bindingKey(String key) {
        // Since && binds tighter than ||, this reads as (dialogue and not runtime) or shop or
        // teleporter. A dialogue key containing .runtime. is excluded, while a shop key containing
        // .runtime. is still included.
        return key.startsWith("lorvifen_rpg_maker.dialogue.")
                && !key.contains(".runtime.")
                || key.startsWith("lorvifen_rpg_maker.shop.")
                || key.startsWith("lorvifen_rpg_maker.teleporter.");
    }

    public static CompoundTag templateBindings(LorvifenNpcEntity npc) {
        CompoundTag result = new CompoundTag();
        CompoundTag source = data(npc);
        for (String key : source.keySet()) {
            if (bindingKey(key)) result.put(key, source.get(key).copy());
        }
        return result;
    }

    public static void replaceBindings(LorvifenNpcEntity npc, CompoundTag bindings) {
        CompoundTag target = data(npc);
        // Removes every existing binding first, so bindings missing from the input are cleared;
        // non-binding keys in the input are ignored.
        for (String key : List.copyOf(target.keySet())) {
            if (bindingKey(key)) target.remove(key);
        }
        for (String key : bindings.keySet()) {
            if (bindingKey(key)) target.put(key, bindings.get(key).copy());
        }
    }

    public static String status(LorvifenNpcEntity npc) {
        return LorvifenNpc.drm() ? "DRM optional integration available" : "DNPC standalone";
    }
}
