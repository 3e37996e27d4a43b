// Stand-in for the Pentaho reporting engine class LogicalPageBox, not the real library.
package org.pentaho.reporting.engine.classic.core.layout.model;

/** Layout page box; only used as a parameter type. */
public class LogicalPageBox {
}
