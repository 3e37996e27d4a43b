// Stand-in for the Pentaho reporting engine class ReportParameterDefinition, not the real library.
package org.pentaho.reporting.engine.classic.core.parameters;

/** The set of parameters a report declares. */
public interface ReportParameterDefinition {

	ParameterDefinitionEntry[] getParameterDefinitions();
}
