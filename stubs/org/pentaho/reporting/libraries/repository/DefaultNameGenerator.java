// Stand-in for the Pentaho reporting engine class DefaultNameGenerator, not the real library.
package org.pentaho.reporting.libraries.repository;

/** Generates item names inside a content location; it only records the location. */
public class DefaultNameGenerator {

	private final ContentLocation location;

	public DefaultNameGenerator(ContentLocation location) {
		this.location = location;
	}

	public ContentLocation getLocation() {
		return location;
	}
}
