package se.elnolia.cello.persistence;

/**
 * Raised when a table to create is already there.
 */
public class DbTableExistsException extends DbAccessException {
	/**
	 * This is a DbAccessException, so a catch of that also takes it. The message is the table
	 * name.
	 */
	public DbTableExistsException(String s) {
		super(s);
	}
}
