// Stand-in for the Pentaho reporting engine class PageableReportProcessor, not the real library.
package org.pentaho.reporting.engine.classic.core.modules.output.pageable.base;

import org.pentaho.reporting.engine.classic.core.modules.output.pageable.plaintext.PageableTextOutputProcessor;
import org.pentaho.reporting.engine.classic.core.MasterReport;
import org.pentaho.reporting.engine.classic.core.layout.output.AbstractReportProcessor;

/** Report processor for paginated output. The stand-in renders plain text only. */
public class PageableReportProcessor extends AbstractReportProcessor {

	private final PageableOutputProcessor outputProcessor;

	public PageableReportProcessor(MasterReport report, PageableOutputProcessor outputProcessor) {
		super(report);
		this.outputProcessor = outputProcessor;
	}

	/** Writes plain text; the other output processors are not available in this build. */
	@Override
	public void processReport() {
		if (!(outputProcessor instanceof PageableTextOutputProcessor))
			super.processReport();
		try {
			((PageableTextOutputProcessor) outputProcessor).write(getReport());
		} catch (java.io.IOException e) {
			// Write errors surface unchecked; Pentaho's processReport throws checked
			// ReportProcessingException instead.
			throw new java.io.UncheckedIOException(e);
		}
	}

	public PageableOutputProcessor getOutputProcessor() {
		return outputProcessor;
	}
}
