package se.elnolia.cello.pri;

/**
 * Raised when no PRI process is running.
 */
public class PriProcessNotFoundException extends Exception {
	/**
	 * Thrown when hunting the process by name finds none.
	 */
	public PriProcessNotFoundException(String s) {
		super(s);
	}
}
