/*
 * Stores byte arrays in one database table, each row keyed by an integer ID with a SIZE and a DATA
 * column. Rows are first inserted empty by createRow and then filled by updateRow. updateRow
 * writes the array as a hex literal in the form the operating system's database expects. Writes
 * run on a caller-supplied handle, while reads use the connection this object holds, so
 * connectToDatabase must precede them and disconnectFromDatabase follow. The constructor creates
 * the table when it is missing.
 */
package se.elnolia.cello.persistence;

import java.util.NoSuchElementException;

import se.elnolia.cello.support.control.Control;
import se.elnolia.cello.support.debug.Assert;

public class DbWrapper {
	private String tableName;
	/**
	 * Zero means no connection; the assertions in connect and disconnect require calls to them to
	 * alternate.
	 */
	private long databaseConnection = 0;

	/**
	 * Creates the table if it is absent; an existing table is accepted silently. A connection that
	 * was opened is always closed before returning.
	 */
	public DbWrapper(String tableName) throws DbAccessException {
		this.tableName = tableName;
		try {
			// On a failed connect the field stays zero and the finally block skips disconnecting.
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

	public void createRow(int handle, int primaryKey)
		throws DbAccessException {
		// SIZE and DATA both start as NULL until updateRow sets them.
		String command = "INSERT INTO " + tableName + " VALUES ("
			+ primaryKey + ", NULL, NULL" 
			+ ")";

		update(handle, command);
	}

	/**
	 * sdata must be non-null, since its length is read for SIZE.
	 */
	public void updateRow(int handle, int primaryKey, byte[] sdata)
		throws DbAccessException {
		String data = "";
		String escape = "";
		// Linux uses the PostgreSQL bytea literal, others the hex literal
		if (Control.getOs() == Control.LINUX) {
			// The Java text yields E'\\x, so the server sees a \x-prefixed hex bytea value.
			escape = "E\'\\\\x";
			data = escape + Convert.byteArrayToHexString(sdata) + "\'";
		} else {
			escape = "X\'";
			data = escape + Convert.byteArrayToHexString(sdata) + "\'";
		}
		// Example: two bytes on a non-Linux system give SET SIZE = 2, DATA = X'<hex>'.
		String command = "UPDATE " + tableName + " SET SIZE = " 
			+ sdata.length + ", DATA = " + data + " WHERE ID = " 
			+ primaryKey;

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

	private byte[] retrieveRow(long databaseConnection, int primaryKey, 
		String tableName) throws DbAccessException, NoSuchElementException {
		return (byte[]) DbConnections.retrieveRow(databaseConnection, primaryKey, tableName);
	}
	
	public byte[] retrieveRow(int primaryKey)
		throws DbAccessException, NoSuchElementException {
		return retrieveRow(databaseConnection, primaryKey, 
			tableName);
	}

	private byte[][] retrieveRows(long databaseConnection, int first, 
		int last, String tableName) throws DbAccessException {
		// An empty result gives a zero-length outer array.
		return DbConnections.retrieveRows(databaseConnection, first, last, tableName)
			.toArray(new byte[0][]);
	}

	public byte[][] retrieveRows(int first, int last) throws DbAccessException {
		return retrieveRows(databaseConnection, first, last, tableName);
	}


	private int[] getAllPrimaryKeys(long databaseConnection, 
		String tableName) throws DbAccessException {
		return DbConnections.getAllPrimaryKeys(databaseConnection, tableName);
	}

	public int[] retrieveAllPrimaryKeys() throws DbAccessException {
		return getAllPrimaryKeys(databaseConnection, tableName);
	}

	public int getNoOfRows() throws DbAccessException {
		// Counts rows by fetching every primary key and taking the array length.
		return getAllPrimaryKeys(databaseConnection, tableName).length;
	}

	//Native methods
	private long connectDb() throws DbAccessException {
		return DbConnections.connect();
	}
	private int disconnectDb(long databaseConnection) 
		throws DbAccessException {
		return DbConnections.disconnect(databaseConnection);
	}
	private void createTable(long databaseConnection, String tableName) 
		throws DbTableExistsException, DbAccessException {
		JdbcHelper helper = DbConnections.helper();
		// SIZE uses the helper's integer type and DATA its binary type, e.g. INTEGER and BYTEA on
		// PostgreSQL.
		DbConnections.createTable(databaseConnection, tableName, "SIZE "
			+ helper.getIntType() + ", DATA " + helper.getBinaryType());
	}
	private void update(int handle, String updateCommand) 
		throws DbAccessException {
		DbConnections.update(handle, updateCommand);
	}
}
