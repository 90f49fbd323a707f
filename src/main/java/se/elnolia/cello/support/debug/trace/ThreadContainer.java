package se.elnolia.cello.support.debug.trace;

import enea.ose.system.OseProcess;
import enea.ose.system.ThisProcess;

/**
 * The trace filters of one thread. It is made on that thread, on its first trace call.
 */
public class ThreadContainer {
	ProcessFilter pf = new ProcessFilter();
	/**
	 * Initialisers run in order, so pf exists here. This filter reflects pf as made, with only the
	 * default mask.
	 */
	VariableFilter alwaysFilter = pf.getAlwaysFilter();
	private final Thread thread;
	/**
	 * Taken on the constructing thread, so it is that thread's process.
	 */
	private final OseProcess process = ThisProcess.get();

	public ThreadContainer(Thread thread) {
		this.thread = thread;
	}

	public String getThreadName() {
		return thread.getName();
	}

	public OseProcess getOseProcess() {
		return process;
	}
}
