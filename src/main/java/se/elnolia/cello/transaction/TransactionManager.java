/*
 * Keeps one process-wide table from transaction ID to ControlImpl, reached through the static
 * instance. The table is a Hashtable, so each single put, get or remove is synchronized; keys are
 * boxed IDs, and getTransaction on an unknown ID yields null.
 */
package se.elnolia.cello.transaction;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The open transactions by ID.
 */
class TransactionManager {
	private static final TransactionManager instance = new TransactionManager();
	private final Hashtable transactions = new Hashtable();

	static TransactionManager instance() {
		return instance;
	}

	ControlImpl getTransaction(int transactionID) {
		return (ControlImpl) transactions.get(new Integer(transactionID));
	}

	void putTransaction(int transactionID, ControlImpl transaction) {
		transactions.put(new Integer(transactionID), transaction);
	}

	void removeTransaction(ControlImpl transaction) {
		// Removal keys by the transaction's own ID, so it must equal the ID it was put under.
		transactions.remove(new Integer(transaction.getTransactionID()));
	}

	/** Enumerates a snapshot, so the transactions may end meanwhile. */
	Enumeration getAllTransactions() {
		return new Vector(transactions.values()).elements();
	}
}
