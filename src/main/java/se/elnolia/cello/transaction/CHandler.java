package se.elnolia.cello.transaction;

import java.util.Enumeration;
import java.util.Hashtable;

import platform.TransactionServer;

import se.elnolia.cello.pri.LongSystemParameter;
import se.elnolia.cello.pri.PriJavaProxy;
import se.elnolia.cello.pri.PriJavaProxyFactory;
import se.elnolia.cello.pri.PriProcessNotFoundException;
import se.elnolia.cello.pri.SystemParameterNotFoundException;
import se.elnolia.cello.pri.WrongSystemParameterTypeException;
import se.elnolia.cello.support.debug.Assert;
import se.elnolia.cello.support.debug.MessageLog;

class CHandler implements Runnable {

	/**
	 * Return the only instance of CHandler.
	 * 
	 * @return the CHandler
	 */
	public static CHandler instance() {
		return instance;
	}

	/**
	 * Initiates the service and then loops handling incoming signals.
	 */
	public void run() {
		// isInitialized must be set, and the waiters woken, only after the native service is set
		// up and the node type is known, so that no transaction is made in the wrong mode.
		initiateService();
		// The node type is only read when the OS name has no "inux" in it; otherwise isRNC stays
		// false.
		if (!System.getProperty("os.name").toLowerCase().contains("inux"))
			setIsRNC();
		synchronized (this) {
			isInitialized = true;
			notifyAll();
		}
		// The signal loop never returns, so this thread belongs to the handler for good.
		for (;;) {
			oseSignalHandler();
		}
	}

	/**
	 * Called from native code when the transaction server has rolled back a
	 * transaction.
	 * 
	 * @param transactionID
	 *            is the id of the transaction which by TS is ordered to be
	 *            rolledback
	 * @param terminationCause
	 *            is the cause sent by the TS
	 */
	private void rollback(int transactionID, int terminationCause) {

		ControlImpl transaction = TransactionManager.instance().getTransaction(
				transactionID);
		if (transaction != null) {
			try {
				transaction.rollback(false, terminationCause);
				MessageLog.info(getClass(), "Transaction " + transactionID
						+ " has been rolled back, cause: "
						+ transaction.getTerminationCause());
			} catch (InactiveTransactionException e) {
			}
		}
	}

	/**
	 * Called from native code when the Transaction Server has terminated. All
	 * transactions are rolled back.
	 */
	private void rollbackAllTransactions() {

		Enumeration enumeration = TransactionManager.instance()
				.getAllTransactions();
		while (enumeration.hasMoreElements()) {
			ControlImpl trans = (ControlImpl) enumeration.nextElement();
			try {
				// 10000 is the termination cause used when the whole Transaction Server has gone.
				trans.rollback(false, 10000);
			} catch (InactiveTransactionException e) {
			}
		}
		MessageLog.info(getClass(),
				"The Transaction Server has terminated. Rollback all transactions");
	}

	public synchronized void waitForRegisterResponse(int transactionID)
			throws TransactionRolledBackException {
		Integer key = new Integer(transactionID);
		TransactionResult transactionResult;

		try {
			// Waits in 1 second steps and checks again on every wake-up, because notifyAll also
			// wakes the threads waiting for other transactions.
			while ((transactionResult = (TransactionResult) registerResponses
					.get(key)) == null) {
				this.wait(timeOut);
			}
		} catch (InterruptedException e) {
			MessageLog.traceError(getClass(), e.toString());
			Assert.cppAssert(false);
		}
		// The response is removed so that the map does not keep growing.
		transactionResult = (TransactionResult) registerResponses.remove(key);

		if (transactionResult.value != 0)
			throw new TransactionRolledBackException(
					"Cannot register transaction " + transactionID);
	}

	/**
	 * Blocks until run() has initiated the service.
	 */
	synchronized void waitUntilInitialized() {
		// The flag is checked under the lock that run() holds when it calls notifyAll, so the
		// wake-up cannot be lost.
		if (!isInitialized)
			try {
				wait();
			} catch (InterruptedException e) {
			}

	}

	private synchronized void registerResponseReceived(int transactionID,
			int transactionResult_value) {
		Integer key = new Integer(transactionID);
		TransactionResult result = new TransactionResult(
				transactionResult_value);
		// The result is kept by transaction id until waitForRegisterResponse takes it out.
		registerResponses.put(key, result);
		notifyAll();
	}

	/**
	 * Reads the node type from system parameter 1.
	 * 
	 * @return long value for node type, 0 if it could not be read
	 */
	private long checkNodeType() {
		long TYPE_OF_NODE = 1;

		try {
			PriJavaProxy pri = PriJavaProxyFactory.createPriJavaProxy();
			
			if (pri != null) {
				LongSystemParameter param = pri
						.getLongSystemParameter(TYPE_OF_NODE);
				if (param != null && param.isValid()) {
					MessageLog.info(getClass(), "System parameter "
							+ TYPE_OF_NODE + " = " + param.getValue());
					return param.getValue();
				} else {
					MessageLog.traceError(getClass(),
							"Invalid system parameter.");
				}
			} else {
				MessageLog.traceError(getClass(), "No PriJavaProxy available.");
			}
		} catch (WrongSystemParameterTypeException e) {
			MessageLog.traceError(getClass(), "Parameter " + TYPE_OF_NODE
					+ " has wrong type");
		} catch (SystemParameterNotFoundException | PriProcessNotFoundException e) {
			MessageLog.traceError(getClass(), "Parameter " + TYPE_OF_NODE
					+ " not found");
		}

		return 0;
	}

	private void setIsRNC() {
		// A node type of 1 means an RNC; 0 is also returned when the parameter cannot be read.
		isRNC = checkNodeType() == 1;
	}

	public static boolean getIsRNC() {
		return isRNC;
	}

	/**
	 * Calls on the transaction server
	 */
	static int create(int timeOut, TransactionResult result) {
		int transaction = TransactionServer.create(timeOut);
		result.value = transaction < 0 ? TransactionServer.INACTIVE : 0;
		return transaction;
	}

	/** Answered later by a register response message. */
	static void register(int transaction, TransactionResult result) {
		TransactionServer.register(transaction);
	}

	static void commit(int transaction, TransactionResult result) {
		result.value = result.terminationCause = TransactionServer.commit(transaction);
	}

	static void rollback(int transactionID, TransactionResult result) {
		result.value = TransactionServer.rollback(transactionID);
	}

	static void update(int transaction, String command,
			TransactionResult result) {
		result.value = TransactionServer.update(transaction, command);
	}

	static int getTransactionSize(int transaction, TransactionResult result) {
		int size = TransactionServer.size(transaction);
		result.value = size < 0 ? TransactionServer.INACTIVE : 0;
		return size;
	}

	private int initiateService() {
		// The transaction server is in this VM; it keeps no session for its one client.
		return 0;
	}

	/**
	 * Waits for the transaction server's next message and hands it on.
	 */
	private void oseSignalHandler() {
		int[] message = TransactionServer.next();
		if (message[0] == TransactionServer.REGISTER_RESPONSE) {
			registerResponseReceived(message[1], message[2]);
		} else if (message[0] == TransactionServer.ROLLBACK) {
			rollback(message[1], message[2]);
		} else {
			rollbackAllTransactions();
		}
	}

	/**
	 * Initialize the native layer
	 */
	static {
		// The native layer is bound when the class loads, before any instance or native call.
		initJNI();
	}

	private static void initJNI() {
		// The transaction server is plain Java here; there is nothing to bind.
	}

	private CHandler() {
		isInitialized = false;
		isRNC = false;
	}

	private static CHandler instance = new CHandler();
	private Hashtable registerResponses = new Hashtable();
	private boolean isInitialized;
	private static boolean isRNC;
	private static final long timeOut = 1000;
}
