package se.elnolia.cello.support.debug;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryType;

import se.elnolia.cello.support.control.Control;

/**
 * Java heap memory performance info handling.
 * Implementation might differ between different OS versions.
 */
public class JavaHeap implements MemoryArea {
  // Attributes of memory set, set by measure method.
  private long used;
  private long maxUsed;
  // Attributes of memory set, set at construction.
  private static long size = Runtime.getRuntime().totalMemory();

  /**
   * Constructor.
   */
  public JavaHeap() {
    measure();
  }

  /**
   * Run a GC and measure the current and maximum usage of the memory area.
   */
  public void measure() {
    // Collecting first means the figures reflect live data rather than garbage that has not yet
    // been reclaimed.
    Runtime.getRuntime().gc();
    // On Linux the native side reports used and peak usage directly; otherwise both are
    // derived from free bytes. Example: size 64 MB and 40 MB free gives 24 MB used.
    if (Control.getOs() == Control.LINUX) {
      used = _getUsed();
      maxUsed = _getMaxUsed();
    } else {
      used = size - getFree();
      // The lowest free amount seen corresponds to the highest usage, so the peak is size minus
      // minimum free.
      maxUsed = size - getMinFree();
    }
  }

  /**
   * Get memory area size, i.e. total amount of memory available to this memory
   * area.
   * 
   * @return Memory area size, in bytes.
   */
  public long getSize() {
    return size;
  }

  /**
   * Get currently allocated size of the memory area.
   * 
   * @return Currently allocated size of the memory area, in bytes.
   */
  public long getUsed() {
    return used;
  }

  /**
   * Get maximum allocated size of the memory area since last reset.
   * 
   * @return Maximum allocated size of the memory area since last reset, in
   *         bytes.
   */
  public long getMaxUsed() {
    return maxUsed;
  }

  /**
   * Get JVM specific GC data.
   * 
   * @return JVM specific GC data.
   */
  public GcStats getGcStats() {
    // A new snapshot is returned on every call; subtract two of them to get GC activity over an
    // interval.
    return new GenerationalGcStats();
  }

  /**
   * Reset statistics for maximum allocated size of the memory area to current
   * allocation size.
   */
  public void resetMaxUsed() {
    _resetMaxUsed();
  }

  /**
   * Get number of bytes free in the JVM, out of the size taken at construction.
   * 
   * @return Number of bytes free in the JVM.
   */
  private long getFree() {
    // Runtime.freeMemory() counts only the committed heap, which a GC may shrink below size.
    Runtime rt = Runtime.getRuntime();
    return size - (rt.totalMemory() - rt.freeMemory());
  }

  /**
   * Get minimum number of bytes free in the JVM.
   * 
   * @return Minimum number of bytes free in the JVM.
   */
  private long getMinFree() {
    return size - _getMaxUsed();
  }

  /**
   * Get currently allocated size of the memory area.
   * 
   * @return Currently allocated size of the memory area, in bytes.
   */
  private long _getUsed() {
    return ManagementFactory.getMemoryMXBean().getHeapMemoryUsage().getUsed();
  }

  /**
   * Get maximum allocated size of the memory area since last reset.
   * 
   * @return Maximum allocated size of the memory area since last reset, in
   *         bytes.
   */
  private long _getMaxUsed() {
    long peak = 0;
    for (MemoryPoolMXBean pool : ManagementFactory.getMemoryPoolMXBeans()) {
      if (pool.getType() == MemoryType.HEAP) {
        peak += pool.getPeakUsage().getUsed();
      }
    }
    return peak;
  }

  /**
   * Reset statistics for maximum allocated size of the memory area to current
   * allocation size.
   */
  private long _resetMaxUsed() {
    for (MemoryPoolMXBean pool : ManagementFactory.getMemoryPoolMXBeans()) {
      if (pool.getType() == MemoryType.HEAP) {
        pool.resetPeakUsage();
      }
    }
    return _getMaxUsed();
  }
}
