/*
 * Looks up the process named PRI and posts it an initiate-service request. It then blocks until
 * the matching response arrives, logs the chosen protocol version and wraps the process in a
 * proxy.
 */
package se.elnolia.cello.pri;

import enea.ose.system.OseProcess;
import enea.ose.system.SignalRegistry;
import enea.ose.system.ThisProcess;

import se.elnolia.cello.support.debug.MessageLog;

/**
 * Finds the PRI process and initiates its service.
 */
public class PriJavaProxyFactory {
	static final String PRI_PROCESS = "PRI";

	public static PriJavaProxy createPriJavaProxy() throws PriProcessNotFoundException {
		// A null result means no process of that name was found.
		OseProcess pri = ThisProcess.hunt(PRI_PROCESS);
		if (pri == null) {
			throw new PriProcessNotFoundException("No process " + PRI_PROCESS);
		}
		pri.post(new OsaPriInitiateServiceReq());
		SignalRegistry sr = new SignalRegistry();
		sr.add(CelloPriInitiateServiceRsp.class);
		CelloPriInitiateServiceRsp rsp = (CelloPriInitiateServiceRsp) ThisProcess.receive(sr);
		MessageLog.trace(9, PriJavaProxyFactory.class,
				"PRI protocol version " + rsp.getSelectedPV());
		return new PriJavaProxy(pri);
	}
}
