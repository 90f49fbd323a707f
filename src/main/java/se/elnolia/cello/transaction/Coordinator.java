package se.elnolia.cello.transaction;

/**
 * Takes part in a transaction: registers resources, reads its state and can mark it rollback
 * only.
 */
public interface Coordinator {
	int getTransactionID();

	/**
	 * Counts the statements run in the transaction, 0 before any; throws once it has ended.
	 */
	int getTransactionSize() throws InactiveTransactionException;

	boolean isSameTransaction(Coordinator otherCoordinator);

	Status getStatus();

	TerminationCause getTerminationCause();

	void registerResource(Resource resource) throws InactiveTransactionException;

	void registerResource(Resource2 resource) throws InactiveTransactionException;

	void rollbackOnly() throws InactiveTransactionException;
}
