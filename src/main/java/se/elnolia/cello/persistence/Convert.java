package se.elnolia.cello.persistence;

/**
 * Conversions for SQL literals.
 */
public class Convert {
	/** Two upper-case hex digits a byte, so {0x0A, 0xFF} gives "0AFF". */
	public static String byteArrayToHexString(byte[] bytes) {
		// An empty array gives an empty string.
		StringBuffer sb = new StringBuffer(bytes.length * 2);
		for (int i = 0; i < bytes.length; i++) {
			// forDigit gives lower case, hence toUpperCase. The & 0xF drops the sign bits the
			// shift copies in, so 0xFF gives F and F.
			sb.append(Character.toUpperCase(Character.forDigit((bytes[i] >> 4) & 0xF, 16)));
			sb.append(Character.toUpperCase(Character.forDigit(bytes[i] & 0xF, 16)));
		}
		return sb.toString();
	}
}
