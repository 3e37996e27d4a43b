// Stand-in for the Pentaho reporting engine class ClassicEngineBoot, not the real library.
package org.pentaho.reporting.engine.classic.core;

/** Boot entry point; starting it does nothing and always succeeds. */
public class ClassicEngineBoot {

	private static final ClassicEngineBoot INSTANCE = new ClassicEngineBoot();

	protected ClassicEngineBoot() {
	}

	public static ClassicEngineBoot getInstance() {
		return INSTANCE;
	}

	/** No engine is present, so there is nothing to start. */
	public void start() {
	}
}
