/*
 * Tests Control.main and the control thread. main runs the class named first with the rest as
 * arguments, except What, which prints identification lines; @BeforeClass runs App once, so its
 * arguments are recorded before any test reads them. ask posts a request to Osa_control_thread and
 * waits for the reply of the same class.
 */
package se.elnolia.cello.support.control;

import static org.junit.Assert.*;

import enea.ose.system.OutSignal;
import enea.ose.system.SignalRegistry;
import enea.ose.system.ThisProcess;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import se.elnolia.cello.Capture;

public class ControlTest {
	/**
	 * Set by App.main when Control.main runs it, read back by a test.
	 */
	static String[] appArgs;

	public static class App {
		public static void main(String[] args) {
			appArgs = args;
		}
	}

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void start() {
		Control.main(new String[] { App.class.getName(), "a", "b" });
	}

	static Object ask(OutSignal request) {
		ThisProcess.hunt("Osa_control_thread").post(request);
		SignalRegistry sr = new SignalRegistry();
		sr.add(request.getClass());
		return ThisProcess.receive(sr);
	}

	@Test
	public void whatPrintsIdentificationLines() {
		String[] lines = Capture.out(() -> Control.main(new String[] { "What" })).split("\n");
		assertEquals(3, lines.length);
		for (String l : lines) assertTrue(l, l.startsWith("@(#)"));
	}

	@Test
	public void mainRunsTheClassWithItsArgumentsAndLogsAMissingClass() {
		assertArrayEquals(new String[] { "a", "b" }, appArgs);
		String err = Capture.err(() -> Control.main(new String[] { "NoSuchClass" }));
		// An unknown class is not thrown but logged to standard error by ControlImplJ9SE.
		assertTrue(err, err.contains("error se.elnolia.cello.support.control.ControlImplJ9SE: java.lang.ClassNotFoundException: NoSuchClass"));
	}

	@Test
	public void securityFilesAreCopiedIntoJavaHome() throws Exception {
		File jar = tmp.newFile("support.jar");
		Manifest m = new Manifest();
		// The manifest names java_support; one entry lies under lib/security and one outside it,
		// so the test can tell which are copied.
		m.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		m.getMainAttributes().putValue("Name", "java_support");
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), m)) {
			out.putNextEntry(new JarEntry("lib/security/java.policy"));
			out.write("grant {};".getBytes());
			out.putNextEntry(new JarEntry("lib/other.txt"));
		}
		File home = tmp.newFolder("home");
		String oldHome = System.getProperty("java.home"), oldPath = System.getProperty("java.class.path");
		// java.home points at a temporary folder so the copy lands where the test can read it;
		// finally restores both properties for the other tests.
		System.setProperty("java.home", home.getPath());
		// A relative entry comes first: it is skipped, not fatal.
		System.setProperty("java.class.path", "relative.jar" + File.pathSeparator + jar);
		try {
			new ControlImplJ9SE().setupSecurity();
		} finally {
			System.setProperty("java.home", oldHome);
			System.setProperty("java.class.path", oldPath);
		}
		assertEquals("grant {};", Files.readString(new File(home, "lib/security/java.policy").toPath()));
		// Only the lib/security entry is copied.
		assertFalse(new File(home, "lib/other.txt").exists());
	}

	@Test
	public void heapCheckIsAnswered() {
		OsaCheckJavaHeap heap = (OsaCheckJavaHeap) ask(new OsaCheckJavaHeap());
		// The reply holds heap size, current use and peak use, the peak at least the current use.
		assertTrue(heap.size > 0 && heap.used > 0 && heap.maxUsed >= heap.used);
	}

	@Test
	public void threadDumpListsTheThreads() {
		String out = Capture.out(() -> ask(new OsaDumpJavaThreads()));
		// The dump goes to standard output and shows the control thread runnable while it answers.
		assertTrue(out, out.contains("\"Osa_control_thread\" RUNNABLE"));
	}

	@Test
	public void heapDumpWritesAFile() throws Exception {
		FilenameFilter hprof = (d, n) -> n.startsWith("javaheap_") && n.endsWith(".hprof");
		// Dumps already in the working directory are noted, so only the new one is counted and
		// then deleted.
		List<File> before = Arrays.asList(new File(".").listFiles(hprof));
		ask(new OsaDumpJavaHeap());
		List<File> dumps = new ArrayList<>(Arrays.asList(new File(".").listFiles(hprof)));
		dumps.removeAll(before);
		try {
			assertEquals(1, dumps.size());
			assertTrue(dumps.get(0).length() > 0);
		} finally {
			dumps.forEach(File::delete);
		}
	}

	@Test
	public void jarLookupNamesTheJarOrSaysNotFound() {
		assertEquals("junit-4.13.2.jar", ((OsaJarRetrival) ask(new OsaJarRetrival("org.junit.Test.class"))).clazz);
		// An unknown class gives the text Java class not found in place of a jar name.
		assertEquals("Java class not found", ((OsaJarRetrival) ask(new OsaJarRetrival("no.Such"))).clazz);
	}
}
