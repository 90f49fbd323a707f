package se.elnolia.cello.pri;

/**
 * Raised when PRI holds no value for a system parameter.
 */
public class SystemParameterNotFoundException extends Exception {
	/**
	 * Also thrown when PRI's answer holds no entry for the key asked.
	 */
	public SystemParameterNotFoundException(String s) {
		super(s);
	}
}
