// Stand-in for the Pentaho reporting engine class StreamRepository, not the real library.
package org.pentaho.reporting.libraries.repository.stream;

import java.io.OutputStream;

import org.pentaho.reporting.libraries.repository.ContentLocation;

/** Repository backed by a single output stream; it only records the stream. */
public class StreamRepository {

	private final OutputStream outputStream;
	/**
	 * Empty; Pentaho's root yields stream-backed items.
	 */
	private final ContentLocation root = new ContentLocation() {
	};

	public StreamRepository(OutputStream outputStream) {
		this.outputStream = outputStream;
	}

	public OutputStream getOutputStream() {
		return outputStream;
	}

	public ContentLocation getRoot() {
		return root;
	}
}
