// Stand-in for the Pentaho reporting engine class ParameterDefinitionEntry, not the real library.
package org.pentaho.reporting.engine.classic.core.parameters;

/** One declared report parameter. */
public interface ParameterDefinitionEntry {

	String getName();

	Class<?> getValueType();

	boolean isMandatory();

	Object getDefaultValue(ParameterContext context);

	String getParameterAttribute(String domain, String name, ParameterContext context);
}
