/*
 * Tests two-phase commit through TransactionFactory against the platform's TransactionServer. Rec
 * serves as both resource kinds and logs each call in one shared list, so the tests check order:
 * prepare on each resource, then commit on each, or rollback on each when the transaction is
 * rolled back, marked rollback only, fails to prepare or times out.
 */
package se.elnolia.cello.transaction;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import platform.TransactionServer;

public class TransactionTest {
	/** A resource of either kind that logs what it is asked; resources with one name are equal. */
	static class Rec implements Resource, Resource2 {
		final String name;
		final List<String> log;
		final boolean prepares;

		Rec(String name, List<String> log, boolean prepares) {
			this.name = name;
			this.log = log;
			this.prepares = prepares;
		}

		public boolean prepare() {
			log.add(name + " prepare");
			return prepares;
		}

		public void prepare(Coordinator c) throws PrepareFailedException {
			if (!prepare()) throw new PrepareFailedException(name + " cannot prepare");
		}

		public void commit() {
			log.add(name + " commit");
		}

		public void rollback() {
			log.add(name + " rollback");
		}

		public boolean equals(Object o) {
			return o instanceof Rec && ((Rec) o).name.equals(name);
		}

		public int hashCode() {
			return name.hashCode();
		}
	}

	/**
	 * Synchronized since rollbacks, as in the timeout test, may be logged from another thread.
	 */
	final List<String> log = Collections.synchronizedList(new ArrayList<>());

	/** A transaction with resource a (Resource) and b (Resource2); b prepares as told. */
	static Control withResources(List<String> log, int timeOut, boolean bPrepares) throws Exception {
		Control t = TransactionFactory.create(timeOut);
		t.getCoordinator().registerResource((Resource) new Rec("a", log, true));
		// Registered as Resource, then Resource2; the log shows calls come in that order.
		t.getCoordinator().registerResource((Resource2) new Rec("b", log, bPrepares));
		return t;
	}

	@Test
	public void commitPreparesThenCommitsEveryResource() throws Exception {
		Control t = withResources(log, 0, true);
		Coordinator c = t.getCoordinator();
		// Size counts updates sent to the server under this ID: 0 at first, 1 after one update.
		assertEquals(0, c.getTransactionSize());
		assertEquals(TransactionServer.OK, TransactionServer.update(c.getTransactionID(), "SELECT 1"));
		assertEquals(1, c.getTransactionSize());
		assertTrue(c.isSameTransaction(c));
		assertFalse(c.isSameTransaction(TransactionFactory.create(0).getCoordinator()));
		t.getTerminator().commit();
		assertEquals(List.of("a prepare", "b prepare", "a commit", "b commit"), log);
		// After commit the status is NO_TRANSACTION, and the ended transaction refuses commit and
		// size.
		assertEquals(Status.NO_TRANSACTION, c.getStatus());
		assertEquals("10001", c.getTerminationCause().toString());
		assertThrows(InactiveTransactionException.class, () -> t.getTerminator().commit());
		assertThrows(InactiveTransactionException.class, () -> c.getTransactionSize());
	}

	@Test
	public void rollbackRollsBackEveryResource() throws Exception {
		Control t = withResources(log, 0, true);
		t.getTerminator().rollback();
		assertEquals(List.of("a rollback", "b rollback"), log);
		assertEquals("6", t.getCoordinator().getTerminationCause().toString());
		assertThrows(InactiveTransactionException.class, () -> t.getTerminator().rollback());
	}

	@Test
	public void rollbackOnlyMakesCommitRollBack() throws Exception {
		Control t = withResources(log, 0, true);
		t.getCoordinator().rollbackOnly();
		assertEquals(Status.MARKED_ROLLBACK, t.getCoordinator().getStatus());
		// Marked rollback only, it refuses new resources, and commit then rolls back each resource
		// without preparing any.
		assertThrows(InactiveTransactionException.class,
				() -> t.getCoordinator().registerResource((Resource) new Rec("c", log, true)));
		assertThrows(TransactionRolledBackException.class, () -> t.getTerminator().commit());
		assertEquals(List.of("a rollback", "b rollback"), log);
	}

	@Test
	public void aFailedPrepareRollsBackEveryResource() throws Exception {
		Control t = withResources(log, 0, false);
		TransactionRolledBackException e = assertThrows(TransactionRolledBackException.class,
				() -> t.getTerminator().commit());
		// The PrepareFailedException's reason becomes the message, and a, already prepared, is
		// rolled back too.
		assertEquals("b cannot prepare", e.getMessage());
		assertEquals(List.of("a prepare", "b prepare", "a rollback", "b rollback"), log);
	}

	@Test
	public void theSameResourceIsRefusedButAnEqualOneIsNotOutsideRnc() throws Exception {
		Coordinator c = TransactionFactory.create(0).getCoordinator();
		Rec a = new Rec("a", log, true);
		c.registerResource((Resource) a);
		// The same object twice is refused with AssertionError; an equal new one is accepted here,
		// unlike on the RNC in OseTest.
		assertThrows(AssertionError.class, () -> c.registerResource((Resource) a));
		c.registerResource((Resource) new Rec("a", log, true));
	}

	@Test
	public void theServerRollsBackATransactionWhoseTimeOutPasses() throws Exception {
		// With a one-second timeOut the server rolls back on its own; the loop polls up to ten
		// seconds for both rollbacks.
		Control t = withResources(log, 1, true);
		for (int i = 0; log.size() < 2 && i < 1000; i++) {
			Thread.sleep(10);
		}
		assertEquals(List.of("a rollback", "b rollback"), log);
		// The cause is then the server's TIMED_OUT, and the transaction refuses commit.
		assertEquals(String.valueOf(TransactionServer.TIMED_OUT),
				t.getCoordinator().getTerminationCause().toString());
		assertThrows(InactiveTransactionException.class, () -> t.getTerminator().commit());
	}
}
