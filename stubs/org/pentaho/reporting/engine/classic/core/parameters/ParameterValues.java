// Stand-in for the Pentaho reporting engine class ParameterValues, not the real library.
package org.pentaho.reporting.engine.classic.core.parameters;

/** Rows of key/text values offered by a list parameter. */
public interface ParameterValues {

	int getRowCount();

	Object getKeyValue(int row);

	Object getTextValue(int row);
}
