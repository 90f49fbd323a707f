package se.elnolia.cello.transaction;

/**
 * Takes part in the two-phase commit of a transaction; prepare throws when it cannot commit.
 */
public interface Resource2 {
	/**
	 * A throw rolls back every resource, including those that already prepared.
	 */
	void prepare(Coordinator coordinator) throws PrepareFailedException;

	void commit();

	void rollback();
}
