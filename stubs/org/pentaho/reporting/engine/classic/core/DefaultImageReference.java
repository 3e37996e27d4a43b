// Stand-in for the Pentaho reporting engine class DefaultImageReference, not the real library.
package org.pentaho.reporting.engine.classic.core;

import java.awt.Image;

/** Image held by a report; the stand-in never holds one. */
public class DefaultImageReference implements ImageContainer {

	private Image image;
	private String sourceURLString;

	public Image getImage() {
		return image;
	}

	public String getSourceURLString() {
		return sourceURLString;
	}
}
