/*
 * Tests the proxy reading system parameters from the PRI process, and the byte layout of its
 * signals. Bytes lets a test post raw bytes and receive them as a typed signal, or the reverse,
 * through toSelf.
 */
package se.elnolia.cello.pri;

import static org.junit.Assert.*;

import enea.ose.io.SignalInputStream;
import enea.ose.io.SignalOutputStream;
import enea.ose.system.OutSignal;
import enea.ose.system.SignalRegistry;
import enea.ose.system.ThisProcess;
import enea.ose.system.UnlinkedSignal;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import platform.PriServer;

public class PriTest {
	/** A signal as raw bytes: sent with any number, received as GetSysParamReq's number. */
	public static class Bytes extends UnlinkedSignal {
		List<Integer> bytes = new ArrayList<>();

		public Bytes() {
			super(GetSysParamReq.SIG_NO);
		}

		Bytes(int sigNo, int... bytes) {
			super(sigNo);
			for (int b : bytes) this.bytes.add(b);
		}

		protected void initSend() {
			SignalOutputStream sos = getSignalOutputStream(true);
			try {
				for (int b : bytes) sos.writeU8(b);
			} catch (IOException e) {
				throw new AssertionError(e);
			}
		}

		protected void initReceive() {
			SignalInputStream sis = getSignalInputStream(true);
			try {
				// Reads until the stream runs out; the IOException at the end is the loop's
				// expected exit.
				for (;;) bytes.add(sis.readU8());
			} catch (IOException end) {
			}
		}
	}

	static Object toSelf(OutSignal s, Class<?> as) {
		// Posts the signal to this process itself, then receives the first signal of the given
		// class.
		ThisProcess.get().post(s);
		SignalRegistry sr = new SignalRegistry();
		sr.add(as);
		return ThisProcess.receive(sr);
	}

	@Test
	public void parametersAreReadFromThePriProcess() throws Exception {
		// Before the server starts there is no PRI process, so creating the proxy fails.
		assertThrows(PriProcessNotFoundException.class, PriJavaProxyFactory::createPriJavaProxy);
		System.setProperty("pri.1", "1");
		System.setProperty("pri.4711", "70000");
		PriServer.start();
		PriJavaProxy pri = PriJavaProxyFactory.createPriJavaProxy();
		assertEquals(1, pri.getLongSystemParameter(1).getValue());
		assertEquals(70000, pri.getLongSystemParameter(4711).getValue());
		assertThrows(SystemParameterNotFoundException.class, () -> pri.getLongSystemParameter(2));
	}

	@Test
	public void getSysParamReqLayout() {
		Bytes b = (Bytes) toSelf(new GetSysParamReq(new long[] { 1, 0x01020304 }), Bytes.class);
		// Expected: four zero bytes, the count 2 in two bytes, then each value as four big-endian
		// bytes, 1 and 0x01020304.
		assertEquals(List.of(0, 0, 0, 0, 0, 2, 0, 0, 0, 1, 1, 2, 3, 4), b.bytes);
	}

	@Test
	public void stringSysParamRspReadsItsString() {
		int sigNo = 67963;
		CelloPriGetStringSysParamRsp rsp = (CelloPriGetStringSysParamRsp) toSelf(
				new Bytes(sigNo, 0, 0, 0, 9, 0, 2, 'o', 'k'), CelloPriGetStringSysParamRsp.class);
		assertEquals(9, rsp.getStringSysParam().getKey());
		assertEquals("ok", rsp.getStringSysParam().getValue());
		rsp = (CelloPriGetStringSysParamRsp) toSelf(new Bytes(sigNo, 0, 0, 0, 9, 0, 0),
				CelloPriGetStringSysParamRsp.class);
		assertEquals("", rsp.getStringSysParam().getValue());
	}
}
