package se.elnolia.cello.support.control;

/**
 * CVM on OSE: it has no security files to install.
 */
class ControlImplCvm extends ControlImpl {
	void setupEnvironment() {
		// OSE gives the VM its environment at load; nothing is left to do here.
	}

	/**
	 * Left empty: unlike the J9 classes, nothing is installed from java_support.
	 */
	void setupSecurity() {
		// CVM keeps its security files in its own image.
	}
}
