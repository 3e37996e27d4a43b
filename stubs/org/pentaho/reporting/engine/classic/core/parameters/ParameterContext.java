// Stand-in for the Pentaho reporting engine class ParameterContext, not the real library.
package org.pentaho.reporting.engine.classic.core.parameters;

import org.pentaho.reporting.engine.classic.core.ReportDataFactoryException;

/** Context for evaluating parameter values. */
public interface ParameterContext {

	void close() throws ReportDataFactoryException;
}
