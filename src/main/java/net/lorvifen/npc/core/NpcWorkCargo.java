/*
 * Keeps the item reservations held in a worker's inventory slots. Each row is tied to an
 * operation, an item digest and a destination, and is tagged as delivery, cooking input or factory
 * input. Rows are added through add, addInput or addFactory, counted per slot by the query
 * methods, and retired through delivered, consumed, factoryConsumed or releaseFactory. validate
 * checks a loaded list: at most 90 rows, slots 0 to 44, 1 to 64 items per row and per slot, and
 * batch fields on every non-delivery row. The query and update methods call purpose, item and
 * batch without null checks, so they rely on rows that pass validate.
 */
package net.lorvifen.npc.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/** A fail-closed ledger of the item reservations a worker carries. */
public final class NpcWorkCargo {
  /**
   * Mutable row with public fields. The no-argument form starts as an empty delivery row; the
   * five-argument form builds a delivery row with an empty batch and definition and no origin.
   */
  public static final class Reservation {
    public String operation = "", item = "";
    public int slot, count;
    public NpcWorkPolicy.Address destination;
    public String purpose = "delivery", batch = "", definition = "";
    public NpcWorkPolicy.Address origin;

    public Reservation() {}

    public Reservation(
        UUID operation, String item, int slot, int count, NpcWorkPolicy.Address destination) {
      this.operation = operation.toString();
      this.item = item;
      this.slot = slot;
      this.count = count;
      this.destination = destination;
    }
  }

  /**
   * Order matters: delivered and consume draw down matching rows first to last, and destination()
   * returns the first delivery row's target.
   */
  public List<Reservation> reservations = new ArrayList<>();
  /** Marks cargo whose state could not be resolved; it counts as present even without reservations. */
  public boolean quarantined;

  public void validate() {
    // A null list or more than 90 rows is rejected before any row is checked.
    if (reservations == null || reservations.size() > 90)
      throw new IllegalArgumentException("work_cargo_size");
    HashMap<Integer, Integer> totals = new HashMap<>();
    for (Reservation r : reservations) {
      // The operation must match 36 lowercase hex-or-dash characters and survive a UUID.fromString
      // round trip unchanged, so uppercase or misplaced dashes fail. The item must be a
      // 64-character lowercase hex digest.
      if (r == null
          || r.operation == null
          || !r.operation.matches("[a-f0-9-]{36}")
          || r.item == null
          || !r.item.matches("[a-f0-9]{64}")
          || r.slot < 0
          || r.slot >= 45
          || r.count < 1
          || r.count > 64
          || r.destination == null
          || !java.util.UUID.fromString(r.operation).toString().equals(r.operation))
        throw new IllegalArgumentException("work_cargo");
      // A null purpose is treated as empty text, so it fails this membership test instead of
      // throwing.
      if (!Set.of("delivery", "cooking_input", "factory").contains(r.purpose == null ? "" : r.purpose))
        throw new IllegalArgumentException("work_cargo_purpose");
      // Cooking and factory rows must carry an origin, a canonical batch UUID and a definition
      // digest. Delivery rows need none of these.
      if (!r.purpose.equals("delivery")
          && (r.origin == null
              || !canonicalUuid(r.batch)
              || r.definition == null
              || !r.definition.matches("[a-f0-9]{64}")))
        throw new IllegalArgumentException("work_cargo_batch");
      // Totals are summed per slot across all rows and purposes. For example, rows of 40 and 30 in
      // slot 5 reach 70 and fail.
      if (totals.merge(r.slot, r.count, Integer::sum) > 64)
        throw new IllegalArgumentException("work_cargo_slot_count");
    }
  }

  /**
   * A quarantined ledger counts as present even when its list is empty.
   */
  public boolean present() {
    return quarantined || !reservations.isEmpty();
  }

  public boolean hasInputs() {
    return reservations.stream().anyMatch(r -> !r.purpose.equals("delivery"));
  }

  /**
   * Gives the destination of the first delivery row in list order, or null when there are only
   * input rows or no rows at all.
   */
  public NpcWorkPolicy.Address destination() {
    return reservations.stream()
        .filter(r -> r.purpose.equals("delivery"))
        .map(r -> r.destination)
        .findFirst()
        .orElse(null);
  }

  /**
   * Counts rows of every purpose. A null destination matches rows for any destination.
   */
  public int reserved(int slot, String item, NpcWorkPolicy.Address destination) {
    int n = 0;
    for (Reservation r : reservations)
      if (r.slot == slot
          && r.item.equals(item)
          && (destination == null || samePlace(r.destination, destination))) n += r.count;
    return n;
  }

  /**
   * Unlike reserved, this counts only delivery rows, and a null destination gives 0 rather than
   * matching everything.
   */
  public int deliverable(int slot, String item, NpcWorkPolicy.Address destination) {
    if (destination == null) return 0;
    int n = 0;
    for (Reservation r : reservations)
      if (r.purpose.equals("delivery")
          && r.slot == slot
          && r.item.equals(item)
          && samePlace(r.destination, destination)) n += r.count;
    return n;
  }

  /**
   * Matching on batch means delivery rows, whose batch is empty, never count here.
   */
  public int cooking(int slot, String item, String batch) {
    int n = 0;
    for (Reservation r : reservations)
      if (r.purpose.equals("cooking_input")
          && r.slot == slot
          && r.item.equals(item)
          && r.batch.equals(batch)) n += r.count;
    return n;
  }

  public int factory(int slot, String item, String batch) {
    int n = 0;
    for (Reservation r : reservations)
      if (r.purpose.equals("factory") && r.slot == slot && r.item.equals(item) && r.batch.equals(batch))
        n += r.count;
    return n;
  }

  /**
   * Compares dimension and coordinates only, so addresses that differ only in slot are the same
   * place. Either argument being null throws.
   */
  public static boolean samePlace(NpcWorkPolicy.Address a, NpcWorkPolicy.Address b) {
    return a.dimension().equals(b.dimension()) && a.x() == b.x() && a.y() == b.y() && a.z() == b.z();
  }

  public void add(
      UUID operation, String item, int slot, int count, NpcWorkPolicy.Address destination) {
    // A count of zero or less is ignored without error.
    if (count < 1) return;
    // Merges into an existing delivery row with the same operation, item, slot and place. For
    // example, 50 already held plus 20 exceeds 64, so it throws and leaves the row unchanged.
    for (Reservation r : reservations)
      if (r.purpose.equals("delivery")
          && r.operation.equals(operation.toString())
          && r.item.equals(item)
          && r.slot == slot
          && samePlace(r.destination, destination)) {
        if (r.count + count > 64) throw new IllegalStateException("work_cargo_count");
        r.count += count;
        return;
      }
    // A new row is added only when no row can be merged, and never beyond 90 rows.
    if (reservations.size() >= 90) throw new IllegalStateException("work_cargo_full");
    reservations.add(new Reservation(operation, item, slot, count, destination));
  }

  public void addInput(
      UUID operation, String item, int slot, int count, NpcWorkPolicy.Address station,
      NpcWorkPolicy.Address source, String batch, String definition) {
    // The station is stored as the row's destination.
    addOwned(operation, item, slot, count, station, source, batch, definition, "cooking_input");
  }

  public void addFactory(
      UUID operation, String item, int slot, int count, NpcWorkPolicy.Address destination,
      NpcWorkPolicy.Address source, String batch, String definition) {
    addOwned(operation, item, slot, count, destination, source, batch, definition, "factory");
  }

  private void addOwned(
      UUID operation, String item, int slot, int count, NpcWorkPolicy.Address station,
      NpcWorkPolicy.Address source, String batch, String definition, String purpose) {
    // A count of zero or less returns before any argument is validated.
    if (count < 1) return;
    if (!canonicalUuid(batch)
        || definition == null
        || !definition.matches("[a-f0-9]{64}")
        || source == null) throw new IllegalArgumentException("work_cargo_batch");
    if (operation == null
        || item == null
        || !item.matches("[a-f0-9]{64}")
        || slot < 0
        || slot >= 45
        || count > 64
        || station == null) throw new IllegalArgumentException("work_cargo");
    // A slot never holds more than one stack across all reservations.
    int total = 0;
    // For example, 60 items already reserved in slot 3 plus a request for 5 throws, whatever
    // purpose the existing rows have.
    for (Reservation row : reservations) if (row.slot == slot) total += row.count;
    if (total + count > 64) throw new IllegalStateException("work_cargo_slot_count");
    // A merge needs every identity field to match. The origin is compared by record equality,
    // which includes its slot, while the destination uses samePlace, which ignores the slot.
    for (Reservation r : reservations)
      if (r.purpose.equals(purpose)
          && r.operation.equals(operation.toString())
          && r.slot == slot
          && r.item.equals(item)
          && r.batch.equals(batch)
          && r.definition.equals(definition)
          && r.origin.equals(source)
          && samePlace(r.destination, station)) {
        if (r.count + count > 64) throw new IllegalStateException("work_cargo_count");
        r.count += count;
        return;
      }
    if (reservations.size() >= 90) throw new IllegalStateException("work_cargo_full");
    // Built as a delivery row first, then retagged with the purpose and filled with batch fields.
    Reservation r = new Reservation(operation, item, slot, count, station);
    r.purpose = purpose;
    r.batch = batch;
    r.definition = definition;
    r.origin = source;
    reservations.add(r);
  }

  public void consumed(int slot, String item, String batch, int count) {
    consume(slot, item, batch, count, "cooking_input");
  }

  public void factoryConsumed(int slot, String item, String batch, int count) {
    consume(slot, item, batch, count, "factory");
  }

  public void releaseFactory(String batch) {
    reservations.removeIf(r -> r.purpose.equals("factory") && r.batch.equals(batch));
  }

  private void consume(int slot, String item, String batch, int count, String purpose) {
    // A first pass sums what is available, so a shortfall throws before any row changes. A
    // negative count throws, and zero changes nothing.
    int available = 0;
    for (Reservation r : reservations)
      if (r.purpose.equals(purpose)
          && r.slot == slot
          && r.item.equals(item)
          && r.batch.equals(batch)) available += r.count;
    if (count < 0 || count > available) throw new IllegalStateException("work_cargo_consumption");
    // Draws down matching rows first to last and removes emptied rows. For example, rows of 10 and
    // 5 consuming 12 remove the first and leave 3 in the second.
    for (Iterator<Reservation> it = reservations.iterator(); it.hasNext() && count > 0; ) {
      Reservation r = it.next();
      if (r.purpose.equals(purpose)
          && r.slot == slot
          && r.item.equals(item)
          && r.batch.equals(batch)) {
        int n = Math.min(count, r.count);
        r.count -= n;
        count -= n;
        if (r.count == 0) it.remove();
      }
    }
    if (count != 0) throw new IllegalStateException("work_cargo_consumption");
  }

  public void delivered(
      int slot, String item, NpcWorkPolicy.Address destination, int count) {
    // There is no summing pass here: if matching rows hold less than count, they are drained and
    // removed before the exception is thrown.
    for (var it = reservations.iterator(); it.hasNext() && count > 0; ) {
      var r = it.next();
      if (r.purpose.equals("delivery")
          && r.slot == slot
          && r.item.equals(item)
          && samePlace(r.destination, destination)) {
        int n = Math.min(count, r.count);
        r.count -= n;
        count -= n;
        if (r.count == 0) it.remove();
      }
    }
    if (count != 0) throw new IllegalStateException("work_cargo_delivery");
  }

  /**
   * False for null text, text UUID.fromString rejects, or any form that does not round-trip
   * exactly, such as uppercase hex.
   */
  private static boolean canonicalUuid(String value) {
    try {
      return value != null && UUID.fromString(value).toString().equals(value);
    } catch (IllegalArgumentException invalid) {
      return false;
    }
  }
}
