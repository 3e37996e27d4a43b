/*
 * Singleton, created on the first getInstance call, that sends report servlet requests to a
 * ReportRenderer2 chosen by servlet path. init must run before handleRequest, because it builds
 * the renderer for an application name and version. It also gives the renderer the matching engine
 * from the BirtEngineManager singleton and sets the engine field that shutdown uses. init always
 * returns true.
 */
package com.quasania;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ReportController {
	private BirtEngineManager engine;
	private ReportRenderer2 handler;

	private static ReportController instance = null;

	private ReportController(){}

	public boolean init(String appName,String version) {
		boolean flag = true;

		handler = new ReportRenderer2(appName,version);
		handler.setReportEngine(getEngine().getReportEngine(appName,version));
		return flag;
	}
	
	private BirtEngineManager getEngine() {
		engine = BirtEngineManager.getInstance();
		return engine;
	}
	
	public void shutdown() {
		engine.shutdown();
	}
	
	public void handleRequest(HttpServletRequest request,
			HttpServletResponse response) {
		
		String servletPath = request.getServletPath();
		
		// Any other servlet path is ignored, leaving the response untouched.
		if(servletPath.equals("/loadReport")) {
			handler.runReport(request, response);
		}
		
		if(servletPath.equals("/loadDocument")) {
			handler.renderDocument(request, response);
		}
	}
	
	public static ReportController getInstance() {
		
		if (instance != null) {
			return instance;
		}
		
		instance = new ReportController();
		return instance;
	}
}
