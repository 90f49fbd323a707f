package se.elnolia.cello.support.debug;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;

/* Java GC statistics object handling for generational GCs.
 * 
 */
public class GenerationalGcStats implements GcStats {
	// Local GC info
	public int nLocalGc;
	/**
	 * Counts and times are cumulative totals filled in by update(); after subtract() they hold the
	 * difference between two snapshots instead.
	 */
	public long timeLocalGc;
	// Global GC info
	public int nGlobalGc;
	public long timeGlobalGc;

	/**
	 * Constructor.
	 */
	public GenerationalGcStats() {
		// The object is a snapshot taken at construction; call update() again to refresh it.
		update();
	}

	/**
	 * Get total GC time, in milliseconds. Generational GCs have more than one
	 * type of GC, thus the sum of all GC types is reported.
	 * 
	 * @return Total GC time, in milliseconds.
	 */
	public long getGcTime() {
		return timeLocalGc + timeGlobalGc;
	}

	/**
	 * Convert contents to string form.
	 * 
	 * @return The string representation.
	 */
	public String toString() {
		return "Local GC, count=" + nLocalGc + ", time=" + timeLocalGc + " ms\n"
				+ "Global GC, count=" + nGlobalGc + ", time=" + timeGlobalGc
				+ " ms";
	}

	/**
	 * Subtract two GC statistics objects, and update this GC statistics object
	 * with the difference values.
	 * 
	 * @return The this object with update difference values.
	 */
	public GcStats subtract(GcStats aStats) {
		// Throws ClassCastException unless the argument is also a GenerationalGcStats. Example: a
		// snapshot with 10 local GCs minus a reference with 7 leaves nLocalGc at 3.
		GenerationalGcStats stats = (GenerationalGcStats) aStats;
		nLocalGc -= stats.nLocalGc;
		timeLocalGc -= stats.timeLocalGc;
		nGlobalGc -= stats.nGlobalGc;
		timeGlobalGc -= stats.timeGlobalGc;
		return this;
	}

	/**
	 * Native method that updates the GC statistics fields of this object.
	 */
	public void update() {
		nLocalGc = 0;
		timeLocalGc = 0;
		nGlobalGc = 0;
		timeGlobalGc = 0;
		boolean young = true;
		for (GarbageCollectorMXBean gc : ManagementFactory.getGarbageCollectorMXBeans()) {
			if (young) {
				nLocalGc = (int) gc.getCollectionCount();
				timeLocalGc = gc.getCollectionTime();
				young = false;
			} else {
				nGlobalGc += (int) gc.getCollectionCount();
				timeGlobalGc += gc.getCollectionTime();
			}
		}
	}
}
