/*
 * Tests the trace log and its communicator process. Masks are set per item thread:package, *
 * matching a thread-name prefix, by OsaJavaTraceSetMaskReq to Osa_trace_communicator; a status
 * request gets indications of up to 100 threads each, then one confirm. By default only info and
 * error lines print, as thread, kind, class and message.
 */
package se.elnolia.cello.support.debug.trace;

import static org.junit.Assert.*;

import enea.ose.system.InSignal;
import enea.ose.system.SignalRegistry;
import enea.ose.system.ThisProcess;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;

import se.elnolia.cello.Capture;
import se.elnolia.cello.support.debug.MessageLog;
import se.elnolia.cello.support.debug.signals_lnx.OsaJavaTraceSetMaskReq;
import se.elnolia.cello.support.debug.signals_lnx.OsaJavaTraceStatusCfm;
import se.elnolia.cello.support.debug.signals_lnx.OsaJavaTraceStatusInd;
import se.elnolia.cello.support.debug.signals_lnx.OsaJavaTraceStatusReq;

public class TraceTest {
	/**
	 * The default mask 18 that untouched threads report, plus 1 << 7, which the tests show lets
	 * group 3 through while group 4 stays hidden.
	 */
	static final long GROUP3 = 18 | 1 << 7;

	/** The indications answering a status request; the confirm that ends them is checked. */
	static List<OsaJavaTraceStatusInd> status(String item) {
		ThisProcess.hunt("Osa_trace_communicator").post(new OsaJavaTraceStatusReq(item));
		SignalRegistry sr = new SignalRegistry();
		sr.add(OsaJavaTraceStatusInd.class);
		sr.add(OsaJavaTraceStatusCfm.class);
		List<OsaJavaTraceStatusInd> inds = new ArrayList<>();
		// Collects indications until the confirm; the confirm itself is not returned.
		for (InSignal s; !((s = ThisProcess.receive(sr)) instanceof OsaJavaTraceStatusCfm);) {
			inds.add((OsaJavaTraceStatusInd) s);
		}
		return inds;
	}

	static void setMask(String item, long mask) {
		// As its message says, a first trace call starts the communicator, so it can then be
		// hunted.
		MessageLog.trace(1, TraceTest.class, "starts the communicator");
		ThisProcess.hunt("Osa_trace_communicator").post(new OsaJavaTraceSetMaskReq(item, mask));
	}

	static void inNewThread(String name, Runnable r) {
		Thread t = new Thread(r, name);
		t.start();
		try {
			t.join();
		} catch (InterruptedException e) {
		}
	}

	@Test
	public void errorAndInfoAreTracedByDefault() {
		String err = Capture.err(() -> {
			MessageLog.info(Object.class, "shown");
			MessageLog.traceError(Object.class, "failed");
			MessageLog.trace(3, Object.class, "hidden");
		});
		assertEquals("main info java.lang.Object: shown\nmain error java.lang.Object: failed\n", err);
	}

	@Test
	public void aMaskReachesMatchingThreadsAndThoseThatComeLater() throws Exception {
		setMask("main:se.elnolia.cello.support.debug.trace", GROUP3);
		setMask("late*:se.elnolia", GROUP3);
		OsaJavaTraceStatusInd ind = status("main:se.elnolia.cello.support.debug.trace").get(0);
		assertEquals(1, ind.count);
		assertEquals("main:se.elnolia.cello.support.debug.trace", ind.threadNames[0]);
		assertEquals(GROUP3, ind.masks[0]);
		String err = Capture.err(() -> {
			MessageLog.trace(3, TraceTest.class, "main group 3");
			// String is outside the masked package and group 4 is outside the mask, so neither
			// prints; late1, started after the mask was set, matches late* and prints.
			MessageLog.trace(3, String.class, "other package");
			MessageLog.trace(4, TraceTest.class, "group 4");
			inNewThread("late1", () -> MessageLog.trace(3, TraceTest.class, "late group 3"));
		});
		assertEquals("main group3 se.elnolia.cello.support.debug.trace.TraceTest: main group 3\n"
				+ "late1 group3 se.elnolia.cello.support.debug.trace.TraceTest: late group 3\n", err);
	}

	@Test
	public void statusComesInChunksOf100AndOneConfirm() throws Exception {
		CountDownLatch done = new CountDownLatch(1);
		// Each thread traces once to register, then blocks on done, so all 150 are alive while the
		// status is read.
		CountDownLatch registered = new CountDownLatch(150);
		for (int i = 0; i < 150; i++) {
			new Thread(() -> {
				MessageLog.trace(1, TraceTest.class, "registers");
				registered.countDown();
				try {
					done.await();
				} catch (InterruptedException e) {
				}
			}, "chunk" + i).start();
		}
		registered.await();
		List<OsaJavaTraceStatusInd> inds = status("chunk*:se");
		done.countDown();
		assertEquals(2, inds.size());
		assertEquals(100, inds.get(0).count);
		// 150 matches give chunks of 100 and 50; a thread with no mask set shows the default 18.
		assertEquals(50, inds.get(1).count);
		assertEquals(18, inds.get(1).masks[49]);
		// An item matching nothing gets only the confirm.
		assertTrue(status("not an item").isEmpty());
	}

	@Test
	public void aClassTakesTheMaskOfItsLongestPackage() {
		// A filter method returns true when that kind of line is dropped: at first info passes and
		// enter is dropped.
		ProcessFilter pf = new ProcessFilter();
		assertFalse(pf.filterInfo("a.X"));
		assertTrue(pf.filterEnter("a.X"));
		pf.modifyFilter("t:a", 1 << 2, -1);
		// The longest matching package wins: a.b.X takes 1 << 4, a.X takes 1 << 2, and ab.X, not
		// under a, keeps the default.
		pf.modifyFilter("t:a.b", 1 << 4, -1);
		assertFalse(pf.filterEnter("a.X"));
		assertTrue(pf.filterInfo("a.X"));
		assertTrue(pf.filterEnter("a.b.X"));
		assertFalse(pf.filterInfo("a.b.X"));
		assertFalse(pf.filterInfo("ab.X"));
		assertEquals(16, pf.getFilterMask("a.b"));
		VariableFilter always = pf.getAlwaysFilter();
		assertFalse(always.error || always.enter || always.info);
		// The always filter has ret, state and group 1 set, and error, enter and info clear.
		assertTrue(always.ret && always.state && always.group[1]);
	}

	@Test
	public void aMalformedItemIsNotStoredForLaterThreads() throws Exception {
		// An item with no thread:package colon; a later thread named workerdemo still prints just
		// the default info and error lines.
		setMask("workerdemo", 4);
		status("workerdemo:x"); // answered after the set-mask request
		String err = Capture.err(() -> {
			inNewThread("workerdemo", () -> {
				MessageLog.info(TraceTest.class, "shown");
				MessageLog.traceError(TraceTest.class, "failed");
				MessageLog.trace(3, TraceTest.class, "hidden");
			});
		});
		assertEquals("workerdemo info se.elnolia.cello.support.debug.trace.TraceTest: shown\n"
				+ "workerdemo error se.elnolia.cello.support.debug.trace.TraceTest: failed\n", err);
	}
}
