package se.elnolia.cello.support.debug;

/* Interface class for GC statistics information handling.
 * 
 */
public interface GcStats {
  /**
   * Get total GC time, in milliseconds.
   * 
   * @return Total GC time, in milliseconds.
   */
  long getGcTime();

  /**
   * Convert contents to displayable string.
   * 
   * @return Contents in string presentation.
   */
  String toString();

  /**
   * Subtract two GC statistics objects, and update this GC statistics object
   * with the difference values.
   * 
   * @return This GC statistics object, containing the difference.
   */
  GcStats subtract(GcStats aRefStats);
}
