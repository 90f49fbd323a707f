/*
 * Checked exception reporting that a helper class or its driver failed to load.
 */
package se.elnolia.cello.persistence;

public class JdbcDriverNotFoundException extends Exception {
	public JdbcDriverNotFoundException(String s) {
		super(s);
	}
}
