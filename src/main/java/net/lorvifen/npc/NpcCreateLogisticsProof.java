/*
 * Checks by reflection that an NPC's process-order domain holds exactly one logistics chain of
 * recognised classes, all inside the domain: a stock ticker, the single packager link on its
 * frequency network, the packager directly under that link, and the container that packager
 * targets. layout builds that chain or returns null at the first mismatch. Strict mode also needs
 * the link loaded and, through live, a link cache holding only this link and the ticker, plus a
 * packager inventory that reaches the stock container. snapshot turns a strict layout into a
 * RequestOrigin and an evidence hash, original re-checks a stored origin against the world, and
 * initializes decides whether a leased ticker, link or packager may be touched.
 */
package net.lorvifen.npc;

import com.google.common.cache.Cache;

import java.lang.ref.Reference;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentMap;

import net.lorvifen.npc.compat.NpcCreateJobs;
import net.lorvifen.npc.core.NpcCreateFactoryState;
import net.lorvifen.npc.core.NpcCreateJobSettings;
import net.lorvifen.npc.core.NpcKineticDomainPolicy;
import net.lorvifen.npc.core.NpcMethodCache;
import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;

final class NpcCreateLogisticsProof {
  /**
   * Per-class cache of resolved fields keyed by field name; a name that is not found is not
   * cached, so it rescans the class hierarchy on every call.
   */
  private static final ClassValue<Map<String, Field>> FIELDS = new ClassValue<>() {
    protected Map<String, Field> computeValue(Class<?> type) { return new HashMap<>(); }
  };

  record Snapshot(String evidence, NpcCreateFactoryState.RequestOrigin origin) { }

  private record Layout(
      ServerLevel level, NpcWorkDomainRegistry.Domain domain, UUID network, BlockEntity source,
      BlockEntity ticker, BlockEntity link, BlockEntity packager, BlockEntity stock,
      Object inventory, Object freeBehaviour
  ) { }

  /**
   * Walks from type up through its superclasses and returns the first declared field with that
   * name, made accessible and cached under the starting class, so a subclass field shadows a
   * superclass field of the same name.
   */
  private static Field field(Class<?> type, String name) throws ReflectiveOperationException {
    var cache = FIELDS.get(type);
    Field f = cache.get(name);
    if (f != null) return f;
    for (Class<?> c = type; c != null; c = c.getSuperclass()) {
      try {
        Field found = c.getDeclaredField(name);
        found.setAccessible(true);
        cache.put(name, found);
        return found;
      } catch (NoSuchFieldException ignored) { }
    }
    throw new NoSuchFieldException(name);
  }

  /**
   * Resolves against the runtime class of target; a null target throws NullPointerException, which
   * every entry point catches as a RuntimeException.
   */
  private static Object field(Object target, String name) throws ReflectiveOperationException {
    return field(target.getClass(), name).get(target);
  }

  private static Object call(Object target, String name, Object... args) throws ReflectiveOperationException {
    return NpcMethodCache.invoke(target, name, args);
  }

  /**
   * Any other class gets a prefix under which exact cannot match, since the suffixes below begin
   * with a dot and no class name does.
   */
  private static String prefix(BlockEntity entity) {
    String name = entity.getClass().getName();
    if (name.startsWith("com.simibubi.create.")) return "com.simibubi.create";
    if (name.startsWith("com.zurrtum.create.")) return "com.zurrtum.create";
    return "";
  }

  /**
   * Exact class-name equality, so subclasses of the expected block entities are rejected, as is
   * null.
   */
  private static boolean exact(BlockEntity entity, String prefix, String suffix) {
    return entity != null && entity.getClass().getName().equals(prefix + suffix);
  }

  static boolean device(BlockEntity entity) {
    String prefix = prefix(entity);
    return exact(entity, prefix, ".content.logistics.stockTicker.StockTickerBlockEntity")
        || exact(entity, prefix, ".content.logistics.packagerLink.PackagerLinkBlockEntity")
        || exact(entity, prefix, ".content.logistics.packager.PackagerBlockEntity");
  }

  private static BlockPos pos(NpcCreateJobSettings.Point point) { return new BlockPos(point.x, point.y, point.z); }

  /**
   * A position counts only if the domain contains it and it also lies in the kinetic cell derived
   * from the domain's centre column and Y range.
   */
  private static boolean inside(NpcWorkDomainRegistry.Domain domain, BlockPos candidate) {
    return domain.contains(candidate) && NpcKineticDomainPolicy.insideCell(
        domain.center().x(), domain.center().z(), domain.minY(), domain.maxY(),
        new NpcKineticDomainPolicy.Point(candidate.getX(), candidate.getY(), candidate.getZ()));
  }

  /**
   * Builds a set Point in the level's dimension; its key() is compared against stored origin
   * points in ownedAnimation.
   */
  private static NpcCreateJobSettings.Point point(ServerLevel level, BlockPos source) {
    NpcCreateJobSettings.Point out = new NpcCreateJobSettings.Point();
    out.set = true;
    out.dimension = level.dimension().identifier().toString();
    out.x = source.getX();
    out.y = source.getY();
    out.z = source.getZ();
    return out;
  }

  private static Layout layout(
      LorvifenNpcEntity npc, NpcCreateJobSettings plan, NpcWorkDomainRegistry.Domain domain, boolean strict
  ) throws ReflectiveOperationException {
    ServerLevel level = (ServerLevel) npc.level();
    // Cheap checks come first: only process-order domains with auto supply enabled and both
    // configured points inside the domain reach the block-entity lookups.
    if (domain == null || !domain.kind().equals("CREATE_PROCESS_ORDER") || !plan.factory.autoSupply
        || !inside(domain, pos(plan.source)) || !inside(domain, pos(plan.ticker))) return null;
    BlockEntity source = NpcFactoryMachines.peek(level, pos(plan.source));
    BlockEntity ticker = NpcFactoryMachines.peek(level, pos(plan.ticker));
    if (!NpcFactoryMachines.inventory(source) || ticker == null) return null;
    String prefix = prefix(ticker);
    if (!exact(ticker, prefix, ".content.logistics.stockTicker.StockTickerBlockEntity")) return null;
    Object tickerBehaviour = field(ticker, "behaviour");
    // The ticker's frequency UUID names the logistics network; a value that is not a UUID ends the
    // search.
    Object frequencyValue = field(tickerBehaviour, "freqId");
    if (!(frequencyValue instanceof UUID network)) return null;
    // Loads the root class from the ticker's own class loader without initialising it, so the
    // static LOGISTICS manager is read from the same build the ticker belongs to.
    Class<?> create = Class.forName(prefix + ".Create", false, ticker.getClass().getClassLoader());
    Object manager = field(create, "LOGISTICS").get(null);
    Object rawNetworks = field(manager, "logisticsNetworks");
    if (!(rawNetworks instanceof Map<?, ?> networks)) return null;
    Object rawNetwork = networks.get(network);
    if (rawNetwork == null || Boolean.TRUE.equals(call(manager, "hasQueuedPromises", network))) return null;
    Object rawTotal = field(rawNetwork, "totalLinks");
    Object rawLoaded = field(rawNetwork, "loadedLinks");
    // Exactly one registered link, at most one loaded, every loaded link registered; strict mode
    // also needs that link loaded. For example total {A} with loaded {} passes non-strict but
    // fails strict.
    if (!(rawTotal instanceof Set<?> total) || total.size() != 1
        || !(rawLoaded instanceof Set<?> loaded) || loaded.size() > 1 || !total.containsAll(loaded)
        || strict && !loaded.equals(total)) return null;
    Object entry = total.iterator().next();
    if (!(entry instanceof GlobalPos global) || !global.dimension().equals(level.dimension())
        || !inside(domain, global.pos())) return null;
    BlockEntity link = NpcFactoryMachines.peek(level, global.pos());
    if (!exact(link, prefix, ".content.logistics.packagerLink.PackagerLinkBlockEntity")) return null;
    Object linkBehaviour = field(link, "behaviour");
    // The link must share the ticker's frequency and have a redstonePower reading below 15.
    if (!network.equals(field(linkBehaviour, "freqId"))
        || ((Number) field(linkBehaviour, "redstonePower")).intValue() >= 15) return null;
    BlockEntity packager = (BlockEntity) call(link, "getPackager");
    // The link's packager must be the exact class, inside the domain, the same object the world
    // holds at its position, and directly beneath the link.
    if (!exact(packager, prefix, ".content.logistics.packager.PackagerBlockEntity")
        || !inside(domain, packager.getBlockPos())
        || NpcFactoryMachines.peek(level, packager.getBlockPos()) != packager
        || !link.getBlockPos().equals(packager.getBlockPos().above())) return null;
    // Follows the packager's target inventory to its connected position, which must also be inside
    // the domain.
    Object inventory = field(packager, "targetInventory");
    Object connection = call(inventory, "getTarget");
    Object rawPosition = call(connection, "getConnectedPos");
    if (!(rawPosition instanceof BlockPos position) || !inside(domain, position)) return null;
    BlockEntity stock = NpcFactoryMachines.peek(level, position);
    // The stock must be an inventory other than the source with at most 128 slots, which also
    // bounds the per-slot loop in snapshot.
    if (!NpcFactoryMachines.inventory(stock) || stock == source
        || ((Container) stock).getContainerSize() > 128) return null;
    Layout layout = new Layout(
        level, domain, network, source, ticker, link, packager, stock, inventory, linkBehaviour);
    // Non-strict layouts skip the live cache and inventory check.
    return !strict || live(layout) ? layout : null;
  }

  private static boolean live(Layout layout) throws ReflectiveOperationException {
    // Reads the static LINKS cache from the link behaviour's class and looks up this network's
    // inner cache of weak references.
    Object cacheValue = field(layout.freeBehaviour.getClass(), "LINKS").get(null);
    if (!(cacheValue instanceof Cache<?, ?> links)) return false;
    Object entryValue = links.getIfPresent(layout.network);
    if (!(entryValue instanceof Cache<?, ?> cache)) return false;
    var values = cache.asMap();
    // One or two entries only; each must resolve to this link behaviour or the ticker behaviour,
    // and the link must appear at least once. A cleared reference yields null, which matches
    // neither and fails.
    if (values.isEmpty() || values.size() > 2) return false;
    Object ticker = field(layout.ticker, "behaviour");
    boolean owned = false;
    for (Object reference : values.values()) {
      if (!(reference instanceof Reference<?> weak)) return false;
      Object value = weak.get();
      if (value == layout.freeBehaviour) owned = true;
      else if (value != ticker) return false;
    }
    if (!owned) return false;
    Object inventory = call(layout.inventory, "getInventory");
    // Budget of 16 visited values, shared across every level of the recursion through the
    // one-element array.
    return contains(inventory, (Container) layout.stock, 0, new int[]{16});
  }

  // Bounded reflective search for the target container inside known item-handler wrappers.
  private static boolean contains(
      Object value, Container target, int depth, int[] remaining
  ) throws IllegalAccessException {
    // Identity is tested before the null and budget checks, so a direct hit always succeeds.
    if (value == target) return true;
    // Every call that is not a direct hit spends one unit before descending, so starting from 16
    // at most 16 values are expanded and nothing past depth 3.
    if (value == null || depth > 3 || --remaining[0] < 0) return false;
    String name = value.getClass().getName();
    // The NeoForge vanilla container wrapper is compared through its container field instead of a
    // general field scan.
    if (name.equals("net.neoforged.neoforge.transfer.item.VanillaContainerWrapper")) {
      try { return field(value, "container") == target; } catch (ReflectiveOperationException unsupported) {
        return false;
      }
    }
    // Only objects from the two logistics roots or the listed platform item and transfer packages
    // are descended into; any other class ends that branch.
    if (!name.startsWith("com.simibubi.create.") && !name.startsWith("com.zurrtum.create.")
        && !name.startsWith("net.minecraftforge.items.") && !name.startsWith("net.neoforged.neoforge.items.")
        && !name.startsWith("net.fabricmc.fabric.api.transfer.")
        && !name.startsWith("net.fabricmc.fabric.impl.transfer.")) return false;
    for (Class<?> type = value.getClass(); type != null && type != Object.class; type = type.getSuperclass()) {
      for (Field nested : type.getDeclaredFields()) {
        if (remaining[0] <= 0) return false;
        // Static and primitive fields cannot hold the target, so they are skipped without spending
        // budget.
        if (Modifier.isStatic(nested.getModifiers()) || nested.getType().isPrimitive()) continue;
        nested.setAccessible(true);
        if (contains(nested.get(value), target, depth + 1, remaining)) return true;
      }
    }
    return false;
  }

  private static boolean quiet(BlockEntity packager) throws ReflectiveOperationException {
    // redstonePowered must be exactly Boolean.FALSE, so a null or non-Boolean value fails rather
    // than counting as unpowered.
    if (((Number) field(packager, "animationTicks")).intValue() != 0
        || !Boolean.FALSE.equals(field(packager, "redstonePowered"))) return false;
    Object held = field(packager, "heldBox");
    // A held box must be an empty ItemStack and the exit queue an empty list.
    if (!(held instanceof ItemStack stack) || !stack.isEmpty()) return false;
    Object queue = field(packager, "queuedExitingPackages");
    return queue instanceof List<?> list && list.isEmpty();
  }

  private static boolean idle(BlockEntity packager) throws ReflectiveOperationException {
    // Idle adds that the button cooldown has reached zero or below.
    return quiet(packager) && ((Number) field(packager, "buttonCooldown")).intValue() <= 0;
  }

  // An outward packager animation counts as owned when it carries a package from a pending request of this NPC.
  private static boolean ownedAnimation(LorvifenNpcEntity npc, Layout layout) throws ReflectiveOperationException {
    int ticks = ((Number) field(layout.packager, "animationTicks")).intValue();
    // Only ticks 1 to 20 of an outward animation qualify, with an empty exit queue and exactly one
    // held item.
    if (ticks < 1 || ticks > 20 || !Boolean.FALSE.equals(field(layout.packager, "animationInward"))) return false;
    Object queue = field(layout.packager, "queuedExitingPackages");
    if (!(queue instanceof List<?> list) || !list.isEmpty()) return false;
    Object rawHeld = field(layout.packager, "heldBox");
    if (!(rawHeld instanceof ItemStack stack) || stack.getCount() != 1) return false;
    // The held item's fingerprint must match a pending, certain request whose known origin names
    // this packager's position and still passes original.
    String signature = NpcWorkExecution.item(npc, stack);
    for (var candidate : npc.createJobs().factoryState().requests) {
      if (!candidate.pending || candidate.uncertain || !candidate.origin.known
          || !candidate.origin.packageFingerprint.equals(signature)
          || !candidate.origin.packager.key().equals(point(layout.level, layout.packager.getBlockPos()).key())
          || !original(layout.level, candidate)) continue;
      return true;
    }
    return false;
  }

  static boolean initializes(ServerLevel level, BlockEntity entity, NpcWorldAccessBroker.BlockLease lease) {
    // Requires an active process-order lease whose owner is an NPC found in this level that may
    // run and may affect the world.
    if (!lease.active() || lease.domain() == null || !lease.domain().kind().equals("CREATE_PROCESS_ORDER")
        || !(level.getEntity(lease.owner()) instanceof LorvifenNpcEntity npc)
        || !NpcNativeWorkService.canRun(npc) || !NpcActorAuthorityService.canAffect(npc)) return false;
    NpcCreateFactoryState factory = npc.createJobs().factoryState();
    // A factory with any fault, or in a stage other than empty or GATHER, is refused.
    if (!factory.fault.isEmpty() || !Set.of("", "GATHER").contains(factory.stage)) return false;
    // An active factory plan takes precedence over the day entry's configured job.
    NpcCreateJobSettings plan = factory.plan == null ? npc.dayEntryInternal().createJob : factory.plan;
    try {
      // Non-strict, so the ticker and link qualify even when the link is unloaded or live would
      // fail; the packager also needs to be quiet or in an animation owned by this NPC.
      Layout layout = layout(npc, plan, lease.domain(), false);
      return layout != null && (entity == layout.ticker || entity == layout.link
          || entity == layout.packager && (quiet(entity) || ownedAnimation(npc, layout)));
    } catch (ReflectiveOperationException | RuntimeException | LinkageError unsupported) {
      // Any reflection, runtime or linkage failure denies the initialisation.
      return false;
    }
  }

  private static String encoded(ServerLevel level, ItemStack stack) {
    String bytes = NpcStackData.encode(stack, level.registryAccess());
    // An encoding over 262,144 characters throws, which snapshot catches as a RuntimeException and
    // turns into null.
    if (bytes.length() > 262_144) throw new IllegalArgumentException("logistics_native_evidence_size");
    return bytes;
  }

  static Snapshot snapshot(LorvifenNpcEntity npc, NpcCreateJobSettings plan, boolean idle) {
    // Refuses before any world access when the NPC may not affect the world or run.
    if (!NpcActorAuthorityService.canAffect(npc) || !NpcNativeWorkService.canRun(npc)) return null;
    try {
      var domain = NpcWorldAccessBroker.domain(npc.level().getServer(), npc.getUUID());
      if (!NpcWorldAccessBroker.ready(npc.level().getServer(), npc.getUUID())) return null;
      // Strict layout with link loaded and live; when idle is requested the packager must also be
      // idle.
      Layout layout = layout(npc, plan, domain, true);
      if (layout == null || idle && !idle(layout.packager)) return null;
      var origin = new NpcCreateFactoryState.RequestOrigin();
      origin.known = true;
      origin.network = layout.network.toString();
      // Records an identity for each of the five block entities, which original later matches
      // against the world.
      origin.sourceIdentity = NpcFactoryIdentityData.ensure(layout.source);
      origin.tickerIdentity = NpcFactoryIdentityData.ensure(layout.ticker);
      origin.linkIdentity = NpcFactoryIdentityData.ensure(layout.link);
      origin.packagerIdentity = NpcFactoryIdentityData.ensure(layout.packager);
      origin.stockIdentity = NpcFactoryIdentityData.ensure(layout.stock);
      origin.link = point(layout.level, layout.link.getBlockPos());
      origin.packager = point(layout.level, layout.packager.getBlockPos());
      origin.stock = point(layout.level, layout.stock.getBlockPos());
      origin.validate(plan.source, plan.ticker);
      Object rawQueue = field(layout.packager, "queuedExitingPackages");
      // More than 16 queued exit packages aborts the snapshot.
      if (!(rawQueue instanceof List<?> queue) || queue.size() > 16) return null;
      ItemStack held = (ItemStack) field(layout.packager, "heldBox");
      // The fingerprint is set only when exactly one addressed package is held and nothing is
      // queued; ownedAnimation later matches against it.
      if (held.getCount() == 1 && queue.isEmpty() && NpcCreateJobs.address(held) != null)
        origin.packageFingerprint = NpcWorkExecution.item(npc, held);
      // Evidence is the origin JSON, then '|'-separated parts: index:stack per stock slot, the
      // held box, then count:stack per queued package. Two slots and no queue give json|0:a|1:b|h,
      // with a, b and h the encodings.
      StringBuilder evidence = new StringBuilder(NpcSettings.GSON.toJson(origin));
      Container stock = (Container) layout.stock;
      for (int i = 0; i < stock.getContainerSize(); i++) {
        evidence.append('|').append(i).append(':').append(encoded(layout.level, stock.getItem(i)));
        // Checked after each slot so an oversized container aborts without encoding the rest.
        if (evidence.length() > 1_048_576) return null;
      }
      evidence.append('|').append(encoded(layout.level, held));
      for (Object rawEntry : queue) {
        Object rawStack = field(rawEntry, "stack");
        Object rawCount = field(rawEntry, "count");
        // Each queued entry needs an ItemStack and a count from 1 to 64.
        if (!(rawStack instanceof ItemStack stack) || !(rawCount instanceof Number count)
            || count.intValue() < 1 || count.intValue() > 64) return null;
        evidence.append('|').append(count.intValue()).append(':').append(encoded(layout.level, stack));
        if (evidence.length() > 1_048_576) return null;
      }
      // Catches the held-box part when the queue is empty and the loop check never runs.
      if (evidence.length() > 1_048_576) return null;
      // Only the hash of the evidence is returned, together with the origin.
      return new Snapshot(NpcWorkExecution.hash(evidence.toString()), origin);
    } catch (ReflectiveOperationException | RuntimeException | LinkageError unsupported) {
      return null;
    }
  }

  static boolean original(ServerLevel level, NpcCreateFactoryState.Request request) {
    NpcCreateFactoryState.RequestOrigin origin = request.origin;
    // Origins not marked known pass without any world check.
    if (!origin.known) return true;
    BlockEntity source = NpcFactoryMachines.peek(level, pos(request.source));
    BlockEntity ticker = NpcFactoryMachines.peek(level, pos(request.ticker));
    BlockEntity link = NpcFactoryMachines.peek(level, pos(origin.link));
    BlockEntity packager = NpcFactoryMachines.peek(level, pos(origin.packager));
    BlockEntity stock = NpcFactoryMachines.peek(level, pos(origin.stock));
    // Each of the five stored positions must hold a block entity with the recorded identity, and
    // source and stock must still be inventories.
    if (!NpcFactoryMachines.inventory(source) || !NpcFactoryMachines.inventory(stock)
        || !NpcFactoryIdentityData.matches(source, origin.sourceIdentity)
        || !NpcFactoryIdentityData.matches(ticker, origin.tickerIdentity)
        || !NpcFactoryIdentityData.matches(link, origin.linkIdentity)
        || !NpcFactoryIdentityData.matches(packager, origin.packagerIdentity)
        || !NpcFactoryIdentityData.matches(stock, origin.stockIdentity)) return false;
    try {
      // A malformed stored network string throws IllegalArgumentException, which becomes false.
      UUID network = UUID.fromString(origin.network);
      // Ticker and link must still share the stored network, the link must report this same
      // packager object, and the packager must still target the stored stock position.
      return network.equals(field(field(ticker, "behaviour"), "freqId"))
          && network.equals(field(field(link, "behaviour"), "freqId"))
          && call(link, "getPackager") == packager
          && pos(origin.stock).equals(call(call(field(packager, "targetInventory"), "getTarget"), "getConnectedPos"));
    } catch (ReflectiveOperationException | RuntimeException | LinkageError unsupported) {
      return false;
    }
  }
}
