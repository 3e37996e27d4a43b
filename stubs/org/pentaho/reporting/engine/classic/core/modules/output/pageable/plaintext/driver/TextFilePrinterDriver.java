// Stand-in for the Pentaho reporting engine class TextFilePrinterDriver, not the real library.
package org.pentaho.reporting.engine.classic.core.modules.output.pageable.plaintext.driver;

import java.io.OutputStream;

/** Plain-text printer driver writing to a stream; it only records its settings. */
public class TextFilePrinterDriver {

	private final OutputStream outputStream;
	private final float charsPerInch;
	private final float linesPerInch;

	public TextFilePrinterDriver(OutputStream outputStream, float charsPerInch, float linesPerInch) {
		this.outputStream = outputStream;
		this.charsPerInch = charsPerInch;
		this.linesPerInch = linesPerInch;
	}

	public OutputStream getOutputStream() {
		return outputStream;
	}

	public float getCharsPerInch() {
		return charsPerInch;
	}

	public float getLinesPerInch() {
		return linesPerInch;
	}
}
