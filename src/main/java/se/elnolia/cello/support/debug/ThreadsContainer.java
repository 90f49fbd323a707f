/*
 * Declares per-thread trace output together with checks on it. Each kind of trace (group level,
 * error, info, enter, return, state, param, sent and received signals) has a trace method, and
 * most kinds also have an is-enabled query.
 */
package se.elnolia.cello.support.debug;

import enea.ose.system.InSignal;
import enea.ose.system.OseProcess;
import enea.ose.system.OutSignal;

/**
 * Trace per thread: each kind of trace is filtered by the calling thread's masks.
 */
public interface ThreadsContainer {
	void traceGroup(int level, Class c, String s);

	boolean isTraceGroupEnabled(int level, Class c);

	void traceError(Class c, String s, Throwable e);

	void traceInfo(Class c, String s);

	void traceEnter(Class c, String s);

	boolean isEnterEnabled(Class c);

	void traceReturn(Class c, String s);

	boolean isReturnEnabled(Class c);

	void traceState(Class c, String s);

	boolean isStateEnabled(Class c);

	void traceParam(Class c, String s);

	boolean isParamEnabled(Class c);

	void traceSendSig(Class c, String s, OutSignal os, OseProcess p);

	boolean isSendSigEnabled(Class c);

	void traceRecSig(Class c, String s, InSignal is);

	boolean isRecSigEnabled(Class c);

	boolean isTraceEnabled(Class c);

	/**
	 * ExternalCommunicatorForLinux calls this with a thread:package item, a mask and -1 as the
	 * ring buffer.
	 */
	void modifyFilter(String spec, long filterValue, int ringBuffer);
}
