/*
 * Decides whether a day-cycle schedule currently selects a cold train ride for a given participant
 * and occurrence. Rules form at most two levels, roots and their action children. The shared
 * NpcDayCyclePolicy resolves the active rule and occurrence count through an access adapter.
 */
package net.lorvifen.npc.core;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

/** Day-cycle schedule rules deciding when a cold train ride is selected. */
public record NpcTrainColdSchedule(boolean enabled, List<Rule> roots) {
    /**
     * Start and end must lie in [0, DAY_TICKS) and differ. The action is at most 128 characters,
     * and the chance must be finite within 0..100. A rule may have up to 16 children, and children
     * may not have children of their own.
     */
    public record Rule(int start,int end,String action,boolean ride,NpcDayCyclePolicy.Selection selection,boolean actionsDefined,double chance,List<Rule> actions){ public Rule{Objects.requireNonNull(action);Objects.requireNonNull(selection);actions=List.copyOf(actions);if(start<0||end<0||start>=NpcDayCyclePolicy.DAY_TICKS||end>=NpcDayCyclePolicy.DAY_TICKS||start==end||action.length()>128||!Double.isFinite(chance)||chance<0||chance>100||actions.size()>16)throw new IllegalArgumentException("cold_schedule_rule");for(Rule rule:actions) if(!rule.actions().isEmpty())throw new IllegalArgumentException("cold_schedule_nested");}}
    /**
     * Copies the roots and allows at most 12 of them.
     */
    public NpcTrainColdSchedule { roots=List.copyOf(roots); if(roots.size()>12)throw new IllegalArgumentException("cold_schedule_roots"); }
    /**
     * Exposes the rule fields to the policy. The chance is the rule's fixed value whatever count
     * is passed.
     */
    private static final NpcDayCyclePolicy.Access<Rule> ACCESS=new NpcDayCyclePolicy.Access<>(){public int start(Rule r){return r.start();}public int end(Rule r){return r.end();}public List<Rule> actions(Rule r){return r.actions();}public boolean actionsDefined(Rule r){return r.actionsDefined();}public NpcDayCyclePolicy.Selection selection(Rule r){return r.selection();}public double chance(Rule r,int count){return r.chance();}};
    /** Whether the active rule is a ride for this action at the given occurrence. */
    public boolean selected(long time,long seed,UUID participant,long occurrence){Rule rule=NpcDayCyclePolicy.at(enabled,roots,time,seed,ACCESS);return rule!=null&&rule.ride()&&rule.action().equals(participant.toString())&&NpcDayCyclePolicy.occurrence(roots,rule,time,ACCESS)==occurrence;}
}
