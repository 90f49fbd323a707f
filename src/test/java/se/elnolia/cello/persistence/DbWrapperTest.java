/*
 * Tests DbWrapper and DbStringWrapper against the transaction system: rows written under a
 * transaction ID stay unseen until commit, and a rollback or a failing statement leaves the table
 * empty. Each test uses its own table name, so row counts stay apart.
 */
package se.elnolia.cello.persistence;

import static org.junit.Assert.*;

import java.util.NoSuchElementException;

import org.junit.Test;

import platform.TransactionServer;
import se.elnolia.cello.transaction.Control;
import se.elnolia.cello.transaction.TransactionFactory;
import se.elnolia.cello.transaction.TransactionRolledBackException;

public class DbWrapperTest {
	static int id(Control t) {
		return t.getCoordinator().getTransactionID();
	}

	@Test
	public void rowsWrittenInATransactionAreReadBackAfterCommit() throws Exception {
		DbWrapper db = new DbWrapper("dbw_rows");
		Control t = TransactionFactory.create(0);
		// Keys go in as 5, 1, 2 so the reads show sorted order: all keys come back as 1, 2, 5, and
		// retrieveRows(2, 5) gives two rows with key 5 second.
		for (int key : new int[] { 5, 1, 2 }) {
			db.createRow(id(t), key);
			db.updateRow(id(t), key, new byte[] { (byte) key, (byte) 0xAB });
		}
		// Connected before commit, the wrapper still counts no rows, since the writes wait in the
		// transaction.
		db.connectToDatabase();
		assertEquals(0, db.getNoOfRows());
		t.getTerminator().commit();
		assertArrayEquals(new byte[] { 1, (byte) 0xAB }, db.retrieveRow(1));
		byte[][] rows = db.retrieveRows(2, 5);
		assertEquals(2, rows.length);
		assertArrayEquals(new byte[] { 5, (byte) 0xAB }, rows[1]);
		assertArrayEquals(new int[] { 1, 2, 5 }, db.retrieveAllPrimaryKeys());
		assertEquals(3, db.getNoOfRows());
		assertThrows(NoSuchElementException.class, () -> db.retrieveRow(4));
		db.disconnectFromDatabase();
		new DbWrapper("dbw_rows");
	}

	@Test
	public void rollbackLeavesNothingAndAnEndedTransactionIsRefused() throws Exception {
		DbWrapper db = new DbWrapper("dbw_rollback");
		Control t = TransactionFactory.create(0);
		db.createRow(id(t), 1);
		t.getTerminator().rollback();
		// Once rolled back, the transaction's ID is refused by the wrapper with DbAccessException.
		assertThrows(DbAccessException.class, () -> db.createRow(id(t), 2));
		db.connectToDatabase();
		assertEquals(0, db.getNoOfRows());
		db.disconnectFromDatabase();
	}

	@Test
	public void aFailingStatementRollsTheWholeCommitBack() throws Exception {
		DbWrapper db = new DbWrapper("dbw_duplicate");
		Control t = TransactionFactory.create(0);
		db.createRow(id(t), 1);
		// The duplicate key 1 fails only at commit: the whole commit rolls back with the server's
		// COMMIT_FAILED as cause, and the first row is gone too.
		db.createRow(id(t), 1);
		assertThrows(TransactionRolledBackException.class, () -> t.getTerminator().commit());
		assertEquals(String.valueOf(TransactionServer.COMMIT_FAILED),
				t.getCoordinator().getTerminationCause().toString());
		db.connectToDatabase();
		assertEquals(0, db.getNoOfRows());
		db.disconnectFromDatabase();
	}

	@Test
	public void stringRowsAreReadBackAfterCommitWithTheirQuotes() throws Exception {
		// False before the constructor and true after, so constructing creates the table.
		assertFalse(DbStringWrapper.tableExists("dbs_rows"));
		DbStringWrapper db = new DbStringWrapper("dbs_rows");
		assertTrue(DbStringWrapper.tableExists("dbs_rows"));
		Control t = TransactionFactory.create(0);
		db.createRow(id(t), 1, "it's");
		// A row created without a value reads back as null, and the quote in it's survives
		// storage.
		db.createRow(id(t), 2);
		db.createRow(id(t), 3, "x");
		db.updateRow(id(t), 3, "y");
		db.connectToDatabase();
		assertEquals(0, db.getNoOfRows());
		t.getTerminator().commit();
		assertEquals("it's", db.retrieveRow(1));
		assertArrayEquals(new String[] { null, "y" }, db.retrieveRows(2, 3));
		assertArrayEquals(new int[] { 1, 2, 3 }, db.retrieveAllPrimaryKeys());
		assertEquals(3, db.getNoOfRows());
		assertThrows(NoSuchElementException.class, () -> db.retrieveRow(4));
		db.disconnectFromDatabase();
	}
}
