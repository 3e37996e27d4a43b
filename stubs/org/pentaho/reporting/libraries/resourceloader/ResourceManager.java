// Stand-in for the Pentaho reporting engine class ResourceManager, not the real library.
package org.pentaho.reporting.libraries.resourceloader;

import java.net.URL;

/**
 * Loads report resources. Setting up and shutting down succeed; loading is not available in this
 * build, so no report (MasterReport) is ever produced.
 */
public class ResourceManager {

	public ResourceManager() {
	}

	/** No loaders exist to register, so this does nothing. */
	public void registerDefaults() {
	}

	/** Would load and parse the resource at key; always refused here. */
	public Resource createDirectly(URL key, Class<?> target) {
		throw new UnsupportedOperationException("Pentaho reporting engine is not part of this build");
	}

	/** Nothing is held, so this does nothing. */
	public void shutDown() {
	}
}
