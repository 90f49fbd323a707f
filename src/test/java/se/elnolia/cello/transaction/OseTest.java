/*
 * Tests run with os.name set to OSE: node type 1 makes an RNC where equal resources count as
 * duplicates, the JDBC helper yields a valid connection, a DbWrapper row commits and reads back,
 * and heap use follows a large allocation and its release.
 */
package se.elnolia.cello.transaction;

import static org.junit.Assert.*;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import platform.PriServer;
import se.elnolia.cello.persistence.DbWrapper;
import se.elnolia.cello.persistence.JdbcFactory;
import se.elnolia.cello.persistence.JdbcHelper;
import se.elnolia.cello.support.debug.JavaHeap;

/** Runs in a JVM of its own with os.name=OSE. */
public class OseTest {
	@BeforeClass
	public static void startPri() {
		// PRI parameter 1 set to 1 is the node type the first test expects to mean an RNC.
		System.setProperty("pri.1", "1");
		PriServer.start();
	}

	@Test
	public void nodeType1IsAnRncWhereEqualResourcesAreDuplicates() throws Exception {
		List<String> log = new ArrayList<>();
		Coordinator c = TransactionFactory.create(0).getCoordinator();
		assertTrue(CHandler.getIsRNC());
		c.registerResource((Resource) new TransactionTest.Rec("a", log, true));
		// On an RNC, a new resource equal by name to one registered is refused with
		// AssertionError.
		assertThrows(AssertionError.class,
				() -> c.registerResource((Resource) new TransactionTest.Rec("a", log, true)));
	}

	@Test
	public void theJdbcHelperIsPolyhedrasAndConnects() throws Exception {
		JdbcHelper helper = JdbcFactory.getJdbcHelper();
		assertEquals("JdbcPolyhedraHelper", helper.getClass().getSimpleName());
		try (Connection c = (Connection) helper.connect()) {
			assertTrue(c.isValid(5));
		}
	}

	@Test
	public void aDbWrapperRowGoesThroughThePolyhedraStandIn() throws Exception {
		DbWrapper db = new DbWrapper("ose_rows");
		Control t = TransactionFactory.create(0);
		db.createRow(t.getCoordinator().getTransactionID(), 7);
		db.updateRow(t.getCoordinator().getTransactionID(), 7, new byte[] { (byte) 0xCA, (byte) 0xFE });
		t.getTerminator().commit();
		db.connectToDatabase();
		assertArrayEquals(new byte[] { (byte) 0xCA, (byte) 0xFE }, db.retrieveRow(7));
		db.disconnectFromDatabase();
	}

	@Test
	public void theHeapCheckCountsWhatIsInUseAfterTheHeapShrinks() {
		JavaHeap heap = new JavaHeap();
		// 100 MiB; once dropped and measured again, use falls below that while the peak stays at
		// least current use.
		byte[] big = new byte[100 << 20];
		heap.measure();
		assertTrue(heap.getMaxUsed() >= big.length);
		big = null;
		heap.measure();
		assertTrue(heap.getUsed() + " used", heap.getUsed() < 100 << 20);
		assertTrue(heap.getUsed() <= heap.getMaxUsed());
	}
}
