/*
 * A signal carrying a trace item string and a mask. initSend writes the item in
 * OsaJavaTraceStatusInd's length-prefixed form and then the mask as U32, and initReceive reads
 * them back in that order.
 */
package se.elnolia.cello.support.debug.signals_lnx;

import enea.ose.io.SignalInputStream;
import enea.ose.io.SignalOutputStream;
import enea.ose.system.UnlinkedSignal;

import java.io.IOException;

/**
 * Sets the trace mask of a trace item, for the matching threads and those that register later.
 */
public class OsaJavaTraceSetMaskReq extends UnlinkedSignal {
	private static final int SIG_NO = 70011;
	public String item;
	public long mask;

	public OsaJavaTraceSetMaskReq() {
		super(SIG_NO);
	}

	public OsaJavaTraceSetMaskReq(String item, long mask) {
		this();
		this.item = item;
		this.mask = mask;
	}

	protected void initSend() {
		SignalOutputStream sos = getSignalOutputStream(true);
		try {
			// The item must not be null, since writeString calls getBytes on it.
			OsaJavaTraceStatusInd.writeString(sos, item);
			sos.writeU32(mask);
			sos.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	protected void initReceive() {
		SignalInputStream sis = getSignalInputStream(true);
		try {
			item = OsaJavaTraceStatusInd.readString(sis);
			mask = sis.readU32();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
