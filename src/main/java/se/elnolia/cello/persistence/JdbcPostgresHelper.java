/*
 * Connects to a PostgreSQL database whose host, port, database, user and password come from an
 * odbc.ini section, and supplies PostgreSQL type names and bytea literals. The settings are reread
 * only when the DBNAME system property changes. The constructor reads them first, and getUrl and
 * connect refresh them before each connection. Connecting is bracketed by namespace switches that
 * are only traced.
 */
package se.elnolia.cello.persistence;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

import se.elnolia.cello.support.debug.Assert;
import se.elnolia.cello.support.debug.MessageLog;

public class JdbcPostgresHelper implements JdbcHelper {
	private String host;
	private String port;
	private String driver;
	private String database;
	private String username;
	private String password;
	/**
	 * Bracketed name of the section last read; starting empty, it never matches, so the first
	 * lookup always reads the file.
	 */
	private String lastDbName;


	public Properties getProperties() {
		Properties properties = new Properties();
		properties.setProperty("user", username);
		properties.setProperty("password", password);
		return properties;
	}

	public String getUrl() {
		// Refreshing here lets a changed DBNAME take effect before the URL is built.
		getConnectionParameters();
		return "jdbc:" + driver + "://" + host + ":" + port + "/" + database;
	}	

	public Object connect() throws JdbcConnectException {
		return connect(getUrl(), getProperties());
	}

	public Object connect(String url, Properties properties) 
		throws JdbcConnectException {

		// Ensure right parameters are setup.
		getConnectionParameters();

		// Connect in the default namespace, then switch back
		setNamespace("default");
		try {
			return DriverManager.getConnection(url, properties);
		} catch (SQLException e) {
			throw new JdbcConnectException(e.toString());
		} finally {
			// The finally block traces the switch back even when the connection fails.
			setNamespace("OAM_CS_IP_1");
		}
	}

	public String getBinary(byte[] value) {
		// The Java text yields E'\\x<hex>', which the server reads as a \x-prefixed hex bytea
		// value.
		return "E\'\\\\x" + Convert.byteArrayToHexString(value) + "\'";
	}

	public String getStringType() {
		return "VARCHAR";
	}

	public String getStringType(int length) {
		return "VARCHAR(" + length + ")";
	}

	public String getFloatType() {
		return "REAL";
	}

	public String getDoubleType() {
		return "DOUBLE PRECISION";
	}

	public String getByteType() {
		// PostgreSQL has no one-byte integer type, so bytes share SMALLINT with shorts.
		return "SMALLINT";
	}

	public String getShortType() {
		return "SMALLINT";
	}

	public String getIntType() {
		return "INTEGER";
	}

	public String getBinaryType() {
		return "BYTEA";
	}

	public String getBooleanType() {
		return "BOOL";
	}

	public String getDateType() {
		return "TIMESTAMP";
	}

	private String getValue(String row) {
		// Splits at the first '=' only, so 'Password = a=b' gives a=b; a matched line must contain
		// '='.
		return row.split("=", 2)[1].trim();
	}

	private void handleFatalError(String message) {
		Assert.cppAssert(message);
	}

	/**
	 * The current database name, from the system property DBNAME; it may change while running.
	 */
	private String getDbName() {
		return System.getProperty("DBNAME", "");
	}

	private void getConnectionParameters() {
		final String dbName = "[" + getDbName() + "]";

		// Same name as the last read means the fields are still current.
		if(dbName.equals(lastDbName))
			return;
		lastDbName = dbName;
		String env = System.getenv("ODBCSYSINI");
		if (env == null)
			env = "/etc";
		final File f = new File(env +"/odbc.ini");
		try (final BufferedReader br = new BufferedReader(new FileReader(f)))
		{
			String line;

			while((line = br.readLine()) != null)
			{
				// The section for the current name or [default], whichever comes first in the
				// file, is used; if neither is present the reader is exhausted and no field
				// changes.
				if (line.startsWith(dbName))
					break;
				if (line.startsWith("[default]"))
					break;
			}
			while((line = br.readLine()) != null)
			{
				// End of this section:
				if (line.startsWith("["))
					break;

				// Keys match by prefix and are not cleared between reads, so a key missing from
				// the new section keeps its earlier value.
				if (line.startsWith("Servername"))
					host = getValue(line);
				if (line.startsWith("Database"))
					database = getValue(line);
				if (line.startsWith("UserName"))
					username = getValue(line);
				if (line.startsWith("Password"))
					password = getValue(line);
				if (line.startsWith("Port"))
					port = getValue(line);
			}
		}
		catch(FileNotFoundException e)
		{
			handleFatalError("ODBC configuration error: " + e.toString());
		}
		catch(IOException e)
		{
			handleFatalError("ODBC configuration error: " + e.toString());
		}

		// Create default user name:
		if(username == null || username.length() == 0)
			username = System.getenv("USER");
	}

	private void setNamespace(String namespace) {
		// Network namespaces have no Java form; the switch is only traced.
		MessageLog.trace(9, getClass(), "Network namespace " + namespace);
	}

	JdbcPostgresHelper() throws JdbcDriverNotFoundException {
		host = "";
		port = "";
		driver = "postgresql";
		database = "";
		username = "";
		password = "";
		lastDbName = "";

		getConnectionParameters();

		try {
			Class.forName("org.postgresql.Driver").newInstance();
		} catch (InstantiationException e) {
			throw new JdbcDriverNotFoundException(e.toString());
		} catch (ClassNotFoundException e) {
			throw new JdbcDriverNotFoundException(e.toString());
		} catch (IllegalAccessException e) {
			throw new JdbcDriverNotFoundException(e.toString());
		}
	}
}
