/*
 * Records what a Create train carrier's entity-collision pass did to server-side NPCs standing on
 * it. watch registers an NPC in a per-carrier Group inside a per-server Session and returns a
 * Ticket. nativeCollision, called on the server thread in phases, snapshots each watched NPC at
 * phase 0, flags contact and floor contact, and at phase 1 stores an Observation stamped with the
 * game tick and a group serial. sample and floorFor return that observation only within the same
 * tick and while the NPC, carrier and model still match. Motions chain authority snapshots across
 * passes, and tick, release and stopped expire rows and fail motions.
 */
package net.lorvifen.npc.compat;

import java.io.IOException;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.ref.WeakReference;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.lorvifen.npc.LorvifenNpcEntity;
import net.lorvifen.npc.NpcActorAuthorityService;
import net.lorvifen.npc.NpcActorAuthorityStore;
import net.lorvifen.npc.NpcTrainColdBodyAccess;
import net.lorvifen.npc.NpcTrainColdMotionBody;
import net.lorvifen.npc.NpcTrainColdSupportAccess;
import net.lorvifen.npc.core.NpcActorAuthorityPolicy;
import net.lorvifen.npc.core.NpcCreatePassengerPolicy;
import net.lorvifen.npc.core.NpcFairBudget;
import net.lorvifen.npc.core.NpcTrainCarrierPose;
import net.lorvifen.npc.core.NpcTrainColdBody;
import net.lorvifen.npc.core.NpcTrainColdCapture;
import net.lorvifen.npc.core.NpcTrainColdTransition;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public final class NpcCreateTrainCollisionAccess {
     /**
      * Value snapshot of an NPC's position, velocity, ground flag, fall distance and rotation. As
      * a record, equals compares all six components, and floorFor relies on that to check the NPC
      * has not moved at all since the commit.
      */
     public record Spatial(Vec3 position, Vec3 motion, boolean grounded, double fallDistance,
                          float yaw, float pitch) {} 

     /**
      * Immutable result of one committed collision pass for one NPC. It holds the spatial state
      * before and after, the game tick and group serial of the commit, whether contact and floor
      * contact were flagged, and the carrier pose loaded at commit time, which may be null.
      */
     public static final class Observation {
          private final Spatial before;
          private final Spatial after;
          private final NpcTrainCarrierPose pose;
          private final long tick;
          private final long serial;
          private final boolean contact;
          private final boolean floor;
          private Observation(Spatial before, Spatial after, long tick, long serial, boolean contact,
                                boolean floor, NpcTrainCarrierPose pose) {
               this.pose = pose;
               this.before = before;
               this.after = after;
               this.tick = tick;
               this.serial = serial;
               this.contact = contact;
               this.floor = floor;
          }
          public Spatial before() {
               return before;
          }
          public Spatial after() {
               return after;
          }
          public long tick() {
               return tick;
          }
          public long serial() {
               return serial;
          }
          public boolean contact() {
               return contact;
          }
          public boolean floor() {
               return floor;
          }
     }

     /**
      * Per-NPC registration inside a group. It holds the entity weakly and pins the UUID,
      * authority epoch and revision seen at creation, so original() rejects a replaced or
      * re-versioned entity. requested is the game tick of the last watch call and drives expiry in
      * tick().
      */
     private static final class Row {
          final WeakReference<LorvifenNpcEntity> original;
          final UUID actor;
          final long epoch;
          final long revision;
          long requested;
          /**
           * Latest committed observation. Group.invalidate clears it whenever a pass is opened or
           * rejected.
           */
          Observation sample;
          /**
           * At most one motion per row, because watchMotion refuses to start a second one while
           * this is set.
           */
          Motion motion;

          Row(LorvifenNpcEntity npc, long now) {
               original = new WeakReference<>(npc);
               actor = npc.getUUID();
               epoch = npc.actorAuthorityEpoch();
               revision = npc.revision();
               requested = now;
          }
     }

     /**
      * All rows watched on one carrier entity, together with the seat reference, native carriage
      * object and server the group was created for. watch rejects later callers whose seat frame
      * or carriage differs.
      */
     private static final class Group {
          final MinecraftServer server;
          final NpcCreatePassengerPolicy.Seat reference;
          final Object carriage;
          final Entity carrier;
          /**
           * Keyed by actor UUID. Insertion order is kept, so scopes capture rows in registration
           * order.
           */
          final Map<UUID, Row> rows = new LinkedHashMap<>();
          /**
           * Incremented once per phase-1 commit. Phase 0 refuses to open a pass once this reaches
           * Long.MAX_VALUE, so the counter never wraps.
           */
          long serial;
          Group(MinecraftServer server, NpcCreatePassengerPolicy.Seat reference, Object carriage,
                  Entity carrier) {
               this.server = server;
               this.reference = reference;
               this.carriage = carriage;
               this.carrier = carrier;
          }

          /**
           * Clears every row's sample but leaves motions alone; callers fail motions separately
           * where a pass is rejected.
           */
          void invalidate() {
               for (Row row : rows.values()) {
                    row.sample = null;
               }
          }
     }

    /**
     * Per-server state: groups keyed by carrier identity, a running count of rows across all
     * groups, the last motion requester id, and a fair budget of two consulted before each motion
     * snapshot at phase 0.
     */
    private static final class Session {
         final IdentityHashMap<Entity, Group> groups = new IdentityHashMap<>();
         /**
          * Must equal the total number of rows in all groups. Each removal path in watch, release
          * and tick decrements it.
          */
         int actors;
         /**
          * Last requester id handed to a Motion. watchMotion pre-increments it and stops issuing
          * at Integer.MAX_VALUE, so ids start at 1 and do not repeat within a session.
          */
         int motionSerial;
         final NpcFairBudget motionBudget = new NpcFairBudget(2);
    }

    /**
     * What phase 0 captured for one NPC: the row, the before Spatial, the row's motion at that
     * moment, and the snapshot from beforeMotion, which is null without a valid motion or after a
     * failed check. Phases 2 and 3 set contact and floor.
     */
    private static final class Seen {
         final Row row;
         final Spatial before;
         final Motion motion;
         final byte[] body;
         boolean contact;
         boolean floor;
         Seen(Row row, Spatial before, byte[] body) {
               this.row = row;
               this.before = before;
               this.body = body;
               motion = row.motion;
          }
    }

    /**
     * One open collision pass on one group, held in ACTIVE between phase 0 and phase 1. seen is
     * keyed by entity identity, so phases 2 and 3 can look up the raw actor object passed by the
     * collider.
     */
    private static final class Scope {
         final Group group;
         final IdentityHashMap<LorvifenNpcEntity, Seen> seen = new IdentityHashMap<>();
         Scope(Group group) {
               this.group = group;
          }
    }

    private NpcCreateTrainCollisionAccess() {}

    /**
     * watch returns empty rather than create a seventeenth group in a session.
     */
    private static final int MAX_GROUPS = 16;

    /**
     * Cap on rows across all groups of one session, checked against Session.actors.
     */
    private static final int MAX_ACTORS = 64;

    /**
     * tick() drops rows whose last watch call is more than this many game ticks old. A row
     * requested at tick 100 survives through tick 140 and is removed at tick 141.
     */
    private static final int EXPIRE = 40;

    /**
     * Using overworld game time gives every level of the same server one shared clock.
     */
    private static long now(MinecraftServer server) {
         return server.overworld().getGameTime();
    }

    private static Spatial spatial(LorvifenNpcEntity npc) {
         return new Spatial(npc.position(), npc.getDeltaMovement(), npc.onGround(), npc.fallDistance,
                 npc.getYRot(), npc.getXRot());
    }

    /**
     * Compares the parts of two seats that identify the frame: train, dimension and catalog by
     * equals, and carriage by identity.
     */
    private static boolean sameFrame(NpcCreatePassengerPolicy.Seat left, NpcCreatePassengerPolicy.Seat right) {
         return left.train().equals(right.train()) && left.carriage() == right.carriage()
                 && left.dimension().equals(right.dimension()) && left.catalog().equals(right.catalog());
    }

    /**
     * Checks that the live entity is still the one the row was made for: present, not removed, on
     * the group's server, with the same UUID, epoch and revision, and still the registered
     * original for that UUID. A false result makes watch and tick drop the row.
     */
    private static boolean original(Group group, Row row, LorvifenNpcEntity npc) {
         return npc != null && !npc.isRemoved() && npc.level().getServer() == group.server
                 && npc.getUUID().equals(row.actor) && npc.actorAuthorityEpoch() == row.epoch
                 && npc.revision() == row.revision && NpcActorAuthorityService.registeredOriginal(
                 group.server, row.actor) == npc;
    }

    /**
     * Re-resolves the train model for the group's seat and checks that it still maps to the same
     * carriage object and the same non-removed carrier entity. It runs before a pass opens, at
     * commit, and before samples or motion bodies are returned.
     */
    private static boolean canonical(Group group) {
         NpcCreateTrainAccess.Model model = NpcCreateTrainAccess.find(group.server, group.reference);
         return model != null && model.carriage() == group.carriage && NpcCreateTrainAccess.carrier(
                 NpcCreateTrainAccess.nativeDimension(model, group.reference.dimension())) == group.carrier
                 && !group.carrier.isRemoved();
    }

     /**
      * Registers or refreshes an NPC on the carrier of its seat's train. It first validates the
      * thread and authority, then resolves the carrier in the NPC's own level. tick() runs before
      * lookup so stale rows are expired before the caps are measured. On any failed check or cap
      * it returns empty.
      */
     public static Optional<Ticket> watch(LorvifenNpcEntity npc, NpcCreatePassengerPolicy.Seat reference) {
          if (npc == null || reference == null || !(npc.level() instanceof ServerLevel level)
                  || !level.getServer().isSameThread() || npc.isRemoved()
                  || NpcActorAuthorityService.registeredOriginal(level.getServer(), npc.getUUID()) != npc) {
               return Optional.empty();
          }
          MinecraftServer server = level.getServer();
          NpcCreateTrainAccess.Model model = NpcCreateTrainAccess.find(server, reference);
          if (model == null) {
               return Optional.empty();
          }
          Object dimension = NpcCreateTrainAccess.nativeDimension(model, reference.dimension());
          Entity carrier = NpcCreateTrainAccess.carrier(dimension);
          if (carrier == null || carrier.isRemoved() || carrier.level() != npc.level()) {
               return Optional.empty();
          }
          // The session is created lazily on the first successful resolve.
          Session session = SERVERS.computeIfAbsent(server, value -> new Session());
          tick(server);
          Group group = session.groups.get(carrier);
          if (group == null) {
               if (session.groups.size() >= MAX_GROUPS) {
                    return Optional.empty();
               }
               group = new Group(server, reference, model.carriage(), carrier);
               session.groups.put(carrier, group);
          }
          // An existing group made for another frame or carriage blocks this seat rather than
          // being shared. A group just created on the lines above passes this check trivially.
          if (!sameFrame(group.reference, reference) || group.carriage != model.carriage()) {
               return Optional.empty();
          }
          Row row = group.rows.get(npc.getUUID());
          long now = now(server);
          // A row whose entity is no longer the original, for example a new revision under the
          // same UUID, is dropped with its motion failed and the count adjusted, and a fresh row
          // is made below.
          if (row != null && !original(group, row, npc)) {
               if (row.motion != null) {
                    row.motion.fail();
               }
               group.rows.remove(row.actor);
               session.actors--;
               row = null;
          }
          if (row == null) {
               if (session.actors >= MAX_ACTORS) {
                    return Optional.empty();
               }
               row = new Row(npc, now);
               group.rows.put(row.actor, row);
               session.actors++;
          } else {
               // Refreshing requested postpones expiry by another EXPIRE ticks.
               row.requested = now;
          }
          return Optional.of(new Ticket(group, row));
     }

     /**
      * Returns the stored observation only if it was committed in the current game tick, the
      * ticket's group and row are still the registered ones, the entity is still original and the
      * model is canonical. An observation from an earlier tick yields empty.
      */
     public static Optional<Observation> sample(MinecraftServer server, Ticket ticket) {
          if (server == null || !server.isSameThread() || ticket == null || ticket.group.server != server) {
               return Optional.empty();
          }
          Session session = SERVERS.get(server);
          Group group = ticket.group;
          Row row = ticket.row;
          if (session == null || session.groups.get(group.carrier) != group
                  || group.rows.get(row.actor) != row || !original(group, row, row.original.get())
                  || !canonical(group) || row.sample == null || row.sample.tick != now(server)) {
               return Optional.empty();
          }
          return Optional.of(row.sample);
     }

     /**
      * True only when the last pass shows the NPC standing on the carrier floor right now. The NPC
      * must be free-standing, and the observation must show contact, floor contact and grounded
      * after. Its after state must equal the NPC's current spatial state exactly, and its pose
      * must equal the loaded pose. Any movement since commit, even of rotation, gives false.
      */
     public static boolean floorFor(MinecraftServer server, Ticket ticket, LorvifenNpcEntity npc,
                                      NpcCreatePassengerPolicy.Seat reference) {
          if (server == null || !server.isSameThread() || ticket == null || npc == null || reference == null
                  || ticket.row.original.get() != npc || !sameFrame(ticket.group.reference, reference)
                  || npc.isPassenger() || npc.isVehicle() || npc.noPhysics) {
               return false;
          }
          Optional<Observation> sample = sample(server, ticket);
          return sample.isPresent() && sample.get().contact && sample.get().floor && sample.get().after.grounded
                  && sample.get().after.equals(spatial(npc)) && sample.get().pose != null
                  && NpcCreateTrainPoseAccess.loadedPose(server, reference).filter(sample.get().pose::equals)
                  .isPresent();
     }

     /**
      * Tracks a cold-body capture across successive collision passes. expected is the authority
      * snapshot the NPC must currently produce. Each valid pass checks it before, checks
      * NpcTrainColdMotionBody.follows after, then replaces expected and pose and counts a step.
      * fail() is final: valid never becomes true again.
      */
     public static final class Motion {
         private final Ticket ticket;
         /**
          * Authority store state at creation. motionRoot accepts either this exact state or a
          * pending capture transition matching capture and sourceDigest.
          */
         private final NpcActorAuthorityPolicy.State root;
         private final NpcTrainColdCapture capture;
         private final String sourceDigest;
         /**
          * Session-unique key under which this motion asks the fair budget for admission.
          */
         private final int requester;
         private byte[] expected;
         private NpcTrainCarrierPose pose;
         private boolean valid = true;
         private long steps;
         private Motion(Ticket ticket, NpcActorAuthorityPolicy.State root, NpcTrainColdCapture capture,
                        String sourceDigest, byte[] expected, NpcTrainCarrierPose pose, int requester) {
               this.ticket = ticket;
               this.root = root;
               this.capture = capture;
               this.sourceDigest = sourceDigest;
               this.expected = expected;
               this.pose = pose;
               this.requester = requester;
          }
         public long steps() {
               return steps;
          }
         /**
          * Clearing expected and pose makes later comparisons and pose checks fail as well, even
          * if a caller ignores valid.
          */
         private void fail() {
               valid = false;
               expected = null;
               pose = null;
          }
     }

     /**
      * SHA-256 is required on every Java platform, so the checked exception is turned into an
      * AssertionError instead of being declared.
      */
     private static String motionDigest(byte[] body) {
          try {
               return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(body));
          } catch (NoSuchAlgorithmException impossible) {
               throw new AssertionError(impossible);
          }
     }

     /**
      * Confirms the actor's authority root has not moved away from this motion. An unchanged state
      * passes. Otherwise the state passes only if it decodes to a CAPTURE_PENDING transition whose
      * capture and prepared body digest match and whose pending data matches. An unavailable
      * store, a state without the prefix, or a decode error gives false.
      */
     private static boolean motionRoot(MinecraftServer server, Motion motion) {
          NpcActorAuthorityStore store = NpcActorAuthorityService.store(server);
          if (!store.available()) {
               return false;
          }
          NpcActorAuthorityPolicy.State actual = store.state(motion.capture.actor());
          if (Objects.equals(actual, motion.root)) {
               return true;
          }
          try {
               if (actual == null || !actual.execution().startsWith("CT1|")) {
                    return false;
               }
               NpcTrainColdTransition transition = NpcTrainColdTransition.decode(actual.execution());
               return transition.kind() == NpcTrainColdTransition.Kind.CAPTURE_PENDING
                       && transition.cold().capture().equals(motion.capture)
                       && transition.preparedBodyDigest().equals(motion.sourceDigest)
                       && transition.matchesPendingData(actual);
          } catch (IllegalArgumentException invalid) {
               return false;
          }
     }

     /**
      * A failed motion still counts here until releaseMotion, release or expiry clears the row's
      * field or the row.
      */
     private static int motionCount(Session session) {
          int count = 0;
          for (Group group : session.groups.values()) {
               for (Row row : group.rows.values()) {
                    if (row.motion != null) {
                         count++;
                    }
               }
          }
          return count;
     }

     /**
      * Starts a motion from a cold-support source. The decoded body must be a non-empty
      * carriage-space shape within the size cap. Its seat is then watched, and floorFor must hold,
      * so a motion starts only from a verified standing state. Allowed are two motions per session
      * and one per row. The decoded original must equal the NPC's current snapshot byte for byte.
      */
     public static Optional<Motion> watchMotion(LorvifenNpcEntity npc, NpcTrainColdSupportAccess.Source source)
             throws IOException {
          if (npc == null || source == null || npc.level().getServer() == null) {
               return Optional.empty();
          }
          MinecraftServer server = npc.level().getServer();
          if (!NpcTrainColdSupportAccess.unchanged(server, npc, source)) {
               return Optional.empty();
          }
          byte[] body = source.copyBody();
          NpcTrainColdBodyAccess.Decoded decoded = NpcTrainColdBodyAccess.decode(body);
          if (decoded.body().space() != NpcTrainColdBody.Space.CARRIAGE || decoded.body().shape().isEmpty()
                  || decoded.body().originalSize() > 262144) {
               return Optional.empty();
          }
          NpcCreatePassengerPolicy.Seat reference = decoded.trip().trip().seat();
          Optional<Ticket> ticket = watch(npc, reference);
          if (ticket.isEmpty() || !floorFor(server, ticket.get(), npc, reference)) {
               return Optional.empty();
          }
          Ticket value = ticket.get();
          Session session = SERVERS.get(server);
          // Stopping at Integer.MAX_VALUE keeps the pre-increment of motionSerial below from
          // overflowing.
          if (value.row.motion != null || motionCount(session) >= 2
                  || session.motionSerial == Integer.MAX_VALUE) {
               return Optional.empty();
          }
          byte[] expected = decoded.body().copyOriginal();
          if (!Arrays.equals(expected, NpcActorAuthorityService.snapshot(npc))) {
               return Optional.empty();
          }
          // orElseThrow requires a placement in the decoded body; without one, a
          // NoSuchElementException leaves this method and no motion is attached.
          Motion motion = new Motion(value, NpcActorAuthorityService.store(server).state(npc.getUUID()),
                  decoded.body().capture(), motionDigest(body), expected,
                  decoded.body().placement().orElseThrow().pose(), ++session.motionSerial);
          value.row.motion = motion;
          return Optional.of(motion);
     }

     /**
      * Returns the NPC's current snapshot while the motion is valid and attached, the entity is
      * original and motion-safe, the model is canonical and the root is unchanged. The snapshot
      * must also be within the cap and equal expected. Any failed check fails the motion for good,
      * so callers must start a new one.
      */
     public static Optional<byte[]> observedBody(MinecraftServer server, Motion motion) throws IOException {
          if (server == null || !server.isSameThread() || motion == null || !motion.valid
                  || motion.ticket.group.server != server) {
               return Optional.empty();
          }
          Session session = SERVERS.get(server);
          Ticket ticket = motion.ticket;
          LorvifenNpcEntity npc = ticket.row.original.get();
          Scope active = ACTIVE.get();
          if (session == null || session.groups.get(ticket.group.carrier) != ticket.group
                  || ticket.group.rows.get(ticket.row.actor) != ticket.row || ticket.row.motion != motion
                  || !original(ticket.group, ticket.row, npc) || !motionSafe(npc, motion) || !canonical(ticket.group)
                  || !motionRoot(server, motion) || active != null && active.group == ticket.group) {
               motion.fail();
               return Optional.empty();
          }
          byte[] actual = NpcActorAuthorityService.snapshot(npc);
          if (actual.length > 262144 || !Arrays.equals(actual, motion.expected)) {
               motion.fail();
               return Optional.empty();
          }
          return Optional.of(actual);
     }

     /**
      * Like observedBody, but also requires the pose stored at the last step to equal the loaded
      * pose. A pose mismatch returns empty without failing the motion.
      */
     public static Optional<byte[]> currentMotion(MinecraftServer server, Motion motion) throws IOException {
          Optional<byte[]> actual = observedBody(server, motion);
          if (actual.isEmpty() || motion.pose == null || NpcCreateTrainPoseAccess.loadedPose(server,
                  motion.ticket.group.reference).filter(motion.pose::equals).isEmpty()) {
               return Optional.empty();
          }
          return actual;
     }

     /**
      * Detaches the motion only if it is still the row's current one, which frees its slot in
      * motionCount, and fails it in any case.
      */
     public static void releaseMotion(MinecraftServer server, Motion motion) {
          if (server == null || !server.isSameThread() || motion == null || motion.ticket.group.server != server) {
               return;
          }
          Row row = motion.ticket.row;
          if (row.motion == motion) {
               row.motion = null;
          }
          motion.fail();
     }

     /**
      * Fails but does not detach motions, so their rows still count in motionCount until they are
      * removed or released.
      */
     private static void failMotion(Group group) {
          for (Row row : group.rows.values()) {
               if (row.motion != null) {
                    row.motion.fail();
               }
          }
     }

     /**
      * Conditions for a motion to continue: alive, physical, neither riding nor carrying, awake,
      * no pending passenger receipt or live exit marker, and a capture that still refers to the
      * NPC's current ride trip state.
      */
     private static boolean motionSafe(LorvifenNpcEntity npc, Motion motion) {
          return npc != null && npc.isAlive() && !npc.noPhysics && !npc.isPassenger() && !npc.isVehicle()
                  && !npc.isSleeping() && npc.createPassengerReceipt().isEmpty()
                  && npc.createLiveExitMarker().isEmpty() && motion.capture.refersTo(npc.ride().trip().state());
     }

     /**
      * Called at phase 0 for each original row. Without a valid motion it returns null quietly.
      * Otherwise it re-checks safety and root, asks the fair budget to admit the requester this
      * tick, and returns the snapshot only if it equals expected. Each other failure, including
      * snapshot exceptions, fails the motion.
      */
     private static byte[] beforeMotion(Group group, Row row, LorvifenNpcEntity npc) {
          Motion motion = row.motion;
          if (motion == null || !motion.valid) {
               return null;
          }
          Session session = SERVERS.get(group.server);
          if (session == null || !motionSafe(npc, motion) || !motionRoot(group.server, motion)
                  || !session.motionBudget.acquire(now(group.server), motion.requester)) {
               motion.fail();
               return null;
          }
          try {
               byte[] actual = NpcActorAuthorityService.snapshot(npc);
               if (actual.length > 262144 || !Arrays.equals(actual, motion.expected)) {
                    motion.fail();
                    return null;
               }
               return actual;
          } catch (IOException | RuntimeException unavailable) {
               motion.fail();
               return null;
          }
     }

     /**
      * Called at commit for each still-original NPC. The motion must be the one captured at phase
      * 0 and still attached, and a before snapshot and a pose must exist, with steps not at its
      * maximum. The new snapshot must then follow from the before body and Spatial to the after
      * Spatial. On success it becomes the next expected.
      */
     private static void afterMotion(Seen seen, LorvifenNpcEntity npc, Spatial after,
                                       NpcTrainCarrierPose pose) {
          Motion motion = seen.motion;
          if (motion == null || !motion.valid) {
               return;
          }
          if (motion != seen.row.motion || seen.body == null || pose == null
                  || motion.steps == Long.MAX_VALUE) {
               motion.fail();
               return;
          }
          try {
               byte[] actual = NpcActorAuthorityService.snapshot(npc);
               if (!NpcTrainColdMotionBody.follows(seen.body, seen.before, actual, after)) {
                    motion.fail();
                    return;
               }
               motion.expected = actual;
               motion.pose = pose;
               motion.steps++;
          } catch (IOException | RuntimeException unavailable) {
               motion.fail();
          }
     }

     /**
      * Handle binding a caller to one group and row. Each public entry point re-checks that both
      * are still registered, so a ticket that outlives its row only yields empty or false.
      */
     public static final class Ticket {
         private final Group group;
         private final Row row;
         private Ticket(Group group, Row row) {
               this.group = group;
               this.row = row;
          }
     }

     /**
      * Removes the row only if it is still the exact row registered under that UUID, so a stale
      * ticket cannot remove a newer row for the same NPC. A group left empty is dropped from the
      * session.
      */
     public static void release(MinecraftServer server, Ticket ticket) {
          if (server == null || !server.isSameThread() || ticket == null || ticket.group.server != server) {
               return;
          }
          Session session = SERVERS.get(server);
          if (session == null) {
               return;
          }
          Group group = ticket.group;
          if (session.groups.get(group.carrier) == group && group.rows.remove(ticket.row.actor, ticket.row)) {
               if (ticket.row.motion != null) {
                    ticket.row.motion.fail();
               }
               session.actors--;
               if (group.rows.isEmpty()) {
                    session.groups.remove(group.carrier);
               }
          }
     }

     /**
      * Expiry sweep, also run by every watch. It drops rows whose request tick lies in the future,
      * is older than EXPIRE, or whose entity is no longer original, failing their motions. It then
      * drops groups that are empty or whose carrier is removed, subtracting their remaining rows
      * from the count and failing their motions.
      */
     public static void tick(MinecraftServer server) {
          if (server == null || !server.isSameThread()) {
               return;
          }
          Session session = SERVERS.get(server);
          if (session == null) {
               return;
          }
          long now = now(server);
          var groups = session.groups.values().iterator();
          while (groups.hasNext()) {
               Group group = groups.next();
               var rows = group.rows.values().iterator();
               while (rows.hasNext()) {
                    Row row = rows.next();
                    if (now < row.requested || now - row.requested > EXPIRE || !original(group, row, row.original.get())) {
                         if (row.motion != null) {
                              row.motion.fail();
                         }
                         rows.remove(); session.actors--; continue;
                    }
               }
               if (group.rows.isEmpty() || group.carrier.isRemoved()) {
                    session.actors -= group.rows.size();
                    failMotion(group);
                    group.rows.clear();
                    groups.remove();
               }
          }
     }

     /**
      * Forgets all state for a stopping server, failing every motion first. It clears this
      * thread's open scope only if that scope belongs to that server.
      */
     public static void stopped(MinecraftServer server) {
          Session session = SERVERS.remove(server);
          if (session != null) {
               for (Group group : session.groups.values()) {
                    failMotion(group);
               }
          }
          Scope current = ACTIVE.get();
          if (current != null && current.group.server == server) {
               ACTIVE.remove();
          }
     }

     // Accepts only calls that come from the instrumented Create collider bridge inside collideEntities.
     private static boolean caller(Entity carrier) {
          // The walk starts at this method, so frames 0 and 1 are here and nativeCollision. Frame
          // 2 must be the bridge method and frame 3 collideEntities, both in the same collider
          // class, loaded by the carrier's class loader.
          return Boolean.TRUE.equals(CALLERS.walk(frames -> {
               List<StackWalker.StackFrame> stack = frames.limit(5).toList();
               if (stack.size() < 4) {
                    return false;
               }
               StackWalker.StackFrame native4 = stack.get(2), caller = stack.get(3);
               Class<?> owner = native4.getDeclaringClass();
               if (owner != caller.getDeclaringClass() || owner.getClassLoader() != carrier.getClass().getClassLoader()
                       || !Set.of("com.simibubi.create.content.contraptions.ContraptionCollider",
                       "com.zurrtum.create.content.contraptions.ContraptionCollider").contains(owner.getName())
                       || !native4.getMethodName().equals("dnpc$observeCollisionWitness")
                       || !caller.getMethodName().equals("collideEntities")) {
                    return false;
               }
               // The hook counter must read 1 and the failure flag false. Missing fields give an
               // empty array and reject. Runtime exceptions and errors from the getters propagate,
               // and other throwables reject.
               MethodHandle[] hooks = HOOKS.get(owner);
               if (hooks.length != 2) {
                    return false;
               }
               try {
                    return (int) hooks[0].invoke() == 1
                            && !(boolean) hooks[1].invoke();
               } catch (RuntimeException | Error failure) {
                    throw failure;
               } catch (Throwable invocation) {
                    return false;
               }
          }));
     }

     // Phases: 0 opens a scope, 1 commits it, 2 marks contact, 3 marks floor contact.
     public static void nativeCollision(Object rawCarrier, Object rawActor, boolean floor, int phase) {
          // Calls for carriers that are not entities, are off the server thread or have no group
          // are ignored. A call for a watched carrier that fails the caller check clears the
          // group's samples and fails its motions.
          if (!(rawCarrier instanceof Entity carrier) || !(carrier.level() instanceof ServerLevel level)
                  || !level.getServer().isSameThread()) {
               return;
          }
          Session session = SERVERS.get(level.getServer());
          Group group = session == null ? null : session.groups.get(carrier);
          if (group == null) {
               return;
          }
          if (!caller(carrier)) {
               group.invalidate();
               failMotion(group);
               return;
          }
          // Phase 0: a scope still open on this thread from an unfinished pass is treated as
          // broken. This group's samples are then cleared so no reader sees a sample from before
          // this pass, and before state is captured for each original row.
          if (phase == 0) {
               Scope leaked = ACTIVE.get();
               if (leaked != null) {
                    leaked.group.invalidate();
                    failMotion(leaked.group);
               }
               group.invalidate();
               // When the model no longer maps or the serial is used up, no scope opens and ACTIVE
               // is cleared, so later phases for this group take the mismatch path below.
               if (!canonical(group) || group.serial == Long.MAX_VALUE) {
                    failMotion(group);
                    ACTIVE.remove(); return;
               }
               Scope scope = new Scope(group);
               for (Row row : group.rows.values()) {
                    LorvifenNpcEntity npc = row.original.get();
                    if (original(group, row, npc)) {
                         scope.seen.put(npc, new Seen(row, spatial(npc), beforeMotion(group, row, npc)));
                    }
               }
               ACTIVE.set(scope); return;
          }
          // Phases other than 0 require the scope opened for this same group on this thread;
          // otherwise the pass is discarded.
          Scope scope = ACTIVE.get();
          if (scope == null || scope.group != group) {
               group.invalidate();
               failMotion(group); return;
          }
          if (phase == 2 || phase == 3) {
               // rawActor is matched by identity, so actors not captured at phase 0 are ignored.
               Seen seen = scope.seen.get(rawActor);
               if (seen == null) {
                    return;
               }
               if (phase == 2) {
                    seen.contact = true;
               } else {
                    // Floor contact needs an earlier contact flag in the same pass. Phase 3 with
                    // floor true before any phase 2 leaves floor false, and a later phase 3 with
                    // floor false clears it again.
                    seen.floor = seen.contact && floor;
               }
               return;
          }
          // Any phase number outside 0 to 3 discards the pass.
          if (phase != 1) {
               group.invalidate();
               failMotion(group);
               ACTIVE.remove(); return;
          }
          // Phase 1: the scope is removed before the canonical check, so it cannot stay open when
          // that check fails. Samples then remain cleared from phase 0.
          ACTIVE.remove();
          if (!canonical(group)) {
               failMotion(group);
               return;
          }
          // All NPCs committed in this pass share one serial and tick. The pose may be null when
          // none is loaded, in which case floorFor rejects and afterMotion fails the motion.
          long committed = ++group.serial;
          long tick = now(group.server);
          NpcTrainCarrierPose pose = NpcCreateTrainPoseAccess.loadedPose(group.server,
                  group.reference).orElse(null);
          for (Map.Entry<LorvifenNpcEntity, Seen> entry : scope.seen.entrySet()) {
               Seen seen = entry.getValue();
               LorvifenNpcEntity npc = entry.getKey();
               if (original(group, seen.row, npc)) {
                    Spatial after = spatial(npc);
                    seen.row.sample = new Observation(seen.before, after, tick, committed, seen.contact,
                            seen.floor, pose);
                    afterMotion(seen, npc, after, pose);
               } else if (seen.motion != null) {
                    seen.motion.fail();
               }
          }
     }

     /**
      * Keyed by server identity and not synchronized. Most entry points check isSameThread before
      * touching it.
      */
     private static final Map<MinecraftServer, Session> SERVERS = new IdentityHashMap<>();

     /**
      * At most one open pass per thread between phase 0 and phase 1. A new phase 0 while one is
      * open marks the old one as leaked.
      */
     private static final ThreadLocal<Scope> ACTIVE = new ThreadLocal<>();

     /**
      * RETAIN_CLASS_REFERENCE lets caller() compare declaring classes and their class loaders, not
      * only method names.
      */
     private static final StackWalker CALLERS =
             StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE);

     /**
      * Getters for two static fields of the collider class, reached through a private lookup and
      * cached per class. When the lookup or the fields are unavailable, the empty array is cached
      * and caller() rejects.
      */
     private static final ClassValue<MethodHandle[]> HOOKS = new ClassValue<>() {
          @Override
          protected MethodHandle[] computeValue(Class<?> owner) {
               try {
                    MethodHandles.Lookup lookup = MethodHandles.privateLookupIn(owner, MethodHandles.lookup());
                    return new MethodHandle[] {
                            lookup.findStaticGetter(owner, "dnpc$collisionWitnessHook",
                                    int.class),
                            lookup.findStaticGetter(owner, "dnpc$collisionWitnessFailed",
                                    boolean.class)
                    };
               } catch (ReflectiveOperationException | RuntimeException unavailable) {
                    return new MethodHandle[0];
               }
          }
     };
}
