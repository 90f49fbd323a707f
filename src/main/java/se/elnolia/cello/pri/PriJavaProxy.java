package se.elnolia.cello.pri;

import enea.ose.system.OseProcess;
import enea.ose.system.SignalRegistry;
import enea.ose.system.ThisProcess;

/**
 * Reads system parameters from the PRI process; made by PriJavaProxyFactory.
 */
public class PriJavaProxy {
	private final OseProcess pri;

	PriJavaProxy(OseProcess pri) {
		this.pri = pri;
	}

	/**
	 * Asks PRI for one parameter and waits for the answer. A value that is no long comes back
	 * invalid.
	 */
	public LongSystemParameter getLongSystemParameter(long key)
			throws SystemParameterNotFoundException, WrongSystemParameterTypeException {
		pri.post(new GetSysParamReq(new long[] { key }));
		SignalRegistry sr = new SignalRegistry();
		sr.add(LongSysParamRsp.class);
		// This blocks until a LongSysParamRsp arrives. Signals of other types are not taken here.
		LongSysParamRsp rsp = (LongSysParamRsp) ThisProcess.receive(sr);
		LongSystemParameter[] params = rsp.getLongSysParams();
		// Only the first getNoOfRef entries count. Null slots and entries with other keys are
		// skipped.
		for (int i = 0; i < rsp.getNoOfRef(); i++) {
			if (params[i] != null && params[i].getKey() == key) {
				return params[i];
			}
		}
		throw new SystemParameterNotFoundException("System parameter " + key + " not found");
	}
}
