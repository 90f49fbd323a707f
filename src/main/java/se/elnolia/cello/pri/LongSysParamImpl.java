package se.elnolia.cello.pri;

/**
 * A long system parameter as PRI answers it; a length of 0 means PRI holds no long value for it.
 */
public class LongSysParamImpl implements LongSystemParameter {
	private final long key;
	private final long length;
	private final long value;

	public LongSysParamImpl(long key, long length, long value) {
		this.key = key;
		this.length = length;
		this.value = value;
	}

	public long getKey() {
		return key;
	}

	public long getValue() {
		return value;
	}

	public boolean isValid() {
		// A negative length also counts as invalid.
		return length > 0;
	}
}
