/*
 * Tracks checked rows by reference, so equal but distinct rows count separately. all is false for
 * an empty list, and targets falls back to every row when nothing is checked.
 */
package net.lorvifen.npc.client;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

/** Identity-based selection of list rows, independent of their order. */
final class NpcListSelection<T>{
	private final Set<T>checked=Collections.newSetFromMap(new IdentityHashMap<>());
	boolean contains(T row){return checked.contains(row);}
	boolean empty(){return checked.isEmpty();}
	void toggle(T row){if(!checked.remove(row))checked.add(row);}
	void retain(List<T>rows){checked.retainAll(rows);}
	boolean all(List<T>rows){return !rows.isEmpty()&&checked.containsAll(rows);}
	void toggleAll(List<T>rows){if(all(rows))checked.clear();else checked.addAll(rows);}
	/**
	 * Removes the checked rows from the given list itself, then clears the selection.
	 */
	void remove(List<T>rows){rows.removeIf(checked::contains);checked.clear();}
	List<T>targets(List<T>rows){return checked.isEmpty()?rows:rows.stream().filter(checked::contains).toList();}
}
