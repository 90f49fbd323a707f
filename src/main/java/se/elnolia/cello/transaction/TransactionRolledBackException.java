package se.elnolia.cello.transaction;

/**
 * Raised when a transaction was rolled back instead of committed or registered.
 */
public class TransactionRolledBackException extends Exception {
	/**
	 * Its message is what callers see, as in a failed prepare's reason.
	 */
	public TransactionRolledBackException(String s) {
		super(s);
	}

	public TransactionRolledBackException(String s, TerminationCause cause) {
		super(s);
	}
}
