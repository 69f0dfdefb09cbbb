/*
 * Moves NPC actors between a loaded entity walking through a train and a stored cold record that
 * advances without the entity, with one row per actor in a per-server session. Each server tick
 * visits at most two queued rows, compares the row's cached authority state with the store, and
 * dispatches on the row's phase. Native rows are checked for whether capture can start, virtual
 * rows checkpoint walking progress or request a cancel, restore phases rebuild the entity stage by
 * stage, and reconcile resumes half-finished transitions found in the store. Asynchronous store
 * and body operations set the row's pending flag and complete through the server thread, updating
 * the row's root, phase and retry time. A session-wide count of transfer leases caps how many
 * captures or restores run at once.
 */
package net.lorvifen.npc;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.lorvifen.npc.compat.NpcCreateColdGeometryAccess;
import net.lorvifen.npc.compat.NpcCreateTrainAccess;
import net.lorvifen.npc.compat.NpcCreateTrainCollisionAccess;
import net.lorvifen.npc.compat.NpcCreateTrainPoseAccess;
import net.lorvifen.npc.compat.NpcCreateWalkAccess;
import net.lorvifen.npc.core.NpcActorAuthorityPolicy;
import net.lorvifen.npc.core.NpcCreatePassengerPolicy;
import net.lorvifen.npc.core.NpcDayCyclePolicy;
import net.lorvifen.npc.core.NpcTrainCarrierPose;
import net.lorvifen.npc.core.NpcTrainColdBody;
import net.lorvifen.npc.core.NpcTrainColdCapture;
import net.lorvifen.npc.core.NpcTrainColdJournal;
import net.lorvifen.npc.core.NpcTrainColdPlacement;
import net.lorvifen.npc.core.NpcTrainColdProgress;
import net.lorvifen.npc.core.NpcTrainColdRuntime;
import net.lorvifen.npc.core.NpcTrainColdSchedule;
import net.lorvifen.npc.core.NpcTrainColdShape;
import net.lorvifen.npc.core.NpcTrainColdTransition;
import net.lorvifen.npc.core.NpcTrainJourneyPlan;
import net.lorvifen.npc.core.NpcTrainTripRuntime;
import net.lorvifen.npc.core.NpcTrainTripState;
import net.lorvifen.npc.core.NpcTrainWalkAnchor;
import net.lorvifen.npc.core.NpcTrainWalkGeometry;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

/**
 * Static-only holder; the private constructor prevents instances and all mutable state lives in
 * the per-server sessions.
 */
public final class NpcTrainColdExecutionService {
  private NpcTrainColdExecutionService() {
  }

  /**
   * Row lifecycle: NATIVE captures into VIRTUAL through CAPTURE_REMOVE; VIRTUAL restores through
   * RESTORE_CREATE, RESTORE_COMMIT, RESTORE_ADMIT and RESTORE_WRITE, after which the row is
   * removed; RECONCILE resumes a stored transition. tick sends every restore phase to restoreStep
   * through its default branch.
   */
  private enum Phase {NATIVE, CAPTURE_REMOVE, VIRTUAL, RESTORE_CREATE, RESTORE_COMMIT,
      RESTORE_ADMIT, RESTORE_WRITE, RECONCILE}

  /**
   * Per-actor working state. root is the store state this row last acted on; tick compares it with
   * the store before each step and resets the phase when they differ.
   */
  private static final class Row {
    final UUID id;
    NpcActorAuthorityPolicy.State root;
    /**
     * Held weakly so a row does not keep an unloaded entity reachable; rows created from the store
     * start with an empty reference.
     */
    WeakReference<LorvifenNpcEntity> nativeBody = new WeakReference<>(null);
    Phase phase;
    /**
     * Set while an asynchronous operation for this row is outstanding; tick skips pending rows, so
     * two operations for one row never overlap through tick.
     */
    boolean pending;
    /**
     * True while this row counts toward Session.transfers; release clears it and decrements the
     * count once.
     */
    boolean lease;
    /**
     * Game time before which tick skips the row; steps set delays of 1, 2, 10, 20 or 200 ticks
     * depending on how soon a retry can help.
     */
    long retry;
    /**
     * Tickets held during a transfer; release hands each one back and nulls the field.
     */
    NpcCreateTrainCollisionAccess.Ticket collision;
    NpcTrainColdCaptureAccess.Ticket capture;
    NpcTrainColdRestoreAccess.Ticket restore;
    /**
     * sourceTrip through hostClockBase are filled by metadata from the stored body and are
     * meaningful only while metadataDigest equals the root's body digest.
     */
    NpcTrainTripRuntime sourceTrip;
    NpcTrainColdShape shape;
    NpcTrainColdPlacement placement;
    NpcTrainColdBody.Space space;
    NpcTrainColdSchedule schedule;
    boolean permission;
    boolean master;
    boolean noAi;
    double speed;
    /**
     * Body digest the cached metadata came from; null or a mismatch makes virtualStep reread the
     * body.
     */
    String metadataDigest;
    /**
     * virtualStep adds the host train clock's advance since hostClockBase to coldClockBase to get
     * the cold clock it expects.
     */
    long coldClockBase;
    long hostClockBase;

    Row(final UUID id, final NpcActorAuthorityPolicy.State root, final Phase phase) {
      this.id = id;
      this.root = root;
      this.phase = phase;
    }
  }

  /**
   * Per-server state. rows and queue carry the same ids while a row lives; a removed row's id
   * stays queued until tick reaches it and drops it.
   */
  private static final class Session {
    final MinecraftServer server;
    final NpcActorAuthorityStore store;
    final Map<UUID, Row> rows = new HashMap<>();
    final ArrayDeque<UUID> queue = new ArrayDeque<>();
    boolean closed;
    /**
     * Number of rows currently holding a lease; changed only by lease and release.
     */
    int transfers;

    Session(final MinecraftServer server) {
      this.server = server;
      this.store = NpcActorAuthorityService.store(server);
      // On startup rows are rebuilt from stored states the cold journal recognizes: CW1|
      // executions start as VIRTUAL and any other journal execution as RECONCILE, so a transition
      // cut off by shutdown is resumed.
      for (final NpcActorAuthorityPolicy.State root : store.states()) {
        if (NpcTrainColdJournal.execution(root.execution())) {
          add(this, new Row(root.token().actor(), root,
              root.execution().startsWith("CW1|") ? Phase.VIRTUAL
                  : Phase.RECONCILE));
        }
      }
    }
  }

  /**
   * Keyed by server identity; initialize and stopped synchronize on the class, while tick,
   * observe, status and setEnabled read it on the server thread.
   */
  private static final Map<MinecraftServer, Session> SERVERS = new IdentityHashMap<>();

  /**
   * Creates the session at most once per server; observe and setEnabled call it so a session
   * exists even if startup did not create one.
   */
  public static synchronized void initialize(final MinecraftServer server) {
    SERVERS.computeIfAbsent(server, Session::new);
  }

  /**
   * Marks the session closed first so game drops scheduled work and tick returns early, then
   * returns every row's tickets and lease. The session stays in the map until stopped removes it.
   */
  public static void stopping(final MinecraftServer server) {
    final Session s = SERVERS.get(server);
    if (s == null) {
      return;
    }
    s.closed = true;
    for (final Row r : s.rows.values()) {
      release(s, r);
    }
  }

  public static synchronized void stopped(final MinecraftServer server) {
    SERVERS.remove(server);
  }

  /**
   * Keeps the first row for an id; a duplicate is ignored and not queued a second time.
   */
  private static void add(final Session s, final Row row) {
    final Row old = s.rows.putIfAbsent(row.id, row);
    if (old == null) {
      s.queue.addLast(row.id);
    }
  }

  /**
   * Overworld game time, clamped at zero, is the clock for every retry deadline in the session.
   */
  private static long now(final Session s) {
    return Math.max(0L, s.server.overworld().getGameTime());
  }

  /**
   * A callback may act on what it read only while the session is open, the store is available and
   * durable for the actor, and the store still holds exactly the cached root; the state can change
   * while a read runs, so callbacks recheck this.
   */
  private static boolean current(final Session s, final Row row) {
    return !s.closed && s.store.available() && s.store.durable(row.id)
        && Objects.equals(row.root, s.store.state(row.id));
  }

  /**
   * Matches the dimension identifier string against loaded levels; null means the level is not
   * loaded and callers retry later.
   */
  private static ServerLevel level(final Session s, final String dimension) {
    for (final ServerLevel level : s.server.getAllLevels()) {
      if (level.dimension().identifier().toString().equals(dimension)) {
        return level;
      }
    }
    return null;
  }

  // Runs the work on the server thread, skipping it once the session has closed.
  private static void game(final Session s, final Runnable work) {
    if (s.closed) {
      return;
    }
    if (s.server.isSameThread()) {
      work.run();
    } else {
      // The closed check is repeated inside the task because the session can close between
      // scheduling and running.
      s.server.execute(() -> {
        if (!s.closed) {
          work.run();
        }
      });
    }
  }

  // At most two rows may hold a transfer lease at the same time.
  private static boolean lease(final Session s, final Row r) {
    // A row that already holds a lease keeps it without counting twice, so repeated calls during
    // one transfer leave the count unchanged.
    if (r.lease) {
      return true;
    }
    // Example: with two rows leased, a third row gets false; its caller returns and asks again on
    // a later visit.
    if (s.transfers >= 2) {
      return false;
    }
    r.lease = true;
    s.transfers++;
    return true;
  }

  /**
   * Each field is cleared after it is handed back, so a second call does nothing; the lease count
   * drops only when this row held one.
   */
  private static void release(final Session s, final Row r) {
    if (r.collision != null) {
      NpcCreateTrainCollisionAccess.release(s.server, r.collision);
      r.collision = null;
    }
    if (r.capture != null) {
      NpcTrainColdCaptureAccess.releaseObservation(s.server, r.capture);
      r.capture = null;
    }
    if (r.restore != null) {
      NpcTrainColdRestoreAccess.releaseWatch(s.server, r.restore);
      r.restore = null;
    }
    if (r.lease) {
      r.lease = false;
      s.transfers--;
    }
  }

  /**
   * Dropping the row from the map ends its tracking; tick discards its queued id when it reaches
   * it.
   */
  private static void remove(final Session s, final Row r) {
    release(s, r);
    s.rows.remove(r.id);
  }

  /**
   * True only for the board, return and exit walk phases; a null runtime counts as not walking.
   */
  private static boolean walking(final NpcTrainTripRuntime runtime) {
    final NpcTrainTripState.Phase phase;
    return runtime != null && ((phase = runtime.trip().phase()) == NpcTrainTripState.Phase.BOARD_WALK
        || phase == NpcTrainTripState.Phase.RETURN_WALK
        || phase == NpcTrainTripState.Phase.EXIT_WALK);
  }

  /**
   * An NPC earns a new row only when its current trip action equals the work site id of a RIDE
   * entry in its day cycle, either a top-level entry or one of that entry's direct actions.
   */
  private static boolean authored(final LorvifenNpcEntity npc) {
    final NpcTrainTripRuntime trip = npc.ride().trip().state();
    if (trip == null) {
      return false;
    }
    final String action = trip.trip().action().toString();
    for (final NpcDayCycle.Entry root : npc.settings().dayCycle.entries) {
      if (root.activity == NpcDayCycle.Activity.RIDE && root.workSite.id.equals(action)) {
        return true;
      }
      for (final NpcDayCycle.Entry e : root.actions) {
        if (e.activity == NpcDayCycle.Activity.RIDE && e.workSite.id.equals(action)) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Called for a loaded NPC on the server thread; registers or refreshes the row that tracks the
   * entity, and ignores any entity that is not the registered original for its UUID.
   */
  public static void observe(final LorvifenNpcEntity npc) {
    if (npc == null || !(npc.level() instanceof ServerLevel level) ||
        !level.getServer().isSameThread() || npc.isRemoved() ||
        !walking(npc.ride().trip().state())) {
      return;
    }
    final MinecraftServer server = level.getServer();
    initialize(server);
    final Session s = SERVERS.get(server);
    // A new row needs an authored ride, while an existing row is refreshed even if the trip no
    // longer matches the day cycle.
    if (s.closed || NpcActorAuthorityService.registeredOriginal(server, npc.getUUID()) != npc ||
        (!s.rows.containsKey(npc.getUUID()) && !authored(npc))) {
      return;
    }
    final NpcActorAuthorityPolicy.State root = s.store.state(npc.getUUID());
    // An NPC that cannot own its actor is still tracked when the store already holds a cold
    // execution for it, so the cold path can find the body.
    if (!NpcActorAuthorityService.canOwn(npc) &&
        (root == null || !NpcTrainColdJournal.execution(root.execution()))) {
      return;
    }
    Row r = s.rows.get(npc.getUUID());
    if (r == null) {
      // The phase follows the stored execution: CW1| gives VIRTUAL, any other journal execution
      // gives RECONCILE, and anything else NATIVE.
      r = new Row(npc.getUUID(), root,
          root != null && NpcTrainColdJournal.execution(root.execution())
              ? root.execution().startsWith("CW1|") ? Phase.VIRTUAL
              : Phase.RECONCILE : Phase.NATIVE);
      add(s, r);
    }
    // Always refreshed, so a reloaded entity replaces a stale reference.
    r.nativeBody = new WeakReference<>(npc);
  }

  /**
   * Converts a day-cycle entry and its nested actions into schedule rules; count is the number of
   * siblings and sets the default chance. Example: four sibling actions with no chance set each
   * get 100 / 4 = 25.0, and Math.max guards a zero count.
   */
  private static NpcTrainColdSchedule.Rule rule(final NpcDayCycle.Entry e, final int count) {
    final ArrayList<NpcTrainColdSchedule.Rule> children = new ArrayList<>();
    for (final NpcDayCycle.Entry a : e.actions) {
      children.add(rule(a, e.actions.size()));
    }
    return new NpcTrainColdSchedule.Rule(e.start, e.end, e.workSite.id,
        e.activity == NpcDayCycle.Activity.RIDE,
        NpcDayCyclePolicy.Selection.valueOf(e.selection.name()), e.actionsDefined,
        e.chance == null ? 100.0D / Math.max(1, count) : e.chance.doubleValue(), children);
  }

  /**
   * Decodes stored body bytes into everything virtualStep needs and records the digest and clock
   * bases they belong to. A missing shape or placement throws; metadataDigest is written only
   * after the decoded fields, so a failure part-way leaves it mismatched and the metadata is
   * reread.
   */
  private static void metadata(
      final Session s,
      final Row r,
      final byte[] source) throws IOException {
    final NpcTrainColdBodyAccess.Decoded decoded =
        NpcTrainColdBodyAccess.current(s.server, r.root, source);
    final CompoundTag tag = decoded.copyOriginal();
    final NpcSettings settings =
        NpcSettings.fromJson(tag.getStringOr("LorvifenNpcSettings", ""));
    r.sourceTrip = decoded.trip();
    r.shape = decoded.body().shape().orElseThrow();
    r.placement = decoded.body().placement().orElseThrow();
    r.space = decoded.body().space();
    final ArrayList<NpcTrainColdSchedule.Rule> roots = new ArrayList<>();
    for (final NpcDayCycle.Entry e : settings.dayCycle.entries) {
      roots.add(rule(e, settings.dayCycle.entries.size()));
    }
    r.schedule = new NpcTrainColdSchedule(settings.dayCycle.enabled, roots);
    r.permission = settings.dayCycle.unloadedExecution.enabled;
    r.master = settings.dayCycle.enabled;
    r.noAi = tag.getBooleanOr("NoAI", false);
    // Example: a speed setting of 0 becomes 0.001 and a setting of 50 becomes 32.
    r.speed = Math.max(0.001D, Math.min(32.0D, settings.speed));
    r.metadataDigest = r.root.bodyDigest();
    r.coldClockBase = NpcTrainColdRuntime.decode(r.root.execution()).clockRevision();
    r.hostClockBase =
        NpcBackgroundExecutionService.trainClockRevision(s.server, r.root.location().dimension());
  }

  /**
   * Builds the capture region in carriage-local coordinates from the NPC's local position and
   * every walk point. Returns null when no loaded pose exists, the position cannot be mapped into
   * the carriage, or the resulting shape is rejected.
   */
  private static NpcTrainWalkGeometry.Box region(final LorvifenNpcEntity npc) {
    final NpcTrainTripState t = npc.ride().trip().state().trip();
    final Optional<NpcTrainCarrierPose> loaded =
        NpcCreateTrainPoseAccess.loadedPose(npc.level().getServer(), t.seat());
    if (loaded.isEmpty()) {
      return null;
    }
    final NpcTrainWalkGeometry.Vec at =
        loaded.get().local(new NpcTrainWalkGeometry.Vec(npc.getX(), npc.getY(), npc.getZ()))
            .orElse(null);
    if (at == null) {
      return null;
    }
    // Example: NPC at local (0.5, 1, 2.2) and points reaching (3.4, 1, 5) give a box from (-1, 0,
    // 1) to (5, 4, 6): floors minus one below, ceilings plus one sideways and plus three upward.
    double x = at.x();
    double y = at.y();
    double z = at.z();
    double X = x;
    double Y = y;
    double Z = z;
    for (final NpcTrainWalkGeometry.Vec p : t.walk().points()) {
      x = Math.min(x, p.x());
      y = Math.min(y, p.y());
      z = Math.min(z, p.z());
      X = Math.max(X, p.x());
      Y = Math.max(Y, p.y());
      Z = Math.max(Z, p.z());
    }
    try {
      final NpcTrainWalkGeometry.Box b =
          new NpcTrainWalkGeometry.Box(Math.floor(x) - 1.0D, Math.floor(y) - 1.0D,
              Math.floor(z) - 1.0D, Math.ceil(X) + 1.0D, Math.ceil(Y) + 3.0D, Math.ceil(Z) + 1.0D);
      // Building a shape validates the region; an oversized one is rejected.
      new NpcTrainColdShape(b,
          new NpcTrainWalkGeometry.Box(-0.3D, 0.0D, -0.3D, 0.3D, 1.8D, 0.3D));
      return b;
    } catch (final IllegalArgumentException large) {
      return null;
    }
  }

  /**
   * Decides whether the walking entity can be captured now, checking in order that it still
   * exists, walks and can own its actor, that its location is not watched, that a collision watch
   * carried over from an earlier visit, that region and space are found, that no door stands open
   * at a stopped station, that a world body is at its anchor, that support validates, and that a
   * lease is free. Only when every check passes does an asynchronous capture start.
   */
  private static void nativeStep(final Session s, final Row r) throws IOException {
    final LorvifenNpcEntity npc = r.nativeBody.get();
    if (npc == null || npc.isRemoved() ||
        !walking(npc.ride().trip().state()) || !NpcActorAuthorityService.canOwn(npc)) {
      remove(s, r);
      return;
    }
    // Refreshes root from the store so the capture prepares against the current state.
    r.root = s.store.state(r.id);
    // While the location is watched the entity stays native; the collision watch is dropped so a
    // later attempt starts without it.
    if (NpcBackgroundDefinition.watched((ServerLevel) npc.level(),
        NpcActorAuthorityService.location(npc))) {
      if (r.collision != null) {
        NpcCreateTrainCollisionAccess.release(s.server, r.collision);
        r.collision = null;
      }
      r.retry = now(s) + 10L;
      return;
    }
    // A visit that starts without a watch never captures: it sets the watch up and retries after 1
    // tick, or after 20 when no watch could be made.
    final boolean first = r.collision == null;
    r.collision = NpcCreateTrainCollisionAccess.watch(npc, npc.ride().trip().state().trip().seat())
        .orElse(null);
    NpcCreateTrainPoseAccess.request(s.server, npc.ride().trip().state().trip().seat());
    if (r.collision == null || first) {
      r.retry = now(s) + (r.collision == null ? 20 : 1);
      return;
    }
    final NpcTrainWalkGeometry.Box bounds = region(npc);
    if (bounds == null) {
      r.retry = now(s) + 20L;
      return;
    }
    // floorFor returning true gives CARRIAGE space and false gives WORLD space; a WORLD body is
    // captured only when background execution is enabled for the entity.
    final NpcTrainColdBody.Space space = NpcCreateTrainCollisionAccess
        .floorFor(s.server, r.collision, npc, npc.ride().trip().state().trip().seat())
        ? NpcTrainColdBody.Space.CARRIAGE : NpcTrainColdBody.Space.WORLD;
    if (space == NpcTrainColdBody.Space.WORLD && !npc.backgroundEnabled()) {
      r.retry = now(s) + 20L;
      return;
    }
    final NpcTrainTripRuntime trip = npc.ride().trip().state();
    final NpcTrainJourneyPlan walk = trip.trip().walk();
    final NpcCreateWalkAccess.Frame frame = NpcCreateWalkAccess.stopped(s.server,
        trip.trip().seat(), walk.station());
    // While an AI-driven NPC waits at a stopped station whose walk door is valid and open, capture
    // is retried every tick.
    if (npc.backgroundEnabled() && !npc.isNoAi() && frame != null) {
      final NpcCreatePassengerPolicy.Point d = walk.door();
      final NpcCreateWalkAccess.Door door =
          NpcCreateWalkAccess.door(frame, new BlockPos(d.x(), d.y(), d.z()));
      if (door.valid() && door.open()) {
        r.retry = now(s) + 1L;
        return;
      }
    }
    // A world-space body must be within 0.08 of its board anchor, or its exit anchor during
    // EXIT_WALK, before capture.
    if (space == NpcTrainColdBody.Space.WORLD) {
      final NpcTrainWalkAnchor anchor =
          trip.trip().phase() == NpcTrainTripState.Phase.EXIT_WALK ? trip.exit() : trip.board();
      if (anchor == null
          || !anchor.near(NpcActorAuthorityService.location(npc), 0.08)) {
        r.retry = now(s) + 10L;
        return;
      }
    }
    // An empty probe retries after 2 ticks; a failed validation or a taken lease returns without
    // setting a delay, so the next due visit tries again.
    final Optional<NpcTrainColdSupportAccess.Probe> probe = NpcTrainColdSupportAccess.inspect(npc,
        UUID.randomUUID(), space, bounds, r.collision);
    if (probe.isEmpty()) {
      r.retry = now(s) + 2L;
      return;
    }
    final Optional<NpcTrainColdSupportAccess.Source> supported =
        NpcTrainColdSupportAccess.validate(s.server, npc, probe.get());
    if (supported.isEmpty() || !lease(s, r)) {
      return;
    }
    // The row stays pending until the callback runs on the server thread: a failure returns the
    // lease and waits 20 ticks, and success stores the capture ticket and prepared root and moves
    // to CAPTURE_REMOVE.
    r.pending = true;
    try {
    NpcTrainColdCaptureAccess
        .prepare(npc, supported.get(),
            NpcBackgroundExecutionService.trainClockRevision(s.server,
                npc.level().dimension().identifier().toString()), now(s))
        .whenComplete((ticket, error) -> game(s, () -> {
          r.pending = false;
          if (error != null) {
            release(s, r);
            r.retry = now(s) + 20L;
            return;
          }
          r.capture = ticket;
          r.root = ticket.prepared();
          r.phase = Phase.CAPTURE_REMOVE;
          r.retry = now(s) + 1L;
        }));
    } catch (final RuntimeException invalid) {
      // A synchronous throw from prepare clears pending and the lease before the exception reaches
      // tick, which then backs off 200 ticks.
      r.pending = false;
      release(s, r);
      throw invalid;
    }
  }

  /**
   * Second capture stage: removes the native entity under the ticket, then commits the capture in
   * storage.
   */
  private static void captureRemove(final Session s, final Row r) throws IOException {
    final NpcTrainColdCaptureAccess.Ticket ticket = r.capture;
    final LorvifenNpcEntity npc = r.nativeBody.get();
    // A lost ticket or entity leaves the decision to RECONCILE, which works from the stored
    // transition.
    if (ticket == null || npc == null) {
      r.phase = Phase.RECONCILE;
      return;
    }
    // A refused removal rolls the capture back through abortCapture with the ticket's source
    // bytes.
    if (!NpcTrainColdCaptureAccess.remove(s.server, ticket)) {
      abortCapture(s, r, npc, ticket.copySource());
      return;
    }
    r.pending = true;
    // On success the row becomes VIRTUAL with the clean root and decodes metadata from the
    // captured source bytes; a decoding failure only clears metadataDigest so virtualStep rereads
    // it. A failed commit keeps the tickets and lease for RECONCILE.
    NpcTrainColdCaptureAccess.commit(s.server, ticket).whenComplete((clean, failed) -> game(s, () -> {
      r.pending = false;
      if (failed != null) {
        r.phase = Phase.RECONCILE;
        r.retry = now(s) + 20L;
        return;
      }
      r.root = clean;
      r.phase = Phase.VIRTUAL;
      try {
        metadata(s, r, ticket.copySource());
      } catch (final IOException | RuntimeException invalid) {
        r.metadataDigest = null;
      }
      release(s, r);
      r.retry = now(s) + 1L;
    }));
  }

  /**
   * Rolls back a prepared capture: builds an abort ticket from the stored root and source bytes,
   * applies it, drops the row and hands the entity to native recovery. Any failure, synchronous or
   * in the callback, leaves the row in RECONCILE with a 200-tick back-off.
   */
  private static void abortCapture(
      final Session s,
      final Row r,
      final LorvifenNpcEntity npc,
      final byte[] source) throws IOException {
    r.pending = true;
    try {
    NpcTrainColdWorldBodyAccess.abortCapture(npc, r.root, source)
        .whenComplete((ticket, error) -> game(s, () -> {
          r.pending = false;
          if (error != null) {
            r.phase = Phase.RECONCILE;
            r.retry = now(s) + 200L;
            return;
          }
          try {
            NpcTrainColdWorldBodyAccess.apply(s.server, ticket);
            release(s, r);
            remove(s, r);
            NpcBackgroundExecutionService.nativeColdRecovery(npc);
          } catch (final IOException | RuntimeException invalid) {
            r.phase = Phase.RECONCILE;
            r.retry = now(s) + 200L;
          }
        }));
    } catch (final IOException | RuntimeException invalid) {
      r.pending = false;
      r.phase = Phase.RECONCILE;
      r.retry = now(s) + 200L;
    }
  }

  /**
   * Reads the stored body for the current root and decodes metadata only if the store still holds
   * that root when the read completes.
   */
  private static void readMetadata(final Session s, final Row r) {
    final CompletableFuture<byte[]> read =
        NpcBackgroundExecutionService.readTrainCold(s.server, r.root, null);
    // A null future means no read was started; the row keeps its state and is visited again on its
    // next turn.
    if (read == null) {
      return;
    }
    r.pending = true;
    read.whenComplete((body, error) -> game(s, () -> {
      r.pending = false;
      if (error != null) {
        r.retry = now(s) + 20L;
        return;
      }
      try {
        if (current(s, r)) {
          metadata(s, r, body);
        }
      } catch (final IOException | RuntimeException invalid) {
        r.retry = now(s) + 200L;
      }
    }));
  }

  // Checkpoints a runtime change unless it encodes to the stored execution.
  private static void quiet(final Session s, final Row r, final NpcTrainColdRuntime next) {
    // Comparing encoded strings avoids a store write on visits where the runtime did not change.
    if (next.encode().equals(r.root.execution())) {
      return;
    }
    r.pending = true;
    // A failed checkpoint keeps the old root; either way the next attempt waits 10 ticks.
    s.store.checkpointTrainColdIntent(r.root, next, UUID.randomUUID())
        .whenComplete((root, error) -> game(s, () -> {
          r.pending = false;
          if (error == null) {
            r.root = root;
          }
          r.retry = now(s) + 10L;
        }));
  }

  /**
   * Collects the local bounds of every other virtual row with a shape in the same train and
   * carriage as the pose, so a progress step can keep clear of them.
   */
  private static List<NpcTrainWalkGeometry.Box> occupied(
      final Session s,
      final Row own,
      final NpcTrainCarrierPose pose) {
    final ArrayList<NpcTrainWalkGeometry.Box> result = new ArrayList<>();
    for (final Row r : s.rows.values()) {
      if (r == own || r.root == null || !r.root.execution().startsWith("CW1|") ||
          r.shape == null) {
        continue;
      }
      final NpcTrainColdRuntime c = NpcTrainColdRuntime.decode(r.root.execution());
      if (c.capture().frame().train().equals(pose.train()) &&
          c.capture().frame().carriage() == pose.carriage()) {
        // A 65th match returns null, which makes virtualStep wait instead of stepping with a
        // truncated list.
        if (result.size() >= 64) {
          return null;
        }
        result.add(NpcTrainColdProgress.localBounds(r.shape, pose, c.local()));
      }
    }
    return result;
  }

  /**
   * One visit to a cold actor, in priority order: reread stale metadata, cancel when the clock or
   * schedule no longer matches, cancel a boarding walk whose train moved or is elsewhere, restore
   * when the body's point is active and either watched or ready, hold or resume on permission
   * changes, and otherwise read carriage geometry and checkpoint one progress step.
   */
  private static void virtualStep(final Session s, final Row r) throws IOException {
    // A root that is not a stable CW1| execution is handed to reconciliation.
    if (!r.root.execution().startsWith("CW1|")) {
      r.phase = Phase.RECONCILE;
      return;
    }
    // A stale digest only starts a read this visit; nothing else runs until metadata matches.
    if (!Objects.equals(r.metadataDigest, r.root.bodyDigest())) {
      readMetadata(s, r);
      return;
    }
    final NpcTrainColdRuntime cold = NpcTrainColdRuntime.decode(r.root.execution());
    final ServerLevel level = level(s, cold.capture().frame().dimension());
    if (level == null) {
      r.retry = now(s) + 20L;
      return;
    }
    final long tick = now(s);
    // Expected cold clock is the stored base plus the host clock's advance since metadata was
    // read; addExact and subtractExact throw on overflow, which tick turns into a 200-tick
    // back-off. Example: bases 5 and 40 with the host clock now at 43 give 8, and a stored
    // clockRevision other than 8 triggers a cancel.
    final long clock = Math.addExact(r.coldClockBase, Math.subtractExact(
        NpcBackgroundExecutionService.trainClockRevision(s.server,
            level.dimension().identifier().toString()), r.hostClockBase));
    // A permission change recorded in the runtime overrides the value read from settings.
    final boolean permission = cold.permissionChanged() ? cold.enabled() : r.permission;
    // Cancel is requested only while the actor may act and no cancel is pending: when the clock
    // drifted or the schedule no longer selects this trip's action and occurrence.
    if (permission && r.master && !r.noAi && !cold.cancelRequested() &&
        (clock != cold.clockRevision() || !r.schedule.selected(level.getOverworldClockTime(),
            r.id.getLeastSignificantBits(), r.sourceTrip.trip().action(), cold.occurrence()))) {
      // Cancel time never goes backwards: it takes the later of now and the runtime's simulation
      // time.
      quiet(s, r, cold.requestCancel(Math.max(tick, cold.simulation())));
      return;
    }
    final NpcCreatePassengerPolicy.Seat seat = r.sourceTrip.trip().seat();
    NpcCreateTrainPoseAccess.request(s.server, seat);
    // The loaded pose is preferred and the saved pose is the fallback.
    final Optional<NpcTrainCarrierPose> pose =
        NpcCreateTrainPoseAccess.loadedPose(s.server, seat)
            .or(() -> NpcCreateTrainPoseAccess.savedPose(s.server, seat));
    final NpcCreateTrainAccess.Model model = NpcCreateTrainAccess.find(s.server, seat);
    final NpcCreatePassengerPolicy.Observation observed =
        model == null ? null : NpcCreateTrainAccess.observe(model, seat, tick, false);
    // A boarding walk is cancelled when the observed train moves or stands at a station other than
    // the walk's, or when no train model is found for a world-space body.
    if (permission && r.master && !r.noAi && !cold.cancelRequested() &&
        cold.capture().role() == NpcTrainColdCapture.Role.BOARD_WALK &&
        ((observed != null && (observed.speed() != 0.0D || (observed.presentStation() != null &&
            !observed.presentStation().equals(r.sourceTrip.trip().walk().station())))) ||
            (model == null && r.space == NpcTrainColdBody.Space.WORLD))) {
      quiet(s, r, cold.requestCancel(Math.max(tick, cold.simulation())));
      return;
    }
    // World bodies use their stored world placement; carriage bodies map their local position
    // through the pose, and null skips the restore checks.
    final NpcTrainWalkGeometry.Vec point =
        r.space == NpcTrainColdBody.Space.WORLD ? r.placement.world() : pose
        .flatMap(p -> p.global(cold.local())).orElse(null);
    if (point != null && NpcBackgroundDefinition.active(level,
        new NpcActorAuthorityPolicy.Location(seat.dimension(), point.x(), point.y(), point.z()))) {
      final NpcActorAuthorityPolicy.Location at = new NpcActorAuthorityPolicy.Location(
          seat.dimension(), point.x(), point.y(), point.z());
      final boolean watched = NpcBackgroundDefinition.watched(level, at);
      // Without a watcher, restore also needs an acting actor with a reason to return: a pending
      // cancel, a world-space body, a geometry wait, or the cursor on the last walk point, for
      // example cursor 5 of a six-point walk; nativeReady then checks the train.
      final boolean action = permission && r.master && !r.noAi && (cold.cancelRequested() ||
          r.space == NpcTrainColdBody.Space.WORLD ||
          cold.status() == NpcTrainColdRuntime.Status.WAIT_GEOMETRY ||
          cold.cursor() == r.sourceTrip.trip().walk().points().size() - 1);
      if (watched || (action && nativeReady(s, r, cold))) {
        startRestore(s, r);
        return;
      }
    }
    // Without permission, master switch or AI, the runtime is held once; after it is PAUSED, or
    // while a cancel is pending, the row only polls every 20 ticks.
    if (!permission || !r.master || r.noAi) {
      if (cold.status() != NpcTrainColdRuntime.Status.PAUSED && !cold.cancelRequested()) {
        quiet(s, r, cold.hold(Math.max(tick, cold.simulation())));
      } else {
        r.retry = tick + 20L;
      }
      return;
    }
    // A pending cancel never takes progress steps; it waits for the restore checks above to
    // succeed.
    if (cold.cancelRequested()) {
      r.retry = tick + 20L;
      return;
    }
    // Resuming from PAUSED rebuilds the runtime with the current permission, status WAIT_GEOMETRY
    // and simulation time no earlier than now.
    if (cold.status() == NpcTrainColdRuntime.Status.PAUSED) {
      quiet(s, r, new NpcTrainColdRuntime(cold.capture(), cold.custodyEpoch(), cold.revision(),
          permission, false, cold.clockRevision(), cold.occurrence(), Math.max(tick,
          cold.simulation()), cold.cursor(), cold.local(),
          NpcTrainColdRuntime.Status.WAIT_GEOMETRY, cold.permissionChanged()));
      return;
    }
    // Only carriage bodies with a known pose take progress steps; other rows wait here.
    if (r.space != NpcTrainColdBody.Space.CARRIAGE || pose.isEmpty()) {
      r.retry = tick + 10L;
      return;
    }
    // The pose returned with the geometry is used for occupancy and for the step, so both agree
    // with the same observation.
    final Optional<NpcCreateColdGeometryAccess.Observation> geometry =
        NpcCreateColdGeometryAccess.read(s.server, seat, r.shape.region());
    if (geometry.isEmpty()) {
      r.retry = tick + 10L;
      return;
    }
    // Other rows' bounds are computed against this observation's pose.
    final List<NpcTrainWalkGeometry.Box> occupants = occupied(s, r, geometry.get().pose());
    if (occupants == null) {
      r.retry = tick + 10L;
      return;
    }
    // The proposed step is checkpointed on every visit that reaches here, with the row pending
    // until the store answers; a failure keeps the old root.
    final NpcTrainColdProgress.Step step = NpcTrainColdProgress.propose(cold, r.sourceTrip,
        r.shape, geometry.get().pose(), geometry.get().geometry(), Math.max(tick, cold.simulation()),
        r.speed, occupants);
    r.pending = true;
    s.store.checkpointTrainColdProgress(r.root, step, UUID.randomUUID())
        .whenComplete((root, error) -> game(s, () -> {
          r.pending = false;
          if (error == null) {
            r.root = root;
          }
          r.retry = now(s) + 10L;
        }));
  }

  /**
   * A world-space body with a pending cancel is ready at once; otherwise the train must be stopped
   * at the walk's station with the walk's door valid and open, and still stopped when checked.
   */
  private static boolean nativeReady(
      final Session s,
      final Row r,
      final NpcTrainColdRuntime cold) {
    if (r.space == NpcTrainColdBody.Space.WORLD && cold.cancelRequested()) {
      return true;
    }
    final NpcTrainTripState t = r.sourceTrip.trip();
    final NpcCreateWalkAccess.Frame frame =
        NpcCreateWalkAccess.stopped(s.server, t.seat(), t.walk().station());
    if (frame == null) {
      return false;
    }
    final NpcCreatePassengerPolicy.Point d = t.walk().door();
    final NpcCreateWalkAccess.Door door =
        NpcCreateWalkAccess.door(frame, new BlockPos(d.x(), d.y(), d.z()));
    return door.valid() && door.open() && NpcCreateWalkAccess.stillStopped(frame);
  }

  /**
   * Begins a restore under a lease: reads the stored body, prepares a restore ticket when the
   * store still holds the same root, then enters RESTORE_CREATE with the prepared root. Every
   * failure returns the lease and waits 20 ticks, leaving the body virtual.
   */
  private static void startRestore(final Session s, final Row r) {
    if (!lease(s, r)) {
      return;
    }
    // A null future means no read started; the lease is returned so another row can use it.
    final CompletableFuture<byte[]> read =
        NpcBackgroundExecutionService.readTrainCold(s.server, r.root, null);
    if (read == null) {
      release(s, r);
      return;
    }
    r.pending = true;
    read.whenComplete((body, error) -> game(s, () -> {
      r.pending = false;
      if (error != null || !current(s, r)) {
        release(s, r);
        r.retry = now(s) + 20L;
        return;
      }
      try {
        // pending is set again because the outer callback has just cleared it before this second
        // asynchronous step.
        r.pending = true;
        NpcTrainColdRestoreAccess.prepare(s.server, r.root, body)
            .whenComplete((ticket, failed) -> game(s, () -> {
              r.pending = false;
              if (failed != null) {
                release(s, r);
                r.retry = now(s) + 20L;
                return;
              }
              r.restore = ticket;
              r.root = ticket.prepared();
              r.phase = Phase.RESTORE_CREATE;
              r.retry = now(s) + 1L;
            }));
      } catch (final IOException | RuntimeException invalid) {
        r.pending = false;
        release(s, r);
        r.retry = now(s) + 20L;
      }
    }));
  }

  /**
   * Backs out of a restore that has not been admitted: the store abort returns a clean root and
   * the row resumes VIRTUAL. A failure or synchronous throw sends the row to RECONCILE with a
   * 200-tick back-off.
   */
  private static void abortRestore(final Session s, final Row r) {
    if (r.restore == null) {
      r.phase = Phase.RECONCILE;
      return;
    }
    // An admitted restore is never aborted here; it is driven on to RESTORE_WRITE instead.
    if (r.restore.admitted()) {
      r.phase = Phase.RESTORE_WRITE;
      r.retry = now(s) + 20L;
      return;
    }
    r.pending = true;
    try {
      NpcTrainColdRestoreAccess.abortUnadmitted(s.server, r.restore)
          .whenComplete((clean, error) -> game(s, () -> {
            r.pending = false;
            if (error != null) {
              release(s, r);
              r.phase = Phase.RECONCILE;
              r.retry = now(s) + 200L;
              return;
            }
            r.root = clean;
            release(s, r);
            r.phase = Phase.VIRTUAL;
            r.retry = now(s) + 20L;
          }));
    } catch (final RuntimeException uncertain) {
      r.pending = false;
      release(s, r);
      r.phase = Phase.RECONCILE;
      r.retry = now(s) + 200L;
    }
  }

  /**
   * Runs one restore stage per visit: create the entity, commit the restore unless the ticket
   * already holds a commit, admit it, then wait for the native body to be written and finish,
   * which removes the row. Failures before admission abort the restore; after admission the write
   * stage is retried after 200 ticks.
   */
  private static void restoreStep(final Session s, final Row r) throws IOException {
    if (r.restore == null) {
      r.phase = Phase.RECONCILE;
      return;
    }
    try {
      switch (r.phase) {
        case RESTORE_CREATE -> {
          NpcTrainColdRestoreAccess.create(s.server, r.restore);
          // A ticket that already holds a commit, as after restoreReconcile, skips the store
          // commit.
          r.phase = r.restore.committed() == null ? Phase.RESTORE_COMMIT : Phase.RESTORE_ADMIT;
          r.retry = now(s) + 1L;
        }
        case RESTORE_COMMIT -> {
          r.pending = true;
          NpcTrainColdRestoreAccess.commit(s.server, r.restore)
              .whenComplete((root, error) -> game(s, () -> {
                r.pending = false;
                if (error != null) {
                  abortRestore(s, r);
                  return;
                }
                r.root = root;
                r.phase = Phase.RESTORE_ADMIT;
                r.retry = now(s) + 1L;
              }));
        }
        case RESTORE_ADMIT -> {
          if (!NpcTrainColdRestoreAccess.admit(s.server, r.restore)) {
            abortRestore(s, r);
            return;
          }
          r.phase = Phase.RESTORE_WRITE;
          r.retry = now(s) + 1L;
        }
        case RESTORE_WRITE -> {
          // Finishing needs the native body written; until then a save is requested each visit,
          // retried after 1 tick when submitted and 20 otherwise.
          if (NpcTrainColdRestoreAccess.nativeWritten(s.server, r.restore)) {
            r.pending = true;
            // Read before finish because remove later nulls r.restore through release, yet the
            // entity must still be tracked afterwards.
            final LorvifenNpcEntity original = r.restore.original();
            NpcTrainColdRestoreAccess.finish(s.server, r.restore)
                .whenComplete((clean, error) -> game(s, () -> {
                  r.pending = false;
                  if (error != null) {
                    // A failed finish leaves the row in RESTORE_WRITE to try again later.
                    r.retry = now(s) + 200L;
                    return;
                  }
                  remove(s, r);
                  if (original != null && !original.isRemoved()) {
                    NpcWorldData.track(original);
                  }
                }));
            return;
          }
          final boolean submitted =
              NpcTrainColdRestoreAccess.requestSave(s.server, r.restore);
          r.retry = now(s) + (submitted ? 1 : 20);
        }
        default -> r.phase = Phase.RECONCILE;
      }
    } catch (final IOException | RuntimeException invalid) {
      // pending is cleared because the throw may come after it was set for the commit or finish
      // call.
      r.pending = false;
      if (r.restore.admitted()) {
        r.phase = Phase.RESTORE_WRITE;
        r.retry = now(s) + 200L;
      } else {
        abortRestore(s, r);
      }
    }
  }

  /**
   * Resolves a stored capture transition. While PREPARED with no registered entity, only a removed
   * capture ticket can be committed, otherwise the row waits; with an entity, a PREPARED capture
   * is aborted from the stored source. Past PREPARED, the entity's committed source is discarded
   * before the store finishes the capture and the row becomes VIRTUAL.
   */
  private static void captureReconcile(
      final Session s,
      final Row r,
      final NpcTrainColdTransition value) {
    final LorvifenNpcEntity npc = NpcActorAuthorityService.registeredOriginal(s.server, r.id);
    // This branch runs without reading the body, since it only commits from the ticket or waits.
    if (r.root.phase() == NpcActorAuthorityPolicy.Phase.PREPARED && npc == null) {
      if (r.capture != null && r.capture.removed()) {
        r.pending = true;
        NpcTrainColdCaptureAccess.commit(s.server, r.capture)
            .whenComplete((root, error) -> game(s, () -> {
              r.pending = false;
              if (error == null) {
                r.root = root;
                r.phase = Phase.VIRTUAL;
                release(s, r);
              }
              r.retry = now(s) + 20L;
            }));
      } else {
        r.retry = now(s) + 20L;
      }
      return;
    }
    // A null future means no read started; the row is revisited without waiting for a delay.
    final CompletableFuture<byte[]> read =
        NpcBackgroundExecutionService.readTrainCold(s.server, r.root, null);
    if (read == null) {
      return;
    }
    r.pending = true;
    read.whenComplete((source, error) -> game(s, () -> {
      r.pending = false;
      if (error != null || !current(s, r)) {
        r.retry = now(s) + 20L;
        return;
      }
      try {
        if (r.root.phase() == NpcActorAuthorityPolicy.Phase.PREPARED) {
          if (npc != null && !npc.isRemoved()) {
            abortCapture(s, r, npc, source);
          } else {
            r.retry = now(s) + 20L;
          }
          return;
        }
        // When a registered entity remains, its committed source must be discarded first; a
        // refusal retries after 200 ticks without finishing the capture.
        if (npc != null && !NpcTrainColdCaptureAccess.discardCommittedSource(npc, r.root, source)) {
          r.retry = now(s) + 200L;
          return;
        }
        // Finishing moves the stored execution out of the transition; success returns the row to
        // VIRTUAL and frees its tickets and lease.
        r.pending = true;
        s.store.finishTrainColdCapture(r.root, UUID.randomUUID())
            .whenComplete((root, failed) -> game(s, () -> {
              r.pending = false;
              if (failed != null) {
                r.retry = now(s) + 20L;
                return;
              }
              r.root = root;
              r.phase = Phase.VIRTUAL;
              release(s, r);
              r.retry = now(s) + 1L;
            }));
      } catch (final IOException | RuntimeException invalid) {
        r.retry = now(s) + 200L;
      }
    }));
  }

  /**
   * Resumes a stored restore transition under a lease: reads the proposal body for the current
   * root, then the source body for the transition's prepared digest, and rebuilds the restore
   * ticket with the registered entity if there is one. Each failed read or changed root returns
   * the lease and waits 20 ticks.
   */
  private static void restoreReconcile(
      final Session s,
      final Row r,
      final NpcTrainColdTransition value) {
    if (!lease(s, r)) {
      return;
    }
    final CompletableFuture<byte[]> read =
        NpcBackgroundExecutionService.readTrainCold(s.server, r.root, null);
    if (read == null) {
      release(s, r);
      return;
    }
    r.pending = true;
    read.whenComplete((proposal, error) -> game(s, () -> {
      r.pending = false;
      if (error != null || !current(s, r)) {
        release(s, r);
        r.retry = now(s) + 20L;
        return;
      }
      // The second read asks for the body by the prepared digest, not the current one.
      final CompletableFuture<byte[]> source =
          NpcBackgroundExecutionService.readTrainCold(s.server, r.root,
              value.preparedBodyDigest());
      if (source == null) {
        release(s, r);
        r.retry = now(s) + 20L;
        return;
      }
      r.pending = true;
      source.whenComplete((bytes, failed) -> game(s, () -> {
        r.pending = false;
        if (failed != null || !current(s, r)) {
          release(s, r);
          r.retry = now(s) + 20L;
          return;
        }
        try {
          final LorvifenNpcEntity original =
              NpcActorAuthorityService.registeredOriginal(s.server, r.id);
          r.restore = NpcTrainColdRestoreAccess
              .resume(s.server, r.root, proposal, bytes, original);
          // An admitted ticket goes straight to RESTORE_WRITE; otherwise the row re-enters
          // RESTORE_CREATE with the committed root, or the prepared one when nothing was
          // committed.
          if (r.restore.admitted()) {
            r.phase = Phase.RESTORE_WRITE;
            r.retry = now(s) + 1L;
          } else {
            r.root = r.restore.committed() == null ? r.restore.prepared() : r.restore.committed();
            r.phase = Phase.RESTORE_CREATE;
            r.retry = now(s) + 1L;
          }
        } catch (final IOException | RuntimeException invalid) {
          release(s, r);
          r.retry = now(s) + 200L;
        }
      }));
    }));
  }

  /**
   * Rows whose execution is not a CT1| transition move to VIRTUAL for CW1| or NATIVE otherwise,
   * with no further work this visit. Transition kinds without a branch leave the row in RECONCILE
   * for its next turn.
   */
  private static void reconcile(final Session s, final Row r) {
    if (r.root == null || !r.root.execution().startsWith("CT1|")) {
      r.phase = r.root != null && r.root.execution().startsWith("CW1|")
          ? Phase.VIRTUAL : Phase.NATIVE;
      return;
    }
    final NpcTrainColdTransition value = NpcTrainColdTransition.decode(r.root.execution());
    switch (value.kind()) {
      case CAPTURE_PENDING -> captureReconcile(s, r, value);
      case RESTORE_PENDING -> restoreReconcile(s, r, value);
      // A restore abort rebase is finished in the store and returns to VIRTUAL; a failure keeps
      // the row here and retries after 20 ticks.
      case RESTORE_ABORT_REBASE -> {
        r.pending = true;
        s.store.finishTrainColdVirtualAbortRoot(r.root, UUID.randomUUID())
            .whenComplete((root, error) -> game(s, () -> {
              r.pending = false;
              if (error == null) {
                r.root = root;
                r.phase = Phase.VIRTUAL;
                release(s, r);
              }
              r.retry = now(s) + 20L;
            }));
      }
      // A capture abort rebase hands any registered entity to native recovery and drops the row.
      case CAPTURE_ABORT_REBASE -> {
        final LorvifenNpcEntity npc = NpcActorAuthorityService.registeredOriginal(s.server, r.id);
        if (npc != null) {
          NpcBackgroundExecutionService.nativeColdRecovery(npc);
        }
        remove(s, r);
      }
      default -> {
      }
    }
  }

  /**
   * Driven on the server thread every server tick; nothing runs while the store is unavailable.
   */
  public static void tick(final MinecraftServer server) {
    final Session s = SERVERS.get(server);
    if (s == null || s.closed || !server.isSameThread() || !s.store.available()) {
      return;
    }
    // Visits at most two queued rows per tick, rotating them to the back.
    int count = Math.min(2, s.queue.size());
    while (count-- > 0 && !s.queue.isEmpty()) {
      final UUID id = s.queue.removeFirst();
      final Row r = s.rows.get(id);
      if (r == null) {
        continue;
      }
      // A live id goes back to the queue before any check, so skipped and failing rows keep their
      // turn order.
      s.queue.addLast(id);
      // Pending rows, rows in back-off and actors whose store state is not yet durable are skipped
      // this turn.
      if (r.pending || r.retry > now(s) || !s.store.durable(id)) {
        continue;
      }
      // When the store moved on without this row, tickets and lease are returned, metadata is
      // marked stale and the phase is rederived from the stored execution exactly as in observe.
      final NpcActorAuthorityPolicy.State actual = s.store.state(id);
      if (!Objects.equals(actual, r.root)) {
        release(s, r);
        r.root = actual;
        r.metadataDigest = null;
        r.phase = actual != null && NpcTrainColdJournal.execution(actual.execution())
            ? actual.execution().startsWith("CW1|")
            ? Phase.VIRTUAL : Phase.RECONCILE : Phase.NATIVE;
      }
      try {
        switch (r.phase) {
          case NATIVE -> nativeStep(s, r);
          case CAPTURE_REMOVE -> captureRemove(s, r);
          case VIRTUAL -> virtualStep(s, r);
          case RECONCILE -> reconcile(s, r);
          default -> restoreStep(s, r);
        }
      } catch (final IOException | RuntimeException invalid) {
        // Any synchronous failure in a step keeps the phase and backs the row off 200 ticks.
        r.retry = now(s) + 200L;
      }
    }
  }

  /**
   * Builds a read-only JSON report for one actor on the server thread; an off-thread call or an
   * actor without a cold-journal execution gets an empty object. Transitions are decoded through
   * their cold runtime, and a position is reported only for a stable execution with fresh
   * metadata.
   */
  public static JsonObject status(final MinecraftServer server, final UUID id) {
    final JsonObject result = new JsonObject();
    if (server == null || !server.isSameThread()) {
      return result;
    }
    final NpcActorAuthorityStore store = NpcActorAuthorityService.store(server);
    final NpcActorAuthorityPolicy.State root = store.state(id);
    if (root == null || !NpcTrainColdJournal.execution(root.execution())) {
      return result;
    }
    final Session session = SERVERS.get(server);
    final Row row = session == null ? null : session.rows.get(id);
    final boolean stable = root.execution().startsWith("CW1|");
    result.addProperty("trainCustody", true);
    result.addProperty("virtual", root.token().owner() == NpcActorAuthorityPolicy.Owner.DNPC_VIRTUAL);
    result.addProperty("revision", root.settingsRevision());
    result.addProperty("positionAvailable", false);
    final boolean metadata =
        row != null && Objects.equals(row.metadataDigest, root.bodyDigest());
    // row is never null when this is read, because metadata already requires a row.
    result.addProperty("editable", stable && metadata && !row.pending && store.available() &&
        store.durable(id) && Objects.equals(row.root, root));
    try {
      final NpcTrainColdRuntime cold =
          stable ? NpcTrainColdRuntime.decode(root.execution())
              : NpcTrainColdTransition.decode(root.execution()).cold();
      final NpcTrainColdCapture.Frame frame = cold.capture().frame();
      result.addProperty("train", frame.train().toString());
      result.addProperty("carriage", frame.carriage());
      result.addProperty("cursor", cold.cursor());
      result.addProperty("cancelPending", cold.cancelRequested());
      result.addProperty("permissionKnown", cold.permissionChanged() || metadata);
      final boolean permission =
          cold.permissionChanged() ? cold.enabled() : metadata && row.permission;
      if (cold.permissionChanged() || metadata) {
        result.addProperty("enabled", permission);
      }
      // The first matching condition wins, from reconciliation and saving through cancel, missing
      // metadata, AI, master switch and permission, down to walking versus waiting. Example: a
      // stable, durable actor with a pending cancel reports train_cold_cancel_pending whatever its
      // permission.
      final String status = !stable ? "train_cold_reconciliation" :
          !store.available() ? "saving_unavailable" :
              !store.durable(id) || (row != null && row.pending) ? "saving" :
                  cold.cancelRequested() ? "train_cold_cancel_pending" :
                      !metadata ? "train_cold_reconciliation" :
                          row.noAi ? "train_cold_no_ai" :
                              !row.master ? "train_cold_master_paused" :
                                  !permission ? "train_cold_disabled" :
                                      cold.status() == NpcTrainColdRuntime.Status.WALKING_INTENT ?
                                          "train_cold_walking" : "train_cold_waiting";
      result.addProperty("status", status);
      if (stable && metadata) {
        // Position uses the same choice as virtualStep: world placement, or the local position
        // mapped through the loaded or else saved pose.
        final NpcTrainWalkGeometry.Vec point =
            row.space == NpcTrainColdBody.Space.WORLD ? row.placement.world() :
                row.sourceTrip == null ? null : NpcCreateTrainPoseAccess
                    .loadedPose(server, row.sourceTrip.trip().seat())
                    .or(() -> NpcCreateTrainPoseAccess
                        .savedPose(server, row.sourceTrip.trip().seat()))
                    .flatMap(p -> p.global(cold.local())).orElse(null);
        if (point != null) {
          result.addProperty("positionAvailable", true);
          result.addProperty("dimension", frame.dimension());
          result.addProperty("x", point.x());
          result.addProperty("y", point.y());
          result.addProperty("z", point.z());
        }
      }
    } catch (final IllegalArgumentException invalid) {
      // A runtime that fails to decode is reported as not editable and in reconciliation;
      // properties added before the failure remain.
      result.addProperty("editable", false);
      result.addProperty("status", "train_cold_reconciliation");
    }
    return result;
  }

  /**
   * True for any cold-journal execution, stable or in transition; it does not need a session.
   */
  public static boolean managed(final MinecraftServer server, final UUID id) {
    final NpcActorAuthorityPolicy.State root = NpcActorAuthorityService.store(server).state(id);
    return root != null && NpcTrainColdJournal.execution(root.execution());
  }

  /**
   * Changes the stored unloaded-execution permission of a stable cold actor. The caller's revision
   * must equal the stored settings revision and the row must be idle with fresh metadata, or the
   * future fails with conflict; an off-thread call fails with thread.
   */
  public static CompletableFuture<Void> setEnabled(
      final MinecraftServer server,
      final UUID id,
      final long revision,
      final boolean enabled) {
    if (!server.isSameThread()) {
      return CompletableFuture.failedFuture(new IllegalStateException("thread"));
    }
    initialize(server);
    final Session s = SERVERS.get(server);
    Row r = s.rows.get(id);
    final NpcActorAuthorityPolicy.State root = s.store.state(id);
    if (s.closed || root == null || !root.execution().startsWith("CW1|") ||
        root.settingsRevision() != revision || !s.store.durable(id) || (r != null && r.pending)) {
      return CompletableFuture.failedFuture(new IllegalArgumentException("conflict"));
    }
    // A missing row is created and queued even though this request then fails the digest check;
    // its first VIRTUAL visit reads metadata so a later request can succeed.
    if (r == null) {
      r = new Row(id, root, Phase.VIRTUAL);
      add(s, r);
    }
    final Row row = r;
    if (!Objects.equals(row.metadataDigest, root.bodyDigest())) {
      return CompletableFuture.failedFuture(new IllegalArgumentException("conflict"));
    }
    final NpcTrainColdRuntime cold = NpcTrainColdRuntime.decode(root.execution());
    // A request equal to the effective permission, stored change first and settings otherwise,
    // completes at once without writing.
    final boolean actual = cold.permissionChanged() ? cold.enabled() : row.permission;
    if (actual == enabled) {
      return CompletableFuture.completedFuture(null);
    }
    // Permission time is no earlier than the runtime's simulation time.
    final NpcTrainColdRuntime next =
        cold.permission(enabled, Math.max(now(s), cold.simulation()));
    row.pending = true;
    final CompletableFuture<Void> result = new CompletableFuture<>();
    // The returned future completes on the server thread after the checkpoint; meanwhile the row
    // is pending, so tick skips it and further setEnabled calls fail with conflict.
    s.store.checkpointTrainColdPermission(root, next, UUID.randomUUID())
        .whenComplete((stored, error) -> game(s, () -> {
          row.pending = false;
          if (error != null) {
            result.completeExceptionally(error);
          } else {
            row.root = stored;
            row.retry = now(s) + 1L;
            result.complete(null);
          }
        }));
    return result;
  }
}
