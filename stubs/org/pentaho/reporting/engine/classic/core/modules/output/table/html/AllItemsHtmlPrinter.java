// Stand-in for the Pentaho reporting engine class AllItemsHtmlPrinter, not the real library.
package org.pentaho.reporting.engine.classic.core.modules.output.table.html;

import org.pentaho.reporting.engine.classic.core.layout.model.LogicalPageBox;
import org.pentaho.reporting.engine.classic.core.layout.output.ContentProcessingException;
import org.pentaho.reporting.engine.classic.core.layout.output.LogicalPageKey;
import org.pentaho.reporting.engine.classic.core.layout.output.OutputProcessorMetaData;
import org.pentaho.reporting.engine.classic.core.modules.output.table.base.TableContentProducer;
import org.pentaho.reporting.engine.classic.core.modules.output.table.html.helper.DefaultHtmlContentGenerator;
import org.pentaho.reporting.libraries.repository.ContentLocation;
import org.pentaho.reporting.libraries.repository.DefaultNameGenerator;
import org.pentaho.reporting.libraries.resourceloader.ResourceManager;

/** HTML printer; it records its settings, and printing is not available in this build. */
public class AllItemsHtmlPrinter implements HtmlPrinter {

	private final DefaultHtmlContentGenerator contentGenerator;
	private ContentLocation contentLocation;
	private DefaultNameGenerator contentNameGenerator;
	private ContentLocation dataLocation;
	private DefaultNameGenerator dataNameGenerator;
	private FileSystemURLRewriter urlRewriter;

	public AllItemsHtmlPrinter(ResourceManager resourceManager) {
		this.contentGenerator = new DefaultHtmlContentGenerator(resourceManager);
	}

	@Override
	public void setContentWriter(ContentLocation contentLocation, DefaultNameGenerator contentNameGenerator) {
		this.contentLocation = contentLocation;
		this.contentNameGenerator = contentNameGenerator;
	}

	@Override
	public void setDataWriter(ContentLocation dataLocation, DefaultNameGenerator dataNameGenerator) {
		this.dataLocation = dataLocation;
		this.dataNameGenerator = dataNameGenerator;
	}

	@Override
	public void setUrlRewriter(FileSystemURLRewriter urlRewriter) {
		this.urlRewriter = urlRewriter;
	}

	/** Would write one page as HTML; always refused here. */
	public void print(LogicalPageKey logicalPageKey, LogicalPageBox logicalPage, TableContentProducer contentProducer,
			OutputProcessorMetaData metaData, boolean incremental) throws ContentProcessingException {
		// This stub always throws, whereas the real printer writes the page as HTML.
		throw new UnsupportedOperationException("Pentaho reporting engine is not part of this build");
	}

	public DefaultHtmlContentGenerator getContentGenerator() {
		return contentGenerator;
	}
}
