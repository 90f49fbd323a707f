package enea.ose.system;

import enea.ose.io.SignalInputStream;
import enea.ose.io.SignalOutputStream;

/**
 * Stand-in for the OSE Java signal API: a signal that writes its own payload in initSend() and
 * reads it back in initReceive().
 */
public abstract class UnlinkedSignal extends Signal implements InSignal, OutSignal {
	byte[] data = new byte[0];
	private SignalOutputStream out;

	public UnlinkedSignal(int sigNo) {
		super(sigNo);
	}

	protected abstract void initSend();

	protected abstract void initReceive();

	/** @param bigEndian the byte order of the payload */
	protected SignalOutputStream getSignalOutputStream(boolean bigEndian) {
		return out = new SignalOutputStream(bigEndian);
	}

	/** @param bigEndian the byte order of the payload */
	protected SignalInputStream getSignalInputStream(boolean bigEndian) {
		return new SignalInputStream(data, bigEndian);
	}

	byte[] encode() {
		out = null;
		initSend();
		return out == null ? new byte[0] : out.toByteArray();
	}
}
