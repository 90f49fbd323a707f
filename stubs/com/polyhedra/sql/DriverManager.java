package com.polyhedra.sql;

import java.sql.Connection;
import java.util.Properties;

/**
 * Stand-in for the Polyhedra JDBC driver (the node's database on OSE): a URL
 * jdbc:polyhedra://host:port/ names one in-memory H2 database for that host and port, kept while
 * the JVM runs.
 */
public class DriverManager {
	public static Connection getConnection(String url, Properties properties) throws SQLException {
		String hostAndPort = url.replaceFirst("^jdbc:polyhedra://([^/]*)/.*$", "$1");
		try {
			return java.sql.DriverManager.getConnection("jdbc:h2:mem:polyhedra_"
					+ hostAndPort.replaceAll("\\W", "_") + ";DB_CLOSE_DELAY=-1", properties);
		} catch (java.sql.SQLException e) {
			throw new SQLException(e.getMessage());
		}
	}
}
