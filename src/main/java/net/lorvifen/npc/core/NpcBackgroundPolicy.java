/*
 * Works out what an actor does in the background from a validated Plan: which day-cycle rule is
 * active, where the actor is, and when it must next be evaluated. advance is the central step. It
 * picks a rule through NpcDayCyclePolicy.at and compares it with the previous Runtime to decide
 * whether the activity changed. It then continues the current trip, starts a new straight leg
 * toward the next hop found by nextHop, or stops in a waiting status. Runtime keeps only the leg's
 * start anchor, its target node, departure tick and duration, and position interpolates between
 * them. Each Step pairs the new Runtime with the simulation time of the next rule boundary or
 * movement event.
 */
package net.lorvifen.npc.core;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public final class NpcBackgroundPolicy {
    /**
     * TRAVELLING is the only status for which position interpolates. FROZEN makes the next advance
     * treat the activity as changed.
     */
    public enum Status {WAITING, TRAVELLING, SLEEPING, WAITING_ROUTE, WAITING_WORK, WAITING_ADAPTER, FROZEN}

    /**
     * start and end are ticks within one day and must differ. destination and patrol entries are
     * node indexes, with -1 meaning none. music must be present exactly when kind is "MUSIC".
     */
    public record Rule(int start, int end, String kind, int destination, List<Integer> patrol,
                       double chance, NpcDayCyclePolicy.Selection selection, boolean defined, List<Rule> actions,
                       NpcMusicBackground.Source music) {
        /**
         * This constructor passes a null music source, so with kind "MUSIC" it always throws.
         */
        public Rule(int start, int end, String kind, int destination, List<Integer> patrol,
                    double chance, NpcDayCyclePolicy.Selection selection, boolean defined,
                    List<Rule> actions) {
            this(start, end, kind, destination, patrol, chance, selection, defined, actions, null);
        }

        /**
         * Node indexes are not range-checked here because the node count is unknown; Plan does
         * that through validate. List.copyOf stores unmodifiable copies and throws
         * NullPointerException on null elements.
         */
        public Rule {
            if (start < 0 || start >= NpcDayCyclePolicy.DAY_TICKS || end < 0 || end >= NpcDayCyclePolicy.DAY_TICKS || start == end
                    || kind == null || kind.length() > 32 || !Double.isFinite(chance) || chance < 0 || chance > 100
                    || selection == null || patrol == null || patrol.size() > 16 || actions == null
                    || actions.size() > 16 || kind.equals("MUSIC") != (music != null)) {
                throw new IllegalArgumentException("background_rule");
            }
            patrol = List.copyOf(patrol);
            actions = List.copyOf(actions);
        }
    }

    /**
     * Edges are used in both directions by nextHop.
     */
    public record Edge(int from, int to) {
    }

    public record Plan(boolean dayCycle, boolean enabled, double speed, List<Rule> roots,
                       List<NpcActorAuthorityPolicy.Location> nodes, List<Edge> edges, List<Integer> homes,
                       Map<String, Long> stamps) {
        public Plan(boolean dayCycle, boolean enabled, double speed, List<Rule> roots,
                    List<NpcActorAuthorityPolicy.Location> nodes, List<Edge> edges, List<Integer> homes) {
            this(dayCycle, enabled, speed, roots, nodes, edges, homes, Map.of());
        }

        /**
         * Edges must join two distinct nodes in the same dimension, and homes and rule targets
         * must index existing nodes. These checks run on the copied lists, so they hold for what
         * the record stores.
         */
        public Plan {
            if (!Double.isFinite(speed) || speed < 0 || speed > 32 || roots == null || roots.size() > 12
                    || nodes == null || nodes.isEmpty() || nodes.size() > 224 || edges == null || edges.size() > 512
                    || homes == null || homes.size() > 16) {
                throw new IllegalArgumentException("background_plan");
            }
            roots = List.copyOf(roots);
            nodes = List.copyOf(nodes);
            edges = List.copyOf(edges);
            homes = List.copyOf(homes);
            stamps = stamps == null ? Map.of() : Map.copyOf(stamps);
            if (stamps.size() > 1_024) throw new IllegalArgumentException("background_stamps");
            for (Edge e : edges) {
                if (e.from < 0 || e.to < 0 || e.from >= nodes.size() || e.to >= nodes.size()
                        || e.from == e.to || !nodes.get(e.from).dimension().equals(nodes.get(e.to).dimension())) {
                    throw new IllegalArgumentException("background_edge");
                }
            }
            for (int h : homes) if (h < 0 || h >= nodes.size()) throw new IllegalArgumentException("background_home");
            for (Rule r : roots) validate(r, nodes.size(), false);
        }

        /**
         * With value false, advance freezes the actor on its next call.
         */
        public Plan permission(boolean value) {
            return new Plan(dayCycle, value, speed, roots, nodes, edges, homes, stamps);
        }

        /**
         * Without edges, nextHop can reach only nodes within 0.21 of the actor. A farther target
         * therefore ends in WAITING_ROUTE.
         */
        public Plan blocked() {
            return new Plan(dayCycle, enabled, speed, roots, nodes, List.of(), homes, stamps);
        }
    }

    /**
     * anchor is where the current leg started, or the resting point. to is the hop node, or -1.
     * departed + duration is the arrival tick and is checked not to overflow. patrol indexes the
     * selected rule's patrol list.
     */
    public record Runtime(long clockRevision, long schedule, long simulation, int root, int action,
                          long occurrence, String activity, Status status,
                          NpcActorAuthorityPolicy.Location anchor, int to, long departed,
                          long duration, int patrol) {
        public Runtime {
            if (clockRevision < 0 || simulation < 0 || departed < 0 || to < -1 || duration < 1
                    || duration > Long.MAX_VALUE - departed || activity == null || activity.length() > 32
                    || status == null || anchor == null
                    || patrol < 0 || patrol > 16) throw new IllegalArgumentException("background_runtime");
        }
    }

    /**
     * due is Long.MAX_VALUE when the actor is frozen.
     */
    public record Step(Runtime state, long due) {
    }

    /**
     * Adapts Rule to NpcDayCyclePolicy's generic accessor. chance ignores the index and returns
     * the rule's own chance.
     */
    private static final NpcDayCyclePolicy.Access<Rule> ACCESS = new NpcDayCyclePolicy.Access<>() {
        public int start(Rule r) {
            return r.start;
        }

        public int end(Rule r) {
            return r.end;
        }

        public List<Rule> actions(Rule r) {
            return r.actions;
        }

        public boolean actionsDefined(Rule r) {
            return r.defined;
        }

        public NpcDayCyclePolicy.Selection selection(Rule r) {
            return r.selection;
        }

        public double chance(Rule r, int index) {
            return r.chance;
        }
    };

    private NpcBackgroundPolicy() {
    }

    /**
     * Nested rules may not have actions, so the recursion is at most two levels deep. -1 is
     * allowed for both destination and patrol entries.
     */
    private static void validate(Rule r, int count, boolean nested) {
        if (r.destination < -1 || r.destination >= count || (nested && !r.actions.isEmpty())) {
            throw new IllegalArgumentException("background_target");
        }
        for (int p : r.patrol) if (p < -1 || p >= count) throw new IllegalArgumentException("background_patrol");
        for (Rule a : r.actions) validate(a, count, true);
    }

    /**
     * The actor starts with no rule (root -1), resting at point. It gets duration 1 because
     * Runtime rejects 0.
     */
    public static Runtime initial(NpcActorAuthorityPolicy.Location point, long schedule, long simulation, long clock) {
        return new Runtime(clock, schedule, simulation, -1, -1, 0, "WAIT", Status.WAITING, point, -1,
                simulation, 1, 0);
    }

    /**
     * The time is clamped so that it never goes before the state's own simulation time. Example:
     * anchor x=0, target x=10, departed 100, duration 20 and simulation 110 give ratio 0.5 and
     * x=5. From tick 120 onward the ratio is capped at 1. The result keeps the anchor's dimension.
     */
    public static NpcActorAuthorityPolicy.Location position(Plan plan, Runtime state, long simulation) {
        simulation = Math.max(simulation, state.simulation);
        if (state.status != Status.TRAVELLING || state.to < 0 || state.to >= plan.nodes.size()
                || simulation < state.departed) return state.anchor;
        NpcActorAuthorityPolicy.Location end = plan.nodes.get(state.to);
        double ratio = Math.min(1, (simulation - state.departed) / (double) state.duration);
        return new NpcActorAuthorityPolicy.Location(state.anchor.dimension(), state.anchor.x() + (end.x() - state.anchor.x()) * ratio,
                state.anchor.y() + (end.y() - state.anchor.y()) * ratio, state.anchor.z() + (end.z() - state.anchor.z()) * ratio);
    }

    /**
     * Pins the actor at its interpolated position and clears the target. Root, action and patrol
     * are kept so that selected still resolves.
     */
    public static Runtime freeze(Plan plan, Runtime state, long schedule, long simulation, long clock) {
        return new Runtime(clock, schedule, simulation, state.root, state.action, state.occurrence, state.activity,
                Status.FROZEN, position(plan, state, simulation), -1, simulation, 1, state.patrol);
    }

    /**
     * Returns the ticks until the next start or end of any root rule, measured around the day. A
     * boundary at exactly now is skipped. Example: with now=100, start 300 and end 50, a=200 and b
     * is a full day minus 50, so the result is 200. With no roots the result is a full day.
     */
    public static long boundary(Plan plan, long schedule) {
        long now = Math.floorMod(schedule, NpcDayCyclePolicy.DAY_TICKS), delta = NpcDayCyclePolicy.DAY_TICKS;
        for (Rule r : plan.roots) {
            long a = Math.floorMod(r.start - now, NpcDayCyclePolicy.DAY_TICKS), b = Math.floorMod(r.end - now, NpcDayCyclePolicy.DAY_TICKS);
            if (a > 0) delta = Math.min(delta, a);
            if (b > 0) delta = Math.min(delta, b);
        }
        return delta;
    }

    /**
     * Saturating addition for non-negative deltas.
     */
    private static long plus(long time, long delta) {
        return time > Long.MAX_VALUE - delta ? Long.MAX_VALUE : time + delta;
    }

    /**
     * The position is computed from the old state before anything else. That way a trip
     * interrupted by a freeze or a rule change resumes from where the actor really is.
     */
    public static Step advance(Plan plan, Runtime old, long seed, long schedule, long simulation, long clock) {
        if (simulation < 0) throw new IllegalArgumentException("background_clock");
        NpcActorAuthorityPolicy.Location here = position(plan, old, simulation);
        if (!plan.dayCycle || !plan.enabled) {
            return new Step(freeze(plan, old, schedule, simulation, clock), Long.MAX_VALUE);
        }
        Rule selected = NpcDayCyclePolicy.at(true, plan.roots, schedule, seed, ACCESS);
        int root = -1, action = -1;
        long occurrence = 0;
        // Finds the root that is, or contains, the selected rule. action stays -1 when the root
        // itself was chosen. occurrence is derived from the root's start, so a different value
        // counts as a change.
        if (selected != null) for (int i = 0; i < plan.roots.size(); i++) {
            Rule r = plan.roots.get(i);
            if (r == selected || r.actions.contains(selected)) {
                root = i;
                action = r.actions.indexOf(selected);
                occurrence = NpcDayCyclePolicy.occurrence(schedule, r.start);
                break;
            }
        }
        String kind = selected == null ? "WAIT" : selected.kind;
        // A change resets the patrol index and drops any trip in progress. A change means a
        // different rule or occurrence, a new clock revision, time running backwards, or leaving
        // FROZEN.
        boolean changed = root != old.root || action != old.action || occurrence != old.occurrence
                || clock != old.clockRevision || simulation < old.simulation || old.status == Status.FROZEN;
        int patrol = changed ? 0 : old.patrol;
        long due = plus(simulation, boundary(plan, schedule));
        // The leg is unfinished and the activity is the same, so anchor, departure and duration
        // stay and only the rule fields are refreshed.
        if (!changed && old.status == Status.TRAVELLING && simulation < plus(old.departed, old.duration)
                && old.to >= 0 && old.to < plan.nodes.size()) {
            Runtime next = new Runtime(clock, schedule, simulation, root, action, occurrence,
                    kind, Status.TRAVELLING, old.anchor, old.to, old.departed, old.duration, patrol);
            return new Step(next, Math.min(due, nextMovementEvent(plan, next, simulation)));
        }
        // The patrol advances after each finished leg that ends within 0.2 of the current
        // waypoint. Example: with patrol [3,5,7] and index 2 reached, (2+1)%3 gives index 0, node
        // 3.
        if (!changed && old.status == Status.TRAVELLING && kind.equals("PATROL") && selected != null
                && !selected.patrol.isEmpty()) {
            int waypoint = selected.patrol.get(patrol % selected.patrol.size());
            if (waypoint >= 0 && distance(here, plan.nodes.get(waypoint)) <= .2)
                patrol = (patrol + 1) % selected.patrol.size();
        }
        Status status = switch (kind) {
            case "SLEEP" -> Status.SLEEPING;
            case "WORK" -> Status.WAITING_WORK;
            case "DRM", "FOLLOW", "RIDE", "PLAY_MUSIC" -> Status.WAITING_ADAPTER;
            default -> Status.WAITING;
        };
        // Adapter kinds never move here; the actor stays at its current position.
        if (status == Status.WAITING_ADAPTER)
            return stopped(clock, schedule, simulation, root, action, occurrence, kind, status, here, patrol, due);
        int target = selected == null ? -1 : selected.destination;
        // Picks the nearest home. Homes in another dimension are infinitely far, so they never
        // pass d < best.
        if (kind.equals("SLEEP") && target < 0) {
            double best = Double.POSITIVE_INFINITY;
            for (int h : plan.homes) {
                double d = distance(here, plan.nodes.get(h));
                if (d < best) {
                    best = d;
                    target = h;
                }
            }
        }
        if (kind.equals("SLEEP") && target < 0) {
            return stopped(clock, schedule, simulation, root, action, occurrence, kind, Status.WAITING_ROUTE,
                    here, patrol, due);
        }
        // A non-empty patrol list overrides destination.
        if (kind.equals("PATROL") && selected != null && !selected.patrol.isEmpty())
            target = selected.patrol.get(patrol % selected.patrol.size());
        // The actor moves one hop at a time, each a straight leg lasting ceil(distance / speed)
        // ticks, at least 1. Example: 10 units at speed 4 takes 3 ticks.
        if (target >= 0 && target < plan.nodes.size() && distance(here, plan.nodes.get(target)) > .2) {
            int hop = nextHop(plan, here, target);
            if (hop < 0 || plan.speed <= 0)
                return stopped(clock, schedule, simulation, root, action, occurrence, kind,
                        Status.WAITING_ROUTE, here, patrol, due);
            long ticks = Math.max(1, (long) Math.ceil(distance(here, plan.nodes.get(hop)) / plan.speed));
            Runtime state = new Runtime(clock, schedule, simulation, root, action, occurrence, kind,
                    Status.TRAVELLING, here, hop, simulation, ticks, patrol);
            return new Step(state, Math.min(due, nextMovementEvent(plan, state, simulation)));
        }
        // The actor is already at its waypoint. This picks the next waypoint that is more than 0.2
        // away and makes the step due in one tick so that movement starts then. If every waypoint
        // is here, the actor just waits.
        if (kind.equals("PATROL") && selected != null && selected.patrol.size() > 1) {
            for (int offset = 1; offset < selected.patrol.size(); offset++) {
                int candidate = (patrol + offset) % selected.patrol.size();
                int node = selected.patrol.get(candidate);
                if (node >= 0 && distance(here, plan.nodes.get(node)) > .2) {
                    patrol = candidate;
                    due = Math.min(due, plus(simulation, 1));
                    break;
                }
            }
        }
        return stopped(clock, schedule, simulation, root, action, occurrence, kind, status, here, patrol, due);
    }

    /**
     * Stopped states have no target and duration 1, so position returns here unchanged.
     */
    private static Step stopped(long clock, long schedule, long simulation, int root, int action, long occurrence,
                                String kind, Status status, NpcActorAuthorityPolicy.Location here, int patrol,
                                long due) {
        return new Step(new Runtime(clock, schedule, simulation, root, action, occurrence, kind,
                status, here, -1, simulation, 1, patrol), due);
    }

    /**
     * Resolves the stored indexes against the plan. It returns null when they no longer fit the
     * plan's rules.
     */
    public static Rule selected(Plan plan, Runtime state) {
        if (state.root < 0 || state.root >= plan.roots.size()) return null;
        Rule root = plan.roots.get(state.root);
        return state.action < 0 ? root : state.action < root.actions.size() ? root.actions.get(state.action) : null;
    }

    /**
     * Returns the earlier of arrival and the first tick at which the interpolated x or z crosses a
     * multiple of 16. y is ignored, and the result is at least now + 1. Example: x from 10 to 42
     * over 32 ticks crosses 16 at t=6/32, giving departed + 7. The +1 puts the position past the
     * line.
     */
    private static long nextMovementEvent(Plan plan, Runtime state, long now) {
        long due = plus(state.departed, state.duration);
        NpcActorAuthorityPolicy.Location at = position(plan, state, now), end = plan.nodes.get(state.to);
        double[] current = {at.x(), at.z()}, start = {state.anchor.x(), state.anchor.z()},
                finish = {end.x(), end.z()};
        for (int i = 0; i < 2; i++) {
            double d = finish[i] - start[i];
            if (d == 0) continue;
            // The next grid line in the direction of travel: above current when moving positive,
            // at or below it when moving negative.
            double grid = d > 0 ? (Math.floor(current[i] / 16) + 1) * 16 : Math.floor(current[i] / 16) * 16;
            double t = (grid - start[i]) / d;
            if (t < 0 || t >= 1) continue;
            long when = plus(state.departed, Math.max(1, (long) Math.ceil(state.duration * t) + 1));
            if (when > now) due = Math.min(due, when);
        }
        return Math.max(plus(now, 1), due);
    }

    /**
     * Points in different dimensions are infinitely far apart, so they are never treated as near
     * or reachable.
     */
    public static double distance(NpcActorAuthorityPolicy.Location a, NpcActorAuthorityPolicy.Location b) {
        if (!a.dimension().equals(b.dimension())) return Double.POSITIVE_INFINITY;
        return Math.sqrt(squared(a.x() - b.x()) + squared(a.y() - b.y()) + squared(a.z() - b.z()));
    }

    private static double squared(double x) {
        return x * x;
    }

    /**
     * True when p projects onto segment a–b and lies within 0.05 of it. A zero-length segment
     * never matches.
     */
    private static boolean onSegment(NpcActorAuthorityPolicy.Location p, NpcActorAuthorityPolicy.Location a,
                                     NpcActorAuthorityPolicy.Location b) {
        if (!p.dimension().equals(a.dimension())) return false;
        double dx = b.x() - a.x(), dy = b.y() - a.y(), dz = b.z() - a.z();
        double length = dx * dx + dy * dy + dz * dz;
        if (length == 0) return false;
        double t = ((p.x() - a.x()) * dx + (p.y() - a.y()) * dy + (p.z() - a.z()) * dz) / length;
        return t >= 0 && t <= 1 && distance(p, new NpcActorAuthorityPolicy.Location(a.dimension(),
                a.x() + t * dx, a.y() + t * dy, a.z() + t * dz)) <= .05;
    }

    /**
     * Dijkstra search over undirected edges that returns the first node on the shortest path to
     * target, or -1. It is seeded with nodes within 0.21 of here at distance 0 and with both ends
     * of any edge here lies on. Example: here is on edge 2–5, 7 units from node 5, and target 9 is
     * linked only to 5; node 5 is seeded with first 5, so the result is 5.
     */
    private static int nextHop(Plan plan, NpcActorAuthorityPolicy.Location here, int target) {
        int n = plan.nodes.size();
        double[] distances = new double[n];
        int[] first = new int[n];
        boolean[] used = new boolean[n];
        Arrays.fill(distances, Double.POSITIVE_INFINITY);
        Arrays.fill(first, -1);
        for (int i = 0; i < n; i++) if (distance(here, plan.nodes.get(i)) < .21) {
            distances[i] = 0;
            first[i] = i;
        }
        for (Edge edge : plan.edges) {
            NpcActorAuthorityPolicy.Location a = plan.nodes.get(edge.from), b = plan.nodes.get(edge.to);
            if (onSegment(here, a, b)) {
                distances[edge.from] = distance(here, a);
                first[edge.from] = edge.from;
                distances[edge.to] = distance(here, b);
                first[edge.to] = edge.to;
            }
        }
        for (int run = 0; run < n; run++) {
            int best = -1;
            for (int i = 0; i < n; i++) if (!used[i] && (best < 0 || distances[i] < distances[best])) best = i;
            // Every remaining node is unreachable.
            if (best < 0 || !Double.isFinite(distances[best])) return -1;
            if (best == target) return first[best];
            used[best] = true;
            for (Edge e : plan.edges) {
                int other = e.from == best ? e.to : e.to == best ? e.from : -1;
                if (other < 0) continue;
                double next = distances[best] + distance(plan.nodes.get(best), plan.nodes.get(other));
                if (next < distances[other]) {
                    distances[other] = next;
                    // From a node the actor stands on, the first hop is the neighbor itself;
                    // otherwise the neighbor inherits best's first hop.
                    first[other] = distances[best] == 0 ? other : first[best];
                }
            }
        }
        return -1;
    }
}
