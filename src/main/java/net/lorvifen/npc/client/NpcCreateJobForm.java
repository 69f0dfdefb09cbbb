/*
 * Builds the editor rows for one Create job entry of an NPC's day cycle, in one of three layouts:
 * polishing, package delivery, or stock keeping (the fallback). Factory work types are handed
 * whole to NpcCreateFactoryForm. Every control writes straight into the entry's
 * NpcCreateJobSettings through callbacks. A button runs its action only when capture returns true,
 * and then calls rebuild so the form is laid out again from the changed settings. build sets
 * deliverySource and deliveryPlan first, and the picker callbacks read them later to refuse an
 * inventory already used as source or as a container destination.
 */
package net.lorvifen.npc.client;

import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

import net.lorvifen.npc.NpcDayCycle;
import net.lorvifen.npc.compat.NpcCreateJobs;
import net.lorvifen.npc.core.NpcCreateFactorySettings;
import net.lorvifen.npc.core.NpcCreateJobSettings;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.Button;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

final class NpcCreateJobForm {
    private final NpcEditorScreen screen; private final Font font; private final Consumer<Button> add;
    private final NpcKineticWorkForm.Field field; private final NpcKineticWorkForm.Caption caption;
    /**
     * Reassigned from the entry on every build, so sameSource always compares against the entry
     * currently shown.
     */
    private NpcCreateJobSettings.Point deliverySource;
    /**
     * Non-null only while a package-delivery entry is shown, which limits destinationConflict to
     * delivery plans.
     */
    private NpcCreateJobSettings deliveryPlan;
    private final BooleanSupplier capture; private final Runnable rebuild;
    NpcCreateJobForm(NpcEditorScreen screen, Font font, Consumer<Button> add, NpcKineticWorkForm.Field field,
            NpcKineticWorkForm.Caption caption, BooleanSupplier capture, Runnable rebuild) {
        this.screen = screen; this.font = font; this.add = add; this.field = field; this.caption = caption;
        this.capture = capture; this.rebuild = rebuild;
    }
    /**
     * Returns true and tells the player when the picked block equals the set source in the
     * player's current dimension. An unset source never matches, so the first pick always passes.
     */
    private boolean sameSource(BlockPos at) {
        Minecraft mc = Minecraft.getInstance();
        if (deliverySource != null
                && deliverySource.set && deliverySource.x == at.getX() && deliverySource.y == at.getY()
                && deliverySource.z == at.getZ() && deliverySource.dimension.equals(
                        mc.level.dimension().identifier().toString())) {
            mc.player.sendSystemMessage(t("create_job.same_inventory")); return true;
        }
        return false;
    }
    /**
     * Returns true and tells the player when any CONTAINER route already has a set destination at
     * this block in the current dimension. NPC routes are not checked.
     */
    private boolean destinationConflict(BlockPos at) {
        if (deliveryPlan == null) return false;
        String dimension = Minecraft.getInstance().level.dimension().identifier().toString();
        if (deliveryPlan.routes.stream().anyMatch(r -> r.target.equals("CONTAINER") && r.destination.set
                && r.destination.dimension.equals(dimension) && r.destination.x == at.getX()
                && r.destination.y == at.getY() && r.destination.z == at.getZ())) {
            Minecraft.getInstance().player.sendSystemMessage(t("create_job.same_inventory"));
            return true;
        }
        return false;
    }
    /**
     * Returns the y just below the last row so the caller can stack further content under it. Each
     * helper returns its own next y, and y is threaded through every call.
     */
    int build(int x, int y, int width, NpcDayCycle.Entry e, String status) {
        // Factory work types get the factory form's rows instead of any of the rows below.
        if (NpcCreateFactorySettings.handles(e.work.name()))
            return new NpcCreateFactoryForm(screen, font, add, field, caption, capture, rebuild)
                    .build(x, y, width, e, status);
        NpcCreateJobSettings p = e.createJob; deliverySource = p.source;
        boolean polishing = e.work == NpcDayCycle.Work.CREATE_POLISH;
        boolean delivery = e.work == NpcDayCycle.Work.CREATE_PACKAGE_DELIVERY;
        deliveryPlan = delivery ? p : null;
        // A missing-API warning is only prepended; the rest of the form is still built so the
        // settings stay editable.
        if (delivery && !NpcCreateJobs.packages())
            y = text(t("create_job.package_api_missing"), x, y, width);
        if (!delivery && !polishing && !NpcCreateJobs.stockkeeping())
            y = text(t("create_job.stock_keeper_api_missing"), x, y, width);
        if (polishing || delivery) {
            // Delivery reuses the second inventory slot as the returns point, and polishing uses
            // it as the output.
            y = point("create_job.source", p.source, NpcCookingBlockPicker.Kind.INVENTORY, x, y, width);
            y = point(delivery ? "create_job.returns" : "create_job.output", delivery ? p.returns : p.output,
                    NpcCookingBlockPicker.Kind.INVENTORY, x, y, width);
        }
        if (polishing) {
            // The workplace label adds the stored facing, rounded, after the position; a yaw of
            // 89.6 shows as "/ 90°". Picking records the block and the player's yaw at pick time,
            // and a clear action is offered only while a workplace is set.
            y = new NpcBlockTargetForm(font, add, caption, capture, rebuild).build("create_job.workplace",
                    NpcBlockTargetForm.value(p.workplace.set, p.workplace.dimension, p.workplace.x,
                            p.workplace.y, p.workplace.z).copy()
                            .append(p.workplace.set ? " / " + Math.round(p.yaw) + "°" : ""),
                    x, y, width, () -> NpcCookingBlockPicker.startCreateJob(screen,
                    NpcCookingBlockPicker.Kind.POSITION, at -> { p.workplace.set = true; p.workplace.x = at.getX();
                    p.workplace.y = at.getY(); p.workplace.z = at.getZ(); p.workplace.dimension =
                            Minecraft.getInstance().level.dimension().identifier().toString();
                    p.yaw = Minecraft.getInstance().player.getYRot(); }),
                    p.workplace.set ? () -> p.workplace.set = false : null, "block_target.position_hint");
            // Takes the player's own block and facing directly, with no picker. button does not
            // move y, so the 32 pixels are added by hand below.
            button("create_job.workplace_here", x, y, width, () -> { Minecraft mc = Minecraft.getInstance();
                BlockPos at = mc.player.blockPosition(); p.workplace.set = true; p.workplace.x = at.getX();
                p.workplace.y = at.getY(); p.workplace.z = at.getZ();
                p.workplace.dimension = mc.level.dimension().identifier().toString();
                p.yaw = mc.player.getYRot(); });
            y += 32;
        } else if (delivery) {
            y = text(t("create_job.routes"), x, y, width); int routeIndex = 0;
            // Loops over a snapshot of the routes. Each route's controls capture that Route
            // object, so later edits and deletion act on it directly.
            for (NpcCreateJobSettings.Route route : List.copyOf(p.routes)) {
                // Field keys carry the loop index. The label is min(110, width/3) wide and the
                // field max(100, width - label - 12); with width 300 that gives 100 and 188.
                field.add("create_job.address." + routeIndex++, x, y, Math.min(110, width / 3),
                        Math.max(100, width - Math.min(110, width / 3) - 12), route.address, 256, v -> route.address = v);
                // The target name is lowercased into the label key, so "CONTAINER" reads
                // create_job.target.container.
                y += 32; y = text(t("create_job.target."
                        + route.target.toLowerCase(Locale.ROOT)), x, y, width);
                if (route.target.equals("CONTAINER")) {
                    y = point("create_job.destination", route.destination, NpcCookingBlockPicker.Kind.INVENTORY,
                            x, y, width);
                    // Switching to an NPC overwrites the recipient, name and dimension and sets
                    // the target to NPC. The old destination point is left as it was.
                    button("create_job.switch_npc", x, y, width, () -> Minecraft.getInstance().gui.setScreen(
                            new NpcCreateRecipientPicker(screen, route.recipient, r -> {
                        route.recipient = r.get("uuid").getAsString(); route.name = r.get("name").getAsString();
                        route.dimension = r.get("dimension").getAsString(); route.target = "NPC";
                    })));
                    y += 32;
                } else {
                // NPC routes show the recipient name, or the raw recipient id when no name is
                // stored.
                y = text(Component.literal(route.name.isBlank() ? route.recipient : route.name),
                        x, y, width); int row = y;
                add.accept(NpcControls.find(x, row, 24, t("create_job.recipient"), b -> { if (capture.getAsBoolean())
                    Minecraft.getInstance().gui.setScreen(new NpcCreateRecipientPicker(screen, route.recipient, r -> {
                        route.recipient = r.get("uuid").getAsString();
                        route.name = r.get("name").getAsString();
                        route.dimension = r.get("dimension").getAsString();
                    }));
                }));
                y += 30;
                // Switching to a container refuses the source inventory, stores the block in the
                // current dimension and sets the target to CONTAINER.
                button("create_job.switch_container", x, y, width, () -> NpcCookingBlockPicker.startCreateJob(
                        screen, NpcCookingBlockPicker.Kind.INVENTORY, at -> {
                    if (sameSource(at)) return;
                    route.destination.set = true; route.destination.x = at.getX();
                    route.destination.y = at.getY(); route.destination.z = at.getZ();
                    route.destination.dimension = Minecraft.getInstance().level.dimension().identifier().toString();
                    route.target = "CONTAINER"; }));
                    y += 32;
                }
                button("create_job.delete_route", x, y, width, () -> p.routes.remove(route));
                y += 36;
            }
            // The add buttons appear only while there are fewer than 32 routes. A new route's
            // default address is numbered size + 1, so with 3 routes it ends in " 4".
            if (p.routes.size() < 32) {
                button("create_job.add_route", x, y, width, () -> Minecraft.getInstance().gui.setScreen(
                        new NpcCreateRecipientPicker(screen, "", r -> {
                    NpcCreateJobSettings.Route route = new NpcCreateJobSettings.Route();
                    route.address = t("create_job.address_default").getString() + " " + (p.routes.size() + 1);
                    route.recipient = r.get("uuid").getAsString();
                    route.name = r.get("name").getAsString();
                    route.dimension = r.get("dimension").getAsString();
                    p.routes.add(route);
                })));
                y += 34;
                button("create_job.add_container_route", x, y, width, () -> NpcCookingBlockPicker.startCreateJob(
                        screen, NpcCookingBlockPicker.Kind.INVENTORY, at -> {
                    if (sameSource(at)) return;
                    NpcCreateJobSettings.Route route = new NpcCreateJobSettings.Route();
                    route.address = t("create_job.address_default").getString() + " " + (p.routes.size() + 1);
                    route.target = "CONTAINER"; route.destination.set = true; route.destination.x = at.getX();
                    route.destination.y = at.getY(); route.destination.z = at.getZ();
                    route.destination.dimension = Minecraft.getInstance().level.dimension().identifier().toString();
                    p.routes.add(route); }));
                y += 34;
            }
            y = number("create_job.recipient_wait", p.recipientWait, x, y, width, v -> p.recipientWait = v);
        } else {
            // Stock keeping only needs a ticker block and a seat block.
            y = point("create_job.ticker", p.ticker, NpcCookingBlockPicker.Kind.TICKER, x, y, width);
            y = point("create_job.seat", p.seat, NpcCookingBlockPicker.Kind.SEAT, x, y, width);
        }
        if (polishing || delivery) {
            // The label shows the current mode; a click flips it, and the form is rebuilt with the
            // other label.
            button(p.repeat ? "create_job.repeat" : "create_job.finite", x, y, width, () -> p.repeat = !p.repeat); y += 32;
            y = number("create_job.batch", p.batch, x, y, width, v -> p.batch = v);
            y = number("create_job.interval", p.interval, x, y, width, v -> p.interval = v);
        }
        // Help text gets an extra 4 pixels of space above it.
        y = text(t(polishing ? "create_job.polish_help" : delivery
                ? "create_job.delivery_help" : "create_job.keeper_help"), x, y + 4, width);
        // The status line comes last, with 8 pixels of padding below it.
        return text(t(status), x, y, width) + 8;
    }
    /**
     * Wraps one block-target row for a stored point. The pick callback leaves the point unchanged
     * when a destination equals the source or a source equals a container destination. Clearing is
     * offered only for set points other than destinations.
     */
    private int point(String key, NpcCreateJobSettings.Point p, NpcCookingBlockPicker.Kind kind, int x, int y, int width) {
        return new NpcBlockTargetForm(font, add, caption, capture, rebuild).build(key,
                NpcBlockTargetForm.value(p.set, p.dimension, p.x, p.y, p.z), x, y, width,
                () -> NpcCookingBlockPicker.startCreateJob(screen, kind, block -> {
                    if ((key.equals("create_job.destination") && sameSource(block))
                            || (key.equals("create_job.source") && destinationConflict(block))) return;
                    p.set = true; p.x = block.getX(); p.y = block.getY(); p.z = block.getZ();
                    p.dimension = Minecraft.getInstance().level.dimension().identifier().toString(); }),
                p.set && !key.equals("create_job.destination") ? () -> p.set = false : null,
                "block_target.assign_hint");
    }
    /**
     * Label width is min(220, width - 90), with a 72-wide field that takes up to 5 characters. The
     * row is max(30, label height + 10) tall, and each edit is parsed as an int into the setter.
     */
    private int number(String key, int value, int x, int y, int width, IntConsumer setter) {
        int lw = Math.min(220, width - 90), height = Math.max(30, NpcLabelUi.height(font, t(key), lw - 6) + 10);
        field.add(key, x, y, lw, 72, "" + value, 5, v -> setter.accept(Integer.parseInt(v))); return y + height;
    }
    /**
     * The button is sized to its label plus 24, capped at width. It does not move y; callers add
     * the spacing themselves.
     */
    private void button(String key, int x, int y, int width, Runnable action) {
        add.accept(NpcControls.button(x, y, Math.min(width, font.width(t(key)) + 24), t(key), b -> {
            if (capture.getAsBoolean()) { action.run(); rebuild.run(); }
        }));
    }
    /**
     * Draws the caption 4 pixels down and takes at least 24 pixels of height, more when the text
     * wraps.
     */
    private int text(Component value, int x, int y, int width) {
        caption.add(value, x, y + 4, width);
        return y + Math.max(24, NpcLabelUi.height(font, value, width) + 10);
    }
    private static Component t(String key) { return NpcEditorScreen.t(key); }
}
