/*
 * Drives one NPC through a factory work entry: tick checks the level, availability, permissions
 * and NPC state, then either controls an actuator from a sensor reading or cycles through
 * inspection points and writes a report to a display board. Control reads the sensor on a timer,
 * lets the policy decide whether the condition is active, and brings the NPC into reach. It then
 * holds a signal link, turns a crank each tick, or starts a one-shot valve turn that reconcile
 * later confirms. Timers, path, link and activity belong to each instance, while board-line leases
 * are shared per level; pause undoes all of it.
 */
package net.lorvifen.npc;

import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.lorvifen.npc.compat.NpcCreateKinetics;
import net.lorvifen.npc.core.NpcCreateFactoryState;
import net.lorvifen.npc.core.NpcCreateJobSettings;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

/** Controlled conditional Create crank, engine valve, and signal-link work. */
public final class NpcCreateAutomation {
	private final NpcKineticWork work = new NpcKineticWork();
	private Path ownedPath;
	/**
	 * nextPath, nextRead and nextBoard are game-time ticks before which repathing, sensor reads
	 * and board writes are skipped; pause zeroes them so the next tick acts at once.
	 */
	private long nextPath;
	private long nextRead;
	private long nextBoard;
	/**
	 * Last sensor value, NaN until the first read and after pause; a non-finite value makes
	 * control pause with the sensor status.
	 */
	private double reading = Double.NaN;

	/**
	 * Last inspection line, kept between reads so each board write repeats the most recent result.
	 */
	private Component report = Component.empty();
	/**
	 * Frequency and position of the signal link this NPC holds, so unlink can switch it off at the
	 * same place; both are null when no link is held.
	 */
	private Object frequency;
	private BlockPos linkPosition;
	/**
	 * Board-line leases per level, keyed by board and line and shared by every instance; weak keys
	 * let the map of an unloaded level be collected.
	 */
	private static final Map<Level, Map<String, Lease>> BOARDS = new WeakHashMap<>();
	private record Lease(UUID owner, long until) {}

	private static final class ReportLanguage {
		/**
		 * Loaded once, on first use of t, from the bundled English language file; only primitive
		 * values are kept, so nested objects are skipped.
		 */
		static final Map<String, String> FALLBACK = load();
		private static Map<String, String> load() {
			Map<String, String> values = new HashMap<>();
			try (var stream = NpcCreateAutomation.class.getResourceAsStream("/assets/lorvifen_npc/lang/en_us.json")) {
				if (stream != null) {
					var object = JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8)).getAsJsonObject();
					for (var row : object.entrySet()) {
						if (row.getValue().isJsonPrimitive()) {
							values.put(row.getKey(), row.getValue().getAsString());
						}
					}
				}
			} catch (IOException | RuntimeException ignored) {
				// A missing or malformed language file leaves the fallback map empty.
			}
			return values;
		}
	}

	/**
	 * Example: t("report.title") looks up "lorvifen_npc.factory.report.title". The fallback is the
	 * bundled English text, or the full key itself when that text is absent.
	 */
	private static Component t(String key, Object... args) {
		String full = "lorvifen_npc.factory." + key;
		return Component.translatableWithFallback(full, ReportLanguage.FALLBACK.getOrDefault(full, full), args);
	}

	private static String status(String key) {
		return "factory.status." + key;
	}

	private static BlockPos pos(NpcCreateJobSettings.Point point) {
		return new BlockPos(point.x, point.y, point.z);
	}

	/**
	 * A point qualifies only when set, in the NPC's current dimension (compared as the identifier
	 * string), in a loaded chunk and inside the NPC's action range.
	 */
	private static boolean valid(LorvifenNpcEntity npc, NpcCreateJobSettings.Point point) {
		return point != null && point.set && point.dimension.equals(npc.level().dimension().identifier().toString())
				&& npc.level().hasChunkAt(pos(point)) && NpcActionRange.allows(npc, pos(point));
	}

	private void stop(LorvifenNpcEntity npc) {
		// Navigation is stopped only if the current path is the one this instance started, so a
		// path set by other behaviour keeps running.
		if (ownedPath != null && npc.getNavigation().getPath() == ownedPath) {
			npc.getNavigation().stop();
		}
		ownedPath = null;
	}

	private String ownedActivity = "";

	private void animate(LorvifenNpcEntity npc, String activity) {
		this.ownedActivity = activity;
		npc.activity(activity);
	}

	private void clearActivity(LorvifenNpcEntity npc) {
		// The activity is cleared only if it still equals what animate set here and the kinetic
		// work controller does not handle the day entry; the ownership record is dropped either
		// way.
		if (!NpcKineticWorkController.handles(npc.dayEntryInternal()) && !this.ownedActivity.isEmpty()
				&& this.ownedActivity.equals(npc.activity())) {
			npc.activity("");
		}
		this.ownedActivity = "";
	}

	private void unlink(LorvifenNpcEntity npc) {
		if (frequency != null) {
			// Sending false switches the link off where it was made, or at the NPC's current block
			// when no position was recorded.
			NpcCreateFactoryAccess.linked(npc.level(), linkPosition == null ? npc.blockPosition() : linkPosition,
					npc.getUUID(), frequency, false);
			frequency = null;
			linkPosition = null;
		}
	}

	private Object nativeValve;
	/**
	 * Follows a valve turn started by control, using the plan's workplace and finding its level by
	 * identifier among all server levels. A missing, different or replaced valve, or one whose
	 * action no longer matches, marks the control uncertain and stops work.
	 */
	private void reconcile(LorvifenNpcEntity npc, NpcCreateFactoryState state) {
		if (!state.pendingValve || state.plan == null || !NpcCreateFactoryAccess.available()) {
			return;
		}
		var target = state.plan.workplace;
		var server = npc.level().getServer();
		if (target == null || !target.set || server == null) {
			return;
		}
		net.minecraft.server.level.ServerLevel level = null;
		for (var candidate : server.getAllLevels()) {
			if (target.dimension.equals(candidate.dimension().identifier().toString())) {
				level = candidate;
				break;
			}
		}
		if (level == null || !level.hasChunkAt(pos(target))) {
			return;
		}
		var sample = NpcCreateKinetics.sample(level, pos(target), 0.0f);
		if (sample == null || sample.kind() != 2 || !sample.block().equals(state.inputBlock)
				|| (nativeValve != null && sample.entity() != nativeValve)
				|| state.control.nativeAction.isEmpty() || !state.control.nativeAction.equals(NpcCreateKinetics.action(sample))) {
			state.pendingValve = false;
			state.control.pending = false;
			state.control.uncertain = true;
			nativeValve = null;
			work.stop();
			return;
		}
		// The work lease is renewed only when the NPC is in the same level as the valve.
		if (npc.level() == level) {
			NpcKineticWorkLeases.acquire(npc, pos(target));
		}
		nativeValve = sample.entity();
		if (sample.inUse() > 0) {
			NpcCreateKineticProof.touch(sample);
			NpcWorldAccessBroker.progress(npc);
		}
		// Zero use means the turn is done: the desired state becomes the applied one and the
		// finished count rises, capped at 64.
		if (sample.inUse() == 0) {
			state.pendingValve = false;
			state.control.pending = false;
			state.control.finished = Math.min(64, state.control.finished + 1);
			state.controlKnown = true;
			state.applied = state.desired;
			nativeValve = null;
		}
	}

	/** Stops owned work, navigation, signal links and board leases. */
	public void pause(LorvifenNpcEntity npc, NpcCreateFactoryState state) {
		NpcWorkExecution.cancelAdapter(npc, "create_control_crank", "conditional_control_session_stopped");
		NpcWorkExecution.cancelAdapter(npc, "create_control_valve", "conditional_control_session_stopped");
		work.stop();
		stop(npc);
		unlink(npc);
		// Reconcile still runs here, so a started valve turn is followed to completion or marked
		// uncertain even while paused.
		reconcile(npc, state);
		nextBoard = 0L;
		nextRead = 0L;
		nextPath = 0L;
		reading = Double.NaN;
		var boards = BOARDS.get(npc.level());
		if (boards != null) {
			// Only this NPC's board leases are dropped; other NPCs' leases on the same level stay.
			boards.entrySet().removeIf(entry -> entry.getValue().owner.equals(npc.getUUID()));
		}
		clearActivity(npc);
	}
	public void release(LorvifenNpcEntity npc, NpcCreateFactoryState state) { pause(npc, state); }

	private boolean approach(LorvifenNpcEntity npc, BlockPos at) {
		// 6.25 is 2.5 squared: the NPC must be within 2.5 blocks of the block centre and see it to
		// count as in reach.
		if (npc.position().distanceToSqr(Vec3.atCenterOf(at)) <= 6.25 && NpcBlockWork.visible(npc, at, npc.getEyePosition())) {
			stop(npc);
			npc.getLookControl().setLookAt(at.getX() + 0.5D, at.getY() + 0.5D, at.getZ() + 0.5D);
			return true;
		}
		long now = npc.level().getGameTime();
		if (now >= nextPath) {
			// Repathing happens at most every 20 ticks; a deferred navigation request retries on
			// the next tick instead.
			nextPath = now + 20L;
			if (NpcActionRange.navigate(npc, at, 0.8D)) {
				ownedPath = npc.getNavigation().getPath();
			} else if (NpcActionRange.deferred(npc)) {
				nextPath = now + 1L;
			}
		}
		return false;
	}

	/** Advances one condition-based session and returns its status key. */
	public String tick(LorvifenNpcEntity npc, NpcDayCycle.Entry entry, NpcCreateFactoryState state) {
		if (!(npc.level() instanceof ServerLevel level) || !NpcCreateFactoryAccess.available()) {
			pause(npc, state);
			return status("unavailable");
		}
		reconcile(npc, state);
		// An uncertain control keeps reporting changed, and a pending valve keeps reporting
		// working, before any permission or NPC state check runs.
		if (state.control.uncertain) { return status("changed"); }
		if (state.pendingValve) { return status("working"); }
		if (!NpcNativeWorkService.canRun(npc) || !NpcActorAuthorityService.canAffect(npc)
				|| !NpcWorldAccessBroker.canAct(npc)) {
			pause(npc, state);
			return status("paused");
		}
		if (!npc.isAlive() || !npc.ownsAi() || npc.isNoAi() || npc.editorHeld() || npc.isSleeping()
				|| npc.getTarget() != null || npc.interactionPaused() || npc.isPassenger()) {
			pause(npc, state);
			return status("paused");
		}
		return entry.work == NpcDayCycle.Work.CREATE_CONTROL ? control(npc, entry, state, level) : inspect(npc, entry, state, level);
	}

	private String control(LorvifenNpcEntity npc, NpcDayCycle.Entry entry, NpcCreateFactoryState state, ServerLevel level) {
		var policy = entry.createJob.factory;
		var target = entry.createJob.workplace;
		if (!valid(npc, policy.sensor) || !valid(npc, target)) {
			pause(npc, state);
			return status("target");
		}
		long now = level.getGameTime();
		if (now >= nextRead) {
			// Reads happen every interval ticks but never more often than every 4; e.g. interval 1
			// gives a read every 4 ticks.
			nextRead = now + Math.max(4, entry.createJob.interval);
			reading = NpcCreateControlProof.reading(npc, entry);
		}
		if (!Double.isFinite(reading)) {
			pause(npc, state);
			return status("sensor");
		}
		// The policy derives the new active flag from the previous flag and the reading.
		state.active = policy.active(state.active, reading);
		if (!approach(npc, pos(target))) {
			unlink(npc);
			return status("approaching");
		}

		if (policy.actuator.equals("LINK")) {
			// A link is refused when the NPC runs under background permission outside a watched
			// area.
			if (NpcCreateControlProof.bounded(npc)) {
				pause(npc, state);
				return status("unavailable");
			}
			Object selected = null;
			// The first slot whose item yields a frequency for the configured link button wins; a
			// changed frequency drops the old link before the new one is set.
			for (int i = 0; i < npc.inventorySlots() && selected == null; i++) {
				selected = NpcCreateFactoryAccess.frequency(npc.inventory().getItem(i), policy.linkButton);
			}
			if (selected == null) { unlink(npc); return status("controller"); }
			if (frequency != null && !frequency.equals(selected)) { unlink(npc); }
			frequency = selected;
			linkPosition = pos(target);
			// The link carries the active flag, so the signal follows the condition each tick the
			// NPC stays in reach.
			if (!NpcCreateFactoryAccess.linked(level, linkPosition, npc.getUUID(), frequency, state.active)) {
				unlink(npc);
				return status("unavailable");
			}
			state.controlKnown = true;
			state.applied = state.active;
			return status(state.active ? "working" : "condition");
		}
		unlink(npc);
		var sample = NpcCreateKinetics.sample(level, pos(target), 0.0f);
		// Kind 2 is a valve and kind 1 a crank; a device of the other kind, or none, gives
		// unavailable.
		int kind = policy.actuator.equals("VALVE") ? 2 : 1;
		if (sample == null || sample.kind() != kind) {
			return status("unavailable");
		}
		if (!NpcKineticWorkLeases.acquire(npc, pos(target))) {
			return status("occupied");
		}
		if (NpcKineticWorkLeases.manualBusy(level, pos(target))) {
			return status("manual");
		}
		// A crank is turned every tick while the condition is active; elapsed counts successful
		// ticks up to 24000.
		if (kind == 1) {
			if (!state.active) {
				work.stop();
				clearActivity(npc);
				return status("condition");
			}
			var run = state.control;
			run.dimension = target.dimension;
			run.x = target.x;
			run.y = target.y;
			run.z = target.z;
			// The key joins the policy signature and the active flag, so it differs whenever the
			// condition flips.
			if (!work.operate(npc, entry, run, sample, entry.kinetics.reverse, policy.signature() + "|" + state.active)) {
				return status("waiting");
			}
			run.elapsed = Math.min(24000, run.elapsed + 1);
			animate(npc, "create_crank:" + pos(target).asLong());
			return status("working");
		}
		// With no known valve state and an inactive condition, the valve is taken to be off
		// without turning it.
		if (!state.controlKnown && !state.active) {
			state.controlKnown = true;
			state.applied = false;
			return status("condition");
		}
		if (state.controlKnown && state.applied == state.active) {
			return status(state.active ? "working" : "condition");
		}
		// A valve is turned only when the applied state differs from the condition, and only while
		// it is idle, cooled down and not rotating.
		if (sample.inUse() > 0 || sample.cooldown() > 0 || sample.speed() != 0.0f) {
			return status("waiting");
		}
		var run = state.control;
		run.dimension = target.dimension;
		run.x = target.x;
		run.y = target.y;
		run.z = target.z;
		// The direction is the configured reverse flag when activating and its inverse when
		// deactivating; e.g. reverse false with an inactive condition turns in reverse.
		if (!work.operate(npc, entry, run, sample, entry.kinetics.reverse ^ !state.active,
				policy.signature() + "|" + state.active)) {
			return status("waiting");
		}
		// After a successful start the turn becomes pending, and the block and valve entity are
		// recorded so reconcile checks the same valve later.
		state.desired = state.active;
		state.pendingValve = true;
		run.pending = true;
		run.block = sample.block();
		state.inputBlock = sample.block();
		nativeValve = sample.entity();
		animate(npc, "create_valve:" + pos(target).asLong());
		return status("working");
	}

	private String inspect(LorvifenNpcEntity npc, NpcDayCycle.Entry entry, NpcCreateFactoryState state, ServerLevel level) {
		var policy = entry.createJob.factory;
		// With no inspection points the sensor is inspected alone.
		var targets = policy.inspections.isEmpty() ? List.of(policy.sensor) : policy.inspections;
		if (targets.isEmpty()) {
			return status("target");
		}
		// floorMod keeps a stale stored index in range; e.g. index 5 with 3 targets gives 2.
		int index = Math.floorMod(state.inspection, targets.size());
		var target = targets.get(index);
		if (!valid(npc, target)) {
			state.inspection = (index + 1) % targets.size();
			return status("target");
		}
		if (!approach(npc, pos(target))) {
			return status("approaching");
		}
		String result = status("inspecting");
		long now = level.getGameTime();
		if (now >= nextRead) {
			// Inspections read every interval ticks but never more often than every 20.
			nextRead = now + Math.max(20, entry.createJob.interval);
			var sample = NpcCreateFactoryAccess.inspect(level, pos(target));
			// The value is shown with one decimal in the root locale, e.g. 12.345 as 12.3, next to
			// the target's 1-based position.
			report = t("report.device", index + 1, targets.size(), t("reading." + sample.kind(),
					String.format(Locale.ROOT, "%.1f", sample.value())));
			state.inspection = (index + 1) % targets.size();
			result = status(sample.kind().equals("overstressed") ? "overstressed"
					: sample.kind().equals("unavailable") ? "sensor" : "inspecting");
		}
		if (!policy.display.set || now < nextBoard) {
			return result;
		}
		// The next board attempt is scheduled before any check, so a missing or busy board is
		// retried after 40 ticks rather than every tick.
		nextBoard = now + 40L;
		if (!valid(npc, policy.display)) {
			return status("board_unavailable");
		}
		var board = NpcCreateFactoryAccess.board(level, pos(policy.display));
		if (board == null) { return status("board_unavailable"); }
		var leases = BOARDS.computeIfAbsent(level, ignored -> new HashMap<>());
		leases.entrySet().removeIf(lease -> lease.getValue().until < now);
		var rows = new ArrayList<String>();
		for (int line = policy.displayLine; line < policy.displayLine + policy.displayLines; line++) {
			String key = board.toString() + ":" + line;
			var lease = leases.get(key);
			if (lease != null && !lease.owner.equals(npc.getUUID())) { return status("occupied"); }
			rows.add(key);
		}
		for (var row : rows) { leases.put(row, new Lease(npc.getUUID(), now + 80L)); }

		var actors = new ArrayList<LorvifenNpcEntity>();
		// At most 64 living NPCs within 32 blocks are gathered; at the cap the worker count gets a
		// plus sign since more may exist.
		level.getEntities(EntityTypeTest.forClass(LorvifenNpcEntity.class), npc.getBoundingBox().inflate(32.0D),
				LivingEntity::isAlive, actors, 64);
		int workers = 0;
		int completed = 0;
		int parcels = 0;
		for (var actor : actors) {
			var action = actor.dayEntryInternal();
			if (action != null && action.activity == NpcDayCycle.Activity.WORK && actor.ownsAi() && !actor.isNoAi()) {
				workers++;
			}
			// Completed work and parcels are summed over every gathered NPC, while workers count
			// only those in a work activity running their own AI.
			completed += actor.createJobs().completedWork();
			if (actor.createJobs().pendingParcel()) {
				parcels++;
			}
		}
		java.util.List<Component> messages = List.of(t("report.title", npc.getName()), report,
				t("report.workers", actors.size() >= 64 ? workers + "+" : Integer.toString(workers)),
				t("report.production", completed, parcels));
		var written = NpcCreateFactoryAccess.board(level, pos(policy.display), policy.displayLine, policy.displayLines, messages);
		// A board too small gives board_small, any other failure board_unavailable; success
		// returns the inspection status.
		if (written == NpcCreateFactoryAccess.BoardResult.TOO_SMALL) {
			return status("board_small");
		}
		if (written != NpcCreateFactoryAccess.BoardResult.WRITTEN) { return status("board_unavailable"); }
		return result;
	}
}
