/*
 * Holds a custom NPC's attitudes toward players, monsters, other entities and other NPC factions
 * or groups, plus explicit rules aimed at a group name or an entity UUID. validate() bounds every
 * field. toward() settles one attitude for a pair of entities by checking its sources in a fixed
 * order, where the first match wins.
 */
package net.lorvifen.npc;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.lorvifen.npc.core.NpcRelationScorePolicy;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;

public final class NpcRelations {
    public enum Attitude { FRIENDLY, NEUTRAL, HOSTILE } public enum Scope { GROUP, INDIVIDUAL }

    public static final class Rule {
        public Scope scope = Scope.GROUP;
        public String target = "";
        public Attitude attitude = Attitude.NEUTRAL;
    }

    public String customFaction = "";
    public String group = "";
    public Attitude players = Attitude.NEUTRAL, monsters = Attitude.HOSTILE, others = Attitude.NEUTRAL;
    public Map<String, Attitude> customNpcFactions = new LinkedHashMap<>();
    public boolean protectFriends = true, helpFriends;
    public List<Rule> rules = new ArrayList<>();
    public NpcRelationScorePolicy.PenaltyMode deathPenaltyMode = NpcRelationScorePolicy.PenaltyMode.INHERIT;
    public int deathPenalty = 100;

    /**
     * customFaction must be empty or 1 to 10 digits, group at most 40 characters, with at most 16
     * rules and 128 custom faction entries. Each rule needs a non-blank target of at most 40
     * characters, unique within its scope, and INDIVIDUAL targets must parse as UUIDs, since
     * UUID.fromString throws otherwise.
     */
    public void validate() {
        if (deathPenaltyMode == null) throw new IllegalArgumentException("relation_death_penalty_mode");
        NpcRelationScorePolicy.deathPenalty(true, deathPenalty);
        if (customFaction == null || (!customFaction.isEmpty() && !customFaction.matches("[0-9]{1,10}")) || group == null || group.length() > 40 ||
                players == null || monsters == null || others == null || rules == null || rules.size() > 16)
            throw new IllegalArgumentException("relations");
        if (customNpcFactions == null || customNpcFactions.size() > 128) throw new IllegalArgumentException("custom_npc_factions");
        for (var entry : customNpcFactions.entrySet()) {
            if (entry.getKey() == null || !entry.getKey().matches("[0-9]{1,10}") || entry.getValue() == null) throw new IllegalArgumentException("custom_npc_faction");
        }
        var seen = new HashSet<String>();
        for (var rule : rules) {
            if (rule == null || rule.scope == null || rule.attitude == null || rule.target == null || rule.target.length() > 40 || rule.target.isBlank() || !seen.add(rule.scope + ":" + rule.target)) throw new IllegalArgumentException("relation_rule");
            if (rule.scope == Scope.INDIVIDUAL) UUID.fromString(rule.target);
        }
    }

    /**
     * The order is: the NPC itself is friendly, then INDIVIDUAL rules. For another custom NPC it
     * checks that NPC's custom faction mapping, then GROUP rules, then the global relation store,
     * then a shared non-blank group as friendly. For players it checks the saved per-player
     * attitude. Last come team alliance and the default for players, monsters or others.
     */
    public Attitude toward(LivingEntity source, LivingEntity target) {
        if (source == target) return Attitude.FRIENDLY;
        for (var rule : rules) if (rule.scope == Scope.INDIVIDUAL && rule.target.equals(target.getUUID().toString())) return rule.attitude;
        if (target instanceof LorvifenNpcEntity entity) {
            String otherFaction = entity.aiSettings().relations.customFaction;
            // A faction mapping beats a GROUP rule, so an NPC whose custom faction is mapped never
            // reaches the group checks below.
            if (!otherFaction.isBlank() && customNpcFactions.containsKey(otherFaction)) return customNpcFactions.get(otherFaction);
            String otherGroup = entity.aiSettings().relations.group;
            for (var rule : rules) if (rule.scope == Scope.GROUP && rule.target.equals(otherGroup)) return rule.attitude;
            var global = NpcGlobalStore.relation(source, group, otherGroup);
            if (global != null) return global;
            if (!group.isBlank() && group.equals(otherGroup)) return Attitude.FRIENDLY;
        }
        if (target instanceof Player) {
            var saved = NpcWorldData.attitude(source, target.getUUID(), group);
            if (saved != null) return saved;
        }
        if (source.isAlliedTo(target)) return Attitude.FRIENDLY;
        return target instanceof Player ? players : target instanceof Monster ? monsters : others;
    }
}
