// Stand-in for the Pentaho reporting engine class FileSystemURLRewriter, not the real library.
package org.pentaho.reporting.engine.classic.core.modules.output.table.html;

/** URL rewriter for HTML output; only passed to a printer. */
public class FileSystemURLRewriter {

	public FileSystemURLRewriter() {
	}
}
