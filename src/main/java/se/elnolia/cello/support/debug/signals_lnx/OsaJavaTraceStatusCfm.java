package se.elnolia.cello.support.debug.signals_lnx;

import enea.ose.system.UnlinkedSignal;

/**
 * Ends the answer to a trace status request.
 */
public class OsaJavaTraceStatusCfm extends UnlinkedSignal {
	private static final int SIG_NO = 70014;

	public OsaJavaTraceStatusCfm() {
		super(SIG_NO);
	}

	/**
	 * There is no payload: its arrival alone ends the answer.
	 */
	protected void initSend() {
	}

	protected void initReceive() {
	}
}
