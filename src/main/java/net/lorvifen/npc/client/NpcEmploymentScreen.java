/*
 * Client screen that lists the player's employment contracts from a server snapshot, shows one of
 * them in four sections, lets the player edit work settings and sends apply, order, renew, dismiss
 * and inventory requests. Each request carries query(), and receive() reloads the chosen contract
 * through loadSelected once the snapshot arrives. build() recreates every widget from the fields
 * each time init() runs, so state changes go through the fields and then init(). The saved field
 * holds the JSON that order() produced at the last load, and dirty() compares against it so that
 * refreshes do not overwrite unsaved edits.
 */
package net.lorvifen.npc.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.lorvifen.npc.NpcNetwork;
import net.lorvifen.npc.core.NpcEmploymentData;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.Container;
import net.minecraft.world.phys.BlockHitResult;

public final class NpcEmploymentScreen extends NpcEmploymentView {
    /**
     * Either "mine" or "ended". It goes to the server in every query, and switching it resets the
     * selection, the page and the baseline.
     */
    private String tab = "mine";
    private String section = "summary";
    /**
     * Sub-choice shown in the places section: "work", "home" or "delivery".
     */
    private String location = "work";
    /**
     * Id of the chosen contract. An empty value makes loadSelected fall back to the first row on
     * the page.
     */
    private String selected = "";
    private String search = "";
    /**
     * Baseline string of order() taken at load time. It is empty only between a tab switch and the
     * next load.
     */
    private String saved = "";
    /**
     * Parsed copy of the selected row. Edits write straight into it, so cancel and reload throw
     * edits away by parsing the row again.
     */
    private NpcEmploymentData.Contract contract;
    /**
     * Zero-based page number. Each page covers 20 contracts, going by the page arithmetic in
     * build.
     */
    private int page;
    /**
     * Kept outside the list widget so the list position survives the rebuild on every init().
     */
    private int listScroll;
    private int ticks;

    public NpcEmploymentScreen() {
        super(t("title"));
    }

    /**
     * Prefixes every key, so t("apply") resolves "lorvifen_npc.employment.apply".
     */
    public static Component t(final String key, final Object... args) {
        return Component.translatable("lorvifen_npc.employment." + key, args);
    }

    @Override
    protected boolean editor() {
        return false;
    }

    @Override
    protected JsonObject query() {
        final JsonObject q = new JsonObject();
        q.addProperty("tab", this.tab);
        q.addProperty("page", this.page);
        q.addProperty("id", this.selected);
        return q;
    }

    @Override
    protected void initialRequest() {
        this.send("emp_open", 0, this.query());
    }

    @Override
    protected boolean dirty() {
        // Unsaved edits exist when any field is marked invalid or the current order JSON differs
        // from the baseline taken in loadSelected. The baseline includes the query fields, so the
        // page buttons take it again when they change the page.
        return this.contract != null && (!this.invalid.isEmpty() || !this.saved.equals(this.order().toString()));
    }

    @Override
    protected void receive(final String action, final NpcNetwork.Response response) {
        // While edits are pending, every response is ignored except a successful "emp_apply", so
        // the periodic refresh or a page reply cannot wipe unsaved changes.
        if (this.dirty() && (!action.equals("emp_apply") || !response.info().equals("applied"))) {
            return;
        }
        // A non-blank "selected" id in the snapshot replaces the local choice before the reload.
        if (this.snapshot.has("selected") && !this.snapshot.get("selected").getAsString().isBlank()) {
            this.selected = this.snapshot.get("selected").getAsString();
        }
        this.loadSelected();
    }

    /**
     * Searches the rows for the selected id. If none matches, it takes the first row and adopts
     * that row's id; with no rows it clears the selection. For example, with selected "q" and rows
     * [a, b], the contract becomes a and selected becomes "a". The baseline is taken last, so
     * dirty() is false right after a load.
     */
    private void loadSelected() {
        this.contract = null;
        for (final JsonElement row : this.rows("contracts")) {
            final NpcEmploymentData.Contract c = NpcEmploymentData.JSON.fromJson(row, NpcEmploymentData.Contract.class);
            if (c.id.equals(this.selected)) {
                this.contract = c;
                break;
            }
        }
        if (this.contract == null && this.rows("contracts").size() > 0) {
            this.contract = NpcEmploymentData.JSON.fromJson(
                    this.rows("contracts").get(0), NpcEmploymentData.Contract.class
            );
            this.selected = this.contract.id;
        }
        if (this.contract == null) {
            this.selected = "";
        }
        this.invalid.clear();
        this.saved = this.order().toString();
    }

    private void choose(final String id) {
        // Like the tab and page buttons, a change of selection goes through guard. Body scroll is
        // reset because the new contract's body can be shorter.
        this.guard(() -> {
            this.selected = id;
            this.invalid.clear();
            this.contract = null;
            this.loadSelected();
            this.scroll = 0;
            this.init();
        });
    }

    /**
     * Runs on each init(). The lambdas here read fields when they fire, not when they are built.
     */
    @Override
    protected void build() {
        this.caption(this.panelX + 14, this.panelY + 12, this.panelW - 60, this.title, 0xffe5eaf1);
        this.control(this.panelX + this.panelW - 34, this.panelY + 8, 20, Component.literal("×"),
                NpcEmploymentControls.Role.ICON, () -> false, b -> this.onClose()
        ).setMessage(t("close"));
        // Count of active contracts shown in the "mine" tab label. It is 0 when the snapshot lacks
        // the field.
        final int active = this.snapshot.has("active") ? this.snapshot.get("active").getAsInt() : 0;
        int x = this.panelX + 14;
        for (final String id : List.of("mine", "ended")) {
            final Component label = id.equals("mine") ? t("active_tab", active) : t("tab.ended");
            final Button b = this.control(x, this.panelY + 36, NpcEmploymentControls.width(label), label,
                    NpcEmploymentControls.Role.PAGE, () -> this.tab.equals(id), v -> this.guard(() -> {
                        // Clears the selection and the baseline, because the next response brings
                        // another list, and asks for page 0 of the new tab.
                        this.tab = id;
                        this.selected = "";
                        this.contract = null;
                        this.saved = "";
                        this.invalid.clear();
                        this.scroll = 0;
                        this.listScroll = 0;
                        this.page = 0;
                        this.send("emp_open", 0, this.query());
                    })
            );
            x += b.getWidth() + 6;
        }
        final NpcTextField find = new NpcTextField(this.font, this.panelX + 14, this.panelY + 70, 184, 18, t("search"));
        find.setValue(this.search);
        find.setHint(t("search"));
        find.setMaxLength(80);
        // Filters on every keystroke, and only over rows already on the current page. The list
        // scroll goes back to 0 so the filtered rows start at the top.
        find.setResponder(v -> {
            this.search = v;
            this.listScroll = 0;
            this.init();
        });
        this.addRenderableWidget(find);
        final ArrayList<NpcEmploymentRows.Row> data = new ArrayList<>();
        for (final JsonElement row : this.rows("contracts")) {
            final NpcEmploymentData.Contract c = NpcEmploymentData.JSON.fromJson(row, NpcEmploymentData.Contract.class);
            // Matches the display name, the raw task id and the translated role, all lowercased
            // with ROOT. "farm" therefore finds a FARM contract even when the translated role
            // reads differently.
            final String hay = (c.displayName() + " " + c.task + " " + t("role." + c.task).getString()).toLowerCase(Locale.ROOT);
            if (hay.contains(this.search.toLowerCase(Locale.ROOT))) {
                // Two-line row label: the name, then the translated status.
                data.add(new NpcEmploymentRows.Row(c.id,
                        Component.literal(c.displayName()).append("\n").append(t("status." + c.status))
                ));
            }
        }
        this.list = new NpcEmploymentRows(this.font, this.panelX + 14, this.panelY + 96, 184, this.panelH - 150,
                this.listScroll, data, this.selected, null, this::choose, null,
                w -> this.addRenderableWidget(w),
                v -> {
                    this.listScroll = v;
                    this.init();
                });
        // Paging controls appear only above 20 contracts. The page count is the rounded-up
        // total/20: a total of 45 gives (45+19)/20 = 3.
        if (this.snapshot.has("total") && this.snapshot.get("total").getAsInt() > 20) {
            this.control(this.panelX + 14, this.panelY + this.panelH - 48, 24, Component.literal("←"),
                    NpcEmploymentControls.Role.PAGE, () -> false, b -> this.guard(() -> {
                        this.page = Math.max(0, this.page - 1);
                        this.saved = this.order().toString();
                        this.send("emp_open", 0, this.query());
                    })
            ).active = this.page > 0;
            this.caption(this.panelX + 44, this.panelY + this.panelH - 42, 92,
                    Component.literal(this.page + 1 + " / " + ((this.snapshot.get("total").getAsInt() + 19) / 20)), 0xffbbc9d4);
            this.control(this.panelX + 140, this.panelY + this.panelH - 48, 24, Component.literal("→"),
                    NpcEmploymentControls.Role.PAGE, () -> false, b -> this.guard(() -> {
                        this.page++;
                        this.saved = this.order().toString();
                        this.send("emp_open", 0, this.query());
                    })
            ).active = (this.page + 1) * 20 < this.snapshot.get("total").getAsInt();
        }
        // Returns the y just below the section tabs, where the body starts.
        final int formY = this.tabs(this.panelX + 216, this.panelY + 70, this.panelW - 244,
                List.of("summary", "work", "places", "contract"), this.section, s -> {
                    this.section = s;
                    this.scroll = 0;
                    this.init();
                }
        );
        // The apply/cancel footer appears in work and places, or in any section while edits are
        // pending. The order buttons appear only for an active contract on summary with no pending
        // edits. Either footer shrinks the body by 58 instead of 38.
        final boolean edits = this.contract != null && (this.section.equals("work") || this.section.equals("places") || this.dirty());
        final boolean commands = this.contract != null && this.contract.active() && this.section.equals("summary") && !edits;
        this.body(this.panelX + 216, formY, this.panelW - 244, this.panelY + this.panelH - (edits || commands ? 58 : 38) - formY);
        if (this.contract == null) {
            this.heading(t("no_employees"));
            this.note(t("owner_empty_help"));
            // Shown only after a load has finished, so the screen does not report unavailability
            // while still waiting.
            if (!this.available && this.loaded) {
                this.note(t("unavailable"));
            }
            return;
        }
        if (this.section.equals("work")) {
            this.work();
        } else if (this.section.equals("places")) {
            this.places();
        } else if (this.section.equals("contract")) {
            this.terms();
        } else {
            this.summary();
        }
        final int footerY = this.panelY + this.panelH - 50;
        if (edits) {
            // Sends the edited order with the contract's revision. While any field is flagged
            // invalid, it only shows a status message.
            final Button apply = this.actionAt(0, footerY, t("apply"), b -> {
                if (this.invalid.isEmpty()) {
                    this.send("emp_apply", this.contract.revision, this.order());
                } else {
                    this.status = t("invalid").getString();
                }
            });
            apply.active = this.contract.active() && this.available;
            // Discards edits by clearing the invalid flags and parsing the row again from the
            // snapshot.
            final Button cancel = this.actionAt(0, footerY, t("cancel"), b -> {
                this.invalid.clear();
                this.contract = null;
                this.loadSelected();
                this.init();
            });
            // Both buttons are created at x 0 and then laid out in a row ending 14 pixels from the
            // panel's right edge.
            NpcControls.rightRow(this.panelX + this.panelW - 14, apply, cancel);
        } else if (commands) {
            int bx = this.bodyX;
            // Three order buttons, laid out left to right from the body's left edge with
            // ACTION_GAP between them.
            for (final String mode : List.of("WORK", "PAUSED", "RETURN")) {
                final Button b = this.actionAt(bx, footerY, t("order." + mode), v -> this.command(mode));
                b.active = this.available;
                bx += b.getWidth() + NpcControls.ACTION_GAP;
            }
        }
    }

    private void summary() {
        this.heading(Component.literal(this.contract.displayName()));
        this.note(t("role." + this.contract.task));
        this.note(t("state." + this.contract.state));
        this.note(t("status." + this.contract.status));
        // Clamped at zero: a deadline of 1000 with lastClock 1200 shows 0 rather than -200.
        this.note(t("remaining", Math.max(0, this.contract.deadline - this.contract.lastClock)));
        this.note(t("clock." + this.contract.offer.clock));
        this.note(t("health", Math.round(this.contract.health), Math.round(this.contract.maxHealth)));
        this.note(t("last_position_coordinates", this.contract.observed.x, this.contract.observed.y,
                this.contract.observed.z, this.contract.observedAt));
        if (!this.contract.reason.isBlank()) {
            // Three known reason strings map to their own translation suffix. Any other reason
            // shows the "review" text.
            this.note(t("blocked", t("reason." + switch (this.contract.reason) {
                case "mobGriefing=false" -> "griefing";
                case "required tool missing" -> "tool";
                case "work origin unavailable" -> "origin";
                default -> "review";
            }).getString()));
        }
        // The inventory button is hidden once the contract is marked returned.
        if (!this.contract.returned) {
            this.action(t("inventory"), b -> this.send("emp_inventory", this.contract.revision, this.query()));
        }
    }

    private void work() {
        // An inactive contract shows "expired". An active one on an unavailable server shows
        // "unavailable", and no editors are built.
        if (!this.contract.active() || !this.available) {
            this.note(t(this.contract.active() ? "unavailable" : "expired"));
            return;
        }
        this.choice("task", this.contract.task, this.contract.offer.roles, v -> t("role." + v), this::selectTask).active = this.contract.offer.editTask;
        // The field still takes input when alias editing is off, but the value is dropped here and
        // lockField disables the widget.
        this.field("alias", t("alias"), this.contract.alias, 180, 64, v -> {
            if (this.contract.offer.editAlias) {
                this.contract.alias = v;
            }
        });
        if (!this.contract.offer.editAlias) {
            this.lockField();
        }
        // The parser throws when area edits are not allowed or the text is not an integer, so no
        // such value reaches contract.radius.
        this.field("radius", t("radius"), "" + this.contract.radius, 70, 2, v -> {
            if (!this.contract.offer.editArea) {
                throw new IllegalArgumentException();
            }
            this.contract.radius = Integer.parseInt(v);
        });
        if (!this.contract.offer.editArea) {
            this.lockField();
        }
        if (this.contract.task.equals("FARM")) {
            // Four fixed crops, with labels from block keys: "minecraft:wheat" becomes
            // "block.minecraft.wheat".
            this.choice("crop", this.contract.crop,
                    List.of("minecraft:wheat", "minecraft:carrots", "minecraft:potatoes", "minecraft:beetroots"),
                    v -> Component.translatable("block." + v.replace(':', '.')), v -> this.contract.crop = v
            ).active = this.contract.offer.editFilter;
        }
        if (this.contract.task.equals("HUNT")) {
            this.note(t("hunt_subset"));
            // Target choices come from the task defaults for this contract. Ids that do not parse
            // are shown as raw text.
            for (final String target : this.allowedTargets()) {
                final Identifier key = Identifier.tryParse(target);
                final Component label = key == null ? Component.literal(target) : BuiltInRegistries.ENTITY_TYPE.getValue(key).getDescription();
                this.toggle(label,
                        () -> this.contract.targets.contains(target),
                        () -> {
                            // Flips membership: a target that is present is removed, otherwise it
                            // is added.
                            if (!this.contract.targets.remove(target)) {
                                this.contract.targets.add(target);
                            }
                        }
                ).active = this.contract.offer.editFilter;
            }
        }
    }

    /**
     * Disables the most recently added child. It relies on field() having just added its box as
     * the last child.
     */
    private void lockField() {
        final List<? extends GuiEventListener> controls = this.children();
        if (!controls.isEmpty() && controls.get(controls.size() - 1) instanceof final AbstractWidget widget) {
            widget.active = false;
        }
    }

    private void places() {
        this.choice("location_kind", this.location, List.of("work", "home", "delivery"),
                v -> t("point." + v), v -> {
                    // The new kind takes effect on the next rebuild, and scroll returns to the top
                    // for the new view.
                    this.location = v;
                    this.scroll = 0;
                }
        );
        if (this.location.equals("delivery")) {
            this.toggle(t("delivery_enabled"),
                    () -> this.contract.delivery.set,
                    () -> this.contract.delivery.set = !this.contract.delivery.set
            ).active = this.contract.active() && this.available && this.contract.offer.editDelivery;
            if (this.contract.delivery.set) {
                this.note(Component.literal(this.contract.delivery.x + ", " + this.contract.delivery.y
                        + ", " + this.contract.delivery.z));
                this.action(t("target_container"), b -> {
                    // Uses the block under the crosshair and accepts it only when its block entity
                    // is a Container. The Point comes from here() with its coordinates replaced by
                    // the hit position.
                    if (this.minecraft.hitResult instanceof final BlockHitResult hit
                            && this.minecraft.level.getBlockEntity(hit.getBlockPos()) instanceof Container) {
                        final NpcEmploymentData.Point p = this.here();
                        p.x = hit.getBlockPos().getX();
                        p.y = hit.getBlockPos().getY();
                        p.z = hit.getBlockPos().getZ();
                        this.contract.delivery = p;
                        this.init();
                    } else {
                        this.status = t("look_container").getString();
                    }
                }).active = this.contract.active() && this.available && this.contract.offer.editDelivery;
            }
        } else {
            // Work and home share one point editor. Work is editable under editArea and home under
            // editReturn, and both require an active contract with the server available.
            this.point(this.location.equals("work") ? "work_location" : "return_location",
                    this.location.equals("work") ? this.contract.work : this.contract.home,
                    this.contract.active() && this.available
                            && (this.location.equals("work") ? this.contract.offer.editArea : this.contract.offer.editReturn));
        }
    }

    private void terms() {
        this.heading(t("section.contract"));
        this.note(t("cost", this.contract.offer.price, this.paymentName()));
        this.note(t("term", this.contract.offer.durationTicks, t("clock." + this.contract.offer.clock).getString()));
        this.note(t("refund_none"));
        if (this.contract.active() && this.available && this.contract.offer.renew) {
            this.action(t("renew"), b -> {
                // Renew and dismiss refuse while edits are pending. Otherwise they show a
                // confirmation before sending with the current revision.
                if (this.dirty()) {
                    this.status = t("unsaved").getString();
                    return;
                }
                this.confirm(t("confirm.renew"),
                        List.of(
                                t("cost", this.contract.offer.price, this.paymentName()),
                                t("term", this.contract.offer.durationTicks,
                                        t("clock." + this.contract.offer.clock).getString())
                        ),
                        t("confirm_action"), () -> this.send("emp_renew", this.contract.revision, this.query()));
            });
        }
        if (this.contract.active()) {
            this.action(t("dismiss"), b -> {
                if (this.dirty()) {
                    this.status = t("unsaved").getString();
                    return;
                }
                this.confirm(t("confirm.dismiss"), List.of(t("refund_none"), t("dismiss_help")),
                        t("dismiss"), () -> this.send("emp_end", this.contract.revision, this.query()));
            });
        }
        // Each history entry is shown as the translation under "event." plus its name.
        for (final String event : this.contract.history) {
            this.note(t("event." + event));
        }
    }

    /**
     * Prefers a server-sent "paymentName" on the matching row, then the offer's currencyItem id,
     * then generic currency text.
     */
    private String paymentName() {
        for (final JsonElement row : this.rows("contracts")) {
            if (row.getAsJsonObject().get("id").getAsString().equals(this.contract.id)
                    && row.getAsJsonObject().has("paymentName")) {
                return row.getAsJsonObject().get("paymentName").getAsString();
            }
        }
        return this.contract.offer.payment.has("currencyItem")
                ? this.contract.offer.payment.get("currencyItem").getAsString()
                : t("payment.currency").getString();
    }

    private void command(final String mode) {
        // Orders are blocked while edits are pending, so that an order cannot go out alongside
        // unapplied changes.
        if (this.dirty()) {
            this.status = t("unsaved").getString();
            return;
        }
        final JsonObject q = this.query();
        q.addProperty("order", mode);
        this.send("emp_order", this.contract.revision, q);
    }

    /**
     * This object is both the apply payload and the dirty() baseline, so a field added here is
     * sent to the server and also tracked for changes. Without a contract, it is just the query.
     */
    private JsonObject order() {
        final JsonObject q = this.query();
        if (this.contract == null) {
            return q;
        }
        q.addProperty("task", this.contract.task);
        q.addProperty("alias", this.contract.alias);
        q.addProperty("radius", this.contract.radius);
        q.add("work", NpcEmploymentData.JSON.toJsonTree(this.contract.work));
        q.add("home", NpcEmploymentData.JSON.toJsonTree(this.contract.home));
        q.add("delivery", NpcEmploymentData.JSON.toJsonTree(this.contract.delivery));
        q.addProperty("crop", this.contract.crop);
        q.add("targets", NpcEmploymentData.JSON.toJsonTree(this.contract.targets));
        q.add("items", NpcEmploymentData.JSON.toJsonTree(this.contract.items));
        return q;
    }

    /**
     * Looks up the selected row's taskDefaults entry for the given task. Returns an empty object
     * when the row, the map or the task is missing.
     */
    private JsonObject defaults(final String task) {
        for (final JsonElement row : this.rows("contracts")) {
            final JsonObject value = row.getAsJsonObject();
            if (value.get("id").getAsString().equals(this.selected)
                    && value.has("taskDefaults")
                    && value.getAsJsonObject("taskDefaults").has(task)) {
                return value.getAsJsonObject("taskDefaults").getAsJsonObject(task);
            }
        }
        return new JsonObject();
    }

    private List<String> allowedTargets() {
        final ArrayList<String> result = new ArrayList<>();
        final JsonObject d = this.defaults(this.contract.task);
        if (d.has("targets")) {
            for (final JsonElement value : d.getAsJsonArray("targets")) {
                result.add(value.getAsString());
            }
        }
        return result;
    }

    /**
     * Switching task replaces the targets with the task defaults and takes the default crop when
     * one is given. Items are always cleared, and the previous crop is kept when no default crop
     * exists.
     */
    private void selectTask(final String task) {
        this.contract.task = task;
        final JsonObject d = this.defaults(task);
        this.contract.targets.clear();
        if (d.has("targets")) {
            for (final JsonElement value : d.getAsJsonArray("targets")) {
                this.contract.targets.add(value.getAsString());
            }
        }
        if (d.has("crop")) {
            this.contract.crop = d.get("crop").getAsString();
        }
        this.contract.items.clear();
    }

    @Override
    protected boolean scrollOther(final double x, final double y, final double delta) {
        // The mouse wheel over the contract list scrolls only the list and consumes the event.
        if (this.list != null && this.list.contains(x, y)) {
            this.list.wheel(delta);
            return true;
        }
        return false;
    }

    @Override
    protected void drawExtra(final GuiGraphicsExtractor g, final int x, final int y) {
        // Vertical divider at panelX+206, between the list column (14 to 198) and the body that
        // starts at 216.
        DrmClientBridge.divide(g, this.panelX + 206, this.panelY + 68, this.panelH - 100, true);
    }

    @Override
    public void tick() {
        super.tick();
        // Refresh every 20 ticks while nothing is being edited or awaited.
        if (++this.ticks % 20 == 0 && this.loaded && !this.pending && !this.dirty() && !this.modal()
                && this.children().stream().noneMatch(c -> c instanceof final EditBox box && box.isFocused())) {
            this.send("emp_open", 0, this.query());
        }
    }
}
