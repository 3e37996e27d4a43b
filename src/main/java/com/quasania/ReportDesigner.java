/*
 * Builds, edits and renders BIRT report designs. Instance methods open or create a design through
 * a design-engine session, list library components and parameters, copy library elements and
 * parameters into a design, and move or drop body items, saving after each change. The static
 * renderReport path parses a JSON layout, creates a design from a stored template, appends one
 * generated item per layout entry (tables, charts, images, text, pivot grids, library elements,
 * annotations), then runs and renders it to the servlet response or saves it as a design file.
 * Each generated data set is scripted, and its scripts read per-item settings from a thread-local
 * map that the renderer passes to the task's app context under the key "map".
 */
package com.quasania;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ibm.icu.util.Calendar;
import com.ibm.icu.util.ULocale;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;
import org.eclipse.birt.chart.examples.radar.model.type.RadarSeries;
import org.eclipse.birt.chart.examples.radar.model.type.impl.RadarSeriesImpl;
import org.eclipse.birt.chart.model.Chart;
import org.eclipse.birt.chart.model.ChartWithAxes;
import org.eclipse.birt.chart.model.ChartWithoutAxes;
import org.eclipse.birt.chart.model.DialChart;
import org.eclipse.birt.chart.model.attribute.Anchor;
import org.eclipse.birt.chart.model.attribute.AttributeFactory;
import org.eclipse.birt.chart.model.attribute.AxisType;
import org.eclipse.birt.chart.model.attribute.ChartDimension;
import org.eclipse.birt.chart.model.attribute.DataType;
import org.eclipse.birt.chart.model.attribute.DateFormatDetail;
import org.eclipse.birt.chart.model.attribute.DateFormatSpecifier;
import org.eclipse.birt.chart.model.attribute.DateFormatType;
import org.eclipse.birt.chart.model.attribute.GroupingUnitType;
import org.eclipse.birt.chart.model.attribute.IntersectionType;
import org.eclipse.birt.chart.model.attribute.LegendItemType;
import org.eclipse.birt.chart.model.attribute.LineAttributes;
import org.eclipse.birt.chart.model.attribute.LineDecorator;
import org.eclipse.birt.chart.model.attribute.LineStyle;
import org.eclipse.birt.chart.model.attribute.Marker;
import org.eclipse.birt.chart.model.attribute.MarkerType;
import org.eclipse.birt.chart.model.attribute.NumberFormatSpecifier;
import org.eclipse.birt.chart.model.attribute.Orientation;
import org.eclipse.birt.chart.model.attribute.Position;
import org.eclipse.birt.chart.model.attribute.RiserType;
import org.eclipse.birt.chart.model.attribute.TickStyle;
import org.eclipse.birt.chart.model.attribute.impl.BoundsImpl;
import org.eclipse.birt.chart.model.attribute.impl.ColorDefinitionImpl;
import org.eclipse.birt.chart.model.attribute.impl.GradientImpl;
import org.eclipse.birt.chart.model.attribute.impl.LineAttributesImpl;
import org.eclipse.birt.chart.model.attribute.impl.NumberFormatSpecifierImpl;
import org.eclipse.birt.chart.model.component.Axis;
import org.eclipse.birt.chart.model.component.DialRegion;
import org.eclipse.birt.chart.model.component.Series;
import org.eclipse.birt.chart.model.component.impl.AxisImpl;
import org.eclipse.birt.chart.model.component.impl.DialRegionImpl;
import org.eclipse.birt.chart.model.component.impl.SeriesImpl;
import org.eclipse.birt.chart.model.data.BaseSampleData;
import org.eclipse.birt.chart.model.data.DataFactory;
import org.eclipse.birt.chart.model.data.OrthogonalSampleData;
import org.eclipse.birt.chart.model.data.Query;
import org.eclipse.birt.chart.model.data.SampleData;
import org.eclipse.birt.chart.model.data.SeriesDefinition;
import org.eclipse.birt.chart.model.data.SeriesGrouping;
import org.eclipse.birt.chart.model.data.impl.QueryImpl;
import org.eclipse.birt.chart.model.data.impl.SeriesDefinitionImpl;
import org.eclipse.birt.chart.model.impl.ChartWithAxesImpl;
import org.eclipse.birt.chart.model.impl.ChartWithoutAxesImpl;
import org.eclipse.birt.chart.model.impl.DialChartImpl;
import org.eclipse.birt.chart.model.layout.Legend;
import org.eclipse.birt.chart.model.type.AreaSeries;
import org.eclipse.birt.chart.model.type.BarSeries;
import org.eclipse.birt.chart.model.type.BubbleSeries;
import org.eclipse.birt.chart.model.type.DialSeries;
import org.eclipse.birt.chart.model.type.DifferenceSeries;
import org.eclipse.birt.chart.model.type.GanttSeries;
import org.eclipse.birt.chart.model.type.LineSeries;
import org.eclipse.birt.chart.model.type.PieSeries;
import org.eclipse.birt.chart.model.type.ScatterSeries;
import org.eclipse.birt.chart.model.type.StockSeries;
import org.eclipse.birt.chart.model.type.impl.AreaSeriesImpl;
import org.eclipse.birt.chart.model.type.impl.BarSeriesImpl;
import org.eclipse.birt.chart.model.type.impl.BubbleSeriesImpl;
import org.eclipse.birt.chart.model.type.impl.DialSeriesImpl;
import org.eclipse.birt.chart.model.type.impl.DifferenceSeriesImpl;
import org.eclipse.birt.chart.model.type.impl.GanttSeriesImpl;
import org.eclipse.birt.chart.model.type.impl.LineSeriesImpl;
import org.eclipse.birt.chart.model.type.impl.PieSeriesImpl;
import org.eclipse.birt.chart.model.type.impl.ScatterSeriesImpl;
import org.eclipse.birt.chart.model.type.impl.StockSeriesImpl;
import org.eclipse.birt.report.engine.api.EXCELRenderOption;
import org.eclipse.birt.report.engine.api.HTMLRenderOption;
import org.eclipse.birt.report.engine.api.HTMLServerImageHandler;
import org.eclipse.birt.report.engine.api.IImage;
import org.eclipse.birt.report.engine.api.IReportEngine;
import org.eclipse.birt.report.engine.api.IReportRunnable;
import org.eclipse.birt.report.engine.api.IRunAndRenderTask;
import org.eclipse.birt.report.engine.api.PDFRenderOption;
import org.eclipse.birt.report.model.api.CascadingParameterGroupHandle;
import org.eclipse.birt.report.model.api.CellHandle;
import org.eclipse.birt.report.model.api.ColumnHandle;
import org.eclipse.birt.report.model.api.DataItemHandle;
import org.eclipse.birt.report.model.api.DesignFileException;
import org.eclipse.birt.report.model.api.ElementFactory;
import org.eclipse.birt.report.model.api.ExtendedItemHandle;
import org.eclipse.birt.report.model.api.GridHandle;
import org.eclipse.birt.report.model.api.ImageHandle;
import org.eclipse.birt.report.model.api.LabelHandle;
import org.eclipse.birt.report.model.api.LibraryHandle;
import org.eclipse.birt.report.model.api.ListHandle;
import org.eclipse.birt.report.model.api.MasterPageHandle;
import org.eclipse.birt.report.model.api.ParameterHandle;
import org.eclipse.birt.report.model.api.PropertyHandle;
import org.eclipse.birt.report.model.api.ReportDesignHandle;
import org.eclipse.birt.report.model.api.ReportItemHandle;
import org.eclipse.birt.report.model.api.RowHandle;
import org.eclipse.birt.report.model.api.ScalarParameterHandle;
import org.eclipse.birt.report.model.api.ScriptDataSetHandle;
import org.eclipse.birt.report.model.api.SessionHandle;
import org.eclipse.birt.report.model.api.SharedStyleHandle;
import org.eclipse.birt.report.model.api.StructureFactory;
import org.eclipse.birt.report.model.api.TableGroupHandle;
import org.eclipse.birt.report.model.api.TableHandle;
import org.eclipse.birt.report.model.api.TextItemHandle;
import org.eclipse.birt.report.model.api.activity.SemanticException;
import org.eclipse.birt.report.model.api.elements.structures.ComputedColumn;
import org.eclipse.birt.report.model.api.elements.structures.EmbeddedImage;
import org.eclipse.birt.report.model.api.elements.structures.FilterCondition;
import org.eclipse.birt.report.model.api.elements.structures.ResultSetColumn;
import org.eclipse.birt.report.model.api.elements.structures.SortKey;
import org.eclipse.birt.report.model.api.extension.ExtendedElementException;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.util.StringUtils;

/**
 * Static members carry the render pipeline and share the thread-local context; instance methods
 * edit designs on disk through the session held in the one field.
 */
public class ReportDesigner {
	/**
	 * Replaced on every openLibrary or openOrCreateDesign call, so a session opened by an earlier
	 * call on the same instance can no longer be reached through this field.
	 */
	SessionHandle sessionHandle = null;

	/**
	 * Opens a library file in a new English-locale session. The session's resource folder is built
	 * from the repository root, a slash, vdcId and the RESOURCES category, in that order, so
	 * relative resource references in the library resolve under that tenant's folder. Throws
	 * DesignFileException when the file cannot be opened as a library.
	 */
	public LibraryHandle openLibrary(String rptName, String fileFolderId, String vdcId) throws DesignFileException {

		// A new session is created on each call; designs and libraries opened earlier stay in
		// their own sessions.
		sessionHandle = BirtEngineManager.getInstance().getDesignEngine().newSessionHandle(ULocale.ENGLISH);
		sessionHandle.setResourceFolder(
				AppConfig.REPOSITORYLOCATION_PATH + "/" + vdcId + AppConfig.getCategory("RESOURCES"));
		LibraryHandle libraryHandle = sessionHandle.openLibrary(rptName);

		return libraryHandle;
	}


	/**
	 * Returns a design handle bound to rptName. With isUpload equal to "true" the file must
	 * already exist and is opened. Any other value, null included, builds a new design and saves
	 * it at once as rptName, replacing any file at that path, so later save() calls on the handle
	 * write back to the same path.
	 */
	public ReportDesignHandle openOrCreateDesign(String rptName, String isUpload) throws Exception {

		ReportDesignHandle report = null;
		sessionHandle = BirtEngineManager.getInstance().getDesignEngine().newSessionHandle(ULocale.ENGLISH);
		// Unlike openLibrary, the resource folder here is the RESOURCES category value alone,
		// without the repository path or a tenant folder in front of it.
		sessionHandle.setResourceFolder(AppConfig.getCategory("RESOURCES"));
		// Testing the literal first sends a null isUpload to the create branch instead of
		// throwing.
		if ("true".equals(isUpload)) {
			report = sessionHandle.openDesign(rptName);

		} else {
			// When Template.rpttemplate exists under the repository's resources folder, new
			// designs start from its master pages, styles and layout; without it the design starts
			// empty.
			boolean templateExists = Files.exists(Paths
					.get(AppConfig.REPOSITORYLOCATION_PATH + AppConfig.getCategory("RESOURCES") + "/Template.rpttemplate"));
			if (templateExists) {
				report = sessionHandle.createDesignFromTemplate(
						AppConfig.REPOSITORYLOCATION_PATH + AppConfig.getCategory("RESOURCES") + "/Template.rpttemplate");
			} else {
				report = sessionHandle.createDesign();
			}
			// Saving right away makes rptName the design's file name, and later save() calls on
			// this handle depend on that.
			report.saveAs(rptName);
		}
		return report;
	}

	/**
	 * Tags each top-level library component with a suffix for its kind: ";gh" grid, ";th" table,
	 * ";lh" list, ";ch" chart, ";cth" crosstab. For example, a table named Sales comes back as
	 * "Sales;th". Components of other kinds, and extended items whose extension is neither chart
	 * nor crosstab, are left out. The list follows the library's component order.
	 */
	public List<String> getLibraryElementNames(LibraryHandle libraryHandle) throws DesignFileException {
		ArrayList<String> elementNames = new ArrayList<String>();
		// Only the component slot is walked; items nested inside a grid or table are not visited.
		Iterator<Object> components = libraryHandle.getComponents().iterator();
		while (components.hasNext()) {
			Object component = components.next();

			if (component instanceof org.eclipse.birt.report.model.api.GridHandle) {

				org.eclipse.birt.report.model.api.GridHandle gridHandle = (GridHandle) component;
				elementNames.add(gridHandle.getName() + ";gh");

			} else if (component instanceof org.eclipse.birt.report.model.api.TableHandle) {

				org.eclipse.birt.report.model.api.TableHandle tableHandle = (TableHandle) component;
				elementNames.add(tableHandle.getName() + ";th");

			} else if (component instanceof org.eclipse.birt.report.model.api.ListHandle) {

				org.eclipse.birt.report.model.api.ListHandle listHandle = (ListHandle) component;
				elementNames.add(listHandle.getName() + ";lh");

			} else if (component instanceof org.eclipse.birt.report.model.api.ExtendedItemHandle) {

				org.eclipse.birt.report.model.api.ExtendedItemHandle extendedItem = (ExtendedItemHandle) component;
				// Extension names are compared without regard to case, so "chart" and "Chart" both
				// produce the ";ch" tag.
				if (extendedItem.getExtensionName().equalsIgnoreCase("Chart")) {
					elementNames.add(extendedItem.getName() + ";ch");
				}
				if (extendedItem.getExtensionName().equalsIgnoreCase("Crosstab")) {
					elementNames.add(extendedItem.getName() + ";cth");
				}
			}

		}
		return elementNames;

	}

	/**
	 * Lists, in library order, the names of scalar parameters and cascading parameter groups;
	 * other entries from getAllParameters are skipped. An empty library gives an empty list, not
	 * null.
	 */
	public ArrayList<String> listParameterNames(LibraryHandle libraryHandle) throws DesignFileException {

		ArrayList<String> parameterNames = new ArrayList<String>();
		List<Object> libraryContents = libraryHandle.getAllParameters();
		for (int i = 0; i < libraryContents.size(); i++) {

			if (libraryContents.get(i) instanceof org.eclipse.birt.report.model.api.ScalarParameterHandle) {
				ScalarParameterHandle scalarParameterHandle = (ScalarParameterHandle) libraryContents.get(i);
				parameterNames.add(scalarParameterHandle.getName());

			} else if (libraryContents.get(i) instanceof org.eclipse.birt.report.model.api.CascadingParameterGroupHandle) {
				CascadingParameterGroupHandle cascadingParameterGroupHandle = (CascadingParameterGroupHandle) libraryContents
						.get(i);
				parameterNames.add(cascadingParameterGroupHandle.getName());

			}
		}

		return parameterNames;
	}

	/**
	 * Opens an existing design (isUpload is fixed to "true") and returns a map with the keys
	 * "libraries", "parameters" and "elements". Each value is a list when the design has at least
	 * one such entry and null when it has none, so callers must check for null rather than for an
	 * empty list.
	 */
	public Map<String, Object> describeDesign(String reportDesignPath) throws Exception {
		Map<String, Object> reportDetails = new HashMap<>();
		List<String> libraryResponse = null;
		List<String> parameterResponse = null;
		List<String> elementsResponse = null;
		ReportDesignHandle design = this.openOrCreateDesign(reportDesignPath, "true");
		List<LibraryHandle> libraryRefs = design.getAllLibraries();
		Iterator<LibraryHandle> libraries = libraryRefs.iterator();
		// The list is created only when at least one entry exists; with no libraries the key is
		// stored with a null value.
		if (libraries.hasNext()) {
			libraryResponse = new ArrayList<>();
		}
		LibraryHandle libraryHandle = null;
		while (libraries.hasNext()) {
			libraryHandle = libraries.next();

			String libraryName = libraryHandle.getFileName();
			// Keeps the text after the last slash: "/repo/res/common.rptlibrary" gives
			// "common.rptlibrary". A name with no slash has lastIndexOf -1, so the whole name is
			// kept.
			libraryResponse.add(libraryName.substring(libraryName.lastIndexOf('/') + 1));

		}
		reportDetails.put("libraries", libraryResponse);
		// Scalar parameters and cascading groups add their names; other entries in the parameter
		// slot are ignored.
		Iterator<Object> parameters = design.getParameters().iterator();
		if (parameters.hasNext()) {
			parameterResponse = new ArrayList<>();
		}
		while (parameters.hasNext()) {
			Object parameter = parameters.next();
			if (parameter instanceof org.eclipse.birt.report.model.api.ScalarParameterHandle) {
				ScalarParameterHandle scalarParameterHandle = (ScalarParameterHandle) parameter;
				parameterResponse.add(scalarParameterHandle.getName());

			} else if (parameter instanceof org.eclipse.birt.report.model.api.CascadingParameterGroupHandle) {
				CascadingParameterGroupHandle cascadingParameterGroupHandle = (CascadingParameterGroupHandle) parameter;
				parameterResponse.add(cascadingParameterGroupHandle.getName());

			}
		}

		reportDetails.put("parameters", parameterResponse);
		// Walks the body slot in layout order, one entry per top-level item.
		Iterator<ReportItemHandle> element = design.getBody().iterator();
		if (element.hasNext()) {
			elementsResponse = new ArrayList<>();
		}

		ReportItemHandle reportItem = null;
		while (element.hasNext()) {
			reportItem = element.next();
			// A named item reports its name. An unnamed item reports a label for its handle type;
			// an extended item reports its extension name (for example "Chart"); any other report
			// item reports "ReportItem".
			if (reportItem.getName() != null) {
				elementsResponse.add(reportItem.getName());
			} else {

				if (reportItem instanceof org.eclipse.birt.report.model.api.GridHandle) {
					elementsResponse.add("Grid");
				} else if (reportItem instanceof org.eclipse.birt.report.model.api.TableHandle) {
					elementsResponse.add("Table");
				} else if (reportItem instanceof org.eclipse.birt.report.model.api.ListHandle) {
					elementsResponse.add("List");
				} else if (reportItem instanceof org.eclipse.birt.report.model.api.AutoTextHandle) {
					elementsResponse.add("AutoText");
				} else if (reportItem instanceof org.eclipse.birt.report.model.api.DataItemHandle) {
					elementsResponse.add("DataItem");
				} else if (reportItem instanceof org.eclipse.birt.report.model.api.FreeFormHandle) {
					elementsResponse.add("FreeForm");
				} else if (reportItem instanceof org.eclipse.birt.report.model.api.ImageHandle) {
					elementsResponse.add("Image");
				} else if (reportItem instanceof org.eclipse.birt.report.model.api.LabelHandle) {
					elementsResponse.add("Label");
				} else if (reportItem instanceof org.eclipse.birt.report.model.api.LineHandle) {
					elementsResponse.add("Line");
				} else if (reportItem instanceof org.eclipse.birt.report.model.api.TextDataHandle) {
					elementsResponse.add("TextData");
				} else if (reportItem instanceof org.eclipse.birt.report.model.api.TextItemHandle) {
					elementsResponse.add("TextItem");
				} else if (reportItem instanceof org.eclipse.birt.report.model.api.RectangleHandle) {
					elementsResponse.add("Rectangle");
				} else if (reportItem instanceof org.eclipse.birt.report.model.api.ExtendedItemHandle) {
					ExtendedItemHandle exEx = (ExtendedItemHandle) reportItem;
					elementsResponse.add(exEx.getExtensionName());
				} else {
					elementsResponse.add("ReportItem");
				}
			}

		}
		reportDetails.put("elements", elementsResponse);
		return reportDetails;
	}

	/**
	 * Adds a copy of one library element to an existing or new design at body position idx, brings
	 * along the library's parameters, then saves and closes the design. The library is included
	 * from libraryLoc under the alias libraryName only when the design does not already know that
	 * alias. If the alias still cannot be resolved, the design is only saved and closed.
	 */
	public void insertElementFromLibrary(String reportDesignPath, String libraryName, String libraryGridName, int idx , String isUpload, String libraryLoc)
			throws Exception {
		ReportDesignHandle reportDesignHandle = this.openOrCreateDesign(reportDesignPath, isUpload);
		if (reportDesignHandle != null) {
		if(reportDesignHandle.getLibrary(libraryName)==null) {
			// includeLibrary records the file path and namespace in the design; getLibrary below
			// then resolves the included library by that namespace.
			reportDesignHandle.includeLibrary(libraryLoc, libraryName);
		}
		LibraryHandle libraryHandle = reportDesignHandle.getLibrary(libraryName);
		
		if(libraryHandle !=null) {
			ElementFactory elementFactory = reportDesignHandle.getElementFactory();
			// findElement looks the element up by name. The cast requires the library element to
			// be a report item, and newElementFrom builds a design element derived from it under
			// the same name.
			ReportItemHandle gridHandle = (ReportItemHandle) libraryHandle.findElement(libraryGridName);
			// idx is the zero-based position among the body items already present.
			reportDesignHandle.getBody().add((ReportItemHandle) elementFactory.newElementFrom(gridHandle, libraryGridName), idx);	
		
		
			// Every scalar parameter and cascading parameter group of the library is considered,
			// not only those the copied element uses.
			Iterator<Object> libraryParams = libraryHandle.getParametersAndParameterGroups().iterator();
			while (libraryParams.hasNext()) {
				Object libParam = libraryParams.next();
				if (libParam instanceof org.eclipse.birt.report.model.api.ScalarParameterHandle) {
					ScalarParameterHandle scalarParameterHandle = (ScalarParameterHandle) libParam;
					String paramName = scalarParameterHandle.getName();
					// A parameter whose name the design already has is left alone, so repeated
					// inserts from the same library do not add duplicates.
					if(reportDesignHandle.findParameter(paramName)==null) {
						ScalarParameterHandle parmHd = (ScalarParameterHandle) reportDesignHandle.getElementFactory().newElementFrom(libraryHandle.findParameter(paramName), paramName);
						reportDesignHandle.getParameters().add(parmHd);
					}
				} else if (libParam instanceof org.eclipse.birt.report.model.api.CascadingParameterGroupHandle) {
					CascadingParameterGroupHandle cascadingParameterGroupHandle = (CascadingParameterGroupHandle) libParam;
					String paramName = cascadingParameterGroupHandle.getName();
					if(reportDesignHandle.findParameter(paramName)==null) {
						CascadingParameterGroupHandle parmHd = (CascadingParameterGroupHandle) reportDesignHandle.getElementFactory().newElementFrom(libraryHandle.findCascadingParameterGroup(paramName), paramName);
						reportDesignHandle.getParameters().add(parmHd);
					}
				}
			}
		}
		// save writes to the file the handle was opened from or saved as; close then releases the
		// design.
		reportDesignHandle.save();
		reportDesignHandle.close();
		}
	}

	/**
	 * Copies one named parameter from a library into the design and saves it. The library file is
	 * found under LIBRARIES_PATH: for example, libraryName "Finance" becomes LIBRARIES_PATH +
	 * "/Finance.rptlibrary". A parameter already present by name is not copied again, but the
	 * design is still saved.
	 */
	public void addParameterFromLibrary(String reportDesignPath, String libraryName, String libraryParamName, String isUpload)
			throws Exception {
		ReportDesignHandle reportDesignHandle = this.openOrCreateDesign(reportDesignPath, isUpload);
		if(reportDesignHandle.getLibrary(libraryName)==null) {
			reportDesignHandle.includeLibrary(AppConfig.LIBRARIES_PATH + "/" + libraryName + ".rptlibrary", libraryName);
		}
		if(reportDesignHandle.findParameter(libraryParamName)==null) {
			// The library's findParameter returns the handle from which newElementFrom derives the
			// design copy, keeping the library's name.
			ParameterHandle parmHd = (ParameterHandle) reportDesignHandle.getElementFactory().newElementFrom(reportDesignHandle.getLibrary(libraryName).findParameter(libraryParamName), libraryParamName);
			reportDesignHandle.getParameters().add(parmHd);
		}
		reportDesignHandle.save();
		reportDesignHandle.close();
	}

	/**
	 * rowNo and newPosition are zero-based indexes in the body slot, and moveTo moves the item
	 * within that slot. An out-of-range rowNo throws from the list access before anything is
	 * saved.
	 */
	public void moveBodyElement(int rowNo, int newPosition, String reportDesignPath) throws Exception {
		ReportDesignHandle reportDesignHandle = this.openOrCreateDesign(reportDesignPath, "true");
		reportDesignHandle.getBody().get(rowNo).moveTo(newPosition);
		reportDesignHandle.save();
		reportDesignHandle.close();
	}

	/**
	 * Removes the body item at zero-based index rowNo; dropAndClear also clears references other
	 * elements hold to it before the design is saved.
	 */
	public void dropBodyElement(int rowNo, String reportDesignPath) throws Exception {

		ReportDesignHandle reportDesignHandle = this.openOrCreateDesign(reportDesignPath, "true");
		reportDesignHandle.getBody().get(rowNo).dropAndClear();
		reportDesignHandle.save();
		reportDesignHandle.close();
	}

	/**
	 * Returns 1 when the "data" value was written, -1 when the map has no "data" key, and 0 when
	 * writing fails, after logging the error. The file is created if absent and truncated if
	 * present, so no earlier content remains. A "data" key mapped to null also ends in the 0
	 * branch.
	 */
	public static int writeDataToFile(Map<String,Object> dataMap, String absolutePath)	{
		try {
			if(dataMap.containsKey("data")) {
				// The value's toString() is written as UTF-8 bytes; for example, a Map value {a=1}
				// is written as the text "{a=1}", not as JSON.
				Files.write(Paths.get(absolutePath), dataMap.get("data").toString().getBytes("utf-8"),StandardOpenOption.CREATE,
						StandardOpenOption.TRUNCATE_EXISTING);
				return 1;
			}else
				return -1;
		}catch(Exception e) {
			AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, ReportDesigner.class, e.getMessage(), e);
			return 0;
		}
	}

	/**
	 * Returns the whole file as text, or null when the path does not exist or reading fails (the
	 * error is logged). The bytes are decoded with the platform default charset.
	 */
	public static String readFileText(String absolutePath)	{
		try {
			File targetFile = Paths.get(absolutePath).toFile();
			if(!targetFile.exists()) {
				return null;
			}
			return new String(Files.readAllBytes(Paths.get(absolutePath)));
		}catch(Exception e) {
			AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, ReportDesigner.class, e.getMessage(), e);
			return null;
		}
	}

	/**
	 * Builds a separate design in its own session, includes the library named by reportObj "name"
	 * from libraryLocPath, copies the element named "eleName" into its body together with the
	 * library's parameters, and asks BirtReportRunner for parameter data. Returns a map with a
	 * "parameters" entry, an empty map when the library cannot be resolved, or null when anything
	 * throws; in that case the stack trace is printed, not logged.
	 */
	public static Map<String, Object> renderLibraryElement(Map<String,Object> reportObj, String libraryLocPath, String dc, String repositoryPath) {
		try {
			Map<String, Object> modelAndMap = new HashMap();
			// This session has no resource folder set and is separate from any session held by an
			// instance.
			SessionHandle sessionHandle = BirtEngineManager.getInstance().getDesignEngine().newSessionHandle(ULocale.ENGLISH);
			ReportDesignHandle reportDesignHandle = sessionHandle.createDesign();
		    ElementFactory designFactory = reportDesignHandle.getElementFactory();
			// The report engine is looked up per dc and repositoryPath, the same way renderReport
			// gets its engine.
			IReportEngine engine = BirtEngineManager.getInstance().getReportEngine(dc, repositoryPath);
			IReportRunnable runnable = engine.openReportDesign(reportDesignHandle);
			String libName = reportObj.get("name").toString();
			if(reportDesignHandle.getLibrary(libName)==null) {
				reportDesignHandle.includeLibrary(libraryLocPath, libName);
			}
			LibraryHandle libraryHandle = reportDesignHandle.getLibrary(libName);

			if(libraryHandle !=null) {
				ReportItemHandle gridHandle = (ReportItemHandle) libraryHandle.findElement(reportObj.get("eleName").toString());
				// The copy is appended to the end of the new design's body.
				reportDesignHandle.getBody().add((ReportItemHandle) designFactory.newElementFrom(gridHandle, reportObj.get("eleName").toString()));


				Iterator<Object> libraryParams = libraryHandle.getParametersAndParameterGroups().iterator();
				while (libraryParams.hasNext()) {
					Object libParam = libraryParams.next();
					if (libParam instanceof org.eclipse.birt.report.model.api.ScalarParameterHandle) {
						ScalarParameterHandle scalarParameterHandle = (ScalarParameterHandle) libParam;
						String paramName = scalarParameterHandle.getName();
						if(reportDesignHandle.findParameter(paramName)==null) {
							ScalarParameterHandle parmHd = (ScalarParameterHandle) reportDesignHandle.getElementFactory().newElementFrom(libraryHandle.findParameter(paramName), paramName);
							reportDesignHandle.getParameters().add(parmHd);
						}
					} else if (libParam instanceof org.eclipse.birt.report.model.api.CascadingParameterGroupHandle) {
						CascadingParameterGroupHandle cascadingParameterGroupHandle = (CascadingParameterGroupHandle) libParam;
						String paramName = cascadingParameterGroupHandle.getName();
						if(reportDesignHandle.findCascadingParameterGroup(paramName)==null) {
							CascadingParameterGroupHandle parmHd = (CascadingParameterGroupHandle) reportDesignHandle.getElementFactory().newElementFrom(libraryHandle.findCascadingParameterGroup(paramName), paramName);
							reportDesignHandle.getParameters().add(parmHd);
						}
					}
				}
				BirtReportRunner runner = new BirtReportRunner(dc, repositoryPath);
				// A "cascade" value of "1" selects cascading options; any other value, such as
				// "0", selects plain parameter details. A missing "cascade" key throws, and the
				// method returns null.
				if(!reportObj.get("cascade").toString().equals("1")){
					modelAndMap.put("parameters", runner.getParameterDetailsFor(reportObj, engine, runnable,libraryLocPath));
				}else{
					modelAndMap.put("parameters", runner.getCascadeOptionsFor(engine, runnable,libraryLocPath,reportObj));
				}
			}
			// Closes the design, then every design still open in this session.
			reportDesignHandle.close();
			sessionHandle.closeAll(true);
			return modelAndMap;
		}catch(Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Per-thread context that the generated data set scripts read at run time. setDataSetName
	 * installs a fresh map holding "dsname". Each add* builder then stores its item's settings
	 * under that item's data set name, and renderReport passes the same map to the task as the
	 * app-context entry "map". A builder called on a thread that never called setDataSetName gets
	 * null here and fails with a NullPointerException, which it logs.
	 */
	private static final ThreadLocal<HashMap<String, Object>> dataSetContext = new ThreadLocal<HashMap<String, Object>>();

	/**
	 * Replaces this thread's map rather than clearing it, so entries from an earlier render on the
	 * same thread are dropped, while a map already handed to a finished task is not changed.
	 */
	public static void setDataSetName(String dataSetName) {
		dataSetContext.set(new HashMap<String,Object>());
		dataSetContext.get().put("dsname",dataSetName);
	}

	/**
	 * Returns this thread's current map, or null if setDataSetName has not yet run on this thread.
	 */
	public static HashMap<String, Object> getDataSetContext(){
		return dataSetContext.get();
	}

	private static boolean enabled = true;

	/**
	 * Renders one layout to the HTTP response, or saves it as a design file when outputType is
	 * "rptdesign". reportObj "data" is JSON text with "rofTemplate", "tabs", "tabProperties" and
	 * "reportParams". Returns 1 when the run or save path finishes. Returns -1 when no template is
	 * given, the template file is missing, or any step throws; the error is logged.
	 */
	public static int renderReport(Map<String,Object> reportObj, String owner,String outputType,int recordLimit,
								   HttpServletResponse response,String dc,String repositoryPath,String dataSetName,String uName) {
		
		// Must run before any builder, because the builders store their data set settings in the
		// map this call creates.
		setDataSetName(dataSetName);
		String sourceReportPath=null;
		try {
			ObjectMapper mapper = new ObjectMapper();
			// "data" holds the layout as JSON text; a missing "data" key throws, and the method
			// returns -1.
			JsonNode dataSet = mapper.readTree(reportObj.get("data").toString());

			JsonNode templates = dataSet.path("rofTemplate");
			IReportEngine engine = null;
			// Both a missing "rofTemplate" and an empty array fail here, because path(0) on either
			// one gives a missing node.
			if (templates.isMissingNode() || templates.path(0).isMissingNode()) {
				return -1;
			} else {
				// The template's stored location comes from the file DAO, looked up by the first
				// template's numeric "id", and is appended to the repository root, "/" and
				// repositoryPath. A non-numeric or empty id throws NumberFormatException, and the
				// method returns -1.
				sourceReportPath=AppConfig.REPOSITORYLOCATION_PATH + "/" + repositoryPath
								+ DaoFactory.getFileFolderDao(AppConfig.DATABASE, dc, repositoryPath)
								.getAbsoluteFilePath(Integer.valueOf(templates.path(0).path("id").asText()));
				File targetFile = Paths
						.get(sourceReportPath)
						.toFile();
						
				if(!targetFile.exists()) {
					return -1;
				}else {
					SessionHandle sessionHandle = BirtEngineManager.getInstance().getDesignEngine().newSessionHandle(ULocale.ENGLISH);
					sessionHandle.setResourceFolder(AppConfig.REPOSITORYLOCATION_PATH + "/" + repositoryPath
							+ AppConfig.getCategory("RESOURCES"));
					// createDesignFromTemplate returns a new design built from the template's
					// content; generated items are added to this design, not to the template file.
					ReportDesignHandle reportDesignHandle = sessionHandle.createDesignFromTemplate(
							sourceReportPath);
					// The resource folder is set on both the session and the design, pointing at
					// this tenant's resources folder.
					reportDesignHandle.setResourceFolder(AppConfig.REPOSITORYLOCATION_PATH + "/" + repositoryPath
							+ AppConfig.getCategory("RESOURCES"));
					ElementFactory designFactory = reportDesignHandle.getElementFactory();

					// Scripted data source shared by all generated data sets
					if(reportDesignHandle.findDataSource("Data Source")==null){
						// Added only when the template lacks it. Every generated script data set
						// names "Data Source" through setDataSource.
						reportDesignHandle.getDataSources().add(designFactory.newScriptDataSource("Data Source"));
					}
					// i numbers items across all tabs and is incremented before each dispatch, so
					// data set names run "Scripted1", "Scripted2" and so on, and image names run
					// "EmbeddedImage1" and so on. These names also key each item's entry in the
					// thread-local map. Items of an unrecognised type still use up a number.
					int i=0;
					String name="Scripted";
					JsonNode rReports=dataSet.path("tabs");
					// Tabs are visited in the field order of the JSON object, so the report layout
					// follows the order in which tabs appear under "tabs".
					Iterator<Map.Entry<String, JsonNode>> fields = rReports.fields();
					// Holds the tab whose items were placed last; a change of key marks the first
					// item of a new tab for a page break.
					String previousTab=null;
					while (fields.hasNext()) {
						Map.Entry<String, JsonNode> mapEntry = fields.next();
						String key = mapEntry.getKey();
						// Each tab's value is an array of item objects, laid out in array order.
						JsonNode report = mapEntry.getValue();
						// Per-tab settings live under "tabProperties" with the same key; a tab
						// without an entry gives a missing node whose masterPage text is empty.
						JsonNode tabProperties=dataSet.path("tabProperties")
								.path(key);

						Iterator<JsonNode> elements = report.iterator();
						while (elements.hasNext()) {
							JsonNode item = elements.next();
							Boolean pageBreak=false;
							
							// Trace for tab A with two items and tab B with one: A's first item
							// finds previousTab null and records A without a break, A's second
							// item matches A, and B's first item differs and gets pageBreak true.
							// Each time a tab starts, its named master page is looked up, and a
							// custom-sized page is widened to 100%. If the master page name is not
							// found in the design, the lookup gives null and the render returns
							// -1.
							if(previousTab!=null && !previousTab.equals(key)) {
								pageBreak=true;
								previousTab=key;
								MasterPageHandle masterPageHandle=reportDesignHandle.findMasterPage(tabProperties.path("masterPage").asText());
								if(masterPageHandle.getPageType().equalsIgnoreCase("custom")){
									masterPageHandle.setProperty("width", "100%");
								}
							}else {
								if(previousTab==null) {
									previousTab=key;
									MasterPageHandle masterPageHandle=reportDesignHandle.findMasterPage(tabProperties.path("masterPage").asText());
									if(masterPageHandle.getPageType().equalsIgnoreCase("custom")){
										masterPageHandle.setProperty("width", "100%");
									}
								}
							}
							i++;
							// Dispatch is by the item's "type" text. For "Chart", "Meter Chart"
							// (in any case) becomes a dial chart, "Pie Chart" and "Radar Chart"
							// become charts without axes, and any other chart name becomes a chart
							// with axes. The meter test comes first, so the axes branch never
							// receives a meter chart. Unknown types add nothing.
							if (item.path("type").asText().equals("Image")){
								addEmbeddedImage("EmbeddedImage" + i, reportDesignHandle, designFactory, pageBreak, item, owner, tabProperties,dc,repositoryPath);
							} else if (item.path("type").asText().equals("Table")) {
								addTableWithDataSet(name + i, reportDesignHandle, designFactory, pageBreak, item, owner, tabProperties, recordLimit,dc,repositoryPath,outputType,uName);
							} else if (item.path("type").asText().equals("Chart") && item.path("selectedChartName").asText().equalsIgnoreCase("Meter Chart")) {
								addDialChart(name + i, reportDesignHandle, designFactory, pageBreak, item, owner, tabProperties, recordLimit,dc,repositoryPath,outputType,uName);
							} else if (item.path("type").asText().equals("Chart") && (!(item.path("selectedChartName").asText().equalsIgnoreCase("Pie Chart"))&& !(item.path("selectedChartName").asText().equalsIgnoreCase("Radar Chart")))) {
								addChartWithAxes(name + i, reportDesignHandle, designFactory, pageBreak, item, owner, tabProperties, recordLimit,dc,repositoryPath,outputType,uName);
							} else if (item.path("type").asText().equals("Chart") && (item.path("selectedChartName").asText().equalsIgnoreCase("Pie Chart") || item.path("selectedChartName").asText().equalsIgnoreCase("Radar Chart"))) {
								addChartWithoutAxes(name + i, reportDesignHandle, designFactory, pageBreak, item, owner, tabProperties, recordLimit,dc,repositoryPath,outputType,uName);
							} else if (item.path("type").asText().equals("Annotation")) {
								addAnnotation(reportDesignHandle, designFactory, pageBreak, item, owner, tabProperties, dc, repositoryPath);
							} else if (item.path("type").asText().equals("Library")) {
								addLibraryElement(reportDesignHandle, designFactory, pageBreak, item, owner, tabProperties, dc, repositoryPath);
							}else if (item.path("type").asText().equals("Text")) {
								addTextBlock(name + i, reportDesignHandle, designFactory, pageBreak, item, owner, tabProperties, recordLimit,dc,repositoryPath,outputType,uName);
							}else if (item.path("type").asText().equals("Pivot")) {
								// The pivot builder also receives i, which it appends to element
								// ids and function names in its generated HTML.
								addAgGridTable(name + i, reportDesignHandle, designFactory, pageBreak, item, owner, tabProperties, recordLimit,dc,repositoryPath,outputType,i,uName);
							}
						}

					}

					// The engine is looked up per dc and repositoryPath, and the run-and-render
					// task is created from the fully built design handle.
					engine = BirtEngineManager.getInstance().getReportEngine(dc, repositoryPath);
					IRunAndRenderTask task = engine.createRunAndRenderTask(engine.openReportDesign(reportDesignHandle));
					try {

					// Hands this thread's context to the scripts. Their open scripts fetch it with
					// reportContext.getAppContext().get("map") and read their settings under their
					// own data set name and under the shared "dsname".
					task.getAppContext().put("map",dataSetContext.get());

					JsonNode reportparams = dataSet.path("reportParams");
					// paramMap starts empty and is replaced only when reportParams has entries, so
					// it is never null. Parameters are therefore set and validated on every run,
					// and a failed validation throws, which ends in -1.
					HashMap paramMap = new HashMap();
					if (reportparams != null && reportparams.size() > 0) {
						paramMap = mapper.convertValue(reportparams,HashMap.class);
					}
					if (paramMap != null) {
						task.setParameterValues(paramMap);
						if (task.validateParameters() == false) {
							throw new RuntimeException("Incorrect parameter values");
						}
					}

					// Each known outputType gets its own render option that writes straight to the
					// response stream. An outputType matching none of them, "rptdesign" included,
					// sets no render option.
					if ("PDF".equalsIgnoreCase(outputType)) {
						PDFRenderOption pdfRenderOption = new PDFRenderOption();
						pdfRenderOption.setOutputStream(response.getOutputStream());
						pdfRenderOption.setOutputFormat("pdf");
						// Lists the image types the PDF emitter may embed, in both letter cases.
						pdfRenderOption.setSupportedImageFormats("PNG;GIF;JPG;BMP;SWF;SVG;png;gif;jpg;bmp;swf;svg;jpeg;JPEG");
						task.setRenderOption(pdfRenderOption);
					} else if ("XLS_SPUDSOFT".equalsIgnoreCase(outputType)) {
						// "XLS_SPUDSOFT" and "XLSX" use the same setup, with multiple sheets
						// enabled and gridlines hidden; they differ only in emitter id and file
						// name.
						EXCELRenderOption excelRenderOption = new EXCELRenderOption();
						excelRenderOption.setOutputFileName("Report" + ".xls");
						excelRenderOption.setOutputStream(response.getOutputStream());
						excelRenderOption.setOutputFormat("xls_spudsoft");
						// enable multi sheet
						excelRenderOption.setEnableMultipleSheet(true);
						// hide grid line
						excelRenderOption.setHideGridlines(true);
						// Images in Excel output go through the standard server image handler, not
						// the inline data-URI handler used for HTML.
						excelRenderOption.setImageHandler(new HTMLServerImageHandler());
						task.setRenderOption(excelRenderOption);
					} else if ("XLSX".equalsIgnoreCase(outputType)) {
						EXCELRenderOption excelRenderOption = new EXCELRenderOption();
						excelRenderOption.setOutputFileName("Report" + ".xlsx");
						excelRenderOption.setOutputStream(response.getOutputStream());
						excelRenderOption.setOutputFormat("xlsx");
						// enable multi sheet
						excelRenderOption.setEnableMultipleSheet(true);
						// hide grid line
						excelRenderOption.setHideGridlines(true);
						excelRenderOption.setImageHandler(new HTMLServerImageHandler());
						task.setRenderOption(excelRenderOption);
					} else if ("HTML".equalsIgnoreCase(outputType)) {
						HTMLRenderOption htmlRenderOption = new HTMLRenderOption();
						htmlRenderOption.setOutputStream(response.getOutputStream());
						htmlRenderOption.setOutputFormat("html");
						// images are inlined as base64 data URIs
						htmlRenderOption.setImageHandler(new HTMLServerImageHandler() {
							// Returns a data URI instead of a server path, so each chart and image
							// is embedded in the HTML itself. For example, a PNG becomes
							// "data:image/png;base64," followed by the Base64 form of its bytes.
							@Override
							protected String handleImage(IImage image, Object context, String prefix, boolean needMap) {
								String base64ImageString = null;
								base64ImageString = Base64.encodeBase64String(image.getImageData());
								return "data:" + image.getMimeType() + ";base64," + base64ImageString;
							}
						});
						task.setRenderOption(htmlRenderOption);
					}

					// Design export, in which the task is not run. A new file version is
					// registered for owner under rptName, and the design is saved into the owner's
					// ADHOC folder with ";" and the version number appended (rptName "Sales" at
					// version 3 gives "Sales.rptdesign;3"). The upload is audited, and the file is
					// streamed as an attachment named "Sales.rptdesign". When no positive file id
					// comes back, nothing is written to the response and 1 is still returned.
					if("rptdesign".equalsIgnoreCase(outputType))	{

						String rptTitle=reportObj.get("rptName").toString()+ ".rptdesign";
						// The created and modified times are both set to the current time.
						FileBean designFile=new FileBean(reportObj.get("rptName").toString(),null, "/", "rptdesign", "ADHOC", owner, "PVT", owner,Calendar.getInstance().getTime(),Calendar.getInstance().getTime(), owner);
						// The file service is fetched from the Spring context by the bean name
						// "f".
						FileFolderService fileService= (FileFolderService) SpringContextHolder.getBean("f");
						int fileNewId = fileService.addFileNewVersion(designFile, owner,dc,repositoryPath);
						if(fileNewId>0)	{
							FileBean newDesignFile=DaoFactory.getFileFolderDao(AppConfig.DATABASE, dc, repositoryPath).getFileById(fileNewId, "SYSTEM");
							// The saved path and the streamed path are built from the same parts,
							// so the download is the file just written.
							reportDesignHandle.saveAs(AppConfig.REPOSITORYLOCATION_PATH+"/"+repositoryPath+"/"+owner+AppConfig.getCategory("ADHOC")+"/"+rptTitle+";"+newDesignFile.getVersionNo());
							AppLogger.audit(String.valueOf(fileNewId), "FILE", AppLogger.AuditAction.UPLOAD, owner, "File uploaded.", null, null, dc, repositoryPath);
							Path path =Paths.get(AppConfig.REPOSITORYLOCATION_PATH+"/"+repositoryPath+"/"+owner+AppConfig.getCategory("ADHOC")+"/", rptTitle+";"+newDesignFile.getVersionNo());
							response.setContentType("application/xml");
							response.addHeader("Content-Disposition", "attachment; filename=" + rptTitle);
							Files.copy(path,response.getOutputStream());
							response.getOutputStream().flush();
						}
					}else
						task.run();
					} finally {
						// close runs on both success and failure, so the task's resources are
						// released before the outer catch turns an error into -1.
						task.close();
					}

					// The design and session are closed only on the success path.
					reportDesignHandle.close();
					sessionHandle.closeAll(true);
					return 1;
				}
			}
		} catch (Exception e) {
			AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, ReportDesigner.class, e.getMessage(), e);
			return -1;
		}
	}

	/**
	 * Adds one base sample value "A" and one orthogonal sample value "1" to the chart model, with
	 * the orthogonal value tied to series definition index 0.
	 */
	public static void setSampleData(Chart cm) {
		SampleData sd = DataFactory.eINSTANCE.createSampleData();

		// Base Series
		BaseSampleData sdBase = DataFactory.eINSTANCE.createBaseSampleData();
		sdBase.setDataSetRepresentation("A");
		sd.getBaseSampleData().add(sdBase);

		// Orthogonal Series
		OrthogonalSampleData sdOrthogonal = DataFactory.eINSTANCE.createOrthogonalSampleData();
		sdOrthogonal.setDataSetRepresentation("1");
		sdOrthogonal.setSeriesDefinitionIndex(0); // The first Y series
		// definition
		sd.getOrthogonalSampleData().add(sdOrthogonal);

		cm.setSampleData(sd);
	}

	/**
	 * Makes a column name safe inside a double-quoted JavaScript string literal in the generated
	 * scripts. Backslashes are doubled first, so the backslashes added later for quotes and line
	 * breaks are not doubled again: a"b\c becomes a\"b\\c, and a line break becomes the two
	 * characters \n.
	 */
	private static String escapeScriptString(String value) {
		return value.replace("\\", "\\\\").replace("\"", "\\\"").replace("\r", "\\r").replace("\n", "\\n");
	}

	/**
	 * Fills a script data set. It declares one result column per entry of columns (name and
	 * datatype), installs an open script that fetches rows through DSUtil using this data set's
	 * entry in the app-context "map", and installs a fetch script that fills one row per call. For
	 * "rptdesign" output both scripts are cleared, so the saved design does not depend on the
	 * run-time map. A SemanticException is printed and swallowed, which can leave the data set
	 * only partly configured.
	 */
	public static void configureScriptDataSet(ScriptDataSetHandle scriptDataSet, String dataSetName, JsonNode columns, String outputType) {

		try {
			PropertyHandle cs = scriptDataSet.getPropertyHandle("resultSet");
			ResultSetColumn resultSetColumn = null;
			StringBuffer openScript = new StringBuffer();
			openScript.append("importPackage(Packages.java.util);");
			openScript.append("importPackage(Packages.com.b);");
			openScript.append("\n");
			// The open script runs when the data set opens. It takes this data set's settings from
			// the map by dataSetName and the shared data set name from "dsname", then asks DSUtil
			// for the rows, passing owner, dc, vdc and uName from those settings.
			openScript.append("var map = reportContext.getAppContext().get(\"map\");");
			openScript.append("\n");
			openScript.append("dataset=map.get(\"" + dataSetName + "\");");
			openScript.append("hdsname=map.get(\"dsname\");");
			openScript.append("\n");
			openScript.append("var resultset = new DSUtil().fetchDSResponse(dataset,dataset.get(\"owner\").toString(),dataset.get(\"dc\").toString(),dataset.get(\"vdc\").toString(),hdsname,dataset.get(\"uName\").toString());\n");
			// The response's "format" decides the row shape. "json" rows are objects keyed by
			// column name. "sjson" is a list whose first element holds column descriptors with an
			// "alias", followed by arrays of values; the aliases are collected into names, and the
			// iterator is moved past that header element.
			openScript.append("fOfData = resultset.get(\"format\");\n");
			openScript.append("if (fOfData.equals(\"json\")) { \n");
			openScript.append("if(resultset!=null && !resultset.isEmpty())customIterator=resultset.get(\"data\").iterator();\n");
			openScript.append("} else if (fOfData.equals(\"sjson\")) { \n");
			openScript.append("customIterators = resultset.get(\"data\");\n");
			openScript.append("if(customIterators!=null) { \n");
			openScript.append("var firstArray = customIterators.get(0); \n");
			openScript.append("names=[]; \n");
			openScript.append("for(var k=0; k<firstArray.size();k++)\t{ \n");
			openScript.append("var t = firstArray.get(k);\n");
			openScript.append("names.push(t[\"alias\"]);\n");
			openScript.append("} \n");
			openScript.append("customIterator = customIterators.iterator();\n");
			openScript.append("customIterator.next(); \n");
			openScript.append("} \n");
			openScript.append("}\n");
			// For rptdesign output the data set keeps its column declarations but has no scripts.
			if (!outputType.equalsIgnoreCase("rptdesign"))
				scriptDataSet.setOpen(openScript.toString());
			else
				scriptDataSet.setOpen(null);


			StringBuffer fetchScript = new StringBuffer();
			fetchScript.append("importPackage(Packages.java.util);");
			// The fetch script returns true after filling row and false once the iterator is used
			// up; BIRT keeps calling it until it returns false.
			fetchScript.append("if (fOfData.equals(\"json\")) { \n");
			fetchScript.append("if(customIterator!=null && customIterator.hasNext())\t{ ");
			fetchScript.append("\n");
			fetchScript.append("var customData= customIterator.next();");
			fetchScript.append("\n");
			// For json rows, each declared column is read from the row object under the same name.
			if (!columns.isMissingNode()) {
				Iterator<JsonNode> elements = columns.iterator();
				while (elements.hasNext()) {
					JsonNode column = elements.next();
					resultSetColumn = StructureFactory.createResultSetColumn();
					resultSetColumn.setColumnName(column.path("name").asText());
					resultSetColumn.setDataType(column.path("datatype").asText());
					cs.addItem(resultSetColumn);
					fetchScript.append("row[\"" + escapeScriptString(column.path("name").asText()) + "\"]= customData[\"" + escapeScriptString(column.path("name").asText()) + "\"];\n");
				}
			}
			fetchScript.append("return true;\n ");
			fetchScript.append("\n");
			fetchScript.append("}else{return false;\t} \n");
			fetchScript.append("} else if (fOfData.equals(\"sjson\")) { \n");
			fetchScript.append("if(customIterator!=null && customIterator.hasNext()) { \n");
			fetchScript.append("var customData = customIterator.next(); \n");
			if (!columns.isMissingNode()) {
				for (Iterator<JsonNode> iterator = columns.iterator(); iterator.hasNext();) {
					JsonNode byDcNode = iterator.next();
					resultSetColumn = StructureFactory.createResultSetColumn();
					resultSetColumn.setColumnName(byDcNode.path("name").asText());
					resultSetColumn.setDataType(byDcNode.path("datatype").asText());
					cs.addItem(resultSetColumn);
					// For sjson rows, the column's position is looked up in names. Trace: names
					// ["region","total"] and row ["East",10] give row["total"] = 10 through idx 1.
					// A column whose name is not in names is skipped.
					fetchScript.append("var idx = names.indexOf(\"" + escapeScriptString(byDcNode.path("name").asText()) + "\");");
					fetchScript.append("if(idx != -1) { \n");
					fetchScript.append("row[\"" + escapeScriptString(byDcNode.path("name").asText()) + "\"]= customData.get(idx);\n");
					fetchScript.append("}\n");
				}
			}
			fetchScript.append("\n");
			fetchScript.append("return true;\n ");
			fetchScript.append("} \n");
			fetchScript.append(" else { \n");
			fetchScript.append("return false;}\n ");
			fetchScript.append("}");
			fetchScript.append("\n");

			if (!outputType.equalsIgnoreCase("rptdesign"))
				scriptDataSet.setFetch(fetchScript.toString());
			else
				scriptDataSet.setFetch(null);

			// Binds to the shared scripted source, which renderReport adds when the template lacks
			// it.
			scriptDataSet.setDataSource("Data Source");
			
		} catch (SemanticException e) {
			e.printStackTrace();
		}

	}



	/**
	 * Sets a white plot background, uses the item's "name" as the chart title, and then configures
	 * or hides the legend. The legend is shown only when "legend" reads as the text "true", which
	 * both a JSON true and the string "true" give. legendPosition is matched without regard to
	 * case and falls back to right for missing or unknown values; legendOrientation falls back to
	 * vertical.
	 */
	public static void applyLegend(Chart cm, JsonNode chartTemp) {
		cm.getPlot().getClientArea().setBackground(ColorDefinitionImpl.create(255, 255, 255));
		cm.getTitle().getLabel().getCaption().setValue(chartTemp.path("name").asText());
		Legend lg = cm.getLegend();

		if (chartTemp.path("legend").asText().equals("true")) {
			// Bubble charts list one legend entry per series and keep the default legend look.
			// Other charts get 16-point text, insets of 1, a north anchor and a hidden outline.
			if (chartTemp.path("selectedChartName").asText().equals("Bubble Chart")) {
				lg.setItemType(LegendItemType.SERIES_LITERAL);
			} else {
				LineAttributes lia = lg.getOutline();
				lg.getText().getFont().setSize(16);
				lia.setStyle(LineStyle.SOLID_LITERAL);
				lg.getInsets().set(1, 1, 1, 1);
				lg.getOutline().setVisible(false);
				lg.setAnchor(Anchor.NORTH_LITERAL);
			}

			if (chartTemp.path("legendOrientation").asText().equalsIgnoreCase("Horizontal")) {
				lg.setOrientation(Orientation.HORIZONTAL_LITERAL);
			} else {
				lg.setOrientation(Orientation.VERTICAL_LITERAL);
			}
			if (chartTemp.path("legendPosition").asText().equalsIgnoreCase("Outside")) {
				lg.setPosition(Position.OUTSIDE_LITERAL);
			} else if (chartTemp.path("legendPosition").asText().equalsIgnoreCase("Left")) {
				lg.setPosition(Position.LEFT_LITERAL);
			} else if (chartTemp.path("legendPosition").asText().equalsIgnoreCase("Above")) {
				lg.setPosition(Position.ABOVE_LITERAL);
			} else if (chartTemp.path("legendPosition").asText().equalsIgnoreCase("Below")) {
				lg.setPosition(Position.BELOW_LITERAL);
			} else if (chartTemp.path("legendPosition").asText().equalsIgnoreCase("Inside")) {
				lg.setPosition(Position.INSIDE_LITERAL);
			} else {
				lg.setPosition(Position.RIGHT_LITERAL);
			}
		} else {
			lg.setVisible(false);
		}
	}
	/**
	 * Adds a meter (dial) chart to the body. It stores the item's data set settings in the
	 * thread-local map under reportId, builds a script data set of that name, creates one dial
	 * series per "series" entry under a base series from categoryX, binds each dscolumn, and
	 * applies size, page and visibility settings. Always returns true; any exception is logged,
	 * and the chart is then not added to the body.
	 */
	public static boolean addDialChart(String reportId, ReportDesignHandle report, ElementFactory designFactory,
			Boolean pageBreak, JsonNode chartTemp, String owner, JsonNode tabProperties, int recordLimit, String dc,
			String repositoryPath,String outputType,String uName) {
		try{

			Map<String, Object> dsconfigObj = new HashMap<>();
			ObjectMapper mapper = new ObjectMapper();
			JsonNode ds = chartTemp.path("dataset");
			// ds.size() > 0 rejects an empty object; when the dataset node is missing or empty,
			// nothing is stored for reportId.
			if (ds != null && !ds.isMissingNode() && ds.size() > 0) {
				dsconfigObj.put("id", ds.path("id").asText());
				dsconfigObj.put("name", ds.path("name").asText());
				dsconfigObj.put("recordLimit", recordLimit);
				dsconfigObj.put("owner", owner);
				dsconfigObj.put("uName",uName);
				dsconfigObj.put("dc", dc);
				dsconfigObj.put("vdc", repositoryPath);


				// dsconfigObj goes into the map before dsparam is read. Because the map holds this
				// same object, the "parameters" entry added later still reaches the script.
				dataSetContext.get().put(reportId,dsconfigObj);
			}
			ScriptDataSetHandle scriptDataSet =designFactory.newScriptDataSet(reportId);
			JsonNode columns = chartTemp.path("dscolumns");
				JsonNode dsparam = chartTemp.path("dsparam");
				// Each dsparam value keeps its JSON type: booleans, arrays as ArrayList, ints,
				// doubles, floats, objects as Map, and anything else as text. Two object entries
				// with the same name are merged: {"a":1} and then {"b":2} under "f" give f = {a=1,
				// b=2}; for other types a later entry replaces an earlier one. A whole number too
				// large for an int, such as 5000000000, fails isInt and isDouble and is stored as
				// the text "5000000000".
				if(dsparam!=null && !dsparam.isMissingNode() && dsparam.size() > 0){
					Map<String, Object> paramMap = new HashMap();

					for (Iterator<JsonNode> iterator = dsparam.iterator(); iterator.hasNext();) {
						JsonNode byDcNode = iterator.next();
						if(byDcNode.path("value").isBoolean()){
							paramMap.put(byDcNode.path("name").asText(),mapper.convertValue(byDcNode.path("value"), Boolean.class));
						}else if(byDcNode.path("value").isArray()){
							paramMap.put(byDcNode.path("name").asText(),mapper.convertValue(byDcNode.path("value"), ArrayList.class));
						}else if(byDcNode.path("value").isInt()){
							paramMap.put(byDcNode.path("name").asText(),mapper.convertValue(byDcNode.path("value"), Integer.class));
						} else if(byDcNode.path("value").isDouble()){
							paramMap.put(byDcNode.path("name").asText(),mapper.convertValue(byDcNode.path("value"), Double.class));
						}else if(byDcNode.path("value").isFloat()){
							paramMap.put(byDcNode.path("name").asText(),mapper.convertValue(byDcNode.path("value"), Float.class));
						}else if(byDcNode.path("value").isObject()){
							if(paramMap.containsKey(byDcNode.path("name").asText())){
								Map c = (Map)paramMap.get(byDcNode.path("name").asText());
								c.putAll(mapper.convertValue(byDcNode.path("value"), Map.class));
								paramMap.put(byDcNode.path("name").asText(),c);

							}else{
								paramMap.put(byDcNode.path("name").asText(),mapper.convertValue(byDcNode.path("value"), Map.class));
							}

						}else{
							paramMap.put(byDcNode.path("name").asText(),byDcNode.path("value").asText());
						}
					}
					dsconfigObj.put("parameters",paramMap);
				}
				configureScriptDataSet(scriptDataSet,reportId, columns,outputType);
				report.getDataSets().add(scriptDataSet);
				DialChart dialChart = (DialChart) DialChartImpl.create();
				dialChart.setType(chartTemp.path("selectedChartName").asText());
				dialChart.setSubType(chartTemp.path("selectedSubChartName").asText());
				// The "Superimposed Meter Chart" subtype (in any case) draws all dials on one
				// face; any other subtype lays them out separately in a two-column grid.
				if (chartTemp.path("selectedSubChartName").asText().equalsIgnoreCase("Superimposed Meter Chart")) {
					dialChart.setDialSuperimposition(true);
				} else {
					dialChart.setDialSuperimposition(false);
				}
				dialChart.setGridColumnCount(2);
				dialChart.setSeriesThickness(25);
				// The chart model is attached to a new "Chart" extended item through its
				// "chart.instance" property. If that fails, the error is printed, and the item is
				// still configured and added.
				ExtendedItemHandle eih = report.getElementFactory().newExtendedItem(null, "Chart");
				try {
					eih.getReportItem().setProperty("chart.instance", dialChart);
				} catch (ExtendedElementException ex) {
					ex.printStackTrace();
				}
				eih.setDataSet(scriptDataSet);

				// Each dscolumn becomes a binding of the same name that reads dataSetRow["name"],
				// so chart expressions written as row["name"] resolve against the script data set.
				PropertyHandle ph = eih.getColumnBindings();
				ComputedColumn computedColumn = null;
				JsonNode dscolumns = chartTemp.path("dscolumns");
				if (!dscolumns.isMissingNode()) {

					Iterator<JsonNode> columnIterator = dscolumns.iterator();
					while (columnIterator.hasNext()) {
						JsonNode dscolumn = columnIterator.next();
						computedColumn = StructureFactory.createComputedColumn();
						computedColumn.setName(dscolumn.path("name").asText());
						computedColumn.setExpression("dataSetRow[\"" + dscolumn.path("name").asText() + "\"]");
						computedColumn.setDataType(dscolumn.path("datatype").asText());
						ph.addItem(computedColumn);
					}
				}
				// 250pt by 1000pt is the default size; when the item gives a width and height,
				// they replace it in pixels further down.
				eih.setHeight("250pt");
				eih.setWidth("1000pt");
				dialChart.getBlock().setBackground(ColorDefinitionImpl.WHITE());
				dialChart.getBlock().setBounds(BoundsImpl.create(0, 0, 50, 250));
				applyLegend(dialChart, chartTemp);
				setSampleData(dialChart);

				Series meterSeries = SeriesImpl.create();
				// The base (category) series reads its values from categoryX.exp.
				Query query = QueryImpl.create(chartTemp.path("categoryX").path("exp").asText());
				meterSeries.getDataDefinition().add(query);

				// Define a base series axis
				SeriesDefinition sdAboveBase = SeriesDefinitionImpl.create();
				sdAboveBase.getSeriesPalette().shift(0);
				JsonNode seriesTemp = chartTemp.path("series");
				// g counts value series. The first keeps its definition's default grouping; from
				// the second on, each definition enables grouping with that series' own
				// aggregator.
				int g = 0;
				if (!seriesTemp.isMissingNode()) {
					for (Iterator<JsonNode> iterator = seriesTemp.iterator(); iterator.hasNext();) {
						JsonNode series = iterator.next();
						g++;
						DialSeries amDial = (DialSeries) DialSeriesImpl.create();
						Query querys = QueryImpl.create(series.path("exp").asText());
						amDial.getDataDefinition().add(querys);
						amDial.getDial().setFill(GradientImpl.create(ColorDefinitionImpl.create(225, 255, 225),
								ColorDefinitionImpl.create(225, 225, 255), 45d, false));
						NumberFormatSpecifier nf = NumberFormatSpecifierImpl.create();
						amDial.getDial().setFormatSpecifier(nf);
						// Every dial gets the same identifier, a 0 to 180 degree arc with a scale
						// step of 10, a light gradient face, a circle-decorated needle,
						// grey-framed labels and one green region.
						amDial.setSeriesIdentifier("Temperature");
						amDial.getNeedle().setDecorator(LineDecorator.CIRCLE_LITERAL);
						amDial.getDial().setStartAngle(0);
						amDial.getDial().setStopAngle(180);
						amDial.getDial().getScale().setStep(10);
						amDial.getLabel()
								.setOutline(
										LineAttributesImpl.create(ColorDefinitionImpl.GREY().darker(), LineStyle.SOLID_LITERAL, 1));
						amDial.getLabel().setBackground(ColorDefinitionImpl.GREY().brighter());

						DialRegion dr = DialRegionImpl.create();
						dr.setFill(ColorDefinitionImpl.GREEN());
						dr.setOutline(LineAttributesImpl.create(ColorDefinitionImpl.BLACK().darker(), LineStyle.SOLID_LITERAL, 1));
						amDial.getDial().getDialRegions().add(dr);
						SeriesDefinition sdInBase = SeriesDefinitionImpl.create();
						sdAboveBase.getSeriesDefinitions().add(sdInBase);
						sdInBase.getSeries().add(amDial);
						if (g > 1) {
							SeriesGrouping gb = sdInBase.getGrouping();
							gb.setEnabled(true);
							gb.setAggregateExpression(series.path("aggregator").asText());
						}

					}
				}

				// "GLOBAL" Series Grouping

				SeriesGrouping sg = sdAboveBase.getGrouping();

				// Category grouping treats values as text with interval 0 and aggregates with the
				// first series' aggregator; with no series, that aggregator text is empty.
				sg.setEnabled(true);

				sg.setGroupType(DataType.TEXT_LITERAL);
				sg.setGroupingUnit(GroupingUnitType.STRING_LITERAL);
				sg.setGroupingInterval(0d);
				sg.setAggregateExpression(chartTemp.path("series").path(0).path("aggregator").asText());

				sdAboveBase.getSeries().add(meterSeries);
				dialChart.getSeriesDefinitions().add(sdAboveBase);

				// masterPage ties the item to its tab's page layout; pageBreakBefore starts the
				// item on a new page when it opens a new tab.
				eih.setStringProperty("masterPage",tabProperties.path("masterPage").asText());
				if (pageBreak)
					eih.setStringProperty("pageBreakBefore", "always");

				// width and height are pixel counts given as text: "300" gives "300px". An empty
				// string keeps the point default. A non-text JSON value, such as a number, makes
				// textValue() return null, and the chart is dropped through the logged exception.
				if (chartTemp.has("width") && !chartTemp.get("width").textValue().equalsIgnoreCase(""))
					eih.setWidth(chartTemp.get("width").textValue() + "px");

				if (chartTemp.has("height") && !chartTemp.get("height").textValue().equalsIgnoreCase(""))
					eih.setHeight(chartTemp.get("height").textValue() + "px");

				// "visible" hides the item only when it reads as false, as JSON false or the text
				// "false" does; a missing key means the item is shown.
				if (chartTemp.has("visible") && !chartTemp.get("visible").asBoolean())
					eih.setStringProperty("display", "none");
				else
					eih.setStringProperty("display", "block");

				report.getBody().add(eih);

		}catch(Exception e){
			AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, ReportDesigner.class, e.getMessage(), e);
		}
		return true;
	}

    /**
     * Adds a pie or radar chart, built like addDialChart but on a ChartWithoutAxes. The script
     * data set, bindings, legend, sample data and global category grouping are set up the same
     * way, and the value series come from addPieSeries or addRadarSeries. Always returns true;
     * failures are logged, and the chart is then not added.
     */
    public static boolean addChartWithoutAxes(String reportId, ReportDesignHandle report, ElementFactory designFactory,
                                       Boolean pageBreak, JsonNode chartTemp, String owner, JsonNode tabProperties,int recordLimit,String dc,String repositoryPath,String outputType,String uName) {
    	try{
			Map<String, Object> dsconfigObj = new HashMap<>();
		ObjectMapper mapper = new ObjectMapper();

		JsonNode ds = chartTemp.path("dataset");
		if (ds != null && !ds.isMissingNode() && ds.size() > 0) {
			dsconfigObj.put("id", ds.path("id").asText());
			dsconfigObj.put("name", ds.path("name").asText());
			dsconfigObj.put("recordLimit", recordLimit);
			dsconfigObj.put("owner", owner);
			dsconfigObj.put("uName",uName);
			dsconfigObj.put("dc", dc);
			dsconfigObj.put("vdc", repositoryPath);

			dataSetContext.get().put(reportId,dsconfigObj);
		}
			ScriptDataSetHandle scriptDataSet =designFactory.newScriptDataSet(reportId);
			JsonNode columns = chartTemp.path("dscolumns");

			JsonNode dsparam = chartTemp.path("dsparam");
			if(dsparam!=null && !dsparam.isMissingNode() && dsparam.size() > 0){
				Map<String, Object> paramMap = new HashMap();

				for (Iterator<JsonNode> iterator = dsparam.iterator(); iterator.hasNext();) {
					JsonNode byDcNode = iterator.next();

					if(byDcNode.path("value").isBoolean()){
						paramMap.put(byDcNode.path("name").asText(),mapper.convertValue(byDcNode.path("value"), Boolean.class));
					}else if(byDcNode.path("value").isArray()){
						paramMap.put(byDcNode.path("name").asText(),mapper.convertValue(byDcNode.path("value"), ArrayList.class));
					}else if(byDcNode.path("value").isInt()){
						paramMap.put(byDcNode.path("name").asText(),mapper.convertValue(byDcNode.path("value"), Integer.class));
					} else if(byDcNode.path("value").isDouble()){
						paramMap.put(byDcNode.path("name").asText(),mapper.convertValue(byDcNode.path("value"), Double.class));
					}else if(byDcNode.path("value").isFloat()){
						paramMap.put(byDcNode.path("name").asText(),mapper.convertValue(byDcNode.path("value"), Float.class));
					}else if(byDcNode.path("value").isObject()){
						if(paramMap.containsKey(byDcNode.path("name").asText())){
							Map c = (Map)paramMap.get(byDcNode.path("name").asText());
							c.putAll(mapper.convertValue(byDcNode.path("value"), Map.class));
							paramMap.put(byDcNode.path("name").asText(),c);

						}else{
							paramMap.put(byDcNode.path("name").asText(),mapper.convertValue(byDcNode.path("value"), Map.class));
						}

					}else{
						paramMap.put(byDcNode.path("name").asText(),byDcNode.path("value").asText());
					}
				}
				dsconfigObj.put("parameters",paramMap);
			}
			configureScriptDataSet(scriptDataSet,reportId, columns,outputType);
			report.getDataSets().add(scriptDataSet);
			ChartWithoutAxes chart = ChartWithoutAxesImpl.create();
			chart.setType(chartTemp.path("selectedChartName").asText());
			chart.setSubType(chartTemp.path("selectedSubChartName").asText());


			ExtendedItemHandle eih = report.getElementFactory().newExtendedItem(null, "Chart");
			try {
				eih.getReportItem().setProperty("chart.instance", chart);
			} catch (ExtendedElementException ex) {
				ex.printStackTrace();
			}
			eih.setDataSet(scriptDataSet);

			PropertyHandle ph = eih.getColumnBindings();
			ComputedColumn computedColumn = null;
			JsonNode dscolumns = chartTemp.path("dscolumns");
			if (!dscolumns.isMissingNode()) {

				Iterator<JsonNode> columnIterator = dscolumns.iterator();
				while (columnIterator.hasNext()) {
					JsonNode dscolumn = columnIterator.next();
					computedColumn = StructureFactory.createComputedColumn();
					computedColumn.setName(dscolumn.path("name").asText());
					computedColumn.setExpression("dataSetRow[\"" + dscolumn.path("name").asText() + "\"]");
					computedColumn.setDataType(dscolumn.path("datatype").asText());
					ph.addItem(computedColumn);
				}
			}

			eih.setHeight("250pt");
			eih.setWidth("1000pt");
			chart.getBlock().setBackground(ColorDefinitionImpl.WHITE());
			chart.getBlock().setBounds(BoundsImpl.create(0, 0, 50, 250));
			applyLegend(chart, chartTemp);
			setSampleData(chart);
			Series seBase = SeriesImpl.create();
			// The base series reads category values from categoryX.exp; the value series are
			// attached to the same base definition below.
			Query query = QueryImpl.create(chartTemp.path("categoryX").path("exp").asText());
			seBase.getDataDefinition().add(query);
			ChartWithoutAxes cwoaChart = chart;

	        // Base Series Definition
	        SeriesDefinition sdBase = SeriesDefinitionImpl.create();
	       // The chart name is compared exactly here; a name that matches neither branch leaves
	       // the base definition without value series.
	       sdBase.getSeriesPalette().shift(0);
			// Orthogonal Series
			if (chartTemp.path("selectedChartName").asText().equals("Pie Chart")) {
				addPieSeries(chartTemp, chartTemp.path("selectedSubChartName").asText(), sdBase);
			} else if (chartTemp.path("selectedChartName").asText().equals("Radar Chart")) {
				// Radar charts are set to two dimensions.
				cwoaChart.setDimension(ChartDimension.TWO_DIMENSIONAL_LITERAL);
				addRadarSeries(chartTemp, chartTemp.path("selectedSubChartName").asText(), sdBase);
			}

			// "GLOBAL" Series Grouping
			SeriesGrouping sg = sdBase.getGrouping();

			sg.setEnabled(true);

			sg.setGroupType(DataType.TEXT_LITERAL);
			sg.setGroupingUnit(GroupingUnitType.STRING_LITERAL);
			sg.setGroupingInterval(0d);
			sg.setAggregateExpression(chartTemp.path("series").path(0).path("aggregator").asText());

			sdBase.getSeries().add(seBase);
			cwoaChart.getSeriesDefinitions().add(sdBase);

			eih.setStringProperty("masterPage", tabProperties.path("masterPage").asText());
			if (pageBreak)
				eih.setStringProperty("pageBreakBefore", "always");

			if (chartTemp.has("width") && !chartTemp.get("width").textValue().equalsIgnoreCase(""))
				eih.setWidth(chartTemp.get("width").textValue() + "px");

			if (chartTemp.has("height") && !chartTemp.get("height").textValue().equalsIgnoreCase(""))
				eih.setHeight(chartTemp.get("height").textValue() + "px");
			
			 if(chartTemp.has("visible") && !chartTemp.get("visible").asBoolean())
	      		eih.setStringProperty("display","none");
	      	    else
        	eih.setStringProperty("display","block");

			report.getBody().add(eih);
		}catch(Exception e){
			AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, ReportDesigner.class, e.getMessage(), e);
		}
		return true;

	}

	/**
	 * Adds one value series definition under sdBase for each "series" entry. Each holds a
	 * RadarSeries identified by "id" that reads "exp", with labels hidden, and the definition's
	 * query is set to categoryY.exp. From the second entry on, the definition also groups with
	 * that entry's aggregator. An entry without "id" or "exp" throws, because get returns null.
	 * Always returns true.
	 */
	public static boolean addRadarSeries(JsonNode chartTemp, String subType, SeriesDefinition sdBase) {
		int g = 0;
		if (!chartTemp.path("series").isMissingNode()) {

			for (Iterator<JsonNode> iterator = chartTemp.path("series").iterator(); iterator.hasNext();) {
				JsonNode series = iterator.next();
				g++;

				RadarSeries sePie = RadarSeriesImpl.create();

				sePie.setSeriesIdentifier(series.get("id").asText());
				Query query = QueryImpl.create(series.get("exp").asText());
				sePie.getDataDefinition().add(query);

				sePie.getLabel().setVisible(false);

				// Orthogonal Series
				SeriesDefinition sdy = SeriesDefinitionImpl.create();

				Query query1 = QueryImpl.create(chartTemp.path("categoryY").path("exp").asText());

				sdy.setQuery(query1);
				sdBase.getSeriesDefinitions().add(sdy);
				sdy.getSeriesPalette().shift(0);

				// Series
				sdy.getSeries().add(sePie);

				if (g > 1) {
					SeriesGrouping gb = sdy.getGrouping();
					gb.setEnabled(true);
					gb.setAggregateExpression(series.path("aggregator").asText());
				}

			}

		}
		return true;
	}

	/**
	 * Same structure as addRadarSeries, but with PieSeries and labels shown. Each "series" entry
	 * gets one definition under sdBase, queried by categoryY.exp, holding a pie series identified
	 * by "id" that reads "exp". Grouping with the entry's aggregator is enabled from the second
	 * entry on.
	 */
	public static boolean addPieSeries(JsonNode chartTemp, String subType, SeriesDefinition sdBase) {
		int g = 0;
		if (!chartTemp.path("series").isMissingNode()) {

			for (Iterator<JsonNode> iterator = chartTemp.path("series").iterator(); iterator.hasNext();) {
				JsonNode series = iterator.next();
				g++;

				PieSeries sePie = (PieSeries) PieSeriesImpl.create();

				// Create a base series
				sePie.setSeriesIdentifier(series.get("id").asText());
				Query query = QueryImpl.create(series.get("exp").asText());
				sePie.getDataDefinition().add(query);
				sePie.getLabel().setVisible(true);


				// Orthogonal Series

				SeriesDefinition sdz = SeriesDefinitionImpl.create();
				Query query1 = QueryImpl.create(chartTemp.path("categoryY").path("exp").asText());

				sdz.setQuery(query1);
				sePie.getDataDefinition().add(query);
				sdBase.getSeriesDefinitions().add(sdz);
				sdz.getSeriesPalette().shift(0);
				sdz.getSeries().add(sePie);

				if (g > 1) {
					SeriesGrouping gb = sdz.getGrouping();
					gb.setEnabled(true);
					gb.setAggregateExpression(series.path("aggregator").asText());
				}

			}
		}
		return true;
	}

	/**
	 * Adds a chart with axes for each chart name routed here (line, bar and its cone, pyramid and
	 * tube variants, area, bubble, difference, scatter, stock and Gantt). It sets up the script
	 * data set and bindings like the other chart builders, configures the x axis, and builds a map
	 * from value-axis id to Axis. The type-specific add*Series method then attaches the value
	 * series, and the category series is added last. Always returns true; errors are logged, and
	 * the chart is then not added.
	 */
	public static boolean addChartWithAxes(String reportId, ReportDesignHandle report, ElementFactory designFactory,
			Boolean pageBreak, JsonNode chartTemp, String owner, JsonNode tabProperties,int recordLimit, String dc,
			String repositoryPath,String outputType,String uName) {
		try{

		Map<String, Object> dsconfigObj = new HashMap<>();
		ObjectMapper mapper = new ObjectMapper();

		JsonNode ds = chartTemp.path("dataset");
		if (ds != null && !ds.isMissingNode()  && ds.size() > 0) {
			dsconfigObj.put("id", ds.path("id").asText());
			dsconfigObj.put("name", ds.path("name").asText());
			dsconfigObj.put("recordLimit", recordLimit);
			dsconfigObj.put("owner", owner);
			dsconfigObj.put("uName",uName);
			dsconfigObj.put("dc", dc);
			dsconfigObj.put("vdc", repositoryPath);

			dataSetContext.get().put(reportId,dsconfigObj);
		}

		ScriptDataSetHandle scriptDataSet =designFactory.newScriptDataSet(reportId);
		JsonNode columns = chartTemp.path("dscolumns");

			JsonNode dsparam = chartTemp.path("dsparam");
			if(dsparam!=null && !dsparam.isMissingNode() && dsparam.size() > 0){
				Map<String, Object> paramMap = new HashMap();

				for (Iterator<JsonNode> iterator = dsparam.iterator(); iterator.hasNext();) {
					JsonNode byDcNode = iterator.next();
					if(byDcNode.path("value").isBoolean()){
						paramMap.put(byDcNode.path("name").asText(),mapper.convertValue(byDcNode.path("value"), Boolean.class));
					}else if(byDcNode.path("value").isArray()){
						paramMap.put(byDcNode.path("name").asText(),mapper.convertValue(byDcNode.path("value"), ArrayList.class));
					}else if(byDcNode.path("value").isInt()){
						paramMap.put(byDcNode.path("name").asText(),mapper.convertValue(byDcNode.path("value"), Integer.class));
					} else if(byDcNode.path("value").isDouble()){
						paramMap.put(byDcNode.path("name").asText(),mapper.convertValue(byDcNode.path("value"), Double.class));
					}else if(byDcNode.path("value").isFloat()){
						paramMap.put(byDcNode.path("name").asText(),mapper.convertValue(byDcNode.path("value"), Float.class));
					}else if(byDcNode.path("value").isObject()){
						if(paramMap.containsKey(byDcNode.path("name").asText())){
							Map c = (Map)paramMap.get(byDcNode.path("name").asText());
							c.putAll(mapper.convertValue(byDcNode.path("value"), Map.class));
							paramMap.put(byDcNode.path("name").asText(),c);

						}else{
							paramMap.put(byDcNode.path("name").asText(),mapper.convertValue(byDcNode.path("value"), Map.class));
						}

					}else{
						paramMap.put(byDcNode.path("name").asText(),byDcNode.path("value").asText());
					}
				}
				dsconfigObj.put("parameters",paramMap);
			}
		configureScriptDataSet(scriptDataSet,reportId, columns,outputType);
		report.getDataSets().add(scriptDataSet);

		ChartWithAxes bidirectionalChart = ChartWithAxesImpl.create();
		bidirectionalChart.setType(chartTemp.path("selectedChartName").asText());
		bidirectionalChart.setSubType(chartTemp.path("selectedSubChartName").asText());
		String type = chartTemp.path("selectedChartName").asText();
		String subType = chartTemp.path("selectedSubChartName").asText();
		// Gantt charts are drawn with horizontal orientation.
		if (type.equals("Gantt Chart")) {
			bidirectionalChart.setOrientation(Orientation.HORIZONTAL_LITERAL);
		}
		ExtendedItemHandle eih = report.getElementFactory().newExtendedItem(null, "Chart");
		try {
			eih.getReportItem().setProperty("chart.instance", bidirectionalChart);
		} catch (ExtendedElementException ex) {
			ex.printStackTrace();
		}

		// The chart's event script is taken unchanged from "script"; a missing key gives an empty
		// script.
		bidirectionalChart.setScript(chartTemp.path("script").asText());
		eih.setDataSet(scriptDataSet);

		PropertyHandle ph = eih.getColumnBindings();
		ComputedColumn computedColumn = null;
		JsonNode dscolumns = chartTemp.path("dscolumns");

		if (!dscolumns.isMissingNode()) {

			Iterator<JsonNode> columnIterator = dscolumns.iterator();
			while (columnIterator.hasNext()) {
				JsonNode dscolumn = columnIterator.next();
				computedColumn = StructureFactory.createComputedColumn();
				computedColumn.setName(dscolumn.path("name").asText());
				computedColumn.setExpression("dataSetRow[\"" + dscolumn.path("name").asText() + "\"]");
				computedColumn.setDataType(dscolumn.path("datatype").asText());
				ph.addItem(computedColumn);
			}
		}

		eih.setHeight("250pt");
		eih.setWidth("1000pt");
		bidirectionalChart.getBlock().setBackground(ColorDefinitionImpl.WHITE());
		bidirectionalChart.getBlock().setBounds(BoundsImpl.create(0, 0, 50, 250));
		applyLegend(bidirectionalChart, chartTemp);

		// The first primary base axis is the category axis: text type, ticks below, crossing the
		// value axis at a value, or at the minimum for Gantt charts.
		Axis xAxisPrimary = bidirectionalChart.getPrimaryBaseAxes()[0];
		xAxisPrimary.setType(AxisType.TEXT_LITERAL);
		xAxisPrimary.getMajorGrid().setTickStyle(TickStyle.BELOW_LITERAL);
		if (!type.equals("Gantt Chart")) {
			xAxisPrimary.getOrigin().setType(IntersectionType.VALUE_LITERAL);
		} else {
			xAxisPrimary.getOrigin().setType(IntersectionType.MIN_LITERAL);
		}
		xAxisPrimary.getTitle().getCaption().setValue(chartTemp.path("categoryX").path("title").asText());
		xAxisPrimary.getTitle().setVisible(true);

		// yAxisIndex maps each "valueaxis" entry's id to the Axis its series should use. An entry
		// whose primaryIndex is the JSON number 0 gets a new linear axis with ticks and labels on
		// the right, titled with the id and appended to the x axis's associated axes. Every other
		// entry, including one without primaryIndex, maps to the primary Y axis.
		Map<String, Object> yAxisIndex = new HashMap();
		Axis yAxisPrimary = bidirectionalChart.getPrimaryOrthogonalAxis(xAxisPrimary);
		yAxisPrimary.getMajorGrid().setTickStyle(TickStyle.LEFT_LITERAL);
		// On Gantt charts the value axis holds dates, shown in the medium date style.
		if (type.equals("Gantt Chart")) {
			yAxisPrimary.setType(AxisType.DATE_TIME_LITERAL);
			DateFormatSpecifier formatter = AttributeFactory.eINSTANCE.createDateFormatSpecifier();
			formatter.setDetail(DateFormatDetail.DATE_LITERAL);
			formatter.setType(DateFormatType.MEDIUM_LITERAL);
			yAxisPrimary.setFormatSpecifier(formatter);
		}
		JsonNode axisTemp = chartTemp.path("valueaxis");
		int g = 0;
		if (!axisTemp.isMissingNode()) {
			for (Iterator<JsonNode> iterator = axisTemp.iterator(); iterator.hasNext();) {
				JsonNode axis = iterator.next();

				// toString() gives the node's JSON form, so only the number 0 matches "0". The
				// string "0" serializes as "\"0\"" and maps to the primary axis.
				if (axis.has("primaryIndex") && axis.path("primaryIndex").toString().equals("0")) {
					g++;
					Axis yAxisAdditional = AxisImpl.create(2);
					yAxisAdditional.setType(AxisType.LINEAR_LITERAL);
					yAxisAdditional.getMajorGrid().setTickStyle(TickStyle.RIGHT_LITERAL);
					yAxisAdditional.setLabelPosition(Position.RIGHT_LITERAL);
					yAxisAdditional.getTitle().getCaption().setValue(axis.path("id").asText());
					xAxisPrimary.getAssociatedAxes().add(yAxisAdditional);
					yAxisIndex.put(axis.path("id").asText(), yAxisAdditional);
				} else {
					g++;
					yAxisIndex.put(axis.path("id").asText(), yAxisPrimary);
				}
			}
		}

		// seZip is the category series built from categoryX.exp; it is placed on the x axis after
		// the value series are attached.
		setSampleData(bidirectionalChart);
		Series seZip = SeriesImpl.create();
		Query query = QueryImpl.create(chartTemp.path("categoryX").path("exp").asText());
		seZip.getDataDefinition().add(query);

		// Dispatch is by exact chart name. A name that matches none of these still gets axes and
		// the category series, but no value series.
		if (type.equals("Line Chart")) {
			addLineSeries(chartTemp, yAxisIndex, subType, xAxisPrimary);
		} else if (type.equals("Bar Chart") || type.equals("Cone Chart") || type.equals("Pyramid Chart") || type.equals("Tube Chart")) {
			addBarSeries(chartTemp, type, yAxisIndex, subType, xAxisPrimary);
		} else if (type.equals("Area Chart")) {
			addAreaSeries(chartTemp, yAxisIndex, subType, xAxisPrimary);
		} else if (type.equals("Bubble Chart")) {
			addBubbleSeries(chartTemp, yAxisIndex, subType, xAxisPrimary);
		} else if (type.equals("Difference Chart")) {
			addDifferenceSeries(chartTemp, yAxisIndex, subType, xAxisPrimary);
		} else if (type.equals("Scatter Chart")) {
			addScatterSeries(chartTemp, yAxisIndex, subType, xAxisPrimary);
		} else if (type.equals("Stock Chart")) {
			addStockSeries(chartTemp, yAxisIndex, report, subType, xAxisPrimary);
		} else if (type.equals("Gantt Chart")) {
			addGanttSeries(chartTemp, yAxisIndex, subType, xAxisPrimary);
		}

		// Series Definition
		SeriesDefinition sdz = SeriesDefinitionImpl.create();
		// The category definition groups values as text with interval 0, using the first series'
		// aggregator; Gantt charts skip this grouping.
		sdz.getSeriesPalette().shift(0);
		if (!type.equals("Gantt Chart")) {
			// "GLOBAL" Series Grouping
			SeriesGrouping sg = sdz.getGrouping();

			sg.setEnabled(true);

			sg.setGroupType(DataType.TEXT_LITERAL);
			sg.setGroupingUnit(GroupingUnitType.STRING_LITERAL);
			sg.setGroupingInterval(0d);
			sg.setAggregateExpression(chartTemp.path("series").path(0).path("aggregator").asText());
		}
		xAxisPrimary.getSeriesDefinitions().add(sdz);

		// Series
		sdz.getSeries().add(seZip);

		eih.setStringProperty("masterPage",tabProperties.path("masterPage").asText());
		if (pageBreak)
			eih.setStringProperty("pageBreakBefore", "always");

		if (chartTemp.has("width") && !chartTemp.get("width").textValue().equalsIgnoreCase(""))
			eih.setWidth(chartTemp.get("width").textValue() + "px");

		if (chartTemp.has("height") && !chartTemp.get("height").textValue().equalsIgnoreCase(""))
			eih.setHeight(chartTemp.get("height").textValue() + "px");

		if (chartTemp.has("visible") && !chartTemp.get("visible").asBoolean())
			eih.setStringProperty("display", "none");
		else
			eih.setStringProperty("display", "block");

		report.getBody().add(eih);
		}catch(Exception e){
			AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, ReportDesigner.class, e.getMessage(), e);
		}
		return true;
	}

	/**
	 * Attaches one LineSeries per "series" entry. A line is stacked for the "Stacked" and "Percent
	 * Stacked" subtypes (in any case), drawn red with triangle markers and hidden labels, and
	 * wrapped in its own definition, which is added to the axis named by the entry's "valueAxis".
	 * The entry's position g is then paired with the x axis's associated axis at index g-1, whose
	 * definitions are rebuilt around the new one.
	 */
	public static boolean addLineSeries(JsonNode chartTemp, Map<String, Object> yAxisIndex, String subType, Axis xAxisPrimary) {
		int g = 0;
		if (!chartTemp.path("series").isMissingNode()) {

			for (Iterator<JsonNode> iterator = chartTemp.path("series").iterator(); iterator.hasNext();) {
				JsonNode series = iterator.next();
				g++;
				// A "valueAxis" id that is not in yAxisIndex gives null, and the add below throws;
				// the caller logs the error.
				Axis yAxisAdditional = (Axis) yAxisIndex.get(series.path("valueAxis").asText());

				LineSeries sLine = (LineSeries) LineSeriesImpl.create();

				sLine.setSeriesIdentifier(series.get("id").asText());
				if (subType.equalsIgnoreCase("Percent Stacked") || subType.equalsIgnoreCase("Stacked"))
					sLine.setStacked(true);

				Query query = QueryImpl.create(series.get("exp").asText());

				sLine.getDataDefinition().add(query);

				sLine.getLineAttributes().setColor(ColorDefinitionImpl.RED());

				// Only markers the series already has are restyled; no markers are added.
				for (int m = 0; m < sLine.getMarkers().size(); m++) {
					Marker sm = sLine.getMarkers().get(m);
					sm.setType(MarkerType.TRIANGLE_LITERAL);
				}

				sLine.getLabel().setVisible(false);

				SeriesDefinition sdval = SeriesDefinitionImpl.create();
				sdval.getSeriesPalette().shift(0);
				sdval.getSeries().add(sLine);

				yAxisAdditional.getSeriesDefinitions().add(sdval);

				// Requires at least g associated axes, each holding at least one definition with a
				// series; otherwise get throws and the caller logs the error.
				Axis mAxis1 = xAxisPrimary.getAssociatedAxes().get(g - 1);

				// Rebuild trace: sdt1 is the axis's current first definition. Its first series is
				// kept, every definition is removed, sdval is put back alone at index 0, and the
				// kept series is appended to it. sdval therefore ends with the new line plus that
				// carried-over series, and its query groups by categoryY.exp.
				SeriesDefinition sdt1 = mAxis1.getSeriesDefinitions().get(0);
				sdval.setQuery(QueryImpl.create(chartTemp.path("categoryY").path("exp").asText()));

				mAxis1.getSeriesDefinitions().clear();
				mAxis1.getSeriesDefinitions().add(0, sdval);
				sdval.getSeries().add(sdt1.getSeries().get(0));

				// Grouping with the entry's own aggregator is enabled from the second series on;
				// the first series keeps the default grouping.
				if (g > 1) {
					SeriesGrouping gb = sdval.getGrouping();
					gb.setEnabled(true);
					gb.setAggregateExpression(series.path("aggregator").asText());
				}

			}
		}
		return true;
	}

	/**
	 * Same flow as addLineSeries, with BarSeries: stacked for the stacked subtypes, labels placed
	 * inside and hidden, and a riser shape chosen from the chart type.
	 */
	public static boolean addBarSeries(JsonNode chartTemp, String type, Map<String, Object> yAxisIndex, String subType, Axis xAxisPrimary) {
		int g = 0;
		if (!chartTemp.path("series").isMissingNode()) {

			for (Iterator<JsonNode> iterator = chartTemp.path("series").iterator(); iterator.hasNext();) {
				JsonNode series = iterator.next();
				g++;
				Axis yAxisAdditional = (Axis) yAxisIndex.get(series.path("valueAxis").asText());

				BarSeries sLine = (BarSeries) BarSeriesImpl.create();

				sLine.setSeriesIdentifier(series.get("id").asText());
				if (subType.equalsIgnoreCase("Percent Stacked") || subType.equalsIgnoreCase("Stacked"))
					sLine.setStacked(true);
				Query query = QueryImpl.create(series.get("exp").asText());

				sLine.getDataDefinition().add(query);
				sLine.setLabelPosition(Position.INSIDE_LITERAL);

				// Cone, Pyramid and Tube charts differ from a plain bar chart only in riser shape;
				// "Bar Chart" keeps the default riser.
				if (type.equalsIgnoreCase("Cone Chart")) {
					sLine.setRiser(RiserType.CONE_LITERAL);
				} else if (type.equalsIgnoreCase("Pyramid Chart")) {
					sLine.setRiser(RiserType.TRIANGLE_LITERAL);
				} else if (type.equalsIgnoreCase("Tube Chart")) {
					sLine.setRiser(RiserType.TUBE_LITERAL);
				}

				sLine.getLabel().setVisible(false);

				SeriesDefinition sdval = SeriesDefinitionImpl.create();
				sdval.getSeriesPalette().shift(0);

				sdval.getSeries().add(sLine);

				yAxisAdditional.getSeriesDefinitions().add(sdval);

				Axis mAxis1 = xAxisPrimary.getAssociatedAxes().get(g - 1);

				SeriesDefinition sdt1 = mAxis1.getSeriesDefinitions().get(0);
				sdval.setQuery(QueryImpl.create(chartTemp.path("categoryY").path("exp").asText()));

				mAxis1.getSeriesDefinitions().clear();
				mAxis1.getSeriesDefinitions().add(0, sdval);

				sdval.getSeries().add(sdt1.getSeries().get(0));

				if (g > 1) {
					SeriesGrouping gb = sdval.getGrouping();
					gb.setEnabled(true);
					gb.setAggregateExpression(series.path("aggregator").asText());
				}

			}
		}
		return true;
	}

	/**
	 * Same flow as addLineSeries, with BubbleSeries, a red line and circle markers. Each bubble
	 * reads two queries in order, the value "exp" and the size "sizeExp", and the size query has
	 * its own enabled grouping aggregated by "aggregatorBubble".
	 */
	public static boolean addBubbleSeries(JsonNode chartTemp, Map<String, Object> yAxisIndex, String subType, Axis xAxisPrimary) {
		int g = 0;
		if (!chartTemp.path("series").isMissingNode()) {

			for (Iterator<JsonNode> iterator = chartTemp.path("series").iterator(); iterator.hasNext();) {
				JsonNode series = iterator.next();
				g++;
				Axis yAxisAdditional = (Axis) yAxisIndex.get(series.path("valueAxis").asText());

				BubbleSeries sLine = (BubbleSeries) BubbleSeriesImpl.create();

				sLine.setSeriesIdentifier(series.get("id").asText());
				Query query = QueryImpl.create(series.get("exp").asText());
				Query query2 = QueryImpl.create(series.get("sizeExp").asText());
				// A new definition is created only to obtain its SeriesGrouping object, which is
				// then assigned to the size query.
				SeriesGrouping sdti = SeriesDefinitionImpl.create().getGrouping();
				sdti.setEnabled(true);
				query2.setGrouping(sdti);
				query2.getGrouping().setAggregateExpression(series.get("aggregatorBubble").asText());

				List<Query> hList = new ArrayList<Query>();
				hList.add(query);
				hList.add(query2);
				sLine.getDataDefinition().addAll(hList);
				sLine.setLabelPosition(Position.INSIDE_LITERAL);

				sLine.getLineAttributes().setColor(ColorDefinitionImpl.RED());

				for (int m = 0; m < sLine.getMarkers().size(); m++) {
					Marker sm = sLine.getMarkers().get(m);
					sm.setType(MarkerType.CIRCLE_LITERAL);
				}

				sLine.getLabel().setVisible(false);

				SeriesDefinition sdval = SeriesDefinitionImpl.create();
				sdval.getSeriesPalette().shift(0);
				sdval.getSeries().add(sLine);

				yAxisAdditional.getSeriesDefinitions().add(sdval);

				Axis mAxis1 = xAxisPrimary.getAssociatedAxes().get(g - 1);

				SeriesDefinition sdt1 = mAxis1.getSeriesDefinitions().get(0);
				sdval.setQuery(QueryImpl.create(chartTemp.path("categoryY").path("exp").asText()));

				mAxis1.getSeriesDefinitions().clear();
				mAxis1.getSeriesDefinitions().add(0, sdval);
				sdval.getSeries().add(sdt1.getSeries().get(0));

				if (g > 1) {
					SeriesGrouping gbi = sdval.getGrouping();
					gbi.setEnabled(true);
					gbi.setAggregateExpression(series.path("aggregator").asText());
				}

			}
		}
		return true;
	}

	/**
	 * Same flow as addLineSeries, with translucent AreaSeries that are stacked for the stacked
	 * subtypes and have labels above and hidden.
	 */
	public static boolean addAreaSeries(JsonNode chartTemp, Map<String, Object> yAxisIndex, String subType, Axis xAxisPrimary) {
		int g = 0;
		if (!chartTemp.path("series").isMissingNode()) {

			for (Iterator<JsonNode> iterator = chartTemp.path("series").iterator(); iterator.hasNext();) {
				JsonNode series = iterator.next();
				g++;
				Axis yAxisAdditional = (Axis) yAxisIndex.get(series.path("valueAxis").asText());

				AreaSeries sLine = (AreaSeries) AreaSeriesImpl.create();

				sLine.setSeriesIdentifier(series.get("id").asText());
				sLine.setTranslucent(true);
				if (subType.equalsIgnoreCase("Percent Stacked") || subType.equalsIgnoreCase("Stacked"))
					sLine.setStacked(true);

				Query query = QueryImpl.create(series.get("exp").asText());

				sLine.getDataDefinition().add(query);
				sLine.setLabelPosition(Position.ABOVE_LITERAL);

				sLine.getLabel().setVisible(false);

				SeriesDefinition sdval = SeriesDefinitionImpl.create();
				sdval.getSeriesPalette().shift(0);

				sdval.getSeries().add(sLine);

				yAxisAdditional.getSeriesDefinitions().add(sdval);

				Axis mAxis1 = xAxisPrimary.getAssociatedAxes().get(g - 1);

				SeriesDefinition sdt1 = mAxis1.getSeriesDefinitions().get(0);
				sdval.setQuery(QueryImpl.create(chartTemp.path("categoryY").path("exp").asText()));

				mAxis1.getSeriesDefinitions().clear();
				mAxis1.getSeriesDefinitions().add(0, sdval);
				sdval.getSeries().add(sdt1.getSeries().get(0));

				if (g > 1) {
					SeriesGrouping gbi = sdval.getGrouping();

					gbi.setEnabled(true);

					gbi.setAggregateExpression(series.path("aggregator").asText());
				}

			}
		}
		return true;
	}

	/**
	 * Same flow as addLineSeries, with ScatterSeries, labels above and hidden, and no stacking.
	 */
	public static boolean addScatterSeries(JsonNode chartTemp, Map<String, Object> yAxisIndex, String subType, Axis xAxisPrimary) {
		int g = 0;
		if (!chartTemp.path("series").isMissingNode()) {

			for (Iterator<JsonNode> iterator = chartTemp.path("series").iterator(); iterator.hasNext();) {
				JsonNode series = iterator.next();
				g++;
				Axis yAxisAdditional = (Axis) yAxisIndex.get(series.path("valueAxis").asText());

				ScatterSeries sLine = (ScatterSeries) ScatterSeriesImpl.create();

				sLine.setSeriesIdentifier(series.get("id").asText());

				Query query = QueryImpl.create(series.get("exp").asText());

				sLine.getDataDefinition().add(query);
				sLine.setLabelPosition(Position.ABOVE_LITERAL);

				sLine.getLabel().setVisible(false);

				SeriesDefinition sdval = SeriesDefinitionImpl.create();

				sdval.getSeriesPalette().shift(0);
				sdval.getSeries().add(sLine);

				yAxisAdditional.getSeriesDefinitions().add(sdval);

				Axis mAxis1 = xAxisPrimary.getAssociatedAxes().get(g - 1);

				SeriesDefinition sdt1 = mAxis1.getSeriesDefinitions().get(0);

				sdval.setQuery(QueryImpl.create(chartTemp.path("categoryY").path("exp").asText()));

				mAxis1.getSeriesDefinitions().clear();
				mAxis1.getSeriesDefinitions().add(0, sdval);

				sdval.getSeries().add(sdt1.getSeries().get(0));

				if (g > 1) {
					SeriesGrouping gbi = sdval.getGrouping();

					gbi.setEnabled(true);

					gbi.setAggregateExpression(series.path("aggregator").asText());
				}

			}
		}
		return true;
	}

	/**
	 * Same flow as addLineSeries, with DifferenceSeries reading two queries in order: the positive
	 * value "exp" and the negative value "diffNegExp", the second grouped by
	 * "aggregatorDiffNegative".
	 */
	public static boolean addDifferenceSeries(JsonNode chartTemp, Map<String, Object> yAxisIndex, String subType, Axis xAxisPrimary) {
		int g = 0;
		if (!chartTemp.path("series").isMissingNode()) {

			for (Iterator<JsonNode> iterator = chartTemp.path("series").iterator(); iterator.hasNext();) {
				JsonNode series = iterator.next();
				g++;
				Axis yAxisAdditional = (Axis) yAxisIndex.get(series.path("valueAxis").asText());

				DifferenceSeries sLine = (DifferenceSeries) DifferenceSeriesImpl.create();

				sLine.setSeriesIdentifier(series.get("id").asText());

				Query query = QueryImpl.create(series.get("exp").asText());
				Query query2 = QueryImpl.create(series.get("diffNegExp").asText());
				SeriesGrouping sdG = SeriesDefinitionImpl.create().getGrouping();
				sdG.setEnabled(true);
				query2.setGrouping(sdG);
				query2.getGrouping().setAggregateExpression(series.get("aggregatorDiffNegative").asText());

				List<Query> hList = new ArrayList<Query>();
				hList.add(query);
				hList.add(query2);
				sLine.getDataDefinition().addAll(hList);

				sLine.getLabel().setVisible(false);

				SeriesDefinition sdval = SeriesDefinitionImpl.create();

				sdval.getSeriesPalette().shift(0);
				sdval.getSeries().add(sLine);

				yAxisAdditional.getSeriesDefinitions().add(sdval);

				Axis mAxis1 = xAxisPrimary.getAssociatedAxes().get(g - 1);

				SeriesDefinition sdt1 = mAxis1.getSeriesDefinitions().get(0);

				sdval.setQuery(QueryImpl.create(chartTemp.path("categoryY").path("exp").asText()));

				mAxis1.getSeriesDefinitions().clear();
				mAxis1.getSeriesDefinitions().add(0, sdval);

				sdval.getSeries().add(sdt1.getSeries().get(0));

				if (g > 1) {
					SeriesGrouping gbi = sdval.getGrouping();

					gbi.setEnabled(true);

					gbi.setAggregateExpression(series.path("aggregator").asText());
				}

			}
		}
		return true;
	}

	/**
	 * Attaches one StockSeries per "series" entry to the axis named by its "valueAxis"; unlike the
	 * other builders, it does not rebuild the x axis's associated axes. The four queries are added
	 * in the order exp, low, open, close, each with its own enabled grouping aggregated by
	 * aggregator, aggregatorLow, aggregatorOpen and aggregatorClose. The "Bar Stick Stock Chart"
	 * subtype draws bar sticks instead of candlesticks.
	 */
	public static boolean addStockSeries(JsonNode chartTemp, Map<String, Object> yAxisIndex, ReportDesignHandle re, String subType, Axis xAxisPrimary) {
		int g = 0;
		if (!chartTemp.path("series").isMissingNode()) {

			for (Iterator<JsonNode> iterator = chartTemp.path("series").iterator(); iterator.hasNext();) {
				JsonNode series = iterator.next();
				g++;
				Axis mAxis = (Axis) yAxisIndex.get(series.path("valueAxis").asText());

				StockSeries sLine = (StockSeries) StockSeriesImpl.create();

				sLine.setSeriesIdentifier(series.get("id").asText());
				if (subType.equalsIgnoreCase("Bar Stick Stock Chart")) {
					sLine.setShowAsBarStick(true);
				}
				Query query = QueryImpl.create(series.get("exp").asText());
				Query query1 = QueryImpl.create(series.get("low").asText());
				Query query2 = QueryImpl.create(series.get("open").asText());
				Query query3 = QueryImpl.create(series.get("close").asText());
				SeriesGrouping sdG = SeriesDefinitionImpl.create().getGrouping();
				sdG.setEnabled(true);
				query.setGrouping(sdG);
				query.getGrouping().setAggregateExpression(series.get("aggregator").asText());

				SeriesGrouping sdG1 = SeriesDefinitionImpl.create().getGrouping();
				sdG1.setEnabled(true);
				query1.setGrouping(sdG1);
				query1.getGrouping().setAggregateExpression(series.get("aggregatorLow").asText());

				SeriesGrouping sdG2 = SeriesDefinitionImpl.create().getGrouping();
				sdG2.setEnabled(true);
				query2.setGrouping(sdG2);
				query2.getGrouping().setAggregateExpression(series.get("aggregatorOpen").asText());
				
				SeriesGrouping sdG3 = SeriesDefinitionImpl.create().getGrouping();
				sdG3.setEnabled(true);
				query3.setGrouping(sdG3);
				query3.getGrouping().setAggregateExpression(series.get("aggregatorClose").asText());

				List<Query> hList = new ArrayList<Query>();
				hList.add(query);
				hList.add(query1);
				hList.add(query2);
				hList.add(query3);
				sLine.getDataDefinition().addAll(hList);
				sLine.setLabelPosition(Position.INSIDE_LITERAL);

				sLine.getLabel().setVisible(true);

				SeriesDefinition sdval = SeriesDefinitionImpl.create();

				sdval.getSeriesPalette().shift(0);
				sdval.getSeries().add(sLine);

				mAxis.getSeriesDefinitions().add(sdval);

				if (g > 1) {
					SeriesGrouping gbi = sdval.getGrouping();

					gbi.setEnabled(true);

					gbi.setAggregateExpression(series.path("aggregator").asText());
				}

			}
		}
		return true;
	}

	/**
	 * Same flow as addLineSeries, with GanttSeries reading three queries in order: the start
	 * "exp", "endDate" and "taskLabel". No per-series grouping is enabled, in line with the
	 * ungrouped category axis that addChartWithAxes sets up for Gantt charts.
	 */
	public static boolean addGanttSeries(JsonNode chartTemp, Map<String, Object> yAxisIndex, String subType, Axis xAxisPrimary) {
		int g = 0;
		if (!chartTemp.path("series").isMissingNode()) {

			for (Iterator<JsonNode> iterator = chartTemp.path("series").iterator(); iterator.hasNext();) {
				JsonNode series = iterator.next();
				g++;
				Axis yAxisAdditional = (Axis) yAxisIndex.get(series.path("valueAxis").asText());
				GanttSeries sLine = (GanttSeries) GanttSeriesImpl.create();
				sLine.setSeriesIdentifier(series.get("id").asText());

				Query query = QueryImpl.create(series.get("exp").asText());
				Query query1 = QueryImpl.create(series.get("endDate").asText());
				Query query2 = QueryImpl.create(series.get("taskLabel").asText());

				List<Query> hList = new ArrayList<Query>();
				hList.add(query);
				hList.add(query1);
				hList.add(query2);

				sLine.getDataDefinition().addAll(hList);

				sLine.getLabel().setVisible(false);

				SeriesDefinition sdval = SeriesDefinitionImpl.create();

				sdval.getSeriesPalette().shift(0);
				sdval.getSeries().add(sLine);

				yAxisAdditional.getSeriesDefinitions().add(sdval);

				Axis mAxis1 = xAxisPrimary.getAssociatedAxes().get(g - 1);

				SeriesDefinition sdt1 = mAxis1.getSeriesDefinitions().get(0);
				sdval.setQuery(QueryImpl.create(chartTemp.path("categoryY").path("exp").asText()));

				mAxis1.getSeriesDefinitions().clear();
				mAxis1.getSeriesDefinitions().add(0, sdval);
				sdval.getSeries().add(sdt1.getSeries().get(0));
			}
		}
		return true;
	}

	/**
	 * Adds a table item backed by its own script data set. Data set settings go into the
	 * thread-local map under reportId. Result columns come from "dscolumns", while the table's
	 * columns, groups, filters, sortings and aggregations come from the keys of those names. The
	 * open and fetch scripts are built here with the same text configureScriptDataSet produces.
	 * Always returns true; an exception is logged, and one thrown after the data set is added
	 * leaves the data set in the design without its table.
	 */
	public static boolean addTableWithDataSet(String reportId, ReportDesignHandle report, ElementFactory designFactory,
			Boolean pageBreak, JsonNode elementItem, String owner, JsonNode tabProperties,int recordLimit,String dc,
			String repositoryPath,String outputType,String uName) {
		try{
			Map<String, Object> dsconfigObj = new HashMap<>();
		ObjectMapper mapper = new ObjectMapper();
		JsonNode ds = elementItem.path("dataset");
		if (ds != null && !ds.isMissingNode() && ds.size() > 0) {
			dsconfigObj.put("id", ds.path("id").asText());
			dsconfigObj.put("name", ds.path("name").asText());
			dsconfigObj.put("recordLimit", recordLimit);
			dsconfigObj.put("owner", owner);
			dsconfigObj.put("uName",uName);
			dsconfigObj.put("dc", dc);
			dsconfigObj.put("vdc", repositoryPath);
			dataSetContext.get().put(reportId,dsconfigObj);

			// Unlike in the chart builders, dsparam is read only when a dataset node is present.
			JsonNode dsparam = elementItem.path("dsparam");
			if(dsparam!=null && !dsparam.isMissingNode() && dsparam.size() > 0){
				Map<String, Object> paramMap = new HashMap();

				for (Iterator<JsonNode> iterator = dsparam.iterator(); iterator.hasNext();) {
					JsonNode byDcNode = iterator.next();
					if(byDcNode.path("value").isBoolean()){
						paramMap.put(byDcNode.path("name").asText(),mapper.convertValue(byDcNode.path("value"), Boolean.class));
					}else if(byDcNode.path("value").isArray()){
						paramMap.put(byDcNode.path("name").asText(),mapper.convertValue(byDcNode.path("value"), ArrayList.class));
					}else if(byDcNode.path("value").isInt()){
						paramMap.put(byDcNode.path("name").asText(),mapper.convertValue(byDcNode.path("value"), Integer.class));
					} else if(byDcNode.path("value").isDouble()){
						paramMap.put(byDcNode.path("name").asText(),mapper.convertValue(byDcNode.path("value"), Double.class));
					}else if(byDcNode.path("value").isFloat()){
						paramMap.put(byDcNode.path("name").asText(),mapper.convertValue(byDcNode.path("value"), Float.class));
					}else if(byDcNode.path("value").isObject()){
						if(paramMap.containsKey(byDcNode.path("name").asText())){
							Map c = (Map)paramMap.get(byDcNode.path("name").asText());
							c.putAll(mapper.convertValue(byDcNode.path("value"), Map.class));
							paramMap.put(byDcNode.path("name").asText(),c);

						}else{
							paramMap.put(byDcNode.path("name").asText(),mapper.convertValue(byDcNode.path("value"), Map.class));
						}

					}else{
						paramMap.put(byDcNode.path("name").asText(),byDcNode.path("value").asText());
					}
				}
				dsconfigObj.put("parameters",paramMap);
			}
		}


		ScriptDataSetHandle scriptDataSet =designFactory.newScriptDataSet(reportId);
		PropertyHandle cs = scriptDataSet.getPropertyHandle("resultSet");
		ResultSetColumn resultSetColumn = null;
		StringBuffer openScript = new StringBuffer();
		openScript.append("importPackage(Packages.java.util);");
		openScript.append("importPackage(Packages.com.b);");
		openScript.append("\n");
		openScript.append("var map = reportContext.getAppContext().get(\"map\");");
		openScript.append("\n");
		openScript.append("dataset=map.get(\"" + reportId + "\");");
		openScript.append("hdsname=map.get(\"dsname\");");
		openScript.append("\n");
		openScript.append("var resultset = new DSUtil().fetchDSResponse(dataset,dataset.get(\"owner\").toString(),dataset.get(\"dc\").toString(),dataset.get(\"vdc\").toString(),hdsname,dataset.get(\"uName\").toString());\n");
		openScript.append("fOfData = resultset.get(\"format\");\n");
		openScript.append("if (fOfData.equals(\"json\")) { \n");
		openScript.append("if(resultset!=null && !resultset.isEmpty())customIterator=resultset.get(\"data\").iterator();\n");
		openScript.append("} else if (fOfData.equals(\"sjson\")) { \n");
		openScript.append("customIterators = resultset.get(\"data\");\n");
		openScript.append("if(customIterators!=null) { \n");
		openScript.append("var firstArray = customIterators.get(0); \n");
		openScript.append("names=[]; \n");
		openScript.append("for(var k=0; k<firstArray.size();k++)\t{ \n");
		openScript.append("var t = firstArray.get(k);\n");
		openScript.append("names.push(t[\"alias\"]);\n");
		openScript.append("} \n");
		openScript.append("customIterator = customIterators.iterator();\n");
		openScript.append("customIterator.next(); \n");
		openScript.append("} \n");
		openScript.append("}\n");
		if (!outputType.equalsIgnoreCase("rptdesign"))
			scriptDataSet.setOpen(openScript.toString());
		else
			scriptDataSet.setOpen (null);

		StringBuffer fetchScript = new StringBuffer();
		fetchScript.append("importPackage(Packages.java.util);");
		fetchScript.append("if (fOfData.equals(\"json\")) { \n");
		fetchScript.append("if(customIterator!=null && customIterator.hasNext())\t{ ");
		fetchScript.append("\n");
		fetchScript.append("var customData= customIterator.next();");
		fetchScript.append("\n");
		// The data set's result columns are declared from "dscolumns"; the table's visible columns
		// are read from "columns" below.
		JsonNode columns = elementItem.path("dscolumns");
		if (!columns.isMissingNode()) {
			Iterator<JsonNode> elements = columns.iterator();
			while (elements.hasNext()) {
				JsonNode column = elements.next();
				resultSetColumn = StructureFactory.createResultSetColumn();
				resultSetColumn.setColumnName(column.path("name").asText());
				resultSetColumn.setDataType(column.path("datatype").asText());
				cs.addItem(resultSetColumn);
				fetchScript.append("row[\"" + escapeScriptString(column.path("name").asText()) + "\"]= customData[\"" + escapeScriptString(column.path("name").asText()) + "\"];\n");
			}
		}
		fetchScript.append("return true;\n ");
		fetchScript.append("\n");
		fetchScript.append("}else{return false;\t} \n");
		fetchScript.append("} else if (fOfData.equals(\"sjson\")) { \n");
		fetchScript.append("if(customIterator!=null && customIterator.hasNext()) { \n");
		fetchScript.append("var customData = customIterator.next(); \n");
		JsonNode sjsonColumns = elementItem.path("dscolumns");
		if (!columns.isMissingNode()) {
			for (Iterator<JsonNode> iterator = sjsonColumns.iterator(); iterator.hasNext();) {
				JsonNode byDcNode = iterator.next();
				resultSetColumn = StructureFactory.createResultSetColumn();
				resultSetColumn.setColumnName(byDcNode.path("name").asText());
				resultSetColumn.setDataType(byDcNode.path("datatype").asText());
				cs.addItem(resultSetColumn);
				fetchScript.append("var idx = names.indexOf(\"" + escapeScriptString(byDcNode.path("name").asText()) + "\");");
				fetchScript.append("if(idx != -1) { \n");
				fetchScript.append("row[\"" + escapeScriptString(byDcNode.path("name").asText()) + "\"]= customData.get(idx);\n");
				fetchScript.append("}\n");
			}
		}
		fetchScript.append("\n");
		fetchScript.append("return true;\n ");
		fetchScript.append("} \n");
		fetchScript.append(" else { \n");
		fetchScript.append("return false;}\n ");
		fetchScript.append("}");
		fetchScript.append("\n");

		if (!outputType.equalsIgnoreCase("rptdesign"))
			scriptDataSet.setFetch(fetchScript.toString());
		else
			scriptDataSet.setFetch (null);

		scriptDataSet.setDataSource("Data Source");

		report.getDataSets().add(scriptDataSet);

		// Table columns come from "columns", which is separate from the data set's "dscolumns".
		JsonNode dscolumns = elementItem.path("columns");
		JsonNode groups = elementItem.path("groups");
		JsonNode filters = elementItem.path("filters");
		JsonNode sortings = elementItem.path("sortings");
		JsonNode aggregations = elementItem.path("aggregations");
		// One table column per "columns" entry, two header rows (a spacer and the labels), one
		// detail row and no footer rows; footer rows for table totals are added later.
		int colCount = dscolumns.size();
		int headerRowCount = 2;

		int tableWidth = 20;

		// The table is named "table" on every call.
		TableHandle table = designFactory.newTableItem("table", colCount, headerRowCount, 1, 0);
		table.setDataSet(scriptDataSet);

		PropertyHandle ph = table.getColumnBindings();
		ComputedColumn computedColumn = null;
		int gg = 0;
		RowHandle headerRow1 = null;
		RowHandle detailRow1 = null;
		// Each table column's binding is named after the column and evaluates its "exp". Group,
		// sorting and filter entries also get bindings by name and exp, so their row["name"]
		// expressions below resolve.
		for (int i = 0; i < dscolumns.size(); i++) {
			JsonNode dscolumn = dscolumns.get(i);
			computedColumn = StructureFactory.createComputedColumn();
			computedColumn.setName(dscolumn.path("name").asText());
			computedColumn.setExpression(dscolumn.path("exp").asText());
			computedColumn.setDataType(dscolumn.path("datatype").asText());
			ph.addItem(computedColumn);
		}
		// path() never returns null, so these checks always pass; a missing key gives a missing
		// node of size 0, and the loops run zero times.
		if (groups != null) {
			gg = groups.size() * 10;
			for (int i = 0; i < groups.size(); i++) {
				JsonNode dscolumn = groups.get(i);
				computedColumn = StructureFactory.createComputedColumn();
				computedColumn.setName(dscolumn.path("name").asText());
				computedColumn.setExpression(dscolumn.path("exp").asText());
				ph.addItem(computedColumn);
			}
		}
		if (sortings != null) {
			for (int i = 0; i < sortings.size(); i++) {
				JsonNode dscolumn = sortings.get(i);
				computedColumn = StructureFactory.createComputedColumn();
				computedColumn.setName(dscolumn.path("name").asText());
				computedColumn.setExpression(dscolumn.path("exp").asText());
				ph.addItem(computedColumn);
			}
		}
		if (filters != null) {
			for (int i = 0; i < filters.size(); i++) {
				JsonNode dscolumn = filters.get(i);
				computedColumn = StructureFactory.createComputedColumn();
				computedColumn.setName(dscolumn.path("name").asText());
				computedColumn.setExpression(dscolumn.path("exp").asText());
				ph.addItem(computedColumn);
			}
		}

		// Configure Column Header Row
		headerRow1 = (RowHandle) table.getHeader().get(0);
		// The first header row is a 40px spacer with a white top border; the labels go in the
		// second row.
		headerRow1.setProperty("borderTopColor", "#FFFFFF");
		headerRow1.setProperty("height", "40px");

		RowHandle headerRow = (RowHandle) table.getHeader().get(1);
		for (int j = 0; j < dscolumns.size(); j++) {
			JsonNode dscolumn = dscolumns.get(j);

			ColumnHandle column = table.findColumn(j);
			// Widths are in millimetres: a "width" of 30 gives "30mm", and a missing width gives
			// 0mm.
			tableWidth += dscolumn.path("width").asInt();
			column.setProperty("width", dscolumn.path("width").asInt() + "mm");
			LabelHandle headerLabel = designFactory.newLabel("l_" + dscolumn.path("name").asText());

			// asText never returns null, so this really tests for an empty "display", in which
			// case the column name becomes the label text.
			if (dscolumn.path("display").asText() != null && dscolumn.path("display").asText().length() > 0)
				headerLabel.setText(dscolumn.path("display").asText());
			else
				headerLabel.setText(dscolumn.path("name").asText());

			headerLabel.setProperty("textAlign", dscolumn.path("align").asText());

			CellHandle cell1 = (CellHandle) headerRow.getCells().get(j);
			cell1.getContent().add(headerLabel);
		}

		// Configure detail row
		detailRow1 = (RowHandle) table.getDetail().get(0);

		// Each detail cell shows its binding through a data item named "d_" plus the column name.
		for (int j = 0; j < dscolumns.size(); j++) {
			JsonNode dscolumn = dscolumns.get(j);
			CellHandle cell2 = (CellHandle) detailRow1.getCells().get(j);

			DataItemHandle dataItemHandle = designFactory.newDataItem("d_" + dscolumn.path("name").asText());
			dataItemHandle.setResultSetColumn(dscolumn.path("name").asText());
			JsonNode format = dscolumn.path("format");
			// The format node is never null. Its "type" chooses number, string or date formatting
			// with the given category and pattern; a missing or other type leaves the column
			// unformatted.
			if (format != null) {
				if ("numberFormat".equals(format.path("type").asText())) {
					dataItemHandle.getPrivateStyle().setNumberFormatCategory(format.path("category").asText());
					dataItemHandle.getPrivateStyle().setNumberFormat(format.path("pattern").asText());


				} else if ("stringFormat".equals(format.path("type").asText())) {
					dataItemHandle.getPrivateStyle().setStringFormatCategory(format.path("category").asText());
					dataItemHandle.getPrivateStyle().setStringFormat(format.path("pattern").asText());

				} else if ("dateFormat".equals(format.path("type").asText())) {
					dataItemHandle.getPrivateStyle().setDateFormatCategory(format.path("category").asText());
					dataItemHandle.getPrivateStyle().setDateFormat(format.path("pattern").asText());
				}
			}
			dataItemHandle.setProperty("textAlign", dscolumn.path("align").asText());
			cell2.getContent().add(dataItemHandle);
		}

		// Creates one table group per "groups" entry, named "Group" plus its index and keyed on
		// the group column. Its header is a single row whose one cell spans all colCount columns
		// and holds a two-column grid. The left side shows a bullet and the group value, indented
		// (i+1)*9 pixels, so group 0 sits at 9px and group 2 at 27px; the right side shows any
		// group totals.
		if (groups != null) {
			for (int i = 0; i < groups.size(); i++) {
				JsonNode dscolumn = groups.get(i);
				TableGroupHandle tableGroup_1 = designFactory.newTableGroup();
				tableGroup_1.setName("Group" + i);
				tableGroup_1.setKeyExpr("row[\"" + dscolumn.path("name").asText() + "\"]");
				// Interval "none" groups by exact value. The group column also feeds the table of
				// contents, and the group header is not repeated across pages.
				tableGroup_1.setInterval("none");
				tableGroup_1.setSortDirection(dscolumn.path("sortdirection").asText());
				tableGroup_1.addTOC("row[\"" + dscolumn.path("name").asText() + "\"]");
				tableGroup_1.setRepeatHeader(false);
				RowHandle header = designFactory.newTableRow(1);

				CellHandle detail_cell = (CellHandle) header.getCells().get(0);
				detail_cell.setColumnSpan(colCount);

				GridHandle mainGrid = designFactory.newGridItem(null, 2, 1);
				detail_cell.getContent().add(mainGrid);
				ColumnHandle mRow1 = (ColumnHandle) mainGrid.getColumns().get(1);

				// The right grid column, which holds the group totals, is fixed at 100mm.
				mRow1.setProperty("width", "100mm");

				RowHandle mRow = (RowHandle) mainGrid.getRows().get(0);
				CellHandle detailCell1 = (CellHandle) mRow.getCells().get(0);

				TextItemHandle rowText = designFactory.newTextItem(null);
				rowText.setContent("<FONT color=\"#333333\" face=\"sans-serif\">&#8226; <VALUE-OF>row[\"" + dscolumn.path("name").asText()
						+ "\"]</VALUE-OF></FONT>");
				rowText.setContentType("html");
				rowText.setProperty("paddingLeft", (i + 1) * 9 + "px");
				detailCell1.getContent().add(rowText);
				String html = "";
				// A group total is added for each aggregation whose aggregateOn is "groups" and
				// whose aggregateName equals this group's display text. Its binding is
				// "GroupTotal" plus the group index, aggregated over "Group" plus that index. Its
				// caption is "display" followed by the value, formatted with the pattern when the
				// format type is numberFormat.
				if (aggregations != null) {
					for (int j = 0; j < aggregations.size(); j++) {
						JsonNode dsaggr = aggregations.get(j);
						if ("groups".equals(dsaggr.path("aggregateOn").asText())
								&& dscolumn.path("display").asText().equals(dsaggr.path("aggregateName").asText())) {
							computedColumn = StructureFactory.createComputedColumn();
							computedColumn.setName("GroupTotal" + i);
							computedColumn.setAggregateFunction(dsaggr.path("aggregateFn").asText());
							computedColumn.setExpression(dsaggr.path("exp").asText());
							computedColumn.setAggregateOn("Group" + i);
							ph.addItem(computedColumn);
							JsonNode format = dsaggr.path("format");
							if (format != null) {
								if ("numberFormat".equals(format.path("type").asText())) {
									html += dsaggr.path("display").asText() + " <VALUE-OF format=\"" + format.path("pattern").asText()
											+ "\">row[\"GroupTotal" + i + "\"]</VALUE-OF> ";

								} else {
									html += dsaggr.path("display").asText() + " <VALUE-OF>row[\"GroupTotal" + i + "\"]</VALUE-OF> ";
								}
							}
						}
					}
				}
				CellHandle detailCell2 = (CellHandle) mRow.getCells().get(1);
				TextItemHandle rowTextTotal = designFactory.newTextItem(null);
				rowTextTotal.setContent(html);
				rowTextTotal.setContentType("html");
				rowTextTotal.setProperty("textAlign", "right");
				detailCell2.getContent().add(rowTextTotal);

				tableGroup_1.getHeader().add(header);

				table.getGroups().add(tableGroup_1);
			}
		}

		// Each aggregation with aggregateOn "tables" adds a footer row with one cell across all
		// columns, showing "display" and the total. The binding is "TableTotal" plus the entry's
		// index within the whole aggregations array, so for [group entry, table entry] the name is
		// "TableTotal1".
		if (aggregations != null) {
			for (int h = 0; h < aggregations.size(); h++) {
				JsonNode dsaggr = aggregations.get(h);
				if ("tables".equals(dsaggr.path("aggregateOn").asText())) {
					computedColumn = StructureFactory.createComputedColumn();
					computedColumn.setName("TableTotal" + h);
					computedColumn.setAggregateFunction(dsaggr.path("aggregateFn").asText());
					computedColumn.setExpression(dsaggr.path("exp").asText());
					ph.addItem(computedColumn);
					RowHandle aggregateRowHandle = designFactory.newTableRow(1);
					CellHandle detail_cell = (CellHandle) aggregateRowHandle.getCells().get(0);
					detail_cell.setColumnSpan(colCount);
					TextItemHandle rowTextAgg = designFactory.newTextItem(null);
					JsonNode format = dsaggr.path("format");
					if (format != null) {
						// A numberFormat pattern goes into the VALUE-OF format attribute; other
						// format types show the raw value.
						if ("numberFormat".equals(format.path("type").asText())) {
							rowTextAgg.setContent(dsaggr.path("display").asText() + " \t<VALUE-OF format=\""
									+ format.path("pattern").asText() + "\">row[\"TableTotal" + h + "\"]</VALUE-OF>");
						} else {
							rowTextAgg.setContent(dsaggr.path("display").asText() + " \t<VALUE-OF>row[\"TableTotal" + h
									+ "\"]</VALUE-OF>");
						}
					} else {
						rowTextAgg.setContent(
								dsaggr.path("display").asText() + " \t<VALUE-OF>row[\"TableTotal" + h + "\"]</VALUE-OF>");
					}
					rowTextAgg.setContentType("html");
					rowTextAgg.setProperty("textAlign", "right");

					detail_cell.getContent().add(rowTextAgg);
					table.getFooter().add(aggregateRowHandle);
				}
			}
		}

		if (sortings != null) {
			for (int i = 0; i < sortings.size(); i++) {
				JsonNode sorting = sortings.get(i);
				// Sort keys refer to the bindings created above and are applied in the order of
				// the sortings array.
				SortKey sort = StructureFactory.createSortKey();
				sort.setKey("row[\"" + sorting.path("name").asText() + "\"]");
				sort.setDirection(sorting.path("sortdirection").asText());
				sort.setStrength(-1);
				table.getPropertyHandle("sort").addItem(sort);
			}
		}
		if (filters != null) {

			for (int i = 0; i < filters.size(); i++) {
				JsonNode filter = filters.get(i);
				// The operator is taken from the filter's "aggregateFn" text. Values are wrapped
				// as string literals, so value1 abc becomes the quoted expression "abc", and a
				// number 5 is compared as the string "5". Empty values are left unset.
				FilterCondition fc = StructureFactory.createFilterCond();
				fc.setExpr("row[\"" + filter.path("name").asText() + "\"]");
				fc.setOperator(filter.path("aggregateFn").asText());

				if (filter.path("value1").asText() != null && filter.path("value1").asText().length() > 0)
					fc.setValue1("\"" + filter.path("value1").asText() + "\"");
				if (filter.path("value2").asText() != null && filter.path("value2").asText().length() > 0)
					fc.setValue2("\"" + filter.path("value2").asText() + "\"");

				table.getPropertyHandle("filter").addItem(fc);
			}
		}
		table.setStringProperty("masterPage",tabProperties.path("masterPage").asText());
		if (pageBreak)
			table.setStringProperty("pageBreakBefore", "always");

		if (elementItem.has("width") && !elementItem.get("width").textValue().equalsIgnoreCase(""))
			table.setWidth(elementItem.get("width").textValue() + "px");

		if (elementItem.has("height") && !elementItem.get("height").textValue().equalsIgnoreCase(""))
			table.setHeight(elementItem.get("height").textValue() + "px");

		if (elementItem.has("visible") && !elementItem.get("visible").asBoolean())
			table.setStringProperty("display", "none");
		else
			table.setStringProperty("display", "block");

		 // The "pageBreak" text is parsed as an integer row interval; a non-numeric value throws,
		 // and the table is not added.
		 if (elementItem.has("pageBreak") && !elementItem.get("pageBreak").textValue().equalsIgnoreCase(""))
				table.setPageBreakInterval(Integer.valueOf(elementItem.get("pageBreak").textValue()));

		 report.getBody().add(table);
	}catch (Exception e) {AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, ReportDesigner.class, e.getMessage(), e);}
		return true;
	}

	/**
	 * Adds an image from the data URI in "src". Trace for "data:image/png;base64,<payload>":
	 * splitting on the comma gives the header and the payload, the MIME type is the header text
	 * between ':' and ';' ("image/png"), and the payload is Base64-decoded into an embedded image
	 * named reportId, which the image item then refers to. A value with no comma, or a header
	 * without ':' and ';', throws, and nothing is added to the body.
	 */
	public static boolean addEmbeddedImage(String reportId, ReportDesignHandle report, ElementFactory designFactory,
			Boolean pageBreak, JsonNode elementItem, String owner, JsonNode tabProperties, String dc, String repositoryPath) {

		try {
			String dataURI = elementItem.get("src").textValue();
			String[] static_img = dataURI.split(",");

			String mimePart = static_img[0].substring(static_img[0].indexOf(":") + 1, static_img[0].indexOf(";"));
			EmbeddedImage image = StructureFactory.createEmbeddedImage();
			image.setName(reportId);
			image.setData(Base64.decodeBase64(static_img[1].getBytes()));
			image.setType(mimePart);

			report.addImage(image);

			ImageHandle image_1 = designFactory.newImage(null);

			image_1.setSource("embed");
			// Width and height are first set in points and then replaced below with pixels when
			// the text is non-empty; a missing width or height throws here, and the image is not
			// added.
			image_1.setWidth(elementItem.get("width").textValue() + "pt");
			image_1.setHeight(elementItem.get("height").textValue() + "pt");
			image_1.setImageName(reportId);
			image_1.setStringProperty("masterPage",tabProperties.path("masterPage").asText());
			if (pageBreak)
				image_1.setStringProperty("pageBreakBefore", "always");

			if (elementItem.has("width") && !elementItem.get("width").textValue().equalsIgnoreCase(""))
				image_1.setWidth(elementItem.get("width").textValue() + "px");

			if (elementItem.has("height") && !elementItem.get("height").textValue().equalsIgnoreCase(""))
				image_1.setHeight(elementItem.get("height").textValue() + "px");

			if (elementItem.has("visible") && !elementItem.get("visible").asBoolean())
				image_1.setStringProperty("display", "none");
			else
				image_1.setStringProperty("display", "block");

			report.getBody().add(image_1);
		}catch (Exception e) {AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, ReportDesigner.class, e.getMessage(), e);}

		return true;
	}

	/**
	 * Adds a pivot grid as an HTML text item. The item's data set returns a single row whose one
	 * String column "data" holds all rows as JSON array text. The HTML loads the grid script,
	 * draws the grid in a div, and fills its rowData from that column at render time. Returns true
	 * immediately, adding nothing, when the dataset node is missing or empty; other failures are
	 * logged.
	 */
	public static boolean addAgGridTable(String reportId, ReportDesignHandle report, ElementFactory designFactory,
										 Boolean pageBreak, JsonNode elementItem, String owner, JsonNode tabProperties,int recordLimit,String dc,
										 String repositoryPath,String outputType,int counter,String uName) {

		TextItemHandle textItem=designFactory.newTextItem(null);
		try {
			Map<String, Object> dsconfigObj = new HashMap<>();
			ObjectMapper mapper = new ObjectMapper();
			JsonNode ds = elementItem.path("dataset");
			if (ds != null && !ds.isMissingNode() && ds.size() > 0) {
				dsconfigObj.put("id", ds.path("id").asText());
				dsconfigObj.put("name", ds.path("name").asText());
				dsconfigObj.put("recordLimit", recordLimit);
				dsconfigObj.put("owner", owner);
				dsconfigObj.put("uName",uName);
				dsconfigObj.put("dc", dc);
				dsconfigObj.put("vdc", repositoryPath);
				Map<String, ArrayList<String>> queryColsMap = null;
				// For "dml" datasets, the fields of the "columnDefs" entries are collected by
				// their "fromTable": {field a, fromTable t1}, {field b, fromTable t1} and {field
				// c} give {t1=[a, b]}, stored as "queryColumns". Entries without a table are
				// skipped.
				if (ds.path("type").asText().equals("dml")) {
					queryColsMap = new HashMap<String, ArrayList<String>>();
					ArrayList<String> queryCols = null;
					for (Iterator<JsonNode> iterator = elementItem.path("columnDefs").iterator(); iterator.hasNext(); ) {
						JsonNode byDcNode = iterator.next();
						if (byDcNode.has("fromTable") && !StringUtils.isEmpty(byDcNode.path("fromTable").asText())) {
							if (queryColsMap.containsKey(byDcNode.path("fromTable").asText())) {
								queryCols = queryColsMap.get(byDcNode.path("fromTable").asText());
							} else {
								queryCols = new ArrayList<String>();
							}
							queryCols.add(byDcNode.path("field").asText());
							queryColsMap.put(byDcNode.path("fromTable").asText(), queryCols);
						}
					}
					dsconfigObj.put("queryColumns", queryColsMap);
				}

				dataSetContext.get().put(reportId, dsconfigObj);
			} else {
				return true;
			}

			JsonNode dsparam = elementItem.path("dsparam");
			if (dsparam != null && !dsparam.isMissingNode() && dsparam.size() > 0) {
				Map<String, Object> paramMap = new HashMap();

				for (Iterator<JsonNode> iterator = dsparam.iterator(); iterator.hasNext(); ) {
					JsonNode byDcNode = iterator.next();
					if (byDcNode.path("value").isBoolean()) {
						paramMap.put(byDcNode.path("name").asText(), mapper.convertValue(byDcNode.path("value"), Boolean.class));
					} else if (byDcNode.path("value").isArray()) {
						paramMap.put(byDcNode.path("name").asText(), mapper.convertValue(byDcNode.path("value"), ArrayList.class));
					} else if (byDcNode.path("value").isInt()) {
						paramMap.put(byDcNode.path("name").asText(), mapper.convertValue(byDcNode.path("value"), Integer.class));
					} else if (byDcNode.path("value").isDouble()) {
						paramMap.put(byDcNode.path("name").asText(), mapper.convertValue(byDcNode.path("value"), Double.class));
					} else if (byDcNode.path("value").isFloat()) {
						paramMap.put(byDcNode.path("name").asText(), mapper.convertValue(byDcNode.path("value"), Float.class));
					} else if (byDcNode.path("value").isObject()) {
						if (paramMap.containsKey(byDcNode.path("name").asText())) {
							Map c = (Map) paramMap.get(byDcNode.path("name").asText());
							c.putAll(mapper.convertValue(byDcNode.path("value"), Map.class));
							paramMap.put(byDcNode.path("name").asText(), c);

						} else {
							paramMap.put(byDcNode.path("name").asText(), mapper.convertValue(byDcNode.path("value"), Map.class));
						}

					} else {
						paramMap.put(byDcNode.path("name").asText(), byDcNode.path("value").asText());
					}
				}
				dsconfigObj.put("parameters", paramMap);
			}

			ScriptDataSetHandle scriptDataSet =designFactory.newScriptDataSet(reportId);
			PropertyHandle cs = scriptDataSet.getPropertyHandle("resultSet");
			// A single String result column named "data" carries the whole result set, whatever
			// its columns.
			ResultSetColumn resultSetColumn = StructureFactory.createResultSetColumn();
			resultSetColumn.setColumnName("data");
			resultSetColumn.setDataType("String");
			cs.addItem(resultSetColumn);
		StringBuffer jsonConvertorScript = new StringBuffer();
		jsonConvertorScript.append("importPackage(Packages.java.util);");
		jsonConvertorScript.append("importPackage(Packages.com.b);");
		jsonConvertorScript.append("\n");
		jsonConvertorScript.append("importPackage(Packages.org.json);");
		jsonConvertorScript.append("\n");
			jsonConvertorScript.append("var map = reportContext.getAppContext().get(\"map\");");
			jsonConvertorScript.append("\n");
		// i is a script-level counter reset on each open; the fetch script uses it to return
		// exactly one row.
		jsonConvertorScript.append("i=0;");
		jsonConvertorScript.append("dataset=map.get(\"" + reportId + "\");");
			jsonConvertorScript.append("hdsname=map.get(\"dsname\");");
			jsonConvertorScript.append("\n");
			jsonConvertorScript.append("var resultset = new DSUtil().fetchDSResponse(dataset,dataset.get(\"owner\"),dataset.get(\"dc\").toString(),dataset.get(\"vdc\").toString(),hdsname,dataset.get(\"uName\").toString());\n");
			jsonConvertorScript.append("fOfData = resultset.get(\"format\");\n");
			jsonConvertorScript.append("if (fOfData.equals(\"json\")) { \n");
			jsonConvertorScript.append("\n");
			jsonConvertorScript.append("rsSet = resultset.get(\"data\");");
			// sjson rows are converted to objects. The first element holds column descriptors and
			// is removed, and each remaining array becomes an object keyed by each descriptor's
			// alias, so a header [region, total] and a row ["East", 10] give {region: "East",
			// total: 10}. json data is passed on unchanged.
			jsonConvertorScript.append("} else if (fOfData.equals(\"sjson\")) { \n");
		    jsonConvertorScript.append("var data = [];\n");
		    jsonConvertorScript.append("var dd = resultset.get(\"data\");\n");
		    jsonConvertorScript.append("var names = dd[0];\n");
		    jsonConvertorScript.append("dd.remove(0);\n");
		    jsonConvertorScript.append("var mainObj = [];\n");
		    jsonConvertorScript.append("for(var k=0; k < dd.size(); k++) { \n");
		    jsonConvertorScript.append("var inList = dd.get(k);  \n");
		    jsonConvertorScript.append("var innerObj = {};\n");
		    jsonConvertorScript.append("for(var y=0; y < inList.size(); y++) { \n");
		    jsonConvertorScript.append("innerObj[names[y]['alias']] = inList.get(y)\n");
		    jsonConvertorScript.append("} \n");
		    jsonConvertorScript.append("mainObj.push(innerObj);\n");
		    jsonConvertorScript.append("} \n");
		    jsonConvertorScript.append("rsSet = mainObj;\n");
		    jsonConvertorScript.append("}\n");
		if (!outputType.equalsIgnoreCase("rptdesign"))
			scriptDataSet.setOpen(jsonConvertorScript.toString());
		else
			scriptDataSet.setOpen (null);

		StringBuffer fetchScript = new StringBuffer();
		fetchScript.append("importPackage(Packages.java.util);");
		fetchScript.append("\n");
		fetchScript.append("importPackage(Packages.org.json);");
			fetchScript.append("\n");
				fetchScript.append("if(i==0)\t{ ");
				fetchScript.append("\n");
				// The first fetch serializes the prepared rows with org.json's JSONArray and
				// returns true; the next fetch returns false, which ends the data set.
				fetchScript.append("row[\"data\"] = new JSONArray(rsSet).toString();");
				fetchScript.append("\n");
				fetchScript.append("i++;");
				fetchScript.append("\n");
				fetchScript.append("return true;\n ");
				fetchScript.append("\n");
				fetchScript.append("}else{return false;\t}");

			if (!outputType.equalsIgnoreCase("rptdesign"))
					scriptDataSet.setFetch(fetchScript.toString());
				else
					scriptDataSet.setFetch (null);

			scriptDataSet.setDataSource("Data Source");

			report.getDataSets().add(scriptDataSet);
			// With the "auto layout" preference the grid div takes the item's "height" in pixels;
			// with any other preference it fills 95% of its container.
			String layoutPreference=report.getLayoutPreference().toString();
			textItem.setDataSet(scriptDataSet);
			PropertyHandle ph = textItem.getColumnBindings();
			ComputedColumn computedColumn = null;

			computedColumn = StructureFactory.createComputedColumn();
			computedColumn.setName("data");
			computedColumn.setExpression("dataSetRow[\"data\"]");
			computedColumn.setDataType("String");
			ph.addItem(computedColumn);

			// counter (renderReport's item number) is appended to the div id, the options variable
			// and the export function, so several grids on one page do not overwrite each other's
			// ids or functions.
			StringBuffer gridScript=new StringBuffer();

			gridScript.append("<script src=\"assets/js/ag-grid-enterprise.min.js\"></script>");
			gridScript.append("\n");
			gridScript.append("<div style='text-align: right;'> <button style='' onClick='export"+counter+"()'>Export</button></div>");
			if(layoutPreference.equalsIgnoreCase("auto layout"))
			gridScript.append("<div id=\"myGrid"+counter+"\" style=\"height: "+elementItem.get("height").textValue()+"px;width:100%;\" class=\"ag-theme-balham\"></div>");
			else
			gridScript.append("<div id=\"myGrid"+counter+"\" style=\"height:95%;width:100%;\" class=\"ag-theme-balham\"></div>");

			gridScript.append("\n");
			gridScript.append("<script>");
			gridScript.append("agGrid.LicenseManager.setLicenseKey(\"YOUR_AG_GRID_LICENSE_KEY\");");
			gridScript.append("\n");
			gridScript.append("var columnDefs"+counter+"="+elementItem.path("columnDefs").toString());
			gridScript.append("\n");

			// The item's gridOptions are copied with columnDefs replaced by the item's own
			// columnDefs. rowData comes from the data binding, whose VALUE-OF is replaced with the
			// JSON text when the text item is rendered.
			JSONObject gridObj=new JSONObject(elementItem.path("gridOptions").toString());
			gridObj.put("columnDefs",new JSONArray(elementItem.path("columnDefs").toString()));
			gridScript.append("var gridOptions"+counter+"="+gridObj.toString()+";");
			gridScript.append("\n");
			gridScript.append("gridOptions"+counter+"[\"rowData\"]= <VALUE-OF>row[\"data\"]</VALUE-OF>;");
			gridScript.append("\n");
			gridScript.append("var eGridDiv = document.querySelector(\"#myGrid"+counter+"\");");
			gridScript.append("\n");
			gridScript.append("new agGrid.Grid(eGridDiv, gridOptions"+counter+");");
			gridScript.append("\n");
			// The Export button calls exportDataAsExcel with the item's "exportOption" object.
			JSONObject exportOptions=new JSONObject(elementItem.path("exportOption").toString());
			gridScript.append("var params = "+exportOptions);
			gridScript.append("\n");
			gridScript.append(" function export"+counter+"() {gridOptions"+counter+".api.exportDataAsExcel(params);}");
			gridScript.append("\n");
			gridScript.append("</script>");
			textItem.setContent(gridScript.toString());
			textItem.setContentType("html");
			// A missing width or height throws at these calls, and the grid is not added;
			// non-empty values are replaced with pixels below.
			textItem.setWidth(elementItem.get("width").textValue()+"mm");
			textItem.setHeight(elementItem.get("height").textValue()+"mm");
			textItem.setStringProperty("masterPage",tabProperties.path("masterPage").asText());
			if (pageBreak)
				textItem.setStringProperty("pageBreakBefore", "always");

			if (elementItem.has("width") && !elementItem.get("width").textValue().equalsIgnoreCase(""))
				textItem.setWidth(elementItem.get("width").textValue() + "px");

			if (elementItem.has("height") && !elementItem.get("height").textValue().equalsIgnoreCase(""))
				textItem.setHeight(elementItem.get("height").textValue() + "px");

			if (elementItem.has("visible") && !elementItem.get("visible").asBoolean())
				textItem.setStringProperty("display", "none");
			else
				textItem.setStringProperty("display", "block");

			report.getBody().add(textItem);

       }catch (Exception e) {
			AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, ReportDesigner.class, e.getMessage(), e);
		}

		return true;
	}



	/**
	 * Adds an HTML text block from "texts". With a non-empty dataset node, the text gets a script
	 * data set set up by configureScriptDataSet plus one binding per dscolumn, so VALUE-OF
	 * expressions in the text can read row values. Without one, the text is static.
	 */
	public static boolean addTextBlock(String reportId, ReportDesignHandle report, ElementFactory designFactory,
			Boolean pageBreak, JsonNode elementItem, String owner, JsonNode tabProperties,int recordLimit,String dc,
			String repositoryPath,String outputType,String uName) {

		TextItemHandle textItem=designFactory.newTextItem(null);

		try {
			Map<String, Object> dsconfigObj = new HashMap<>();
			ObjectMapper mapper = new ObjectMapper();

			JsonNode ds = elementItem.path("dataset");
			if (ds != null && !ds.isMissingNode()  && ds.size() > 0) {
				dsconfigObj.put("id", ds.path("id").asText());
				dsconfigObj.put("name", ds.path("name").asText());
				dsconfigObj.put("recordLimit", recordLimit);
				dsconfigObj.put("owner", owner);
				dsconfigObj.put("uName",uName);
				dsconfigObj.put("dc", dc);
				dsconfigObj.put("vdc", repositoryPath);

				dataSetContext.get().put(reportId,dsconfigObj);

				JsonNode dsparam = elementItem.path("dsparam");
				if(dsparam!=null && !dsparam.isMissingNode() && dsparam.size() > 0){
					Map<String, Object> paramMap = new HashMap();

					for (Iterator<JsonNode> iterator = dsparam.iterator(); iterator.hasNext();) {
						JsonNode byDcNode = iterator.next();
						if(byDcNode.path("value").isBoolean()){
							paramMap.put(byDcNode.path("name").asText(),mapper.convertValue(byDcNode.path("value"), Boolean.class));
						}else if(byDcNode.path("value").isArray()){
							paramMap.put(byDcNode.path("name").asText(),mapper.convertValue(byDcNode.path("value"), ArrayList.class));
						}else if(byDcNode.path("value").isInt()){
							paramMap.put(byDcNode.path("name").asText(),mapper.convertValue(byDcNode.path("value"), Integer.class));
						} else if(byDcNode.path("value").isDouble()){
							paramMap.put(byDcNode.path("name").asText(),mapper.convertValue(byDcNode.path("value"), Double.class));
						}else if(byDcNode.path("value").isFloat()){
							paramMap.put(byDcNode.path("name").asText(),mapper.convertValue(byDcNode.path("value"), Float.class));
						}else if(byDcNode.path("value").isObject()){
							if(paramMap.containsKey(byDcNode.path("name").asText())){
								Map c = (Map)paramMap.get(byDcNode.path("name").asText());
								c.putAll(mapper.convertValue(byDcNode.path("value"), Map.class));
								paramMap.put(byDcNode.path("name").asText(),c);

							}else{
								paramMap.put(byDcNode.path("name").asText(),mapper.convertValue(byDcNode.path("value"), Map.class));
							}

						}else{
							paramMap.put(byDcNode.path("name").asText(),byDcNode.path("value").asText());
						}
					}
					dsconfigObj.put("parameters",paramMap);
				}
				ScriptDataSetHandle scriptDataSet =designFactory.newScriptDataSet(reportId);

				JsonNode dsColumns = elementItem.path("dscolumns");
				configureScriptDataSet(scriptDataSet,reportId, dsColumns,outputType);
				report.getDataSets().add(scriptDataSet);
				textItem.setDataSet(scriptDataSet);
				PropertyHandle ph = textItem.getColumnBindings();
				ComputedColumn computedColumn = null;
				if (!dsColumns.isMissingNode()) {
					for (Iterator<JsonNode> iterator = dsColumns.iterator(); iterator.hasNext(); ) {
						JsonNode dsColumn = iterator.next();
						computedColumn = StructureFactory.createComputedColumn();
						computedColumn.setName(dsColumn.path("name").asText());
						computedColumn.setExpression("dataSetRow[\"" + dsColumn.path("name").asText() + "\"]");
						computedColumn.setDataType(dsColumn.path("datatype").asText());
						ph.addItem(computedColumn);
					}
				}
				// path().asText() gives empty text when "texts" is missing, whereas the static
				// branch below uses get().textValue(), which throws in that case and leaves the
				// block out.
				textItem.setContent(elementItem.path("texts").asText());
				textItem.setContentType("html");
				// Sizes are first set in millimetres; a missing width or height throws here, and
				// non-empty values are replaced with pixels below.
				textItem.setWidth(elementItem.get("width").textValue()+"mm");
				textItem.setHeight(elementItem.get("height").textValue()+"mm");
				textItem.setStringProperty("masterPage",tabProperties.path("masterPage").asText());
				if (pageBreak)
					textItem.setStringProperty("pageBreakBefore", "always");

				if (elementItem.has("width") && !elementItem.get("width").textValue().equalsIgnoreCase(""))
					textItem.setWidth(elementItem.get("width").textValue() + "px");

				if (elementItem.has("height") && !elementItem.get("height").textValue().equalsIgnoreCase(""))
					textItem.setHeight(elementItem.get("height").textValue() + "px");

				if (elementItem.has("visible") && !elementItem.get("visible").asBoolean())
					textItem.setStringProperty("display", "none");
				else
					textItem.setStringProperty("display", "block");

				report.getBody().add(textItem);
			}else{
				textItem.setStringProperty("masterPage",tabProperties.path("masterPage").asText());
				if (pageBreak)
					textItem.setStringProperty("pageBreakBefore", "always");

				if (elementItem.has("width") && !elementItem.get("width").textValue().equalsIgnoreCase(""))
					textItem.setWidth(elementItem.get("width").textValue() + "px");

				if (elementItem.has("height") && !elementItem.get("height").textValue().equalsIgnoreCase(""))
					textItem.setHeight(elementItem.get("height").textValue() + "px");

				if (elementItem.has("visible") && !elementItem.get("visible").asBoolean())
					textItem.setStringProperty("display", "none");
				else
					textItem.setStringProperty("display", "block");

		textItem.setContent(elementItem.get("texts").textValue());
		textItem.setContentType("html");
		report.getBody().add(textItem);
			}

		}catch (Exception e) {AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, ReportDesigner.class, e.getMessage(), e);}

		return true;
	}

	/**
	 * Copies a named element from a stored library into the body. The library file is found by
	 * "libraryId" through the file DAO and included under "libraryName" unless that alias is
	 * already present. The copy keeps "elementName", gets the tab's master page and, for a tab's
	 * first item, a page break. Each library parameter or cascading group the report lacks is
	 * copied as well. Always returns true; errors are logged.
	 */
	public static boolean addLibraryElement(ReportDesignHandle report, ElementFactory designFactory, Boolean pageBreak, JsonNode elementItem, String owner, JsonNode tabProperties, String dc, String repositoryPath) {
		LibraryHandle lib = null;
		String repPath=AppConfig.REPOSITORYLOCATION_PATH + "/" + repositoryPath;
		try {
			FileFolderDAO fileFolderDao =DaoFactory.getFileFolderDao(AppConfig.DATABASE, dc, repositoryPath);
			String rptName=repPath+fileFolderDao.getAbsoluteFilePath(elementItem.get("libraryId").asInt());
			String libName=elementItem.get("libraryName").asText();
			if(report.getLibrary(libName)==null){
				report.includeLibrary(rptName, libName);
			}
			lib = report.getLibrary(libName);
			if(lib !=null) {
				ReportItemHandle gridHandle = (ReportItemHandle) lib.findElement(elementItem.get("elementName").asText());
				report.getBody().add((ReportItemHandle) designFactory.newElementFrom(gridHandle, elementItem.get("elementName").asText()));

				if (pageBreak) {
					// findElement by name reaches the copy just added, because newElementFrom gave
					// it the library element's name.
					report.findElement(elementItem.get("elementName").asText()).setStringProperty("masterPage",tabProperties.path("masterPage").asText());
					report.findElement(elementItem.get("elementName").asText()).setStringProperty("pageBreakBefore", "always");
				}else {
					report.findElement(elementItem.get("elementName").asText()).setStringProperty("masterPage",tabProperties.path("masterPage").asText());
				}

				Iterator<Object> libraryParams = lib.getParametersAndParameterGroups().iterator();
				while (libraryParams.hasNext()) {
					Object libParam = libraryParams.next();
					if (libParam instanceof org.eclipse.birt.report.model.api.ScalarParameterHandle) {
						ScalarParameterHandle scalarParameterHandle = (ScalarParameterHandle) libParam;
						String paramName = scalarParameterHandle.getName();

						if (report.findParameter(paramName) == null) {
							ScalarParameterHandle parmHd = (ScalarParameterHandle) report.getElementFactory().newElementFrom(lib.findParameter(paramName), paramName);
							report.getParameters().add(parmHd);
						}
					} else if (libParam instanceof org.eclipse.birt.report.model.api.CascadingParameterGroupHandle) {
						CascadingParameterGroupHandle cascadingParameterGroupHandle = (CascadingParameterGroupHandle) libParam;
						String paramName = cascadingParameterGroupHandle.getName();

						if (report.findCascadingParameterGroup(paramName) == null) {
							CascadingParameterGroupHandle parmHd = (CascadingParameterGroupHandle) report.getElementFactory().newElementFrom(lib.findCascadingParameterGroup(paramName), paramName);
							report.getParameters().add(parmHd);
						}
					}
				}
			}
		}catch (Exception e) {AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, ReportDesigner.class, e.getMessage(), e);
		}
		return true;
	}

	/**
	 * Adds an HTML text item whose content is a description fetched from ArtifactService for the
	 * annotation's id, group name and optional date range. The lookup runs before the try block,
	 * so an exception from it propagates to renderReport, which returns -1.
	 */
	public static boolean addAnnotation(ReportDesignHandle report, ElementFactory designFactory, Boolean pageBreak, JsonNode elementItem, String owner, JsonNode tabProperties, String dc, String repositoryPath) {
		// A date counts as absent, and null is passed on, when its text is empty or the literal
		// "null": a missing key gives "", and a JSON null gives "null".
		String startDate = (elementItem.path("annotation").path("annotData").path("startDate").asText()!=null && !elementItem.path("annotation").path("annotData").path("startDate").asText().equals("null") && !elementItem.path("annotation").path("annotData").path("startDate").asText().isEmpty() )? elementItem.path("annotation").path("annotData").path("startDate").asText():null;
		String endDate = (elementItem.path("annotation").path("annotData").path("endDate").asText()!=null && !elementItem.path("annotation").path("annotData").path("endDate").asText().equals("null") && !elementItem.path("annotation").path("annotData").path("endDate").asText().isEmpty() )? elementItem.path("annotation").path("annotData").path("endDate").asText():null;
		ArtifactService artifactService = new ArtifactService();
		String descrivalue = artifactService.getDataDescription(elementItem.path("annotation").path("annotData").path("id").asText(), elementItem.path("annotation").path("annotData").path("groupName").asText(), startDate, endDate, owner,"SYSTEM", dc, repositoryPath);
		TextItemHandle textItem=designFactory.newTextItem(null);
		try {
			textItem.setStringProperty("masterPage",tabProperties.path("masterPage").asText());
			if (pageBreak)
				textItem.setStringProperty("pageBreakBefore", "always");

			if (elementItem.has("width") && !elementItem.get("width").textValue().equalsIgnoreCase(""))
				textItem.setWidth(elementItem.get("width").textValue() + "px");

			if (elementItem.has("height") && !elementItem.get("height").textValue().equalsIgnoreCase(""))
				textItem.setHeight(elementItem.get("height").textValue() + "px");

			if (elementItem.has("visible") && !elementItem.get("visible").asBoolean())
				textItem.setStringProperty("display", "none");
			else
				textItem.setStringProperty("display", "block");

			textItem.setContent(descrivalue);
			// Width and height are set again without a check, so a missing "width" or "height"
			// throws after the content is set, and the annotation is not added.
			textItem.setWidth(elementItem.get("width").textValue()+"px");
			textItem.setHeight(elementItem.get("height").textValue()+"px");
			textItem.setContentType("html");
			report.getBody().add(textItem);

		}catch (Exception e) {AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, ReportDesigner.class, e.getMessage(), e);}

		return true;
	}

	/**
	 * Sets the left margin on the shared styles named "detailitemfirstcolumn" and
	 * "headerfirstcolumn": a headerMargin of 12 gives "12px". Styles with other names are left
	 * unchanged, and if neither style exists, nothing changes.
	 */
	public static void applyColumnMargin(int headerMargin, ReportDesignHandle report)
			throws IOException, DesignFileException, SemanticException{
		List<SharedStyleHandle> styleHandles = report.getAllStyles();
		for( SharedStyleHandle styleHandle : styleHandles ) {
			if("detailitemfirstcolumn".equals( styleHandle.getName() )
					|| "headerfirstcolumn".equals( styleHandle.getName() )) {
				styleHandle.setProperty( "marginLeft", headerMargin+"px" );
			}
		}
	}
}
