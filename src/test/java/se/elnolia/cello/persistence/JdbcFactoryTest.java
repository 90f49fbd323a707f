/*
 * Checks that the helper chosen here is JdbcPostgresHelper and that each connect names its
 * database from the DBNAME system property, read anew per connection: postgres first, jdbctest
 * once the property is set.
 */
package se.elnolia.cello.persistence;

import static org.junit.Assert.*;

import java.sql.Connection;
import java.sql.ResultSet;

import org.junit.Test;

public class JdbcFactoryTest {
	static String currentDatabase() throws Exception {
		try (Connection c = (Connection) JdbcFactory.getJdbcHelper().connect();
				ResultSet rs = c.createStatement().executeQuery("SELECT current_database()")) {
			rs.next();
			return rs.getString(1);
		}
	}

	@Test
	public void linuxConnectsToThePostgresOfOdbcIniByTheCurrentDatabaseName() throws Exception {
		assertTrue(JdbcFactory.getJdbcHelper() instanceof JdbcPostgresHelper);
		assertEquals("postgres", currentDatabase());
		System.setProperty("DBNAME", "jdbctest");
		assertEquals("jdbctest", currentDatabase());
	}
}
