package se.elnolia.cello.support.debug.signals_lnx;

import enea.ose.io.SignalOutputStream;
import enea.ose.system.UnlinkedSignal;

import java.io.IOException;

/**
 * Asks for the trace masks of the threads that match a trace item; answered by indications and
 * one confirm.
 */
public class OsaJavaTraceStatusReq extends UnlinkedSignal {
	private static final int SIG_NO = 70012;
	public String item;

	public OsaJavaTraceStatusReq() {
		super(SIG_NO);
	}

	public OsaJavaTraceStatusReq(String item) {
		this();
		this.item = item;
	}

	protected void initSend() {
		SignalOutputStream sos = getSignalOutputStream(true);
		try {
			// Same layout as the item of OsaJavaTraceSetMaskReq, through the shared writeString.
			OsaJavaTraceStatusInd.writeString(sos, item);
			sos.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	protected void initReceive() {
		try {
			// The item is the only field, so nothing follows it.
			item = OsaJavaTraceStatusInd.readString(getSignalInputStream(true));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
