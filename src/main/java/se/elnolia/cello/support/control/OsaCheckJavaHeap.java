/*
 * Carries three heap figures as a signal: initSend writes size, used and maxUsed as U32 values in
 * that order, and initReceive reads them back in the same order. The two methods must keep their
 * order matched.
 */
package se.elnolia.cello.support.control;

import enea.ose.io.SignalInputStream;
import enea.ose.io.SignalOutputStream;
import enea.ose.system.UnlinkedSignal;

import java.io.IOException;

/**
 * Asks the controller for the heap figures; the answer carries size, used and peak use.
 */
public class OsaCheckJavaHeap extends UnlinkedSignal {
	private static final int SIG_NO = 70001;
	public int size;
	public int used;
	public int maxUsed;

	public OsaCheckJavaHeap() {
		super(SIG_NO);
	}

	public OsaCheckJavaHeap(int size, int used, int maxUsed) {
		this();
		this.size = size;
		this.used = used;
		this.maxUsed = maxUsed;
	}

	protected void initSend() {
		SignalOutputStream sos = getSignalOutputStream(true);
		try {
			sos.writeU32(size);
			sos.writeU32(used);
			sos.writeU32(maxUsed);
			sos.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	protected void initReceive() {
		SignalInputStream sis = getSignalInputStream(true);
		try {
			// Each U32 is cast to int, so a value above Integer.MAX_VALUE comes back negative.
			size = (int) sis.readU32();
			used = (int) sis.readU32();
			maxUsed = (int) sis.readU32();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
