// Stand-in for the Pentaho reporting engine class MasterReport, not the real library.
package org.pentaho.reporting.engine.classic.core;

import org.pentaho.reporting.engine.classic.core.parameters.ReportParameterDefinition;
import org.pentaho.reporting.engine.classic.core.util.ReportParameterValues;
import org.pentaho.reporting.libraries.base.config.Configuration;
import org.pentaho.reporting.libraries.resourceloader.ResourceManager;

/**
 * Report definition. The stand-in ResourceManager never loads one, so the parts that would come
 * from a report file are not available.
 */
public class MasterReport {

	private final ReportParameterValues parameterValues = new ReportParameterValues();
	private final ResourceManager resourceManager = new ResourceManager();

	public ReportParameterValues getParameterValues() {
		return parameterValues;
	}

	public ResourceManager getResourceManager() {
		return resourceManager;
	}

	public ReportParameterDefinition getParameterDefinition() {
		throw new UnsupportedOperationException("Pentaho reporting engine is not part of this build");
	}

	public Configuration getConfiguration() {
		throw new UnsupportedOperationException("Pentaho reporting engine is not part of this build");
	}
}
