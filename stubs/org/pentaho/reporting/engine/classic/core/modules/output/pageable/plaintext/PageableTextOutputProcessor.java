// Stand-in for the Pentaho reporting engine class PageableTextOutputProcessor, not the real library.
package org.pentaho.reporting.engine.classic.core.modules.output.pageable.plaintext;

import org.pentaho.reporting.engine.classic.core.modules.output.pageable.base.PageableOutputProcessor;
import org.pentaho.reporting.engine.classic.core.modules.output.pageable.base.SinglePageFlowSelector;
import org.pentaho.reporting.engine.classic.core.modules.output.pageable.plaintext.driver.TextFilePrinterDriver;
import org.pentaho.reporting.libraries.base.config.Configuration;

/** Plain-text output processor; it only records its settings. */
public class PageableTextOutputProcessor implements PageableOutputProcessor {

	private SinglePageFlowSelector flowSelector;

	public PageableTextOutputProcessor(TextFilePrinterDriver driver, Configuration configuration) {
	}

	public void setFlowSelector(SinglePageFlowSelector flowSelector) {
		this.flowSelector = flowSelector;
	}

	public SinglePageFlowSelector getFlowSelector() {
		return flowSelector;
	}
}
