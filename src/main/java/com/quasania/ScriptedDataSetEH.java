/*
 * Feeds rows into a BIRT scripted data set from a column-type map and a dataset description that
 * the caller places in the report's app context. beforeOpen takes both values out of the context.
 * describe turns the type map into result columns. open loads the records through
 * DatasetPreviewer. fetch then copies one record per call into the row until the iterator runs
 * out. The fields carry this state between the event callbacks, so beforeOpen must run before open
 * and describe.
 */
package com.quasania;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.eclipse.birt.report.engine.api.script.IReportContext;
import org.eclipse.birt.report.engine.api.script.IScriptedDataSetMetaData;
import org.eclipse.birt.report.engine.api.script.IUpdatableDataSetRow;
import org.eclipse.birt.report.engine.api.script.ScriptException;
import org.eclipse.birt.report.engine.api.script.eventadapter.ScriptedDataSetEventAdapter;
import org.eclipse.birt.report.engine.api.script.instance.IDataSetInstance;

public class ScriptedDataSetEH extends ScriptedDataSetEventAdapter {

	/**
	 * Stays null when open loads nothing, which makes fetch return false at once.
	 */
	Iterator<Map<String, Object>> customIterator = null;
	/**
	 * Column name to type name, such as "Integer"; getClass maps each type name to the Java class
	 * it declares.
	 */
	HashMap<String, String> map = null;
	/**
	 * Filled by describe and later read by fetch as the list of columns to copy; only the keys are
	 * used.
	 */
	Map<String, String> columnsName = null;
	Map<String, Object> dataset = null;

	/**
	 * Dropping the iterator makes any later fetch report no more rows.
	 */
	public void close(IDataSetInstance dataSet) throws ScriptException {
		customIterator = null;
	}

	@Override
	public boolean fetch(IDataSetInstance dataSet, IUpdatableDataSetRow row) throws ScriptException {

		if (customIterator != null && customIterator.hasNext()) {
			Map<String, Object> nextRecord = customIterator.next();
			String val = "";
			Object valObj = null;

			// Each described column is set, even when the record lacks that key. Objects.toString
			// turns a null value into the text "null", and a Long 5 into "5".
			for (String key : columnsName.keySet()) {
				valObj = nextRecord.get(key);
				if (valObj instanceof Integer)
					row.setColumnValue(key, (Integer) valObj);
				else if (valObj instanceof Float)
					row.setColumnValue(key, (Float) valObj);
				else if (valObj instanceof Double)
					row.setColumnValue(key, (Double) valObj);
				else if (valObj instanceof Timestamp)
					row.setColumnValue(key, (Timestamp) valObj);
				else
					row.setColumnValue(key, Objects.toString(valObj));
			}
			return true;
		}

		return false;
	}

	@Override
	public void open(IDataSetInstance dataSet) throws ScriptException {
		Map<String, Object> dataList = new HashMap<String, Object>();
		DatasetPreviewer previewer = new DatasetPreviewer();
		// The owner, dc and vdc entries are read with toString, so all three must be present in
		// the dataset map.
		dataList = previewer.loadFromArtifact(dataset, dataset.get("owner").toString(), dataset.get("dc").toString(),
				dataset.get("vdc").toString(), null, null);
		// A null or empty result leaves the iterator as it was, and the record list is expected
		// under the "data" key.
		if (dataList != null && dataList.isEmpty() == false) {
			this.customIterator = ((List<Map<String, Object>>) dataList.get("data")).iterator();
		}
	}

	@Override
	public boolean describe(IDataSetInstance dataSet, IScriptedDataSetMetaData metadata) throws ScriptException {
		// With no type map, no columns are added, yet describe still returns true.
		if (map != null) {
			Iterator<String> itr = map.keySet().iterator();
			columnsName = new HashMap<String, String>();
			Class typeClass = null;
			String COLUMN_NAME = null;
			String type = null;
			while (itr.hasNext()) {
				COLUMN_NAME = itr.next();
				metadata.addColumn(COLUMN_NAME, getClass(map.get(COLUMN_NAME)));
				columnsName.put(COLUMN_NAME, COLUMN_NAME);
			}
		}
		return true;
	}

	@Override
	public void beforeOpen(IDataSetInstance dataSet, IReportContext reportContext) {
		map = (HashMap<String, String>) reportContext.getAppContext().get("map");
		dataset = (Map<String, Object>) reportContext.getAppContext().get("dataset");
		// Removing both entries means they are consumed by this data set only once.
		reportContext.getAppContext().remove("map");
		reportContext.getAppContext().remove("dataset");
	}

	/**
	 * Matching is exact and case-sensitive, so "Long" or "integer" becomes String.class.
	 */
	private Class getClass(String typeName) {
		if ("Integer".equals(typeName))
			return Integer.class;
		if ("Double".equals(typeName))
			return Double.class;
		if ("Float".equals(typeName))
			return Float.class;
		if ("Timestamp".equals(typeName))
			return Timestamp.class;
		return String.class;
	}
	
}
