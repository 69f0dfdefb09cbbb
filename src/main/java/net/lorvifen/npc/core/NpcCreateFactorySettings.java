/*
 * Holds the recipe and supervision settings for a Create factory job and checks them before use.
 * validate enforces list sizes, unique material items, allowed sensor and actuator kinds and
 * numeric ranges, and replaces null points with defaults, so it should run before signature reads
 * the points. active turns a sensor reading into an on/off decision with hysteresis. signature
 * joins every setting into one pipe-separated string, so equal settings produce equal strings.
 */
package net.lorvifen.npc.core;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/** Advanced Create factory recipe and supervision settings. */
public final class NpcCreateFactorySettings {
    /**
     * One recipe ingredient: an item id and a per-batch count that validate limits to 1..64.
     */
    public static final class Material {
        public String item = "minecraft:iron_ingot";
        public int count = 1;

        public void validate() {
            if (!itemId(item) || count < 1 || count > 64) throw new IllegalArgumentException("factory_material");
        }
    }

    /**
     * The default list holds one iron ingot entry, and the list is mutable so callers can add or
     * replace ingredients.
     */
    public List<Material> materials = new ArrayList<>(List.of(new Material()));
    public String resultItem = "create:iron_sheet";
    public String address = "";
    public String sensorKind = "REDSTONE";
    public String sensorItem = "minecraft:iron_ingot";
    public String actuator = "CRANK";
    public int resultCount = 1;
    public int timeout = 1200;
    public int linkButton = 0;
    public int displayLine = 0;
    public int displayLines = 4;
    public boolean autoSupply = false;
    public boolean whenBelow = true;
    public double low = 0.0D;
    public double high = 1.0D;
    public NpcCreateJobSettings.Point input = new NpcCreateJobSettings.Point();
    public NpcCreateJobSettings.Point result = new NpcCreateJobSettings.Point();
    public NpcCreateJobSettings.Point sensor = new NpcCreateJobSettings.Point();
    public NpcCreateJobSettings.Point display = new NpcCreateJobSettings.Point();
    public List<NpcCreateJobSettings.Point> inspections = new ArrayList<>();

    /**
     * Accepts a lowercase namespace:path id of at most 256 characters; '/' may appear only in the
     * path, so "minecraft:iron_ingot" passes and "Minecraft:Iron" fails.
     */
    public static boolean itemId(String value) {
        return value != null && value.length() <= 256 && value.matches("[a-z0-9_.-]+:[a-z0-9_./-]+");
    }

    /**
     * Checks run in order and stop at the first failure with a short code; null points are
     * replaced with defaults before they are validated, so that repair persists even if a later
     * check throws.
     */
    public void validate() {
        if (materials == null || materials.isEmpty() || materials.size() > 8 || inspections == null ||
                inspections.size() > 16) throw new IllegalArgumentException("factory_list");
        var ids = new HashSet<String>();
        for (var material : materials) {
            if (material == null) throw new IllegalArgumentException("factory_material");
            material.validate();
            // Duplicates are keyed by item id alone, so iron ×1 and iron ×2 in one list are
            // rejected.
            if (!ids.add(material.item)) throw new IllegalArgumentException("factory_duplicate_material");
        }
        if (!itemId(resultItem) || !itemId(sensorItem) || address == null || address.length() > 256 ||
                !List.of("REDSTONE", "ITEMS", "FLUID", "SPEED", "OVERSTRESS").contains(sensorKind) ||
                !List.of("CRANK", "VALVE", "LINK").contains(actuator))
            throw new IllegalArgumentException("factory_setting");
        // low must be non-negative and strictly below high; the defaults 0 and 1 pass, while low =
        // high = 5 fails.
        if (resultCount < 1 || resultCount > 64 || timeout < 20 || timeout > 24000 || linkButton < 0 ||
                linkButton > 5 || displayLine < 0 || displayLine > 63 || displayLines < 1 || displayLines > 16 ||
                !Double.isFinite(low) || !Double.isFinite(high) || low < 0.0D || high <= low || high > 1_000_000.0D)
            throw new IllegalArgumentException("factory_bounds");
        if (input == null) input = new NpcCreateJobSettings.Point();
        if (result == null) result = new NpcCreateJobSettings.Point();
        if (sensor == null) sensor = new NpcCreateJobSettings.Point();
        if (display == null) display = new NpcCreateJobSettings.Point();
        input.validate();
        result.validate();
        sensor.validate();
        display.validate();
        for (var inspection : inspections) {
            if (inspection == null) throw new IllegalArgumentException("factory_inspection");
            inspection.validate();
        }
    }

    /**
     * Hysteresis: with whenBelow and low 0, high 1, an idle factory starts only at a value of 0 or
     * less, while a running one keeps going until the value reaches 1. With whenBelow false it
     * starts at 1 or more and stops at 0 or less.
     */
    public boolean active(boolean current, double value) {
        return whenBelow
                ? (current ? value < high : value <= low)
                : (current ? value > low : value >= high);
    }

    /**
     * Point keys are read directly, so validate must have replaced any null point first.
     */
    public String signature() {
        var builder = new StringBuilder(resultItem).append('|').append(resultCount).append('|')
                .append(address).append('|').append(autoSupply).append('|').append(sensorKind).append('|')
                .append(sensorItem).append('|').append(actuator).append('|').append(linkButton).append('|')
                .append(low).append('|').append(high).append('|').append(whenBelow).append('|')
                .append(timeout).append('|').append(displayLine).append('|').append(displayLines).append('|')
                .append(input.key()).append('|').append(result.key()).append('|').append(sensor.key()).append('|')
                .append(display.key());
        // Materials are appended in list order as item=count, so reordering the same ingredients
        // changes the signature.
        for (var material : materials) builder.append('|').append(material.item).append('=').append(material.count);
        for (var point : inspections) builder.append('|').append(point.key());
        return builder.toString();
    }

    /**
     * Exact, case-sensitive match against the four factory job types.
     */
    public static boolean handles(String type) {
        return List.of("CREATE_PROCESS", "CREATE_SUPPLY", "CREATE_CONTROL", "CREATE_INSPECT").contains(type);
    }
}
