package platform;

import enea.ose.system.InSignal;
import enea.ose.system.OseProcess;
import enea.ose.system.OutSignal;
import enea.ose.system.SignalRegistry;
import enea.ose.system.ThisProcess;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import se.elnolia.cello.support.control.Control;
import se.elnolia.cello.support.control.OsaCheckJavaHeap;
import se.elnolia.cello.support.control.OsaDumpJavaHeap;
import se.elnolia.cello.support.control.OsaDumpJavaThreads;
import se.elnolia.cello.support.control.OsaJarRetrival;
import se.elnolia.cello.support.debug.signals_lnx.OsaJavaTraceSetMaskReq;
import se.elnolia.cello.support.debug.signals_lnx.OsaJavaTraceStatusCfm;
import se.elnolia.cello.support.debug.signals_lnx.OsaJavaTraceStatusInd;
import se.elnolia.cello.support.debug.signals_lnx.OsaJavaTraceStatusReq;

/**
 * Stand-in for the node that loads the library: it starts the node's services and a shell that
 * reads commands from standard input, then runs Control.main with the given arguments.
 */
public class Node {
	static final String USAGE = "usage: heap | threads | heapdump | jar <class> | trace <item> <mask>"
			+ " | tracestatus <item> | tsstop";

	public static void main(String[] args) {
		PriServer.start();
		new Thread(Node::shell, "Osa_shell").start();
		Control.main(args);
	}

	static void shell() {
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		try {
			for (String line; (line = in.readLine()) != null;) {
				String[] words = line.trim().split("\\s+");
				String answer;
				try {
					answer = command(words);
				} catch (NumberFormatException e) {
					answer = null;
				} catch (IllegalStateException e) {
					answer = e.getMessage();
				}
				System.out.println(answer == null ? USAGE : answer);
			}
		} catch (IOException e) {
			System.out.println(e);
		}
	}

	/** @return the answer to one command, or null for an unknown or incomplete one */
	public static String command(String[] words) {
		switch (words[0] + " " + words.length) {
		case "heap 1":
			OsaCheckJavaHeap heap = (OsaCheckJavaHeap) ask("Osa_control_thread",
					new OsaCheckJavaHeap(), OsaCheckJavaHeap.class);
			return "heap size " + heap.size + ", used " + heap.used + ", max used " + heap.maxUsed;
		case "threads 1":
			ask("Osa_control_thread", new OsaDumpJavaThreads(), OsaDumpJavaThreads.class);
			return "threads dumped";
		case "heapdump 1":
			ask("Osa_control_thread", new OsaDumpJavaHeap(), OsaDumpJavaHeap.class);
			return "heap dumped";
		case "jar 2":
			return ((OsaJarRetrival) ask("Osa_control_thread", new OsaJarRetrival(words[1]),
					OsaJarRetrival.class)).clazz;
		case "trace 3":
			hunt("Osa_trace_communicator").post(
					new OsaJavaTraceSetMaskReq(words[1], Long.parseLong(words[2])));
			return "mask " + words[2] + " set for " + words[1];
		case "tracestatus 2":
			StringBuffer sb = new StringBuffer();
			InSignal s = ask("Osa_trace_communicator", new OsaJavaTraceStatusReq(words[1]),
					OsaJavaTraceStatusInd.class, OsaJavaTraceStatusCfm.class);
			for (; s instanceof OsaJavaTraceStatusInd; s = receive(OsaJavaTraceStatusInd.class,
					OsaJavaTraceStatusCfm.class)) {
				OsaJavaTraceStatusInd ind = (OsaJavaTraceStatusInd) s;
				for (int i = 0; i < ind.count; i++) {
					sb.append(ind.threadIds[i]).append(' ').append(ind.threadNames[i]).append(' ')
							.append(ind.masks[i]).append('\n');
				}
			}
			return sb.append("end of trace status").toString();
		case "tsstop 1":
			TransactionServer.stop();
			return "transaction server stopped";
		default:
			return null;
		}
	}

	/** Waits up to ten seconds for a process that the program starts. */
	static OseProcess hunt(String name) {
		OseProcess p = ThisProcess.hunt(name);
		for (int i = 0; p == null && i < 200; i++) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				break;
			}
			p = ThisProcess.hunt(name);
		}
		if (p == null) {
			throw new IllegalStateException("no process " + name);
		}
		return p;
	}

	static InSignal ask(String process, OutSignal request, Class... answers) {
		hunt(process).post(request);
		return receive(answers);
	}

	static InSignal receive(Class... answers) {
		SignalRegistry sr = new SignalRegistry();
		for (Class c : answers) {
			sr.add(c);
		}
		return ThisProcess.receive(sr);
	}
}
