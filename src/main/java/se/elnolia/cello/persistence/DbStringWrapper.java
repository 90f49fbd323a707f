/*
 * Stores nullable strings in one database table, keyed by an integer primary key, through the
 * static DbConnections calls. Writes build SQL text and run it on a handle the caller supplies.
 * Reads use the connection this object holds, so a caller must call connectToDatabase before any
 * retrieve or count method and disconnectFromDatabase afterwards. The constructor makes sure the
 * table exists, with a DATA column of the helper's string type.
 */
package se.elnolia.cello.persistence;

import java.util.NoSuchElementException;

import se.elnolia.cello.support.debug.Assert;

public class DbStringWrapper {
	private String tableName;
	/**
	 * Zero means no connection is open; connect and disconnect assert on it, so calls to them must
	 * alternate.
	 */
	private long databaseConnection = 0;

	/**
	 * Creates the table if it is absent; an existing table is accepted silently. A connection that
	 * was opened is always closed before returning.
	 */
	public DbStringWrapper(String tableName) throws DbAccessException {
		this.tableName = tableName;
		try {
			// If connecting fails the field stays zero, so the finally block does not try to
			// disconnect.
			connectToDatabase();
			createTable(databaseConnection, this.tableName);
		} catch(DbTableExistsException e) {
		} finally {
			if (databaseConnection != 0)
				disconnectFromDatabase();
		}
	}

	public void connectToDatabase() throws DbAccessException {
		Assert.cppAssert(databaseConnection == 0,
			"DbWrapper.connectToDatabase() not disconnected");
		databaseConnection = connectDb();
	}
	
	public void disconnectFromDatabase() throws DbAccessException {
		Assert.cppAssert(databaseConnection != 0,
			"DbWrapper.disconnectFromDatabase() not connected");
		disconnectDb(databaseConnection);
		databaseConnection = 0;
	}

	/**
	 * Inserts the key with DATA set to SQL NULL, e.g. key 7 gives INSERT INTO <table> VALUES (7,
	 * NULL).
	 */
	public void createRow(int handle, int primaryKey)
		throws DbAccessException {
		String command = "INSERT INTO " + tableName + " VALUES ("
			+ primaryKey + ", NULL)";

		update(handle, command);
	}

	public void createRow(int handle, int primaryKey, String data)
		throws DbAccessException {
		String command = "INSERT INTO " + tableName + " VALUES ("
			+ primaryKey + ", " + literal(data) + ")";

		update(handle, command);
	}

	/**
	 * Rewrites DATA for the one key; a key with no row leaves the table unchanged.
	 */
	public void updateRow(int handle, int primaryKey, String data)
		throws DbAccessException {
		String command = "UPDATE " + tableName + " SET DATA = "
			+ literal(data) + " WHERE ID = " + primaryKey;

		update(handle, command);
	}

	public void deleteRow(int handle, int primaryKey)
		throws DbAccessException {
		String command = "DELETE FROM " + tableName + " WHERE ID = " 
			+ primaryKey;

		update(handle, command);
	}

	public void deleteTable(int handle) throws DbAccessException {
		String command = "DROP TABLE " + tableName;

		update(handle, command);
	}

	private String retrieveRow(long databaseConnection, int primaryKey, 
		String tableName) throws DbAccessException, NoSuchElementException {
		return (String) DbConnections.retrieveRow(databaseConnection, primaryKey, tableName);
	}
	
	/**
	 * Reads through the held connection, not a handle; the result from DbConnections is cast to
	 * String.
	 */
	public String retrieveRow(int primaryKey)
		throws DbAccessException, NoSuchElementException {
		return retrieveRow(databaseConnection, primaryKey, tableName);
	}

	private String[] retrieveRows(long databaseConnection, int first, 
		int last, String tableName) throws DbAccessException {
		return DbConnections.retrieveRows(databaseConnection, first, last, tableName)
			.toArray(new String[0]);
	}

	/**
	 * Returns what DbConnections gives for the range first to last as an array; an empty result
	 * gives an empty array.
	 */
	public String[] retrieveRows(int first, int last) throws DbAccessException {
		return retrieveRows(databaseConnection, first, last, tableName);
	}

	private int[] getAllPrimaryKeys(long databaseConnection, 
		String tableName) throws DbAccessException {
		return DbConnections.getAllPrimaryKeys(databaseConnection, tableName);
	}

	public int[] retrieveAllPrimaryKeys() throws DbAccessException {
		return getAllPrimaryKeys(databaseConnection, tableName);
	}

	private int getRowCount(long databaseConnection, 
		String tableName) throws DbAccessException {
		return DbConnections.getRowCount(databaseConnection, tableName);
	}
	public int getNoOfRows() throws DbAccessException {
		return getRowCount(databaseConnection, tableName);
	}

	/**
	 * SQL NULL for null data; otherwise the quoted string, its quotes doubled so the data stays
	 * inside the literal.
	 */
	private static String literal(String data) {
		// Example: it's becomes 'it''s', and null becomes NULL without quotes.
		return data == null ? "NULL" : "'" + data.replace("'", "''") + "'";
	}

	//Native methods
	public static boolean tableExists(String tableName) 
		throws DbAccessException {
		long connection = DbConnections.connect();
		try {
			return DbConnections.tableExists(connection, tableName);
		} finally {
			DbConnections.disconnect(connection);
		}
	}
	private long connectDb() throws DbAccessException {
		return DbConnections.connect();
	}
	private int disconnectDb(long databaseConnection) 
		throws DbAccessException {
		return DbConnections.disconnect(databaseConnection);
	}
	private void createTable(long databaseConnection, String tableName) 
		throws DbTableExistsException, DbAccessException {
		// Passes only the DATA column definition, typed by the helper's getStringType.
		DbConnections.createTable(databaseConnection, tableName, "DATA "
			+ DbConnections.helper().getStringType());
	}
	private void update(int handle, String updateCommand) 
		throws DbAccessException {
		DbConnections.update(handle, updateCommand);
	}
}
