/*
 * Registers this mod's pieces with the game editor API, one part name per call, and gives other
 * code access to an NPC's persistent tag. Through that tag it can copy, merge or restore the data,
 * or swap only the dialogue, shop and teleporter binding keys. It also evaluates a dialogue
 * condition that compares one field of the NPC's current day-cycle entry with an expected string.
 */
package net.lorvifen.npc.compat;

import com.google.gson.JsonObject;

import java.util.List;
import java.util.Locale;

import net.lorvifen.gameeditor.LorvifenPersistentData;
import net.lorvifen.gameeditor.api.DialogueConditionRegistry;
import net.lorvifen.gameeditor.api.DialogueConditionType;
import net.lorvifen.gameeditor.api.LorvifenEditorRegistry;
import net.lorvifen.gameeditor.api.EditorDescriptor;
import net.lorvifen.gameeditor.api.NpcRuntimeInteractionRegistry;
import net.lorvifen.npc.LorvifenNpcEntity;
import net.lorvifen.npc.NpcDayCycle;
import net.lorvifen.npc.NpcDrmSchedule;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

public final class DrmNativeBridge {
    /**
     * An unknown part name throws IllegalArgumentException with the name as its message, so
     * callers must pass one of the five listed parts.
     */
    public static void registerPart(String part) {
        switch (part) {
            case "actor" -> actor();
            case "editors" -> editors();
            case "employment" -> employment();
            case "schedule" -> schedule();
            case "condition" -> condition();
            default -> throw new IllegalArgumentException(part);
        }
    }

    private static void actor() {
        if (DrmCapabilities.actorApi()) DrmApplyActorIntegration.register();
    }

    /**
     * Editors and the condition are registered unconditionally, while actor, employment and
     * schedule first check availability.
     */
    private static void editors() {
        LorvifenEditorRegistry.register(new EditorDescriptor(
            "lorvifen_npc:editor", "lorvifen_npc.editor", 15, true, "addon"
        ));
        LorvifenEditorRegistry.register(new EditorDescriptor(
            "lorvifen_npc:employment", "lorvifen_npc.employment.editor", 16, false, "addon"
        ));
    }

    private static void employment() {
        if (NpcEmploymentCompat.available()) NpcEmploymentFunction.register();
    }

    private static void schedule() {
        if (DrmCapabilities.schedule()) {
            NpcRuntimeInteractionRegistry.register("lorvifen_npc:schedule", 9999, NpcDrmSchedule::interact);
        }
    }

    private static void condition() {
        DialogueConditionRegistry.register(new DialogueConditionType(
            "lorvifen_npc:day_cycle",
            "lorvifen_npc.drm.condition",
            "lorvifen_npc.drm.condition_help",
            500
        ));
        DialogueConditionRegistry.registerEvaluator(
            "lorvifen_npc:day_cycle",
            DrmNativeBridge::dayCycleCondition
        );
    }

    public static CompoundTag persistentData(LorvifenNpcEntity npc) {
        return LorvifenPersistentData.get(npc);
    }

    /**
     * Returns a detached copy, so changes to it do not reach the NPC until they are written back.
     */
    public static CompoundTag copyData(LorvifenNpcEntity npc) {
        return persistentData(npc).copy();
    }

    public static void applyData(LorvifenNpcEntity npc, CompoundTag tag) {
        // Merges into the live tag, so incoming keys overwrite existing ones and keys absent from
        // the incoming tag are kept.
        persistentData(npc).merge(tag);
    }

    public static void restoreData(LorvifenNpcEntity npc, CompoundTag tag) {
        var target = persistentData(npc);
        // Only fills in keys the NPC lacks, so existing values win; each added value is copied so
        // the source tag stays independent.
        for (var key : tag.keySet()) {
            if (!target.contains(key)) target.put(key, tag.get(key).copy());
        }
    }

    /**
     * && binds tighter than ||, so the ".runtime." exclusion applies only to dialogue keys.
     * "lorvifen_rpg_maker.dialogue.a.runtime.b" is excluded, but "lorvifen_rpg_maker.shop.runtime.x"
     * still counts.
     */
    private static boolean bindingKey(String key) {
        return key.startsWith("lorvifen_rpg_maker.dialogue.")
            && !key.contains(".runtime.")
            || key.startsWith("lorvifen_rpg_maker.shop.")
            || key.startsWith("lorvifen_rpg_maker.teleporter.");
    }

    public static CompoundTag templateBindings(LorvifenNpcEntity npc) {
        var result = new CompoundTag();
        var source = persistentData(npc);
        for (var key : source.keySet()) {
            // Each value is copied, so the returned tag can be stored or edited without touching
            // the NPC.
            if (bindingKey(key)) result.put(key, source.get(key).copy());
        }
        return result;
    }

    public static void replaceBindings(LorvifenNpcEntity npc, CompoundTag bindings) {
        var target = persistentData(npc);
        // Iterates a snapshot of the keys, because removing from the tag while iterating its own
        // key set could throw ConcurrentModificationException.
        for (var key : List.copyOf(target.keySet())) {
            if (bindingKey(key)) target.remove(key);
        }
        // Non-binding keys in the incoming tag are ignored, so only the binding subset is replaced
        // and all other persistent data stays as it was.
        for (var key : bindings.keySet()) {
            if (bindingKey(key)) target.put(key, bindings.get(key).copy());
        }
    }

    private static boolean dayCycleCondition(
        ServerPlayer player,
        LivingEntity entity,
        JsonObject condition
    ) {
        if (!(entity instanceof LorvifenNpcEntity npc)) return false;
        var entry = npc.dayEntry();
        // The key defaults to activity and the value to the empty string, so a condition with no
        // value matches exactly when the resolved field is empty, for example when the NPC has no
        // current day entry.
        var field = condition.has("key") ? condition.get("key").getAsString() : "activity";
        var expected = condition.has("value") ? condition.get("value").getAsString() : "";
        var actual = switch (field) {
            case "activity", "dnpc_activity" -> entry == null
                ? "" : entry.activity.name().toLowerCase(Locale.ROOT);
            // Outside a WORK entry the work field resolves to the empty string, so a non-empty
            // expected work value only matches during work.
            case "work", "dnpc_work" -> entry == null || entry.activity != NpcDayCycle.Activity.WORK
                ? "" : entry.work.name().toLowerCase(Locale.ROOT);
            case "name", "dnpc_schedule" -> entry == null ? "" : entry.name;
            // An unrecognised key gives null, which makes the condition false for any expected
            // value.
            default -> null;
        };
        return actual != null && actual.equals(expected);
    }

    public static String status(LorvifenNpcEntity npc) {
        // Ignores the NPC and returns fixed text.
        return "DRM native Actor / Apply / schedule / employment ready";
    }
}
