/*
 * Holds the plain data types for hired NPCs, meaning offers, contracts and positions, plus their
 * validation rules. Each type is a Gson-friendly object with public fields, and `copy` makes a
 * deep copy by a JSON round trip through the shared `JSON` instance. `Offer.validate` and
 * `Point.validate` throw `IllegalArgumentException` with a short group name ("offer", "bounds",
 * "roles", "location"). `validateOrder` checks a draft contract against the current contract's
 * offer. It first checks for nulls, then bounds, then point validity, and last the offer's
 * per-field edit locks.
 */
package net.lorvifen.npc.core;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public final class NpcEmploymentData {
    /**
     * Shared serializer. It is used by both copy methods and by callers that persist these types.
     */
    public static final Gson JSON =
        new GsonBuilder()
            .setPrettyPrinting()
            .create();
    /**
     * The eleven allowed task roles. An offer's role list must be a non-empty subset of these,
     * with no repeats.
     */
    public static final Set<String> ROLES =
        Set.of(
            "FARM",
            "LUMBER",
            "MINE",
            "HAUL",
            "GATHER",
            "HUNT",
            "PATROL",
            "FOLLOW",
            "GUARD",
            "BEEKEEPER",
            "FISHER"
        );

    private NpcEmploymentData() {}

    /**
     * Builds a new array on every call, so a caller may change the result without affecting
     * others. The eight offsets lie two blocks out, first along the axes and then on the
     * diagonals.
     */
    public static int[][] spawnOffsets() {
        return new int[][] {
            {2, 0},
            {-2, 0},
            {0, 2},
            {0, -2},
            {2, 2},
            {-2, 2},
            {2, -2},
            {-2, -2}
        };
    }

    public static final class Point {
        public boolean set;
        public String dimension =
            "minecraft:overworld";
        public int x;
        public int y;
        public int z;
        public float yaw;

        /**
         * The JSON round trip gives a copy that shares no mutable state with the original.
         */
        public Point copy() {
            return JSON.fromJson(
                JSON.toJson(this),
                Point.class
            );
        }

        /**
         * x and z are widened to long before Math.abs, so Integer.MIN_VALUE fails the range check
         * instead of staying negative. The dimension must be a lowercase namespaced id such as
         * "minecraft:overworld", y must lie in -2048..2048, and yaw must be finite.
         */
        public void validate() {
            if (
                dimension == null ||
                !dimension.matches(
                    "[a-z0-9_.-]+:[a-z0-9_/.-]+"
                ) ||
                Math.abs((long) x) > 30_000_000L ||
                Math.abs((long) z) > 30_000_000L ||
                y < -2_048 ||
                y > 2_048 ||
                !Float.isFinite(yaw)
            ) {
                throw new IllegalArgumentException(
                    "location"
                );
            }
        }
    }

    /**
     * A recruitable job template. The edit flags control which contract fields an owner may change
     * later through `validateOrder`.
     */
    public static final class Offer {
        public String schema =
            "lorvifen_npc.employment.offer.v1";
        public String id = "";
        public String name = "";
        public String template = "";
        public String templateHash = "";
        public String kind = "WORKER";
        public String quote = "";
        public long revision;
        public boolean enabled;
        public boolean playerStart = true;
        public boolean renew = true;
        public boolean offlineWork;
        public boolean editTask = true;
        public boolean editArea = true;
        public boolean editReturn = true;
        public boolean editDelivery = true;
        public boolean editFilter = true;
        public boolean editTools = true;
        public boolean editAlias = true;
        public Point spawn = new Point();
        public int startRange = 64;
        public int maxRadius = 16;
        public int durationTicks = 24_000;
        public int playerLimit = 8;
        public String clock = "real_ticks";
        public long price = 10;
        public JsonObject payment =
            defaultPayment();
        public List<String> roles =
            new ArrayList<>();

        /**
         * The deep copy also duplicates the `payment` JSON object, the `roles` list and `spawn`.
         */
        public Offer copy() {
            return JSON.fromJson(
                JSON.toJson(this),
                Offer.class
            );
        }

        /**
         * Checks run in groups, so the exception message names the first group that failed. The id
         * must be lowercase with 1 to 64 characters, while `template` also allows uppercase
         * letters.
         */
        public void validate() {
            if (
                !"lorvifen_npc.employment.offer.v1"
                    .equals(schema) ||
                id == null ||
                !id.matches(
                    "[a-z0-9_-]{1,64}"
                ) ||
                name == null ||
                name.isBlank() ||
                name.length() > 80 ||
                template == null ||
                !template.matches(
                    "[a-zA-Z0-9_-]{1,64}"
                )
            ) {
                throw new IllegalArgumentException(
                    "offer"
                );
            }
            // Limits: price from 0 to 10^12, payment JSON text at most 32768 characters, and
            // duration from 20 to 1_073_741_823 ticks.
            if (
                !Set.of(
                    "WORKER",
                    "MERCENARY"
                ).contains(kind) ||
                revision < 0 ||
                price < 0 ||
                price > 1_000_000_000_000L ||
                payment == null ||
                payment.toString().length() >
                    32 * 1024 ||
                durationTicks < 20 ||
                durationTicks > 1_073_741_823 ||
                !Set.of(
                    "real_ticks",
                    "world_ticks"
                ).contains(clock)
            ) {
                throw new IllegalArgumentException(
                    "bounds"
                );
            }
            if (
                startRange < 1 ||
                startRange > 256 ||
                maxRadius < 1 ||
                maxRadius > 32 ||
                playerLimit < 1 ||
                playerLimit > 64
            ) {
                throw new IllegalArgumentException(
                    "bounds"
                );
            }
            // The HashSet size comparison rejects repeated roles, for example ["FARM", "FARM"].
            if (
                spawn == null ||
                roles == null ||
                roles.isEmpty() ||
                roles.size() >
                    ROLES.size() ||
                !ROLES.containsAll(roles) ||
                new HashSet<>(roles).size() !=
                    roles.size()
            ) {
                throw new IllegalArgumentException(
                    "roles"
                );
            }
            // Also throws "location" when the spawn point itself is malformed.
            spawn.validate();
            // An enabled offer that players cannot start where they stand needs a spawn point that
            // has been set.
            if (
                enabled &&
                !playerStart &&
                !spawn.set
            ) {
                throw new IllegalArgumentException(
                    "location"
                );
            }
        }
    }

    /**
     * A single hire. `state` tracks its life cycle, from "PREPARED" to "ACTIVE" to an ended state.
     * `order` and `task` hold the current instruction, and `history` is a bounded event log.
     */
    public static final class Contract {
        public String id = "";
        public String request = "";
        public String owner = "";
        public String npc = "";
        public String offerId = "";
        public String name = "";
        public String alias = "";
        public String definition = "";
        public String recruiter = "";
        public Offer offer;
        public String state =
            "PREPARED";
        public String order = "PAUSED";
        public String task = "";
        public String status = "paused";
        public String reason = "";
        public Point start = new Point();
        public Point work = new Point();
        public Point home = new Point();
        public Point delivery =
            new Point();
        public Point observed =
            new Point();
        public int radius = 4;
        public int termTicks =
            24_000;
        public String crop = "";
        public List<String> targets =
            new ArrayList<>();
        public List<String> items =
            new ArrayList<>();
        public JsonObject actions =
            new JsonObject();
        public long revision = 1;
        public long started;
        public long deadline;
        public long lastClock;
        public long observedAt;
        public float health;
        public float maxHealth;
        public boolean returned;
        public List<String> history =
            new ArrayList<>();

        public boolean active() {
            return "ACTIVE".equals(state);
        }

        /**
         * HUNT always counts as combat while the contract is active with a WORK order. FOLLOW,
         * GUARD and PATROL count only for MERCENARY offers. Any other task reads `offer.kind`, so
         * `offer` must not be null there.
         */
        public boolean combatOrder() {
            return (
                active() &&
                "WORK".equals(order) &&
                ("HUNT".equals(task) ||
                    ("MERCENARY".equals(
                        offer.kind
                    ) &&
                        Set.of(
                            "FOLLOW",
                            "GUARD",
                            "PATROL"
                        ).contains(task)))
            );
        }

        /**
         * Only these four states count as ended, so "PREPARED" and "ACTIVE" do not.
         */
        public boolean ended() {
            return Set.of(
                "EXPIRED",
                "DISMISSED",
                "DEAD",
                "REFUNDED"
            ).contains(state);
        }

        /**
         * A blank alias falls back to the recorded name. `alias` must not be null.
         */
        public String displayName() {
            return alias.isBlank()
                ? name
                : alias;
        }

        /**
         * Keeps only the newest 64 events, dropping from the front. Adding a 65th event removes
         * the oldest one.
         */
        public void event(String event) {
            history.add(event);
            while (history.size() > 64) {
                history.remove(0);
            }
        }
    }

    /**
     * Returns a new object on every call, so each Offer default owns its own payment JSON.
     */
    public static JsonObject defaultPayment() {
        JsonObject p = new JsonObject();
        p.addProperty(
            "currencyType",
            "item"
        );
        p.addProperty(
            "currencyItem",
            "minecraft:emerald"
        );
        return p;
    }

    /**
     * Requires both sides to be non-null and the player id to match the owner exactly.
     */
    public static boolean owns(
        String player,
        Contract contract
    ) {
        return (
            contract != null &&
            player != null &&
            player.equals(contract.owner)
        );
    }

    /**
     * Maps field keys to edit flags, with "home" governed by `editReturn`. Unknown keys are
     * refused. A null field makes the String switch throw.
     */
    public static boolean mayEdit(
        Offer offer,
        String field
    ) {
        return switch (field) {
            case "task" -> offer.editTask;
            case "area" -> offer.editArea;
            case "home" -> offer.editReturn;
            case "delivery" ->
                offer.editDelivery;
            case "filter" ->
                offer.editFilter;
            case "tools" -> offer.editTools;
            case "alias" -> offer.editAlias;
            default -> false;
        };
    }

    /**
     * `current` and its `offer` must be non-null. The task must be one of the offer's roles, and
     * the radius must lie between 1 and the offer's maxRadius. For example, maxRadius 16 rejects
     * radius 17 with "bounds" before any permission check runs.
     */
    public static void validateOrder(
        Contract current,
        Contract draft
    ) {
        if (
            draft == null ||
            draft.work == null ||
            draft.home == null ||
            draft.delivery == null ||
            draft.targets == null ||
            draft.items == null ||
            draft.alias == null ||
            draft.task == null
        ) {
            throw new IllegalArgumentException(
                "invalid"
            );
        }
        Offer o = current.offer;
        if (
            !o.roles.contains(draft.task) ||
            draft.radius < 1 ||
            draft.radius > o.maxRadius ||
            draft.alias.length() > 64 ||
            draft.targets.size() > 64 ||
            draft.items.size() > 256
        ) {
            throw new IllegalArgumentException(
                "bounds"
            );
        }
        draft.work.validate();
        draft.home.validate();
        draft.delivery.validate();
        // A locked field may not differ from the current contract. The filter lock applies only
        // while the task stays the same, so a permitted task change may bring new targets, items
        // and crop.
        if (
            (!mayEdit(o, "task") &&
                !current.task.equals(
                    draft.task
                )) ||
            (!mayEdit(o, "area") &&
                (!same(current.work, draft.work) ||
                    current.radius !=
                        draft.radius)) ||
            (!mayEdit(o, "home") &&
                !same(current.home, draft.home)) ||
            (!mayEdit(o, "delivery") &&
                !same(
                    current.delivery,
                    draft.delivery
                )) ||
            (!mayEdit(o, "alias") &&
                !current.alias.equals(
                    draft.alias
                )) ||
            (!mayEdit(o, "filter") &&
                current.task.equals(
                    draft.task
                ) &&
                (!current.targets.equals(
                    draft.targets
                ) ||
                    !current.items.equals(
                        draft.items
                    ) ||
                    !Objects.equals(
                        current.crop,
                        draft.crop
                    )))
        ) {
            throw new IllegalArgumentException(
                "permission"
            );
        }
    }

    /**
     * Compares the set flag, dimension and block coordinates but not yaw, so a change of facing
     * alone counts as the same point. A null on either side counts as different.
     */
    public static boolean same(
        Point a,
        Point b
    ) {
        return (
            a != null &&
            b != null &&
            a.set == b.set &&
            a.dimension.equals(b.dimension) &&
            a.x == b.x &&
            a.y == b.y &&
            a.z == b.z
        );
    }
}
