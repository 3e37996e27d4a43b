// Stand-in for the Pentaho reporting engine class OutputProcessorMetaData, not the real library.
package org.pentaho.reporting.engine.classic.core.layout.output;

/** Output metadata; only used as a parameter type. */
public interface OutputProcessorMetaData {
}
