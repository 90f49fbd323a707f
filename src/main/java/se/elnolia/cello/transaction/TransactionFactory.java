package se.elnolia.cello.transaction;

/**
 * Starts transactions. The first call starts the thread that serves the transaction server's
 * messages.
 */
public class TransactionFactory {
	private static Thread handler;

	/**
	 * @param timeOut seconds until the transaction server rolls the transaction back, 0 for
	 *            never
	 */
	public static Control create(int timeOut) throws TransactionRolledBackException {
		// The lock lets only the first caller create and start the handler thread.
		synchronized (TransactionFactory.class) {
			if (handler == null) {
				handler = new Thread(CHandler.instance(), "Osa_transaction_handler");
				// A daemon thread does not keep the JVM alive on its own.
				handler.setDaemon(true);
				handler.start();
			}
		}
		CHandler.instance().waitUntilInitialized();
		TransactionResult result = new TransactionResult();
		int id = CHandler.create(timeOut, result);
		// A nonzero result means the server refused; no ControlImpl is made then.
		if (result.value != 0) {
			throw new TransactionRolledBackException("Cannot create transaction");
		}
		ControlImpl transaction = new ControlImpl(id);
		CHandler.register(id, result);
		CHandler.instance().waitForRegisterResponse(id);
		return transaction;
	}
}
