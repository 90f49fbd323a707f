package se.elnolia.cello.support.control;

/**
 * J9 on Linux: the security files come from the java_support jar.
 */
class ControlImplJ9SE extends ControlImpl {
	void setupEnvironment() {
		// The Linux start script sets up the environment; nothing is left to do here.
	}

	void setupSecurity() {
		// Same jar as ControlImplJ9ME; only the version key differs.
		installMeFiles(this, "java_support", "J9SE-Version");
	}
}
