// Stand-in for the Pentaho reporting engine class PdfOutputProcessor, not the real library.
package org.pentaho.reporting.engine.classic.core.modules.output.pageable.pdf;

import java.io.OutputStream;

import org.pentaho.reporting.engine.classic.core.modules.output.pageable.base.PageableOutputProcessor;
import org.pentaho.reporting.engine.classic.core.modules.output.pageable.base.SinglePageFlowSelector;
import org.pentaho.reporting.libraries.base.config.Configuration;
import org.pentaho.reporting.libraries.resourceloader.ResourceManager;

/** PDF output processor; it only records its settings. */
public class PdfOutputProcessor implements PageableOutputProcessor {

	private SinglePageFlowSelector flowSelector;

	/**
	 * Arguments ignored; Pentaho's processor writes PDF to the stream.
	 */
	public PdfOutputProcessor(Configuration configuration, OutputStream outputStream, ResourceManager resourceManager) {
	}

	public void setFlowSelector(SinglePageFlowSelector flowSelector) {
		this.flowSelector = flowSelector;
	}

	public SinglePageFlowSelector getFlowSelector() {
		return flowSelector;
	}
}
