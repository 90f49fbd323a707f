package se.elnolia.cello.pri;

/**
 * A system parameter with an integer value.
 */
public interface LongSystemParameter {
	long getKey();

	long getValue();

	/**
	 * Check this before using getValue. LongSysParamImpl answers from the length PRI sent.
	 */
	boolean isValid();
}
