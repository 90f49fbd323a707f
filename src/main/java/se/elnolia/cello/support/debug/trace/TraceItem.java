package se.elnolia.cello.support.debug.trace;

/**
 * A trace item, "thread:package": the thread name may end in '*' to match every thread whose name
 * starts with what stands before it.
 */
public class TraceItem {
	private final String threadName;
	private final String packageName;

	public TraceItem(String spec) {
		// The split is at the last colon, so a thread name may hold colons and the package may
		// not. "main*:se.elnolia" gives thread "main*" and package "se.elnolia".
		int colon = spec.lastIndexOf(':');
		// No colon, an empty thread or an empty package is rejected.
		if (colon <= 0 || colon == spec.length() - 1) {
			throw new IllegalArgumentException("Trace item is not thread:package: " + spec);
		}
		threadName = spec.substring(0, colon);
		packageName = spec.substring(colon + 1);
	}

	public String getThreadName() {
		return threadName;
	}

	public String getPackageName() {
		return packageName;
	}

	public String toString() {
		return getTraceItemString(packageName, threadName);
	}

	/**
	 * The package is the first argument here but comes last in the result.
	 */
	public static String getTraceItemString(String packageName, String threadName) {
		return threadName + ":" + packageName;
	}
}
