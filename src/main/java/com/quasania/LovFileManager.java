/*
 * Reads and writes list-of-values definitions stored as JSON files. A static definition
 * (dynamicFlag false) holds its data and metadata directly. A dynamic one (dynamicFlag true) holds
 * a reference to a dataset or a CSV file that is resolved on each load. loadListOfValues reads the
 * file and, for dynamic definitions, fills "data" by previewing the dataset or by calling
 * loadCsvData; it then applies the metadata type mappings to the rows. getColumnNames builds on
 * that load, and inferColumnTypes derives metadata entries from the values of a single JSON row.
 */
package com.quasania;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.sql.Time;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.io.FilenameUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LovFileManager {

	char separator;
	BufferedReader reader = null;
	CSVParser csvParser = null;
	FileReader fileReader = null;
	FileWriter fileWriter = null;
	CSVFormat csvFormat = null;

	public LovFileManager(char separator) {
		this.separator = separator;
	}

	/**
	 * Column names are the keys of the first loaded row; the result is null when the load returns
	 * null or yields no data rows.
	 */
	public Set<String> getColumnNames(final String filePath, final String userName, final int limit, final String dc,
			final String vdc) throws Exception {
		Set<String> columns = null;

		final Map<String, Object> lovDataMap = this.loadListOfValues(filePath, userName, limit, dc, vdc);
		if (lovDataMap != null && lovDataMap.get("data") != null
				&& !((List<Map<String, Object>>) lovDataMap.get("data")).isEmpty()) {
			columns = ((Map<String, Object>) ((List<Map<String, Object>>) lovDataMap.get("data")).get(0)).keySet();
		}
		return columns;
	}

	/**
	 * Errors are logged and rethrown to the caller.
	 */
	@SuppressWarnings("unchecked")
	public void saveStaticData(final Map<String, Object> dataMap, final String filePath, final String fileName)
			throws Exception {
		try {
			// Static layout: dynamicFlag false, source set to the given file name, data copied
			// from the list of row maps, and metadata serialized by Jackson and re-parsed into a
			// JSONArray.
			final JSONObject jsonObj = new JSONObject();
			jsonObj.put("dynamicFlag", false);
			jsonObj.put("source", fileName);
			jsonObj.put("data", new JSONArray((List<Map<String, Object>>) dataMap.get("data")));
			final List<Map<String, Object>> list = (List<Map<String, Object>>) dataMap.get("metadata");
			final ObjectMapper mapper = new ObjectMapper();
			jsonObj.put("metadata", new JSONArray(mapper.writeValueAsString(list)));
			// CREATE with TRUNCATE_EXISTING replaces any earlier definition at the path entirely,
			// in UTF-8.
			Files.write(Paths.get(filePath), jsonObj.toString().getBytes("utf-8"), StandardOpenOption.CREATE,
					StandardOpenOption.TRUNCATE_EXISTING);
		} catch (Exception ex) {
			AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, LovFileManager.class, ex.getMessage(), ex);
			throw ex;
		}
	}

	/**
	 * The written content depends on source. CSV writes the whole dataMap; DATASET or no source
	 * writes the dataset reference fields. Any other source writes only dynamicFlag and metadata.
	 */
	public void saveDynamicDefinition(final Map<String, Object> dataMap, final String filePath) throws Exception {
		JSONObject jsonObj = new JSONObject();
		jsonObj.put("dynamicFlag", true);

		if (dataMap.containsKey("metadata")) {
			jsonObj.put("metadata", dataMap.get("metadata"));
		}

		if (dataMap.containsKey("source") && !"DATASET".equals(dataMap.get("source"))) {
			if ("CSV".equals(dataMap.get("source"))) {
				// The CSV case rebuilds the object from the whole dataMap, dropping the metadata
				// put above and keeping whatever dataMap holds; dynamicFlag is then forced back to
				// true.
				jsonObj = new JSONObject(dataMap);
				jsonObj.put("dynamicFlag", true);
			}
		} else {

			jsonObj.put("source", "DATASET");
			jsonObj.put("datasetId", dataMap.get("datasetId"));
			jsonObj.put("datasetType", dataMap.get("datasetType"));
			jsonObj.put("datasetPath", dataMap.get("datasetPath"));

			if (dataMap.containsKey("datasetName")) {
				jsonObj.put("datasetName", dataMap.get("datasetName"));
			}
			if (dataMap.containsKey("paramValues")) {
				jsonObj.put("paramValues", dataMap.get("paramValues"));
			}
		}

		Files.write(Paths.get(filePath), jsonObj.toString().getBytes("utf-8"), StandardOpenOption.CREATE,
				StandardOpenOption.TRUNCATE_EXISTING);
	}

	/**
	 * Returns null when the file is missing, holds an empty object, or is dynamic with a dataset
	 * type or source that is not handled. Otherwise it returns the parsed map with name and data
	 * filled in.
	 */
	public Map<String, Object> loadListOfValues(final String filePath, final String userName, final int limit,
			final String dc, final String vdc) throws Exception {
		Map<String, Object> lovDataMap = null;

		AppLogger.logUserAction(userName, "Requested lov data " + filePath, dc, vdc, "LISTOFVALUES", null);

		if (Paths.get(filePath).toFile().exists()) {
			final ObjectMapper objectMapper = new ObjectMapper();
			lovDataMap = objectMapper.readValue(Paths.get(filePath).toFile(),
					new TypeReference<Map<String, Object>>() {
					});

			if (!lovDataMap.isEmpty()) {

				if (!"CSV".equals(lovDataMap.get("source"))) {
					// CSV definitions keep their stored name because loadCsvData uses it to look
					// up the CSV file; every other definition takes the definition file's name.
					lovDataMap.put("name", Paths.get(filePath).getFileName().toString());
				}
				if (lovDataMap.containsKey("dynamicFlag") && ((boolean) lovDataMap.get("dynamicFlag"))) {
					if ("DATASET".equals(lovDataMap.get("source"))) {
						// The dataset file is found under the repository location for this vdc,
						// using the stored path of datasetId.
						final String datasetPath = AppConfig.REPOSITORYLOCATION_PATH + "/" + vdc
								+ DaoFactory.getFileFolderDao(AppConfig.DATABASE, dc, vdc)
										.getAbsoluteFilePath((int) lovDataMap.get("datasetId"));
						// A "ds" extension means the rows are fetched live through a preview. A
						// "cds" extension keeps the data already in the file, and anything else
						// makes the load return null.
						if (FilenameUtils.getExtension(datasetPath).startsWith("ds")) {
							final DatasetPreviewer datasetPreviewer = new DatasetPreviewer();
							final Map<String, Object> dsCnf = datasetPreviewer.loadDatasetDefinition(datasetPath);

							// Parameter values are passed only to parameter datasets: Oracle
							// stored procedures take them under "parameters", every other dataset
							// under "paramValues".
							if ("ParameterDataset".equalsIgnoreCase(dsCnf.get("type").toString())
									&& lovDataMap.containsKey("paramValues")) {
								if ("true".equalsIgnoreCase(dsCnf.get("isStoredProc").toString())
										&& "oracle".equalsIgnoreCase(dsCnf.get("dataSourceType").toString())) {
									dsCnf.put("parameters", lovDataMap.get("paramValues"));
								} else {
									dsCnf.put("paramValues", lovDataMap.get("paramValues"));
								}
							}
							lovDataMap.put("data", datasetPreviewer.previewDataset(dsCnf, false, -1, userName,
									null, null, dc, vdc, "LISTOFVALUES"));
						} else {
							// cube datasets keep the stored data, any other type is not supported
							if (!FilenameUtils.getExtension(datasetPath).startsWith("cds")) {
								return null;
							}
						}

					} else {
						if ("CSV".equals(lovDataMap.get("source"))) {
							// The CSV result is merged in, so data (a JSON string), metadata or an
							// error entry overwrite the stored keys of the same name.
							lovDataMap.putAll(this.loadCsvData(lovDataMap, dc, vdc));
						} else {
							return null;
						}
					}
				}

				if (lovDataMap.containsKey("data") && lovDataMap.containsKey("metadata")
						&& lovDataMap.get("data") != null && lovDataMap.get("metadata") != null) {
					// Type mappings run only when both data and metadata are present; CSV data
					// arrives as a JSON string and is parsed back into row maps first.
					List<Map<String, Object>> data_setData = lovDataMap.get("data") instanceof String
							? new ObjectMapper().readValue(lovDataMap.get("data").toString(),
									new TypeReference<List<Map<String, Object>>>() {
					}) : (List<Map<String, Object>>) lovDataMap.get("data");
					// apply the metadata type mappings to the data
					lovDataMap.put("data",
							DatasetPreviewer.applyMappings(data_setData,
									DatasetPreviewer.indexByKey((List<Map<String, Object>>) lovDataMap.get("metadata")),
									"TYPE"));
				}
			} else {
				return null;
			}
		}
		return lovDataMap;
	}

	@SuppressWarnings("unchecked")
	public Map<String, Object> loadCsvData(final Map<String, Object> csvConf, final String dc, final String vdc) {

		Map<String, Object> metadata = null;
		JSONArray csvDataArray = null;
		final Map<String, Object> dataMap = new HashMap<>();
		int fileId = -1;

		fileId = DaoFactory.getFileFolderDao(AppConfig.DATABASE, dc, vdc).getFileIdByPath(
				csvConf.get("category").toString(), csvConf.get("path").toString(), csvConf.get("name").toString(),
				"csv", csvConf.get("owner").toString());

		// A lookup result of zero or below, such as the initial -1, is reported as missing from
		// the database.
		if (fileId > 0) {
			String filePath = AppConfig.REPOSITORYLOCATION_PATH + "/" + vdc;
			filePath = filePath + DaoFactory.getFileFolderDao(AppConfig.DATABASE, dc, vdc).getAbsoluteFilePath(fileId);
			if (Files.exists(Paths.get(filePath))) {
				// recordLimit caps the converted rows; without it the general data preview limit
				// from configuration applies.
				int showDataLength = csvConf.get("recordLimit") != null
						? Integer.valueOf(csvConf.get("recordLimit").toString())
						: (int) AppConfig.allConfiguration.get("general-data_preview_limit");
				try {
					final byte[] csvData = Files.readAllBytes(Paths.get(filePath));
					final String requiredColumns = (String) csvConf.get("requiredColumns");
					final String outputPath = (String) csvConf.get("outputPath");
					// If from dataset & Not Meta data then we will pass the
					// metadata object to the CSV to JSON conversion
					if (Boolean.valueOf((String) csvConf.get("fromDS"))
							&& !Boolean.valueOf((String) csvConf.get("metaFlag"))) {
						metadata = (Map<String, Object>) csvConf.get("metadata");
					}

					csvDataArray = ConditionUtils.convertCsvToJson(csvData, (Map) metadata, showDataLength, requiredColumns,
							outputPath, csvConf.get("dumyPath") == null ? null : csvConf.get("dumyPath").toString(),
							csvConf);

				} catch (IOException e) {
					// A read failure is only logged; csvDataArray stays null and the "Invalid Csv
					// file" error is returned.
					AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, LovFileManager.class, e.getMessage(), e);
				}
				if (csvDataArray != null) {
					dataMap.put("data", csvDataArray.toString());

					// If csv from DS with Meta data then get the metadata from
					// the JSON array
					final int FROM_DS_META = Boolean.valueOf((String) csvConf.get("fromDS"))
							&& Boolean.valueOf((String) csvConf.get("metaFlag")) ? 1 : 0;
					final int NOT_FROM_DS = !Boolean.valueOf((String) csvConf.get("fromDS")) ? 1 : 0;

					try {
						if (csvDataArray.length() > 0 && (FROM_DS_META != 0 || NOT_FROM_DS != 0)) {
							if (csvConf.containsKey("metadata")) {
								final List<Map<String, Object>> metadataList = (List<Map<String, Object>>) csvConf
										.get("metadata");
								// Types are inferred from the first row only; configured entries
								// then override type and alias by case-insensitive key. For
								// example, inferred "Amount" String becomes Float if the
								// configuration has key "amount" with type Float.
								final List<Map<String, Object>> updatedMetadata = inferColumnTypes(
										csvDataArray.getJSONObject(0));
								if (metadataList != null && metadataList.size() > 0) {
									for (final Map<String, Object> csvMap : updatedMetadata) {
										for (final Map<String, Object> dsMap : metadataList) {
											if (csvMap.get("key").toString()
													.equalsIgnoreCase(dsMap.get("key").toString())) {
												csvMap.put("type", dsMap.get("type"));
												if (dsMap.get("alias") != null) {
													csvMap.put("alias", dsMap.get("alias"));
												}
											}
										}
									}
								}
								dataMap.put("metadata", updatedMetadata);
							} else {
								dataMap.put("metadata", inferColumnTypes(csvDataArray.getJSONObject(0)));
							}
						}
					} catch (JSONException e) {
						AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, LovFileManager.class, e.getMessage(), e);
					}
				} else {// CSV data could not be read
					// The converter returned null, so there are no rows to report.
					dataMap.put("data", "");
					dataMap.put("error", "Invalid Csv file");
				}
			} else {// if csv file is not exists in the repository
				dataMap.put("data", "");
				dataMap.put("error", "Csv file " + filePath + " not exists in repository");
			}
		} else {// if csv file is not found in the database
			dataMap.put("data", "");
			dataMap.put("error", "Csv file id:" + fileId + " not exists in DB");
		}
		return dataMap;
	}

	/**
	 * Builds one metadata entry per key of the given row, typing it by the Java class of its
	 * value. For example, {"id":5,"name":"x"} gives id as Integer and name as String. A value of
	 * another class, such as a nested object, gets an entry with no type, and a read error types
	 * the column as "Null".
	 */
	public List<Map<String, Object>> inferColumnTypes(JSONObject jsonObject) {
		List<Map<String, Object>> columns = new ArrayList<>();
		Map<String, Object> column = null;
		Object value = null;
		for (Iterator iterator = jsonObject.keys(); iterator.hasNext();) {
			column = new HashMap<>();
			column.put("key", iterator.next());
			try {
				value = jsonObject.get(column.get("key").toString());
				if (value instanceof Integer || value instanceof Long) {
					column.put("type", "Integer");
				} else if (value instanceof Boolean) {
					column.put("type", "Boolean");
				} else if (value instanceof Float || value instanceof Double) {
					column.put("type", "Float");
				} else if (value instanceof Date) {
					column.put("type", "Date");
				} else if (value instanceof String) {
					column.put("type", "String");
				} else if (value instanceof Time) {
					column.put("type", "Time");
				} else if (value instanceof java.sql.Date) {
					column.put("type", "Date Time");
				} else if (JSONObject.NULL.equals(value)) {
					column.put("type", "Null");
				}
			} catch (JSONException e) {
				column.put("type", "Null");
			}
			columns.add(column);
		}
		return columns;
	}

}
