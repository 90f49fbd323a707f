package enea.ose.system;

/**
 * Stand-in for the OSE Java signal API: a received signal.
 */
public interface InSignal {
	int getSigNo();

	OseProcess getSender();
}
