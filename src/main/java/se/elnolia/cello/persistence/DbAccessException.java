package se.elnolia.cello.persistence;

/**
 * Raised when the database or the transaction server refuses a table operation.
 */
public class DbAccessException extends Exception {
	/**
	 * DbConnections passes the cause's toString, so the cause's type appears in the message.
	 */
	public DbAccessException(String s) {
		super(s);
	}
}
