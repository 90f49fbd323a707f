package se.elnolia.cello.transaction;

/**
 * Raised when a transaction that has ended, or is committing, is used.
 */
public class InactiveTransactionException extends Exception {
	public InactiveTransactionException(int transactionID, TerminationCause cause) {
		// The cause prints as its bare number, as in "Transaction 3 is not active (6)".
		super("Transaction " + transactionID + " is not active (" + cause + ")");
	}

	public InactiveTransactionException(String s) {
		super(s);
	}
}
