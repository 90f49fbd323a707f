package se.elnolia.cello.support.debug.trace;

import enea.ose.system.InSignal;
import enea.ose.system.SignalRegistry;
import enea.ose.system.ThisProcess;
import se.elnolia.cello.support.debug.signals_lnx.OsaJavaTraceSetMaskReq;
import se.elnolia.cello.support.debug.signals_lnx.OsaJavaTraceStatusReq;

/**
 * Serves the trace control requests: a new mask for a trace item, and the status of an item.
 */
class ExternalCommunicatorForLinux implements Runnable {
	private final ThreadsContainerForLinux container;

	ExternalCommunicatorForLinux(ThreadsContainerForLinux container) {
		this.container = container;
		Thread t = new Thread(this, "Osa_trace_communicator");
		// The thread is a daemon, so this endless loop does not keep the VM alive.
		t.setDaemon(true);
		t.start();
	}

	public void run() {
		SignalRegistry sr = new SignalRegistry();
		sr.add(OsaJavaTraceSetMaskReq.class);
		sr.add(OsaJavaTraceStatusReq.class);
		// This loop never returns, and it serves one request at a time.
		for (;;) {
			InSignal s = ThisProcess.receive(sr);
			if (s instanceof OsaJavaTraceSetMaskReq) {
				OsaJavaTraceSetMaskReq req = (OsaJavaTraceSetMaskReq) s;
				try {
					// Only a well-formed item is stored for threads that register later.
					new TraceItem(req.item);
					container.updateConfiguration(req.item, req.mask);
				} catch (IllegalArgumentException e) {
					// modifyFilter prints it and changes nothing.
				}
				container.modifyFilter(req.item, req.mask, -1);
			} else {
				// The registry holds only the two request types, so anything else is a status
				// request. The answer goes to its sender.
				container.sendStatusInd(s.getSender(), ((OsaJavaTraceStatusReq) s).item);
			}
		}
	}
}
