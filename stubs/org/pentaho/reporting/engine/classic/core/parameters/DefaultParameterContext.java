// Stand-in for the Pentaho reporting engine class DefaultParameterContext, not the real library.
package org.pentaho.reporting.engine.classic.core.parameters;

import org.pentaho.reporting.engine.classic.core.MasterReport;
import org.pentaho.reporting.engine.classic.core.ReportDataFactoryException;

/** Parameter context for a report; it holds no data source, so closing does nothing. */
public class DefaultParameterContext implements ParameterContext {

	private final MasterReport report;

	public DefaultParameterContext(MasterReport report) {
		this.report = report;
	}

	public MasterReport getReport() {
		return report;
	}

	/**
	 * Empty; Pentaho's closes its data factory.
	 */
	@Override
	public void close() throws ReportDataFactoryException {
	}
}
