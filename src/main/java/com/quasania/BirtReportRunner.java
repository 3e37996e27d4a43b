/*
 * Wraps a BIRT report engine to open report designs, build run or run-and-render tasks for HTML,
 * PDF, Excel or any named format, and turn a design's parameter definitions into form HTML or into
 * lists and maps for a client. The fields hold the most recently created design, tasks and render
 * option, and each factory call overwrites them. The render methods only configure a task, so the
 * caller must still run it and close it. Every parameter method walks the top-level definitions
 * the same way: it handles a cascading group, a plain group or a single scalar in turn. Per-scalar
 * work goes to renderParameter, either through renderParameterRow, which keeps the HTML, or
 * through buildParameterDetail, which keeps the detail map.
 */
package com.quasania;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.birt.report.engine.api.EXCELRenderOption;
import org.eclipse.birt.report.engine.api.EngineException;
import org.eclipse.birt.report.engine.api.HTMLRenderContext;
import org.eclipse.birt.report.engine.api.HTMLRenderOption;
import org.eclipse.birt.report.engine.api.HTMLServerImageHandler;
import org.eclipse.birt.report.engine.api.ICascadingParameterGroup;
import org.eclipse.birt.report.engine.api.IGetParameterDefinitionTask;
import org.eclipse.birt.report.engine.api.IImage;
import org.eclipse.birt.report.engine.api.IParameterDefn;
import org.eclipse.birt.report.engine.api.IParameterDefnBase;
import org.eclipse.birt.report.engine.api.IParameterGroupDefn;
import org.eclipse.birt.report.engine.api.IParameterSelectionChoice;
import org.eclipse.birt.report.engine.api.IRenderOption;
import org.eclipse.birt.report.engine.api.IReportEngine;
import org.eclipse.birt.report.engine.api.IReportRunnable;
import org.eclipse.birt.report.engine.api.IRunAndRenderTask;
import org.eclipse.birt.report.engine.api.IRunTask;
import org.eclipse.birt.report.engine.api.IScalarParameterDefn;
import org.eclipse.birt.report.engine.api.PDFRenderOption;
import org.eclipse.birt.report.engine.api.RenderOption;
import org.eclipse.birt.report.model.api.SimpleMasterPageHandle;

public class BirtReportRunner {

	/**
	 * Fetched once in the constructor. Every method here that has no engine argument creates its
	 * tasks from it; the methods whose names end in For and buildParameterFormHtml take an engine
	 * argument that shadows this field.
	 */
	IReportEngine engine = null;
	/**
	 * Holds the last design opened or passed in. openDesign, createRunTask, renderPdfTask,
	 * renderTask and renderExcelTask overwrite it; renderHtmlTask leaves it unchanged.
	 */
	IReportRunnable runnable = null;
	/**
	 * Holds the run task from the latest createRunTask call.
	 */
	IRunTask runTask = null;
	/**
	 * Replaced on every render method call, so it always holds the task from the latest call.
	 */
	IRunAndRenderTask runAndRenderTask = null;
	/**
	 * Set by renderPdfTask, renderTask and renderExcelTask; renderHtmlTask builds its own option
	 * and does not touch this field.
	 */
	IRenderOption renderOption = null;

	/**
	 * The source and resource paths are handed to the BirtEngineManager singleton, and the engine
	 * it returns is kept for the life of this runner.
	 */
	public BirtReportRunner(String source, String resources) {
		this.engine = BirtEngineManager.getInstance().getReportEngine(source, resources);
	}

	/**
	 * Opens the design file through the engine and also records it in runnable. The returned
	 * design is what the render and parameter methods expect.
	 */
	public IReportRunnable openDesign(String filename) throws EngineException {
		runnable = engine.openReportDesign(filename);
		return runnable;
	}

	/**
	 * Creates a task that runs the report without rendering it. A null parameter map skips setting
	 * values, and the masterPage argument is passed on as the task's report document target.
	 */
	public IRunTask createRunTask(IReportRunnable report, Map parameterValues, String masterPage)
			throws EngineException {
		runnable = report;
		runTask = engine.createRunTask(runnable);
		if (parameterValues != null) {
			runTask.setParameterValues(parameterValues);
		}
		runTask.setReportDocument(masterPage);
		return runTask;
	}


	/**
	 * Builds a run-and-render task for a single HTML page whose images are inlined. Unlike the
	 * other render methods, it passes parameterValues without a null test and does not update the
	 * runnable field.
	 */
	public IRunAndRenderTask renderHtmlTask(IReportRunnable report, Map parameterValues, String filename,
			OutputStream out) throws EngineException {
		runAndRenderTask = engine.createRunAndRenderTask(report);
		runAndRenderTask.setParameterValues(parameterValues);
		// Both references point to one HTMLRenderOption: options is used for the generic setters,
		// and HTMLoptions for the HTML-specific ones.
		IRenderOption options = new HTMLRenderOption(new RenderOption());
		HTMLRenderOption HTMLoptions = (HTMLRenderOption) options;
		options.setOutputFormat("html");
		// There is no else branch here, so when both out and filename are given, both are set on
		// the option.
		if (out != null)
			options.setOutputStream(out);
		if (filename != null)
			options.setOutputFileName(filename);
		//set the image formats supported in the html output.
		HTMLoptions.setSupportedImageFormats("GIF;JPG;PNG");
		//the physical directory in the server which an image file will be created in.
		HTMLoptions.setImageDirectory(AppConfig.IMG_PATH);
		//the URL which retrieves the images such as chart and logo.
		HTMLoptions.setBaseImageURL(AppConfig.allConfiguration.get("general-share_url").toString()+"/images");
		
		// With a render context that carries both an image URL and an image directory, each image
		// is written to a new file, read back, and inlined as a base64 data URI, so the page links
		// to no image files. Without such a context, the superclass's temp-image handling is used
		// instead.
		HTMLoptions.setImageHandler(new HTMLServerImageHandler() {
		    @Override
		    protected String handleImage(IImage image,Object context, String prefix,boolean needMap) {
		    	String imageURL = null;
	
		    	if (context != null && context instanceof HTMLRenderContext)
		    	{
		    		HTMLRenderContext renderContext = (HTMLRenderContext) context;
		    		
		    		// Gets the base URL from the rendered context.
		    		String baseURL = renderContext.getBaseImageURL();
		    		
		    		//Gets the base folder of the images from the rendered context.
		    		String baseFolder = renderContext.getImageDirectory();
		    		
		    		// If either setting is null or empty, the handler logs and returns null, so
		    		// that image is left out of the output.
		    		if ( baseURL == null || baseURL.length( ) == 0 || baseFolder == null || baseFolder.length( ) == 0 )
		    		{
		    			// If the baseURL or imageFolder has not been set, log an error and give no image
		    			log.log(Level.SEVERE, "imageURL or ImageDIR is not set!");
		    			return null;
		    		}
		    		else
		    		{
		    			// Writes the image to a new file under the image folder and embeds it as a base64 data URL.
		    			String fid = createUniqueFileName( baseFolder,
		    					prefix, image.getExtension( ) );
		    			// The temporary file goes into the configured image directory under the
		    			// name returned by createUniqueFileName.
		    			File f = new File(baseFolder, fid);
		    			try {
							// createNewFile returns false when the name is already taken. In that
							// case nothing is written and imageURL stays null.
							if (f.createNewFile()) {
					            image.writeImage(f);
					            // For an image with extension "png", the result starts with
					            // "data:image/png;base64," followed by the encoded file bytes.
					            // Base64 output is ASCII, so decoding it as UTF-8 gives the same
					            // characters.
					            imageURL =  "data:image/"+image.getExtension()+";base64,"+new String(Base64.encodeBase64(java.nio.file.Files.readAllBytes(f.toPath())),"UTF-8"); 
					            // The file exists only to obtain the bytes, so it is removed once
					            // they are encoded; the result of delete is not checked.
					            f.delete();
					        }
						} catch (IOException e) {
							// On an I/O error, the handler logs it and returns null, and rendering
							// carries on without that image.
							log.log(Level.SEVERE,e.getMessage(),e);
						}
		    		}
		    	}
		    	else
		    	{
		    		// Contexts that are not HTML render contexts fall back to the base handler's
		    		// temporary image file.
		    		imageURL =  super.handleTempImage( image,prefix, needMap);
		    	}

		    	return imageURL;
		}});
		
		
		// With pagination off, the whole report is emitted as one HTML page. With embeddable off,
		// the output is a complete HTML document rather than a fragment for inclusion.
		HTMLoptions.setHtmlPagination(false);
		HTMLoptions.setEmbeddable(false);
		
		// The URL encoding is set through the generic option key, not through a typed setter.
		HTMLoptions.setOption("url-encoding", "utf-8");

		// The task is configured but not run; the caller must call run on it.
		runAndRenderTask.setRenderOption(HTMLoptions);
		return runAndRenderTask;
	}

	/**
	 * Builds a PDF run-and-render task. A null parameter map is skipped, and exactly one output
	 * target is set: the stream when it is given, otherwise the file name.
	 */
	public IRunAndRenderTask renderPdfTask(IReportRunnable report, Map parameterValues, String filename,
			OutputStream out) throws EngineException {
		runnable = report;
		runAndRenderTask = engine.createRunAndRenderTask(runnable);
		if (parameterValues != null)
			runAndRenderTask.setParameterValues(parameterValues);
		renderOption = new RenderOption();
		PDFRenderOption pdfOptions = new PDFRenderOption(renderOption);
		// Compared with the HTML path, BMP is also accepted.
		String supportedImageFormats = "PNG;GIF;JPG;BMP";
		pdfOptions.setSupportedImageFormats(supportedImageFormats);
		pdfOptions.setOutputFormat("pdf");
		// PDF output uses the stock server image handler without the data URI override.
		pdfOptions.setImageHandler(new HTMLServerImageHandler());
		if (out != null)
			pdfOptions.setOutputStream(out);
		else
			pdfOptions.setOutputFileName(filename);
		runAndRenderTask.setRenderOption(pdfOptions);
		return runAndRenderTask;
	}

	/**
	 * Builds a task for any format name the engine knows, using a plain RenderOption with no
	 * format-specific settings. The stream takes precedence over the file name.
	 */
	public IRunAndRenderTask renderTask(IReportRunnable report, Map parameterValues, String filename, OutputStream out,
			String format) throws EngineException {
		runnable = report;
		runAndRenderTask = engine.createRunAndRenderTask(runnable);
		// Parameter values are passed without a null test, as in renderExcelTask.
		runAndRenderTask.setParameterValues(parameterValues);
		renderOption = new RenderOption();
		renderOption.setOutputFormat(format);
		if (out != null)
			renderOption.setOutputStream(out);
		else
			renderOption.setOutputFileName(filename);
		runAndRenderTask.setRenderOption(renderOption);
		return runAndRenderTask;
	}

	/**
	 * Builds a task with Excel render options. The format argument still decides the emitter,
	 * because it is set as the output format, so the caller names the spreadsheet format the
	 * engine should use.
	 */
	public IRunAndRenderTask renderExcelTask(IReportRunnable report, Map parameterValues, String filename,
			OutputStream out, String format) throws EngineException {
		runnable = report;
		runAndRenderTask = engine.createRunAndRenderTask(runnable);
		runAndRenderTask.setParameterValues(parameterValues);
		renderOption = new RenderOption();
		EXCELRenderOption excelRenderOption = new EXCELRenderOption(renderOption);
		excelRenderOption.setOutputFormat(format);
		if (out != null)
			excelRenderOption.setOutputStream(out);
		else
			excelRenderOption.setOutputFileName(filename);
		runAndRenderTask.setRenderOption(excelRenderOption);
		return runAndRenderTask;
	}

	/**
	 * Lists the names of the design's master pages in the order the module returns them. Each
	 * master page must be a SimpleMasterPageHandle, otherwise the cast throws a
	 * ClassCastException.
	 */
	@SuppressWarnings({ "unused", "unchecked" })
	public List<String> getMasterPageNames(IReportRunnable designHandle, int reportId) {
		// get master page list
		Iterator i = designHandle.getDesignHandle().getModuleHandle().getMasterPages().iterator();
		List<String> masterpages = new ArrayList<String>();
		List<String> masterPageNames = null;

		while (i.hasNext()) {
			SimpleMasterPageHandle pg = (SimpleMasterPageHandle) i.next();
			// The name is read from the underlying design element rather than from the handle.
			masterpages.add(pg.getElement().getName());
		}
		return masterpages;
	}

	/**
	 * Builds form HTML: a header paragraph whose text comes from the general-param_message
	 * setting, then a table with one row per scalar parameter, and a bold heading row for each
	 * group. Passing null name and eleName makes cascading selects call updateCasecadeParameter.
	 */
	@SuppressWarnings("unchecked")
	public String buildParameterForm(IReportRunnable design, int reportId) {
		// collect parameters
		List<StringBuffer> paramFields = new ArrayList<StringBuffer>();
		Map paramDetail = null;
		StringBuffer paramFormHtml = new StringBuffer();

		// A new definition task is created per call; it supplies the definitions, default values
		// and selection lists.
		IGetParameterDefinitionTask task = engine.createGetParameterDefinitionTask(design);

		// build form html and get the parameter list
		paramFormHtml.append("<form><p class='ais-input-label'"+ " style='text-align:left;'>"
				+AppConfig.allConfiguration.get("general-param_message").toString()+"</p><table style='border-spacing:3px;border-collapse:separate;margin-top:20px;margin-bottom:8px;'>");
				

		// Passing true returns each group as one entry whose members are walked below, instead of
		// a flattened list of scalars.
		Collection<IParameterDefnBase> params = task.getParameterDefns(true);
		Iterator<IParameterDefnBase> iter = params.iterator();

		IParameterDefnBase param = null;
		StringBuffer content = null;

		while (iter.hasNext()) {
			param = iter.next();
			// The cast below relies on this type test.
			if (IParameterDefnBase.CASCADING_PARAMETER_GROUP == param.getParameterType()) {
				// Cascading group members keep their order, since each level's choices depend on
				// the levels before it.
				ICascadingParameterGroup group = (ICascadingParameterGroup) param;
				paramDetail = new HashMap<String, Object>();
				paramDetail.put("name", param.getPromptText() != null ? param.getPromptText() : param.getName());
				paramFormHtml.append("<tr><td><b>"
						+ escapeHtml((param.getPromptText() != null) ? param.getPromptText() : param.getName()) + "</b></td></tr>");
				Iterator<IScalarParameterDefn> iterator = group.getContents().iterator();
				int position = 1;
				// Testing hasNext after next marks the final member. For a group of three,
				// positions 1 and 2 get lastInGroup false and position 3 gets true, so the last
				// select gets no cascade handler.
				while (iterator.hasNext()) {
					IScalarParameterDefn defn = iterator.next();
					if (iterator.hasNext()) {
						paramFormHtml.append(renderParameterRow(task, defn, design,
								(ICascadingParameterGroup) param, position, false, reportId, null, null));
					} else {
						paramFormHtml.append(renderParameterRow(task, defn, design,
								(ICascadingParameterGroup) param, position, true, reportId, null, null));
					}
					// Positions are 1-based. renderParameter fills choices server-side only for
					// position 1.
					position++;
				}
			} else if (param instanceof IParameterGroupDefn) {
				paramDetail = new HashMap<String, Object>();
				paramDetail.put("name", param.getPromptText() != null ? param.getPromptText() : param.getName());
				paramFormHtml.append("<tr><td><b>"
						+ escapeHtml((param.getPromptText() != null) ? param.getPromptText() : param.getName()) + "</b></td></tr>");
				List<IScalarParameterDefn> defs = ((IParameterGroupDefn) param).getContents();
				for (IScalarParameterDefn defn : defs) {
					// Plain group members are all rendered at position 1 with lastInGroup false.
					// Because their parent is not cascading, each member gets its own selection
					// list.
					paramFormHtml.append(renderParameterRow(task, defn, design, (IParameterGroupDefn) param,
							1, false, reportId, null, null));
				}
			} else {
				// Any definition that is neither kind of group is treated as a scalar; any other
				// type would fail this cast.
				paramFormHtml.append(renderParameterRow(task, (IScalarParameterDefn) param, design, null, 1, false,
						reportId, null, null));
			}
		}

		// The form element is closed only after every row has been appended.
		paramFormHtml.append("</table></form>");

		return paramFormHtml.toString();
	}

	/**
	 * Returns the same traversal as data. A cascading group yields one map with name,
	 * cascadingGroup=true and a paramDetails list. A plain group member yields a map with the
	 * group name and a single detail map. A lone scalar yields a map holding only paramDetails.
	 */
	@SuppressWarnings("unchecked")
	public List<Map<String, Object>> getParameterDetails(IReportRunnable design, int reportId) {
		// collect parameters
		Map<String, Object> paramDetail = null;
		List<Map<String, Object>> paramFields = new ArrayList<Map<String, Object>>();
		StringBuffer paramFormHtml = new StringBuffer();

		IGetParameterDefinitionTask task = engine.createGetParameterDefinitionTask(design);

		// build form html and get the parameter list
		paramFormHtml.append("<form><p class='ais-input-label'"
				+ " style='text-align:left;'>"+AppConfig.allConfiguration.get("general-param_message").toString()
				+ "</p><table style='border-spacing:3px;border-collapse:separate;margin-top:20px;margin-bottom:8px;'>");

		Collection<IParameterDefnBase> params = task.getParameterDefns(true);
		Iterator<IParameterDefnBase> iter = params.iterator();

		IParameterDefnBase param = null;

		while (iter.hasNext()) {
			param = iter.next();
			if (IParameterDefnBase.CASCADING_PARAMETER_GROUP == param.getParameterType()) {
				ICascadingParameterGroup group = (ICascadingParameterGroup) param;
				Iterator<IScalarParameterDefn> iterator = group.getContents().iterator();
				int position = 1;
				// Collects one detail map per group member in order. This list is attached to the
				// outer map after the loop.
				List paramDetails = new ArrayList<>();
				while (iterator.hasNext()) {
					// A fresh outer map is made on every member iteration, but only the map from
					// the last iteration receives paramDetails and is added to the result.
					paramDetail = new HashMap<String, Object>();
					paramDetail.put("name", param.getPromptText() != null ? param.getPromptText() : param.getName());
					paramDetail.put("cascadingGroup", true);
					IScalarParameterDefn defn = iterator.next();
					if (iterator.hasNext()) {
						// position is 1-based, so get(position) is the next member at 0-based
						// index. At position 1 it fetches the second member, whose name becomes
						// the first member's cascadeWith.
						IScalarParameterDefn defn2 = (IScalarParameterDefn) ((ICascadingParameterGroup) param)
								.getContents().get(position);
						paramDetails.add(buildParameterDetail(task, defn, design, (ICascadingParameterGroup) param,
								position, false, reportId, null, null, defn2.getName()));
					} else {
						// The last member has no successor, so its cascadeWith is null.
						paramDetails.add(buildParameterDetail(task, defn, design, (ICascadingParameterGroup) param,
								position, true, reportId, null, null, null));
					}
					position++;
				}
				paramDetail.put("paramDetails", paramDetails);
				paramFields.add(paramDetail);
			} else if (param instanceof IParameterGroupDefn) {
				// Each member of a plain group becomes its own top-level entry, repeating the
				// group's name.
				Iterator<IScalarParameterDefn> defs = ((IParameterGroupDefn) param).getContents().iterator();

				while (defs.hasNext()) {
					paramDetail = new HashMap<String, Object>();
					paramDetail.put("name", param.getPromptText() != null ? param.getPromptText() : param.getName());
					paramDetail.put("paramDetails", buildParameterDetail(task, defs.next(), design,
							(IParameterGroupDefn) param, 1, false, reportId, null, null, null));
					paramFields.add(paramDetail);
				}
			} else {
				// A lone scalar has no name key at this level; its prompt text is inside the
				// detail map.
				paramDetail = new HashMap<String, Object>();
				paramDetail.put("paramDetails", buildParameterDetail(task, (IScalarParameterDefn) param,
						design, null, 1, false, reportId, null, null, null));
				paramFields.add(paramDetail);
			}
		}

		paramFormHtml.append("</table></form>");

		return paramFields;
	}

	/**
	 * Returns a flat list of prompt texts, falling back to names, with each group's heading placed
	 * before its members. A cascading group "Region" with members Country and City yields
	 * "Region", "Country", "City".
	 */
	@SuppressWarnings("unchecked")
	public List<String> getParameterLabels(IReportRunnable design, int reportId) {
		// collect parameters
		List<String> paramDetail = new ArrayList<String>();

		IGetParameterDefinitionTask task = engine.createGetParameterDefinitionTask(design);
		Collection<IParameterDefnBase> params = task.getParameterDefns(true);
		Iterator<IParameterDefnBase> iter = params.iterator();

		IParameterDefnBase param = null;

		while (iter.hasNext()) {
			param = iter.next();
			// Both branches below add the same label, so cascading members are listed exactly like
			// plain ones.
			if (IParameterDefnBase.CASCADING_PARAMETER_GROUP == param.getParameterType()) {
				ICascadingParameterGroup group = (ICascadingParameterGroup) param;
				Iterator<IScalarParameterDefn> iterator = group.getContents().iterator();
				paramDetail.add(
						(param.getPromptText() != null) ? param.getPromptText() : param.getName());
				int position = 1;
				while (iterator.hasNext()) {
					IScalarParameterDefn defn = iterator.next();
					if (iterator.hasNext()) {
						paramDetail.add(
								(defn.getPromptText() != null) ? defn.getPromptText() : defn.getName());
					} else {
						paramDetail.add(
								(defn.getPromptText() != null) ? defn.getPromptText() : defn.getName());
					}
					position++;
				}
			} else if (param instanceof IParameterGroupDefn) {
				paramDetail.add(
						(param.getPromptText() != null) ? param.getPromptText() : param.getName());
				List<IScalarParameterDefn> defs = ((IParameterGroupDefn) param).getContents();
				for (IScalarParameterDefn defn : defs) {
					paramDetail.add(
							(defn.getPromptText() != null) ? defn.getPromptText() : defn.getName());
				}
			} else {
				// Any definition that is not a group is cast to a scalar, as in the other
				// traversals.
				IScalarParameterDefn defn = (IScalarParameterDefn) param;
				paramDetail.add((defn.getPromptText() != null) ? defn.getPromptText() : defn.getName());
			}
		}
		return paramDetail;
	}

	/**
	 * Answers a client's cascade update. options must hold "parameterName" and "values". It finds
	 * that member inside a cascading group and, if a later level exists, returns the next level's
	 * choices and default. An empty map means no match, or that the member is the last level.
	 */
	@SuppressWarnings("unchecked")
	public Map<String, Object> getCascadeOptions(IReportRunnable design, Map<String, Object> options) {
		Map<String, Object> cascadeOptions = new HashMap<String, Object>();
		IGetParameterDefinitionTask task = engine.createGetParameterDefinitionTask(design);
		Collection<IParameterDefnBase> params = task.getParameterDefns(true);
		Iterator<IParameterDefnBase> iter = params.iterator();
		IParameterDefnBase param = null;
		while (iter.hasNext()) {
			param = iter.next();
			if (IParameterDefnBase.CASCADING_PARAMETER_GROUP == param.getParameterType()) {
				ICascadingParameterGroup group = (ICascadingParameterGroup) param;
				Iterator<IScalarParameterDefn> iterator = group.getContents().iterator();
				while (iterator.hasNext()) {
					IScalarParameterDefn defn = iterator.next();

					// Names are compared exactly; a missing parameterName key throws a
					// NullPointerException on toString.
					if (defn.getName().equals(options.get("parameterName").toString())) {
						if (iterator.hasNext()) {
							Collection<IParameterSelectionChoice> selections = null;
							// The values are the keys chosen so far, from the first level down.
							// They are split on the literal "StringArraySeparator" when present,
							// otherwise on commas. "US,Texas" becomes two keys, which also means a
							// single key that contains a comma is split apart.
							if (options.get("values").toString().contains("StringArraySeparator"))
								selections = task.getSelectionListForCascadingGroup(param.getName(),
										options.get("values").toString().split("StringArraySeparator"));
							else
								selections = task.getSelectionListForCascadingGroup(param.getName(),
										options.get("values").toString().split(","));
							// The next member provides the data type and display format used to
							// format the returned choices.
							IScalarParameterDefn defn2 = iterator.next();

							List valuesList = new ArrayList();

							for (IParameterSelectionChoice paramValue : selections) {
								Map<String, String> optionValue = new HashMap<String, String>();
								optionValue.put("value", ConditionUtils.formatParameter(paramValue.getValue(),
										defn2.getDataType(), defn2.getDisplayFormat()));
								// When a choice has no label, its formatted value is shown
								// instead.
								optionValue.put("label", paramValue.getLabel() != null ? paramValue.getLabel()
										: optionValue.get("value"));
								valuesList.add(optionValue);
							}

							// The engine is asked for the evaluated default only when the design
							// declares one; otherwise the default is the empty string.
							String defaultValue = defn2.getDefaultValue() != null
									? task.getDefaultValue(task.getParameterDefn(defn2.getName())).toString() : "";
							cascadeOptions.put("default", defaultValue);
							cascadeOptions.put("values", valuesList);
							// The method returns at the first matching member, so later groups are
							// not searched.
							return cascadeOptions;
						}
					}
				}
			}
		}
		return cascadeOptions;
	}

	/**
	 * Works like buildParameterForm, but uses the engine argument and draws headings across two
	 * columns. It takes id, name and eleName from options. A missing key throws a
	 * NullPointerException, and an id that is not an int throws a NumberFormatException.
	 */
	@SuppressWarnings({ "unused", "unchecked" })
	public String buildParameterFormHtml(Map<String, Object> options, IReportEngine engine, IReportRunnable design,
			String masterPage) {
		StringBuffer paramFormHtml = new StringBuffer();
		// The definition task comes from the passed engine, not from the field.
		IGetParameterDefinitionTask task = engine.createGetParameterDefinitionTask(design);

		// build form html and get the parameter list
		paramFormHtml.append("<form><p class='ais-input-label'"
				+ " style='text-align:left;'>"+AppConfig.allConfiguration.get("general-param_message").toString()
				+ "</p><table style='border-spacing:3px;border-collapse:separate;margin-top:20px;margin-bottom:8px;'>");
				

		Collection<IParameterDefnBase> params = task.getParameterDefns(true);
		Iterator<IParameterDefnBase> iter = params.iterator();

		IParameterDefnBase param = null;
		StringBuffer content = null;

		while (iter.hasNext()) {
			param = iter.next();
			if (IParameterDefnBase.CASCADING_PARAMETER_GROUP == param.getParameterType()) {
				ICascadingParameterGroup group = (ICascadingParameterGroup) param;
				paramFormHtml.append("<tr><td colspan='2'><b>"
						+ escapeHtml((param.getPromptText() != null) ? param.getPromptText() : param.getName()) + "</b></td></tr>");
				Iterator<IScalarParameterDefn> iterator = group.getContents().iterator();
				int position = 1;
				while (iterator.hasNext()) {
					IScalarParameterDefn defn = iterator.next();
					if (iterator.hasNext()) {
						// Passing non-null name and eleName makes cascading selects call
						// updateRofCasecadeParameter with both values.
						paramFormHtml.append(renderParameterRow(task, defn, design,
								(ICascadingParameterGroup) param, position, false,
								Integer.parseInt(options.get("id").toString()), options.get("name").toString(),
								options.get("eleName").toString()));
					} else {
						paramFormHtml.append(renderParameterRow(task, defn, design,
								(ICascadingParameterGroup) param, position, true,
								Integer.parseInt(options.get("id").toString()), options.get("name").toString(),
								options.get("eleName").toString()));
					}
					position++;
				}
			} else if (param instanceof IParameterGroupDefn) {
				paramFormHtml.append("<tr><td colspan='2'><b>"
						+ escapeHtml((param.getPromptText() != null) ? param.getPromptText() : param.getName()) + "</b></td></tr>");
				List<IScalarParameterDefn> defs = ((IParameterGroupDefn) param).getContents();
				for (IScalarParameterDefn defn : defs) {
					// As in the other branches, any id value whose text parses as an int works.
					paramFormHtml.append(renderParameterRow(task, defn, design, (IParameterGroupDefn) param,
							1, false, Integer.parseInt(options.get("id").toString()), options.get("name").toString(),
							options.get("eleName").toString()));
				}
			} else {
				paramFormHtml.append(renderParameterRow(task, (IScalarParameterDefn) param, design, null, 1, false,
						Integer.parseInt(options.get("id").toString()), options.get("name").toString(),
						options.get("eleName").toString()));
			}
		}

		paramFormHtml.append("</table></form>");

		return paramFormHtml.toString();
	}

	/**
	 * Same lookup as getCascadeOptions, using the passed engine. Here values are always split on
	 * "StringArraySeparator" with no comma fallback, so "US,Texas" stays a single key.
	 */
	@SuppressWarnings("unchecked")
	public Map<String, Object> getCascadeOptionsFor(IReportEngine engine, IReportRunnable design, String masterPage,
			Map<String, Object> options) {
		Map<String, Object> cascadeOptions = new HashMap<String, Object>();
		StringBuffer paramFormHtml = new StringBuffer();
		IGetParameterDefinitionTask task = engine.createGetParameterDefinitionTask(design);
		Collection<IParameterDefnBase> params = task.getParameterDefns(true);
		Iterator<IParameterDefnBase> iter = params.iterator();
		IParameterDefnBase param = null;
		while (iter.hasNext()) {
			param = iter.next();
			if (IParameterDefnBase.CASCADING_PARAMETER_GROUP == param.getParameterType()) {
				ICascadingParameterGroup group = (ICascadingParameterGroup) param;
				Iterator<IScalarParameterDefn> iterator = group.getContents().iterator();
				while (iterator.hasNext()) {
					IScalarParameterDefn defn = iterator.next();

					if (defn.getName().equals(options.get("parameterName").toString())) {
						if (iterator.hasNext()) {

							// The raw collection is cast to the choice type when it is iterated
							// below.
							Collection selections = task.getSelectionListForCascadingGroup(param.getName(),
									options.get("values").toString().split("StringArraySeparator"));
							IScalarParameterDefn defn2 = iterator.next();

							List valuesList = new ArrayList();

							for (IParameterSelectionChoice paramValue : (Collection<IParameterSelectionChoice>) selections) {
								Map<String, String> optionValue = new HashMap<String, String>();
								optionValue.put("value", ConditionUtils.formatParameter(paramValue.getValue(),
										defn2.getDataType(), defn2.getDisplayFormat()));
								optionValue.put("label", paramValue.getLabel() != null ? paramValue.getLabel()
										: optionValue.get("value"));
								valuesList.add(optionValue);
							}

							// A default is computed only when the design declares one, as in
							// getCascadeOptions.
							String defaultValue = defn2.getDefaultValue() != null
									? task.getDefaultValue(task.getParameterDefn(defn2.getName())).toString() : "";

							cascadeOptions.put("default", defaultValue);
							cascadeOptions.put("values", valuesList);

							return cascadeOptions;
						}
					}
				}
			}
		}
		return cascadeOptions;
	}

	/**
	 * Same output shape as getParameterDetails, except that id, name and eleName come from options
	 * and the passed engine is used. The same parsing rules as buildParameterFormHtml apply.
	 */
	@SuppressWarnings({ "unused", "unchecked" })
	public List<Map<String, Object>> getParameterDetailsFor(Map<String, Object> options, IReportEngine engine,
			IReportRunnable design, String masterPage) {

		// collect parameters
		Map<String, Object> paramDetail = null;
		List<Map<String, Object>> paramFields = new ArrayList<Map<String, Object>>();
		StringBuffer paramFormHtml = new StringBuffer();

		IGetParameterDefinitionTask task = engine.createGetParameterDefinitionTask(design);
		Collection<IParameterDefnBase> params = task.getParameterDefns(true);
		Iterator<IParameterDefnBase> iter = params.iterator();
		IParameterDefnBase param = null;

		while (iter.hasNext()) {
			param = iter.next();
			if (IParameterDefnBase.CASCADING_PARAMETER_GROUP == param.getParameterType()) {
				ICascadingParameterGroup group = (ICascadingParameterGroup) param;
				Iterator<IScalarParameterDefn> iterator = group.getContents().iterator();
				int position = 1;
				List paramDetails = new ArrayList<>();
				while (iterator.hasNext()) {
					paramDetail = new HashMap<String, Object>();
					paramDetail.put("name", param.getPromptText() != null ? param.getPromptText() : param.getName());
					paramDetail.put("cascadingGroup", true);
					IScalarParameterDefn defn = iterator.next();
					if (iterator.hasNext()) {
						// get(position) with a 1-based position returns the following member,
						// which this member cascades into.
						IScalarParameterDefn defn2 = (IScalarParameterDefn) ((ICascadingParameterGroup) param)
								.getContents().get(position);
						paramDetails.add(buildParameterDetail(task, defn, design, (ICascadingParameterGroup) param,
								position, false, Integer.parseInt(options.get("id").toString()),
								options.get("name").toString(), options.get("eleName").toString(), defn2.getName()));
					} else {
						paramDetails.add(buildParameterDetail(task, defn, design, (ICascadingParameterGroup) param,
								position, true, Integer.parseInt(options.get("id").toString()),
								options.get("name").toString(), options.get("eleName").toString(), null));
					}
					position++;
				}
				paramDetail.put("paramDetails", paramDetails);
				paramFields.add(paramDetail);
			} else if (param instanceof IParameterGroupDefn) {
				Iterator<IScalarParameterDefn> defs = ((IParameterGroupDefn) param).getContents().iterator();
				while (defs.hasNext()) {
					paramDetail = new HashMap<String, Object>();
					paramDetail.put("name", param.getPromptText() != null ? param.getPromptText() : param.getName());
					paramDetail.put("paramDetails", buildParameterDetail(task, defs.next(), design,
							(IParameterGroupDefn) param, 1, false, Integer.parseInt(options.get("id").toString()),
							options.get("name").toString(), options.get("eleName").toString(), null));
					paramFields.add(paramDetail);
				}
			} else {
				// A lone scalar is wrapped the same way as in getParameterDetails, without a name
				// key.
				paramDetail = new HashMap<String, Object>();
				paramDetail.put("paramDetails", buildParameterDetail(task, (IScalarParameterDefn) param,
						design, null, 1, false, Integer.parseInt(options.get("id").toString()),
						options.get("name").toString(), options.get("eleName").toString(), null));
				paramFields.add(paramDetail);
			}
		}

		return paramFields;
	}

	/**
	 * Returns only the HTML; the detail map that renderParameter fills is dropped.
	 */
	@SuppressWarnings({ "unused", "unchecked" })
	private static StringBuffer renderParameterRow(IGetParameterDefinitionTask task, IScalarParameterDefn param,
			IReportRunnable runnable, IParameterGroupDefn parent, int position,
			Boolean lastInGroup, int id, String name, String eleName) {
		// detail group contain parameter detailed information
		Map<String, Object> detailGroup = new HashMap<String, Object>();
		StringBuffer thisParamRow = new StringBuffer();
		// The buffer created just above is replaced by the one renderParameter returns.
		thisParamRow = renderParameter(task, param, runnable, parent, position, lastInGroup, id, name, eleName,
				detailGroup);
		return thisParamRow;
	}

	/**
	 * Returns only the detail map and drops the HTML. It adds label, holding the raw parameter
	 * name, and cascadeWith, holding the next member's name, alongside the prompt-based name set
	 * by renderParameter.
	 */
	@SuppressWarnings({ "unused", "unchecked" })
	private static Map<String, Object> buildParameterDetail(IGetParameterDefinitionTask task, IScalarParameterDefn param,
			IReportRunnable runnable, IParameterGroupDefn parent, int position,
			Boolean lastInGroup, int id, String name, String eleName, String nextName) {
		// detail group contain parameter detailed information
		Map<String, Object> detailGroup = new HashMap<String, Object>();
		detailGroup.put("label", param.getName());
		// thisParamRow to store the rendered html string
		StringBuffer thisParamRow = new StringBuffer();
		thisParamRow = renderParameter(task, param, runnable, parent, position, lastInGroup, id, name, eleName,
				detailGroup);
		// cascadeWith is null for plain parameters and for the last member of a cascading group.
		detailGroup.put("cascadeWith", nextName);
		// the last select of a cascading group does not cascade any further
		if ("select".equals(detailGroup.get("displaytype")) && Boolean.TRUE.equals(detailGroup.get("cascade"))
				&& lastInGroup) {
			// renderParameter marks every cascading member with cascade=true. The HTML already
			// gives the last select no change handler, so only the map needs this correction.
			detailGroup.put("cascade", false);
		}
		return detailGroup;
	}

	/**
	 * Builds one table row of HTML and fills detailGroup at the same time. It always sets name,
	 * helpText, type, hidden and required. Depending on the control, it also sets defaultValue,
	 * displaytype, isValueConcealed, cascade, value, multi-select, reportId, libsName, elementName
	 * and position.
	 */
	@SuppressWarnings({ "unused", "unchecked" })
	private static StringBuffer renderParameter(IGetParameterDefinitionTask task, IScalarParameterDefn param,
			IReportRunnable runnable, IParameterGroupDefn parent, int position,
			Boolean lastInGroup, int id, String name, String eleName,
			Map detailGroup) {

		// html String
		StringBuffer thisParamRow = new StringBuffer();

		String formattedParamLabel = null;

		// The visible label prefers prompt text; the input's name and id attributes always use the
		// raw parameter name.
		String paramName = param.getPromptText() != null ? param.getPromptText() : param.getName();
		// A help icon with the help text as its tooltip is added only when help text exists; it is
		// placed after the control at the end of the row.
		String icons = param.getHelpText() != null
				? "<span style='cursor:pointer;display:table-cell;' title='" + escapeHtml(param.getHelpText())
						+ "'><i class='fa fa-question iconSizeMedium iconColor'></i></span>"
				: "";
		// Multi-value parameters get the HTML multiple attribute on their select.
		String selectFieldParam = param.getScalarParameterType().equals("multi-value") ? "multiple" : "";

		// add parameter properties to detail group
		detailGroup.put("name", paramName);
		detailGroup.put("helpText", param.getHelpText() != null ? param.getHelpText() : "");

		String paramDataType;
		// Maps the BIRT data type to a Java class name, which is stored as type and written to the
		// row's data-type attribute. Unknown codes fall back to String.
		switch (param.getDataType()) {
		case (IParameterDefn.TYPE_STRING):
			paramDataType = java.lang.String.class.getCanonicalName();
			break;
		case (IParameterDefn.TYPE_ANY):
			paramDataType = java.lang.String.class.getCanonicalName();
			break;
		case (IParameterDefn.TYPE_FLOAT):
			paramDataType = java.lang.Float.class.getCanonicalName();
			break;
		case (IParameterDefn.TYPE_DECIMAL):
			paramDataType = "java.math.BigDecimal";
			break;
		case (IParameterDefn.TYPE_DATE_TIME):
			paramDataType = "java.sql.Timestamp";
			break;
		case (IParameterDefn.TYPE_BOOLEAN):
			paramDataType = java.lang.Boolean.class.getCanonicalName();
			break;
		case (IParameterDefn.TYPE_INTEGER):
			paramDataType = java.lang.Integer.class.getCanonicalName();
			break;
		case (IParameterDefn.TYPE_DATE):
			paramDataType = java.util.Date.class.getCanonicalName();
			break;
		case (IParameterDefn.TYPE_TIME):
			paramDataType = "java.sql.Time";
			break;
		default:
			paramDataType = java.lang.String.class.getCanonicalName();
		}
		detailGroup.put("type", paramDataType);
		detailGroup.put("hidden", param.isHidden());
		// Hidden parameters are still rendered but styled display:none, so their inputs stay in
		// the form.
		thisParamRow.append("<tr " + (param.isHidden() ? "style='display:none'" : "") + " data-type='" + paramDataType
				+ "'>");

		thisParamRow.append("<td class='ais-input-label' align='right' style='padding:5px;'>" + escapeHtml(paramName));
		detailGroup.put("required", param.isRequired());

		// Required parameters get a red asterisk after the label.
		if (param.isRequired()) {
			thisParamRow.append("<font color='Red'>*</font>");
		}
		thisParamRow.append("</td>");
		thisParamRow.append("<td style='display:table;'>");

		// string parameter without selection list
		if (0 == param.getControlType()) {
			// The declared default only signals that one exists; the value shown is the engine's
			// evaluated default, converted to text.
			String defaultValue = param.getDefaultValue() != null
					? task.getDefaultValue(task.getParameterDefn(param.getName())).toString() : "";
			detailGroup.put("defaultValue", defaultValue);
			// date and time values get a format check, everything else a plain input
			if (param.getDataType() == 7 || param.getDataType() == 8 || param.getDataType() == 4) {
				if (param.getDataType() == 7)
				{
					detailGroup.put("displaytype", "Date");
				}
				else if (param.getDataType() == 8)
				{
					detailGroup.put("displaytype", "Time");
				}
				else
				{
					detailGroup.put("displaytype", "DateTime");
				}
				// The handler checks the value in strict mode against a pattern chosen by data
				// type: YYYY-MM-DD for code 7, HH:mm:ss for code 8, and date plus time with
				// milliseconds for code 4. On failure it shows the sibling error span.
				String onblur = "onblur=\"(function(elem){ if(!moment(elem.value,'"+(param.getDataType() == 7?"YYYY-MM-DD": (param.getDataType() == 8) ? "HH:mm:ss":"YYYY-MM-DD HH:mm:ss.SSS") +"',true).isValid()) {$($(elem).siblings('.error')[0]).show();}   else {$($(elem).siblings('.error')[0]).hide();} return false; })(this);return false;\"";
				// The error span joins the configured general-param_message_date text with a
				// readable pattern; it starts hidden.
				String format = "<span class='error' style='display:none;'>"+AppConfig.allConfiguration.get("general-param_message_date").toString()+(param.getDataType() == 7?"yyyy-MM-dd": (param.getDataType() == 8) ? "hh:mm:ss":"yyyy-MM-dd HH:mm:ss.SSS") +" </span>";
				detailGroup.put("isValueConcealed", param.isValueConcealed());
				// Concealed values are rendered as a password input; all other inputs are plain
				// text.
				thisParamRow.append("<input data-report='birt' type='" + (param.isValueConcealed()?"password":"text") + "' name='" + escapeHtml(param.getName()) + "' " + "id='" + escapeHtml(param.getName()) + "' value='" + escapeHtml(defaultValue) + "'  class='paraClass' "+onblur+">"+format);
			} else {
				detailGroup.put("defaultValue", defaultValue);
				detailGroup.put("displaytype", "input");
				detailGroup.put("isValueConcealed", param.isValueConcealed());
				thisParamRow.append("<input data-report='birt' type='" + (param.isValueConcealed()?"password":"text") + "' name='" + escapeHtml(param.getName()) + "' " + "id='" + escapeHtml(param.getName()) + "' value='" + escapeHtml(defaultValue) + "'  class='paraClass'>");
			}
		} else { // string parameter with selection list and checkbox type
			
			// if contains cascading, use getSelectionListForCascadingGroup
			Collection<IParameterSelectionChoice> iplist = null;
			// A selection list is looked up for every control other than type 0. The cascade flag
			// decides whether the select gets update handlers below.
			Boolean cascade = false;
			if (parent != null && IParameterDefnBase.CASCADING_PARAMETER_GROUP == parent.getParameterType()) {
				// Asking with no key values returns only the first level's choices. Deeper levels
				// are filled later through the cascade update calls.
				iplist = task.getSelectionListForCascadingGroup(parent.getName(), new Object[0]);
				cascade = true;
				detailGroup.put("cascade", cascade);
			} else {
				// Parameters outside a cascading group get their own static or dynamic selection
				// list.
				iplist = task.getSelectionList(param.getName());
				detailGroup.put("cascade", cascade);
			}

			List valuesList = new ArrayList();
			Map<String, String>[] options = (Map<String, String>[]) null;

			// if has selection list
			if (iplist != null) {
				// if radio
				if (IScalarParameterDefn.RADIO_BUTTON == param.getControlType()) {
					// The counter is appended to each radio's id to keep ids distinct when labels
					// repeat: label "Yes" at index 2 gives id "Yes2".
					int index = 0;
					for (final IParameterSelectionChoice value : iplist) {
						index++;
						Map<String, String> optionValue = new HashMap<String, String>();
						// The default is recomputed for every choice but does not change within
						// the loop.
						String defaultValue = param.getDefaultValue() != null
								? task.getDefaultValue(task.getParameterDefn(param.getName())).toString() : "";
						
						detailGroup.put("defaultValue", defaultValue);
						detailGroup.put("displaytype", "radio");

						optionValue.put("value", ConditionUtils.formatParameter(value.getValue(), param.getDataType(),
								param.getDisplayFormat()));
						optionValue.put("label", value.getLabel());

						// The default is compared with the raw value's text, while the radio's
						// value attribute holds the formatted value.
						if (defaultValue.equals(value.getValue().toString())) {
							thisParamRow
									.append("<input data-report='birt' type='radio' value='"
											+ escapeHtml(ConditionUtils.formatParameter(value.getValue(), param.getDataType(),
													param.getDisplayFormat()))
											+ "' id='" + escapeHtml(value.getLabel() + index) + "' name='" + escapeHtml(param.getName())
											+ "' checked>" + escapeHtml(value.getLabel()));
						} else {
							thisParamRow
									.append("<input data-report='birt' type='radio' value='"
											+ escapeHtml(ConditionUtils.formatParameter(value.getValue(), param.getDataType(),
													param.getDisplayFormat()))
											+ "' id='" + escapeHtml(value.getLabel() + index) + "' name='" + escapeHtml(param.getName())
											+ "'>" + escapeHtml(value.getLabel()));
						}

						valuesList.add(optionValue);
					}

					detailGroup.put("value", valuesList);
				}

				else if (IScalarParameterDefn.CHECK_BOX == param.getControlType()) {
					detailGroup.put("displaytype", "checkbox");

					// A blank or missing default becomes "false", which leaves the box unchecked.
					String defaultValue = StringUtils.isNotBlank(param.getDefaultValue())
							? task.getDefaultValue(task.getParameterDefn(param.getName())).toString() : "false";
					detailGroup.put("value", defaultValue);

					// Clicking sets the value to "True" or "False", so the submitted text follows
					// the checked state.
					thisParamRow.append("<input data-report='birt' type='checkbox' value='" + escapeHtml(defaultValue) + "' id='"
							+ escapeHtml(param.getName()) + "' name='" + escapeHtml(param.getName()) + "' "
							+ (Boolean.valueOf(defaultValue).booleanValue() ? "checked" : "")
							+ " onclick='$(this).val(this.checked ? \"True\" : \"False\")'>");
				}
				// other types
				else {

					// These keys let a client rebuild the select and make its own cascade calls
					// for this report.
					detailGroup.put("multi-select", selectFieldParam);
					detailGroup.put("reportId", id);
					detailGroup.put("libsName", name);
					detailGroup.put("elementName", eleName);
					detailGroup.put("displaytype", "select");

					// Cascading selects get a position attribute and, except the last one, a
					// change handler that refreshes later levels.
					if (cascade) {
						detailGroup.put("position", position);
						if (!lastInGroup) {
							// When both name and eleName are null, the form came from
							// buildParameterForm. The inline script runs the update once
							// immediately, so later levels are filled when the form loads.
							if (name == null && eleName == null) {
								thisParamRow.append("<select data-report='birt' class='form-control' id='"
										+ escapeHtml(param.getName()) + "' position='" + position + "' name='" + escapeHtml(param.getName())
										+ "' " + selectFieldParam + " onchange='updateCasecadeParameter(\""
										+ escapeHtml(StringEscapeUtils.escapeJavaScript(param.getName())) + "\",\"" + id + "\")' style='min-width:250px;'>"
										+ " <script>updateCasecadeParameter(\"" + StringEscapeUtils.escapeJavaScript(param.getName()) + "\",\"" + id
										+ "\")</script>");
							} else {
								thisParamRow.append("<select data-report='birt' class='form-control' id='"
										+ escapeHtml(param.getName()) + "' position='" + position + "' name='" + escapeHtml(param.getName())
										+ "' " + selectFieldParam + " onchange='updateRofCasecadeParameter(\""
										+ escapeHtml(StringEscapeUtils.escapeJavaScript(param.getName())) + "\",\"" + id + "\",\""
										+ escapeHtml(StringEscapeUtils.escapeJavaScript(name)) + "\",\""
										+ escapeHtml(StringEscapeUtils.escapeJavaScript(eleName))
										+ "\")' style='min-width:250px;'>"
										+ " <script>updateRofCasecadeParameter(\"" + StringEscapeUtils.escapeJavaScript(param.getName()) + "\",\"" + id
										+ "\",\"" + StringEscapeUtils.escapeJavaScript(name) + "\",\""
										+ StringEscapeUtils.escapeJavaScript(eleName) + "\")</script>");
							}
						} else {
							// The last level gets no handler, because no level depends on it.
							thisParamRow.append("<select data-report='birt' class='form-control' " + selectFieldParam
									+ " id='" + escapeHtml(param.getName()) + "' position='" + position + "' name='"
									+ escapeHtml(param.getName()) + "' style='min-width:250px;'>");

						}
						// The leading empty option leaves a cascading select with no initial
						// choice until the user or the update call sets one.
						thisParamRow.append("<option></option>");
					} else {
						thisParamRow.append("<select data-report='birt' class='form-control' id='" + escapeHtml(param.getName())
								+ "' name='" + escapeHtml(param.getName()) + "' " + selectFieldParam + " style='min-width:250px;'>");
					}

					// Choices are listed server-side only for position 1. Non-cascading selects
					// are always at position 1, and deeper cascading levels stay empty until
					// updated.
					if (position == 1) {

						String defaultValue = param.getDefaultValue() != null
								? task.getDefaultValue(task.getParameterDefn(param.getName())).toString() : "";
						detailGroup.put("defaultValue", defaultValue);
						for (final IParameterSelectionChoice value : iplist) {

							Map<String, String> optionValue = new HashMap<String, String>();
							String label = value.getLabel() != null ? value.getLabel()
									: ConditionUtils.formatParameter(value.getValue(), param.getDataType(),
											param.getDisplayFormat());
							optionValue.put("value", ConditionUtils.formatParameter(value.getValue(),
									param.getDataType(), param.getDisplayFormat()));
							optionValue.put("label", label);

							// An option is preselected when the default is not blank and equals
							// the formatted value.
							thisParamRow.append(
									"<option value='" + escapeHtml(ConditionUtils.formatParameter(value.getValue(),
											param.getDataType(), param.getDisplayFormat())) + "' "
											+ ((StringUtils.isNotBlank(defaultValue) && defaultValue
													.equals(ConditionUtils.formatParameter(value.getValue(),
															param.getDataType(), param.getDisplayFormat())))
																	? "selected='selected'"
																	: "") + ">"
											+ escapeHtml(label) + "</option>");
							valuesList.add(optionValue);
						}
						detailGroup.put("value", valuesList);
					}
					// The select is always closed, even when no options were written.
					thisParamRow.append("</select>");
				}
			}
		}

		// Every row ends with the help icon, if any, followed by the closing cell and row tags,
		// whichever control was rendered.
		thisParamRow.append(icons + "</td></tr>");
		return thisParamRow;
	}

	/**
	 * Null passes through as null. Apache Commons Lang escapeHtml does not encode the apostrophe,
	 * so it is replaced with &#39; because attribute values here are single-quoted.
	 */
	private static String escapeHtml(String value) {
		if (value == null) {
			return null;
		}
		return StringEscapeUtils.escapeHtml(value).replace("'", "&#39;");
	}

}
