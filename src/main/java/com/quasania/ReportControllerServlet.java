package com.quasania;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Hands the servlet paths /loadReport and /loadDocument (web.xml) to ReportController, which
 * dispatches them to ReportRenderer2.
 */
public class ReportControllerServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	@Override
	public void init() throws ServletException {
		// The container calls init once, before this servlet serves any request.
		ReportController.getInstance().init("Default", "Default");
	}

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// Overriding service rather than doGet or doPost sends every HTTP method to handleRequest.
		ReportController.getInstance().handleRequest(request, response);
	}
}
