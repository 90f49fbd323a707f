package se.elnolia.cello.support.control;

import enea.ose.io.SignalInputStream;
import enea.ose.io.SignalOutputStream;
import enea.ose.system.UnlinkedSignal;

import java.io.IOException;

/**
 * Asks the controller which jar holds a class; the answer carries the jar's name in the same
 * field. The string travels as a U16 length and that many U8 bytes.
 */
public class OsaJarRetrival extends UnlinkedSignal {
	private static final int SIG_NO = 70004;
	public String clazz;

	public OsaJarRetrival() {
		super(SIG_NO);
	}

	public OsaJarRetrival(String clazz) {
		this();
		this.clazz = clazz;
	}

	protected void initSend() {
		SignalOutputStream sos = getSignalOutputStream(true);
		try {
			// clazz must be set before sending. getBytes uses the platform charset, and the byte
			// count, not the char count, becomes the U16 length, so the encoded name can be at
			// most 65535 bytes.
			byte[] bytes = clazz.getBytes();
			sos.writeU16(bytes.length);
			for (int i = 0; i < bytes.length; i++) {
				sos.writeU8(bytes[i]);
			}
			sos.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	protected void initReceive() {
		SignalInputStream sis = getSignalInputStream(true);
		try {
			byte[] bytes = new byte[sis.readU16()];
			for (int i = 0; i < bytes.length; i++) {
				bytes[i] = (byte) sis.readU8();
			}
			// The name is decoded with the platform charset again, so both ends must share it.
			clazz = new String(bytes);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
