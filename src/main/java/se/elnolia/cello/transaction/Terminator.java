/*
 * Ends a transaction by commit or rollback; commit reports a rollback by exception.
 */
package se.elnolia.cello.transaction;

/**
 * Ends a transaction.
 */
public interface Terminator {
	void commit() throws TransactionRolledBackException, InactiveTransactionException;

	void rollback() throws InactiveTransactionException;
}
