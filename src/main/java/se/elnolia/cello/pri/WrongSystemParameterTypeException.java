package se.elnolia.cello.pri;

/**
 * Raised when a system parameter is read as another type than it has.
 */
public class WrongSystemParameterTypeException extends Exception {
	/**
	 * This is checked, so callers of getLongSystemParameter must handle it.
	 */
	public WrongSystemParameterTypeException(String s) {
		super(s);
	}
}
