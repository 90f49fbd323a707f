/*
 * A thread dump request signal whose body is two U32 values, fileDonator then processid, and
 * initSend and initReceive must keep that order.
 */
package se.elnolia.cello.support.control;

import enea.ose.io.SignalInputStream;
import enea.ose.io.SignalOutputStream;
import enea.ose.system.UnlinkedSignal;

import java.io.IOException;

/**
 * Asks the controller to dump every Java thread; answered by an empty signal when done.
 */
public class OsaDumpJavaThreads extends UnlinkedSignal {
	private static final int SIG_NO = 70002;
	public int fileDonator;
	public int processid;

	public OsaDumpJavaThreads() {
		super(SIG_NO);
	}

	protected void initSend() {
		SignalOutputStream sos = getSignalOutputStream(true);
		try {
			sos.writeU32(fileDonator);
			sos.writeU32(processid);
			sos.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	protected void initReceive() {
		SignalInputStream sis = getSignalInputStream(true);
		try {
			// Each U32 is cast to int, so values above Integer.MAX_VALUE come back negative.
			fileDonator = (int) sis.readU32();
			processid = (int) sis.readU32();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
