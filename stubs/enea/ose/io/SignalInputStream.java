package enea.ose.io;

import java.io.EOFException;
import java.io.IOException;

/**
 * Stand-in for the OSE Java signal API: reads unsigned fields of a signal's payload.
 */
public class SignalInputStream {
	private final byte[] data;
	private final boolean bigEndian;
	private int position;

	public SignalInputStream(byte[] data, boolean bigEndian) {
		this.data = data;
		this.bigEndian = bigEndian;
	}

	public int readU8() throws IOException {
		return (int) read(1);
	}

	public int readU16() throws IOException {
		return (int) read(2);
	}

	public long readU32() throws IOException {
		return read(4);
	}

	private long read(int length) throws EOFException {
		if (position + length > data.length) {
			throw new EOFException();
		}
		long value = 0;
		for (int i = 0; i < length; i++) {
			value |= (long) (data[position + i] & 0xff) << (8 * (bigEndian ? length - 1 - i : i));
		}
		position += length;
		return value;
	}
}
