package platform;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import se.elnolia.cello.persistence.JdbcFactory;

/**
 * Stand-in for the node's transaction server. It keeps the SQL queued under each open
 * transaction and runs it in one JDBC transaction on commit, on the connection that
 * JdbcFactory's helper gives. Its one client reads its messages with next(): register responses,
 * rollback orders when a transaction's time-out passes, and one termination message when the
 * server is stopped, after which every call is refused.
 */
public class TransactionServer {
	/** Results. */
	public static final int OK = 0, INACTIVE = 7;
	/** Termination causes of its own. */
	public static final int TIMED_OUT = 3, COMMIT_FAILED = 4;
	/** Kinds of message: {kind, transaction, value}. */
	public static final int REGISTER_RESPONSE = 1, ROLLBACK = 2, TERMINATED = 3;

	private static final Map<Integer, List<String>> open = new HashMap<>();
	private static final LinkedBlockingQueue<int[]> messages = new LinkedBlockingQueue<>();
	private static final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread t = new Thread(r, "TransactionServer_timer");
		t.setDaemon(true);
		return t;
	});
	private static int lastId;
	private static boolean stopped;

	/** @return the new transaction's ID, or -1 when the server is stopped */
	public static synchronized int create(int timeOut) {
		if (stopped) {
			return -1;
		}
		int id = ++lastId;
		open.put(id, new ArrayList<>());
		if (timeOut > 0) {
			timer.schedule(() -> timeOut(id), timeOut, TimeUnit.SECONDS);
		}
		return id;
	}

	private static synchronized void timeOut(int id) {
		if (open.remove(id) != null) {
			messages.add(new int[] { ROLLBACK, id, TIMED_OUT });
		}
	}

	public static synchronized void register(int id) {
		messages.add(new int[] { REGISTER_RESPONSE, id, open.containsKey(id) ? OK : INACTIVE });
	}

	public static synchronized int update(int id, String sql) {
		List<String> queued = open.get(id);
		if (queued == null) {
			return INACTIVE;
		}
		queued.add(sql);
		return OK;
	}

	/** @return the number of queued statements, or -1 for no open transaction */
	public static synchronized int size(int id) {
		List<String> queued = open.get(id);
		return queued == null ? -1 : queued.size();
	}

	/** @return OK, INACTIVE, or COMMIT_FAILED when a statement failed and all was rolled back */
	public static synchronized int commit(int id) {
		List<String> queued = open.remove(id);
		if (queued == null) {
			return INACTIVE;
		}
		if (queued.isEmpty()) {
			return OK;
		}
		try (Connection c = (Connection) JdbcFactory.getJdbcHelper().connect()) {
			c.setAutoCommit(false);
			try (Statement s = c.createStatement()) {
				for (String sql : queued) {
					s.execute(sql);
				}
				c.commit();
				return OK;
			} catch (SQLException e) {
				System.err.println("TransactionServer: transaction " + id + " rolled back: " + e);
				c.rollback();
				return COMMIT_FAILED;
			}
		} catch (Exception e) {
			System.err.println("TransactionServer: transaction " + id + " not committed: " + e);
			return COMMIT_FAILED;
		}
	}

	public static synchronized int rollback(int id) {
		return open.remove(id) == null ? INACTIVE : OK;
	}

	/** Blocks for the next message to the client. */
	public static int[] next() {
		for (;;) {
			try {
				return messages.take();
			} catch (InterruptedException e) {
				// The client's loop never ends; it waits on.
			}
		}
	}

	/** Stops the server: every open transaction is dropped and the client is told. */
	public static synchronized void stop() {
		stopped = true;
		open.clear();
		messages.add(new int[] { TERMINATED, 0, 0 });
	}
}
