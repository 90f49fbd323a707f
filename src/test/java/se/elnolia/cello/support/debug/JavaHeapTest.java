/*
 * Tests JavaHeap: measure refreshes current use and raises the peak, resetMaxUsed lets the peak
 * fall after memory is freed, and two GC snapshots subtract to the collections between them.
 */
package se.elnolia.cello.support.debug;

import static org.junit.Assert.*;

import org.junit.Test;

public class JavaHeapTest {
	@Test
	public void peakUseFollowsAllocationAndReset() {
		JavaHeap heap = new JavaHeap();
		assertTrue(heap.getSize() > 0 && heap.getUsed() > 0 && heap.getMaxUsed() >= heap.getUsed());
		// 64 MiB, so the measured peak must rise at least that far.
		byte[] big = new byte[64 << 20];
		heap.measure();
		long peak = heap.getMaxUsed();
		assertTrue(peak >= big.length);
		big = null;
		heap.measure();
		heap.resetMaxUsed();
		heap.measure();
		assertTrue(heap.getMaxUsed() < peak);
	}

	@Test
	public void gcStatsSubtractGivesTheCollectionsBetweenSnapshots() {
		JavaHeap heap = new JavaHeap();
		GcStats before = heap.getGcStats();
		System.gc();
		GenerationalGcStats diff = (GenerationalGcStats) heap.getGcStats().subtract(before);
		assertTrue(diff.toString(), diff.nLocalGc + diff.nGlobalGc >= 1 && diff.getGcTime() >= 0);
		assertEquals(0, new GenerationalGcStats().subtract(new GenerationalGcStats()).getGcTime());
	}
}
