/*
 * Serves BIRT reports over HTTP in two ways. runReport opens a design named in the request, fills
 * its parameters through collectParameters and parseParameter, then runs and renders it in one
 * task. The output goes to the response or to a file under outputDir. renderDocument opens an
 * already generated report document and renders it, optionally limited to a page or page range, as
 * HTML, PDF, Excel or another emitter format. Client-supplied names are checked against a base
 * directory by canonical path before they are opened or written. convertParameterValues turns a
 * plain value map into typed values through parseValue, and the static helpers treat names listed
 * under NULL_FLAG_PARAM as present but null.
 */
package com.quasania;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.eclipse.birt.report.engine.api.EXCELRenderOption;
import org.eclipse.birt.report.engine.api.HTMLRenderOption;
import org.eclipse.birt.report.engine.api.HTMLServerImageHandler;
import org.eclipse.birt.report.engine.api.IGetParameterDefinitionTask;
import org.eclipse.birt.report.engine.api.IParameterDefnBase;
import org.eclipse.birt.report.engine.api.IParameterGroupDefn;
import org.eclipse.birt.report.engine.api.IRenderOption;
import org.eclipse.birt.report.engine.api.IRenderTask;
import org.eclipse.birt.report.engine.api.IReportDocument;
import org.eclipse.birt.report.engine.api.IReportEngine;
import org.eclipse.birt.report.engine.api.IReportRunnable;
import org.eclipse.birt.report.engine.api.IRunAndRenderTask;
import org.eclipse.birt.report.engine.api.IScalarParameterDefn;
import org.eclipse.birt.report.engine.api.PDFRenderOption;
import org.eclipse.birt.report.engine.api.RenderOption;
import org.eclipse.birt.report.engine.api.ReportParameterConverter;

public class ReportRenderer2 {

	/**
	 * Request parameter whose values name other parameters; hasParameter counts those names as
	 * present and getParameterOrDefault returns null for them.
	 */
	public static final String NULL_FLAG_PARAM = "__isnull";

	/**
	 * Names the same charset that getParameterUtf8 sets as a literal when the request has no
	 * encoding.
	 */
	public static final String DEFAULT_ENCODING = "UTF-8";

	/**
	 * Engine that creates every design, document, parameter and render task here; set in the
	 * constructor and replaceable through setReportEngine.
	 */
	private IReportEngine reportEngine = null;

	/**
	 * Request parameter holding the design path that runReport opens; the next field names its
	 * output format, which defaults to html.
	 */
	private String runNameParam = "RN";

	private String runFormatParam = "RF";

	/**
	 * Request parameter holding the document path for renderDocument; the next field names its
	 * output format, which defaults to html.
	 */
	private String docNameParam = "DN";

	private String docFormatParam = "DF";

	/**
	 * R gives runReport the base name for downloads and output files; D is read and trimmed by
	 * renderDocument.
	 */
	private String reportParam = "R";
	private String documentParam = "D";
	
	/**
	 * Base options for every render; when it is null, each request starts from a new RenderOption.
	 * In the fallback branches of both render methods, output settings are written onto this
	 * object itself.
	 */
	private IRenderOption renderOption;

	public void setRenderOption(IRenderOption renderOption) {
		this.renderOption = renderOption;
	}

	/**
	 * The engine comes from BirtEngineManager keyed by engine name and home, so instances built
	 * with the same pair ask the manager for the same engine.
	 */
	public ReportRenderer2(String engineName, String engineHome) {
		 this.reportEngine = BirtEngineManager.getInstance().getReportEngine(engineName,
		 engineHome);
	}

	/**
	 * Prepended to client-supplied design and document names before the repository check; it is
	 * empty by default.
	 */
	String folderPrefix = "";
	/**
	 * Base directory for files written when FromMap is true; with the empty default, the base
	 * resolves to the filesystem root "/" on Unix-like systems.
	 */
	String outputDir = "";

	/**
	 * Rejects names that escape outputDir by comparing canonical paths. For example, with
	 * outputDir "/data/out", "../x.pdf" canonicalises to "/data/x.pdf" and throws IOException. The
	 * trailing separator on the prefix stops "/data/outer/x" from matching "/data/out". The File
	 * returned is the uncanonicalised one.
	 */
	private File resolveOutputFile(String name) throws IOException {
		String basePath = new File(outputDir + "/").getCanonicalPath();
		File file = new File(outputDir + "/" + name);
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		if (!file.getCanonicalPath().startsWith(prefix)) {
			throw new IOException("Invalid output file name: " + name);
		}
		return file;
	}

	// a design or document named by the client, kept inside the repository
	private String resolveRepositoryFile(String name) throws IOException {
		String basePath = new File(AppConfig.REPOSITORYLOCATION_PATH + "/").getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		// A relative name resolves against the process working directory, not the repository. The
		// string is returned unchanged, so the engine opens exactly the name that was checked.
		if (!new File(name).getCanonicalPath().startsWith(prefix)) {
			throw new IOException("Invalid repository file name: " + name);
		}
		return name;
	}


	


	/**
	 * Reads RN, R, RF and FromMap, then runs the design and renders it in one pass. Any exception
	 * redirects to jsp/Error.jsp and prints the stack trace; a failure of the redirect itself is
	 * ignored.
	 */
	protected void runReport(HttpServletRequest request, HttpServletResponse response) {
		try {
			String runName = request.getParameter(runNameParam);
			String reportName0 = request.getParameter(reportParam);
			String format0 = request.getParameter(runFormatParam);
			String viewOnlyHtml = request.getParameter("viewOnlyHtml") != null
					? request.getParameter("viewOnlyHtml").toString() : "";
			String pageNumPara = request.getParameter("pagenum");
			String fromMap = request.getParameter("FromMap") != null 
					? request.getParameter("FromMap")   : "false"; 
			int pagenum = 0;
			if (pageNumPara != null && !pageNumPara.equals("")) {
				// A non-numeric pagenum throws NumberFormatException, which the outer catch turns
				// into the error redirect.
				pagenum = Integer.valueOf(pageNumPara);
			}
			String reportName = reportName0;
			String baseURL = request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort()
					+ request.getContextPath();
			ServletContext servletContext = request.getSession().getServletContext();
			String format = format0;

			if (format == null) {
				format = "html";
			}
			IReportRunnable design = null;
			try {
				IRunAndRenderTask task = null;
				// open report design
				HttpSession httpSession = request.getSession();
				String homeDirectory = httpSession.getAttribute("homeDirectory") != null
						? httpSession.getAttribute("homeDirectory").toString() : "";
				folderPrefix=folderPrefix ;
				// If RN is absent, string concatenation makes the name the text "null", which then
				// goes through the repository check.
				design = reportEngine.openReportDesign(resolveRepositoryFile(folderPrefix + runName));

				// create task to run and render report
				IRunAndRenderTask runAndRenderTask = reportEngine.createRunAndRenderTask(design);
				// Lets report scripts and data sources reach the HTTP request through the task's
				// app context under this key.
				runAndRenderTask.getAppContext().put("BIRT_VIEWER_HTTPSERVET_REQUEST", request);
				// Only parameters with a non-blank value in the request go into the map.
				runAndRenderTask.setParameterValues(collectParameters(design, request));

				task = runAndRenderTask;

				IRenderOption options = (null == renderOption ) ? new RenderOption() : renderOption;
				// HTML is unpaginated and embeddable. Images are written to the real path of
				// /images and referenced under baseURL + "/images".
				if (format.equalsIgnoreCase("html")) {
					HTMLRenderOption htmlOptions = new HTMLRenderOption(options);
					htmlOptions.setOutputFormat("html");
					htmlOptions.setOutputStream(response.getOutputStream());
					htmlOptions.setImageHandler(new HTMLServerImageHandler());
					htmlOptions.setHtmlPagination(false);
					htmlOptions.setBaseImageURL(baseURL + "/images");
					htmlOptions.setImageDirectory(servletContext.getRealPath("/images"));
					htmlOptions.setSupportedImageFormats("PNG");
					htmlOptions.setEmbeddable(true);
					htmlOptions.setOutputStream(response.getOutputStream());
					task.setRenderOption(htmlOptions);

				}

				else if (format.equalsIgnoreCase("pdf")) {
					PDFRenderOption pdfRenderOption = new PDFRenderOption(options);
					pdfRenderOption.setSupportedImageFormats("PNG;GIF;JPG;BMP");
					pdfRenderOption.setOutputFormat("pdf");
					pdfRenderOption.setImageHandler(new HTMLServerImageHandler());
					pdfRenderOption.setBaseURL(baseURL);
					// FromMap defaults to "false", which streams the PDF as an attachment. "true"
					// writes R.pdf under outputDir through resolveOutputFile.
					if (fromMap.equals("false")) {
						response.setHeader("Content-Disposition", "attachment; filename=" + reportName + "." + format);
						pdfRenderOption.setOutputStream(response.getOutputStream());
					}else if (fromMap.equals("true")) {
						File file = resolveOutputFile(reportName+"."+format);
						pdfRenderOption.setOutputFileName(file.getPath());		
						}	
					task.setRenderOption(pdfRenderOption);
					
				}

				else if (format.equalsIgnoreCase("xls")) {
					EXCELRenderOption xlsOptions = new EXCELRenderOption(options);
					// A request format of xls produces xlsx output through the spudsoft
					// XlsxEmitter, and the download is named R.xlsx.
					xlsOptions.setOutputFormat("xlsx");
					if (fromMap.equals("false")) {
						response.setHeader("Content-Disposition", "attachment; filename=" + reportName + ".xlsx");
						xlsOptions.setOutputStream(response.getOutputStream());
						response.setContentType("application/octet-stream");
					}else if (fromMap.equals("true")) {
						File file = resolveOutputFile(reportName+"."+format);
						xlsOptions.setOutputFileName(file.getPath());		
						}
					xlsOptions.setOption("emitterID", "uk.co.spudsoft.birt.emitters.excel.XlsxEmitter");
					xlsOptions.setOption("ExcelEmitter.StructuredHeader", true);
					
					task.setRenderOption(xlsOptions);
				} else {
					// Any other format name is passed to the engine unchanged as the emitter
					// output format, and the attachment filename is quoted.
					if (fromMap.equals("false")) {
						 response.setHeader("Content-Disposition", "attachment; filename=\"" + reportName + "." + format + "\"");
						 options.setOutputStream(response.getOutputStream());
					}else if (fromMap.equals("true")) {
						File file = resolveOutputFile(reportName+"."+format);
						options.setOutputFileName(file.getPath());		
						}
					 options.setOutputFormat(format);
					 task.setRenderOption(options);
				}

				// run executes the design and writes the rendered output to the stream or file
				// configured above; close releases the task.
				task.run();
				task.close();
			} catch (Exception ex) {

				try {
					// If output has already been written and committed, sendRedirect throws
					// IllegalStateException, which the empty catch swallows.
					response.sendRedirect("jsp/Error.jsp");
				} catch (Exception e) {
				}
				ex.printStackTrace();
			}

		} catch (Exception ex) {
			try {
				response.sendRedirect("jsp/Error.jsp");
			} catch (Exception e) {
			}
			ex.printStackTrace();
		}
	}

	/**
	 * Does nothing; the engine is obtained in the constructor.
	 */
	public void init(String engineName, String engineHome) {
	}

	



	/**
	 * Renders an existing report document named by DN into the DF format, which defaults to html.
	 * The fromViewer and isdoc flags choose where the document is read from. pagenum and pagerange
	 * limit the pages, print adds a browser print call to HTML output, and printReport shows a PDF
	 * inline.
	 */
	protected void renderDocument(HttpServletRequest request, HttpServletResponse response) {

		HttpSession httpSession = request.getSession();
		String homeDirectory = httpSession.getAttribute("homeDirectory") != null
				? httpSession.getAttribute("homeDirectory").toString() : "";
		folderPrefix=folderPrefix ;
		ServletContext servletContext = request.getSession().getServletContext();
		// Real path of /temp, the folder that viewer documents are read from when isdoc is not
		// "true".
		String jspPath = servletContext.getRealPath("/temp");

		String docName = request.getParameter(this.docNameParam);
		String docContentPara = request.getParameter(documentParam) != null ? request.getParameter(documentParam)
				: "";
		String printReport = request.getParameter("printReport") != null ? request.getParameter("printReport").toString()
				: "";
		String isdoc = request.getParameter("isdoc") != null ? request.getParameter("isdoc").toString() : "";
		String fromRunPara = request.getParameter("fromRun") != null ? request.getParameter("fromRun").toString() : "";
		String docFormat = request.getParameter(this.docFormatParam);
		String fromViewer = request.getParameter("fromViewer") != null ? request.getParameter("fromViewer").toString()
				: "";
		long pageNum = 0;
		String pagenum1 = request.getParameter("pagenum") != null ? request.getParameter("pagenum").toString() : "";
		String pagerange1 = request.getParameter("pagerange") != null ? request.getParameter("pagerange").toString()
				: "";
		String printPara = request.getParameter("print") != null ? request.getParameter("print").toString() : "";
		String docContent = docContentPara.trim();

		// file name without folder and extension, used for downloads
		String docName0 = docName.substring(docName.lastIndexOf('/') + 1, docName.lastIndexOf('.'));
		// Same base URL form as in runReport, used for HTML images and the PDF base URL.
		String baseURL = request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort()
				+ request.getContextPath();
		if (docFormat == null) {
			docFormat = "html";
		}

		try {
			IReportDocument document = null;
			// fromViewer "true" with isdoc "true", and any fromViewer value other than "true",
			// both open folderPrefix + DN from the repository after the path check. Only
			// fromViewer "true" without isdoc "true" reads from the temp folder.
			if (fromViewer.equals("true")) {
				if (isdoc.equals("true")) {
					document = reportEngine.openReportDocument(resolveRepositoryFile(folderPrefix + docName));
				} else {
					// Splits DN on the literal prefix and keeps the last piece. For example, with
					// folderPrefix "rep/", "rep/x/sales.html" gives "x/sales.html", ext "html" and
					// docContent1 "x/sales", so "<temp>/x/sales.rptdocument" is opened.
					String[] docs = folderPrefix.isEmpty() ? new String[] { docName } : docName.split(Pattern.quote(folderPrefix));

					String docNameTail = docs[docs.length - 1];
					int dotPos = docNameTail.lastIndexOf('.');
					String ext = "";
					// dotPos > 0 means a name that starts with its only dot, such as ".html",
					// keeps an empty extension.
					if (dotPos > 0) {
						ext = docNameTail.substring(dotPos + 1);
					}
					String docContent1 = docNameTail.substring(0, docNameTail.length() - ext.length() - 1);
					if (fromRunPara.equals("true")) {

						String fromRunName = docName0;

					}
					// viewer documents are kept in the temp folder
					document = reportEngine.openReportDocument(jspPath + "/" +docContent1 + ".rptdocument");
				}
			} else {
				document = reportEngine.openReportDocument(resolveRepositoryFile(folderPrefix + docName));
			}
			IRenderTask renderTask = reportEngine.createRenderTask(document);
			// The engine supplies the MIME type for the requested format; both Excel branches
			// override it with application/octet-stream.
			response.setContentType(reportEngine.getMIMEType(docFormat));

			IRenderOption options = (null == renderOption ) ? new RenderOption() : renderOption;
			if (docFormat.equalsIgnoreCase("html")) {
				HTMLRenderOption htmlOptions = new HTMLRenderOption(options);
				htmlOptions.setOutputFormat("html");
				htmlOptions.setOutputStream(response.getOutputStream());
				htmlOptions.setImageHandler(new HTMLServerImageHandler());
				htmlOptions.setHtmlPagination(false);
				htmlOptions.setBaseImageURL(baseURL + "/images");
				htmlOptions.setImageDirectory(servletContext.getRealPath("/images"));
				htmlOptions.setSupportedImageFormats("PNG");
				htmlOptions.setEmbeddable(true);
				// Page settings are applied to the render task rather than the options. A
				// non-numeric pagenum throws NumberFormatException and leads to the error
				// redirect.
				if (!pagenum1.isEmpty()) {
					renderTask.setPageNumber(Long.parseLong(pagenum1));

				}
				if (!pagerange1.isEmpty()) {
					renderTask.setPageRange(pagerange1);
				}
				// Both branches set the same options. With print=true, the script tag is written
				// before render(), so it precedes the report markup in the response.
				if (!printPara.equalsIgnoreCase("true")) {
					renderTask.setRenderOption(htmlOptions);
					OutputStream out = response.getOutputStream();
				} else {
					renderTask.setRenderOption(htmlOptions);
					OutputStream out = response.getOutputStream();
					out.write(("<script>window.print();</script>").getBytes());
				}
			}

			else if (docFormat.equalsIgnoreCase("pdf")) {
				PDFRenderOption pdfRenderOption = new PDFRenderOption(options);
				pdfRenderOption.setSupportedImageFormats("PNG;GIF;JPG;BMP");
				pdfRenderOption.setOutputFormat("pdf");
				pdfRenderOption.setImageHandler(new HTMLServerImageHandler());
				pdfRenderOption.setBaseURL(baseURL);
				// printReport "true" omits Content-Disposition, so the browser can show the PDF
				// inline instead of downloading it.
				if (!printReport.equals("true")) {
					response.setHeader("Content-Disposition", "attachment; filename=" + docName0 + "." + docFormat);
				}
				pdfRenderOption.setOption("pdfRenderOption.pageOverflow", 2);
				pdfRenderOption.setOutputStream(response.getOutputStream());
				if (!pagenum1.isEmpty()) {
					renderTask.setPageNumber(Long.parseLong(pagenum1));
				}
				if (!pagerange1.isEmpty()) {
					renderTask.setPageRange(pagerange1);
				}
				renderTask.setRenderOption(pdfRenderOption);
			}

			else if (docFormat.equalsIgnoreCase("xls") || docFormat.equalsIgnoreCase("xlsx")) {
				EXCELRenderOption xlsOptions = new EXCELRenderOption(options);
				// xls uses the spudsoft XlsEmitter with output format "xls_spudsoft"; xlsx uses
				// the XlsxEmitter. Each sets its own filename extension and octet-stream content
				// type.
				if (docFormat.equalsIgnoreCase("xls")) {// Excel 2007の形式と2003
														// のを区別。
					xlsOptions.setOutputFormat("xls_spudsoft");
					response.setHeader("Content-Disposition", "attachment; filename=" + docName0 + ".xls");
					response.setContentType("application/octet-stream");
					xlsOptions.setOutputStream(response.getOutputStream());
					xlsOptions.setOption("emitterID", "uk.co.spudsoft.birt.emitters.excel.XlsEmitter");
					xlsOptions.setOption("ExcelEmitter.StructuredHeader", true);
				} else {
					xlsOptions.setOutputFormat("xlsx");
					response.setHeader("Content-Disposition", "attachment; filename=" + docName0 + ".xlsx");
					response.setContentType("application/octet-stream");
					xlsOptions.setOutputStream(response.getOutputStream());
					xlsOptions.setOption("emitterID", "uk.co.spudsoft.birt.emitters.excel.XlsxEmitter");
					xlsOptions.setOption("ExcelEmitter.StructuredHeader", true);
				}

				if (!pagenum1.isEmpty()) {
					renderTask.setPageNumber(Long.parseLong(pagenum1));
				}
				if (!pagerange1.isEmpty()) {
					renderTask.setPageRange(pagerange1);
				}
				renderTask.setRenderOption(xlsOptions);

			}

			else {

				// "ps" is mapped to the engine's "postscript" emitter; any other format is passed
				// through unchanged.
				if (docFormat.equals("ps")) {
					options.setOutputFormat("postscript");
				} else {
					options.setOutputFormat(docFormat);
				}

				response.setHeader("Content-Disposition", "attachment; filename=\"" + docName0 + "." + docFormat + "\"");
				options.setOutputStream(response.getOutputStream());
				if (!pagenum1.isEmpty()) {
					renderTask.setPageNumber(Long.parseLong(pagenum1));

				}
				if (!pagerange1.isEmpty()) {
					renderTask.setPageRange(pagerange1);
				}
				renderTask.setRenderOption(options);
			}
			// render writes to the stream set on the chosen options; the task is closed before the
			// document it was created from.
			renderTask.render();
			renderTask.close();
			document.close();

		} catch (Exception ex) {
			// Failures from opening, path checks or rendering end here; a redirect after output is
			// committed fails silently.
			try {
				response.sendRedirect("jsp/Error.jsp");
			} catch (Exception e) {
			}
			ex.printStackTrace();
		}
	}

	/**
	 * Collects the report parameter values supplied in the request.
	 * 
	 * @param reportDesign
	 * @param request
	 * @return parameter values by name
	 * @throws Exception
	 */
	public HashMap collectParameters(IReportRunnable reportDesign, HttpServletRequest request) throws Exception {
		// getParameterDefns(true) includes group definitions, so groups are flattened into their
		// scalar parameters. A parameter enters the map only when its request value is non-blank.
		// If an exception is thrown inside the loop, it is printed, the map built so far is
		// returned and paramTask is not closed.
		HashMap paramValues = new HashMap();
		IGetParameterDefinitionTask paramTask = reportEngine.createGetParameterDefinitionTask(reportDesign);
		Collection params = paramTask.getParameterDefns(true);
		try {
			Iterator iter = params.iterator();
			while (iter.hasNext()) {
				IParameterDefnBase param = (IParameterDefnBase) iter.next();
				if (param instanceof IParameterGroupDefn) {
					IParameterGroupDefn group = (IParameterGroupDefn) param;
					Iterator ps = group.getContents().iterator();
					Collection cons = Collections.EMPTY_LIST;
					while (ps.hasNext()) {
						IScalarParameterDefn scalar = (IScalarParameterDefn) ps.next();

						if (request.getParameter(scalar.getName()) != null
								&& !request.getParameter(scalar.getName()).trim().equals("")) {
							paramValues.put(scalar.getName(), parseParameter(request, scalar));
						}
					}
				} else {
					IScalarParameterDefn scalar = (IScalarParameterDefn) param;
					if (request.getParameter(param.getName()) != null
							&& !request.getParameter(param.getName()).trim().equals("")) {
						paramValues.put(param.getName(), parseParameter(request, scalar));
					}
				}
			}
			paramTask.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return paramValues;
	}

	/**
	 * Unlike collectParameters, every scalar in the design gets an entry, set to null when the map
	 * lacks a value. Values are parsed with parseValue's fixed date patterns. A null reportEngine
	 * argument is replaced locally from BirtEngineManager without touching the field.
	 */
	public HashMap<String, Object> convertParameterValues(IReportEngine reportEngine, IReportRunnable reportDesign,
			Map<String, Object> value, String engineName, String engineHome) throws Exception {
		HashMap<String, Object> paramValues = new HashMap<String, Object>();
		if (reportEngine == null) {
			reportEngine = BirtEngineManager.getInstance().getReportEngine(engineName, engineHome);
		}
		IGetParameterDefinitionTask paramTask = reportEngine.createGetParameterDefinitionTask(reportDesign);

		try {
			Collection params = paramTask.getParameterDefns(true);
			Iterator iter = params.iterator();
			Object pValue = null;
			IScalarParameterDefn scalar = null;
			String value1 = null;
			String part = null;
			while (iter.hasNext()) {
				IParameterDefnBase param = (IParameterDefnBase) iter.next();
				if (param instanceof IParameterGroupDefn) {
					IParameterGroupDefn group = (IParameterGroupDefn) param;
					Iterator ps = group.getContents().iterator();

					while (ps.hasNext()) {
						scalar = (IScalarParameterDefn) ps.next();

						// A key mapped to null is treated the same as a missing key.
						if (value.containsKey(scalar.getName()) && value.get(scalar.getName()) != null) {
							// Multi-value input uses a list's string form. For example,
							// "[2024-01-01, 2024-02-01]" loses its brackets, splits on commas into
							// two trimmed parts, and each part is parsed and stored as one
							// Object[]. A comma inside a single value would therefore split it.
							if (scalar.getScalarParameterType().equals("multi-value")) {

								Object[] parts;
								List<Object> arr = new ArrayList<Object>();
								value1 = value.get(scalar.getName()).toString();
								// strip the brackets of a list's string form
								if (value1.startsWith("[")) {
									value1 = value1.substring(1);
								}
								if (value1.endsWith("]")) {
									value1 = value1.substring(0, value1.length() - 1);
								}

								parts = value1.split(",");
								for (int i = 0; i < parts.length; i++) {
									part = parts[i].toString().trim();
									pValue = parseValue(scalar, part);
									arr.add(pValue);
								}

								paramValues.put(scalar.getName(), arr.toArray());
							} else {
								pValue = parseValue(scalar, value.get(scalar.getName()).toString());

								paramValues.put(scalar.getName(), pValue);
							}
						} else {
							// Missing grouped parameters are stored explicitly as null.
							pValue = null;

							paramValues.put(scalar.getName(), pValue);
						}
					}
				} else {

					// Top-level scalars follow the same rules as grouped ones.
					scalar = (IScalarParameterDefn) param;

					if (value.containsKey(scalar.getName()) && value.get(scalar.getName()) != null) {

						if (scalar.getScalarParameterType().equals("multi-value")) {

							Object[] parts;
							List<Object> arr = new ArrayList<Object>();
							value1 = value.get(scalar.getName()).toString();
							if (value1.startsWith("[")) {
								value1 = value1.substring(1);
							}
							if (value1.endsWith("]")) {
								value1 = value1.substring(0, value1.length() - 1);
							}

							parts = value1.split(",");
							for (int i = 0; i < parts.length; i++) {
								part = parts[i].toString().trim();
								pValue = parseValue(scalar, part);
								arr.add(pValue);
							}

							paramValues.put(scalar.getName(), arr.toArray());
						} else {
							pValue = parseValue(scalar, value.get(scalar.getName()).toString());

							paramValues.put(scalar.getName(), pValue);
						}
					} else {
						// Missing top-level parameters are stored explicitly as null.
						pValue = null;

						paramValues.put(scalar.getName(), pValue);
					}
				}
			}
			paramTask.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return paramValues;
	}

	/**
	 * Parses with the parameter's display format and the request locale. A parameter that
	 * hasParameter reports absent yields null, and a name listed under NULL_FLAG_PARAM also yields
	 * null because getParameterOrDefault returns null for it.
	 */
	protected Object parseParameter(HttpServletRequest request, IScalarParameterDefn scalar) throws Exception {
		Object pValue;
		String paramName = scalar.getName();

		String pattern = scalar.getDisplayFormat();

		if ((!hasParameter(request, paramName))) {
			pValue = null;
		} else {
			pValue = new ReportParameterConverter(pattern, request.getLocale())
					.parse(getParameterOrDefault(request, paramName, null), scalar.getDataType());
		}
		return pValue;
	}

	public Object parseValue(IScalarParameterDefn scalar, String value1) throws Exception {
		Object pValue;
		String paramName = scalar.getName();
		String pattern = scalar.getDisplayFormat();

		// Date, date-time and time parameters use fixed patterns instead of the display format;
		// other types keep the display format.
		if (scalar.getDataType() == IScalarParameterDefn.TYPE_DATE) {
			pattern = "yyyy-MM-dd";
		} else if (scalar.getDataType() == IScalarParameterDefn.TYPE_DATE_TIME) {
			pattern = "yyyy-MM-dd HH:mm:ss.SSS";
		} else if (scalar.getDataType() == IScalarParameterDefn.TYPE_TIME) {
			pattern = "hh:mm:ss";
		}

		// The single-argument Locale constructor treats "en_us" as the whole language code, so no
		// country is set.
		Locale clientLocale = new Locale("en_us");
		pValue = new ReportParameterConverter(pattern, clientLocale).parse(value1, scalar.getDataType());

		return pValue;
	}

	/**
	 * Three steps run in order and each later one overrides the last. A blank or empty value
	 * becomes "". A name missing from the parameter map returns defaultValue. A name listed under
	 * NULL_FLAG_PARAM returns null. For example, with "?x=&__isnull=x", "x" yields null.
	 */
	public static String getParameterOrDefault(HttpServletRequest request, String paraName, String defaultValue) {
		assert request != null && paraName != null;

		String paramValue = getParameterUtf8(request, paraName);

		if (paramValue == null || paramValue.length() <= 0) {
			paramValue = "";
		}
		// fall back to the default when the request lacks the parameter
		Map paramMap = request.getParameterMap();
		if (paramMap == null || !paramMap.containsKey(paraName)) {
			paramValue = defaultValue;
		}

		// parameters listed under the null flag are null
		Set nullParamValues = getParameterValueSet(request, NULL_FLAG_PARAM);
		if (nullParamValues != null && nullParamValues.contains(paraName)) {
			paramValue = null;
		}

		return paramValue;
	}

	/**
	 * True when the name is a key in the parameter map, even with an empty value, or when it is
	 * listed under NULL_FLAG_PARAM.
	 */
	public static boolean hasParameter(HttpServletRequest request, String paraName) {
		assert request != null && paraName != null;

		boolean hasParam = false;

		// the parameter is present in the request map
		Map paramMap = request.getParameterMap();
		if (paramMap != null) {
			hasParam = paramMap.containsKey(paraName);
		}

		// parameters listed under the null flag count as present
		Set nullParamValues = getParameterValueSet(request, NULL_FLAG_PARAM);
		if (nullParamValues != null && nullParamValues.contains(paraName)) {
			hasParam = true;
		}

		return hasParam;
	}

	public static String getParameterUtf8(HttpServletRequest request, String paraName) {
		// Under the servlet API, setting the encoding only affects parameters that have not been
		// read yet, so this must run before the first parameter read.
		if (request.getCharacterEncoding() == null) {
			// If no character encoding is set, UTF-8
			// is assumed.
			try {
				request.setCharacterEncoding("UTF-8");
			} catch (UnsupportedEncodingException e) {
				// Ignore
			}
		}
		return request.getParameter(paraName);
	}

	/**
	 * Returns null when the parameter is absent. Otherwise duplicate values collapse while keeping
	 * the order in which they first appear.
	 */
	public static Set getParameterValueSet(HttpServletRequest request, String paraName) {
		Set result = null;
		String[] paraValues = request.getParameterValues(paraName);
		if (paraValues != null) {
			// Ensured insertion order of the set is
			// consistent with the query parameters.
			result = new LinkedHashSet();
			for (int i = 0; i < paraValues.length; i++) {
				result.add(paraValues[i]);
			}
		}

		return result;
	}

	/**
	 * Sets the report engine.
	 * 
	 * @param reportEngine
	 */
	public void setReportEngine(IReportEngine reportEngine) {
		// Replaces the engine for tasks created after this call.
		this.reportEngine = reportEngine;
	}
}
