package se.elnolia.cello.pri;

/**
 * A system parameter with a string value.
 */
public interface StringSystemParameter {
	long getKey();

	String getValue();

	/**
	 * False when the read failed and getValue is null.
	 */
	boolean isValid();
}
