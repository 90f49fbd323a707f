package se.elnolia.cello.pri;

/**
 * A string system parameter as PRI answers it; a failed read leaves the value null.
 */
public class StringSysParamImpl implements StringSystemParameter {
	private final long key;
	private final String value;

	/**
	 * The length is not kept. Validity rests on the value alone, so an empty string is valid.
	 */
	public StringSysParamImpl(long key, int length, String value) {
		this.key = key;
		this.value = value;
	}

	public long getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}

	public boolean isValid() {
		return value != null;
	}
}
