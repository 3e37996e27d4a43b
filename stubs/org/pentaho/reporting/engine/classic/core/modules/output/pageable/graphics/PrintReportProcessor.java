// Stand-in for the Pentaho reporting engine class PrintReportProcessor, not the real library.
package org.pentaho.reporting.engine.classic.core.modules.output.pageable.graphics;

import org.pentaho.reporting.engine.classic.core.MasterReport;
import org.pentaho.reporting.engine.classic.core.layout.output.AbstractReportProcessor;

/** Report processor used for paginating a report. */
public class PrintReportProcessor extends AbstractReportProcessor {

	public PrintReportProcessor(MasterReport report) {
		super(report);
	}

	public int getNumberOfPages() {
		return getReport().getPageCount();
	}
}
