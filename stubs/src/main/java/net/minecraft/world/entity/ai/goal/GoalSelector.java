// Stand-in for Minecraft (outside code, not part of this mod): only what the mod calls.
package net.minecraft.world.entity.ai.goal;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

// Each tick: stops goals that may not continue, starts usable goals whose flags are free or held by
// an interruptable goal of a lower priority, then ticks the running goals.
public class GoalSelector {
    private final List<Entry> goals = new ArrayList<>();

    public void addGoal(int priority, Goal goal) { goals.add(new Entry(priority, goal)); goals.sort(Comparator.comparingInt(e -> e.priority)); }

    public void tick() {
        for (Entry e : goals) if (e.running && !e.goal.canContinueToUse()) { e.running = false; e.goal.stop(); }
        for (Entry e : goals) {
            if (e.running || !e.goal.canUse()) continue;
            List<Entry> blocking = goals.stream().filter(o -> o.running && o.goal.getFlags().stream().anyMatch(e.goal.getFlags()::contains)).toList();
            if (blocking.stream().anyMatch(o -> o.priority <= e.priority || !o.goal.isInterruptable())) continue;
            for (Entry o : blocking) { o.running = false; o.goal.stop(); }
            e.running = true;
            e.goal.start();
        }
        for (Entry e : goals) if (e.running) e.goal.tick();
    }

    private static final class Entry {
        final int priority;
        final Goal goal;
        boolean running;

        Entry(int priority, Goal goal) { this.priority = priority; this.goal = goal; }
    }
}
