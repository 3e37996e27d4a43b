// Stand-in for the Pentaho reporting engine class PrintReportProcessor, not the real library.
package org.pentaho.reporting.engine.classic.core.modules.output.pageable.graphics;

import org.pentaho.reporting.engine.classic.core.MasterReport;
import org.pentaho.reporting.engine.classic.core.layout.output.AbstractReportProcessor;

/** Report processor used for paginating a report. Pagination is not available in this build. */
public class PrintReportProcessor extends AbstractReportProcessor {

	public PrintReportProcessor(MasterReport report) {
		super(report);
	}

	/** Would paginate the report; always refused here. */
	public int getNumberOfPages() {
		throw new UnsupportedOperationException("Pentaho reporting engine is not part of this build");
	}
}
