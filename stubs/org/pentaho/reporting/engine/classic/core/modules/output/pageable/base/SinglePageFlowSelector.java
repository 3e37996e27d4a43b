// Stand-in for the Pentaho reporting engine class SinglePageFlowSelector, not the real library.
package org.pentaho.reporting.engine.classic.core.modules.output.pageable.base;

/** Selects a single page (zero-based) for pageable output. */
public class SinglePageFlowSelector {

	private final int acceptedPage;
	private final boolean logicalPage;

	public SinglePageFlowSelector(int acceptedPage, boolean logicalPage) {
		this.acceptedPage = acceptedPage;
		this.logicalPage = logicalPage;
	}

	public int getAcceptedPage() {
		return acceptedPage;
	}

	public boolean isLogicalPage() {
		return logicalPage;
	}
}
