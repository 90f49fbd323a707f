/*
 * Checked exception carrying the text of a failed database connection attempt.
 */
package se.elnolia.cello.persistence;

public class JdbcConnectException extends Exception {
	public JdbcConnectException(String s) {
		super(s);
	}
}
