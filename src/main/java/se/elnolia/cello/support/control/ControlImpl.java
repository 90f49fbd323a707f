package se.elnolia.cello.support.control;

/**
 * The setup that differs between the VMs; the class path scanned for jars is the VM's own.
 */
abstract class ControlImpl extends Control {
	abstract void setupEnvironment();

	abstract void setupSecurity();

	String getClasspath() {
		// Null when the VM sets no java.class.path.
		return System.getProperty("java.class.path");
	}
}
