package se.elnolia.cello.support.debug.trace;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;

/**
 * A table whose get needs no lock: every write replaces a copied map, and reads and enumerations
 * take the map that is current, which is never changed afterwards.
 */
public class FastHashtable {
	private final float loadFactor;
	/**
	 * The field is volatile, so a get on another thread sees the newest map as soon as put or
	 * remove swaps it in.
	 */
	private volatile HashMap map;

	public FastHashtable(int initialCapacity, float loadFactor) {
		this.loadFactor = loadFactor;
		map = new HashMap(initialCapacity, loadFactor);
	}

	public Object get(Object key) {
		return map.get(key);
	}

	public synchronized Object put(Object key, Object value) {
		HashMap copy = copy();
		Object previous = copy.put(key, value);
		// The copy is swapped in only when complete, so a reader never sees a half-changed map.
		map = copy;
		return previous;
	}

	public synchronized Object remove(Object key) {
		HashMap copy = copy();
		Object previous = copy.remove(key);
		map = copy;
		return previous;
	}

	public Enumeration keys() {
		return Collections.enumeration(map.keySet());
	}

	public Enumeration elements() {
		return Collections.enumeration(map.values());
	}

	private HashMap copy() {
		// The copy is sized so one more entry fits without a rehash: 5 entries at load 0.75 give
		// (6 / 0.75) + 1 = 9.
		HashMap copy = new HashMap((int) ((map.size() + 1) / loadFactor) + 1, loadFactor);
		copy.putAll(map);
		return copy;
	}
}
