// Stand-in for the Pentaho reporting engine class AbstractReportProcessor, not the real library.
package org.pentaho.reporting.engine.classic.core.layout.output;

import org.pentaho.reporting.engine.classic.core.MasterReport;

/** Base of the report processors. Processing is not available in this build. */
public abstract class AbstractReportProcessor {

	private final MasterReport report;

	protected AbstractReportProcessor(MasterReport report) {
		this.report = report;
	}

	protected MasterReport getReport() {
		return report;
	}

	/** Would render the report; always refused here. */
	public void processReport() {
		throw new UnsupportedOperationException("Pentaho reporting engine is not part of this build");
	}

	/** Nothing is held open, so closing does nothing. */
	public void close() {
	}
}
