// Stand-in for the Pentaho reporting engine class FlowCSVOutputProcessor, not the real library.
package org.pentaho.reporting.engine.classic.core.modules.output.table.csv;

import org.pentaho.reporting.engine.classic.core.layout.output.OutputProcessor;
import org.pentaho.reporting.libraries.base.config.Configuration;
import org.pentaho.reporting.libraries.repository.ContentLocation;
import org.pentaho.reporting.libraries.repository.DefaultNameGenerator;

/** CSV output processor; it only records its settings. */
public class FlowCSVOutputProcessor implements OutputProcessor {

	private ContentLocation contentLocation;
	private DefaultNameGenerator contentNameGenerator;

	/**
	 * The configuration is ignored in this stub, whereas the real processor takes its output
	 * settings from it.
	 */
	public FlowCSVOutputProcessor(Configuration configuration) {
	}

	public void setContentLocation(ContentLocation contentLocation) {
		this.contentLocation = contentLocation;
	}

	public ContentLocation getContentLocation() {
		return contentLocation;
	}

	public void setContentNameGenerator(DefaultNameGenerator contentNameGenerator) {
		this.contentNameGenerator = contentNameGenerator;
	}

	public DefaultNameGenerator getContentNameGenerator() {
		return contentNameGenerator;
	}
}
