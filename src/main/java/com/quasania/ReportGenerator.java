/*
 * Builds a BIRT report design from a JSON description and renders it to a file. generateReport
 * reads the JSON and walks the children of every tab. It dispatches on each child's "type" to
 * addImage, addTable, addChart, addText, addLibraryElement or addAnnotation, which add elements,
 * scripted data sets and bindings to one design created from a template. The table, chart and text
 * builders also record a DatasetDTO under their data-set name in the static datasetDtos map.
 * generateReport hands that map to the run task as the app-context entry "map", so the generated
 * open scripts can fetch their rows while the report runs.
 */
package com.quasania;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ibm.icu.util.ULocale;

import java.io.IOException;
import java.nio.file.Paths;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.birt.chart.model.ChartWithAxes;
import org.eclipse.birt.chart.model.attribute.Anchor;
import org.eclipse.birt.chart.model.attribute.AxisType;
import org.eclipse.birt.chart.model.attribute.DataType;
import org.eclipse.birt.chart.model.attribute.GroupingUnitType;
import org.eclipse.birt.chart.model.attribute.IntersectionType;
import org.eclipse.birt.chart.model.attribute.LineAttributes;
import org.eclipse.birt.chart.model.attribute.LineStyle;
import org.eclipse.birt.chart.model.attribute.MarkerType;
import org.eclipse.birt.chart.model.attribute.TickStyle;
import org.eclipse.birt.chart.model.attribute.impl.BoundsImpl;
import org.eclipse.birt.chart.model.attribute.impl.ColorDefinitionImpl;
import org.eclipse.birt.chart.model.component.Axis;
import org.eclipse.birt.chart.model.component.Series;
import org.eclipse.birt.chart.model.component.impl.SeriesImpl;
import org.eclipse.birt.chart.model.data.BaseSampleData;
import org.eclipse.birt.chart.model.data.DataFactory;
import org.eclipse.birt.chart.model.data.OrthogonalSampleData;
import org.eclipse.birt.chart.model.data.Query;
import org.eclipse.birt.chart.model.data.SampleData;
import org.eclipse.birt.chart.model.data.SeriesDefinition;
import org.eclipse.birt.chart.model.data.SeriesGrouping;
import org.eclipse.birt.chart.model.data.impl.NumberDataElementImpl;
import org.eclipse.birt.chart.model.data.impl.QueryImpl;
import org.eclipse.birt.chart.model.data.impl.SeriesDefinitionImpl;
import org.eclipse.birt.chart.model.impl.ChartWithAxesImpl;
import org.eclipse.birt.chart.model.layout.Legend;
import org.eclipse.birt.chart.model.type.LineSeries;
import org.eclipse.birt.chart.model.type.impl.LineSeriesImpl;
import org.eclipse.birt.report.engine.api.EXCELRenderOption;
import org.eclipse.birt.report.engine.api.EngineException;
import org.eclipse.birt.report.engine.api.HTMLRenderOption;
import org.eclipse.birt.report.engine.api.HTMLServerImageHandler;
import org.eclipse.birt.report.engine.api.IReportEngine;
import org.eclipse.birt.report.engine.api.IRunAndRenderTask;
import org.eclipse.birt.report.engine.api.PDFRenderOption;
import org.eclipse.birt.report.model.api.CellHandle;
import org.eclipse.birt.report.model.api.ColumnHandle;
import org.eclipse.birt.report.model.api.DataItemHandle;
import org.eclipse.birt.report.model.api.DataSetHandle;
import org.eclipse.birt.report.model.api.DataSetParameterHandle;
import org.eclipse.birt.report.model.api.DesignElementHandle;
import org.eclipse.birt.report.model.api.DesignFileException;
import org.eclipse.birt.report.model.api.ElementFactory;
import org.eclipse.birt.report.model.api.ExtendedItemHandle;
import org.eclipse.birt.report.model.api.GridHandle;
import org.eclipse.birt.report.model.api.ImageHandle;
import org.eclipse.birt.report.model.api.LabelHandle;
import org.eclipse.birt.report.model.api.LibraryHandle;
import org.eclipse.birt.report.model.api.MasterPageHandle;
import org.eclipse.birt.report.model.api.ParameterHandle;
import org.eclipse.birt.report.model.api.PropertyHandle;
import org.eclipse.birt.report.model.api.ReportDesignHandle;
import org.eclipse.birt.report.model.api.ReportItemHandle;
import org.eclipse.birt.report.model.api.RowHandle;
import org.eclipse.birt.report.model.api.ScriptDataSetHandle;
import org.eclipse.birt.report.model.api.SessionHandle;
import org.eclipse.birt.report.model.api.SharedStyleHandle;
import org.eclipse.birt.report.model.api.StructureFactory;
import org.eclipse.birt.report.model.api.TableGroupHandle;
import org.eclipse.birt.report.model.api.TableHandle;
import org.eclipse.birt.report.model.api.TextItemHandle;
import org.eclipse.birt.report.model.api.activity.SemanticException;
import org.eclipse.birt.report.model.api.elements.DesignChoiceConstants;
import org.eclipse.birt.report.model.api.elements.structures.ComputedColumn;
import org.eclipse.birt.report.model.api.elements.structures.EmbeddedImage;
import org.eclipse.birt.report.model.api.elements.structures.FilterCondition;
import org.eclipse.birt.report.model.api.elements.structures.ResultSetColumn;
import org.eclipse.birt.report.model.api.elements.structures.SortKey;
import org.eclipse.birt.report.model.api.extension.ExtendedElementException;

public class ReportGenerator {

	/**
	 * Runs the steps in a fixed order: read the JSON, create the design from the template, add
	 * every element, run and render, then save the design and close the session. The add methods
	 * must fill the data-set map before task.run, because the generated open scripts read it from
	 * the app context during the run.
	 */
	public static void generateReport(String[] args)
			throws SemanticException, JsonProcessingException, IOException, DesignFileException, EngineException {
		ObjectMapper objectMapper = new ObjectMapper();
		// Reads the whole report description into a Jackson tree from a fixed file; a read or
		// parse failure throws out of this method before any design exists.
		JsonNode reportJson = objectMapper.readTree(Paths.get("c:/rof/DYnamicText.report").toFile());
		AppConfig.REPOSITORYLOCATION_PATH = "C:/AIS/ais2/repository/";
		AppConfig.LOGS_PATH = "C:/AIS/ais2/logs/";
		// Every design handle created below belongs to this English-locale session, which closeAll
		// releases at the end.
		SessionHandle session = BirtEngineManager.getInstance().getDesignEngine().newSessionHandle(ULocale.ENGLISH);
		// The design starts as a copy of the template, which must provide the grid named
		// CoverPageGrid with at least three rows and the CoverPage master page, because the add
		// methods find both by name.
		ReportDesignHandle template = session.createDesignFromTemplate("c:/rof/Report on the fly.rpttemplate");
		// One factory from this design creates the elements for the add methods, so every new
		// element belongs to this same design.
		ElementFactory elementFactory = template.getElementFactory();
		// A missing "tabs" key yields a missing node with an empty iterator, so no element is
		// added and an empty design is rendered.
		JsonNode tabs = reportJson.path("tabs");
		// Counts every child of every tab, whatever its type, so name suffixes follow document
		// order and skip numbers used by other types; e.g. a Table that follows an Image in the
		// first tab gets the data-set name "Scripted2".
		int dsCount = 0;
		String dspref = "Scripted";
		// Each tab's iterator yields its array elements or its object field values alike, and each
		// value is handled as one report element.
		for (Iterator<JsonNode> iterator = tabs.iterator(); iterator.hasNext();) {
			Iterator<JsonNode> iterator2 = iterator.next().iterator();
			while (iterator2.hasNext()) {
				JsonNode child = iterator2.next();
				dsCount++;
				// Unknown types add nothing but still advance the counter. A child with no "type"
				// key makes get return null, and the call throws out of generateReport.
				if (child.get("type").textValue().equals("Image"))
					addImage("EmbeddedImage" + dsCount, template, elementFactory, null, child);
				else if (child.get("type").textValue().equals("Table"))
					addTable(dspref + dsCount, template, elementFactory, null, child);
				else if (child.get("type").textValue().equals("Chart"))
					addChart(dspref + dsCount, template, elementFactory, null, child);
				else if (child.get("type").textValue().equals("Annotation"))
					addAnnotation(template, elementFactory, null, child);
				else if (child.get("type").textValue().equals("Library"))
					addLibraryElement(template, elementFactory, null, child);
				else if (child.get("type").textValue().equals("Text"))
					addText(dspref + dsCount, template, elementFactory, null, child);
			}
		}
		IReportEngine engine = BirtEngineManager.getInstance().getReportEngine("Default", "Default");
		// The in-memory design is opened directly without being saved first, so the run sees every
		// element added above.
		IRunAndRenderTask task = engine.createRunAndRenderTask(engine.openReportDesign(template));
		// Each data set's open script reads this entry with
		// reportContext.getAppContext().get("map") and picks its DatasetDTO by data-set name, so
		// the entry must be set before run.
		task.getAppContext().put("map", datasetDtos);
		// Picks the render option below, compared without regard to case; any value other than PDF
		// or XLSX renders HTML to the same output file name.
		String outputFormat = "PDF";
		String outputFile = "c:/rof/test.pdf";
		if ("PDF".equalsIgnoreCase(outputFormat)) {
			PDFRenderOption options = new PDFRenderOption();
			options.setOutputFileName(outputFile);
			options.setOutputFormat("pdf");
			task.setRenderOption(options);
		} else if ("XLSX".equalsIgnoreCase(outputFormat)) {
			// Excel output allows multiple sheets, hides gridlines and uses an HTML server image
			// handler for images.
			EXCELRenderOption options = new EXCELRenderOption();
			options.setOutputFileName(outputFile);
			options.setOutputFormat("xlsx");
			options.setEnableMultipleSheet(true);
			options.setHideGridlines(true);
			options.setImageHandler(new HTMLServerImageHandler());
			task.setRenderOption(options);
		} else {
			HTMLRenderOption options = new HTMLRenderOption();
			options.setOutputFileName(outputFile);
			options.setOutputFormat("html");
			task.setRenderOption(options);
		}
		// Executes the data-set open and fetch scripts against the app-context map and writes the
		// rendered file in one pass.
		task.run();
		// Saved after the run, the file holds every generated element, binding and script but no
		// fetched data.
		template.saveAs("c:/rof/test1.rptdesign");
		template.close();
		// Drops only the app-context reference; the static map keeps its entries.
		task.getAppContext().put("map", null);
		System.out.println("Generation complete...");
		session.closeAll(true);
	}

	/*****************************************************************************************************
	 * -
	 * 
	 * @Description:Used to add table element.
	 * 
	 * @Precondition:Dataset and column names should not be null and empty.
	 ****************************************************************************************************/
	@SuppressWarnings("unchecked")
	public static boolean addTable(String dsName, ReportDesignHandle report, ElementFactory elementFactory,
			String method, JsonNode tableObj) {
		// Any exception in the body is caught and printed. A malformed table description can
		// therefore leave its data set in the design without a table, while generation goes on
		// with the next element.
		try {
			/*
			 * Adding data set
			 */
			JsonNode datasetObj = tableObj.path("dataset");
			// A DatasetDTO is recorded only when "dataset" is a non-empty object or array; the
			// scripted data set below is created either way.
			if (datasetObj != null && !datasetObj.isMissingNode() && datasetObj.size() > 0) {
				DatasetDTO datasetDto = new DatasetDTO();
				datasetDto.setId(datasetObj.path("id").asText());
				datasetDto.setName(datasetObj.path("name").asText());
				// Every recorded data set is limited to 25 records and owned by "Admin"; the open
				// script passes this owner to generateDSResponse.
				datasetDto.setRecordlimit(25);
				datasetDto.setOwner("Admin");
				// The key is the data-set name that the open script looks up, so the two must
				// match exactly.
				HashMap<String, DatasetDTO> datasets = datasetDtos;
				datasets.put(dsName, datasetDto);
				/*
				 * plug in dataset parameters
				 */
				JsonNode dsParams = tableObj.path("dsparam");
				// Parameters are converted by JSON kind: a boolean becomes Boolean, an array an
				// ArrayList, an int-sized integer Integer, a double Double, a float Float, and
				// anything else its text.
				if (dsParams != null && !dsParams.isMissingNode() && dsParams.size() > 0) {
					// A repeated parameter name keeps the last value, because later puts overwrite
					// earlier ones.
					Map<String, Object> params = new HashMap<String, Object>();
					Iterator<JsonNode> dsParamsit = dsParams.iterator();
					while (dsParamsit.hasNext()) {
						JsonNode dsParam = dsParamsit.next();
						if (dsParam.path("value").isBoolean()) {
							params.put(dsParam.path("name").asText(),
									new ObjectMapper().convertValue(dsParam.path("value"), Boolean.class));
						} else if (dsParam.path("value").isArray()) {
							params.put(dsParam.path("name").asText(),
									new ObjectMapper().convertValue(dsParam.path("value"), ArrayList.class));
						} else if (dsParam.path("value").isInt()) {
							params.put(dsParam.path("name").asText(),
									new ObjectMapper().convertValue(dsParam.path("value"), Integer.class));
						} else if (dsParam.path("value").isDouble()) {
							params.put(dsParam.path("name").asText(),
									new ObjectMapper().convertValue(dsParam.path("value"), Double.class));
						} else if (dsParam.path("value").isFloat()) {
							params.put(dsParam.path("name").asText(),
									new ObjectMapper().convertValue(dsParam.path("value"), Float.class));
						} else {
							// Falls back to text: an integer too large for int, such as
							// 5000000000, is stored as the string "5000000000"; a JSON null
							// becomes "null", and a missing value becomes the empty string.
							params.put(dsParam.path("name").asText(), dsParam.path("value").asText());
						}
					}
					datasetDto.setParameters(params);
				}
			}
			/*
			 * plug in dataset columns
			 */
			ScriptDataSetHandle datasetHandle = elementFactory.newScriptDataSet(dsName);
			// Lists the columns that the script data set declares; each dscolumns entry is added
			// here together with its matching line in the fetch script.
			PropertyHandle resultSetList = datasetHandle.getPropertyHandle("resultSet");
			StringBuffer source = new StringBuffer();
			// The imports let the script build DataSetUtil by its short name.
			source.append("importPackage(Packages.java.util);");
			source.append("importPackage(Packages.com.activei.services);");
			source.append("\n");
			source.append("var map = reportContext.getAppContext().get(\"map\");");
			source.append("\n");
			// The data-set name is embedded as a string literal, so at run time the script fetches
			// the DTO recorded under exactly this name.
			source.append("dataset=map.get(\"" + dsName + "\");");
			source.append("\n");
			source.append(
					"var resultset = new DataSetUtil().generateDSResponse(dataset,dataset.getOwner());\n");
			// The iterator is kept in an undeclared script variable so the fetch script, which
			// runs once per row, can read it; a null or empty result leaves it unset.
			source.append("if(resultset!=null && !resultset.isEmpty())customIterator=resultset.iterator();");
			datasetHandle.setOpen(source.toString());
			source = null;
			source = new StringBuffer();
			source.append("importPackage(Packages.java.util);");
			// The fetch script fills one row and returns true while the iterator has items, and
			// returns false once it is exhausted, which ends the data set.
			source.append("if(customIterator!=null && customIterator.hasNext())\t{ ");
			source.append("\n");
			source.append("var customData= customIterator.next();");
			source.append("\n");
			// Each declared column adds a line that copies the field of the same name from the
			// current result object; e.g. a column "region" yields row["region"]=
			// customData["region"];. Names are written into the script as given.
			JsonNode columns = tableObj.path("dscolumns");
			if (columns != null && !columns.isMissingNode()) {
				Iterator<JsonNode> colIterator = columns.iterator();
				while (colIterator.hasNext()) {
					JsonNode col = colIterator.next();
					// Adding columnNames
					ResultSetColumn dsCol = StructureFactory.createResultSetColumn();
					dsCol.setColumnName(col.path("name").asText());
					dsCol.setDataType(col.path("datatype").asText());
					resultSetList.addItem(dsCol);
					source.append("row[\"" + col.path("name").asText() + "\"]= customData[\""
							+ col.path("name").asText() + "\"];\n");
				}
			}
			source.append("return true;\n ");
			source.append("\n");
			source.append("}else{return false;\t}");
			datasetHandle.setFetch(source.toString());
			source = null;
			// Refers to the template's data source by its name; adding the handle to getDataSets
			// makes the data set part of the design so the table can bind to it.
			datasetHandle.setDataSource("Data Source");
			report.getDataSets().add(datasetHandle);
			/*
			 * Adding Table to data set
			 */
			JsonNode columns2 = tableObj.path("columns");
			// Groups, filters, sortings and aggregations are optional arrays; a missing key gives
			// a missing node of size 0, so the loops over it do nothing.
			JsonNode grouping = tableObj.path("groups");
			JsonNode filters = tableObj.path("filters");
			JsonNode sortings = tableObj.path("sortings");
			JsonNode aggregations = tableObj.path("aggregations");
			int maxWidth;
			int groupIndation = 0;
			TableHandle table = null;
			// Width budget in millimetres: it starts at 20 and grows by each column's width, then
			// sets the table width and may widen the cover page.
			maxWidth = 20;
			// Creates one table column per JSON column, two header rows, one detail row and no
			// footer row. Header row 0 becomes a spacer and row 1 holds the labels.
			table = elementFactory.newTableItem("table", columns2.size(), 2, 1, 0);
			table.setDataSet(datasetHandle);
			/*
			 * Adding columns to table
			 */
			PropertyHandle computedSet = table.getColumnBindings();
			ComputedColumn cs = null;
			// Binds each displayed column under its name to its expression and data type; the
			// detail data items read these bindings by name.
			for (int i = 0; i < columns2.size(); i++) {
				JsonNode column = columns2.get(i);
				cs = StructureFactory.createComputedColumn();
				cs.setName(column.path("name").asText());
				cs.setExpression(column.path("exp").asText());
				cs.setDataType(column.path("datatype").asText());
				computedSet.addItem(cs);
			}
			// Group, sort and filter columns are bound too, because the group keys, sort keys and
			// filter expressions below refer to them as row["name"], which resolves through the
			// table's bindings.
			if (grouping != null) {
				// First-column indent of 10 px per group; e.g. two groups give 20 px, applied by
				// setFirstColumnMargins at the end.
				groupIndation = grouping.size() * 10;
				for (int i = 0; i < grouping.size(); i++) {
					JsonNode column = grouping.get(i);
					cs = StructureFactory.createComputedColumn();
					cs.setName(column.path("name").asText());
					cs.setExpression(column.path("exp").asText());
					computedSet.addItem(cs);
				}
			}
			if (sortings != null) {
				for (int i = 0; i < sortings.size(); i++) {
					JsonNode column = sortings.get(i);
					cs = StructureFactory.createComputedColumn();
					cs.setName(column.path("name").asText());
					cs.setExpression(column.path("exp").asText());
					computedSet.addItem(cs);
				}
			}
			if (filters != null) {
				for (int i = 0; i < filters.size(); i++) {
					JsonNode column = filters.get(i);
					cs = StructureFactory.createComputedColumn();
					cs.setName(column.path("name").asText());
					cs.setExpression(column.path("exp").asText());
					computedSet.addItem(cs);
				}
			}
			/*
			 * Adding header to table
			 */
			RowHandle tableHeader = (RowHandle) table.getHeader().get(0);
			// Header row 0 is left empty as a 40 px spacer with a white top border.
			tableHeader.setProperty("borderTopColor", "#FFFFFF");
			tableHeader.setProperty("height", "40px");
			RowHandle headerRow = (RowHandle) table.getHeader().get(1);
			for (int i = 0; i < columns2.size(); i++) {
				JsonNode column = columns2.get(i);
				ColumnHandle tableCol = table.findColumn(i);
				// Adds the column width in mm to the budget; e.g. columns of 50, 60 and 70 bring
				// it from 20 to 200. A missing width counts as 0 and sets the column to "0mm".
				maxWidth = maxWidth + (column.path("width").asInt());
				tableCol.setProperty("width", column.path("width").asInt() + "mm");
				// creating label to fill header cell
				LabelHandle label = elementFactory.newLabel("l_" + column.path("name").asText());
				// Only the first column gets the first-column styles, whose left margin
				// setFirstColumnMargins sets to the group indent.
				if (i == 0) {
					label.setStyleName("headerfirstcolumn");
				}
				// asText never returns null, so the length test alone decides whether "display" or
				// the column name becomes the header text.
				if (column.path("display").asText() != null && column.path("display").asText().length() > 0) {
					label.setText(column.path("display").asText());
				} else {
					label.setText(column.path("name").asText());
				}
				label.setProperty("textAlign", column.path("align").asText());
				CellHandle headerCell = (CellHandle) headerRow.getCells().get(i);
				headerCell.getContent().add(label);
			}
			/*
			 * Adding detail row to table
			 */
			RowHandle detailRow = (RowHandle) table.getDetail().get(0);
			// Detail row: one data item per column, shown through the binding of the same name,
			// styled "detailitem" except in the first column.
			for (int i = 0; i < columns2.size(); i++) {
				JsonNode column = columns2.get(i);
				CellHandle cell = (CellHandle) detailRow.getCells().get(i);
				DataItemHandle data = elementFactory.newDataItem("d_" + column.path("name").asText());
				data.setResultSetColumn(column.path("name").asText());
				if (i == 0) {
					data.setStyleName("detailitemfirstcolumn");
				} else {
					data.setStyleName("detailitem");
				}
				// A private format is set only when "type" is numberFormat, stringFormat or
				// dateFormat; a missing "format" gives an empty type, and nothing is set.
				JsonNode format = column.path("format");
				if (format != null) {
					// numberFormat
					if ("numberFormat".equals(format.path("type").asText())) {
						data.getPrivateStyle().setNumberFormatCategory(format.path("category").asText());
						data.getPrivateStyle().setNumberFormat(format.path("pattern").asText());
					} // StringFormat
					else if ("stringFormat".equals(format.path("type").asText())) {
						data.getPrivateStyle().setStringFormatCategory(format.path("category").asText());
						data.getPrivateStyle().setStringFormat(format.path("pattern").asText());
					} // dateFormat
					else if ("dateFormat".equals(format.path("type").asText())) {
						data.getPrivateStyle().setDateFormatCategory(format.path("category").asText());
						data.getPrivateStyle().setDateFormat(format.path("pattern").asText());
					}
				}
				data.setProperty("textAlign", column.path("align").asText());
				cell.getContent().add(data);
			}
			/*
			 * Adding group headers to table
			 */
			if (grouping != null) {
				TableGroupHandle tableGroup;
				// Each group becomes table group "Group" plus its index, keyed, sorted and listed
				// in the table of contents by its column, with no interval and no repeated header;
				// groups are added in array order.
				for (int i = 0; i < grouping.size(); i++) {
					JsonNode group = grouping.get(i);
					tableGroup = elementFactory.newTableGroup();
					tableGroup.setName("Group" + i);
					tableGroup.setKeyExpr("row[\"" + group.path("name").asText() + "\"]");
					tableGroup.setInterval("none");
					tableGroup.setSortDirection(group.path("sortdirection").asText());
					tableGroup.addTOC("row[\"" + group.path("name").asText() + "\"]");
					tableGroup.setRepeatHeader(false);
					// The group header is one row whose single cell spans all table columns and
					// holds a two-column grid: the group value on the left and its aggregate text
					// on the right.
					RowHandle tablegroupRow = elementFactory.newTableRow(1);
					CellHandle groupheaderCell = (CellHandle) tablegroupRow.getCells().get(0);
					groupheaderCell.setColumnSpan(columns2.size());
					GridHandle gridWrapper = elementFactory.newGridItem(null, 2, 1);
					groupheaderCell.getContent().add(gridWrapper);
					// Fixes the aggregate column of the wrapper grid at 100 mm.
					DesignElementHandle column = gridWrapper.getColumns().get(1);
					column.setProperty("width", "100mm");
					RowHandle gridWrapperRow = (RowHandle) gridWrapper.getRows().get(0);
					CellHandle gridWrapperCell = (CellHandle) gridWrapperRow.getCells().get(0);
					// Shows a bullet and then the current group value as HTML; the VALUE-OF tag
					// evaluates row[name] for each group instance.
					TextItemHandle textItem = elementFactory.newTextItem(null);
					textItem.setContent("<FONT color=\"#333333\" face=\"sans-serif\">&#8226; <VALUE-OF>row[\""
							+ group.path("name").asText() + "\"]</VALUE-OF></FONT>");
					textItem.setContentType("html");
					// Left padding grows 9 px per nesting level: the first group gets 9 px and the
					// second 18 px.
					textItem.setProperty("paddingLeft", (i + 1) * 9 + "px");
					gridWrapperCell.getContent().add(textItem);
					// Group Aggregations footer
					String groupAggregateText = "";
					// An aggregation belongs to this group when its aggregateOn is "groups" and
					// its aggregateName equals the group's display text. Each match adds a binding
					// over this group and a label-and-value fragment to the right-hand text.
					if (aggregations != null) {
						for (int j = 0; j < aggregations.size(); j++) {
							JsonNode aggregate = aggregations.get(j);
							if ("groups".equals(aggregate.path("aggregateOn").asText())
									&& group.path("display").asText().equals(aggregate.path("aggregateName").asText())) {
								cs = StructureFactory.createComputedColumn();
								cs.setName("GroupTotal" + i);
								cs.setAggregateFunction(aggregate.path("aggregateFn").asText());
								cs.setExpression(aggregate.path("exp").asText());
								// Aggregating on "Group" plus the index ties the binding to the
								// group named above, so the total is computed separately for each
								// group value.
								cs.setAggregateOn("Group" + i);
								computedSet.addItem(cs);
								JsonNode aFormat = aggregate.path("format");
								if (aFormat != null) {
									// A numberFormat aggregation passes its pattern as the
									// VALUE-OF format attribute, and any other format shows the
									// raw value. Fragments are joined with trailing spaces, e.g.
									// "Total <VALUE-OF>row["GroupTotal0"]</VALUE-OF> ".
									if ("numberFormat".equals(aFormat.path("type").asText())) {
										groupAggregateText = groupAggregateText + aggregate.path("display").asText()
												+ " <VALUE-OF format=\"" + aFormat.path("pattern").asText()
												+ "\">row[\"GroupTotal" + i + "\"]</VALUE-OF> ";
									} else {
										groupAggregateText = groupAggregateText + aggregate.path("display").asText()
												+ " <VALUE-OF>row[\"GroupTotal" + i + "\"]</VALUE-OF> ";
									}
								}
							}
						}
					}
					// The right grid cell shows the collected fragments right-aligned; with no
					// matching aggregation it holds an empty text item.
					CellHandle groupFooterCell = (CellHandle) gridWrapperRow.getCells().get(1);
					textItem = elementFactory.newTextItem(null);
					textItem.setContent(groupAggregateText);
					textItem.setContentType("html");
					textItem.setProperty("textAlign", "right");
					groupFooterCell.getContent().add(textItem);
					tableGroup.getHeader().add(tablegroupRow);
					table.getGroups().add(tableGroup);
				}
			}
			/*
			 * Adding table aggregation to table footer
			 */
			if (aggregations != null) {
				// Each aggregation with aggregateOn "tables" adds a whole-table binding named
				// after its array index, e.g. the entry at index 2 becomes "TableTotal2", and adds
				// its own footer row.
				for (int i = 0; i < aggregations.size(); i++) {
					JsonNode aggregate = aggregations.get(i);
					if ("tables".equals(aggregate.path("aggregateOn").asText())) {
						cs = StructureFactory.createComputedColumn();
						cs.setName("TableTotal" + i);
						cs.setAggregateFunction(aggregate.path("aggregateFn").asText());
						cs.setExpression(aggregate.path("exp").asText());
						computedSet.addItem(cs);
						// The footer row has one cell spanning every column, holding the display
						// label and the total, right-aligned; several table aggregations give
						// several footer rows in array order.
						RowHandle footerRow = elementFactory.newTableRow(1);
						CellHandle groupFooterCell = (CellHandle) footerRow.getCells().get(0);
						groupFooterCell.setColumnSpan(columns2.size());
						TextItemHandle textItem = elementFactory.newTextItem(null);
						JsonNode aFormat = aggregate.path("format");
						if (aFormat != null) {
							if ("numberFormat".equals(aFormat.path("type").asText())) {
								textItem.setContent(aggregate.path("display").asText() + " \t<VALUE-OF format=\""
										+ aFormat.path("pattern").asText() + "\">row[\"TableTotal" + i
										+ "\"]</VALUE-OF>");
							} else {
								textItem.setContent(aggregate.path("display").asText()
										+ " \t<VALUE-OF>row[\"TableTotal" + i + "\"]</VALUE-OF>");
							}
						}
						textItem.setContent(aggregate.path("display").asText() + " \t<VALUE-OF>row[\"TableTotal" + i
								+ "\"]</VALUE-OF>");
						textItem.setContentType("html");
						textItem.setProperty("textAlign", "right");
						groupFooterCell.getContent().add(textItem);
						table.getFooter().add(footerRow);
					}
				}
			}
			/*
			 * Adding table sorting
			 */
			if (sortings != null) {
				// Sort keys are added in array order, so the first sorting is the primary key; the
				// direction comes from "sortdirection".
				for (int i = 0; i < sortings.size(); i++) {
					JsonNode sorting = sortings.get(i);
					SortKey asc = StructureFactory.createSortKey();
					asc.setKey("row[\"" + sorting.path("name").asText() + "\"]");
					asc.setDirection(sorting.path("sortdirection").asText());
					asc.setStrength(-1);
					table.getPropertyHandle("sort").addItem(asc);
				}
			}
			/*
			 * Adding table filters
			 */
			if (filters != null) {
				// Each filter compares row[name] using the operator held in "aggregateFn".
				// Non-empty value1 and value2 are wrapped in double quotes so they are read as
				// string literals, e.g. EU becomes "EU", and empty values stay unset.
				for (int i = 0; i < filters.size(); i++) {
					JsonNode filter = filters.get(i);
					FilterCondition condition = StructureFactory.createFilterCond();
					condition.setExpr("row[\"" + filter.path("name").asText() + "\"]");
					condition.setOperator(filter.path("aggregateFn").asText());
					if (filter.path("value1").asText() != null && filter.path("value1").asText().length() > 0) {
						condition.setValue1("\"" + filter.path("value1").asText() + "\"");
					}
					if (filter.path("value2").asText() != null && filter.path("value2").asText().length() > 0) {
						condition.setValue2("\"" + filter.path("value2").asText() + "\"");
					}
					table.getPropertyHandle("filter").addItem(condition);
				}
			}
			/*
			 * insert the table to design
			 */
			GridHandle CoverPageGrid = (GridHandle) report.findElement("CoverPageGrid");
			// Inserts into the first cell of the third row of CoverPageGrid after any earlier
			// content, so elements appear in the order they were processed.
			RowHandle CoverPageGridRow = (RowHandle) CoverPageGrid.getRows().get(2);
			CellHandle cell = (CellHandle) CoverPageGridRow.getCells().get(0);
			// Table width is the budget minus 16 mm, e.g. a budget of 200 gives "184mm".
			table.setWidth((maxWidth - 16) + "mm");
			cell.getContent().add(table);
			// A budget of 210 mm or more widens the CoverPage master page to match, e.g. four 60
			// mm columns give 260 mm; narrower tables leave the page unchanged.
			if (maxWidth >= 210) {
				MasterPageHandle coverPage = report.findMasterPage("CoverPage");
				coverPage.setProperty("width", maxWidth + "mm");
			}
			// Runs after each table. The styles are shared by the whole design, so the last
			// table's group count sets the indent for every table.
			setFirstColumnMargins(groupIndation, report);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Returns true on every path, including after a caught exception.
		return true;
	}

	/*****************************************************************************************************
	 * -
	 * 
	 * @Description:Used to add image element.
	 * 
	 * @Precondition:Loading ImageCollection and Image internal name should not
	 *                   be null and empty.
	 ****************************************************************************************************/
	public static boolean addImage(String imageName, ReportDesignHandle report, ElementFactory elementFactory,
			String rName, JsonNode imageObj) {
		// Expects image.src to be a data URL: a header before the first comma and Base64 data
		// after it. The decoded bytes become an embedded image named imageName, and an image item
		// refers to it.
		try {
			String dataURL = imageObj.get("image").get("src").textValue();
			// A src without a comma, or with a header lacking ':' or ';', throws here; the
			// exception is printed and no image is added.
			String[] dataURLParts = dataURL.split(",");
			String mimeType = dataURLParts[0].substring(dataURLParts[0].indexOf(":") + 1, dataURLParts[0].indexOf(";"));
			EmbeddedImage image = StructureFactory.createEmbeddedImage();
			image.setName(imageName);
			image.setType("image/png");
			// Invalid Base64 makes the decoder throw an IllegalArgumentException, which is caught
			// below before anything reaches the design.
			image.setData(Base64.getDecoder().decode(dataURLParts[1]));
			report.addImage(image);
			ImageHandle img = elementFactory.newImage(null);
			img.setSource(DesignChoiceConstants.IMAGE_REF_TYPE_EMBED);
			// The item is sized at a fixed 500 by 500 points, whatever the image's own size.
			img.setWidth("500pt");
			img.setHeight("500pt");
			img.setImageName(imageName);
			GridHandle CoverPageGrid = (GridHandle) report.findElement("CoverPageGrid");
			// Goes into the same cover-grid cell as tables and charts, after whatever is already
			// there.
			RowHandle CoverPageGridRow = (RowHandle) CoverPageGrid.getRows().get(2);
			CellHandle cell = (CellHandle) CoverPageGridRow.getCells().get(0);
			cell.getContent().add(img);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}

	/*****************************************************************************************************
	 * -
	 * 
	 * @Description:Used to add chart element.
	 * 
	 * @Precondition:Dataset and column names should not be null and empty.
	 ****************************************************************************************************/
	@SuppressWarnings("unchecked")
	public static boolean addChart(String chartName, ReportDesignHandle report, ElementFactory elementFactory,
			String rName, JsonNode chartObj) {
		// Builds a line chart over a new scripted data set. The data set, the chart item and the
		// item's bindings are added to the design, and the item goes into the cover grid.
		try {
			/*
			 * Adding data set
			 */
			JsonNode datasetObj = chartObj.path("dataset");
			// Unlike addTable, dsparam entries are not read, so this DTO carries no parameters.
			if (datasetObj != null && !datasetObj.isMissingNode() && datasetObj.size() > 0) {
				DatasetDTO datasetDto = new DatasetDTO();
				datasetDto.setId(datasetObj.path("id").asText());
				datasetDto.setName(datasetObj.path("name").asText());
				datasetDto.setRecordlimit(25);
				datasetDto.setOwner("Admin");
				HashMap<String, DatasetDTO> datasets = datasetDtos;
				datasets.put(chartName, datasetDto);
			}
			// The chart model has fixed settings: an overlay line chart 400 by 250 points, a fixed
			// title and axis caption, and a value scale from -50 to 160.
			ChartWithAxes chart = ChartWithAxesImpl.create();
			chart.setType("Line Chart");
			chart.setSubType("Overlay");
			/*
			 * plug in dataset columns
			 */
			ScriptDataSetHandle datasetHandle = elementFactory.newScriptDataSet(chartName);
			// Declares the dscolumns as result-set columns and builds the same open and fetch
			// scripts as addTable, keyed by chartName.
			PropertyHandle resultSetList = datasetHandle.getPropertyHandle("resultSet");
			StringBuffer source = new StringBuffer();
			source.append("importPackage(Packages.java.util);");
			source.append("importPackage(Packages.com.activei.services);");
			source.append("\n");
			source.append("var map = reportContext.getAppContext().get(\"map\");");
			source.append("\n");
			source.append("dataset=map.get(\"" + chartName + "\");");
			source.append("\n");
			source.append(
					"var resultset = new DataSetUtil().generateDSResponse(dataset,dataset.getOwner());\n");
			source.append("if(resultset!=null && !resultset.isEmpty())customIterator=resultset.iterator();");
			datasetHandle.setOpen(source.toString());
			source = null;
			source = new StringBuffer();
			source.append("importPackage(Packages.java.util);");
			source.append("if(customIterator!=null && customIterator.hasNext())\t{ ");
			source.append("\n");
			source.append("var customData= customIterator.next();");
			source.append("\n");
			JsonNode columns = chartObj.path("dscolumns");
			if (columns != null && !columns.isMissingNode()) {
				Iterator<JsonNode> colIterator = columns.iterator();
				while (colIterator.hasNext()) {
					JsonNode col = colIterator.next();
					// Adding columnNames
					ResultSetColumn dsCol = StructureFactory.createResultSetColumn();
					dsCol.setColumnName(col.path("name").asText());
					dsCol.setDataType(col.path("datatype").asText());
					resultSetList.addItem(dsCol);
					source.append("row[\"" + col.path("name").asText() + "\"]= customData[\""
							+ col.path("name").asText() + "\"];\n");
				}
			}
			source.append("return true;\n ");
			source.append("\n");
			source.append("}else{return false;\t}");
			datasetHandle.setFetch(source.toString());
			source = null;
			datasetHandle.setDataSource("Data Source");
			report.getDataSets().add(datasetHandle);
			chart.getBlock().setBackground(ColorDefinitionImpl.WHITE());
			chart.getBlock().setBounds(BoundsImpl.create(0, 0, 400, 250));
			chart.getPlot().getClientArea().setBackground(ColorDefinitionImpl.create(255, 255, 225));
			chart.getTitle().getLabel().getCaption().setValue("Europe");
			Legend lg = chart.getLegend();
			LineAttributes lia = lg.getOutline();
			lg.getText().getFont().setSize(16);
			lia.setStyle(LineStyle.SOLID_LITERAL);
			lg.getInsets().set(1, 1, 1, 1);
			lg.getOutline().setVisible(false);
			// The legend sits at the north anchor with 16-point text and a hidden outline.
			lg.setAnchor(Anchor.NORTH_LITERAL);
			// The base axis treats values as text categories with ticks below it; its origin type
			// is set to value intersection.
			Axis xAxisPrimary = chart.getPrimaryBaseAxes()[0];
			xAxisPrimary.setType(AxisType.TEXT_LITERAL);
			xAxisPrimary.getMajorGrid().setTickStyle(TickStyle.BELOW_LITERAL);
			xAxisPrimary.getOrigin().setType(IntersectionType.VALUE_LITERAL);
			xAxisPrimary.getTitle().setVisible(false);
			Axis yAxisPrimary = chart.getPrimaryOrthogonalAxis(xAxisPrimary);
			yAxisPrimary.getMajorGrid().setTickStyle(TickStyle.LEFT_LITERAL);
			yAxisPrimary.getScale().setMax(NumberDataElementImpl.create(160));
			yAxisPrimary.getScale().setMin(NumberDataElementImpl.create(-50));
			yAxisPrimary.getTitle().getCaption().setValue("Sales Growth");
			// Gives the model one base sample and one orthogonal sample, the latter tied to series
			// definition 0.
			SampleData sd = DataFactory.eINSTANCE.createSampleData();
			BaseSampleData bsd = DataFactory.eINSTANCE.createBaseSampleData();
			bsd.setDataSetRepresentation("A"); //$NON-NLS-1$
			sd.getBaseSampleData().add(bsd);
			OrthogonalSampleData osd = DataFactory.eINSTANCE.createOrthogonalSampleData();
			osd.setDataSetRepresentation("1"); //$NON-NLS-1$
			osd.setSeriesDefinitionIndex(0);
			sd.getOrthogonalSampleData().add(osd);
			chart.setSampleData(sd);
			// The category series reads row["country"], and the two line series read row["city"]
			// and row["state"]. These names are fixed, so the data must carry them for the chart
			// to show values.
			Series seCountry = SeriesImpl.create();
			Query base = QueryImpl.create("row[\"country\"]");
			seCountry.getDataDefinition().add(base);
			LineSeries sePollution = (LineSeries) LineSeriesImpl.create();
			sePollution.setSeriesIdentifier("City");
			Query orth = QueryImpl.create("row[\"city\"]");
			sePollution.getDataDefinition().add(orth);
			sePollution.getLineAttributes().setColor(ColorDefinitionImpl.RED());
			// Changes only markers the series already has; with an empty list the loop does
			// nothing.
			for (int i = 0; i < sePollution.getMarkers().size(); i++)
				sePollution.getMarkers().get(i).setType(MarkerType.TRIANGLE_LITERAL);
			sePollution.getLabel().setVisible(true);
			LineSeries seIncome = (LineSeries) LineSeriesImpl.create();
			seIncome.setSeriesIdentifier("States");
			orth = QueryImpl.create("row[\"state\"]");
			seIncome.getDataDefinition().add(orth);
			seIncome.getLineAttributes().setColor(ColorDefinitionImpl.YELLOW());
			for (int i = 0; i < seIncome.getMarkers().size(); i++)
				seIncome.getMarkers().get(i).setType(MarkerType.CIRCLE_LITERAL);
			seIncome.getLabel().setVisible(true);
			// The category definition groups base values as text and counts them with Count.
			SeriesDefinition sdX = SeriesDefinitionImpl.create();
			sdX.getSeriesPalette().shift(0);
			SeriesGrouping grouping = sdX.getGrouping();
			grouping.setEnabled(true);
			grouping.setGroupType(DataType.TEXT_LITERAL);
			grouping.setGroupingUnit(GroupingUnitType.STRING_LITERAL);
			grouping.setGroupingInterval(0);
			grouping.setAggregateExpression("Count");
			xAxisPrimary.getSeriesDefinitions().add(sdX);
			sdX.getSeries().add(seCountry);
			// Each line series has its own series definition on the value axis, so both are drawn
			// over the same categories; only the second one sets its own Count grouping.
			SeriesDefinition sdY = SeriesDefinitionImpl.create();
			sdY.getSeriesPalette().shift(0);
			sdY.getSeries().add(sePollution);
			yAxisPrimary.getSeriesDefinitions().add(sdY);
			SeriesDefinition sdOrth3 = SeriesDefinitionImpl.create();
			sdOrth3.getSeriesPalette().shift(0);
			sdOrth3.getSeries().add(seIncome);
			yAxisPrimary.getSeriesDefinitions().add(sdOrth3);
			// Grouping for Y
			SeriesGrouping groupingY = sdOrth3.getGrouping();
			groupingY.setEnabled(true);
			groupingY.setAggregateExpression("Count");
			/*
			 * insert chart to report
			 */
			ElementFactory eleFactory = report.getElementFactory();
			// Wraps the model in a report item of extension type "Chart". If setting the model
			// fails, the exception is printed, but the item is still bound and inserted.
			ExtendedItemHandle eih = eleFactory.newExtendedItem(null, "Chart");
			try {
				eih.getReportItem().setProperty("chart.instance", chart);
			} catch (ExtendedElementException e) {
				e.printStackTrace();
			}
			// Each dscolumns entry becomes a binding from dataSetRow[name], which the series
			// queries reach as row[name].
			eih.setDataSet(datasetHandle);
			PropertyHandle computedSet = eih.getColumnBindings();
			ComputedColumn cs = null;
			JsonNode columns2 = chartObj.path("dscolumns");
			if (columns2 != null && !columns2.isMissingNode()) {
				Iterator<JsonNode> colIterator2 = columns2.iterator();
				while (colIterator2.hasNext()) {
					JsonNode col = colIterator2.next();
					// Adding columnNames
					cs = StructureFactory.createComputedColumn();
					cs.setName(col.path("name").asText());
					cs.setExpression("dataSetRow[\"" + col.path("name").asText() + "\"]");
					cs.setDataType(col.path("datatype").asText());
					computedSet.addItem(cs);
				}
			}
			// The item size in points matches the model bounds of 400 by 250.
			eih.setHeight("250pt");
			eih.setWidth("400pt");
			GridHandle CoverPageGrid = (GridHandle) report.findElement("CoverPageGrid");
			RowHandle CoverPageGridRow = (RowHandle) CoverPageGrid.getRows().get(2);
			CellHandle cell = (CellHandle) CoverPageGridRow.getCells().get(0);
			cell.getContent().add(eih);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}

	/*****************************************************************************************************
	 * -
	 * 
	 * @Description:Used to add text element.
	 * 
	 * @Precondition:TextItem obj should not be null and empty.
	 ****************************************************************************************************/
	public static boolean addText(String textName, ReportDesignHandle report, ElementFactory elementFactory,
			String rName, JsonNode textObj) {
		// Builds one HTML text item. With a "dataset" it gets its own scripted data set,
		// parameters and bindings as in addTable and goes into the cover grid; without one it is
		// appended to the design body.
		TextItemHandle textItem = elementFactory.newTextItem(null);
		try {
			JsonNode datasetObj = textObj.path("dataset");
			if (datasetObj != null && !datasetObj.isMissingNode() && datasetObj.size() > 0) {
				DatasetDTO datasetDto = new DatasetDTO();
				datasetDto.setId(datasetObj.path("id").asText());
				datasetDto.setName(datasetObj.path("name").asText());
				datasetDto.setRecordlimit(25);
				datasetDto.setOwner("Admin");
				// Keyed by textName, which the open script below looks up.
				HashMap<String, DatasetDTO> datasets = datasetDtos;
				datasets.put(textName, datasetDto);
				/*
				 * plug in dataset parameters
				 */
				JsonNode dsParams = textObj.path("dsparam");
				if (dsParams != null && !dsParams.isMissingNode() && dsParams.size() > 0) {
					Map<String, Object> params = new HashMap<String, Object>();
					Iterator<JsonNode> dsParamsit = dsParams.iterator();
					while (dsParamsit.hasNext()) {
						JsonNode dsParam = dsParamsit.next();
						if (dsParam.path("value").isBoolean()) {
							params.put(dsParam.path("name").asText(),
									new ObjectMapper().convertValue(dsParam.path("value"), Boolean.class));
						} else if (dsParam.path("value").isArray()) {
							params.put(dsParam.path("name").asText(),
									new ObjectMapper().convertValue(dsParam.path("value"), ArrayList.class));
						} else if (dsParam.path("value").isInt()) {
							params.put(dsParam.path("name").asText(),
									new ObjectMapper().convertValue(dsParam.path("value"), Integer.class));
						} else if (dsParam.path("value").isDouble()) {
							params.put(dsParam.path("name").asText(),
									new ObjectMapper().convertValue(dsParam.path("value"), Double.class));
						} else if (dsParam.path("value").isFloat()) {
							params.put(dsParam.path("name").asText(),
									new ObjectMapper().convertValue(dsParam.path("value"), Float.class));
						} else {
							params.put(dsParam.path("name").asText(), dsParam.path("value").asText());
						}
					}
					datasetDto.setParameters(params);
				}
				// Only this branch creates a data set; its scripts are built the same way as in
				// addTable.
				ScriptDataSetHandle datasetHandle = elementFactory.newScriptDataSet(textName);
				PropertyHandle resultSetList = datasetHandle.getPropertyHandle("resultSet");
				StringBuffer source = new StringBuffer();
				source.append("importPackage(Packages.java.util);");
				source.append("importPackage(Packages.com.activei.services);");
				source.append("\n");
				source.append("var map = reportContext.getAppContext().get(\"map\");");
				source.append("\n");
				source.append("dataset=map.get(\"" + textName + "\");");
				source.append("\n");
				source.append(
						"var resultset = new DataSetUtil().generateDSResponse(dataset,dataset.getOwner());\n");
				source.append("if(resultset!=null && !resultset.isEmpty())customIterator=resultset.iterator();");
				datasetHandle.setOpen(source.toString());
				source = null;
				source = new StringBuffer();
				source.append("importPackage(Packages.java.util);");
				source.append("if(customIterator!=null && customIterator.hasNext())\t{ ");
				source.append("\n");
				source.append("var customData= customIterator.next();");
				source.append("\n");
				JsonNode columns = textObj.path("dscolumns");
				if (columns != null && !columns.isMissingNode()) {
					Iterator<JsonNode> colIterator = columns.iterator();
					while (colIterator.hasNext()) {
						JsonNode col = colIterator.next();
						// Adding columnNames
						ResultSetColumn dsCol = StructureFactory.createResultSetColumn();
						dsCol.setColumnName(col.path("name").asText());
						dsCol.setDataType(col.path("datatype").asText());
						resultSetList.addItem(dsCol);
						source.append("row[\"" + col.path("name").asText() + "\"]= customData[\""
								+ col.path("name").asText() + "\"];\n");
					}
				}
				source.append("return true;\n ");
				source.append("\n");
				source.append("}else{return false;\t}");
				datasetHandle.setFetch(source.toString());
				source = null;
				datasetHandle.setDataSource("Data Source");
				report.getDataSets().add(datasetHandle);
				// Binding the text item to the data set lets expressions in its HTML content refer
				// to the columns bound below.
				textItem.setDataSet(datasetHandle);
				PropertyHandle computedSet = textItem.getColumnBindings();
				ComputedColumn cs = null;
				if (columns != null && !columns.isMissingNode()) {
					Iterator<JsonNode> colIterator = columns.iterator();
					while (colIterator.hasNext()) {
						JsonNode col = colIterator.next();
						// Adding columnNames
						cs = StructureFactory.createComputedColumn();
						cs.setName(col.path("name").asText());
						cs.setExpression("dataSetRow[\"" + col.path("name").asText() + "\"]");
						cs.setDataType(col.path("datatype").asText());
						computedSet.addItem(cs);
					}
				}
				// A missing "texts" key gives empty content here.
				textItem.setContent(textObj.path("texts").asText());
				textItem.setContentType(DesignChoiceConstants.TEXT_CONTENT_TYPE_HTML);
				GridHandle CoverPageGrid = (GridHandle) report.findElement("CoverPageGrid");
				// Also sets this data set on CoverPageGrid itself, so each later text that has a
				// data set replaces the grid's data set.
				CoverPageGrid.setDataSet(datasetHandle);
				RowHandle CoverPageGridRow = (RowHandle) CoverPageGrid.getRows().get(2);
				CellHandle cell = (CellHandle) CoverPageGridRow.getCells().get(0);
				cell.getContent().add(textItem);
			} else {
				// Here a missing "texts" key makes get return null, and the call throws; the catch
				// prints it and nothing is added.
				textItem.setContent(textObj.get("texts").textValue());
				textItem.setContentType(DesignChoiceConstants.TEXT_CONTENT_TYPE_HTML);
				// Without a data set, the text goes to the end of the body instead of the cover
				// grid.
				report.getBody().add(textItem);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}

	/*****************************************************************************************************
	 * -
	 * 
	 * @Description:addLibraryElement.
	 * 
	 * @Precondition: obj should not be null and empty.
	 ****************************************************************************************************/
	public static boolean addLibraryElement(ReportDesignHandle report, ElementFactory elementFactory,
			String textName, JsonNode textObj) {
		TextItemHandle textItem = null;
		String repository_path = AppConfig.REPOSITORYLOCATION_PATH;
		try {
			// Every library element comes from this one library file; only the name it is included
			// under varies.
			String libraryPath = "C:/AIS/repository/Resources/common/libraries/Component Library.rptlibrary";
			// A missing "libraryName" key throws a NullPointerException, which is not one of the
			// caught types and so propagates out of generateReport.
			String libraryName = textObj.get("libraryName").textValue();
			// Includes the library only once per name, so several elements from the same library
			// share one inclusion.
			if (report.getLibrary(libraryName) == null) {
				report.includeLibrary(libraryPath, libraryName);
			}
			LibraryHandle lib = report.getLibrary(libraryName);
			if (lib != null) {
				// Looks the element up by "elementName"; an element that is not a report item
				// makes the cast throw.
				ReportItemHandle libRptIteHandle = (ReportItemHandle) lib
						.findElement(textObj.get("elementName").textValue());
				if (libRptIteHandle != null) {
				// Appends a copy of the library element, under the same name, to the end of the
				// design body rather than into the cover grid.
				report.getBody()
						.add((ReportItemHandle) elementFactory.newElementFrom(libRptIteHandle,
								textObj.get("elementName").textValue()));
				// For each parameter of the element's data set, a report parameter of the same
				// name is copied from the library unless the design already has one, so repeated
				// elements do not duplicate parameters.
				DataSetHandle dataSet = libRptIteHandle.getDataSet();
				if (dataSet != null) {
					Iterator paramIterator = libRptIteHandle.getDataSet().parametersIterator();
					ParameterHandle param = null;
					while (paramIterator.hasNext()) {
						String pName = (String) ((DataSetParameterHandle) paramIterator.next())
								.getProperty("paramName");
						if (report.findParameter(pName) == null) {
							report.getParameters().add((ParameterHandle) report.getElementFactory()
									.newElementFrom(lib.findParameter(pName), pName));
						}
					}
				}
				}
			}
		} catch (DesignFileException e) {
			e.printStackTrace();
		} catch (SemanticException e) {
			e.printStackTrace();
		}
		// Prints every value of the element description to standard output, whether or not the
		// element was found.
		Iterator<JsonNode> iterator = textObj.iterator();
		while (iterator.hasNext()) {
			JsonNode next = iterator.next();
			System.out.println(next);
		}
		return true;
	}

	public static boolean addAnnotation(ReportDesignHandle report, ElementFactory elementFactory, String textName,
			JsonNode textObj) {
		return true;
	}

	/**
	 * Sets the left margin of the headerfirstcolumn and detailitemfirstcolumn styles to gindent
	 * pixels, e.g. 30 px for three groups. Other styles are left alone, and a rejected value is
	 * printed and skipped.
	 */
	@SuppressWarnings("unchecked")
	private static void setFirstColumnMargins(int gindent, ReportDesignHandle report) {
		// getAllStyles returns a raw list, hence the cast.
		for (SharedStyleHandle style : (List<SharedStyleHandle>) report.getAllStyles()) {
			if ("detailitemfirstcolumn".equals(style.getName()) || "headerfirstcolumn".equals(style.getName())) {
				try {
					style.setProperty("marginLeft", gindent + "px");
				} catch (SemanticException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private static Class resolveJavaType(String javaType) {
		if ("Integer" == javaType) {
			return Integer.class;
		} else if ("Double" == javaType) {
			return Double.class;
		} else if ("Float" == javaType) {
			return Float.class;
		} else if ("Timestamp" == javaType) {
			return Timestamp.class;
		} else {
			return String.class;
		}
	}

	/**
	 * Maps each scripted data-set name to the DatasetDTO that its open script fetches at run time.
	 * The map is static and is not emptied in this class, so a later generateReport in the same
	 * JVM still sees earlier entries, and a repeated name replaces the old one.
	 */
	private static HashMap<String, DatasetDTO> datasetDtos = new HashMap<>();
	private static boolean reportingEnabled = true;
}
