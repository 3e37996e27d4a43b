// Stand-in for the Pentaho reporting engine class OutputProcessor, not the real library.
package org.pentaho.reporting.engine.classic.core.layout.output;

/** Common type of all output processors. */
public interface OutputProcessor {
}
