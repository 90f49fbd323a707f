package enea.ose.system;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * Stand-in for the OSE Java signal API: a process is a thread with a PID and a queue of signals
 * posted to it.
 */
public class OseProcess {
	private static int lastPid;

	private final int pid;
	final Thread thread;
	private final LinkedList<Object[]> queue = new LinkedList<>();

	OseProcess(Thread thread) {
		synchronized (OseProcess.class) {
			pid = ++lastPid;
		}
		this.thread = thread;
	}

	public int getPID() {
		return pid;
	}

	/** Encodes the signal with its initSend() and queues the bytes with the sending process. */
	public void post(OutSignal signal) {
		byte[] bytes = ((UnlinkedSignal) signal).encode();
		OseProcess sender = ThisProcess.get();
		synchronized (queue) {
			queue.add(new Object[] { signal.getSigNo(), sender, bytes });
			queue.notifyAll();
		}
	}

	InSignal take(SignalRegistry registry) {
		synchronized (queue) {
			for (;;) {
				for (Iterator<Object[]> i = queue.iterator(); i.hasNext();) {
					Object[] queued = i.next();
					Class<?> c = registry.classFor((Integer) queued[0]);
					if (c != null) {
						i.remove();
						UnlinkedSignal s = (UnlinkedSignal) ThisProcess.make(c);
						s.sender = (OseProcess) queued[1];
						s.data = (byte[]) queued[2];
						s.initReceive();
						return s;
					}
				}
				try {
					queue.wait();
				} catch (InterruptedException e) {
					// An OSE receive is not interrupted; it waits on.
				}
			}
		}
	}
}
