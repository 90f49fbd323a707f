/*
 * Exposes the size, use, peak use and GC statistics of one memory area.
 */
package se.elnolia.cello.support.debug;

/**
 * A measured memory area.
 */
public interface MemoryArea {
	void measure();

	long getSize();

	long getUsed();

	long getMaxUsed();

	GcStats getGcStats();

	void resetMaxUsed();
}
