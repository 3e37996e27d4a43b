// Stand-in for the Pentaho reporting engine class ImageContainer, not the real library.
package org.pentaho.reporting.engine.classic.core;

/** Marker for images handed to output generators. */
public interface ImageContainer {
}
