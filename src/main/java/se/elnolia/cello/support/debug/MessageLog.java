package se.elnolia.cello.support.debug;

import se.elnolia.cello.support.debug.trace.ThreadsContainerForLinux;

/**
 * Trace and log entry points; every call goes through the one thread container, which filters it
 * per thread and package.
 */
public class MessageLog {
	private static final ThreadsContainer container = new ThreadsContainerForLinux();

	/** Traces on group level 1..9. */
	public static void trace(int level, Class c, String s) {
		// Level n is trace id 4 + n in ProcessFilter, so level 1 is bit 5.
		container.traceGroup(level, c, s);
	}

	public static void info(Class c, String s) {
		container.traceInfo(c, s);
	}

	public static void traceError(Class c, String s) {
		// No Throwable is passed on.
		container.traceError(c, s, null);
	}
}
