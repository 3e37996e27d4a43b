// Stand-in for the Pentaho reporting engine class StreamRTFOutputProcessor, not the real library.
package org.pentaho.reporting.engine.classic.core.modules.output.table.rtf;

import java.io.OutputStream;

import org.pentaho.reporting.engine.classic.core.layout.output.OutputProcessor;
import org.pentaho.reporting.libraries.base.config.Configuration;
import org.pentaho.reporting.libraries.resourceloader.ResourceManager;

/** RTF output processor; it does nothing by itself. */
public class StreamRTFOutputProcessor implements OutputProcessor {

	/**
	 * Arguments ignored; Pentaho writes RTF there.
	 */
	public StreamRTFOutputProcessor(Configuration configuration, OutputStream outputStream, ResourceManager resourceManager) {
	}
}
