// Stand-in for the Pentaho reporting engine class PageableHtmlOutputProcessor, not the real library.
package org.pentaho.reporting.engine.classic.core.modules.output.table.html;

import org.pentaho.reporting.engine.classic.core.modules.output.pageable.base.PageableOutputProcessor;
import org.pentaho.reporting.engine.classic.core.modules.output.pageable.base.SinglePageFlowSelector;
import org.pentaho.reporting.libraries.base.config.Configuration;

/** Paginated HTML output processor; it only records its settings. */
public class PageableHtmlOutputProcessor implements PageableOutputProcessor {

	private HtmlPrinter printer;

	public PageableHtmlOutputProcessor(Configuration configuration) {
	}

	public void setPrinter(HtmlPrinter printer) {
		this.printer = printer;
	}

	public HtmlPrinter getPrinter() {
		return printer;
	}

	private SinglePageFlowSelector flowSelector;

	public void setFlowSelector(SinglePageFlowSelector flowSelector) {
		this.flowSelector = flowSelector;
	}

	public SinglePageFlowSelector getFlowSelector() {
		return flowSelector;
	}
}
