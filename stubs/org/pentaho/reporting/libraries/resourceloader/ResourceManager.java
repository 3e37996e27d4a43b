// Stand-in for the Pentaho reporting engine class ResourceManager, not the real library.
package org.pentaho.reporting.libraries.resourceloader;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.pentaho.reporting.engine.classic.core.MasterReport;

/**
 * Loads report resources. The stand-in reads a report file as plain text (see MasterReport); it
 * has no loaders to register and holds nothing to shut down.
 */
public class ResourceManager {

	public ResourceManager() {
	}

	/** No loaders exist to register, so this does nothing. */
	public void registerDefaults() {
	}

	/** Reads the file at key into a MasterReport. */
	public Resource createDirectly(URL key, Class<?> target) throws IOException {
		// Ignores target; Pentaho's manager chooses its factory by it.
		try (InputStream in = key.openStream()) {
			MasterReport report = new MasterReport(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			return () -> report;
		}
	}

	/** Nothing is held, so this does nothing. */
	public void shutDown() {
	}
}
