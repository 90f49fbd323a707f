package enea.ose.system;

/**
 * Stand-in for the OSE operating system's Java signal API (host): a signal is a number and, once
 * received, the process that sent it.
 */
public class Signal {
	private final int sigNo;
	OseProcess sender;

	public Signal(int sigNo) {
		this.sigNo = sigNo;
	}

	public int getSigNo() {
		return sigNo;
	}

	public OseProcess getSender() {
		return sender;
	}
}
