package se.elnolia.cello.transaction;

/**
 * The outcome of a call on the transaction server: 0 is success.
 */
class TransactionResult {
	/**
	 * Nonzero means the call failed; TransactionFactory.create throws then.
	 */
	int value;
	int terminationCause;

	TransactionResult() {
	}

	TransactionResult(int value) {
		this.value = value;
	}
}
