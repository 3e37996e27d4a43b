// Stand-in for the Pentaho reporting engine class MasterReport, not the real library.
package org.pentaho.reporting.engine.classic.core;

import org.pentaho.reporting.engine.classic.core.parameters.ParameterDefinitionEntry;
import org.pentaho.reporting.engine.classic.core.parameters.ReportParameterDefinition;
import org.pentaho.reporting.engine.classic.core.util.ReportParameterValues;
import org.pentaho.reporting.libraries.base.config.Configuration;
import org.pentaho.reporting.libraries.resourceloader.ResourceManager;

/**
 * Report definition. In the stand-in a report is a plain text template: pages are separated by
 * form feeds and ${name} is replaced by the value of parameter name. It declares no parameters.
 */
public class MasterReport {

	private final ReportParameterValues parameterValues = new ReportParameterValues();
	private final ResourceManager resourceManager = new ResourceManager();
	private final String[] pages;

	public MasterReport() {
		this("");
	}

	public MasterReport(String template) {
		pages = template.split("\f");
	}

	public ReportParameterValues getParameterValues() {
		return parameterValues;
	}

	public ResourceManager getResourceManager() {
		return resourceManager;
	}

	/** No declared parameters: callers take each value's type from the request. */
	public ReportParameterDefinition getParameterDefinition() {
		return () -> new ParameterDefinitionEntry[0];
	}

	/**
	 * A new object on each call, unlike Pentaho, which returns the report's own configuration.
	 */
	public Configuration getConfiguration() {
		return new Configuration() {
		};
	}

	public int getPageCount() {
		return pages.length;
	}

	/** The text of the page (0-based) with the parameter values filled in. */
	public String renderPage(int page) {
		String text = pages[page];
		for (String name : parameterValues.getNames())
			text = text.replace("${" + name + "}", String.valueOf(parameterValues.get(name)));
		return text;
	}
}
