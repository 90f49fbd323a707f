/*
 * Connects to a Polyhedra database on the local host and supplies its SQL type names and binary
 * literal form. The constructor loads the driver class, turning any failure into
 * JdbcDriverNotFoundException. connect then builds the URL from fixed fields and opens a
 * connection through the driver's DriverManager.
 */
package se.elnolia.cello.persistence;

import com.polyhedra.sql.DriverManager;
import com.polyhedra.sql.SQLException;

import java.util.Properties;

import se.elnolia.cello.support.debug.Assert;

public class JdbcPolyhedraHelper implements JdbcHelper {

	private String host;
	private String port;
	private String driver;
	private String database;

	public Properties getProperties() {
		Properties properties = new Properties();
		properties.setProperty("user", "");
		properties.setProperty("password", "");
		return properties;
	}

	public String getUrl() {
		return "jdbc:" + driver + "://" + host + ":" + port + "/" + database;
	}	

	public Object connect() throws JdbcConnectException {
		return connect(getUrl(), getProperties());
	}

	public Object connect(String url, Properties properties) 
		throws JdbcConnectException {
		try {
			// The returned Object is whatever the driver gives; SQL errors become
			// JdbcConnectException with the error text.
			return DriverManager.getConnection(url, properties);
		} catch (SQLException e) {
			throw new JdbcConnectException(e.toString());
		}
	}

	public String getBinary(byte[] value) {
		// Produces X'<hex>', the same form DbWrapper uses off Linux.
		return "X\'" + Convert.byteArrayToHexString(value) + "\'";
	}

	public String getStringType() {
		return "CHAR";
	}

	public String getStringType(int length) {
		return "VARCHAR(" + length + ")";
	}

	public String getFloatType() {
		return "FLOAT32";
	}

	public String getDoubleType() {
		return "FLOAT";
	}

	public String getByteType() {
		// Byte and short map to distinct sized integer types here.
		return "INTEGER8";
	}

	public String getShortType() {
		return "INTEGER16";
	}

	public String getIntType() {
		return "INTEGER";
	}

	public String getBinaryType() {
		return "BINARY";
	}

	public String getBooleanType() {
		return "BOOL";
	}

	public String getDateType() {
		return "DATETIME";
	} 


	private void handleFatalError(String message) {
		Assert.cppAssert(message);
	}

	JdbcPolyhedraHelper() throws JdbcDriverNotFoundException {
		host = "127.0.0.1";
		port = "5434";
		driver = "polyhedra";
		database = "";

		try {
			// Runs once per helper, before any connection is attempted.
			Class.forName("com.polyhedra.jdbc.JdbcDriver").newInstance();
		} catch (InstantiationException e) {
			throw new JdbcDriverNotFoundException(e.toString());
		} catch (ClassNotFoundException e) {
			throw new JdbcDriverNotFoundException(e.toString());
		} catch (IllegalAccessException e) {
			throw new JdbcDriverNotFoundException(e.toString());
		}
	}
}
