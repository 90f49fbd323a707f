/*
 * Tests Alarm's modes through a listener recording each command in a synchronized list, as events
 * come from another thread. One-shot expires once per start and reports no stop, multi-shot
 * expires again when restarted and reports its stop, continuous repeats until stopped; heard polls
 * rather than sleeping a fixed time.
 */
package se.elnolia.cello.support.thread;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.junit.Test;

import se.elnolia.cello.support.util.Timer;

public class AlarmTest {
	final List<String> events = Collections.synchronizedList(new ArrayList<>());

	Alarm alarm(int delay, Alarm.Mode mode) {
		Alarm a = new Alarm(delay, mode);
		a.addActionListener(e -> events.add(e.getActionCommand()));
		return a;
	}

	/** Waits, at most ten seconds, until the listener has heard n events. */
	void heard(int n) throws InterruptedException {
		for (int i = 0; events.size() < n && i < 1000; i++) {
			Thread.sleep(10);
		}
		assertTrue(events.toString(), events.size() >= n);
	}

	@Test
	public void oneShotExpiresOnceForEachStart() throws Exception {
		Alarm a = alarm(20, Alarm.ONE_SHOT);
		a.start();
		// await(10000) is true for the expiry; after stop, await() gives false.
		assertTrue(a.await(10000));
		heard(1);
		a.start();
		heard(2);
		a.stop();
		assertFalse(a.await());
		// Leaves time for a late event: stopping a one-shot adds no stopped event.
		Thread.sleep(50);
		assertEquals(List.of(Alarm.EXPIRED, Alarm.EXPIRED), events);
	}

	@Test
	public void multiShotStartedBeforeItsClockWaitsExpiresAgain() throws Exception {
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		Alarm a = alarm(500, Alarm.MULTI_SHOT);
		a.start();
		Thread clock = Thread.getAllStackTraces().keySet().stream()
				.filter(c -> !before.contains(c) && c.getName().equals("Osa_AlarmClock_thread"))
				.findFirst().get();
		// Waits until the clock sleeps on the delay before taking its lock.
		while (clock.getState() != Thread.State.TIMED_WAITING) {
			Thread.sleep(1);
		}
		// Holding the sleeping clock keeps it from waiting for the next request until start() is done.
		synchronized (clock) {
			heard(1);
			a.start();
		}
		heard(2);
		a.stop();
	}

	@Test
	public void multiShotExpiresAgainWhenStartedAgain() throws Exception {
		Alarm a = alarm(20, Alarm.MULTI_SHOT);
		a.start();
		heard(1);
		// Multi-shot does not repeat on its own: still one event after 50 ms.
		Thread.sleep(50);
		assertEquals(1, events.size());
		a.start();
		heard(2);
		a.stop();
		heard(3);
		assertEquals(List.of(Alarm.EXPIRED, Alarm.EXPIRED, Alarm.STOPPED), events);
	}

	@Test
	public void continuousExpiresUntilStopped() throws Exception {
		Alarm a = alarm(20, Alarm.CONTINUOUS);
		a.start();
		heard(2);
		a.start();
		// Restarting a continuous alarm keeps it expiring: two more events after the restart.
		heard(events.size() + 2);
		a.stop();
		assertFalse(a.await(100));
		for (int i = 0; !events.contains(Alarm.STOPPED) && i < 1000; i++) {
			Thread.sleep(10);
		}
		assertEquals(Alarm.STOPPED, events.get(events.size() - 1));
		// Exactly one stopped event, and it comes last.
		assertEquals(1, Collections.frequency(events, Alarm.STOPPED));
	}

	@Test
	public void timerMeasuresMilliseconds() throws Exception {
		Timer t = new Timer();
		t.start();
		Thread.sleep(30);
		long ms = t.stop();
		assertTrue(ms + " ms", ms >= 30 && ms < 60000);
	}
}
