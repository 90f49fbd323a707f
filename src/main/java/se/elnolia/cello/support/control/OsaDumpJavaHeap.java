/*
 * A heap dump request signal whose body is three U32 values, fileDonator, type and limit, written
 * by initSend and read by initReceive in that same order.
 */
package se.elnolia.cello.support.control;

import enea.ose.io.SignalInputStream;
import enea.ose.io.SignalOutputStream;
import enea.ose.system.UnlinkedSignal;

import java.io.IOException;

/**
 * Asks the controller to dump the Java heap; answered by an empty signal when done.
 */
public class OsaDumpJavaHeap extends UnlinkedSignal {
	private static final int SIG_NO = 70003;
	/**
	 * The no-argument constructor leaves all three fields at 0, so a sender sets them before the
	 * signal goes out.
	 */
	public int fileDonator;
	public int type;
	public int limit;

	public OsaDumpJavaHeap() {
		super(SIG_NO);
	}

	protected void initSend() {
		SignalOutputStream sos = getSignalOutputStream(true);
		try {
			sos.writeU32(fileDonator);
			sos.writeU32(type);
			sos.writeU32(limit);
			sos.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	protected void initReceive() {
		SignalInputStream sis = getSignalInputStream(true);
		try {
			fileDonator = (int) sis.readU32();
			type = (int) sis.readU32();
			limit = (int) sis.readU32();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
