// Stand-in for the Pentaho reporting engine class XmlPageOutputProcessor, not the real library.
package org.pentaho.reporting.engine.classic.core.modules.output.pageable.xml;

import java.io.OutputStream;

import org.pentaho.reporting.engine.classic.core.modules.output.pageable.base.PageableOutputProcessor;
import org.pentaho.reporting.engine.classic.core.modules.output.pageable.base.SinglePageFlowSelector;
import org.pentaho.reporting.libraries.base.config.Configuration;

/** XML page output processor; it only records its settings. */
public class XmlPageOutputProcessor implements PageableOutputProcessor {

	private SinglePageFlowSelector flowSelector;

	/**
	 * Arguments ignored; Pentaho writes page XML there.
	 */
	public XmlPageOutputProcessor(Configuration configuration, OutputStream outputStream) {
	}

	public void setFlowSelector(SinglePageFlowSelector flowSelector) {
		this.flowSelector = flowSelector;
	}

	public SinglePageFlowSelector getFlowSelector() {
		return flowSelector;
	}
}
