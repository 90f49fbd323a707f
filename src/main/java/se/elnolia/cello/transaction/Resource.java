package se.elnolia.cello.transaction;

/**
 * Takes part in the two-phase commit of a transaction; prepare answers whether it can commit.
 */
public interface Resource {
	/**
	 * Every resource is asked to prepare before any resource is asked to commit.
	 */
	boolean prepare();

	void commit();

	void rollback();
}
