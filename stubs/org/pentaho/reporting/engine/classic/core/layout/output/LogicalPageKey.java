// Stand-in for the Pentaho reporting engine class LogicalPageKey, not the real library.
package org.pentaho.reporting.engine.classic.core.layout.output;

/** Page key; only used as a parameter type. */
public class LogicalPageKey {
}
