package platform;

import enea.ose.io.SignalInputStream;
import enea.ose.io.SignalOutputStream;
import enea.ose.system.InSignal;
import enea.ose.system.SignalRegistry;
import enea.ose.system.ThisProcess;
import enea.ose.system.UnlinkedSignal;

import java.io.IOException;

/**
 * Stand-in for the node's system parameter service (PRI): an OSE process named "PRI" that
 * initiates the service and answers long parameter requests with the values of the system
 * properties pri.&lt;key&gt;. A key with no property is left out of the answer; a value that is
 * no number is answered with length 0. Its signal classes are the sides that the library's own
 * PRI signals leave empty.
 */
public class PriServer implements Runnable {
	/** Starts the PRI process unless one runs. */
	public static synchronized void start() {
		if (ThisProcess.hunt("PRI") == null) {
			Thread t = new Thread(new PriServer(), "PRI");
			t.setDaemon(true);
			t.start();
		}
	}

	public void run() {
		SignalRegistry sr = new SignalRegistry();
		sr.add(InitiateServiceReq.class);
		sr.add(GetSysParamReq.class);
		for (;;) {
			InSignal s = ThisProcess.receive(sr);
			if (s instanceof InitiateServiceReq) {
				s.getSender().post(new InitiateServiceRsp(((InitiateServiceReq) s).pvFirstWanted));
			} else {
				s.getSender().post(new LongSysParamRsp(((GetSysParamReq) s).keys));
			}
		}
	}

	/** The byte order rule of the library's PRI signals. */
	static boolean bigEndian() {
		return !(System.getProperty("SIM", "false").equalsIgnoreCase("true")
				|| System.getProperty("LISIM", "false").equalsIgnoreCase("true"));
	}

	public static class InitiateServiceReq extends UnlinkedSignal {
		long pvFirstWanted;

		public InitiateServiceReq() {
			super(67016);
		}

		protected void initSend() {
		}

		protected void initReceive() {
			SignalInputStream sis = getSignalInputStream(bigEndian());
			try {
				sis.readU32();
				sis.readU16();
				pvFirstWanted = sis.readU32();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public static class InitiateServiceRsp extends UnlinkedSignal {
		private long selectedPV;

		public InitiateServiceRsp() {
			super(67017);
		}

		InitiateServiceRsp(long selectedPV) {
			this();
			this.selectedPV = selectedPV;
		}

		protected void initSend() {
			SignalOutputStream sos = getSignalOutputStream(bigEndian());
			try {
				sos.writeU32(0);
				sos.writeU32(selectedPV);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		protected void initReceive() {
		}
	}

	public static class GetSysParamReq extends UnlinkedSignal {
		long[] keys = new long[0];

		public GetSysParamReq() {
			super(67198);
		}

		protected void initSend() {
		}

		protected void initReceive() {
			SignalInputStream sis = getSignalInputStream(bigEndian());
			try {
				sis.readU32();
				keys = new long[sis.readU16()];
				for (int i = 0; i < keys.length; i++) {
					keys[i] = sis.readU32();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public static class LongSysParamRsp extends UnlinkedSignal {
		private long[] keys;

		public LongSysParamRsp() {
			super(67199);
		}

		LongSysParamRsp(long[] keys) {
			this();
			this.keys = keys;
		}

		protected void initSend() {
			SignalOutputStream sos = getSignalOutputStream(bigEndian());
			try {
				int count = 0;
				for (long key : keys) {
					count += System.getProperty("pri." + key) == null ? 0 : 1;
				}
				sos.writeU16(count);
				for (long key : keys) {
					String value = System.getProperty("pri." + key);
					if (value != null) {
						sos.writeU32(key);
						try {
							long number = Long.parseLong(value.trim());
							sos.writeU32(4);
							sos.writeU32(number);
						} catch (NumberFormatException e) {
							sos.writeU32(0);
							sos.writeU32(0);
						}
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		protected void initReceive() {
		}
	}
}
