// Stand-in for the Pentaho reporting engine class PageableOutputProcessor, not the real library.
package org.pentaho.reporting.engine.classic.core.modules.output.pageable.base;

import org.pentaho.reporting.engine.classic.core.layout.output.OutputProcessor;

/** Output processors accepted by PageableReportProcessor. */
public interface PageableOutputProcessor extends OutputProcessor {
}
