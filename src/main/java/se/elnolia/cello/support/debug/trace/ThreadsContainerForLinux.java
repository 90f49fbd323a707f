/*
 * Keeps trace filter state for each thread in a table keyed by Thread, filters each trace call
 * against it, and prints accepted traces to standard error. A thread gets a container on its first
 * trace check, under the object lock, and any stored configured masks whose thread pattern matches
 * its name are applied to it. The shared alwaysFilter is the and-combination of every registered
 * thread's always filter, so unlocked fast paths use it only once the current thread is
 * registered. modifyFilter changes matching threads and then rebuilds alwaysFilter, and
 * sendStatusInd posts per-thread masks in chunks followed by one confirm.
 */
package se.elnolia.cello.support.debug.trace;

import enea.ose.system.InSignal;
import enea.ose.system.OseProcess;
import enea.ose.system.OutSignal;
import enea.ose.system.Signal;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import se.elnolia.cello.support.debug.ThreadsContainer;
import se.elnolia.cello.support.debug.signals_lnx.OsaJavaTraceStatusCfm;
import se.elnolia.cello.support.debug.signals_lnx.OsaJavaTraceStatusInd;

public final class ThreadsContainerForLinux extends FastHashtable implements
		ThreadsContainer {
	VariableFilter alwaysFilter = new VariableFilter();
	ExternalCommunicatorForLinux extCom = new ExternalCommunicatorForLinux(this);
	/**
	 * Maps trace item strings to Long masks; only threads that register after an entry is stored
	 * pick it up, in getThreadContainer.
	 */
	HashMap configuredItems = new HashMap();

	static final int INITIAL_NR_OF_THREAD_CONTAINERS = 200;
	static final float DEFAULT_THREAD_CONTAINER_LOAD_FACTOR = 0.2f;

	private final void logThreadChange(String text) {
	}

	private final void logFilterChange(String text) {
	}

	/**
	 * Starts the table with room for 200 threads and a load factor of 0.2.
	 */
	public ThreadsContainerForLinux() {
		super(INITIAL_NR_OF_THREAD_CONTAINERS,
				DEFAULT_THREAD_CONTAINER_LOAD_FACTOR);
	}

	public final ThreadContainer getTC(Thread t) {
		return (ThreadContainer) get(t);
	}

	private final ThreadContainer setTC(Thread t, Object tc) {
		return (ThreadContainer) put(t, tc);
	}

	/**
	 * Runs only when a new thread registers, so entries for terminated threads stay until the next
	 * registration.
	 */
	private void checkForDeadThreads() {
		Enumeration e = keys();
		while (e.hasMoreElements()) {
			Thread t = (Thread) e.nextElement();
			if (!t.isAlive()) {
				remove(t);
			}
		}
	}

	/**
	 * Callers hold the object lock, so lookup and registration of the current thread happen as one
	 * step.
	 */
	private final ThreadContainer getThreadContainer() {
		Thread ct = Thread.currentThread();
		ThreadContainer tc = getTC(ct);
		if (tc == null) {
			// Thread not found in the thread container, create it and register
			// it.
			logThreadChange("registering thread " + ct.getName());
			tc = new ThreadContainer(ct);
			setTC(ct, tc);
			// Also check if the thread matches any of the configured items
			for (Iterator i = configuredItems.entrySet().iterator(); i
					.hasNext();) {
				Map.Entry e = (Map.Entry) i.next();
				TraceItem ti = new TraceItem((String) e.getKey());
				if (isThreadNameMatching(tc.getThreadName(), ti.getThreadName())) {
					logFilterChange("  Applying filter "
							+ ((Long) e.getValue()).longValue());
					// The stored mask is applied with ring buffer -1, and the thread's always
					// filter is refreshed after each matching item.
					tc.pf.modifyFilter(ti.toString(),
							((Long) e.getValue()).longValue(), -1);
					tc.alwaysFilter = tc.pf.getAlwaysFilter();
				}
			}
			// Merges the new thread into the shared filter, so a shared flag stays set only if it
			// is also set for this thread.
			updateAlwaysFilter(tc);
			checkForDeadThreads();
		}
		return tc;
	}

	public final void traceGroup(int level, Class c, String s) {
		if (isTraceGroupEnabled(level, c)) {
			// Maps level to a KINDS index: level 1 gives 5 ("group1") and level 9 gives 13
			// ("group9").
			doTrace(5 + level - 1, c, s, Thread.currentThread().getName());
		}
	}

	public final boolean isTraceGroupEnabled(int level, Class c) {
		// The unlocked shortcut may reject a call only when the thread is already registered; an
		// unregistered thread falls through so the locked path can register it and apply its
		// configured masks.
		if (alwaysFilter.group[level] && getTC(Thread.currentThread()) != null) {
			return false;
		}
		synchronized (this) {
			ThreadContainer tc = getThreadContainer();
			if (tc.alwaysFilter.group[level]) {
				return false;
			}
			if (!tc.pf.filterGroup(level, c.getName())) {
				return true;
			}
			return false;
		}
	}

	public final void traceError(Class c, String s, Throwable e) {
		if (alwaysFilter.error && getTC(Thread.currentThread()) != null) {
			return;
		}
		ThreadContainer tc;
		// The lock is taken twice, so the thread's filter may change between registering it and
		// checking it.
		synchronized (this) {
			tc = getThreadContainer();
		}
		synchronized (this) {
			if (tc.alwaysFilter.error) {
				return;
			}
			if (!tc.pf.filterError(c.getName())) {
				String traceText = "";
				if (e != null) {
					// A null throwable leaves just the message; otherwise its stack trace follows
					// on a new line.
					traceText += "\n" + getStackTrace(e);
				}
				doTrace(1, c, s + traceText, Thread.currentThread().getName());
			}
		}
	}

	public final void traceInfo(Class c, String s) {
		if (alwaysFilter.info && getTC(Thread.currentThread()) != null) {
			return;
		}
		synchronized (this) {
			ThreadContainer tc = getThreadContainer();
			if (tc.alwaysFilter.info) {
				return;
			}
			if (!tc.pf.filterInfo(c.getName())) {
				doTrace(4, c, s, Thread.currentThread().getName());
			}
		}
	}

	public final void traceEnter(Class c, String s) {
		if (isEnterEnabled(c)) {
			doTrace(2, c, s, Thread.currentThread().getName());
		}
	}

	public final boolean isEnterEnabled(Class c) {
		if (alwaysFilter.enter && getTC(Thread.currentThread()) != null) {
			return false;
		}
		synchronized (this) {
			ThreadContainer tc = getThreadContainer();
			if (tc.alwaysFilter.enter) {
				return false;
			}
			if (!tc.pf.filterEnter(c.getName())) {
				return true;
			}
			return false;
		}
	}

	public final void traceReturn(Class c, String s) {
		if (isReturnEnabled(c)) {
			doTrace(3, c, s, Thread.currentThread().getName());
		}
	}

	public final boolean isReturnEnabled(Class c) {
		if (alwaysFilter.ret && getTC(Thread.currentThread()) != null) {
			return false;
		}
		synchronized (this) {
			ThreadContainer tc = getThreadContainer();
			if (tc.alwaysFilter.ret) {
				return false;
			}
			if (!tc.pf.filterReturn(c.getName())) {
				return true;
			}
			return false;
		}
	}

	public final void traceState(Class c, String s) {
		if (isStateEnabled(c)) {
			doTrace(14, c, s, Thread.currentThread().getName());
		}
	}

	public final boolean isStateEnabled(Class c) {
		if (alwaysFilter.state && getTC(Thread.currentThread()) != null) {
			return false;
		}
		synchronized (this) {
			ThreadContainer tc = getThreadContainer();
			if (tc.alwaysFilter.state) {
				return false;
			}
			if (!tc.pf.filterState(c.getName())) {
				return true;
			}
			return false;
		}
	}

	public final void traceParam(Class c, String s) {
		if (isParamEnabled(c)) {
			doTrace(19, c, s, Thread.currentThread().getName());
		}
	}

	public final boolean isParamEnabled(Class c) {
		if (alwaysFilter.param && getTC(Thread.currentThread()) != null) {
			return false;
		}
		synchronized (this) {
			ThreadContainer tc = getThreadContainer();
			if (tc.alwaysFilter.param) {
				return false;
			}
			if (!tc.pf.filterParam(c.getName())) {
				return true;
			}
			return false;
		}
	}

	public final void traceSendSig(Class c, String s, OutSignal os, OseProcess p) {
		if (isSendSigEnabled(c)) {
			Signal outSig = (Signal) os;
			// The receiver PID is printed in hex, so PID 255 shows as "receiver:ff".
			doTrace(18, c, "signo:" + outSig.getSigNo() + " " + "receiver:"
					+ Integer.toHexString(p.getPID()) + " " + s, Thread
					.currentThread().getName());
		}
	}

	public final boolean isSendSigEnabled(Class c) {
		if (alwaysFilter.send_sig && getTC(Thread.currentThread()) != null) {
			return false;
		}
		synchronized (this) {
			ThreadContainer tc = getThreadContainer();
			if (tc.alwaysFilter.send_sig) {
				return false;
			}
			if (!tc.pf.filterSendSig(c.getName())) {
				return true;
			}
			return false;
		}
	}

	public final void traceRecSig(Class c, String s, InSignal is) {
		if (isRecSigEnabled(c)) {
			doTrace(17, c, "signo:" + is.getSigNo() + " " + "sender:"
					+ Integer.toHexString(is.getSender().getPID()) + " " + s,
					Thread.currentThread().getName());
		}
	}

	public final boolean isRecSigEnabled(Class c) {
		if (alwaysFilter.rec_sig && getTC(Thread.currentThread()) != null) {
			return false;
		}
		synchronized (this) {
			ThreadContainer tc = getThreadContainer();
			if (tc.alwaysFilter.rec_sig) {
				return false;
			}
			if (!tc.pf.filterRecSig(c.getName())) {
				return true;
			}
			return false;
		}
	}

	/**
	 * Returns true if any of the six fixed kinds or any group level from 1 to 9 is enabled; each
	 * check may register the calling thread.
	 */
	public final boolean isTraceEnabled(Class c) {
		if (!isEnterEnabled(c) && !isReturnEnabled(c) && !isStateEnabled(c)
				&& !isParamEnabled(c) && !isSendSigEnabled(c)
				&& !isRecSigEnabled(c)) {
			for (int i = 1; i < 10; i++) {
				if (isTraceGroupEnabled(i, c)) {
					return true;
				}
			}
			return false;
		}
		return true;
	}

	/**
	 * With a '*' in the pattern, the first length-1 characters of the pattern must match the start
	 * of the name, case-sensitively; the star's position is not used. For example, "Work*"
	 * compares 4 characters and matches "Worker". Without a star, the names must be equal.
	 */
	private final boolean isThreadNameMatching(String t, String t_ext) {
		boolean match = false;
		int starPos;
		if ((starPos = t_ext.indexOf('*')) != -1) {
			match = t.regionMatches(false, 0, t_ext, 0, t_ext.length() - 1);
		} else {
			match = t.equals(t_ext);
		}
		return match;
	}

	/**
	 * Returns a new Vector of registered threads whose recorded container name matches the
	 * pattern, so callers can iterate it without touching the table.
	 */
	private Collection getMatchingThreads(String threadName) {
		Enumeration e = keys();
		Vector matchedThreads = new Vector();
		while (e.hasMoreElements()) {
			Thread t = (Thread) e.nextElement();
			if (isThreadNameMatching(getTC(t).getThreadName(), threadName)) {
				matchedThreads.addElement(t);
			}
		}
		return matchedThreads;
	}

	private void updateAlwaysFilter(ThreadContainer tc) {
		alwaysFilter = alwaysFilter.and(tc.alwaysFilter);
	}

	/**
	 * Clones the first container's filter so later and-steps never change a thread's own filter
	 * object; with no threads registered, alwaysFilter is left unchanged.
	 */
	private void updateAlwaysFilter() {
		Enumeration e = elements();
		VariableFilter maf = null;
		while (e.hasMoreElements()) {
			ThreadContainer tc = (ThreadContainer) e.nextElement();
			if (maf == null) {
				maf = (VariableFilter) tc.alwaysFilter.clone();
			} else {
				maf = maf.and(tc.alwaysFilter);
			}
		}
		if (maf != null) {
			alwaysFilter = maf;
		} else {
			System.out.println("NO THREADS!!!");
		}
	}

	/**
	 * An unparsable spec is printed and ignored. Otherwise every matching registered thread is
	 * modified and the shared filter is rebuilt from all threads, not just the changed ones.
	 */
	public synchronized void modifyFilter(String spec, long filterValue,
			int ringBuffer) {
		TraceItem ti;
		try {
			ti = new TraceItem(spec);
		} catch (IllegalArgumentException e) {
			/*
			 * Constructor may throw IllegalArgumentException on illegal input.
			 */
			System.out.println(e);
			return;
		}
		Collection threads = getMatchingThreads(ti.getThreadName());
		for (Iterator i = threads.iterator(); i.hasNext();) {
			Thread t = (Thread) i.next();
			ThreadContainer tc = getTC(t);
			logFilterChange("modifying for " + tc.getThreadName()
					+ ", before:\n" + tc.pf.toString());
			tc.pf.modifyFilter(ti.toString(), filterValue, ringBuffer);
			tc.alwaysFilter = tc.pf.getAlwaysFilter();
			logFilterChange("After:\n" + tc.pf.toString());
		}
		/* Now update the always trace variable filter. */
		updateAlwaysFilter();
	}

	/**
	 * Existing thread containers are not touched here; modifyFilter is what changes threads that
	 * are already registered.
	 */
	synchronized void updateConfiguration(String name, long value) {
		/*
		 * Only store if value is non-default. If value is the default filter
		 * value then nuke any previously stored value.
		 */
		if (value == ProcessFilter.DEFAULT_MASK) {
			logFilterChange("Removing mask for " + name);
			configuredItems.remove(name);
		} else {
			logFilterChange("Putting mask " + value + " for " + name);
			configuredItems.put(name, new Long(value));
		}
	}

	/**
	 * Every request ends with one OsaJavaTraceStatusCfm, even for an unparsable name or when no
	 * thread matches.
	 */
	synchronized void sendStatusInd(OseProcess from, String name) {
		TraceItem ti;
		try {
			ti = new TraceItem(name);
		} catch (IllegalArgumentException e) {
			/*
			 * Constructor may throw IllegalArgumentException on illegal input.
			 */
			System.out.println(e);
			from.post(new OsaJavaTraceStatusCfm());
			return;
		}
		String packageName = ti.getPackageName();
		Collection c = getMatchingThreads(ti.getThreadName());
		int chunkSize = 100;
		Iterator i = c.iterator();
		int chunkLeft = c.size();
		// Splits the matches into messages of at most 100 entries: 250 matching threads give
		// chunks of 100, 100 and 50.
		while (chunkLeft > 0) {
			if (chunkLeft > chunkSize) {
				chunkLeft -= chunkSize;
			} else {
				chunkSize = chunkLeft;
				chunkLeft = 0;
			}
			int threadIds[] = new int[chunkSize];
			String threadNames[] = new String[chunkSize];
			long masks[] = new long[chunkSize];
			for (int j = 0; j < chunkSize; j++) {
				Thread t = (Thread) i.next();
				ThreadContainer tc = getTC(t);
				// The mask reported is the thread's filter mask for the requested package name.
				long mask = tc.pf.getFilterMask(packageName);
				threadIds[j] = tc.getOseProcess().getPID();
				threadNames[j] = TraceItem.getTraceItemString(packageName, t
						.getName());
				masks[j] = mask;
				logFilterChange("  mask for " + t.getName() + ":\n"
						+ tc.pf.toString() + " (" + mask + ")");
			}
			from.post(new OsaJavaTraceStatusInd(chunkSize, threadIds,
					threadNames, masks));
		}
		from.post(new OsaJavaTraceStatusCfm());
	}

	/**
	 * One writer pair is shared by all instances; getStackTrace clears the buffer first, so each
	 * call returns only the given throwable's trace.
	 */
	private static StringWriter sw = new StringWriter();

	private static PrintWriter pw = new PrintWriter(sw, true);

	static String getStackTrace(Throwable e) {
		sw.getBuffer().setLength(0);
		e.printStackTrace(pw);
		return sw.toString();
	}

	private void doTrace(int groupId, Class clazz, String message,
			String threadName) {
		doTrace_(groupId, clazz.getName(), message, threadName);
	}

	/**
	 * Indexed by group id: 1 error, 2 enter, 3 return, 4 info, 5 to 13 group1 to group9, 14 state,
	 * 17 rec_sig, 18 send_sig and 19 param; ids 0, 15 and 16 have empty names.
	 */
	private static final String[] KINDS = { "", "error", "enter", "return",
			"info", "group1", "group2", "group3", "group4", "group5", "group6",
			"group7", "group8", "group9", "state", "", "", "rec_sig",
			"send_sig", "param" };

	private void doTrace_(int groupId, String name, String message,
			String threadName) {
		System.err.println(threadName + " " + KINDS[groupId] + " " + name
				+ ": " + message);
	}
}
