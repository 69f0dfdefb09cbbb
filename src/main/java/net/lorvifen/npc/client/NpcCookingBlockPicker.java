/*
 * Runs a world block-picking mode for the NPC editor, holding one pick at a time in static fields:
 * the owner screen, the block callback, the kind, an expiry time and an optional screen to return
 * to. A start method records these, sends a "cook_hold" request and closes the editor so the
 * player can act in the world. Sneaking main-hand clicks, from the RightClickBlock listener or
 * from use(), go to choose(), which checks the block against the kind and hands a valid position
 * to finish(). finish() clears the state, runs the callback and reopens a screen. The tick
 * listener cancels the pick on the pause screen or at expiry, and the render listener draws a
 * title and hint banner while a pick is active.
 */
package net.lorvifen.npc.client;

import com.google.gson.JsonObject;

import java.util.List;
import java.util.function.Consumer;

import net.lorvifen.npc.NpcCreateFactoryAccess;
import net.lorvifen.npc.compat.NpcCreateJobs;
import net.lorvifen.npc.compat.NpcCreateKinetics;
import net.lorvifen.npc.compat.NpcCreateSeats;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.util.Util;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

final class NpcCookingBlockPicker {
    /**
     * The kind picks the test in choose() and the translation keys from hint(), title() and
     * invalid(); choose() always rejects TRAIN_HIT and TRAIN_POINT, which finish only through
     * use().
     */
    enum Kind {
        TRAIN_HIT,
        TRAIN_POINT,
        INVENTORY,
        COOKING,
        SEAT,
        TICKER,
        BLOCK,
        POSITION,
        CRANK,
        VALVE,
        DISPLAY,
        INSPECTION,
        FLUID,
        KINETIC}

    /**
     * A non-null owner is what marks a pick as active; the other fields are read only while it is
     * set.
     */
    private static NpcEditorScreen owner;
    private static Consumer<BlockPos> selected;
    private static Kind kind;
    /**
     * Deadline in Util.getMillis() time after which tick() abandons the pick.
     */
    private static long expires;
    /**
     * When set, finish() reopens this screen instead of the owner; only the train starts set it.
     */
    private static Screen trainReturn;
    /**
     * Receives the JSON hit in TRAIN_HIT mode; only startTrainHit sets it.
     */
    private static Consumer<JsonObject> nativeSelected;

    /**
     * Starts a pick whose result is a JSON hit read when use() sees the player sneaking, not a
     * block position; afterwards the returning screen is reopened in place of the editor.
     */
    static void startTrainHit(
            NpcEditorScreen editor,
            Screen returning,
            Consumer<JsonObject> selectedHit) {
        begin(editor, Kind.TRAIN_HIT, point -> {});
        trainReturn = returning;
        nativeSelected = selectedHit;
    }

    /**
     * The picked point is the player's own block position; the callback ignores that position and
     * just runs selectedPoint.
     */
    static void startTrainPoint(
            NpcEditorScreen editor,
            Screen returning,
            Runnable selectedPoint) {
        begin(editor, Kind.TRAIN_POINT, point -> selectedPoint.run());
        trainReturn = returning;
    }

    /**
     * Train kinds act only while the player sneaks and ignore the crosshair; any other kind sends
     * the block under the crosshair to choose() as a main-hand click, so choose() still applies
     * its own sneak and active checks.
     */
    static void use() {
        Minecraft minecraft = Minecraft.getInstance();
        if (kind == Kind.TRAIN_HIT
                && owner != null
                && minecraft.player != null) {
            if (minecraft.player.isShiftKeyDown()) {
                var hit = NpcTrainNativeHit.read();
                if (hit == null) {
                    minecraft.player.sendSystemMessage(
                            NpcEditorScreen.t("error.train_binding_hit"));
                } else {
                    // The block callback is a no-op here; the hit goes to the native callback.
                    var callback = nativeSelected;
                    // finish() clears nativeSelected, so the callback was copied first; the hit is
                    // delivered after the return screen has been opened.
                    finish(BlockPos.ZERO);
                    callback.accept(hit);
                }
            }
            return;
        }
        if (kind == Kind.TRAIN_POINT
                && owner != null
                && minecraft.player != null) {
            if (minecraft.player.isShiftKeyDown())
                finish(minecraft.player.blockPosition());
            return;
        }
        if (minecraft.player != null
                && minecraft.level != null
                && minecraft.hitResult
                        instanceof BlockHitResult hit)
            choose(
                    minecraft.player,
                    minecraft.level,
                    InteractionHand.MAIN_HAND,
                    hit);
    }

    /**
     * True while a pick is in progress.
     */
    static boolean active() {
        return owner != null;
    }

    /**
     * Overwrites the owner, kind and callback of any earlier pick without finishing it;
     * trainReturn and nativeSelected are left untouched, so the train starts set them after this
     * call.
     */
    private static void begin(
            NpcEditorScreen screen,
            Kind target,
            Consumer<BlockPos> callback) {
        owner = screen;
        kind = target;
        selected = callback;
        // 300_000 ms gives the player five minutes to pick.
        expires = Util.getMillis() + 300_000L;
        screen.cookingRequest("cook_hold", "");
        // Closing the editor lets the player look at and click blocks in the world.
        Minecraft.getInstance().gui.setScreen(null);
    }

    static void start(
            NpcEditorScreen screen,
            boolean cookingBlock,
            Consumer<BlockPos> callback) {
        begin(
                screen,
                cookingBlock ? Kind.COOKING : Kind.INVENTORY,
                callback);
    }

    static void startCreateJob(
            NpcEditorScreen screen,
            Kind target,
            Consumer<BlockPos> callback) {
        begin(screen, target, callback);
    }

    static void startSeat(
            NpcEditorScreen screen,
            Consumer<BlockPos> callback) {
        begin(screen, Kind.SEAT, callback);
    }


    /**
     * A target of 2 selects VALVE and any other value selects CRANK; choose() then needs
     * NpcCreateKinetics.kind to return 2 or 1 to match.
     */
    static void startKinetic(
            NpcEditorScreen screen,
            int target,
            Consumer<BlockPos> callback) {
        begin(
                screen,
                target == 2 ? Kind.VALVE : Kind.CRANK,
                callback);
    }

    /**
     * Drops the pick without calling the callback or reopening any screen; expires is left set but
     * is only read while owner is set.
     */
    static void clear() {
        owner = null;
        selected = null;
        kind = null;
        trainReturn = null;
        nativeSelected = null;
    }

    /**
     * The fields are copied and cleared before the callback runs, so the picker is already
     * inactive during the callback. A null point, as sent by tick(), skips the callback but still
     * reopens the screen. The finally block reopens the screen and reports the return even if the
     * callback throws.
     */
    private static void finish(BlockPos point) {
        var screen = owner;
        var callback = selected;
        var returning = trainReturn;
        clear();
        if (screen == null)
            return;
        try {
            if (point != null)
                callback.accept(point);
        } finally {
            Minecraft.getInstance()
                    .gui
                    .setScreen(
                            returning == null
                                    ? screen
                                    : returning);
            screen.cookingPickerReturned();
        }
    }

    /**
     * If the player or level is gone, the pick is dropped silently. If the pause screen is open or
     * the pick has expired, finish(null) reopens the editor without a result.
     */
    private static void tick() {
        var minecraft = Minecraft.getInstance();
        if (owner == null)
            return;
        if (minecraft.player == null || minecraft.level == null)
            clear();
        else if (minecraft.gui.screen()
                        instanceof PauseScreen
                || Util.getMillis() > expires)
            finish(null);
    }

    /**
     * Called only while a pick is active; BLOCK, DISPLAY, INSPECTION, FLUID and KINETIC fall
     * through to the factory hint.
     */
    private static String hint() {
        return switch (kind) {
            case TRAIN_HIT -> "train.native_hit_hint";
            case TRAIN_POINT -> "train.pick_hint";
            case INVENTORY, COOKING -> "cook.pick.hint";
            case SEAT -> "ride.create_pick_hint";
            case TICKER -> "create_job.ticker_hint";
            case POSITION -> "block_target.position_pick_hint";
            case CRANK, VALVE -> "kinetic.pick.hint";
            default -> "factory.pick.hint";
        };
    }

    /**
     * POSITION reuses the kinetic.position.block key as its title.
     */
    private static String title() {
        return switch (kind) {
            case TRAIN_HIT -> "train.native_hit_title";
            case TRAIN_POINT -> "train.pick_title";
            case INVENTORY, COOKING -> "cook.pick.title";
            case SEAT -> "ride.create_pick_title";
            case TICKER -> "create_job.ticker";
            case POSITION -> "kinetic.position.block";
            case CRANK, VALVE -> "kinetic.pick.title";
            default -> "factory.pick.title";
        };
    }

    /**
     * BLOCK is the only kind that reaches the default key.
     */
    private static String invalid() {
        return switch (kind) {
            case TRAIN_HIT -> "error.train_binding_hit";
            case TRAIN_POINT -> "error.train_binding_point";
            case INVENTORY -> "block_target.inventory_invalid";
            case COOKING -> "cook.pick.invalid";
            case SEAT -> "ride.create_pick_invalid";
            case TICKER -> "create_job.ticker_invalid";
            case POSITION -> "block_target.position_invalid";
            case CRANK, VALVE -> "kinetic.pick.invalid";
            case DISPLAY -> "block_target.display_invalid";
            case INSPECTION, FLUID, KINETIC ->
                    "block_target.sensor_invalid";
            default -> "factory.pick.invalid";
        };
    }

    /**
     * The first test that passes returns true: the block entity is a Container, or an item-handler
     * capability is present for no side or for any of the six faces.
     */
    private static boolean inventory(Level level, BlockPos at) {
        if (level.getBlockEntity(at) instanceof Container)
            return true;
        if (level.getCapability(Capabilities.Item.BLOCK, at, null) != null)
            return true;
        for (var face : Direction.values())
            if (level.getCapability(Capabilities.Item.BLOCK, at, face)
                    != null)
                return true;
        return false;
    }

    /**
     * Returns false only off the client or with no pick active, so the interaction goes ahead as
     * usual. Every other path returns true, which makes the RightClickBlock listener cancel the
     * click, even for clicks that pick nothing.
     */
    private static boolean choose(
            Player player,
            Level level,
            InteractionHand hand,
            BlockHitResult hit) {
        if (!level.isClientSide() || owner == null)
            return false;
        // Off-hand or non-sneaking clicks are swallowed without picking or a message.
        if (hand != InteractionHand.MAIN_HAND || !player.isShiftKeyDown())
            return true;
        if (hit.getType() != HitResult.Type.BLOCK)
            return true;
        BlockPos target = hit.getBlockPos();
        // A block in an unloaded chunk is ignored rather than reported as invalid.
        if (!level.hasChunkAt(target))
            return true;
        // Registry id as "namespace:path", compared directly in the COOKING case, for example
        // "farmersdelight:stove".
        var id = BuiltInRegistries.BLOCK
                .getKey(level.getBlockState(target).getBlock())
                .toString();
        boolean valid =
                switch (kind) {
                    case TRAIN_HIT, TRAIN_POINT -> false;
                    case INVENTORY -> inventory(level, target);
                    case COOKING ->
                            id.equals("farmersdelight:cooking_pot")
                                    || id.equals("farmersdelight:stove")
                                    || id.equals("farmersdelight:skillet");
                    case SEAT -> NpcCreateSeats.isSeat(level, target);
                    case TICKER -> NpcCreateJobs.ticker(level, target);
                    case BLOCK -> !level.getBlockState(target).isAir();
                    case POSITION -> {
                        // The picked position is the two free blocks above a solid block.
                        target = target.above();
                        // hit.getBlockPos() is still the clicked block, because target now points
                        // one above it. Example: clicking a solid block at y=64 is valid if y=65
                        // and y=66 are empty, and y=65 is passed on.
                        yield !level.getBlockState(hit.getBlockPos())
                                .getCollisionShape(
                                        level,
                                        hit.getBlockPos())
                                .isEmpty()
                                && level.hasChunkAt(target)
                                && level.isEmptyBlock(target)
                                && level.isEmptyBlock(target.above());
                    }
                    case CRANK, VALVE ->
                            NpcCreateKinetics
                                    .kind(level, target)
                                    == (kind == Kind.VALVE ? 2 : 1);
                    case DISPLAY ->
                            NpcCreateFactoryAccess
                                    .board(level, target)
                                    != null;
                    // FLUID needs the sample kind "fluid", KINETIC needs running, stopped or
                    // overstressed, and INSPECTION accepts anything except "unavailable".
                    case INSPECTION, FLUID, KINETIC -> {
                        var sample = NpcCreateFactoryAccess.inspect(
                                level, target);
                        yield kind == Kind.FLUID
                                ? sample.kind().equals("fluid")
                                : kind == Kind.KINETIC
                                        ? List.of(
                                                        "running",
                                                        "stopped",
                                                        "overstressed")
                                                .contains(sample.kind())
                                        : !sample.kind().equals("unavailable");
                    }
                };
        // An immutable copy gives the callback a position that cannot change after it stores it.
        if (valid)
            finish(target.immutable());
        else
            player.sendSystemMessage(NpcEditorScreen.t(invalid()));
        return true;
    }

    /**
     * Registers the three listeners that drive the picker; nothing is drawn or intercepted until
     * this has run.
     */
    static void register() {
        NeoForge.EVENT_BUS.<RenderGuiEvent.Post>addListener(event -> {
            var graphics = event.getGuiGraphics();
            if (owner == null)
                return;
            var minecraft = Minecraft.getInstance();
            // The banner is at most 380 wide and keeps 12 on each side; for example, a scaled
            // width of 320 gives width 296 and left 12.
            int width =
                    Math.min(
                            380,
                            minecraft.getWindow().getGuiScaledWidth()
                                    - 24);
            int left =
                    (minecraft.getWindow().getGuiScaledWidth() - width) / 2;
            var hint = NpcEditorScreen.t(hint());
            // The height covers the title area plus the wrapped hint lines; two lines at a line
            // height of 9 give 34 + 18 = 52, drawn from y=10.
            int height =
                    34
                            + minecraft.font.split(hint, width - 20).size()
                                    * minecraft.font.lineHeight;
            // The opaque fill goes under the panel frame drawn next.
            graphics.fill(
                    left,
                    10,
                    left + width,
                    10 + height,
                    0xFF111820);
            DrmClientBridge.panel(
                    graphics,
                    left,
                    10,
                    width,
                    height);
            graphics.text(
                    minecraft.font,
                    NpcEditorScreen.t(title()),
                    left + 10,
                    19,
                    0xFFFFDC78,
                    false);
            graphics.textWithWordWrap(
                    minecraft.font,
                    NpcEditorScreen.t(hint()),
                    left + 10,
                    34,
                    width - 20,
                    0xFFE6EBF0);
        });
        NeoForge.EVENT_BUS.<ClientTickEvent.Post>addListener(
                event -> tick());
        NeoForge.EVENT_BUS.<PlayerInteractEvent.RightClickBlock>addListener(
                event -> {
                    if (choose(
                            event.getEntity(),
                            event.getLevel(),
                            event.getHand(),
                            event.getHitVec())) {
                        // FAIL plus cancellation stops the vanilla block use for any click that
                        // choose() claimed.
                        event.setCancellationResult(
                                InteractionResult.FAIL);
                        event.setCanceled(true);
                    }
                });
    }
}
