package se.elnolia.cello.support.control;

import enea.ose.system.InSignal;
import enea.ose.system.OseProcess;
import enea.ose.system.SignalRegistry;
import enea.ose.system.ThisProcess;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import se.elnolia.cello.support.debug.JavaHeap;
import se.elnolia.cello.support.debug.MessageLog;

import com.sun.management.HotSpotDiagnosticMXBean;

/**
 * Controlling the OSA process handler.
 * <p>
 * This class will setup handling of OSA signals for J9SE/J9ME/Cvm. For J9
 * security issues is handled.
 * </p>
 */
public class Control {


	static {
		// This picks the implementation once, at class load. Any os.name containing "inux" means
		// J9SE on Linux. Otherwise a vm vendor starting with "Sun" means Cvm, and anything else
		// means J9ME. A missing java.vm.vendor throws NullPointerException during class
		// initialisation.
		if (System.getProperty("os.name").toLowerCase().indexOf("inux") >= 0) {
			impl = new ControlImplJ9SE();
			os = Control.LINUX;
			vm = Control.J9;
		} else {
			os = Control.OSE;
			if (System.getProperty("java.vm.vendor").startsWith("Sun")) {
				impl = new ControlImplCvm();
				vm = Control.CVM;
			} else {
				impl = new ControlImplJ9ME();
				vm = Control.J9;
			}
		}
	}

	/**
	 * Constant for OSE.
	 * @see #os
	 * @see #getOs()
	 */
	public static final int OSE = 0;
	
	/**
	 * Constant for LINUX.
	 * @see #os
	 * @see #getOs()
	 */
	public static final int LINUX = 1;
	
	/**
	 * Constant for CVM.
	 * @see #vm
	 * @see #getVm()
	 */
	public static final int CVM = 0;
	
	/**
	 * Constant for J9.
	 * @see #vm
	 * @see #getVm()
	 */
	public static final int J9 = 1;
	
	/**
	 * The implementation of the main control loop which will utilize OSA
	 * signalling to do the different kind of work.
	 *
	 * @see se.elnolia.cello.support.control.ControlImpl
	 * @see se.elnolia.cello.support.control.ControlImplCvm
	 * @see se.elnolia.cello.support.control.ControlImplJ9SE
	 * @see se.elnolia.cello.support.control.ControlImplJ9ME
	 */
	private static ControlImpl impl;
	
	/**
	 * Storage of the underlying Operating System.
	 * @see #OSE
	 * @see #LINUX
	 */
	private static int os;
	
	/**
	 * Storage of the underlying Virtual Machine Type.
	 * @see #CVM
	 * @see #J9
	 */
	private static int vm;
	
	/**
	 * Get the underlying OS.
	 * 
	 * @return {@link #OSE} or {@link #LINUX}.
	 */
	public static int getOs() {
		return os;
	}

	/**
	 * Get the underlying VM.
	 * 
	 * @return {@link #CVM} or {@link #J9}.
	 */
	public static int getVm() {
		return vm;
	}

	/**
	 * Setup of the file system for the J9 VM. 
	 * Copies the {@code lib/security} entries of the jar into {@code java.home}.
	 *
	 * @param folder a file pointing to the jar containing the security files.
	 * @param version a string representing the version in use.
	 */
	private void setupFileSystem(File folder, String version) {
		String javahome = System.getProperty("java.home");
		int buflen = 2048;
		byte[] buffer = new byte[buflen];
		ZipInputStream zin;
		ZipEntry zipentry;
		// Only entries under lib plus the platform separator plus security are copied. An entry is
		// skipped when the target already exists with the same length, so it is rewritten only
		// when its size differs or it is missing.
		newEntry : {
			MessageLog.trace(5,getClass(),
					new StringBuffer("Found ")
					.append(folder.getName())
					.append(", version ")
					.append(version).toString());
			try {
				zin = new ZipInputStream(new FileInputStream(folder));
				while ((zipentry = zin.getNextEntry()) != null) {
					if (zipentry.getName().startsWith(
							new StringBuffer("lib")
							.append(File.separator)
							.append("security").toString())
							&& !zipentry.isDirectory()) {
						File outpath = new File(javahome, zipentry.getName());
						// getSize can be -1 when the zip does not state it. In that case the file
						// is always rewritten.
						if (!outpath.exists() || (outpath.length() != zipentry.getSize())) {

							File dir = outpath.getParentFile();
							if (dir != null) {
								dir.mkdirs(); 
							}
							BufferedOutputStream fout = new BufferedOutputStream(new FileOutputStream(outpath));

							// The read returns the bytes of the current entry only, and ends at -1
							// at the entry's end.
							while (true) {
								int len = zin.read(buffer, 0, buflen);
								if (len > 0) {
									fout.write(buffer, 0, len);
								}
								if (len <= 0) {
									break;  
								}
							}
							fout.close();
						}
					}
				}
				zin.close();
			} catch (Exception e) {
				MessageLog.traceError(getClass(),
						e.toString());
			}
		}
	}
	
	/**
	 * Setup of manifest scanning for security files for
	 * use of the J9 VM.
	 * @param cfg the implementation providing the classpath to scan.
	 * @param baseName the name of the section in the manifest, or the value of the main {@code Name} attribute.
	 * @param subSectionName the name of the version attribute in that section.
	 */
	void installMeFiles(ControlImpl cfg, 
			String baseName,
			String subSectionName) {
		// The first jar whose manifest names baseName, as a section or as the main Name attribute,
		// wins. Later classpath entries are not scanned after that.
		boolean done=false;
		for (ClasspathIterator i=new ClasspathIterator(cfg.getClasspath());
			 i.hasNext()&&!done;) {
			String fn=(String)i.next();
			try {
				// The classpath entry is turned into a file URI. Relative or odd paths throw
				// URISyntaxException or IllegalArgumentException, and the entry is skipped.
				File jarfile=new File(new URI("file:"+fn));
				if (jarfile.isDirectory()) {
					continue;
				}
				JarFile jar=new JarFile(jarfile);
				Manifest manifest=jar.getManifest();
				if (manifest!=null) {
					Attributes secAtt=manifest.getAttributes(baseName);
					if (secAtt!=null) {
						MessageLog.info(getClass(),
								"Found java_support in separate section");
						setupFileSystem(jarfile,secAtt.getValue(subSectionName));
						done=true;
					}
					Attributes mainAtt=manifest.getMainAttributes();
					if (mainAtt!=null) {
						String value=mainAtt.getValue("Name");
						if (value!=null) {
							if (value.equals(baseName)) {
								MessageLog.info(getClass(),
										"Found java_support in main section");
								// The main-section match reads the fixed "Version" attribute
								// rather than subSectionName.
								setupFileSystem(jarfile,mainAtt.getValue("Version"));
								done=true;
							}
						}
					}
				}
				jar.close();
			}
			catch (IOException e) {
				MessageLog.info(getClass(),
				new StringBuffer("Jar problem: ").append(e.toString())
				.toString());
			}
			catch (URISyntaxException | IllegalArgumentException e) {
				MessageLog.info(getClass(),
				new StringBuffer("Jar problem: ").append(e.toString())
				.toString());
			}
		}
		// A missing manifest is not fatal. Startup continues with only a logged warning.
		if (!done) {
			//lean strategy is to go on with fingers crossed for security issues. 
			MessageLog.info(getClass(),
					"No correct manifest file found for java_support"
					+ " -security problems may follow! Please check configuration of jar files!");
		}
	}

	/**
	 * Starts the controller thread and then runs the main method of the
	 * given main class.
	 *
	 * @param command contain a string array consisting of the main class
	 * for the environment, and the arguments to be passed to it's main method.
	 */
	void start(String[] command) {
		// The controller thread is a daemon, so it never keeps the VM alive after main returns. It
		// runs at maximum priority so diagnostics signals are served promptly.
		Thread cThread = new Thread(new Controller(), "Osa_control_thread");
		cThread.setDaemon(true);
		cThread.setPriority(java.lang.Thread.MAX_PRIORITY);
		cThread.start();
		
		try {
			Object[] argv = new Object[1];
			// command[0] is the class name and the rest are its arguments. An empty command throws
			// NegativeArraySizeException, which is caught below.
			String[] nargv = new String[command.length-1];
			for (int i = 0; i < nargv.length; i++) {
				nargv[i] = command[i+1];
			}
			argv[0] = nargv;
			MessageLog.info(getClass(),
					new StringBuffer("Starting main class:  ")
					.append(command[0]).toString());

			Class appMain = ClassLoader.getSystemClassLoader().loadClass(command[0]);

			Class[] paramTypes = new Class[1];
			// This reuses String[].class as the single parameter type, so only main(String[])
			// matches.
			paramTypes[0] = command.getClass();
			Method appMainMethod = appMain.getDeclaredMethod("main", paramTypes);
			appMainMethod.invoke(null, argv);
		}
		catch (InvocationTargetException ex) {
			Throwable eup = ex.getTargetException();
			eup.printStackTrace();
			MessageLog.traceError(getClass(),
					eup.toString());
		}
		catch (Throwable ex) {
			ex.printStackTrace();
			System.err.println(ex);
			MessageLog.traceError(getClass(),
					ex.toString());
		}
		MessageLog.info(getClass(),
				new StringBuffer("Returning from main class: ")
				.append(command.length > 0 ? command[0] : "")
				.toString());
	}

	/**
	 * The starting point: sets up the environment and the security, then
	 * starts the given main class.
	 *
	 * @param command contain a string array consisting of the main class
	 * for the environment, and the arguments to be passed to it's main method.
	 */
	public static void main(String[] command) {
		// Order matters: environment, then security files, then the application.
		impl.setupEnvironment();
		impl.setupSecurity();
		impl.start(command);
	}

	/** 
	 * This class is used for the controlling of the java_support library,
	 * like memory dump and finding jar-files in use.
	 * 
	 * @see se.elnolia.cello.support.control.Control
	 * 
	 */
	class Controller implements Runnable{
		/**
		 * Serves diagnostic signals forever. Each handled request gets a reply of the same signal
		 * type posted back to its sender.
		 */
		public void run(){
			SignalRegistry sr=new SignalRegistry();
			// The signal classes are resolved lazily and cached in static fields.
			sr.add(osaCheckJavaHeapClass!=null?osaCheckJavaHeapClass:
					(osaCheckJavaHeapClass=classForName(
						"se.elnolia.cello.support.control.OsaCheckJavaHeap")));
			sr.add(osaDumpJavaThreadsClass!=null?osaDumpJavaThreadsClass:
					(osaDumpJavaThreadsClass=classForName(
						"se.elnolia.cello.support.control.OsaDumpJavaThreads")));
			sr.add(osaDumpJavaHeapClass!=null?osaDumpJavaHeapClass:
					(osaDumpJavaHeapClass=classForName(
						"se.elnolia.cello.support.control.OsaDumpJavaHeap")));
			sr.add(osaJarRetrivalClass!=null?osaJarRetrivalClass:
					(osaJarRetrivalClass=classForName(
						"se.elnolia.cello.support.control.OsaJarRetrival")));
			for(;;){
				InSignal s=ThisProcess.receive(sr);
				
				if (s instanceof OsaCheckJavaHeap){
					sendMemorySignal(s.getSender());
				}	
				else if (s instanceof OsaDumpJavaThreads){
					OsaDumpJavaThreads osaDumpJavaThreads = (OsaDumpJavaThreads)s;
					dumpJavaThreads(osaDumpJavaThreads.fileDonator, osaDumpJavaThreads.processid);
					s.getSender().post(new OsaDumpJavaThreads());
				}
				else if (s instanceof OsaDumpJavaHeap){
					OsaDumpJavaHeap osaDumpJavaHeap = (OsaDumpJavaHeap)s;
					// We do a gc before dumping the heap.
					Runtime.getRuntime().gc();
					dumpJavaHeap(osaDumpJavaHeap.fileDonator, osaDumpJavaHeap.type, osaDumpJavaHeap.limit);
					s.getSender().post(new OsaDumpJavaHeap());
				}
				else if (s instanceof OsaJarRetrival){
					OsaJarRetrival osaJarRetrival = (OsaJarRetrival)s;
					String jarfile = findJar(osaJarRetrival.clazz);
					s.getSender().post(new OsaJarRetrival(jarfile));					
				}
			}	
		}
	}
	
	
	static Class osaCheckJavaHeapClass, osaDumpJavaThreadsClass, osaDumpJavaHeapClass, osaJarRetrivalClass;
	
	/**
	 * Retriving the filename of the jar file on the classpath that contains
	 * the given class.
	 * @param clazz the name of the class to look up.
	 * @return a jarfile name containing the class, or "Java class not found".
	 */
	public String findJar(String clazz) throws java.lang.IllegalStateException{
		// Make sure classname not contain ".class" ending.
		if (clazz.endsWith(".class"))
			clazz = clazz.substring(0, clazz.lastIndexOf(".class"));

		if(clazz.indexOf('/') != -1 && clazz.indexOf('.') != -1){
			//cut the name at the first '.'
			clazz = clazz.substring(0,clazz.indexOf('.'));
		}
		//Replace all dots by path separator.
		String classnameReplaced = clazz.replace('.', '/');
		classnameReplaced += ".class";
		
		//Check all jars on the classpath by using a classpathiterator.
		for(ClasspathIterator i = new ClasspathIterator(impl.getClasspath()); i.hasNext(); ){
			String fn=(String)i.next();
			File f=new File(fn);
			if (f.isDirectory()) {
				continue;
			}
			try (JarFile jar = new JarFile(f)) {
				if(jar.getEntry(classnameReplaced) != null){
					// Only the bare file name of the first matching jar is returned, not its path.
					return f.getName();
				}
				if(jar.getJarEntry(classnameReplaced)!=null){
					return f.getName();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return "Java class not found";
	}
	
	/**
	 * Dumps all Java threads.
	 * @param fileDonator the file donator.
	 * @param processId the process id.
	 */
	private void dumpJavaThreads(int fileDonator, int processId) {
		for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
			System.out.println("\"" + e.getKey().getName() + "\" " + e.getKey().getState());
			for (StackTraceElement element : e.getValue()) {
				System.out.println("\tat " + element);
			}
		}
	}
	
	/**
	 * Dumps the Java heap.
	 * @param fileDonator the file donator.
	 * @param type the type of dump.
	 * @param limit the dump limit.
	 */
	private void dumpJavaHeap(int fileDonator, int type, int limit) {
		File file = new File("javaheap_" + ProcessHandle.current().pid() + "_"
				+ System.currentTimeMillis() + ".hprof");
		try {
			ManagementFactory.getPlatformMXBean(HotSpotDiagnosticMXBean.class)
					.dumpHeap(file.getAbsolutePath(), true);
			MessageLog.info(getClass(), "Java heap dumped to " + file.getAbsolutePath());
		} catch (IOException e) {
			MessageLog.traceError(getClass(), e.toString());
		}
	}
	
	/**
	 * Used to send a OsaCheckJavaHeap signal to receiver.
	 *
	 */
	private void sendMemorySignal(OseProcess receiver){
		JavaHeap jh = new JavaHeap();
		// Heap figures are narrowed to int. Values above Integer.MAX_VALUE wrap.
		receiver.post(new OsaCheckJavaHeap(
				(int) jh.getSize(),
				(int) jh.getUsed(), 
				(int) jh.getMaxUsed()));				
	}	
	
	static Class classForName(String clazz){
		try{
			// A missing class becomes NoClassDefFoundError, and that stops the controller thread.
			return Class.forName(clazz);
		}catch(ClassNotFoundException e){
			throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(e);
		}
	}	
	
}
