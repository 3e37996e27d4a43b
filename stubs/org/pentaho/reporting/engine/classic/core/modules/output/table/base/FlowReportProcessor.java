// Stand-in for the Pentaho reporting engine class FlowReportProcessor, not the real library.
package org.pentaho.reporting.engine.classic.core.modules.output.table.base;

import org.pentaho.reporting.engine.classic.core.MasterReport;
import org.pentaho.reporting.engine.classic.core.layout.output.AbstractReportProcessor;
import org.pentaho.reporting.engine.classic.core.layout.output.OutputProcessor;

/** Report processor for flow (table) output. Processing is not available in this build. */
public class FlowReportProcessor extends AbstractReportProcessor {

	private final OutputProcessor outputProcessor;

	public FlowReportProcessor(MasterReport report, OutputProcessor outputProcessor) {
		super(report);
		this.outputProcessor = outputProcessor;
	}

	public OutputProcessor getOutputProcessor() {
		return outputProcessor;
	}
}
