// Stand-in for the Pentaho reporting engine class Configuration, not the real library.
package org.pentaho.reporting.libraries.base.config;

/** Report configuration; only handed from a report to output processors. */
public interface Configuration {
}
