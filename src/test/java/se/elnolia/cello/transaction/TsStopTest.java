/*
 * Checks that the tsstop shell command rolls back every open transaction, gives each the same
 * termination cause, and makes later transaction creation fail.
 */
package se.elnolia.cello.transaction;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import platform.Node;

public class TsStopTest {
	@Test
	public void tsstopRollsBackEveryOpenTransaction() throws Exception {
		// Synchronized because this thread polls its size while the rollbacks add entries.
		List<String> log = Collections.synchronizedList(new ArrayList<>());
		Control t1 = TransactionTest.withResources(log, 0, true);
		Control t2 = TransactionFactory.create(0);
		assertEquals("transaction server stopped", Node.command(new String[] { "tsstop" }));
		// Polls every 10 ms, at most 1000 times (about ten seconds), until both rollbacks are
		// logged and t2's coordinator has no transaction.
		for (int i = 0; (log.size() < 2 || t2.getCoordinator().getStatus() != Status.NO_TRANSACTION)
				&& i < 1000; i++) {
			Thread.sleep(10);
		}
		assertEquals(List.of("a rollback", "b rollback"), log);
		assertEquals("10000", t1.getCoordinator().getTerminationCause().toString());
		assertEquals("10000", t2.getCoordinator().getTerminationCause().toString());
		// The stopped server refuses new transactions, so creating one now throws.
		assertThrows(TransactionRolledBackException.class, () -> TransactionFactory.create(0));
	}
}
