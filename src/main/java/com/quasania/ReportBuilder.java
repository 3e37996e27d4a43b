/*
 * Builds a BIRT report design in memory from JSON element descriptions and prepares a
 * run-and-render task for PDF, Excel or HTML output. The calls must come in order: initDesign
 * creates the session, the design handle and a default scripted data source. Each addElements call
 * then hands its elements to the static ReportDesigner builders, tracking the master page across
 * calls. startReportEngine opens the design and creates the task, and setParameters and runReport
 * configure that task. Most failures are logged and swallowed rather than thrown, so a later step
 * can find a null handle.
 */
package com.quasania;

import com.fasterxml.jackson.databind.JsonNode;
import com.ibm.icu.util.ULocale;

import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;
import org.eclipse.birt.report.engine.api.EXCELRenderOption;
import org.eclipse.birt.report.engine.api.EngineException;
import org.eclipse.birt.report.engine.api.HTMLRenderOption;
import org.eclipse.birt.report.engine.api.HTMLServerImageHandler;
import org.eclipse.birt.report.engine.api.IImage;
import org.eclipse.birt.report.engine.api.IReportEngine;
import org.eclipse.birt.report.engine.api.IReportRunnable;
import org.eclipse.birt.report.engine.api.IRunAndRenderTask;
import org.eclipse.birt.report.engine.api.PDFRenderOption;
import org.eclipse.birt.report.model.api.ElementFactory;
import org.eclipse.birt.report.model.api.IDesignEngine;
import org.eclipse.birt.report.model.api.MasterPageHandle;
import org.eclipse.birt.report.model.api.ReportDesignHandle;
import org.eclipse.birt.report.model.api.ScriptDataSourceHandle;
import org.eclipse.birt.report.model.api.SessionHandle;

public class ReportBuilder {

	// Define variables
	IDesignEngine designEngine;
	SessionHandle sessionHandle;
	ReportDesignHandle designHandle;
	ElementFactory elementFactory;
	IReportEngine reportEngine;
	IReportRunnable reportRunnable;
	IRunAndRenderTask runAndRenderTask;
	ReportDesigner elementBuilder;
	/**
	 * Page properties of the most recent addElements call; each element compares against it to
	 * detect a page switch.
	 */
	String lastPageKey;
	/**
	 * True only for the first element placed after the page properties changed.
	 */
	Boolean pageChanged;
	MasterPageHandle masterPage;
	/**
	 * Running count kept across addElements calls; it makes generated names such as "Scripted3" or
	 * "EmbeddedImage3" unique, and a value of zero marks that nothing has been added yet.
	 */
	int elementCount;

	/**
	 * Everything starts empty, so initDesign has to run first or the other methods work on null
	 * handles.
	 */
	public ReportBuilder() {

		designEngine = null;
		sessionHandle = null;
		designHandle = null;
		elementFactory = null;
		reportEngine = null;
		reportRunnable = null;
		runAndRenderTask = null;
		elementBuilder = null;
		lastPageKey = null;
		pageChanged = false;
		masterPage = null;
		elementCount = 0;
	}

	// Initialize Design Engine
	public void initDesign(String templateName, String fileName, String orgId) {
		try {
			designEngine = BirtEngineManager.getInstance().getDesignEngine();
			sessionHandle = designEngine.newSessionHandle(ULocale.ENGLISH);

			// The resource folder is built from the repository path, the org id and the RESOURCES
			// category, so each org resolves its own resources.
			sessionHandle.setResourceFolder(
					AppConfig.REPOSITORYLOCATION_PATH + "/" + orgId + AppConfig.getCategory("RESOURCES"));

			// A template name loads a prepared design; a null name gives a blank design.
			if (templateName != null) {
				designHandle = sessionHandle.createDesignFromTemplate(templateName);

			} else {
				designHandle = sessionHandle.createDesign();
			}

			elementFactory = designHandle.getElementFactory();

			// Add default Scripted DataSource
			if (designHandle.findDataSource("Data Source") == null) {
				ScriptDataSourceHandle dataSource = elementFactory.newScriptDataSource("Data Source");
				designHandle.getDataSources().add(dataSource);
			}

		} catch (Exception e) {
			// The exception is only logged; designHandle may stay null and break the later calls.
			AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, ReportBuilder.class,
					"Error While Design Engine Start:" + e, null);
		}
	}

	// Start Report Engine
	public void startReportEngine(String workerType, String workerToken) {
		try {
			// Uses the designHandle from initDesign, so elements should be added before this opens
			// the design.
			reportEngine = BirtEngineManager.getInstance().getReportEngine(workerType, workerToken);
			reportRunnable = reportEngine.openReportDesign(designHandle);

			runAndRenderTask = reportEngine.createRunAndRenderTask(reportRunnable);
			// Exposes ReportDesigner's shared data set context to the run under the app-context
			// key "map".
			runAndRenderTask.getAppContext().put("map", ReportDesigner.getDataSetContext());

		} catch (Exception e) {
			AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, ReportBuilder.class, "Error While Rof Engine Start:" + e,
					null);
		}
	}

	// create elements and bind to the datasource by providing dataset
	public void addElements(JsonNode panelCharts, String outputFormat, JsonNode pages, int width, String pageProperties,
			String header, String footer, String title, String AutoConfigReportName, String reportJson) {
		try {
			elementBuilder = new ReportDesigner();

			// The data set name is set once, on the first call; a null report name becomes an
			// empty string.
			if (elementCount == 0) {
				ReportDesigner.setDataSetName(AutoConfigReportName == null ? "" : AutoConfigReportName);
			}
			String element_name = "Scripted";

			Iterator<JsonNode> charts = panelCharts.iterator();
			while (charts.hasNext()) {
				JsonNode chart = charts.next();

				// check page has changed or not
				if (lastPageKey == null || lastPageKey.equals(pageProperties)) {
					pageChanged = false;

					if (lastPageKey == null) {
						lastPageKey = pageProperties;
						masterPage = designHandle.findMasterPage(pages.path("masterPage").asText());
						// For LAndscape, Portrait and other custom type master
						// page
						if (masterPage.getPageType().equalsIgnoreCase("custom")) {
							masterPage.setProperty("width", "100%");
						}
					}

				} else {
					lastPageKey = pageProperties;
					pageChanged = true;
					// Change page
					masterPage = designHandle.findMasterPage(pages.path("masterPage").asText());

					// For LAndscape, Portrait and other custom type master page
					if (masterPage.getPageType().equalsIgnoreCase("custom")) {
						masterPage.setProperty("width", "100%");
					}
				}

				// design name changes
				elementCount++;
				// Dispatch by "type". Charts split three ways: "Meter Chart" becomes a dial, Pie
				// and Radar go without axes, and every other chart gets axes. Annotation, Library
				// and Image receive no Scripted name.
				if (chart.path("type").asText().equals("Image")) {
					ReportDesigner.addEmbeddedImage("EmbeddedImage" + elementCount, designHandle, elementFactory,
							pageChanged, chart, outputFormat, pages, header, footer);
				} else if (chart.path("type").asText().equals("Table")) {
					ReportDesigner.addTableWithDataSet(element_name + elementCount, designHandle, elementFactory,
							pageChanged, chart, outputFormat, pages, width, header, footer, title, reportJson);
				} else if (chart.path("type").asText().equals("Chart")
						&& chart.path("selectedChartName").asText().equalsIgnoreCase("Meter Chart")) {
					ReportDesigner.addDialChart(element_name + elementCount, designHandle, elementFactory, pageChanged,
							chart, outputFormat, pages, width, header, footer, title, reportJson);
				} else if (chart.path("type").asText().equals("Chart") && !chart.path("selectedChartName").asText()
						.equalsIgnoreCase("Pie Chart") && !chart.path("selectedChartName").asText()
						.equalsIgnoreCase("Radar Chart")) {

					ReportDesigner.addChartWithAxes(element_name + elementCount, designHandle, elementFactory,
							pageChanged, chart, outputFormat, pages, width, header, footer, title, reportJson);

				} else if (chart.path("type").asText().equals("Chart") && (chart.path("selectedChartName").asText()
						.equalsIgnoreCase("Pie Chart")
						|| chart.path("selectedChartName").asText().equalsIgnoreCase("Radar Chart"))) {

					ReportDesigner.addChartWithoutAxes(element_name + elementCount, designHandle, elementFactory,
							pageChanged, chart, outputFormat, pages, width, header, footer, title, reportJson);

				} else if (chart.path("type").asText().equals("Annotation")) {
					ReportDesigner.addAnnotation(designHandle, elementFactory, pageChanged, chart, outputFormat, pages,
							header, footer);
				} else if (chart.path("type").asText().equals("Library")) {
					ReportDesigner.addLibraryElement(designHandle, elementFactory, pageChanged, chart, outputFormat,
							pages, header, footer);
				} else if (chart.path("type").asText().equals("Text")) {
					ReportDesigner.addTextBlock(element_name + elementCount, designHandle, elementFactory, pageChanged,
							chart, outputFormat, pages, width, header, footer, title, reportJson);
				} else if (chart.path("type").asText().equals("Pivot")) {
					ReportDesigner.addAgGridTable(element_name + elementCount, designHandle, elementFactory,
							pageChanged, chart, outputFormat, pages, width, header, footer, title, elementCount,
							reportJson);
				}
			}
		} catch (Exception e) {
			// Any failure ends the loop, so the elements after the failing one in this call are
			// not added.
			AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, ReportBuilder.class, "Error While Add Element:" + e, null);
		}
	}

	// Set parameter values
	public void setParameters(Map<String, Object> paraMap) {
		// Set Parameter Values
		if (paraMap != null) {
			// Needs the task from startReportEngine. A null map skips both setting and validation.
			runAndRenderTask.setParameterValues(paraMap);

			if (!runAndRenderTask.validateParameters()) {
				// Unlike the other methods, a validation failure here is thrown to the caller
				// instead of being logged.
				throw new RuntimeException("Incorrect parameter values");
			}
		}
	}

	// Run the report final stage
	public IRunAndRenderTask runReport(String outputFormat, String outputFileName,
			HttpServletResponse httpServletResponse) {

		// Stays null for an unlisted format. A null outputFormat makes the switch throw, which is
		// logged, and null is returned.
		IRunAndRenderTask runTask = null;
		try {
			// Each branch only sets render options on the shared task and returns it; running the
			// task is left to the caller.
			switch (outputFormat) {
				case "pdf":
					runTask = configurePdfRender(reportRunnable, null, outputFileName, runAndRenderTask);
					break;

				case "xlsx":
				// The three Excel variants share one path, and the format string passes through to
				// the render option.
				case "xls":
				case "xls_spudsoft":
					runTask = configureExcelRender(reportRunnable, null, outputFileName, runAndRenderTask, outputFormat);
					break;

				case "html":
					runTask = configureHtmlRender(reportRunnable, null, outputFileName, runAndRenderTask);
					break;
			}

		} catch (Exception e) {
			AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, ReportBuilder.class, "Error While Running:" + e, null);
		}

		return runTask;
	}

	public IRunAndRenderTask configureHtmlRender(IReportRunnable design, Map params, String pathName,
			IRunAndRenderTask task) throws EngineException {
		HTMLRenderOption renderOption = new HTMLRenderOption();
		renderOption.setOutputFileName(pathName);
		renderOption.setOutputFormat("html");
		// Images go inline as base64 data URIs, so the HTML output needs no separate image files.
		renderOption.setImageHandler(new HTMLServerImageHandler() {

			// embeds the image inline as a base64 data URI
			protected String handleImage(IImage image, Object context, String prefix, boolean needMap) {
				Object fileName = null;

				byte[] imageBytes = image.getImageData();

				String imageString = Base64.encodeBase64String(imageBytes);

				// Example: a PNG becomes "data:image/png;base64," followed by the encoded bytes.
				return "data:" + image.getMimeType() + ";base64," + imageString;

			}

		});
		task.setRenderOption(renderOption);

		return task;

	}

	public IRunAndRenderTask configurePdfRender(IReportRunnable design, Map params, String pathName,
			IRunAndRenderTask task) throws EngineException {
		// Only the output file and format are set; all other PDF options keep the engine defaults.
		PDFRenderOption renderOption = new PDFRenderOption();

		renderOption.setOutputFileName(pathName);
		renderOption.setOutputFormat("pdf");
		task.setRenderOption(renderOption);
		return task;
	}

	public IRunAndRenderTask configureExcelRender(IReportRunnable design, Map params, String pathName,
			IRunAndRenderTask task, String outputFormat) throws EngineException {
		EXCELRenderOption renderOption = new EXCELRenderOption();

		renderOption.setOutputFileName(pathName);
		renderOption.setOutputFormat(outputFormat);
		// Multiple sheets are allowed, gridlines are hidden, and images use the default server
		// image handler rather than the inline one used for HTML.
		renderOption.setEnableMultipleSheet(true);
		renderOption.setHideGridlines(true);
		renderOption.setImageHandler(new HTMLServerImageHandler());

		task.setRenderOption(renderOption);
		return task;
	}
}
