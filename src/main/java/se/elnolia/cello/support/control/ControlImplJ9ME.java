package se.elnolia.cello.support.control;

/**
 * J9 on OSE: the security files come from the java_support jar.
 */
class ControlImplJ9ME extends ControlImpl {
	void setupEnvironment() {
		// OSE gives the VM its environment at load; nothing is left to do here.
	}

	void setupSecurity() {
		// Same jar as ControlImplJ9SE; only the version key differs.
		installMeFiles(this, "java_support", "J9ME-Version");
	}
}
