package se.elnolia.cello.transaction;

/**
 * A transaction: its terminator ends it, its coordinator takes part in it.
 */
public interface Control {
	/**
	 * The terminator commits or rolls back; the coordinator registers resources and reads state.
	 */
	Terminator getTerminator();

	Coordinator getCoordinator();
}
