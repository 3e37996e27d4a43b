// Stand-in for the Pentaho reporting engine class ContentProcessingException, not the real library.
package org.pentaho.reporting.engine.classic.core.layout.output;

/** Checked error raised while writing layouted content. */
public class ContentProcessingException extends Exception {

	private static final long serialVersionUID = 1L;

	public ContentProcessingException(String message) {
		super(message);
	}

	public ContentProcessingException(String message, Throwable cause) {
		super(message, cause);
	}
}
