// Stand-in for the Pentaho reporting engine class TableContentProducer, not the real library.
package org.pentaho.reporting.engine.classic.core.modules.output.table.base;

/** Table content producer; only used as a parameter type. */
public class TableContentProducer {
}
