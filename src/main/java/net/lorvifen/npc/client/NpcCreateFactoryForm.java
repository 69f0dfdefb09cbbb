/*
 * Builds the editor rows for a day-cycle entry's Create factory job, placing captions and controls
 * from top to bottom and returning the y just below the last row. build picks a layout from
 * entry.work: process, supply and control each have their own rows, and any other work gets the
 * inspection list. Each helper places its row at y and returns y plus that row's height, so the
 * calls must be chained in order. Controls write straight into the entry's NpcCreateJobSettings
 * and its factory settings. Button, toggle and choice clicks act only when capture returns true,
 * and then call rebuild so the form is laid out again from the changed settings.
 */
package net.lorvifen.npc.client;

import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.function.Predicate;

import net.lorvifen.npc.NpcCreateFactoryAccess;
import net.lorvifen.npc.NpcDayCycle;
import net.lorvifen.npc.core.NpcCreateFactorySettings;
import net.lorvifen.npc.core.NpcCreateJobSettings;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.Button;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

final class NpcCreateFactoryForm {
    private final NpcEditorScreen screen;
    private final Font font;
    private final Consumer<Button> add;
    private final NpcKineticWorkForm.Field field;
    private final NpcKineticWorkForm.Caption caption;
    /**
     * Checked before any click action runs; when it returns false the click does nothing.
     */
    private final BooleanSupplier capture;
    /**
     * Run after each accepted click so that rows which depend on the changed value appear or
     * disappear.
     */
    private final Runnable rebuild;

    NpcCreateFactoryForm(
            NpcEditorScreen screen,
            Font font,
            Consumer<Button> add,
            NpcKineticWorkForm.Field field,
            NpcKineticWorkForm.Caption caption,
            BooleanSupplier capture,
            Runnable rebuild
    ) {
        this.screen = screen;
        this.font = font;
        this.add = add;
        this.field = field;
        this.caption = caption;
        this.capture = capture;
        this.rebuild = rebuild;
    }

    /**
     * Returns the y below everything built: the status caption sits 4 pixels lower than the last
     * row, and 8 more pixels are added after it.
     */
    int build(int x, int y, int width, NpcDayCycle.Entry entry, String status) {
        NpcCreateJobSettings p = entry.createJob;
        NpcCreateFactorySettings f = p.factory;
        if (entry.work == NpcDayCycle.Work.CREATE_PROCESS) {
            y = point("create_job.source", p.source, NpcCookingBlockPicker.Kind.INVENTORY, x, y, width);
            y = point("factory.input", f.input, NpcCookingBlockPicker.Kind.INVENTORY, x, y, width);
            y = point("factory.result", f.result, NpcCookingBlockPicker.Kind.INVENTORY, x, y, width);
            y = point("create_job.output", p.output, NpcCookingBlockPicker.Kind.INVENTORY, x, y, width);
            y = materials(f, x, y, width);
            y = item("factory.result_item", f.resultItem, x, y, width, id -> true, id -> f.resultItem = id);
            y = number("factory.result_count", f.resultCount, x, y, width, v -> f.resultCount = v);
            y = toggle("factory.auto_supply", f.autoSupply, x, y, width, () -> f.autoSupply = !f.autoSupply);
            // Supply rows show only while autoSupply is on; flipping the toggle rebuilds the form,
            // which adds or drops them.
            if (f.autoSupply) y = supply(p, x, y, width);
            y = toggle("factory.repeat", p.repeat, x, y, width, () -> p.repeat = !p.repeat);
            // A batch size is asked for only when the job does not repeat.
            if (!p.repeat) y = number("create_job.batch", p.batch, x, y, width, v -> p.batch = v);
            y = number("factory.timeout", f.timeout, x, y, width, v -> f.timeout = v);
            y = text(t("factory.process_help"), x, y, width);
        } else if (entry.work == NpcDayCycle.Work.CREATE_SUPPLY) {
            y = point("factory.receiving", p.source, NpcCookingBlockPicker.Kind.INVENTORY, x, y, width);
            y = materials(f, x, y, width);
            y = supply(p, x, y, width);
        } else if (entry.work == NpcDayCycle.Work.CREATE_CONTROL) {
            y = choice("factory.actuator", f.actuator, List.of("CRANK", "VALVE", "LINK"), x, y, width, v -> f.actuator = v);
            // The picker kind for the actuator target follows the chosen actuator: CRANK and VALVE
            // use their own kinds, and LINK falls through to a plain block. The picked block is
            // stored in p.workplace.
            y = point("factory.actuator_target", p.workplace, f.actuator.equals("CRANK")
                    ? NpcCookingBlockPicker.Kind.CRANK
                    : f.actuator.equals("VALVE") ? NpcCookingBlockPicker.Kind.VALVE : NpcCookingBlockPicker.Kind.BLOCK, x, y, width);
            // The link button is shown one-based and stored zero-based, so a stored 0 shows as 1
            // and a typed 3 stores 2. LINK hides the reverse toggle, and CRANK and VALVE show it
            // instead.
            if (f.actuator.equals("LINK")) y = number("factory.link_button", f.linkButton + 1, x, y, width, v -> f.linkButton = v - 1);
            else y = toggle("factory.reverse", entry.kinetics.reverse, x, y, width, () -> entry.kinetics.reverse = !entry.kinetics.reverse);
            y = choice("factory.sensor_kind", f.sensorKind, List.of("REDSTONE", "ITEMS", "FLUID", "SPEED", "OVERSTRESS"), x, y, width, v -> f.sensorKind = v);
            // REDSTONE has no case of its own and takes the default BLOCK picker.
            NpcCookingBlockPicker.Kind sensorKind = switch (f.sensorKind) {
                case "ITEMS" -> NpcCookingBlockPicker.Kind.INVENTORY;
                case "FLUID" -> NpcCookingBlockPicker.Kind.FLUID;
                case "SPEED", "OVERSTRESS" -> NpcCookingBlockPicker.Kind.KINETIC;
                default -> NpcCookingBlockPicker.Kind.BLOCK;
            };
            y = point("factory.sensor", f.sensor, sensorKind, x, y, width);
            if (f.sensorKind.equals("ITEMS")) y = item("factory.sensor_item", f.sensorItem, x, y, width, id -> true, v -> f.sensorItem = v);
            y = toggle("factory.when_below", f.whenBelow, x, y, width, () -> f.whenBelow = !f.whenBelow);
            // Low and high use the label as their field id and are read back with
            // Double.parseDouble.
            y = number("factory.low", "factory.low", Double.toString(f.low), x, y, width, v -> f.low = Double.parseDouble(v));
            y = number("factory.high", "factory.high", Double.toString(f.high), x, y, width, v -> f.high = Double.parseDouble(v));
            y = text(t("factory.control_help"), x, y, width);
        } else {
            y = text(t("factory.inspections"), x, y, width);
            for (var point : List.copyOf(f.inspections)) {
                y = point("factory.inspection", point, NpcCookingBlockPicker.Kind.INSPECTION, x, y, width);
                // Each delete button captures its own point and removes it from the live list when
                // clicked; rebuild then redraws the list without it.
                y = button("factory.delete_inspection", x, y, width, () -> f.inspections.remove(point));
            }
            // The add button disappears once 16 inspection points exist.
            if (f.inspections.size() < 16) {
                // The picked block becomes a new point that is already marked set, tagged with the
                // dimension of the client's current level.
                y = button("factory.add_inspection", x, y, width, () -> NpcCookingBlockPicker.startCreateJob(screen, NpcCookingBlockPicker.Kind.INSPECTION, block -> {
                    NpcCreateJobSettings.Point item = new NpcCreateJobSettings.Point();
                    item.set = true;
                    item.x = block.getX(); item.y = block.getY(); item.z = block.getZ();
                    item.dimension = Minecraft.getInstance().level.dimension().identifier().toString();
                    f.inspections.add(item);
                }));
            }
            y = text(t("factory.inspect_help"), x, y, width);
        }
        // The interval row is shared by every work kind and comes after the kind-specific rows.
        y = number("create_job.interval", p.interval, x, y, width, v -> p.interval = v);
        if (entry.work == NpcDayCycle.Work.CREATE_INSPECT) {
            y = point("factory.display", f.display, NpcCookingBlockPicker.Kind.DISPLAY, x, y, width);
            // Display line and line count are only asked for after a display block has been
            // picked; the line is shown one-based like the link button.
            if (f.display.set) {
                y = number("factory.display_line", f.displayLine + 1, x, y, width, v -> f.displayLine = v - 1);
                y = number("factory.display_lines", f.displayLines, x, y, width, v -> f.displayLines = v);
                y = text(t("factory.display_help"), x, y, width);
            }
        }
        return text(t(status), x, y + 4, width) + 8;
    }

    private int point(String label, NpcCreateJobSettings.Point point, NpcCookingBlockPicker.Kind kind, int x, int y, int width) {
        // Builds the shown value text from the point's set flag and coordinates.
        Component value = NpcBlockTargetForm.value(point.set, point.dimension, point.x, point.y, point.z);
        return new NpcBlockTargetForm(font, add, caption, capture, rebuild).build(
                label,
                value,
                x,
                y,
                width,
                () -> NpcCookingBlockPicker.startCreateJob(screen, kind, block -> {
                    point.set = true;
                    point.x = block.getX();
                    point.y = block.getY();
                    point.z = block.getZ();
                    point.dimension = Minecraft.getInstance().level.dimension().identifier().toString();
                }),
                point.set ? () -> point.set = false : null,
                "block_target.assign_hint");
    }

    private int supply(NpcCreateJobSettings p, int x, int y, int width) {
        // A notice is shown first when ordering is unavailable; the supply rows are still built
        // after it.
        if (!NpcCreateFactoryAccess.orderingAvailable()) y = text(t("factory.order_api_missing"), x, y, width);
        y = point("create_job.ticker", p.ticker, NpcCookingBlockPicker.Kind.TICKER, x, y, width);
        // Clamps the caption area to the range 80 to 170, and the address field gets the rest,
        // clamped to 100 to 260. For example, a width of 300 gives 170 and then 300 − 170 − 8 =
        // 122.
        int fieldWidth = Math.max(80, Math.min(170, width - 120));
        field.add("factory.address", x, y, fieldWidth, Math.max(100, Math.min(260, width - fieldWidth - 8)), p.factory.address, 256, v -> p.factory.address = v);
        // The address row is at least 32 pixels tall and grows with the wrapped caption height.
        y += Math.max(32, NpcLabelUi.height(font, t("factory.address"), fieldWidth - 6) + 10);
        return text(t("factory.supply_help"), x, y, width);
    }

    private int materials(NpcCreateFactorySettings f, int x, int y, int width) {
        y = text(t("factory.materials"), x, y, width);
        int index = 0;
        for (var item : List.copyOf(f.materials)) {
            // The running index gives each count field a distinct id, such as
            // factory.material.count.0, because the materials share one label.
            final int id = index++;
            // The picker rejects an item already used by another material. This one is excluded
            // from the check, so re-picking its own item is allowed.
            y = item("factory.material.item", item.item, x, y, width, value -> f.materials.stream().noneMatch(m -> m != item && m.item.equals(value)), value -> item.item = value);
            y = number("factory.material.count", "factory.material.count." + id, Integer.toString(item.count), x, y, width, value -> item.count = Integer.parseInt(value));
            // Delete appears only while more than one material exists, so this form cannot remove
            // the last one.
            if (f.materials.size() > 1) y = button("factory.delete_material", x, y, width, () -> f.materials.remove(item));
        }
        // Adding is capped at 8 materials. The picker starts empty and rejects any item already in
        // the list.
        if (f.materials.size() < 8) y = button("factory.add_material", x, y, width, () -> Minecraft.getInstance().gui.setScreen(new NpcFactoryItemPicker(screen, "", value -> f.materials.stream().noneMatch(m -> m.item.equals(value)), value -> {
            NpcCreateFactorySettings.Material material = new NpcCreateFactorySettings.Material();
            material.item = value;
            f.materials.add(material);
        })));
        return y;
    }

    private int item(String label, String value, int x, int y, int width, Predicate<String> allowed, Consumer<String> changed) {
        int top = y;
        // The caption is narrowed by 36 pixels to leave room for the find button at the right
        // edge, which is aligned with the caption's top.
        y = text(t(label), x, y, width - 36);
        add.accept(NpcControls.find(x + width - 28, top, 24, t(label), b -> {
            if (capture.getAsBoolean()) {
                Minecraft.getInstance().gui.setScreen(new NpcFactoryItemPicker(screen, value, allowed, changed));
            }
        }));
        // The item's description goes on the line below the caption.
        return text(itemLabel(value), x, y, width);
    }

    private static Component itemLabel(String value) {
        // Shows the item's display name followed by " · " and the id when the string parses and is
        // registered; otherwise the raw string is shown as is.
        Identifier id = Identifier.tryParse(value);
        if (id != null && BuiltInRegistries.ITEM.containsKey(id)) {
            return new ItemStack((ItemLike) BuiltInRegistries.ITEM.getValue(id)).getHoverName().copy()
                    .append(" · ").append(value);
        }
        return Component.literal(value);
    }

    private int button(String key, int x, int y, int width, Runnable action) {
        // The button is as wide as its text plus 24, but never wider than the row.
        add.accept(NpcControls.button(x, y, Math.min(width, font.width(t(key)) + 24), t(key), b -> {
            if (capture.getAsBoolean()) { action.run(); rebuild.run(); }
        }));
        return y + 30;
    }

    private int toggle(String label, boolean value, int x, int y, int width, Runnable action) {
        // The caption is placed 38 pixels to the right of the toggle, and the row grows when the
        // caption wraps.
        int height = Math.max(28, NpcLabelUi.height(font, t(label), width - 38) + 10);
        caption.add(t(label), x + 38, y + 4, width - 38);
        // The toggle reports the value captured at build time; the new state shows after rebuild.
        add.accept(NpcControls.standaloneToggle(x, y, t(label), () -> value, b -> {
            if (capture.getAsBoolean()) { action.run(); rebuild.run(); }
        }));
        return y + height;
    }

    private int choice(String label, String value, List<String> values, int x, int y, int width, Consumer<String> changed) {
        y = text(t(label), x, y, width);
        // Clicking cycles to the next value in the list
        add.accept(NpcControls.choice(x, y, Math.min(width, Math.max(120, font.width(t("factory.option." + value.toLowerCase(Locale.ROOT))) + 28)), t("factory.option." + value.toLowerCase(Locale.ROOT)), b -> {
            // The next value wraps around: from LINK, at index 2 of three, (2 + 1) % 3 = 0 gives
            // CRANK. A value missing from the list has index −1 and moves to the first entry.
            if (capture.getAsBoolean()) { changed.accept(values.get((values.indexOf(value) + 1) % values.size())); rebuild.run(); }
        }));
        return y + 30;
    }

    private int number(String label, int value, int x, int y, int width, IntConsumer changed) {
        // The int version reuses the label as the field id and converts the typed text with
        // Integer.parseInt before handing it on.
        return number(label, label, Integer.toString(value), x, y, width, v -> changed.accept(Integer.parseInt(v)));
    }

    private int number(String label, String id, String value, int x, int y, int width, Consumer<String> changed) {
        // The caption area is clamped to the range 80 to 220, and the row height follows the
        // caption wrapped within it, but is never under 30.
        int fieldWidth = Math.max(80, Math.min(220, width - 90));
        int height = Math.max(30, NpcLabelUi.height(font, t(label), fieldWidth - 6) + 10);
        field.add(id, x, y, fieldWidth, 72, value, 12, changed);
        return y + height;
    }

    /**
     * The caption is drawn 4 pixels below y, and the row advances by at least 24 pixels, or more
     * when the text wraps.
     */
    private int text(Component label, int x, int y, int width) { caption.add(label, x, y + 4, width); return y + Math.max(24, NpcLabelUi.height(font, label, width) + 10); }
    private static Component t(String key) { return NpcEditorScreen.t(key); }
}
