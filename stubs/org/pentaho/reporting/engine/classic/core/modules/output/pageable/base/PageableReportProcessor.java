// Stand-in for the Pentaho reporting engine class PageableReportProcessor, not the real library.
package org.pentaho.reporting.engine.classic.core.modules.output.pageable.base;

import org.pentaho.reporting.engine.classic.core.MasterReport;
import org.pentaho.reporting.engine.classic.core.layout.output.AbstractReportProcessor;

/** Report processor for paginated output. Processing is not available in this build. */
public class PageableReportProcessor extends AbstractReportProcessor {

	private final PageableOutputProcessor outputProcessor;

	public PageableReportProcessor(MasterReport report, PageableOutputProcessor outputProcessor) {
		super(report);
		this.outputProcessor = outputProcessor;
	}

	public PageableOutputProcessor getOutputProcessor() {
		return outputProcessor;
	}
}
