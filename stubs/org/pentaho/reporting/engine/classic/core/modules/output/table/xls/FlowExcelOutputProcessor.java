// Stand-in for the Pentaho reporting engine class FlowExcelOutputProcessor, not the real library.
package org.pentaho.reporting.engine.classic.core.modules.output.table.xls;

import java.io.OutputStream;

import org.pentaho.reporting.engine.classic.core.layout.output.OutputProcessor;
import org.pentaho.reporting.libraries.base.config.Configuration;
import org.pentaho.reporting.libraries.resourceloader.ResourceManager;

/** Excel flow output processor; it does nothing by itself. */
public class FlowExcelOutputProcessor implements OutputProcessor {

	/**
	 * Discards arguments; Pentaho's writes a workbook.
	 */
	public FlowExcelOutputProcessor(Configuration configuration, OutputStream outputStream, ResourceManager resourceManager) {
	}
}
