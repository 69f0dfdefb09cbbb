/*
 * Reads a DrmNPC compound and turns it into a live NPC. `warnings` lists the features the
 * conversion leaves behind. `settings` first checks the root schema and text lengths. It then
 * clamps each numeric field into range, hands model and feature parsing to `NpcChangingModels` and
 * `NpcChangingFeatures`, and validates the result. `apply` runs on a live source entity: it
 * installs those settings, copies the source's pose, flags, health and equipment, builds the
 * loadout, and merges the dialogue, shop and teleporter bindings into the target's persistent
 * data.
 */
package net.lorvifen.npc;

import java.util.ArrayList;
import java.util.List;

import net.lorvifen.npc.core.NpcChangingPolicy;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

/**
 * The composite rule for one DrmNPC compound: compatibility checks plus the
 * translation into a typed {@link NpcSettings}.
 */
final class NpcChangingMapper {

    /**
     * Builds a list of feature codes that the conversion does not carry over; it only reports and
     * never throws. A list counts as present only when it is non-empty and every element is a
     * compound, so a list holding any other tag type is treated as empty.
     */
    static List<String> warnings(CompoundTag t) {
        List<String> w = new ArrayList<>();
        if (!t.getList("Scripts").filter(l -> l.stream()
                .allMatch(v -> v.getId() == Tag.TAG_COMPOUND)).orElseGet(ListTag::new).isEmpty()
                || t.getBooleanOr("ScriptEnabled", false)) w.add("scripts");
        if (!t.getList("NPCDialogOptions").filter(l -> l.stream()
                .allMatch(v -> v.getId() == Tag.TAG_COMPOUND)).orElseGet(ListTag::new).isEmpty()
                || !t.getList("Dialogs").filter(l -> l.stream()
                .allMatch(v -> v.getId() == Tag.TAG_COMPOUND)).orElseGet(ListTag::new).isEmpty()
                || !t.getList("DialogSlots").filter(l -> l.stream()
                .allMatch(v -> v.getId() == Tag.TAG_COMPOUND)).orElseGet(ListTag::new).isEmpty())
            w.add("dialogues");
        // Any non-zero Role or NpcJob counts, so an NPC with a job but no role is still flagged.
        if (t.getIntOr("Role", 0) != 0 || t.getIntOr("NpcJob", 0) != 0) w.add("roles");
        if (!t.getList("FactionPoints").filter(l -> l.stream()
                .allMatch(v -> v.getId() == Tag.TAG_COMPOUND)).orElseGet(ListTag::new).isEmpty()) w.add("faction_rewards");
        // Because `&&` binds tighter than `||`, this reads as ((MovingState > 1 or a path exists)
        // and not a patrol) or MovementType != 0; a non-zero MovementType warns even for a patrol.
        if ((t.getIntOr("MovingState", 0) > 1 || !t.getList("MovingPathNew")
                .filter(l -> l.stream().allMatch(v -> v.getId() == Tag.TAG_COMPOUND)).orElseGet(ListTag::new).isEmpty())
                && !NpcChangingFeatures.patrol(t) || t.getIntOr("MovementType", 0) != 0) w.add("paths");
        if (t.getIntOr("NpcVisible", 0) != 0) w.add("visibility");
        if (t.getIntOr("LootMode", 0) != 0) w.add("drop_mode");
        if (t.getIntOr("MaxExp", 0) > 0) w.add("experience");
        if (t.getBooleanOr("OrderedLines", false) && !t.getCompoundOrEmpty("NpcInteractLines")
                .getList("Lines").filter(l -> l.stream().allMatch(v -> v.getId() == Tag.TAG_COMPOUND))
                .orElseGet(ListTag::new).isEmpty()) w.add("line_order");
        if (t.getDoubleOr("KnockBack", 0d) != 0d || t.getIntOr("PotionEffect", 0) != 0) w.add("combat_effects");
        // These limits match the clamps in `settings`: a Size of 1.25 maps to scale 0.25 and a
        // Size of 20 maps to scale 4.0. A missing Size reads as 0, which warns and clamps to 0.25.
        if (t.getStringOr("Name", "").length() > 64 || t.getStringOr("Title", "").length() > 64
                || t.getDoubleOr("MaxHealth", 0d) > 2048d || t.getDoubleOr("AttackStrenght", 0d) > 128d
                || t.getDoubleOr("Size", 0d) > 20d || t.getDoubleOr("Size", 0d) < 1.25d) w.add("limits");
        if (t.contains("LinkedNpcName") && !t.getStringOr("LinkedNpcName", "").isEmpty()) w.add("linked");
        return w;
    }

    /** Accepts only compounds whose root fields have the expected types. */
    static boolean schema(CompoundTag t) {
        // Requires ModRev, a string Name, MaxHealth and MoveSpeed, with type checks done by
        // `NpcNbt.has`; all other fields fall back to defaults in `settings`.
        return NpcNbt.has(t, "ModRev", 99) && NpcNbt.has(t, "Name", Tag.TAG_STRING)
               && NpcNbt.has(t, "MaxHealth", 99) && NpcNbt.has(t, "MoveSpeed", 99);
    }

    /**
     * Throws IllegalArgumentException("schema") or ("text_length") rather than warning. A Name
     * longer than 64 characters is only a "limits" warning in `warnings`, but it is rejected here.
     */
    static NpcSettings settings(CompoundTag t) {
        if (!schema(t)) throw new IllegalArgumentException("schema");
        NpcSettings s = new NpcSettings();
        s.name = t.getStringOr("Name", "");
        s.title = t.getStringOr("Title", "");
        if (s.name.length() > 64 || s.title.length() > 64) throw new IllegalArgumentException("text_length");
        int skinMode = t.getIntOr("UsingSkinUrl", 0);
        // UsingSkinUrl selects the source: 2 uses SkinUrl, 1 builds "player:" plus the
        // SkinUsername name (for example "player:Builder"), and any other value uses Texture.
        String texture = skinMode == 2 ? t.getStringOr("SkinUrl", "")
                : skinMode == 1 ? "player:" + t.getCompoundOrEmpty("SkinUsername").getStringOr("Name", "")
                : t.getStringOr("Texture", "");
        // An empty result leaves the default texture of `NpcSettings` in place.
        if (!texture.isEmpty()) s.texture = texture;
        // Only ShowName 1 hides the name; 0, 2 and a missing field all show it.
        s.showName = t.getIntOr("ShowName", 0) != 1;
        s.health = NpcChangingPolicy.bounded(t.getDoubleOr("MaxHealth", 0d), 1d, 2048d);
        s.damage = NpcChangingPolicy.bounded(t.getDoubleOr("AttackStrenght", 0d), 0d, 128d);
        // MoveSpeed is scaled by 0.05, so 5 becomes 0.25 and anything from 20 upward is capped at
        // 1.0.
        s.speed = NpcChangingPolicy.bounded(t.getDoubleOr("MoveSpeed", 0d) * 0.05d, 0d, 1d);
        // Size is divided by 5: a Size of 5 gives scale 1.0, and a Size of 30 gives 6.0, which is
        // capped at 4.0.
        s.scale = NpcChangingPolicy.bounded(t.getDoubleOr("Size", 0d) / 5d, 0.25d, 4d);
        // Each value is clamped before the int cast truncates it, so 10.9 becomes 10 and a missing
        // field becomes 2.
        s.range = (int) NpcChangingPolicy.bounded(t.getDoubleOr("AggroRange", 0d), 2d, 64d);
        s.homeRadius = (int) NpcChangingPolicy.bounded(t.getDoubleOr("WalkingRange", 0d), 2d, 64d);
        s.attackInterval = (int) NpcChangingPolicy.bounded(t.getDoubleOr("AttackSpeed", 0d), 5d, 200d);
        // Only MovingState 1 wanders; 0 and every larger value map to STAND here.
        s.mode = t.getIntOr("MovingState", 0) == 1 ? NpcSettings.Mode.WANDER : NpcSettings.Mode.STAND;
        s.invulnerable = t.getBooleanOr("Invulnerable", false);
        s.returnHome = t.getBooleanOr("ReturnToStart", false);
        s.openDoors = t.getIntOr("DoorInteract", 0) != 0;
        s.swim = t.getBooleanOr("CanSwim", false);
        s.requireSight = t.getBooleanOr("DirectLOS", false);
        // OnAttack 0 means retaliate and any other value means passive; `aggression` is derived
        // from this flag.
        s.retaliate = t.getIntOr("OnAttack", 0) == 0;
        s.aggression = s.retaliate ? NpcSettings.Aggression.RETALIATE : NpcSettings.Aggression.PASSIVE;
        // A home is taken only from an array of exactly three ints; any other length leaves
        // `homeConfigured` at its default.
        int[] home = t.getIntArray("StartPosNew").orElseGet(() -> new int[0]);
        if (home.length == 3) { s.homeConfigured = true; s.homeX = home[0]; s.homeY = home[1]; s.homeZ = home[2]; }
        // Models and features are applied after the base fields are set, and `validate` runs last
        // so it checks the fully assembled settings.
        NpcChangingModels.apply(t, s);
        NpcChangingFeatures.apply(t, s);
        s.validate();
        return s;
    }

    /**
     * Stamps the given dimension id onto the respawn point, every day-cycle entry and every house
     * produced by the single-argument overload, replacing whatever that overload set.
     */
    static NpcSettings settings(CompoundTag tag, String dimension) {
        NpcSettings s = settings(tag);
        s.respawn.dimension = dimension;
        for (NpcDayCycle.Entry entry : s.dayCycle.entries) entry.dimension = dimension;
        for (NpcHouse house : s.houses) house.dimension = dimension;
        return s;
    }

    /** Copies dialogue, shop and teleporter bindings from the persistent containers, skipping dialogue runtime state. */
    static CompoundTag bindings(CompoundTag original) {
        // Scans three containers in order. Because `put` replaces existing keys, a key repeated in
        // a later container overwrites the earlier one. Dialogue keys containing ".runtime." are
        // skipped, for example "lorvifen_rpg_maker.dialogue.x.runtime.y".
        CompoundTag result = new CompoundTag();
        for (String container : List.of("ForgeData", "NeoForgeData", "lorvifen_rpg_maker:persistent_data")) {
            CompoundTag data = original.getCompoundOrEmpty(container);
            for (String key : data.keySet()) {
                if ((key.startsWith("lorvifen_rpg_maker.dialogue.") && !key.contains(".runtime."))
                        || key.startsWith("lorvifen_rpg_maker.shop.")
                        || key.startsWith("lorvifen_rpg_maker.teleporter."))
                    result.put(key, data.get(key).copy());
            }
        }
        return result;
    }

    /** Copies a live compatible NPC into our entity. */
    static void apply(LivingEntity source, LorvifenNpcEntity target, CompoundTag tag) {
        // Settings go in first, so the health clamp below reads `getMaxHealth` only after
        // `applySettings` has run.
        target.applySettings(settings(tag, source.level().dimension().identifier().toString()));
        target.snapTo(source.getX(), source.getY(), source.getZ(), source.getYRot(), source.getXRot());
        // The no-AI flag exists only on `Mob`, so other living sources leave the target's flag
        // untouched.
        if (source instanceof Mob mob) target.setNoAi(mob.isNoAi());
        target.setNoGravity(source.isNoGravity());
        target.setSilent(source.isSilent());
        target.setGlowingTag(source.isCurrentlyGlowing());
        target.setInvisible(source.isInvisible());
        target.setYHeadRot(source.getYHeadRot());
        // Health is kept between 1 and the target's maximum: 0.5 becomes 1, and 300 against a
        // maximum of 200 becomes 200.
        target.setHealth((float) NpcChangingPolicy.bounded(source.getHealth(), 1d, target.getMaxHealth()));

        // Each stack is copied so the source and target never hold the same `ItemStack` instance.
        for (EquipmentSlot slot : List.of(EquipmentSlot.MAINHAND, EquipmentSlot.OFFHAND, EquipmentSlot.FEET,
                EquipmentSlot.LEGS, EquipmentSlot.CHEST, EquipmentSlot.HEAD))
            target.setItemSlot(slot, source.getItemBySlot(slot).copy());
        // Seed the loadout from the hand items and the weapon stored in slot 1 of "Weapons".
        target.initializeLoadout();
        // Loadout index 0 holds the main hand, index 1 the offhand, and index 5 the stored weapon.
        target.loadout().setItem(0, target.getMainHandItem().copy());
        target.loadout().setItem(1, target.getOffhandItem().copy());
        for (Tag entry : tag.getList("Weapons").filter(l -> l.stream()
                .allMatch(v -> v.getId() == Tag.TAG_COMPOUND)).orElseGet(ListTag::new)) {
            CompoundTag weapon = (CompoundTag) entry;
            // The mask reads Slot as unsigned; a missing Slot reads as 0 and is skipped. If
            // several entries have slot 1, the last one wins.
            if ((weapon.getByteOr("Slot", (byte) 0) & 0xff) == 1) {
                CompoundTag stack = weapon.copy();
                stack.remove("Slot");
                // The Slot key is removed so that only item data reaches `NpcStackData.decode`,
                // which receives the compound's string form.
                target.loadout().setItem(5, NpcStackData.decode(stack.toString(), target.level().registryAccess()));
            }
        }
        // Called once, after all loadout writes are done.
        target.loadoutChanged();

        // Keep only the dialogue, shop and teleporter bindings from the original persistent data.
        CompoundTag bindings = bindings(tag);
        // `merge` adds or overwrites only the binding keys and leaves the target's other
        // persistent entries in place.
        target.getPersistentData().merge(bindings);
    }

}
