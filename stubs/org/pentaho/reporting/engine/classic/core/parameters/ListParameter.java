// Stand-in for the Pentaho reporting engine class ListParameter, not the real library.
package org.pentaho.reporting.engine.classic.core.parameters;

/** Parameter whose values are chosen from a list. */
public interface ListParameter extends ParameterDefinitionEntry {

	boolean isAllowMultiSelection();

	ParameterValues getValues(ParameterContext context);
}
