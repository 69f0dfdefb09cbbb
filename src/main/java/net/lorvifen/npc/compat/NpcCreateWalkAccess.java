/*
 * Lets NPCs walk inside a stopped Create train carriage by reading the carriage's block contents
 * through reflection, working in carriage-local coordinates. stopped builds a Frame snapshot tied
 * to one server tick. Each later query first checks it with current, which finds the train model
 * again, fetches the contraption again and requires the carriage to still stand at the same
 * station. Block reads go through blocks and state, or through a LocalBlocks getter that counts
 * reads and flags answers it cannot give. Door, seat and collision queries turn those reads into
 * boxes for the core geometry helpers, mostly reporting failure as null, empty or an unknown
 * CollisionView.
 */
package net.lorvifen.npc.compat;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.lorvifen.npc.core.NpcCreatePassengerPolicy;
import net.lorvifen.npc.core.NpcTrainDoorLane;
import net.lorvifen.npc.core.NpcTrainFootContact;
import net.lorvifen.npc.core.NpcTrainWalkGeometry;
import net.lorvifen.npc.core.NpcTrainWalkSurfaces;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

/** Create train adapter for carriage-local walking, accessed through reflection. */
public final class NpcCreateWalkAccess {
  /**
   * Caps the number of grid cells one collisions call may scan, including its one-block padding.
   */
  public static final int MAX_CELLS = 1024;
  /**
   * A contraption block map with more entries than this is rejected by blocks before any lookup.
   */
  public static final int MAX_BLOCKS = 131072;
  /**
   * Caps both the boxes collected by collisions and the number of doors listed by doors.
   */
  public static final int MAX_SHAPES = 4096;
  /**
   * Read budget for one LocalBlocks instance; indirect reads through getBlockEntity and
   * getFluidState count too.
   */
  public static final int MAX_READS = 8192;

  /**
   * Caches method handles per runtime class, then per method name. The inner HashMap is
   * unsynchronized; every path that fills it runs after an isSameThread check in stopped or
   * current.
   */
  private static final ClassValue<Map<String, MethodHandle>> METHODS =
      new ClassValue<Map<String, MethodHandle>>() {
        protected Map<String, MethodHandle> computeValue(Class<?> type) {
          return new HashMap<>();
        }
      };
  /**
   * Maps a carriage class to the SeatBlock class in the same package family. The class name must
   * end in the carriage suffix, and the remaining prefix must be one of the two accepted ones. The
   * seat class is loaded from the same class loader without initializing it. Any other class, or a
   * missing seat class, yields empty, which seatShapes treats as unknown.
   */
  private static final ClassValue<Optional<Class<?>>> SEATS =
      new ClassValue<Optional<Class<?>>>() {
        protected Optional<Class<?>> computeValue(Class<?> type) {
          String name = type.getName();
          String suffix = ".content.trains.entity.Carriage";
          if (!name.endsWith(suffix)) return Optional.empty();
          String prefix = name.substring(0, name.length() - suffix.length());
          if (!List.of("com.simibubi.create", "com.zurrtum.create").contains(prefix))
            return Optional.empty();
          try {
            return Optional.of(
                Class.forName(
                    prefix + ".content.contraptions.actors.seat.SeatBlock",
                    false,
                    type.getClassLoader()));
          } catch (ClassNotFoundException | LinkageError absent) {
            return Optional.empty();
          }
        }
      };

  private NpcCreateWalkAccess() {}

  /**
   * Passes runtime exceptions and errors through unchanged and wraps any other throwable as
   * ReflectiveOperationException. That way callers can catch one fixed set of types.
   */
  private static Object invoke(MethodHandle handle, Object... args)
      throws ReflectiveOperationException {
    try {
      return handle.invokeWithArguments(args);
    } catch (RuntimeException | Error error) {
      throw error;
    } catch (Throwable error) {
      throw new ReflectiveOperationException(error);
    }
  }

  /**
   * Resolves a class under the model's package prefix without initializing it. contraption uses it
   * to build getContraption's return type, which findVirtual must match exactly.
   */
  private static Class<?> nativeType(NpcCreateTrainAccess.Model model, String name)
      throws ClassNotFoundException {
    return Class.forName(
        model.prefix() + ".content.contraptions." + name,
        false,
        model.carriage().getClass().getClassLoader());
  }

  /**
   * Finds the carrier's public getContraption through its runtime class and caches the handle
   * under that class.
   */
  private static Object contraption(NpcCreateTrainAccess.Model model, Entity carrier)
      throws ReflectiveOperationException {
    Map<String, MethodHandle> methods = METHODS.get(carrier.getClass());
    MethodHandle method = methods.get("getContraption");
    if (method == null) {
      method =
          MethodHandles.publicLookup()
              .findVirtual(
                  carrier.getClass(),
                  "getContraption",
                  MethodType.methodType(nativeType(model, "Contraption")));
      methods.put("getContraption", method);
    }
    return invoke(method, carrier);
  }

  /** Snapshot of a stopped carriage, valid only for the game tick it was taken in. */
  public record Frame(
      MinecraftServer server,
      NpcCreateTrainAccess.Model model,
      Entity carrier,
      Object contraption,
      NpcCreatePassengerPolicy.Seat seat,
      UUID station,
      long tick) {}

  /**
   * A frame from an earlier game tick fails here, so each frame is usable only within the tick it
   * was taken. After the cheap checks, the model is looked up again by seat. It must be the same
   * train and carriage objects, hold the identical contraption object and still list the carrier.
   * A fresh observation must report the same seat, presence at frame.station, speed exactly zero
   * and a single dimension.
   */
  private static boolean current(Frame frame) {
    if (frame == null
        || !frame.server.isSameThread()
        || frame.carrier.isRemoved()
        || frame.carrier.level().getGameTime() != frame.tick) return false;
    NpcCreateTrainAccess.Model model = NpcCreateTrainAccess.find(frame.server, frame.seat);
    if (model == null
        || model.train() != frame.model.train()
        || model.carriage() != frame.model.carriage()) return false;
    try {
      // Identity comparison, so a reassembled contraption with equal contents still makes the
      // frame stale.
      if (contraption(model, frame.carrier) != frame.contraption) return false;
    } catch (ReflectiveOperationException | RuntimeException | LinkageError absent) {
      return false;
    }
    List<Entity> bodies = NpcCreateTrainAccess.carriers(model);
    NpcCreatePassengerPolicy.Observation observed =
        NpcCreateTrainAccess.observe(model, frame.seat, frame.tick, false);
    return bodies != null
        && bodies.contains(frame.carrier)
        && observed != null
        && observed.seat().equals(frame.seat)
        && frame.station.equals(observed.presentStation())
        && observed.speed() == 0.0D
        && observed.singleDimension();
  }

  /**
   * Builds a frame at the current game time and returns it only if current accepts it at once.
   * Otherwise, or on any failure, it returns null.
   */
  public static Frame stopped(MinecraftServer server, NpcCreatePassengerPolicy.Seat reference, UUID station) {
    if (server == null || !server.isSameThread() || reference == null || station == null) return null;
    try {
      NpcCreateTrainAccess.Model model = NpcCreateTrainAccess.find(server, reference);
      if (model == null) return null;
      List<Entity> bodies = NpcCreateTrainAccess.carriers(model);
      // Exactly one carrier entity is accepted; a carriage spread over several entities or none
      // yields null.
      if (bodies == null || bodies.size() != 1) return null;
      Entity carrier = bodies.get(0);
      if (!(carrier.level() instanceof ServerLevel)
          || !carrier.level().dimension().identifier().toString().equals(reference.dimension())) return null;
      NpcCreatePassengerPolicy.Seat actual =
          NpcCreateTrainAccess.seat(model, reference.index(), reference.dimension(), carrier.level().getGameTime(), true);
      if (!reference.equals(actual)) return null;
      Object object = contraption(model, carrier);
      if (object == null) return null;
      Frame result = new Frame(server, model, carrier, object, reference, station, carrier.level().getGameTime());
      return current(result) ? result : null;
    } catch (ReflectiveOperationException | RuntimeException | LinkageError absent) {
      return null;
    }
  }

  /**
   * Unlike current, works across ticks. It builds a new frame from the same seat and station, then
   * requires the identical carrier and contraption objects.
   */
  public static boolean stillStopped(Frame frame) {
    if (frame == null) return false;
    Frame fresh = stopped(frame.server, frame.seat, frame.station);
    return fresh != null
        && fresh.carrier == frame.carrier
        && fresh.contraption == frame.contraption;
  }

  /**
   * Calls the carrier's (Vec3, float) transform named by name, with partial tick 1.0, caching the
   * handle under that name. A stale frame raises IllegalStateException. A non-finite or non-Vec3
   * result raises IllegalArgumentException.
   */
  private static Vec3 vector(Frame frame, Vec3 value, String name)
      throws ReflectiveOperationException {
    if (!current(frame)) throw new IllegalStateException("train_walk_stale_frame");
    Map<String, MethodHandle> methods = METHODS.get(frame.carrier.getClass());
    MethodHandle method = methods.get(name);
    if (method == null) {
      method =
          MethodHandles.publicLookup()
              .findVirtual(
                  frame.carrier.getClass(),
                  name,
                  MethodType.methodType(Vec3.class, Vec3.class, float.class));
      methods.put(name, method);
    }
    Object result = invoke(method, frame.carrier, value, 1.0F);
    if (result instanceof Vec3 point
        && Double.isFinite(point.x)
        && Double.isFinite(point.y)
        && Double.isFinite(point.z)) return point;
    throw new IllegalArgumentException("train_walk_transform");
  }

  /**
   * Returns null instead of throwing when the frame is stale or the transform fails.
   */
  public static Vec3 toGlobal(Frame frame, Vec3 point) {
    try {
      return vector(frame, point, "toGlobalVector");
    } catch (ReflectiveOperationException | RuntimeException | LinkageError absent) {
      return null;
    }
  }

  /**
   * Returns null instead of throwing when the frame is stale or the transform fails.
   */
  public static Vec3 toLocal(Frame frame, Vec3 point) {
    try {
      return vector(frame, point, "toLocalVector");
    } catch (ReflectiveOperationException | RuntimeException | LinkageError absent) {
      return null;
    }
  }

  /**
   * Encloses the world box in a carriage-local axis-aligned box. It transforms all eight corners
   * and keeps the extremes, so a rotated carriage gives a box larger than the body. Returns null
   * if any transform fails or Box rejects the bounds.
   */
  public static NpcTrainWalkGeometry.Box localBody(Frame frame, AABB world) {
    double minX = Double.POSITIVE_INFINITY;
    double minY = minX;
    double minZ = minX;
    double maxX = Double.NEGATIVE_INFINITY;
    double maxY = maxX;
    double maxZ = maxX;
    for (int i = 0; i < 8; ++i) {
      // Bits of i pick each corner's coordinates: bit 0 picks X, bit 1 Y, bit 2 Z. For example, i
      // = 5 (binary 101) gives (maxX, minY, maxZ).
      Vec3 point =
          toLocal(
              frame,
              new Vec3(
                  (i & 1) == 0 ? world.minX : world.maxX,
                  (i & 2) == 0 ? world.minY : world.maxY,
                  (i & 4) == 0 ? world.minZ : world.maxZ));
      if (point == null) return null;
      minX = Math.min(minX, point.x);
      minY = Math.min(minY, point.y);
      minZ = Math.min(minZ, point.z);
      maxX = Math.max(maxX, point.x);
      maxY = Math.max(maxY, point.y);
      maxZ = Math.max(maxZ, point.z);
    }
    try {
      return new NpcTrainWalkGeometry.Box(minX, minY, minZ, maxX, maxY, maxZ);
    } catch (IllegalArgumentException invalid) {
      return null;
    }
  }

  /**
   * Returns the contraption's raw block map after confirming the frame is current. Results that
   * are not a Map, or that exceed MAX_BLOCKS, are rejected.
   */
  private static Map<?, ?> blocks(Frame frame) throws ReflectiveOperationException {
    if (!current(frame)) throw new IllegalStateException("train_walk_stale_frame");
    Map<String, MethodHandle> methods = METHODS.get(frame.contraption.getClass());
    MethodHandle method = methods.get("getBlocks");
    if (method == null) {
      method =
          MethodHandles.publicLookup()
              .findVirtual(
                  frame.contraption.getClass(), "getBlocks", MethodType.methodType(Map.class));
      methods.put("getBlocks", method);
    }
    Object result = invoke(method, frame.contraption);
    if (!(result instanceof Map<?, ?> map) || map.size() > MAX_BLOCKS)
      throw new IllegalArgumentException("train_walk_blocks");
    return map;
  }

  /**
   * A position absent from the map reads as air. A key mapped to null, a value that is not
   * StructureBlockInfo, or one whose own pos differs from the key, throws instead of guessing.
   */
  private static BlockState state(Map<?, ?> blocks, BlockPos point) {
    Object value = blocks.get(point);
    if (value == null) {
      if (blocks.containsKey(point)) throw new IllegalArgumentException("train_walk_block_unknown");
      return Blocks.AIR.defaultBlockState();
    }
    if (value instanceof StructureTemplate.StructureBlockInfo info && info.pos().equals(point))
      return info.state();
    throw new IllegalArgumentException("train_walk_block_unknown");
  }

  /** Lists the lower halves of the valid doors in this carriage, sorted by position. */
  public static List<BlockPos> doors(Frame frame) {
    try {
      Map<?, ?> map = blocks(frame);
      ArrayList<BlockPos> result = new ArrayList<>();
      for (Object key : map.keySet()) {
        // A single non-BlockPos key makes the whole listing null rather than being skipped.
        if (!(key instanceof BlockPos point)) return null;
        BlockState state = state(map, point);
        // door reads both halves again and checks the frame each time, so every candidate door
        // costs a full validation.
        if (!(state.getBlock() instanceof DoorBlock)
            || !state.hasProperty(DoorBlock.HALF)
            || state.getValue(DoorBlock.HALF) != DoubleBlockHalf.LOWER
            || !door(frame, point).valid()) continue;
        // More than MAX_SHAPES doors fails the whole listing instead of truncating it.
        if (result.size() >= MAX_SHAPES) return null;
        result.add(point.immutable());
      }
      // Sorting by X, then Y, then Z gives a stable order, since the map's iteration order is not
      // relied on.
      result.sort(
          Comparator.comparingInt((BlockPos p) -> p.getX())
              .thenComparingInt(Vec3i::getY)
              .thenComparingInt(Vec3i::getZ));
      // The frame is checked again after the scan, so a listing is returned only if the frame is
      // still current.
      return current(frame) ? List.copyOf(result) : null;
    } catch (ReflectiveOperationException | RuntimeException | LinkageError absent) {
      return null;
    }
  }

  /**
   * When valid is false, lower and facing hold the selected position and NORTH only so the record
   * is filled; open is true only if both halves report OPEN.
   */
  public record Door(boolean valid, boolean open, BlockPos lower, Direction facing) {}

  /** Reads the current open state from both halves of the selected door. */
  public static Door door(Frame frame, BlockPos selected) {
    try {
      Map<?, ?> map = blocks(frame);
      BlockState state = state(map, selected);
      if (!(state.getBlock() instanceof DoorBlock)
          || !state.hasProperty(DoorBlock.HALF)) return new Door(false, false, selected, Direction.NORTH);
      // Selecting the upper half steps down one block, so both halves are always read relative to
      // the lower one.
      BlockPos lower =
          state.getValue(DoorBlock.HALF) == DoubleBlockHalf.LOWER ? selected : selected.below();
      BlockState lowerState = state(map, lower);
      BlockState upperState = state(map, lower.above());
      // Both halves must be the same door block, hold the expected halves, and agree on facing and
      // hinge. A mismatched or broken pair is invalid.
      boolean valid =
          lowerState.getBlock() == upperState.getBlock()
              && lowerState.getBlock() instanceof DoorBlock
              && lowerState.hasProperty(DoorBlock.OPEN)
              && upperState.hasProperty(DoorBlock.OPEN)
              && lowerState.hasProperty(DoorBlock.HALF)
              && upperState.hasProperty(DoorBlock.HALF)
              && lowerState.hasProperty(DoorBlock.FACING)
              && upperState.hasProperty(DoorBlock.FACING)
              && lowerState.hasProperty(DoorBlock.HINGE)
              && upperState.hasProperty(DoorBlock.HINGE)
              && lowerState.getValue(DoorBlock.HALF) == DoubleBlockHalf.LOWER
              && upperState.getValue(DoorBlock.HALF) == DoubleBlockHalf.UPPER
              && lowerState.getValue(DoorBlock.FACING) == upperState.getValue(DoorBlock.FACING)
              && lowerState.getValue(DoorBlock.HINGE) == upperState.getValue(DoorBlock.HINGE);
      return new Door(
          valid,
          valid && lowerState.getValue(DoorBlock.OPEN) && upperState.getValue(DoorBlock.OPEN),
          lower,
          valid ? lowerState.getValue(DoorBlock.FACING) : Direction.NORTH);
    } catch (ReflectiveOperationException | RuntimeException | LinkageError absent) {
      // Any read failure, including a stale frame, reports an invalid, closed door at the selected
      // position.
      return new Door(false, false, selected, Direction.NORTH);
    }
  }

  /** Finds a walkable lane through an open door, only while the carriage stands upright. */
  public static Optional<NpcTrainDoorLane.Passage> doorPassage(
      Frame frame, BlockPos selected, AABB body) {
    try {
      Door opened = door(frame, selected);
      if (!opened.valid || !opened.open) return Optional.empty();
      // Upright check: transformed (0,1,0) minus transformed origin must equal (0,1,0) within 1e-7
      // on every axis. Tilted carriages get no passage.
      Vec3 origin = toGlobal(frame, Vec3.ZERO);
      Vec3 up = toGlobal(frame, new Vec3(0.0D, 1.0D, 0.0D));
      if (origin == null
          || up == null
          || Math.abs(up.x - origin.x) > 1.0e-7D
          || Math.abs(up.y - origin.y - 1.0D) > 1.0e-7D
          || Math.abs(up.z - origin.z) > 1.0e-7D) return Optional.empty();
      NpcTrainWalkGeometry.Box local = localBody(frame, body);
      if (local == null) return Optional.empty();
      // A counting view, so reads made while computing collision shapes fall under the read budget
      // and can flag unknown.
      LocalBlocks view = new LocalBlocks(blocks(frame));
      ArrayList<NpcTrainWalkGeometry.Box> panels = new ArrayList<>();
      // Both door halves' collision boxes are shifted into carriage-local space. More than 32
      // boxes aborts with empty.
      for (BlockPos position : List.of(opened.lower, opened.lower.above())) {
        for (AABB shape :
            view.getBlockState(position).getCollisionShape(view, position, CollisionContext.empty()).toAabbs()) {
          if (panels.size() >= 32) return Optional.empty();
          panels.add(
              new NpcTrainWalkGeometry.Box(
                  shape.minX + position.getX(),
                  shape.minY + position.getY(),
                  shape.minZ + position.getZ(),
                  shape.maxX + position.getX(),
                  shape.maxY + position.getY(),
                  shape.maxZ + position.getZ()));
        }
      }
      // Gives up if a shape query needed data the map lacks, or the frame went stale during the
      // reads.
      if (view.unknown || !current(frame)) return Optional.empty();
      BlockPos point = opened.lower;
      // The door cell is one block wide and two tall from the lower half. The boolean tells the
      // lane finder whether the door faces along the Z axis.
      return NpcTrainDoorLane.find(
          new NpcTrainWalkGeometry.Box(
              point.getX(),
              point.getY(),
              point.getZ(),
              point.getX() + 1,
              point.getY() + 2,
              point.getZ() + 1),
          opened.facing.getAxis() == Direction.Axis.Z,
          local,
          panels);
    } catch (ReflectiveOperationException | RuntimeException | LinkageError unavailable) {
      return Optional.empty();
    }
  }

  /**
   * unknown means the boxes must not be trusted as complete; hazardous reports a harmful block or
   * fluid inside the scanned region.
   */
  public record CollisionView(
      List<NpcTrainWalkGeometry.Box> boxes, boolean unknown, boolean hazardous) {}

  /** Reads the collision shapes of the frame's seat block in carriage-local coordinates. */
  public static CollisionView seatShapes(Frame frame) {
    try {
      // Keyed by the carriage's class, so a carriage from an unrecognized package family makes the
      // seat unknown.
      Optional<Class<?>> type = SEATS.get(frame.model.carriage().getClass());
      if (type.isEmpty()) return new CollisionView(List.of(), true, false);
      LocalBlocks view = new LocalBlocks(blocks(frame));
      // Seat coordinates are used directly as a carriage-local block position.
      BlockPos position = new BlockPos(frame.seat.x(), frame.seat.y(), frame.seat.z());
      BlockState state = view.getBlockState(position);
      // The block must be an instance of the loaded SeatBlock class and hold no fluid; otherwise
      // the view is unknown.
      if (!type.get().isInstance(state.getBlock()) || !state.getFluidState().isEmpty())
        return new CollisionView(List.of(), true, false);
      ArrayList<NpcTrainWalkGeometry.Box> result = new ArrayList<>();
      for (AABB box :
          state.getCollisionShape(view, position, CollisionContext.empty()).toAabbs()) {
        // More than 32 boxes makes the result unknown rather than truncated.
        if (result.size() >= 32) return new CollisionView(List.of(), true, false);
        result.add(
            new NpcTrainWalkGeometry.Box(
                box.minX + position.getX(),
                box.minY + position.getY(),
                box.minZ + position.getZ(),
                box.maxX + position.getX(),
                box.maxY + position.getY(),
                box.maxZ + position.getZ()));
      }
      // hazardous is always false here; only the seat block itself is read.
      return new CollisionView(List.copyOf(result), view.unknown || !current(frame), false);
    } catch (ReflectiveOperationException | RuntimeException | LinkageError absent) {
      return new CollisionView(List.of(), true, false);
    }
  }

  /** Checks whether the body's flat footprint rests on the seat's collision shapes. */
  public static boolean seatContact(Frame frame, AABB body) {
    if (frame == null || body == null) return false;
    // Same upright check as doorPassage; a tilted carriage never reports seat contact.
    Vec3 origin = toGlobal(frame, Vec3.ZERO);
    Vec3 up = toGlobal(frame, new Vec3(0.0D, 1.0D, 0.0D));
    if (origin == null
        || up == null
        || Math.abs(up.x - origin.x) > 1.0e-7D
        || Math.abs(up.y - origin.y - 1.0D) > 1.0e-7D
        || Math.abs(up.z - origin.z) > 1.0e-7D) return false;
    CollisionView shapes = seatShapes(frame);
    // Unknown seat shapes mean no contact.
    if (shapes.unknown) return false;
    try {
      ArrayList<NpcTrainWalkSurfaces.Corner> corners = new ArrayList<>(4);
      double height = Double.NaN;
      // The four bottom corners of the world body are mapped to local space. They must share one
      // local height within 1e-7, so the footprint is a flat patch.
      for (double[] point :
          new double[][] {
            {body.minX, body.minZ},
            {body.maxX, body.minZ},
            {body.maxX, body.maxZ},
            {body.minX, body.maxZ}
          }) {
        Vec3 local = toLocal(frame, new Vec3(point[0], body.minY, point[1]));
        if (local == null) return false;
        if (Double.isNaN(height)) height = local.y;
        else if (Math.abs(local.y - height) > 1.0e-7D) return false;
        corners.add(new NpcTrainWalkSurfaces.Corner(local.x, local.z));
      }
      NpcTrainWalkSurfaces.Patch footprint = new NpcTrainWalkSurfaces.Patch(height, corners);
      // Local foot height plus the body's world height. For example, a foot height of 1.0 and a
      // body spanning 64.0 to 65.8 give a top of 2.8.
      double top = height + body.maxY - body.minY;
      for (NpcTrainWalkGeometry.Box box : shapes.boxes) {
        // Uses a tolerance of 0.0625, one sixteenth of a block. Contact counts only if the frame
        // is still current after the checks.
        if (NpcTrainFootContact.touches(footprint, top, box, 0.0625D))
          return current(frame);
      }
    } catch (IllegalArgumentException invalid) {
      return false;
    }
    return false;
  }

  /** Collects collision shapes of the blocks around the local region, padded by one block. */
  public static CollisionView collisions(
      Frame frame, NpcTrainWalkGeometry.Box region) {
    // No door is forced open in this view.
    return collisions(frame, region, Set.of());
  }

  /** Like {@link #collisions(Frame, NpcTrainWalkGeometry.Box)}, with the selected door treated as open. */
  public static CollisionView authoredCollisions(
      Frame frame, NpcTrainWalkGeometry.Box region, BlockPos selected) {
    // An invalid selected door makes the whole result unknown rather than ignoring the door.
    Door door = door(frame, selected);
    return !door.valid()
        ? new CollisionView(List.of(), true, false)
        : collisions(
            frame,
            region,
            Set.of(door.lower(), door.lower().above()));
  }

  private static CollisionView collisions(
      Frame frame, NpcTrainWalkGeometry.Box region, Set<BlockPos> opened) {
    try {
      LocalBlocks view = new LocalBlocks(blocks(frame), opened);
      ArrayList<NpcTrainWalkGeometry.Box> shapes = new ArrayList<>();
      boolean hazardous = false;
      // Pads the region by one block on each side; floor keeps negative coordinates correct. For
      // example, minX -0.3 and maxX 1.5 give cells -2 through 2, so dx = 5.
      int minX = (int) Math.floor(region.minX()) - 1;
      int maxX = (int) Math.floor(region.maxX()) + 1;
      int minY = (int) Math.floor(region.minY()) - 1;
      int maxY = (int) Math.floor(region.maxY()) + 1;
      int minZ = (int) Math.floor(region.minZ()) - 1;
      int maxZ = (int) Math.floor(region.maxZ()) + 1;
      long dx = (long) maxX - minX + 1L;
      long dy = (long) maxY - minY + 1L;
      long dz = (long) maxZ - minZ + 1L;
      // Each axis must span 1 to 32 cells, and the total must stay within MAX_CELLS. For example,
      // 10×10×11 = 1100 cells is rejected as unknown.
      if (dx < 1L
          || dy < 1L
          || dz < 1L
          || dx > 32L
          || dy > 32L
          || dz > 32L
          || dx * dy * dz > MAX_CELLS)
        return new CollisionView(List.of(), true, false);
      for (int x = minX; x <= maxX; ++x)
        for (int y = minY; y <= maxY; ++y)
          for (int z = minZ; z <= maxZ; ++z) {
            BlockPos pos = new BlockPos(x, y, z);
            BlockState state = view.getBlockState(pos);
            // Only cells overlapping the region horizontally count toward hazard, with 1e-7
            // tolerance. Vertically, the block directly under the region counts: with minY = 2.0,
            // cell y = 1 gives 2 >= 2 - 1e-7, so the block under the feet is checked.
            if (x + 1 > region.minX() + 1.0e-7D
                && x < region.maxX() - 1.0e-7D
                && z + 1 > region.minZ() + 1.0e-7D
                && z < region.maxZ() - 1.0e-7D
                && y + 1 >= region.minY() - 1.0e-7D
                && y < region.maxY() + 1.0e-7D) {
              hazardous |= hazard(state) || !state.getFluidState().isEmpty();
            }
            for (AABB box :
                state.getCollisionShape(view, pos, CollisionContext.empty()).toAabbs()) {
              // Overflowing MAX_SHAPES returns unknown, but keeps the hazard flag gathered so far.
              if (shapes.size() >= MAX_SHAPES)
                return new CollisionView(List.of(), true, hazardous);
              shapes.add(
                  new NpcTrainWalkGeometry.Box(
                      box.minX + x,
                      box.minY + y,
                      box.minZ + z,
                      box.maxX + x,
                      box.maxY + y,
                      box.maxZ + z));
            }
          }
      // Marked unknown if a shape query needed unavailable data or the frame went stale during the
      // scan.
      return new CollisionView(List.copyOf(shapes), view.unknown || !current(frame), hazardous);
    } catch (ReflectiveOperationException | RuntimeException | LinkageError absent) {
      return new CollisionView(List.of(), true, false);
    }
  }

  /**
   * Fixed set of block types flagged as harmful to stand in or on; fluids are checked separately
   * by the caller.
   */
  private static boolean hazard(BlockState state) {
    return state.is(Blocks.FIRE)
        || state.is(Blocks.SOUL_FIRE)
        || state.is(Blocks.LAVA)
        || state.is(Blocks.CACTUS)
        || state.is(Blocks.MAGMA_BLOCK)
        || state.is(Blocks.CAMPFIRE)
        || state.is(Blocks.SOUL_CAMPFIRE)
        || state.is(Blocks.SWEET_BERRY_BUSH)
        || state.is(Blocks.POWDER_SNOW)
        || state.is(Blocks.WITHER_ROSE);
  }

  /**
   * BlockGetter over the contraption map, so vanilla collision-shape code can query neighbouring
   * blocks in carriage-local positions without touching the world.
   */
  private static final class LocalBlocks implements BlockGetter {
    final Map<?, ?> blocks;
    final Set<BlockPos> opened;
    /**
     * Counts every getBlockState call on this view, including indirect ones.
     */
    int reads;
    /**
     * Set when a shape query asks for data the map cannot supply; callers then mark their result
     * unknown.
     */
    boolean unknown;

    LocalBlocks(Map<?, ?> blocks) {
      this(blocks, Set.of());
    }

    LocalBlocks(Map<?, ?> blocks, Set<BlockPos> opened) {
      this.blocks = blocks;
      this.opened = opened;
    }

    /**
     * Budget overflow throws IllegalArgumentException, which the public callers catch. Positions
     * in opened that carry OPEN are returned with OPEN forced true.
     */
    public BlockState getBlockState(BlockPos point) {
      if (++reads > MAX_READS) throw new IllegalArgumentException("train_walk_read_budget");
      BlockState value = state(blocks, point);
      return opened.contains(point) && value.hasProperty(DoorBlock.OPEN)
          ? value.setValue(DoorBlock.OPEN, Boolean.TRUE)
          : value;
    }

    /**
     * Block entities cannot be read from the map. If the state would have one, the view is marked
     * unknown and null is returned.
     */
    public BlockEntity getBlockEntity(BlockPos point) {
      if (getBlockState(point).hasBlockEntity()) unknown = true;
      return null;
    }

    public FluidState getFluidState(BlockPos point) {
      return getBlockState(point).getFluidState();
    }

    /**
     * Any shape query that asks for height bounds marks the view unknown, so the caller discards
     * its result.
     */
    public int getHeight() {
      unknown = true;
      return 1024;
    }

    /**
     * Asking for the minimum Y likewise marks the view unknown.
     */
    public int getMinY() {
      unknown = true;
      return -512;
    }
  }
}
