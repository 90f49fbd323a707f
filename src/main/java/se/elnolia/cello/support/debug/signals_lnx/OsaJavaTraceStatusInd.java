/*
 * Carries a list of per-thread trace entries as a signal: a U16 count, then for each entry a U32
 * id, a length-prefixed name string and a U32 mask. initReceive sizes its three arrays from the
 * count it reads. The static string helpers are shared with the other trace signals.
 */
package se.elnolia.cello.support.debug.signals_lnx;

import enea.ose.io.SignalInputStream;
import enea.ose.io.SignalOutputStream;
import enea.ose.system.UnlinkedSignal;

import java.io.IOException;

/**
 * The trace masks of up to 100 threads: for each its process id, its trace item and its mask.
 */
public class OsaJavaTraceStatusInd extends UnlinkedSignal {
	private static final int SIG_NO = 70013;
	public int count;
	public int[] threadIds;
	public String[] threadNames;
	public long[] masks;

	public OsaJavaTraceStatusInd() {
		super(SIG_NO);
	}

	public OsaJavaTraceStatusInd(int count, int[] threadIds, String[] threadNames, long[] masks) {
		this();
		this.count = count;
		this.threadIds = threadIds;
		this.threadNames = threadNames;
		this.masks = masks;
	}

	protected void initSend() {
		SignalOutputStream sos = getSignalOutputStream(true);
		try {
			sos.writeU16(count);
			// Only the first count entries are sent, so each array must hold at least count
			// elements.
			for (int i = 0; i < count; i++) {
				sos.writeU32(threadIds[i]);
				writeString(sos, threadNames[i]);
				sos.writeU32(masks[i]);
			}
			sos.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	protected void initReceive() {
		SignalInputStream sis = getSignalInputStream(true);
		try {
			count = sis.readU16();
			threadIds = new int[count];
			threadNames = new String[count];
			masks = new long[count];
			for (int i = 0; i < count; i++) {
				threadIds[i] = (int) sis.readU32();
				threadNames[i] = readString(sis);
				masks[i] = sis.readU32();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** A string travels as a U16 length and that many U8 bytes. */
	static void writeString(SignalOutputStream sos, String s) throws IOException {
		// The length sent is the byte count from the platform charset, not the character count;
		// for example "main:se" goes out as 7 followed by its seven bytes.
		byte[] bytes = s.getBytes();
		sos.writeU16(bytes.length);
		for (int i = 0; i < bytes.length; i++) {
			sos.writeU8(bytes[i]);
		}
	}

	static String readString(SignalInputStream sis) throws IOException {
		byte[] bytes = new byte[sis.readU16()];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) sis.readU8();
		}
		// Decoded with the platform charset, matching writeString on the same platform.
		return new String(bytes);
	}
}
