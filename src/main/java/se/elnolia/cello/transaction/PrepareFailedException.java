package se.elnolia.cello.transaction;

/**
 * Thrown by a resource that cannot commit; the reason becomes the rollback's message.
 */
public class PrepareFailedException extends Exception {
	/**
	 * Same text as getMessage(); a failed commit's exception carries it as its message.
	 */
	public String reason;

	public PrepareFailedException(String reason) {
		super(reason);
		this.reason = reason;
	}
}
