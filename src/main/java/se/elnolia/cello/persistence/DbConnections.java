/*
 * Keeps open JDBC connections in a static map under handles from a counter, and runs table reads
 * through the connection a handle names. Every read must come between connect and disconnect for
 * its handle, because an unknown handle raises DbAccessException. Reads bind int parameters into
 * prepared statements and collect the first column of each row. update uses no connection and
 * hands the command text to the transaction server.
 */
package se.elnolia.cello.persistence;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import platform.TransactionServer;

/**
 * The connections of DbWrapper and DbStringWrapper, named by a handle, and the JDBC work both do
 * on a table whose primary key is ID and whose value is DATA. Writes go to the transaction server.
 */
class DbConnections {
	/**
	 * Only touched inside the synchronized connect, disconnect and get.
	 */
	private static final Map<Long, Connection> open = new HashMap<>();
	/**
	 * Incremented before use, so handles start at 1.
	 */
	private static long lastHandle;

	static synchronized long connect() throws DbAccessException {
		try {
			open.put(++lastHandle, (Connection) JdbcFactory.getJdbcHelper().connect());
			return lastHandle;
		} catch (JdbcDriverNotFoundException | JdbcConnectException e) {
			throw new DbAccessException(e.toString());
		}
	}

	/**
	 * The entry is removed only after close succeeds; a failing close raises DbAccessException and
	 * leaves the handle mapped.
	 */
	static synchronized int disconnect(long handle) throws DbAccessException {
		try {
			get(handle).close();
			open.remove(handle);
			return 0;
		} catch (SQLException e) {
			throw new DbAccessException(e.toString());
		}
	}

	private static synchronized Connection get(long handle) throws DbAccessException {
		Connection c = open.get(handle);
		if (c == null) {
			throw new DbAccessException("No connection " + handle);
		}
		return c;
	}

	static JdbcHelper helper() throws DbAccessException {
		try {
			return JdbcFactory.getJdbcHelper();
		} catch (JdbcDriverNotFoundException e) {
			throw new DbAccessException(e.toString());
		}
	}

	/**
	 * Any SQLException from the count, such as one for a missing table, reads as no table, while
	 * an unknown handle still throws.
	 */
	static boolean tableExists(long handle, String tableName) throws DbAccessException {
		try (Statement s = get(handle).createStatement()) {
			s.executeQuery("SELECT COUNT(*) FROM " + tableName).close();
			return true;
		} catch (SQLException e) {
			return false;
		}
	}

	/** @param columns the column definitions after ID */
	static void createTable(long handle, String tableName, String columns)
			throws DbTableExistsException, DbAccessException {
		if (tableExists(handle, tableName)) {
			throw new DbTableExistsException(tableName);
		}
		try (Statement s = get(handle).createStatement()) {
			// With columns "DATA INT" on table T this runs CREATE TABLE T (ID <helper int type>
			// PRIMARY KEY, DATA INT).
			s.execute("CREATE TABLE " + tableName + " (ID " + helper().getIntType()
					+ " PRIMARY KEY, " + columns + ")");
		} catch (SQLException e) {
			throw new DbAccessException(e.toString());
		}
	}

	/** @return the DATA of the rows with first <= ID <= last, in key order */
	static List<Object> retrieveRows(long handle, int first, int last, String tableName)
			throws DbAccessException {
		List<Object> rows = new ArrayList<>();
		for (Object[] row : select(handle, "SELECT DATA FROM " + tableName
				+ " WHERE ID >= ? AND ID <= ? ORDER BY ID", first, last)) {
			rows.add(row[0]);
		}
		return rows;
	}

	/** @return the DATA of the row with the key; NoSuchElementException when there is none */
	static Object retrieveRow(long handle, int primaryKey, String tableName)
			throws DbAccessException {
		// The range runs from the key to itself, and ID is the primary key, so at most one row
		// comes back.
		List<Object> rows = retrieveRows(handle, primaryKey, primaryKey, tableName);
		if (rows.isEmpty())
			throw new NoSuchElementException("No row " + primaryKey + " in " + tableName);
		return rows.get(0);
	}

	static int[] getAllPrimaryKeys(long handle, String tableName) throws DbAccessException {
		List<Object[]> rows = select(handle, "SELECT ID FROM " + tableName + " ORDER BY ID");
		int[] keys = new int[rows.size()];
		for (int i = 0; i < keys.length; i++) {
			// Read through Number since the driver picks the Java type of ID.
			keys[i] = ((Number) rows.get(i)[0]).intValue();
		}
		return keys;
	}

	static int getRowCount(long handle, String tableName) throws DbAccessException {
		// COUNT(*) always yields one row, so get(0) is present; an empty table gives 0.
		return ((Number) select(handle, "SELECT COUNT(*) FROM " + tableName).get(0)[0]).intValue();
	}

	private static List<Object[]> select(long handle, String sql, int... params)
			throws DbAccessException {
		try (PreparedStatement s = get(handle).prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) {
				// JDBC indexes start at 1, so params[0] binds the first ?.
				s.setInt(i + 1, params[i]);
			}
			List<Object[]> rows = new ArrayList<>();
			try (ResultSet rs = s.executeQuery()) {
				while (rs.next()) {
					rows.add(new Object[] { rs.getObject(1) });
				}
			}
			return rows;
		} catch (SQLException e) {
			throw new DbAccessException(e.toString());
		}
	}

	/** Queues the command under the transaction; it is run when the transaction commits. */
	static void update(int transaction, String command) throws DbAccessException {
		// Any status other than OK counts as a refusal.
		if (TransactionServer.update(transaction, command) != TransactionServer.OK) {
			throw new DbAccessException("Transaction " + transaction + " refused: " + command);
		}
	}
}
