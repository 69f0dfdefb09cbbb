/*
 * Keeps values in an access-ordered LinkedHashMap, each stamped with the caller-supplied time of
 * its last put or get, so iteration runs from least to most recently used. Every timed call takes
 * the clock from the caller. idleKeys only reports expired keys from the cold end and never
 * removes them, so the caller must call remove for each key it evicts. canAdmit and put share one
 * capacity rule, so callers can reserve slots before adding.
 */
package net.lorvifen.npc.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/** Bounded LRU container with timestamp expiry. */
public final class NpcRecentCache<K, V> {
  private static final class Entry<V> {
    final V value;
    long touched;

    Entry(V value, long now) {
      this.value = value;
      touched = now;
    }
  }

  /**
   * Access order moves a key to the tail on get and put, which lets idleKeys stop at the first
   * fresh entry.
   */
  private final LinkedHashMap<K, Entry<V>> entries = new LinkedHashMap<>(16, 0.75F, true);
  private final int idleLimit;
  private final int capacity;
  private final long idleNanos;

  public NpcRecentCache(int idleLimit, int capacity, long idleNanos) {
    if (idleLimit < 0 || capacity < 1 || idleLimit > capacity || idleNanos < 1)
      throw new IllegalArgumentException("cache_limits");
    this.idleLimit = idleLimit;
    this.capacity = capacity;
    this.idleNanos = idleNanos;
  }

  public V get(K key, long now) {
    Entry<V> entry = entries.get(key);
    if (entry == null)
      return null;
    entry.touched = now;
    return entry.value;
  }

  public boolean containsKey(K key) {
    return entries.containsKey(key);
  }

  /** Returns true when the current size plus reserved keys still leaves one slot free. */
  public boolean canAdmit(int reserved) {
    // Strictly less than: with capacity 4 and size 2, reserved 1 gives 3 < 4 (true), but reserved
    // 2 gives 4 (false).
    return reserved >= 0 && entries.size() + reserved < capacity;
  }

  /** Adds a new entry if a slot is free, or refreshes an existing one even when the cache is full. */
  public void put(K key, V value, long now) {
    if (!entries.containsKey(key) && !canAdmit(0))
      throw new IllegalStateException("cache_full");
    // Replacing an existing key restamps it with now and moves it to the tail.
    entries.put(key, new Entry<>(Objects.requireNonNull(value), now));
  }

  public List<K> idleKeys(long now) {
    // The list is allocated only when the first idle key is found.
    List<K> result = Collections.emptyList();
    int remaining = entries.size();
    for (Map.Entry<K, Entry<V>> row : entries.entrySet()) {
      // Stops once only idleLimit entries would remain, or at the first recently touched entry.
      // For example, idleLimit 1 with three stale entries returns the two oldest.
      if (remaining <= idleLimit || now - row.getValue().touched < idleNanos)
        break;
      if (result.isEmpty())
        result = new ArrayList<>();
      result.add(row.getKey());
      remaining--;
    }
    return result;
  }

  public V remove(K key) {
    Entry<V> entry = entries.remove(key);
    return entry == null ? null : entry.value;
  }

  public int size() {
    return entries.size();
  }
}
