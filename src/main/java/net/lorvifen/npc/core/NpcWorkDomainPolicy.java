/*
 * Controls admission of work into domains. Requests wait in an insertion-ordered queue keyed by
 * actor, and admit moves the head into the single lease when the backend is ready. The lease then
 * goes from LOADING to ACTIVE through ready, refreshes its progress time through progress,
 * switches to DRAINING through drain, and is cleared by release. expired and cleanupDue only
 * report timing and never change state. cause and mayAct are stateless helpers deciding whether an
 * observed change may be acted on.
 */
package net.lorvifen.npc.core;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/** Domain-admission state: a queue of pending requests and at most one lease. */
public final class NpcWorkDomainPolicy {
  public enum Cause { NATURAL, DNPC_ONLY, UNKNOWN }
  public enum Phase { LOADING, ACTIVE, DRAINING }

  /**
   * x and z are limited to plus or minus 1875001 in either direction.
   */
  public record Cell(String dimension, int x, int z) {
    public Cell {
      if (dimension == null
          || dimension.isBlank()
          || dimension.length() > 128
          || Math.abs((long) x) > 1875001L
          || Math.abs((long) z) > 1875001L)
        throw new IllegalArgumentException("work_cell");
    }
  }

  /**
   * The sets are copied into immutable sets, so later changes by the caller cannot alter a
   * footprint. They must nest, entity within block within full, with at most 49, 9 and 1 cells.
   */
  public record Footprint(Set<Cell> full, Set<Cell> block, Set<Cell> entity) {
    public Footprint {
      full = Set.copyOf(full);
      block = Set.copyOf(block);
      entity = Set.copyOf(entity);
      if (full.size() > 49 || block.size() > 9 || entity.size() > 1
          || !full.containsAll(block)
          || !block.containsAll(entity))
        throw new IllegalArgumentException("work_propagation_budget");
    }

    /**
     * Radius 3 gives 7 by 7 = 49 cells, radius 1 gives 3 by 3 = 9, and radius 0 gives the centre
     * alone, which meets each cap exactly.
     */
    public static Footprint centered(Cell center, int fullRadius, int blockRadius, int entityRadius) {
      if (fullRadius < 0 || fullRadius > 3
          || blockRadius < 0 || blockRadius > 1
          || entityRadius != 0)
        throw new IllegalArgumentException("work_propagation_profile");
      return new Footprint(
          square(center, fullRadius), square(center, blockRadius), square(center, entityRadius));
    }

    private static Set<Cell> square(Cell c, int radius) {
      var result = new HashSet<Cell>();
      for (int x = -radius; x <= radius; x++)
        for (int z = -radius; z <= radius; z++)
          result.add(new Cell(c.dimension, c.x + x, c.z + z));
      return result;
    }
  }

  public record Request(
      UUID actor, String domain, Cell center, long epoch, long revision, long requested) {
    public Request {
      Objects.requireNonNull(actor);
      Objects.requireNonNull(center);
      if (domain == null
          || !domain.matches("[a-f0-9]{64}")
          || epoch < 0
          || revision < 0
          || requested < 0) throw new IllegalArgumentException("work_domain_request");
    }
  }

  public record Lease(
      Request request, Phase phase, long began, long progress, long draining, Footprint footprint) {}

  /**
   * Keyed by actor, so each actor has at most one pending request.
   */
  private final LinkedHashMap<UUID, Request> pending = new LinkedHashMap<>();
  private Lease lease;

  public boolean request(Request request, boolean enabled) {
    // Disabling withdraws only the queued request; a lease already held is left alone.
    if (!enabled) {
      cancel(request.actor);
      return false;
    }
    // The same actor, domain and revision as the current lease counts as already granted and is
    // not queued again.
    if (lease != null
        && lease.request.actor.equals(request.actor)
        && lease.request.domain.equals(request.domain)
        && lease.request.revision == request.revision) return true;
    // Re-enqueues keep their original position in the queue.
    if (pending.size() < 1024 || pending.containsKey(request.actor)) pending.put(request.actor, request);
    else return false;
    return true;
  }

  public Request next() {
    return pending.isEmpty() ? null : pending.values().iterator().next();
  }

  public Request pending(UUID actor) {
    return pending.get(actor);
  }

  public Lease current() {
    return lease;
  }

  public int queued() {
    return pending.size();
  }

  public void cancel(UUID actor) {
    pending.remove(actor);
  }

  /** Admits the head of the queue when no lease is held and the backend is ready. */
  public boolean admit(
      Request request,
      Footprint footprint,
      int domainLimit,
      boolean backendReady,
      long now) {
    // Only 0 or 1 is allowed, and 0 admits nothing.
    if (domainLimit < 0 || domainLimit > 1) throw new IllegalArgumentException("work_domain_limit");
    // Record equality with the head means a stale copy of an actor's request, such as one with an
    // older revision, is refused.
    if (lease != null || domainLimit == 0 || !backendReady || !Objects.equals(next(), request))
      return false;
    pending.remove(request.actor);
    // The start and progress times both begin at now, and the drain time stays 0 until drain.
    lease = new Lease(request, Phase.LOADING, now, now, 0, footprint);
    return true;
  }

  /**
   * Setting progress to now restarts the ACTIVE stall timer from activation.
   */
  public void ready(long now) {
    if (lease != null && lease.phase == Phase.LOADING)
      lease = new Lease(
          lease.request,
          Phase.ACTIVE,
          lease.began,
          now,
          0,
          lease.footprint);
  }

  /**
   * Ignored unless the lease is ACTIVE.
   */
  public void progress(long now) {
    if (lease != null && lease.phase == Phase.ACTIVE)
      lease = new Lease(lease.request, lease.phase, lease.began, now, 0, lease.footprint);
  }

  /**
   * Keeps the last progress time. Calling it again while DRAINING does not reset the drain time.
   */
  public void drain(long now) {
    if (lease != null && lease.phase != Phase.DRAINING)
      lease = new Lease(lease.request, Phase.DRAINING, lease.began, lease.progress, now, lease.footprint);
  }

  /**
   * For example, with began = 1000, a LOADING lease expires at 1100, an ACTIVE lease last
   * refreshed at 1150 expires at 1190, and any phase, DRAINING included, expires at 1200.
   */
  public boolean expired(long now, boolean enabled, boolean authorityMatches) {
    return lease != null
        && (!enabled
            || !authorityMatches
            || now - lease.began >= 200
            || (lease.phase == Phase.ACTIVE && now - lease.progress >= 40)
            || (lease.phase == Phase.LOADING && now - lease.began >= 100));
  }

  /**
   * Only a DRAINING lease qualifies, either at a boundary or once 60 has passed since drain.
   */
  public boolean cleanupDue(long now, boolean atBoundary) {
    return lease != null && lease.phase == Phase.DRAINING && (atBoundary || now - lease.draining >= 60);
  }

  /**
   * Returns the cleared lease, or null, so the caller can still read its footprint.
   */
  public Lease release() {
    var old = lease;
    lease = null;
    return old;
  }

  public static Cause cause(
      boolean naturalProof, boolean ownProof, boolean completeProof) {
    // Natural proof wins outright. DNPC_ONLY needs both complete and own proof, and anything else
    // is UNKNOWN.
    return naturalProof
        ? Cause.NATURAL
        : (completeProof && ownProof ? Cause.DNPC_ONLY : Cause.UNKNOWN);
  }

  public static boolean mayAct(Cause cause, boolean enabled, boolean admittedWorker) {
    // NATURAL may always act, even when disabled. DNPC_ONLY needs both the enabled flag and an
    // admitted worker, and UNKNOWN never may.
    return cause == Cause.NATURAL || (cause == Cause.DNPC_ONLY && enabled && admittedWorker);
  }
}
