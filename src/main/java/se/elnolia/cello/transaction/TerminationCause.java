package se.elnolia.cello.transaction;

/**
 * Why a transaction ended: 6 rolled back, 10000 the transaction server is gone, 10001 committed,
 * 10002 not ended yet; other values come from the transaction server.
 */
public class TerminationCause {
	private final int cause;

	public TerminationCause(int cause) {
		this.cause = cause;
	}

	/**
	 * The bare number, as in "10001", which messages and tests compare against.
	 */
	public String toString() {
		return String.valueOf(cause);
	}
}
