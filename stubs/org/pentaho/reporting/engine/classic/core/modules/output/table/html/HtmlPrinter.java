// Stand-in for the Pentaho reporting engine class HtmlPrinter, not the real library.
package org.pentaho.reporting.engine.classic.core.modules.output.table.html;

import org.pentaho.reporting.libraries.repository.ContentLocation;
import org.pentaho.reporting.libraries.repository.DefaultNameGenerator;

/** Printer that the HTML output processors write through. */
public interface HtmlPrinter {

	void setContentWriter(ContentLocation contentLocation, DefaultNameGenerator contentNameGenerator);

	void setDataWriter(ContentLocation dataLocation, DefaultNameGenerator dataNameGenerator);

	void setUrlRewriter(FileSystemURLRewriter urlRewriter);
}
