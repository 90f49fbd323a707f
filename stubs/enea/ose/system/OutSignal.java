package enea.ose.system;

/**
 * Stand-in for the OSE Java signal API: a signal that can be posted.
 */
public interface OutSignal {
	int getSigNo();
}
