package net.lorvifen.npc.client;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import net.lorvifen.npc.NpcDayCycle;
import net.lorvifen.npc.NpcMotion;
import net.lorvifen.npc.NpcSettings;
import net.lorvifen.npc.core.NpcKineticWorkSettings;
import net.lorvifen.npc.core.NpcRideSettings;
import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

public final class NpcEditorScreen extends Screen {
    private final int entityId;
    private final UUID uuid;
    private long revision;
    private NpcSettings draft;
    private NpcDayCycle.Entry rideTarget;
    private boolean workPage;
    private Category category = Category.IDENTITY;
    private String workCatalog = "blocks";
    private final Map<String, EditBox> fields = new LinkedHashMap<>();
    private final List<Label> labels = new ArrayList<>();
    private final List<Integer> sectionDividers = new ArrayList<>();
    private int logicalW = 960;
    private String kineticStatus = "kinetic.status.idle";
    private NpcChoiceFlyout choice;
    private int coordinateEnd;

    private enum Category {
        ADDONS, IDENTITY, APPEARANCE, PART_SCALES, HITBOX, ANIMATION, INVENTORY, DROPS, MOVEMENT, COMBAT, STATS, RESIDENCE, DAY_CYCLE, DRM, RELATIONS, TACTICS, RESPAWN
    }

    private record Label(int x, int y, String key, int maxWidth) {
        Label(int x, int y, String key) {
            this(x, y, key, 0);
        }
    }

    private record ToggleSpec(String key, BooleanSupplier value, Runnable action) {
    }

    private void buildDormantMusic(int x, int y, NpcDayCycle.Entry e) {
        // The text column is the space left of a 40-unit right margin, never below 120. For
        // example, logicalW 960 and x 200 give 720.
        int available = Math.max(120, logicalW - x - 40);
        int row = cookingText(x, y, available, t("music.dormant"));
        row = cookingText(x, row, available, Component.translatable("lorvifen_npc.music.saved_melody", e.music.melody));
        row = cookingText(x, row, available, Component.translatable("lorvifen_npc.music.saved_instrument", e.music.instrument));
        row = cookingText(x, row, available, Component.translatable("lorvifen_npc.music.saved_hand", t("music.hand." + key(e.music.hand))));
        row = cookingText(x, row, available, Component.translatable("lorvifen_npc.music.saved_resume", t("music.resume." + key(e.music.resume))));
        cookingText(x, row, available, t(e.music.loop ? "music.saved_loop" : "music.saved_once"));
    }

    private void buildAction(int x, int y, NpcDayCycle.Entry e) {
        // Work entries are laid out by buildWorkAction alone. Nothing below is added for them from
        // this call.
        if (e.activity == NpcDayCycle.Activity.WORK) {
            buildWorkAction(x, e);
            return;
        }
        inlineField("cycle.action.name", x, y + 44, 110, 152, e.name, 40, v -> cycleAction().name = v);
        // A null chance is shown as 100.0. Once this box is saved, the entry holds an explicit
        // value.
        field("greetings.chance", x + 282, y + 44, 92, "" + (e.chance == null ? 100.0 : e.chance), 7, v -> cycleAction().chance = Double.parseDouble(v));
        labels.add(new Label(x, y + 78, "activity"));
        scheduleActionControl(x + 110, y + 72, 264, e);
        sectionDividers.add(y + 102);
        // Default position of the closing divider. The REST/SLEEP branch moves it to y + 216 and
        // the MINE branch to y + 280, so the pause toggle and pose selector sit below whatever was
        // laid out.
        int bottom = y + 182;
        // These activities return early, so they get no closing divider, pause toggle or pose
        // selector from this method.
        if (e.activity == NpcDayCycle.Activity.PLAY_MUSIC) {
            buildDormantMusic(x, y + 116, e);
            return;
        } else if (e.activity == NpcDayCycle.Activity.RIDE) {
            buildRide(x, y + 116, e);
            return;
        } else if (e.activity == NpcDayCycle.Activity.TAKE_ITEMS || e.activity == NpcDayCycle.Activity.MOVE_BLOCK) {
            buildTransfer(x, y, e);
            return;
        } else if (e.activity == NpcDayCycle.Activity.DRM) {
            buildDrmAction(x, y + 116, e);
            return;
        } else if (e.activity == NpcDayCycle.Activity.REST || e.activity == NpcDayCycle.Activity.SLEEP) {
            labels.add(new Label(x, y + 122, "rest.mode"));
            select(t(e.activity == NpcDayCycle.Activity.SLEEP ? "rest.bed" : "rest.location"), b -> {
                // Every action that mutates and rebuilds first calls capture(). When it returns
                // false, the action stops before anything is changed or rebuilt.
                if (!capture()) {
                    return;
                }
                choice = new NpcChoiceFlyout(t("rest.mode"), List.of(
                    new NpcChoiceFlyout.Choice("REST", t("rest.location")),
                    new NpcChoiceFlyout.Choice("SLEEP", t("rest.bed"))), id -> {
                    // The choice ids must match the Activity constant names exactly, or valueOf
                    // throws.
                    e.activity = NpcDayCycle.Activity.valueOf(id);
                    rebuild();
                }, () -> choice = null);
            }, x + 110, y + 116, 264);
            if (e.activity == NpcDayCycle.Activity.SLEEP) {
                add(t("houses.title"), b -> {
                    if (capture()) {
                        category = Category.RESIDENCE;
                        rebuild();
                    }
                }, x, y + 150, 180);
                toggleGrid(x, y + 182, new ToggleSpec("sleepOpenDoors", () -> draft.sleepOpenDoors, () -> draft.sleepOpenDoors = !draft.sleepOpenDoors),
                    new ToggleSpec("sleepEmptyHands", () -> draft.sleepEmptyHands, () -> draft.sleepEmptyHands = !draft.sleepEmptyHands));
            } else {
                if (!e.relativeToNpc) {
                    coordinates("cycle", x, y + 150, e.x, e.y, e.z, (axis, v) -> {
                        if (axis == 0) {
                            e.x = v;
                        } else if (axis == 1) {
                            e.y = v;
                        } else {
                            e.z = v;
                        }
                    });
                    add(t("cycle.here"), b -> {
                        if (capture()) {
                            locate(e);
                            rebuild();
                        }
                    }, coordinateEnd, y + 150, logicalW - 28 - coordinateEnd);
                } else {
                    labels.add(new Label(x, y + 156, "cycle.npc_center"));
                }
                centerChoice(x + 184, y + 182, e);
            }
            bottom = y + 216;
        } else if (e.activity == NpcDayCycle.Activity.FOLLOW) {
            // Until an entry owns its follow distances it shows the global values from draft. On
            // the first edit of either box, both global values are copied into the entry before
            // the flag is set, so the box the player did not touch keeps the value it showed
            // instead of an unset one.
            inlineField("followStart", x, y + 116, 190, 70, "" + (e.followDistances ? e.followStart : draft.followStart), 8, v -> {
                NpcDayCycle.Entry a = cycleAction();
                if (!a.followDistances) {
                    a.followStart = draft.followStart;
                    a.followStop = draft.followStop;
                }
                a.followDistances = true;
                a.followStart = Double.parseDouble(v);
            });
            // Same copy-on-first-edit rule as followStart, so either box can be edited first.
            inlineField("followStop", x, y + 144, 190, 70, "" + (e.followDistances ? e.followStop : draft.followStop), 8, v -> {
                NpcDayCycle.Entry a = cycleAction();
                if (!a.followDistances) {
                    a.followStart = draft.followStart;
                    a.followStop = draft.followStop;
                }
                a.followDistances = true;
                a.followStop = Double.parseDouble(v);
            });
        } else {
            if (!e.relativeToNpc) {
                coordinates("cycle", x, y + 116, e.x, e.y, e.z, (axis, v) -> {
                    NpcDayCycle.Entry a = cycleAction();
                    if (axis == 0) {
                        a.x = v;
                    } else if (axis == 1) {
                        a.y = v;
                    } else {
                        a.z = v;
                    }
                });
                add(t("cycle.here"), b -> {
                    if (capture()) {
                        locate(cycleAction());
                        rebuild();
                    }
                }, coordinateEnd, y + 116, logicalW - 28 - coordinateEnd);
            } else {
                labels.add(new Label(x, y + 122, "cycle.npc_center"));
            }
            if (e.activity == NpcDayCycle.Activity.WANDER || e.activity == NpcDayCycle.Activity.WORK) {
                inlineField("cycle.radius", x, y + 148, 110, 48, "" + e.radius, 2, v -> cycleAction().radius = Integer.parseInt(v));
            }
            centerChoice(x + 184, y + 148, e);
            if (e.activity == NpcDayCycle.Activity.WORK) {
                labels.add(new Label(x, y + 186, "activity"));
                scheduleActionControl(x + 110, y + 180, 264, e);
                bottom = y + 210;
                if (e.work == NpcDayCycle.Work.MINE) {
                    select(t("blockFilter." + key(e.blockFilter)), b -> enumPicker("blockFilter", NpcDayCycle.Filter.values(), v -> cycleAction().blockFilter = v), x, y + 208, 190);
                    Button blocksButton = add(t("work.choose_blocks").copy().append(" (" + e.blocks.size() + ")"), b -> {
                        if (capture()) {
                            workPage = true;
                            workCatalog = "blocks";
                            rebuild();
                        }
                    }, x + 200, y + 208, 100);
                    add(t("work.choose_tool"), b -> {
                        if (capture()) {
                            workPage = true;
                            workCatalog = "tool";
                            rebuild();
                        }
                    }, NpcControls.after(blocksButton), y + 208, 66);
                    toggleGrid(x, y + 244, new ToggleSpec("work.respectMobGriefing", () -> e.respectMobGriefing,
                        () -> { e.respectMobGriefing = !e.respectMobGriefing; rebuild(); }));
                    bottom = y + 280;
                }
            }
        }
        sectionDividers.add(bottom);
        toggleGrid(x, bottom + 14, new ToggleSpec("cycle.pause", () -> cycleAction().pauseForInteraction, () -> cycleAction().pauseForInteraction = !cycleAction().pauseForInteraction));
        labels.add(new Label(x, bottom + 54, "cycle.pose"));
        NpcMotion pose = NpcGlobalClient.settings.motions.get(e.pose);
        // An empty pose means the global pose is inherited. A key with no matching motion is shown
        // as the raw key, and a known motion gets its display name.
        select(e.pose.isEmpty() ? t("global.inherit") : pose == null ? Component.literal(e.pose) : NpcPoseName.label(pose),
            this::cyclePosePicker, x + 110, bottom + 48, 264);
    }

    private void createJobField(String id, int x, int y, int labelWidth, int width, String value, int max, Consumer<String> setter) {
        inlineField(id, x, y, labelWidth, width, value, max, setter);
        // Indexed ids fall back to a shared key. For example, "create_job.address.2" becomes
        // "create_job.address" and "factory.material.count.0" becomes "factory.material.count".
        // Any other id keeps its own label.
        String label = id.startsWith("create_job.address.") ? "create_job.address"
            : id.startsWith("factory.material.count.") ? "factory.material.count" : id;
        if (!label.equals(id)) {
            // Indexed fields share one label: replace the label inlineField just added.
            labels.remove(labels.size() - 1);
            labels.add(new Label(x, y + 5, label, labelWidth - 6));
            // The box's message uses the shared key too, so it matches the label drawn beside it.
            fields.get(id).setMessage(t(label));
        }
    }

    private int buildKinetics(int x, int y, NpcDayCycle.Entry e) {
        return new NpcKineticWorkForm(font, b -> addRenderableWidget(b), this::inlineField,
            (text, xx, yy, width) -> cookingText(xx, yy, width, text), this::capture, this::rebuild)
            .build(this, x, y, Math.max(180, logicalW - x - 40), e, kineticStatus, () -> {
                if (!capture()) {
                    return;
                }
                // Valve work passes 2 to the picker and every other kinetic work passes 1.
                NpcCookingBlockPicker.startKinetic(this, e.work == NpcDayCycle.Work.CREATE_VALVE ? 2 : 1, pos -> {
                    NpcKineticWorkSettings p = e.kinetics;
                    String dimension = minecraft.level.dimension().identifier().toString();
                    // A saved position only makes sense in the dimension it was recorded in.
                    // Picking a target in another dimension clears positionSet, so the old
                    // coordinates are not paired with the new dimension.
                    if (!p.dimension.equals(dimension)) {
                        p.positionSet = false;
                    }
                    p.targetSet = true;
                    p.dimension = dimension;
                    p.x = pos.getX();
                    p.y = pos.getY();
                    p.z = pos.getZ();
                    // Picking a block switches the entry to NPC-centred.
                    e.relativeToNpc = true;
                });
            }, () -> {
                BlockPos pos = minecraft.player.blockPosition();
                NpcKineticWorkSettings p = e.kinetics;
                // The position and its dimension are written only when the form allows a position.
                // Otherwise nothing changes, including the dimension.
                if (!NpcKineticWorkForm.canPosition(p)) {
                    return;
                }
                p.dimension = minecraft.level.dimension().identifier().toString();
                p.positionSet = true;
                p.positionX = pos.getX();
                p.positionY = pos.getY();
                p.positionZ = pos.getZ();
            });
    }

    private void pickCreateSeat(NpcDayCycle.Entry e) {
        if (!capture()) {
            return;
        }
        NpcCookingBlockPicker.startSeat(this, pos -> {
            NpcRideSettings policy = e.ride;
            policy.seatDimension = minecraft.level.dimension().identifier().toString();
            policy.seatX = pos.getX();
            policy.seatY = pos.getY();
            policy.seatZ = pos.getZ();
            // Picking a seat stores its dimension and block position and switches the entry to
            // NPC-centred.
            e.relativeToNpc = true;
        });
    }

    private void editTrainRide(NpcDayCycle.Entry entry) {
        if (!capture()) {
            return;
        }
        // The binding screen receives this entity's id, uuid and revision along with the entry's
        // work site. The callback stores the result on the entry and rebuilds.
        minecraft.gui.setScreen(new NpcTrainBindingScreen(this, entityId, uuid, revision, entry.workSite.id,
            entry.ride.train, binding -> {
                entry.ride.train = binding;
                rebuild();
            }));
    }

    private void chooseTrainRide(NpcDayCycle.Entry entry) {
        if (!capture()) {
            return;
        }
        choice = new NpcChoiceFlyout(t("ride.target_kind"), List.of(
            new NpcChoiceFlyout.Choice("vehicle", t("ride.vehicle")),
            new NpcChoiceFlyout.Choice("seat", t("ride.create_seat")),
            new NpcChoiceFlyout.Choice("train", t("train.mode").copy().append(" ")
                .append(t("train.experimental.short").copy().withStyle(ChatFormatting.RED)), true,
                t("train.experimental"))), id -> {
            // The flyout is closed before the train screen opens, so it is not left set when this
            // screen is shown again.
            choice = null;
            if (id.equals("train")) {
                editTrainRide(entry);
                return;
            }
            // Choosing vehicle or seat keeps the train binding and only deselects it, so switching
            // back to train reopens the same binding.
            if (entry.ride.train != null) {
                entry.ride.train.selected = false;
            }
            entry.ride.createSeat = id.equals("seat");
            rebuild();
        }, () -> choice = null);
    }

    private void buildRide(int x, int y, NpcDayCycle.Entry e) {
        NpcRideSettings policy = e.ride;
        int row = y;
        // Train mode needs both a binding and its selected flag. A binding left with selected ==
        // false keeps its settings but shows vehicle or seat mode.
        boolean train = policy.train != null && policy.train.selected;
        if (train) {
            int trainWarningWidth = Math.max(120, logicalW - x - 40);
            labels.add(new Label(x, row, "train.experimental", trainWarningWidth));
            // The warning may wrap, so the next row starts below its measured height plus a
            // 10-unit gap.
            row += NpcLabelUi.height(font, t("train.experimental"), trainWarningWidth) + 10;
        }
        select(t(train ? "train.mode" : policy.createSeat ? "ride.create_seat" : "ride.vehicle"),
            b -> chooseTrainRide(e), x, row, 240);
        row += 34;
        if (train) {
            Button configured = select(t("train.configure"), b -> editTrainRide(e), x, row,
                Math.max(180, logicalW - x - 72));
            addFind(t("train.configure"), b -> editTrainRide(e), NpcControls.after(configured), row, 24);
            row += 34;
            row = toggleGrid(x, row, new ToggleSpec("train.enabled", () -> policy.train.enabled,
                () -> policy.train.enabled = !policy.train.enabled));
            // Train mode shows only the enable toggle, timeout and pause, then returns before the
            // radius and seat fields.
            inlineField("ride.timeout", x, row, 190, 64, "" + policy.timeout, 4, v -> policy.timeout = Integer.parseInt(v));
            row += 34;
            row = toggleGrid(x, row, new ToggleSpec("cycle.pause", () -> e.pauseForInteraction,
                () -> e.pauseForInteraction = !e.pauseForInteraction));
            labels.add(new Label(x, row + 6, "train.binding_help", Math.max(120, logicalW - x - 40)));
            return;
        }
        if (policy.createSeat) {
            int width = Math.max(120, logicalW - x - 72);
            // An empty seat dimension means no Create seat has been picked yet.
            Component point = policy.seatDimension.isEmpty() ? t("ride.create_unselected")
                : Component.translatable("lorvifen_npc.ride.create_selected", policy.seatDimension,
                    policy.seatX, policy.seatY, policy.seatZ);
            Button seatControl = select(point, b -> pickCreateSeat(e), x, row, width);
            addFind(t("ride.create_pick"), b -> pickCreateSeat(e), NpcControls.after(seatControl), row, 24);
            row += 34;
        } else {
            labels.add(new Label(x, row + 6, "ride.target"));
            row += 24;
            // An empty target means the nearest vehicle is used. Otherwise the stored name is
            // shown, or the raw target when no name was saved.
            Button target = select(policy.target.isEmpty() ? t("ride.nearest") : Component.literal(policy.name.isEmpty() ? policy.target : policy.name), b -> {
                if (capture()) {
                    // rideTarget marks this entry as the one the ride_targets request was made
                    // for.
                    rideTarget = e;
                    send("ride_targets", "");
                }
            }, x, row, Math.max(120, Math.min(280, logicalW - x - 92)));
            addFind(t("ride.catalog"), b -> {
                if (capture()) {
                    rideTarget = e;
                    send("ride_targets", "");
                }
            }, NpcControls.after(target), row, 24);
            row += 32;
            add(t("ride.use_nearest"), b -> {
                if (capture()) {
                    // Clearing both name and target returns the entry to nearest-vehicle mode.
                    policy.name = "";
                    policy.target = "";
                    rebuild();
                }
            }, x, row, 180);
            row += 34;
            select(t(e.relativeToNpc ? "cycle.npc_center" : "cycle.fixed_center"), b -> {
                if (capture()) {
                    e.relativeToNpc = !e.relativeToNpc;
                    rebuild();
                }
            }, x, row, 240);
            row += 34;
            if (!e.relativeToNpc) {
                coordinates("cycle", x, row, e.x, e.y, e.z, (axis, v) -> {
                    if (axis == 0) {
                        e.x = v;
                    } else if (axis == 1) {
                        e.y = v;
                    } else {
                        e.z = v;
                    }
                    // Typing any coordinate marks the entry as located.
                    e.located = true;
                });
                add(t("cycle.here"), b -> {
                    if (capture()) {
                        locate(e);
                        rebuild();
                    }
                }, coordinateEnd, row, logicalW - 28 - coordinateEnd);
                row += 40;
            }
        }
        inlineField("ride.radius", x, row, 190, 64, "" + policy.radius, 2, v -> policy.radius = Integer.parseInt(v));
        row += 30;
        // The seat index is offered only for vehicle targets, not for a picked Create seat.
        if (!policy.createSeat) {
            inlineField("ride.seat", x, row, 190, 64, "" + policy.seat, 3, v -> policy.seat = Integer.parseInt(v));
            row += 30;
        }
        inlineField("ride.timeout", x, row, 190, 64, "" + policy.timeout, 4, v -> policy.timeout = Integer.parseInt(v));
        row += 32;
        row = toggleGrid(x, row, new ToggleSpec("ride.dismount", () -> policy.dismountAtEnd, () -> policy.dismountAtEnd = !policy.dismountAtEnd));
        row = toggleGrid(x, row, new ToggleSpec("cycle.pause", () -> e.pauseForInteraction, () -> e.pauseForInteraction = !e.pauseForInteraction));
        int width = Math.max(120, logicalW - x - 40);
        labels.add(new Label(x, row + 6, policy.createSeat ? "ride.create_help" : "ride.help", width));
    }

    private void centerChoice(int x, int y, NpcDayCycle.Entry e) {
        select(t(e.relativeToNpc ? "cycle.npc_center" : "cycle.fixed_center"), b -> {
            if (capture()) {
                e.relativeToNpc = !e.relativeToNpc;
                rebuild();
            }
        }, x, y, 190);
    }

}
