// Stand-in for the Pentaho reporting engine class StreamHtmlOutputProcessor, not the real library.
package org.pentaho.reporting.engine.classic.core.modules.output.table.html;

import org.pentaho.reporting.engine.classic.core.layout.output.OutputProcessor;
import org.pentaho.reporting.libraries.base.config.Configuration;

/** Streamed HTML output processor; it only records its settings. */
public class StreamHtmlOutputProcessor implements OutputProcessor {

	private HtmlPrinter printer;

	public StreamHtmlOutputProcessor(Configuration configuration) {
	}

	public void setPrinter(HtmlPrinter printer) {
		this.printer = printer;
	}

	public HtmlPrinter getPrinter() {
		return printer;
	}
}
