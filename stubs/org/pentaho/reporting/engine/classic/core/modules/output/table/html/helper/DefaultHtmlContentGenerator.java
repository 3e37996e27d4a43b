// Stand-in for the Pentaho reporting engine class DefaultHtmlContentGenerator, not the real library.
package org.pentaho.reporting.engine.classic.core.modules.output.table.html.helper;

import java.io.IOException;

import org.pentaho.reporting.engine.classic.core.ImageContainer;
import org.pentaho.reporting.libraries.repository.ContentIOException;
import org.pentaho.reporting.libraries.resourceloader.ResourceManager;

/** Writes HTML content pieces such as images; writing is not available in this build. */
public class DefaultHtmlContentGenerator {

	private final ResourceManager resourceManager;

	public DefaultHtmlContentGenerator(ResourceManager resourceManager) {
		this.resourceManager = resourceManager;
	}

	protected ResourceManager getResourceManager() {
		return resourceManager;
	}

	/** Would store the image and return its URL; always refused here. */
	public String writeImage(ImageContainer image, String contentType, float scale, boolean incrementCounter)
			throws ContentIOException, IOException {
		throw new UnsupportedOperationException("Pentaho reporting engine is not part of this build");
	}
}
