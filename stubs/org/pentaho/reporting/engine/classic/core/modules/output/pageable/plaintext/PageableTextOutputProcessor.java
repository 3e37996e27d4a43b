// Stand-in for the Pentaho reporting engine class PageableTextOutputProcessor, not the real library.
package org.pentaho.reporting.engine.classic.core.modules.output.pageable.plaintext;

import org.pentaho.reporting.engine.classic.core.MasterReport;
import org.pentaho.reporting.engine.classic.core.modules.output.pageable.base.PageableOutputProcessor;
import org.pentaho.reporting.engine.classic.core.modules.output.pageable.base.SinglePageFlowSelector;
import org.pentaho.reporting.engine.classic.core.modules.output.pageable.plaintext.driver.TextFilePrinterDriver;
import org.pentaho.reporting.libraries.base.config.Configuration;

/** Plain-text output processor: writes the pages to its driver's stream. */
public class PageableTextOutputProcessor implements PageableOutputProcessor {

	private SinglePageFlowSelector flowSelector;
	private final TextFilePrinterDriver driver;

	/**
	 * The configuration is ignored, unlike Pentaho, which reads output settings from it.
	 */
	public PageableTextOutputProcessor(TextFilePrinterDriver driver, Configuration configuration) {
		this.driver = driver;
	}

	/** Writes the selected page, or every page, as UTF-8 text; pages are split by a form feed. */
	public void write(MasterReport report) throws java.io.IOException {
		StringBuilder out = new StringBuilder();
		for (int page = 0; page < report.getPageCount(); page++)
			if (flowSelector == null || flowSelector.getAcceptedPage() == page)
				out.append(out.length() > 0 ? "\f" : "").append(report.renderPage(page));
		driver.getOutputStream().write(out.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
		driver.getOutputStream().flush();
	}

	public void setFlowSelector(SinglePageFlowSelector flowSelector) {
		this.flowSelector = flowSelector;
	}

	public SinglePageFlowSelector getFlowSelector() {
		return flowSelector;
	}
}
