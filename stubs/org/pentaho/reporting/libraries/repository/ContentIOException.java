// Stand-in for the Pentaho reporting engine class ContentIOException, not the real library.
package org.pentaho.reporting.libraries.repository;

/** Checked error raised by content repositories. */
public class ContentIOException extends Exception {

	private static final long serialVersionUID = 1L;

	public ContentIOException(String message) {
		super(message);
	}

	public ContentIOException(String message, Throwable cause) {
		super(message, cause);
	}
}
