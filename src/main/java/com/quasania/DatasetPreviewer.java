package com.quasania;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads dataset definitions and runs them. Only the members that Java code calls are declared;
 * their behaviour belongs to the Datasets work and is not built yet.
 */
public class DatasetPreviewer {

	private static final String NOT_BUILT = "Datasets: not built yet";

	/**
	 * Reads the dataset file at path.
	 */
	public Map<String, Object> readDataset(String path) {
		throw new UnsupportedOperationException(NOT_BUILT);
	}

	/**
	 * Reads the dataset definition file at path.
	 */
	public Map<String, Object> loadDatasetDefinition(String path) {
		throw new UnsupportedOperationException(NOT_BUILT);
	}

	/**
	 * Runs the dataset and returns its rows.
	 */
	public List<Map<String, Object>> previewDataset(Map<String, Object> dataset, boolean meta, int limit,
			String owner, String columns, String outputPath, String dc, String vdc, String logsCategory) {
		throw new UnsupportedOperationException(NOT_BUILT);
	}

	/**
	 * Runs the dataset and writes the result to outputPath.
	 */
	public void callDataset(Map<String, Object> dataset, boolean meta, int limit, String owner, String columns,
			String outputPath, String proxyOwner, String dc, String logsCategory, String token, String userName) {
		throw new UnsupportedOperationException(NOT_BUILT);
	}

	/**
	 * Loads and runs the dataset described by parameters.
	 */
	public Map<String, Object> loadFromArtifact(Map<String, Object> parameters, String appPath, String destPath,
			String whichKey, String user, String tenantId) {
		throw new UnsupportedOperationException(NOT_BUILT);
	}

	/**
	 * Indexes dataset metadata entries by column name.
	 */
	public static Map<String, Map<String, Object>> toAliasMap(List<Map<String, Object>> metaData) {
		throw new UnsupportedOperationException(NOT_BUILT);
	}

	/**
	 * Indexes metadata entries by their key.
	 */
	public static Map<String, Map<String, Object>> indexByKey(List<Map<String, Object>> metaData) {
		Map<String, Map<String, Object>> index = new HashMap<>();
		for (Map<String, Object> entry : metaData)
			index.put(String.valueOf(entry.get("key")), entry);
		return index;
	}

	/**
	 * Applies the indexed metadata (for example its "TYPE") to every row.
	 */
	public static List<Map<String, Object>> applyMappings(List<Map<String, Object>> data,
			Map<String, Map<String, Object>> metaIndex, String mapping) {
		for (Map<String, Object> row : data) {
			for (Map.Entry<String, Object> cell : row.entrySet()) {
				Map<String, Object> meta = metaIndex.get(cell.getKey());
				if (meta != null && cell.getValue() != null && "TYPE".equals(mapping))
					cell.setValue(toType(cell.getValue(), String.valueOf(meta.get("type"))));
			}
		}
		return data;
	}

	/**
	 * Integer, Float, Boolean and String values are converted; any other type keeps the value.
	 */
	private static Object toType(Object value, String type) {
		String text = value.toString().trim();
		switch (type) {
		case "Integer": return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(text);
		case "Float": return value instanceof Number ? ((Number) value).doubleValue() : Double.valueOf(text);
		case "Boolean": return Boolean.valueOf(text);
		case "String": return value.toString();
		default: return value;
		}
	}
}
