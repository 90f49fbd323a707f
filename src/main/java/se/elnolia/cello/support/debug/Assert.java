package se.elnolia.cello.support.debug;

/**
 * Assertions that are always on: a failure is logged as an error and thrown as AssertionError.
 */
public class Assert {
	public static void cppAssert(boolean condition, String message) {
		if (!condition) {
			// The failure is logged before the throw, so it is traced even if a caller catches the
			// error.
			MessageLog.traceError(Assert.class, message);
			throw new AssertionError(message);
		}
	}

	public static void cppAssert(boolean condition) {
		cppAssert(condition, "Assertion failed");
	}

	/** Always fails. */
	public static void cppAssert(String message) {
		cppAssert(false, message);
	}
}
