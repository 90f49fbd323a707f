/*
 * Tracks one transaction: its status, its registered resources and the cause it ended with. It
 * adds itself to TransactionManager on construction and removes itself in reset. commit prepares
 * each resource, asks the transaction server through CHandler to commit, then commits the
 * resources. A rollback-only mark, a failed prepare or a failed server commit goes to doRollback,
 * which records the cause, rolls back the server if asked and each resource, then resets. On an
 * RNC node a synchronized set also holds the resources so duplicates are caught by equals.
 */
package se.elnolia.cello.transaction;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import se.elnolia.cello.support.debug.Assert;

class ControlImpl implements Control, Terminator, Coordinator {
	ControlImpl(int transactionTransactionIDNumber) {
		transactionIDNumber = transactionTransactionIDNumber;
		// Read once from CHandler's static flag, which is false until CHandler.run has checked the
		// node type; when false resourceSet stays null, so every use of it is guarded by isRNC.
		isRNC = CHandler.getIsRNC();
		resources = new Vector();
		if (isRNC)
			resourceSet = Collections.synchronizedSet(new HashSet());
		status = Status.ACTIVE;
		TransactionManager.instance().putTransaction(
				transactionTransactionIDNumber, this);
	}

	public Terminator getTerminator() {
		return this;
	}

	public Coordinator getCoordinator() {
		return this;
	}

	public int getTransactionID() {
		return transactionIDNumber;
	}

	public int getTransactionSize() throws InactiveTransactionException {
		TransactionResult result = new TransactionResult();
		int size = CHandler.getTransactionSize(getTransactionID(), result);
		// Code 6 gives a size of 0 rather than an exception; 7 throws with the saved termination
		// cause; any other nonzero code throws with the result in the message.
		switch (result.value) {
		case 0:
			break;
		case 7:
			throw new InactiveTransactionException(getTransactionID(),
					terminationCause);
		case 6:
			size = 0;
			break;
		default:
			throw new InactiveTransactionException(
					"Error in getTransactionSize: " + result);
		}
		return size;
	}

	/**
	 * This method will commit the transaction. It will perform this operation
	 * in two steps: <li>1. Ask all resources to prepare.</li> <li>2. Ask TS to
	 * commit if everything was ok.</li> <br>
	 * If the transaction is marked rollback only, or a resource fails to
	 * prepare, the transaction is rolled back instead.
	 *
	 * @throws TransactionRolledBackException
	 * @throws InactiveTransactionException
	 */
	public void commit() throws TransactionRolledBackException,
			InactiveTransactionException {

		int i;
		boolean isStatusMarkedRollback = false;
		// PREPARING counts as inactive, so a second commit or rollback during prepare is refused;
		// changing status under the lock lets only one caller go on.
		synchronized (this) {
			if (status.equals(Status.NO_TRANSACTION)
					|| status.equals(Status.PREPARING))
				throw new InactiveTransactionException(getTransactionID(),
						terminationCause);
			else if (status.equals(Status.MARKED_ROLLBACK)) {
				isStatusMarkedRollback = true;
				status = Status.NO_TRANSACTION;
			} else
				status = Status.PREPARING;
		}

		if (isStatusMarkedRollback) {
			// Cause 6 is used for every locally started rollback, and the server is asked to roll
			// back too.
			doRollback(true, 6);

			throw new TransactionRolledBackException("Transaction "
					+ getTransactionID()
					+ " marked rollback only, cannot commit");
		} else {
			// Prepare all resources
			i = 0;
			// i advances only on success and size() is read each pass; a failed prepare rolls back
			// every resource, prepared or not.
			while (i < resources.size()) {
				Resource2 resource = (Resource2) resources.elementAt(i);
				try {
					resource.prepare(this);
					i++;
				} catch (PrepareFailedException e) {
					status = Status.NO_TRANSACTION;
					doRollback(true, 6);
					throw new TransactionRolledBackException(e.reason);
				}
			}
		}

		status = Status.NO_TRANSACTION;
		TransactionResult result = new TransactionResult();
		CHandler.commit(getTransactionID(), result);
		// A zero result means the server committed; the resources are committed with cause 10001.
		// Otherwise the server's result becomes the cause and the server is not asked to roll
		// back, only the local resources.
		if (result.value == 0) {
			terminationCause = new TerminationCause(10001);
			for (i = 0; i < resources.size(); i++) {
				((Resource2) resources.elementAt(i)).commit();
			}
			reset();
		} else {
			doRollback(false, result.terminationCause);

			throw new TransactionRolledBackException(
					"Error in committing transaction " + getTransactionID()
							+ "(" + terminationCause + ")", terminationCause);
		}
	}

	/**
	 * Rolls back the transaction, also in the transaction server.
	 */
	public void rollback() throws InactiveTransactionException {
		rollback(true, 6);
	}

	/**
	 * CHandler passes false when the server itself ordered the rollback, so no rollback is sent
	 * back to it.
	 */
	void rollback(boolean rollbackInHandler, int termCause)
			throws InactiveTransactionException {
		synchronized (this) {
			if (status.equals(Status.NO_TRANSACTION)
					|| status.equals(Status.PREPARING))
				throw new InactiveTransactionException(getTransactionID(),
						terminationCause);
			else
				status = Status.NO_TRANSACTION;
		}
		doRollback(rollbackInHandler, termCause);
	}

	/**
	 * Saves the termination cause, rolls back the transaction in the TS if
	 * rollbackInHandler is set, then rolls back the locally registered
	 * resources and resets the transaction.
	 *
	 * @param termCause
	 *            this is the termination error code
	 */
	private void doRollback(boolean rollbackInHandler, int termCause) {
		terminationCause = new TerminationCause(termCause);

		rollbackResources(rollbackInHandler);
		reset();
	}

	private void rollbackResources(boolean rollbackInHandler) {
		TransactionResult result = new TransactionResult();
		if (rollbackInHandler)
			CHandler.rollback(getTransactionID(), result);
		for (int i = 0; i < resources.size(); i++) {
			((Resource2) resources.elementAt(i)).rollback();
		}
	}

	/**
	 * Removing the transaction from TransactionManager means a later server rollback message for
	 * this ID finds nothing and is ignored.
	 */
	private synchronized void reset() {

		TransactionManager.instance().removeTransaction(this);
		resources.removeAllElements();
		if (isRNC) {
			resourceSet.clear();
		}
	}

	public boolean isSameTransaction(Coordinator otherCoordinator) {
		return getTransactionID() == otherCoordinator.getTransactionID();
	}

	/**
	 * Callers see PREPARING as ACTIVE; getStatus2 returns the raw status.
	 */
	public synchronized Status getStatus() {
		if (status.equals(Status.PREPARING))
			return Status.ACTIVE;
		else
			return status;
	}

	public synchronized Status getStatus2() {
		return status;
	}

	public TerminationCause getTerminationCause() {
		return terminationCause;
	}

	public synchronized void registerResource(Resource componentTransaction)
			throws InactiveTransactionException {
		Assert.cppAssert(componentTransaction != null, "Resource null");
		// Because getStatus maps PREPARING to ACTIVE, a resource may be registered during commit's
		// prepare loop, and that loop will then prepare it too.
		if (!getStatus().equals(Status.ACTIVE)) {
			throw new InactiveTransactionException(getTransactionID(),
					terminationCause);
		}
		Resource2 locComponentTransaction = new ResourceWrapper(
				componentTransaction);
		// Assert that the resource is not already registered.
		if (!isRNC) {
			for (int i = 0; i < resources.size(); i++) {
				Resource2 component = (Resource2) resources.elementAt(i);
				if (component instanceof ResourceWrapper) {
					Assert.cppAssert(
							componentTransaction != ((ResourceWrapper) component).resource,
							"Resource already registered");
				}
			}
		}

		if (isRNC)
			Assert.cppAssert(resourceSet.add(locComponentTransaction),
					"Resource already registered");
		resources.addElement(locComponentTransaction);
	}

	public synchronized void registerResource(Resource2 resource)
			throws InactiveTransactionException {
		Assert.cppAssert(resource != null, "Resource null");
		if (!getStatus().equals(Status.ACTIVE))
			throw new InactiveTransactionException(getTransactionID(),
					terminationCause);
		else {
			// indexOf compares with equals, not identity.
			Assert.cppAssert(resources.indexOf(resource) == -1,
					"Resource already registered");
			resources.addElement(resource);
			if (isRNC)
				resourceSet.add(resource);
		}
	}

	public synchronized void rollbackOnly()
			throws InactiveTransactionException {
		if (!status.equals(Status.ACTIVE)) {
			throw new InactiveTransactionException(getTransactionID(),
					terminationCause);
		} else {
			status = Status.MARKED_ROLLBACK;
		}
	}

	private Status status = null;

	private Vector resources;
	/**
	 * Reported by InactiveTransactionException when the transaction has not yet ended with a
	 * cause.
	 */
	private TerminationCause terminationCause = new TerminationCause(10002);

	private int transactionIDNumber = 0;

	private boolean isRNC = false;
	private Set resourceSet;

	private class ResourceWrapper implements Resource2 {

		ResourceWrapper(Resource resourceTransaction) {
			resource = resourceTransaction;
		}

		public void commit() {
			resource.commit();
		}

		public void rollback() {
			resource.rollback();
		}

		public void prepare(Coordinator coord) throws PrepareFailedException {
			if (!resource.prepare()) {
				throw new PrepareFailedException("Prepare failed");
			}
		}

		public Resource getResource() {
			return resource;
		}

		/**
		 * hashCode and equals delegate to the wrapped resource so two wrappers of the same
		 * resource collide in resourceSet.
		 */
		public int hashCode() {
			return resource.hashCode();
		}

		public boolean equals(Object obj) {
			if (obj == null) {
				return false;
			}
			if (obj == this) {
				return true;
			}

			if (obj instanceof ResourceWrapper) {
				return resource.equals(((ResourceWrapper) obj).resource);
			}

			// Anything that is not a wrapper falls back to identity.
			return super.equals(obj);
		}

		public Resource resource;
	}

}
