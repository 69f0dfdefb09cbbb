/*
 * Coordinates background work on each server, one NPC at a time, by moving it from a queue of
 * requests into native work done by the loaded entity. tick drives the flow: it first supervises
 * the current worker, then finishes a pending settings read and compiles the work domain, then
 * takes the head of the queue through a world-access broker claim and an entity restore. The
 * Session holds the queue, per-actor status strings and retry deadlines, with single slots for the
 * request being read and the active worker. canRun, safeHandoff, egress and returnGoal let the
 * entity side decide whether it may work and how it walks back to its start. stopping closes a
 * session so tick and request do nothing; stopped later removes it.
 */
package net.lorvifen.npc;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.lorvifen.npc.compat.NpcCreateJobs;
import net.lorvifen.npc.core.NpcActorAuthorityPolicy;
import net.lorvifen.npc.core.NpcBackgroundPolicy;
import net.lorvifen.npc.core.NpcCreateFactoryState;
import net.lorvifen.npc.core.NpcCreateJobSettings;
import net.lorvifen.npc.core.NpcCreateJobState;
import net.lorvifen.npc.core.NpcKineticWorkState;
import net.lorvifen.npc.core.NpcWorkCargo;
import net.lorvifen.npc.core.NpcWorkTrail;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.goal.Goal;

public final class NpcNativeWorkService {
  /**
   * Sessions are keyed by server identity. The class lock guards only this map, through
   * initialize, get and stopped.
   */
  private static final Map<MinecraftServer, Session> SERVERS = new IdentityHashMap<>();

  /**
   * One native-work request: the root entry index, the action index (negative means the root
   * itself), the schedule occurrence and the start location.
   */
  private static final class Request {
    NpcActorAuthorityPolicy.State state;
    final int root, action;
    final long occurrence;
    final NpcActorAuthorityPolicy.Location at;
    /**
     * NaN means there is no previous sample, so the first supervised tick counts as zero movement.
     */
    double lastX = Double.NaN, lastY, lastZ;
    NpcWorkDomainRegistry.Domain domain;
    /**
     * Filled in only after the body is read and compiled. definitionMatches compares the live
     * entry against these values.
     */
    String entryId = "", definition = "";
    /**
     * Set once the broker accepts the domain claim, so tick does not ask for it again on every
     * tick.
     */
    boolean submitted;
    final NpcWorkTrail trail;

    /**
     * Cache of the last egress check. It is reused only when the location, trail version, cell
     * stamp, width and height all match.
     */
    NpcActorAuthorityPolicy.Location verifiedAt;
    long verifiedVersion = -1L, verifiedStamp;
    double verifiedWidth, verifiedHeight;
    boolean verifiedEgress;
    List<NpcActorAuthorityPolicy.Location> verifiedRoute = List.of();

    Request(NpcActorAuthorityPolicy.State s, int r, int a, long o, NpcActorAuthorityPolicy.Location l) {
      state = s;
      root = r;
      action = a;
      occurrence = o;
      at = l;
      trail = new NpcWorkTrail(l);
    }

    /**
     * The key leaves out the location and settings revision, so a backoff covers the same
     * scheduled slot, for example "actorUuid/2/-1/17".
     */
    String retryKey() {
      return state.token().actor() + "/" + root + "/" + action + "/" + occurrence;
    }

    /**
     * A match only refreshes the state in request. It does not cancel the broker claim.
     */
    boolean same(Request other) {
      return state.token().equals(other.state.token()) && state.settingsRevision() == other.state.settingsRevision()
          && root == other.root && action == other.action && occurrence == other.occurrence && at.equals(other.at);
    }
  }

  private static final class Session {
    /**
     * Kept in insertion order and keyed by actor, so each actor has at most one pending request
     * and tick serves the oldest first.
     */
    final LinkedHashMap<UUID, Request> queue = new LinkedHashMap<>();
    /**
     * Holds the last status per actor, capped at 1024 entries by reason().
     */
    final LinkedHashMap<UUID, String> reasons = new LinkedHashMap<>();
    /**
     * Maps a retryKey to the overworld game time before which request refuses that slot. tick caps
     * it at 1024 entries.
     */
    final LinkedHashMap<String, Long> retry = new LinkedHashMap<>();
    /**
     * reading holds the request whose body is loading into body. worker holds the request whose
     * NPC has been restored for native work.
     */
    Request reading, worker;
    CompletableFuture<byte[]> body;
    /**
     * The entry object captured from the live NPC once definitionMatches passes. Later checks
     * compare by reference.
     */
    NpcDayCycle.Entry nativeEntry;
    boolean closed;
    /**
     * restoringUntil is the game time up to which a missing worker entity is tolerated after
     * restore.
     */
    long reads, restores, restoringUntil;
  }

  private NpcNativeWorkService() {}

  public static synchronized void initialize(MinecraftServer server) {
    SERVERS.computeIfAbsent(server, item -> new Session());
  }

  private static synchronized Session get(MinecraftServer server) {
    return SERVERS.get(server);
  }

  /**
   * Empties the queue and the read and worker slots. Reasons and retry deadlines stay until
   * stopped removes the session.
   */
  public static void stopping(MinecraftServer server) {
    Session s = get(server);
    if (s != null) {
      s.closed = true;
      s.body = null;
      s.reading = null;
      s.worker = null;
      s.queue.clear();
    }
  }

  public static synchronized void stopped(MinecraftServer server) {
    SERVERS.remove(server);
    NpcCookingBackgroundService.stopped(server);
    NpcFactoryBackgroundService.stopped(server);
  }

  /**
   * Null entries and entries whose activity is not WORK are never supported.
   */
  public static boolean supported(NpcDayCycle.Entry entry) {
    if (entry == null || entry.activity != NpcDayCycle.Activity.WORK) {
      return false;
    }
    return switch (entry.work) {
      case MINE, FARM, LUMBER, HAUL, COOK, CREATE_CRANK, CREATE_VALVE, CREATE_CONTROL, CREATE_PROCESS,
          CREATE_PACKAGE_DELIVERY -> true;
      default -> false;
    };
  }

  /**
   * True if the actor is queued, being read, or is the current worker.
   */
  static boolean busy(MinecraftServer server, UUID actor) {
    Session s = get(server);
    return s != null && (s.queue.containsKey(actor) || s.reading != null && s.reading.state.token().actor()
        .equals(actor) || s.worker != null && s.worker.state.token().actor().equals(actor));
  }

  /**
   * Returns the floored start height only while this NPC is the COOK worker at an unwatched
   * location, so 64.7 gives 64. Otherwise it returns null.
   */
  static Integer pathFloor(LorvifenNpcEntity npc) {
    Session s = npc.level().getServer() == null ? null : get(npc.level().getServer());
    Request q = s == null ? null : s.worker;
    return q != null && q.state.token().actor().equals(npc.getUUID()) && q.domain.kind().equals("COOK") && !NpcBackgroundDefinition.watched((ServerLevel) npc.level(), NpcActorAuthorityService.location(npc)) ? Integer.valueOf((int) Math.floor(q.at.y())) : null;
  }

  /**
   * Fails first on a non-server level or on space that is unsafe for the NPC's size. A worker that
   * may not run hands off at once within 0.125 blocks of its start, and otherwise only with a
   * verified egress route.
   */
  public static boolean safeHandoff(LorvifenNpcEntity npc) {
    if (!(npc.level() instanceof ServerLevel level)) {
      return false;
    }
    NpcActorAuthorityPolicy.Location at = NpcActorAuthorityService.location(npc);
    if (!NpcBackgroundDefinition.safe(level, at, NpcBackgroundDefinition.width(npc), npc.getBbHeight())) {
      return false;
    }
    Session s = get(level.getServer());
    Request q = s == null ? null : s.worker;
    if (q != null && q.state.token().actor().equals(npc.getUUID()) && !canRun(npc)) {
      if (NpcBackgroundPolicy.distance(q.at, at) <= 0.125) {
        return true;
      }
      return verifiedEgress(npc, q, at);
    }
    return true;
  }

  private static boolean verifiedEgress(LorvifenNpcEntity npc, Request q, NpcActorAuthorityPolicy.Location at) {
    // The stamp is for the 16-block cell that holds at. floorDiv keeps negative coordinates right:
    // x = -1 falls in cell -1, not 0.
    long stamp = NpcWorldData.backgroundStamp(npc.level().getServer(), NpcBackgroundDefinition.cellKey(at
        .dimension(), Math.floorDiv((int) Math.floor(at.x()), 16), Math.floorDiv((int) Math.floor(at.z()), 16)));
    if (at.equals(q.verifiedAt) && q.verifiedVersion == q.trail.version() && q.verifiedStamp == stamp && q.verifiedWidth == NpcBackgroundDefinition.width(npc) && q.verifiedHeight == npc.getBbHeight()) {
      return q.verifiedEgress;
    }
    List<NpcActorAuthorityPolicy.Location> route = q.trail.reverse(at);
    boolean valid = !route.isEmpty();
    // One budget is shared by every clearLink call, corner attempts included. It is an array so
    // clearLink can decrement it.
    int[] remaining = {256};
    ArrayList<NpcActorAuthorityPolicy.Location> verified = new ArrayList<>();
    if (valid) {
      verified.add(route.get(0));
    }

    // When a domain is set, each trail point must stay in the domain center's dimension and cell.
    // The center's x and z are compared as cell coordinates.
    for (int i = 1; valid && i < route.size(); ++i) {
      NpcActorAuthorityPolicy.Location a = verified.get(verified.size() - 1), b = route.get(i);
      if (q.domain != null && (!b.dimension().equals(q.domain.center().dimension())
          || Math.floorDiv((int) Math.floor(b.x()), 16) != q.domain.center().x()
          || Math.floorDiv((int) Math.floor(b.z()), 16) != q.domain.center().z())) {
        valid = false;
        break;
      }
      // If the direct link is blocked, the loop tries two corners at a's height: first moving
      // along x then z, then the reverse. The first corner with both legs clear is inserted.
      if (!clearLink(npc, a, b, remaining)) {
        boolean repaired = false;
        for (NpcActorAuthorityPolicy.Location corner : List.of(
            new NpcActorAuthorityPolicy.Location(a.dimension(), a.x(), a.y(), b.z()),
            new NpcActorAuthorityPolicy.Location(a.dimension(), b.x(), a.y(), a.z()))) {
          if (clearLink(npc, a, corner, remaining) && clearLink(npc, corner, b, remaining)) {
            verified.add(corner);
            repaired = true;
            break;
          }
        }
        if (!repaired) {
          valid = false;
          break;
        }
      }
      // b is added in both cases. A route holding more than 129 points sets valid to false, and
      // the loop condition then stops the loop.
      verified.add(b);
      if (verified.size() > 129) {
        valid = false;
      }
    }
    // The result is cached even when invalid, so a failed check is not repeated until one of its
    // inputs changes.
    q.verifiedRoute = valid ? List.copyOf(verified) : List.of();
    q.verifiedAt = at;
    q.verifiedVersion = q.trail.version();
    q.verifiedStamp = stamp;
    q.verifiedWidth = NpcBackgroundDefinition.width(npc);
    q.verifiedHeight = npc.getBbHeight();
    q.verifiedEgress = valid;
    return valid;
  }

  private static boolean clearLink(LorvifenNpcEntity npc, NpcActorAuthorityPolicy.Location a, NpcActorAuthorityPolicy.Location b, int[] remaining) {
    // Cost is ceil(distance × 4), at least 1, plus 1 per link, so a 2.3-block link costs 11. A
    // link over budget fails before the level is queried.
    int cost = Math.max(1, (int) Math.ceil(NpcBackgroundPolicy.distance(a, b) * 4.0)) + 1;
    if (cost > remaining[0]) {
      return false;
    }
    remaining[0] -= cost;
    return NpcBackgroundDefinition.clearTrailLink((ServerLevel) npc.level(), a, b, NpcBackgroundDefinition.width(
        npc), npc.getBbHeight());
  }

  /**
   * The cached route is handed only to the worker NPC, and only after re-verification. Every other
   * NPC gets an empty list.
   */
  static List<NpcActorAuthorityPolicy.Location> egress(LorvifenNpcEntity npc) {
    Session s = get(npc.level().getServer());
    Request q = s == null ? null : s.worker;
    var at = NpcActorAuthorityService.location(npc);
    return q != null && q.state.token().actor().equals(npc.getUUID()) && verifiedEgress(npc, q, at) ? q.verifiedRoute : List.of();
  }

  /**
   * Lets the entity side discard the worker's trail when it cannot follow the route it was given.
   */
  static void rejectEgress(LorvifenNpcEntity npc) {
    Session s = get(npc.level().getServer());
    if (s != null && s.worker != null && s.worker.state.token().actor().equals(npc.getUUID())) {
      s.worker.trail.invalidate();
    }
  }

  /**
   * Walking back is needed only for the worker with background enabled that may not run and whose
   * claim is draining. It must have no target and no paused interaction.
   */
  private static boolean needsExit(LorvifenNpcEntity npc) {
    if (!npc.backgroundEnabled()) {
      return false;
    }
    Session s = npc.level().getServer() == null ? null : get(npc.level().getServer());
    return s != null && s.worker != null && s.worker.state.token().actor().equals(npc.getUUID()) && !canRun(npc) && NpcWorldAccessBroker.draining(npc.level().getServer(), npc.getUUID()) && npc.getTarget() == null && !npc.interactionPaused();
  }

  /**
   * The goal holds MOVE and LOOK while needsExit is true. It stops navigating once handoff is
   * safe, and otherwise clears the activity and paths back to the start block.
   */
  public static Goal returnGoal(LorvifenNpcEntity npc) {
    return new Goal() {
      int next;

      {
        this.setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
      }

      public boolean requiresUpdateEveryTick() {
        return true;
      }

      public boolean canUse() {
        return NpcNativeWorkService.needsExit(npc);
      }

      public boolean canContinueToUse() {
        return NpcNativeWorkService.needsExit(npc);
      }

      public void start() {
        next = 0;
      }

      public void tick() {
        if (NpcNativeWorkService.safeHandoff(npc)) {
          npc.getNavigation().stop();
          return;
        }
        Session s = NpcNativeWorkService.get(npc.level().getServer());
        Request q = s == null ? null : s.worker;
        if (q == null) {
          return;
        }
        npc.activity("");
        // start sets next to 0, so the first tick paths at once. After that it paths again every
        // 20 ticks, as adjusted by retryTicks.
        if (--next <= 0) {
          next = 20;
          // Each coordinate is floored to the block holding the start, so x = -0.5 gives block -1.
          BlockPos at = new BlockPos((int) Math.floor(q.at.x()), (int) Math.floor(q.at.y()), (int) Math.floor(q.at.z()));
          NpcActionRange.navigateExact(npc, at, 0.9);
          next = NpcActionRange.retryTicks(npc, next);
        }
      }

      public void stop() {
        npc.getNavigation().stop();
      }
    };
  }

  /**
   * A linear search by dimension id. It returns null for an unknown dimension, which tick treats
   * as a missing entity or as an invalid definition.
   */
  private static ServerLevel level(MinecraftServer server, String dimension) {
    for (ServerLevel l : server.getAllLevels()) {
      if (l.dimension().identifier().toString().equals(dimension)) {
        return l;
      }
    }
    return null;
  }

  /**
   * When full, the oldest key is evicted first. In insertion order, re-putting an existing actor
   * keeps its place.
   */
  private static void reason(Session s, UUID actor, String reason) {
    if (s.reasons.size() >= 1024) {
      s.reasons.remove(s.reasons.keySet().iterator().next());
    }
    s.reasons.put(actor, reason);
  }

  /**
   * Ignored for a closed or missing session, or when the actor is already the worker. A suspended
   * actor is only marked as reconciling, before the cooking and factory services are asked to
   * yield.
   */
  public static void request(MinecraftServer server, NpcActorAuthorityPolicy.State state, int root, int action, long occurrence, NpcActorAuthorityPolicy.Location at) {
    Session s = get(server);
    if (s == null || s.closed || s.worker != null && s.worker.state.token().actor().equals(state.token().actor())) {
      return;
    }
    if (NpcWorkExecution.suspended(server, state.token().actor())) {
      reason(s, state.token().actor(), "reconciliation");
      return;
    }
    UUID actor = state.token().actor();
    NpcCookingBackgroundService.yield(server, actor);
    NpcFactoryBackgroundService.yield(server, actor);
    Request next = new Request(state, root, action, occurrence, at), old = s.queue.get(actor);
    // Delay is the stored deadline minus now. With a deadline of 1200 at time 1100, work is
    // retried in 100 ticks. A missing key gives a value that is not positive.
    long delay = s.retry.getOrDefault(next.retryKey(), 0L) - server.overworld().getGameTime();
    if (delay > 0) {
      NpcBackgroundExecutionService.retryWork(server, actor, delay);
      reason(s, actor, "waiting_resource");
      return;
    }
    if (old != null && old.same(next)) {
      old.state = state;
      return;
    }
    // A different request replaces the old one and cancels the broker claim made for it. The new
    // request starts unsubmitted.
    if (old != null) {
      NpcWorldAccessBroker.cancel(server, actor);
    }
    // The queue is capped at 1024 distinct actors. Replacing an actor's own entry is always
    // allowed.
    if (s.queue.size() >= 1024 && !s.queue.containsKey(actor)) {
      reason(s, actor, "capacity");
      NpcBackgroundExecutionService.retryWork(server, actor, 200L);
      return;
    }
    s.queue.put(actor, next);
    reason(s, actor, "waiting_domain");
  }

  /**
   * Removes only the queued request; the reading and worker slots are untouched. The broker claim
   * is kept while the cooking or factory service still holds the actor.
   */
  public static void cancel(MinecraftServer server, UUID actor) {
    Session s = get(server);
    if (s == null) {
      return;
    }
    s.queue.remove(actor);
    if (!NpcCookingBackgroundService.holds(server, actor) && !NpcFactoryBackgroundService.holds(server, actor)) {
      NpcWorldAccessBroker.cancel(server, actor);
    }
  }

  /**
   * True for an unwatched NPC with background enabled that has a supported entry or is the worker,
   * but may not run.
   */
  public static boolean returning(LorvifenNpcEntity npc) {
    if (!npc.backgroundEnabled() || npc.level().getServer() == null || NpcBackgroundDefinition.watched((ServerLevel) npc.level(), NpcActorAuthorityService.location(npc))) {
      return false;
    }
    Session s = get(npc.level().getServer());
    return (supported(npc.dayEntryInternal()) || s != null && s.worker != null && s.worker.state.token().actor().equals(npc.getUUID())) && !canRun(npc);
  }

  /**
   * Watched NPCs, NPCs with background disabled and NPCs without a server run under normal rules.
   * Otherwise only the worker may run, with a ready claim, the captured entry object and its block
   * inside the domain.
   */
  public static boolean canRun(LorvifenNpcEntity npc) {
    if (!npc.backgroundEnabled() || npc.level().getServer() == null) {
      return true;
    }
    if (NpcBackgroundDefinition.watched((ServerLevel) npc.level(), NpcActorAuthorityService.location(npc))) {
      return true;
    }
    if (NpcWorkExecution.suspended(npc.level().getServer(), npc.getUUID())) {
      return false;
    }
    Session s = get(npc.level().getServer());
    Request q = s == null ? null : s.worker;
    return q != null && q.state.token().actor().equals(npc.getUUID()) && NpcWorldAccessBroker.ready(
        npc.level().getServer(), npc.getUUID()) && s.nativeEntry == npc.dayEntryInternal() && q.domain.contains(
        npc.blockPosition());
  }

  /**
   * NPCs that are not the worker always match. Before capture, the work-site id, occurrence and
   * hash of the entry JSON must equal the values recorded at compile time.
   */
  public static boolean definitionMatches(LorvifenNpcEntity npc) {
    Session s = npc.level().getServer() == null ? null : get(npc.level().getServer());
    Request q = s == null ? null : s.worker;
    if (q == null || !q.state.token().actor().equals(npc.getUUID())) {
      return true;
    }
    var entry = npc.dayEntryInternal();
    if (s.nativeEntry != null) {
      return s.nativeEntry == entry;
    }
    return entry != null && entry.workSite.id.equals(q.entryId) && npc.scheduleOccurrence(entry) == q.occurrence && NpcWorkExecution.hash(NpcSettings.GSON.toJson(entry)).equals(q.definition);
  }

  /**
   * The stored authority state must still equal the request's state and be durable, and background
   * execution must still be waiting for work.
   */
  private static boolean valid(MinecraftServer server, Request q) {
    NpcActorAuthorityStore store = NpcActorAuthorityService.store(server);
    return !NpcWorkExecution.suspended(server, q.state.token().actor()) && q.state.equals(store.state(q.state.token()
        .actor())) && store.durable(q.state.token().actor()) && NpcBackgroundExecutionService.waitingForWork(server,
            q.state.token().actor());
  }

  /**
   * The two-argument remove deletes the entry only if it is still this request. The cause becomes
   * the status, and work is retried in 200 ticks.
   */
  private static void drop(MinecraftServer server, Session s, Request q, String cause) {
    UUID actor = q.state.token().actor();
    s.queue.remove(actor, q);
    NpcWorldAccessBroker.cancel(server, actor);
    reason(s, actor, cause);
    NpcBackgroundExecutionService.retryWork(server, actor, 200L);
  }

  /**
   * The stages run in order, and each returns early. While a worker exists with a loaded entity,
   * or is inside its restore window, no read or queue work happens.
   */
  public static void tick(MinecraftServer server) {
    Session s = get(server);
    if (s == null || s.closed) {
      return;
    }
    NpcCookingBackgroundService.tick(server);
    NpcFactoryBackgroundService.tick(server);

    if (s.worker != null) {
      Request q = s.worker;
      UUID actor = q.state.token().actor();
      ServerLevel l = level(server, q.at.dimension());
      Entity entity = l == null ? null : l.getEntity(actor);
      var state = NpcActorAuthorityService.store(server).state(actor);
      if (entity instanceof LorvifenNpcEntity npc) {
        // The position is appended every tick so that verifiedEgress can build a route back from
        // the trail.
        q.trail.append(NpcActorAuthorityService.location(npc));
        if (s.nativeEntry == null && definitionMatches(npc)) {
          s.nativeEntry = npc.dayEntryInternal();
        }
        // At a boundary the slot is held off for 200 ticks and the claim and pending work are
        // cancelled. The worker is kept, so returnGoal can walk it back, unless background was
        // disabled.
        if (!canRun(npc) || !npc.backgroundEnabled()) {
          if (s.retry.size() >= 1024) {
            s.retry.remove(s.retry.keySet().iterator().next());
          }
          s.retry.put(q.retryKey(), server.overworld().getGameTime() + 200L);
          NpcWorldAccessBroker.cancel(server, actor);
          NpcWorkExecution.cancelPending(npc, "background_work_boundary");
          NpcBackgroundExecutionService.prioritizeWorkReturn(npc);
          if (!npc.backgroundEnabled()) {
            s.worker = null;
            s.nativeEntry = null;
          }
          return;
        }
        // Once a player watches the NPC, native work ends with no retry deadline.
        if (NpcBackgroundDefinition.watched(l, NpcActorAuthorityService.location(npc))) {
          NpcWorldAccessBroker.cancel(server, actor);
          s.worker = null;
          s.nativeEntry = null;
          return;
        }
        // This is the squared distance, so 0.0025 means moving more than 0.05 blocks since the
        // last tick. A running work animation also counts as progress.
        double moved = Double.isNaN(q.lastX) ? 0.0 : (npc.getX() - q.lastX) * (npc.getX() - q.lastX) + (npc
            .getY() - q.lastY) * (npc.getY() - q.lastY) + (npc.getZ() - q.lastZ) * (npc.getZ() - q.lastZ);
        if (moved > 0.0025 || npc.activity().equals("work") && npc.workAnimationUntil() > npc.level().getGameTime()) {
          NpcWorldAccessBroker.progress(npc);
        }
        q.lastX = npc.getX();
        q.lastY = npc.getY();
        q.lastZ = npc.getZ();
        return;
      }
      // Keep the worker while the entity is still being restored.
      if (state != null && state.phase() != NpcActorAuthorityPolicy.Phase.DELETED && state.token().epoch() <= q
          .state.token().epoch() + 1 && server.overworld().getGameTime() <= s.restoringUntil) {
        return;
      }
      NpcWorldAccessBroker.cancel(server, actor);
      s.worker = null;
      s.nativeEntry = null;
    }

    if (s.reading != null) {
      // Until the read finishes, nothing later in tick runs, so the queue waits.
      if (!s.body.isDone()) {
        return;
      }
      Request q = s.reading;
      s.reading = null;
      CompletableFuture<byte[]> body = s.body;
      s.body = null;
      UUID actor = q.state.token().actor();
      // A replaced or invalid request discards the result. The next tick either reads the
      // replacement or drops the invalid head through valid().
      if (s.queue.get(actor) != q || !valid(server, q)) {
        return;
      }
      try {
        // Each failure below throws, and its message becomes the drop reason. Exceptions without a
        // message, from decoding or indexing, become "work_definition".
        CompoundTag tag = NpcActorAuthorityService.decode(body.getNow(null));
        NpcSettings settings = NpcSettings.fromJson(tag.getStringOr("LorvifenNpcSettings", ""));
        // Only the root index is bounds-checked here. An out-of-range action index throws from get
        // and is dropped by the catch.
        if (!settings.dayCycle.enabled || !settings.dayCycle.unloadedExecution.enabled || q.root < 0 || q.root >= settings.dayCycle.entries.size()) {
          throw new IllegalArgumentException("disabled");
        }
        var root = settings.dayCycle.entries.get(q.root);
        var entry = q.action < 0 ? root : root.actions.get(q.action);
        ServerLevel l = level(server, q.at.dimension());
        // At the current clock the schedule must still resolve to this exact entry object, seeded
        // by the actor's low UUID bits, with the same occurrence.
        if (l == null || !supported(entry) || settings.dayCycle.at(l.getOverworldClockTime(), actor.getLeastSignificantBits()) != entry || settings.dayCycle.occurrence(
            l.getOverworldClockTime(), entry) != q.occurrence) {
          throw new IllegalArgumentException("activity_changed");
        }
        if (entry.work == NpcDayCycle.Work.COOK && !NpcCookingWork.backgroundAvailable()) {
          throw new IllegalArgumentException("integration");
        }
        if (NpcKineticWorkController.handles(entry) && !NpcCreateKineticProof.available()) {
          throw new IllegalArgumentException("integration");
        }
        if (NpcKineticWorkController.handles(entry)) {
          NpcKineticWorkState kinetic = NpcKineticNbt.state(tag);
          NpcKineticWorkState.Run run = kinetic.runs.get(entry.workSite.id);
          if (run != null && run.uncertain) {
            throw new IllegalArgumentException("kinetic_work_reconciliation");
          }
        }
        if (entry.work == NpcDayCycle.Work.CREATE_CONTROL) {
          if (!NpcCreateKineticProof.available()) {
            throw new IllegalArgumentException("integration");
          }
          if (NpcCreateJobsNbt.state(tag).factory.control.uncertain) {
            throw new IllegalArgumentException("create_control_reconciliation");
          }
        }
        NpcWorkCargo cargo = NpcSettings.GSON.fromJson(NpcCookingNbt.read(tag, "LorvifenNpcWorkCargo"),
            NpcWorkCargo.class);
        NpcWorkDomainRegistry.Domain domain = null;
        // An original parcel or factory duty must start within 0.20 blocks of the portal block's
        // center. A portal at (10, 64, 20) is checked against (10.5, 64, 20.5).
        if (NpcCreateJobSettings.handles(entry.work.name())) {
          NpcCreateJobState jobs = NpcCreateJobsNbt.state(tag);
          if (NpcCreateParcelWork.originalDuty(jobs, entry)) {
            if (!jobs.parcel.fault.isEmpty() && !jobs.parcel.recoverableDeviceFault()) {
              throw new IllegalArgumentException("parcel_reconciliation");
            }
            NpcCreateJobSettings.Point p = jobs.parcel.portal;
            NpcActorAuthorityPolicy.Location original = new NpcActorAuthorityPolicy.Location(p.dimension, p.x + 0.5, p.y,
                p.z + 0.5);
            if (NpcBackgroundPolicy.distance(original, q.at) > 0.20) {
              throw new IllegalArgumentException("parcel_original_portal");
            }
            domain = NpcWorkDomainRegistry.parcel(jobs.parcel, q.at);
          } else {
            NpcCreateFactoryState factory = jobs.factory;
            if (!factory.fault.isEmpty()) {
              throw new IllegalArgumentException("factory_reconciliation");
            }
            if (NpcFactoryMachines.originalDuty(factory, entry)) {
              NpcCreateJobSettings.Point p = factory.originalPortal;
              NpcActorAuthorityPolicy.Location original = new NpcActorAuthorityPolicy.Location(p.dimension, p.x + 0.5,
                  p.y, p.z + 0.5);
              if (NpcBackgroundPolicy.distance(original, q.at) > 0.20) {
                throw new IllegalArgumentException("factory_original_portal");
              }
              domain = NpcWorkDomainRegistry.factory(factory.plan, q.at);
            }
          }
        }
        if ((domain != null && domain.kind().equals("CREATE_PACKAGE")
            || entry.work == NpcDayCycle.Work.CREATE_PACKAGE_DELIVERY) && !NpcCreateJobs.packages()) {
          throw new IllegalArgumentException("integration");
        }
        // Entries without a Create-specific domain compile one from the entry. Cargo is then
        // merged into every domain.
        if (domain == null) {
          domain = NpcWorkDomainRegistry.compile(entry, q.at);
        }
        q.domain = NpcWorkDomainRegistry.cargo(domain, cargo);
        q.entryId = entry.workSite.id;
        // The definition hash is recorded for definitionMatches before nativeEntry is captured.
        q.definition = NpcWorkExecution.hash(NpcSettings.GSON.toJson(entry));
      } catch (Exception invalid) {
        drop(server, s, q, invalid.getMessage() == null ? "work_definition" : invalid.getMessage());
        return;
      }
    }
    if (s.queue.isEmpty()) {
      return;
    }
    // Only the head is examined each tick, so a head that is waiting holds back every later
    // request.
    Request q = s.queue.values().iterator().next();
    UUID actor = q.state.token().actor();
    if (!valid(server, q)) {
      drop(server, s, q, "activity_changed");
      return;
    }
    // With no domain yet, an asynchronous body read starts. Compiling happens in a later tick once
    // the read completes.
    if (q.domain == null) {
      s.reading = q;
      s.body = NpcActorAuthorityService.store(server).readBody(q.state);
      ++s.reads;
      return;
    }
    // The head waits while the cooking or factory service still holds this actor.
    if (NpcCookingBackgroundService.holds(server, actor) || NpcFactoryBackgroundService.holds(server, actor)) {
      return;
    }
    // The claim is submitted once. A rejection drops the request with a 200-tick retry.
    if (!q.submitted) {
      q.submitted = NpcWorldAccessBroker.request(server, actor, q.state.token().epoch(), q.state
          .settingsRevision(), q.domain, true);
      if (!q.submitted) {
        drop(server, s, q, "waiting_domain");
        return;
      }
    }
    // If the broker no longer holds a claim for the actor, the request is dropped.
    if (!NpcWorldAccessBroker.contains(server, actor)) {
      drop(server, s, q, "waiting_domain");
      return;
    }
    // Promotion needs a ready domain and a successful restore. Otherwise the head stays queued,
    // and the missing entity is tolerated for 60 ticks.
    if (NpcWorldAccessBroker.ready(server, actor, q.domain.id()) && NpcBackgroundExecutionService
        .restoreForWork(server, actor)) {
      s.queue.remove(actor);
      s.worker = q;
      s.nativeEntry = null;
      s.restoringUntil = server.overworld().getGameTime() + 60L;
      ++s.restores;
      reason(s, actor, "native_work");
    }
  }

  /**
   * Returns "inactive" without a session. Otherwise it gives the last recorded reason, or an empty
   * string if there is none.
   */
  public static String status(MinecraftServer server, UUID actor) {
    Session s = get(server);
    return s == null ? "inactive" : s.reasons.getOrDefault(actor, "");
  }

  /**
   * workOriginal is 1 while a worker is active and 0 otherwise.
   */
  public static String diagnostics(MinecraftServer server) {
    Session s = get(server);
    return s == null ? "nativeWork=inactive" : "workQueue=" + s.queue.size() + ",workBodyReads=" + s.reads + ",workRestores=" + s.restores + ",workOriginal=" + (s.worker == null ? 0 : 1);
  }
}
