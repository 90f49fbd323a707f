package com.polyhedra.jdbc;

/**
 * Stand-in for the Polyhedra JDBC driver class; com.polyhedra.sql.DriverManager does the
 * connecting, so loading this class is all it takes.
 */
public class JdbcDriver {
	public JdbcDriver() {
	}
}
