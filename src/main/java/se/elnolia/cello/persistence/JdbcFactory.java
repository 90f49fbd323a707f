/*
 * Chooses and instantiates the database helper for the running operating system. It loads the
 * helper class by name, so only the chosen driver needs to be present.
 */
package se.elnolia.cello.persistence;

import se.elnolia.cello.support.control.Control;

public class JdbcFactory {

	public static JdbcHelper getJdbcHelper() 
		throws JdbcDriverNotFoundException {
		ClassLoader loader = ClassLoader.getSystemClassLoader();
		Class helperType = null;
		try {
			// Linux uses PostgreSQL, others Polyhedra
			if (Control.getOs() == Control.LINUX) {
				helperType = loader.loadClass(
					"se.elnolia.cello.persistence.JdbcPostgresHelper");
			} else {
				helperType = loader.loadClass(
					"se.elnolia.cello.persistence.JdbcPolyhedraHelper");
			}
			// Class.newInstance rethrows constructor exceptions unchanged, so a helper's own
			// JdbcDriverNotFoundException reaches the caller directly.
			return (JdbcHelper)helperType.newInstance();
		} catch (ClassNotFoundException e) {
			throw new JdbcDriverNotFoundException(e.toString());
		} catch (InstantiationException e) {
			throw new JdbcDriverNotFoundException(e.toString());
		} catch (IllegalAccessException e) {
			throw new JdbcDriverNotFoundException(e.toString());
		} catch (NoClassDefFoundError e) { // Driver missing.
			throw new JdbcDriverNotFoundException(e.toString());
		}
	}
}
