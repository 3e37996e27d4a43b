// Stand-in for the Pentaho reporting engine class Resource, not the real library.
package org.pentaho.reporting.libraries.resourceloader;

/** A loaded resource. */
public interface Resource {

	Object getResource();
}
