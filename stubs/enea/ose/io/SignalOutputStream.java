package enea.ose.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Stand-in for the OSE Java signal API: writes unsigned fields of a signal's payload.
 */
public class SignalOutputStream {
	private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
	private final boolean bigEndian;

	public SignalOutputStream(boolean bigEndian) {
		this.bigEndian = bigEndian;
	}

	public void writeU8(int value) throws IOException {
		write(value, 1);
	}

	public void writeU16(int value) throws IOException {
		write(value, 2);
	}

	public void writeU32(long value) throws IOException {
		write(value, 4);
	}

	private void write(long value, int length) {
		for (int i = 0; i < length; i++) {
			bytes.write((int) (value >>> (8 * (bigEndian ? length - 1 - i : i))));
		}
	}

	public void flush() throws IOException {
	}

	public byte[] toByteArray() {
		return bytes.toByteArray();
	}
}
