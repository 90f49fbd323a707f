package com.polyhedra.sql;

/**
 * Stand-in for the Polyhedra JDBC driver: its connection error.
 */
public class SQLException extends java.sql.SQLException {
	public SQLException(String s) {
		super(s);
	}
}
