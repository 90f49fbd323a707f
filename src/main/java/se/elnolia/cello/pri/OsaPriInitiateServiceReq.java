/*
 * Encodes service initiation request signal 67016 from fixed field values: revision 0, pid 0, and
 * three wanted PV values of 6.
 */
package se.elnolia.cello.pri;

import enea.ose.io.SignalOutputStream;
import enea.ose.system.UnlinkedSignal;

import java.io.IOException;

public class OsaPriInitiateServiceReq extends UnlinkedSignal {
	private static final int SIG_NO = 67016;
	private long signalRevision = 0;
	private int pid = 0;
	private long pvFirstWanted = 6;
	private long pvSecondWanted = 6;
	private long pvThirdWanted = 6;

	public OsaPriInitiateServiceReq() {
		super(SIG_NO);
	}

	protected void initReceive() {
	}

	protected void initSend() {
		SignalOutputStream sos = null;

		if (System.getProperty("SIM", "false").equalsIgnoreCase("true")
				|| System.getProperty("LISIM", "false").equalsIgnoreCase(
						"true")) {
			sos = getSignalOutputStream(false);
		} else {
			sos = getSignalOutputStream(true);
		}
		try {
			// The field widths written here, 32, 16, 32, 32 and 32 bits in that order, define the
			// payload layout the receiver parses.
			sos.writeU32(signalRevision);
			sos.writeU16(pid);
			sos.writeU32(pvFirstWanted);
			sos.writeU32(pvSecondWanted);
			sos.writeU32(pvThirdWanted);
			sos.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}
}
