/*
 * Swaps System.out or System.err for an in-memory stream while a Runnable runs, restores the old
 * stream in finally even if the Runnable throws, and returns what was printed as a string.
 */
package se.elnolia.cello;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/** What a piece of code prints on standard output or standard error. */
public class Capture {
	public static String out(Runnable r) {
		return capture(false, r);
	}

	public static String err(Runnable r) {
		return capture(true, r);
	}

	private static String capture(boolean err, Runnable r) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		PrintStream old = err ? System.err : System.out;
		PrintStream to = new PrintStream(bytes, true);
		if (err) System.setErr(to); else System.setOut(to);
		try {
			r.run();
		} finally {
			if (err) System.setErr(old); else System.setOut(old);
		}
		return bytes.toString();
	}
}
