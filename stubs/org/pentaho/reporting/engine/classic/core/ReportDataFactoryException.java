// Stand-in for the Pentaho reporting engine class ReportDataFactoryException, not the real library.
package org.pentaho.reporting.engine.classic.core;

/** Checked error raised while querying report data. */
public class ReportDataFactoryException extends Exception {

	private static final long serialVersionUID = 1L;

	public ReportDataFactoryException(String message) {
		super(message);
	}

	public ReportDataFactoryException(String message, Throwable cause) {
		super(message, cause);
	}
}
