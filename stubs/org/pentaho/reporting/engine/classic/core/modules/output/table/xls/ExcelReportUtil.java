// Stand-in for the Pentaho reporting engine class ExcelReportUtil, not the real library.
package org.pentaho.reporting.engine.classic.core.modules.output.table.xls;

import java.io.OutputStream;

import org.pentaho.reporting.engine.classic.core.MasterReport;

/** Excel export helper; exporting is not available in this build. */
public final class ExcelReportUtil {

	private ExcelReportUtil() {
	}

	/** Would write the whole report as XLSX; always refused here. */
	public static void createXLSX(MasterReport report, OutputStream outputStream) {
		throw new UnsupportedOperationException("Pentaho reporting engine is not part of this build");
	}
}
