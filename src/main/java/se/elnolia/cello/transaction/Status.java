package se.elnolia.cello.transaction;

/**
 * The state of a transaction.
 */
public enum Status {
	/**
	 * A committed transaction reports NO_TRANSACTION; rollbackOnly() gives MARKED_ROLLBACK.
	 */
	ACTIVE, MARKED_ROLLBACK, PREPARING, NO_TRANSACTION
}
