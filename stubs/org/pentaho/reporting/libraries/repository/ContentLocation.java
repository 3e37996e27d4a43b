// Stand-in for the Pentaho reporting engine class ContentLocation, not the real library.
package org.pentaho.reporting.libraries.repository;

/** A location (directory) in a content repository. */
public interface ContentLocation {
}
