package se.elnolia.cello.support.thread;

/**
 * Told of an alarm's events, "expired" or "stopped".
 */
public interface ActionListener {
	/**
	 * Tell the kinds apart by e.getActionCommand(), never by an event id.
	 */
	void actionPerformed(ActionEvent e);
}
