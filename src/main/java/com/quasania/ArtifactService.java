package com.quasania;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;

/**
 * Artifact service, registered as the Camel bean "d" and also created with new by the jobs.
 */
public class ArtifactService {

	/**
	 * Runs the dataset with the given id for owner and returns a map with "format" ("json": a
	 * list of row maps, or "sjson": a header list followed by value lists) and "data". When
	 * parameters carries a non-null "outputPath", the result is written to that file.
	 * The id is an Integer in most jobs and a String in DatasetCacheJob and on the REST route,
	 * so it is declared as Object.
	 */
	public Map<String, Object> spreviewDatasetNew(Map<String, Object> parameters, Object id, String owner,
			String pt, String dc, String vdc, String logsCategory, String token, String userName) {
		// Copied so that putting id does not change the caller's map. Null parameters give an
		// empty map, and any "id" already in parameters is overwritten.
		Map<String, Object> artifact = new java.util.HashMap<>(parameters == null ? java.util.Collections.emptyMap() : parameters);
		artifact.put("id", id);
		return new DatasetPreviewer().loadFromArtifact(artifact, owner, dc, vdc, token, userName);
	}

	/**
	 * Returns the definition of the dataset with the given id and owner.
	 */
	public Map<String, Object> getDataSet(Integer id, String owner, String pt, String dc, String vdc) {
		// With a null owner the link check is skipped, as in getDatasetColumns. With an owner, an
		// unlinked dataset gives null.
		if (owner != null && !ConditionUtils.isArtifactLinked(id, id, owner, dc, vdc))
			return null;
		String path = datasetPath(id, dc, vdc);
		// Null when the file has no repository path.
		return path == null ? null : new DatasetPreviewer().loadDatasetDefinition(path);
	}

	/** Saves a new dataset (body "name", "path", "description", "data": the definition) or, with "id", its new definition. */
	public int createDataSet(Map<String, Object> body, String owner, String dc, String vdc) {
		// The second argument becomes the file type: "ds" here, "dml" and "gds" in the two methods
		// below.
		return saveDataset(body, "ds", owner, dc, vdc);
	}

	/** Saves a DML dataset: "data" names "dataSourceName", "tableName", "keys" and the writable "columns". */
	public int createDataSetDML(Map<String, Object> body, String owner, String dc, String vdc) {
		return saveDataset(body, "dml", owner, dc, vdc);
	}

	/** Saves a group dataset: "data" holds "subDs" (sourceId, sourceOwner), "groupKeys" and "paramsLink". */
	public int updateGroupDataset(Map<String, Object> body, String owner, String dc, String vdc) {
		return saveDataset(body, "gds", owner, dc, vdc);
	}

	/** Runs the dataset definition in body ("recordLimit", else the preview limit; "columns"). */
	public List<Map<String, Object>> previewDataset(Map<String, Object> body, String owner, String dc, String vdc, String logsCategory) {
		// A missing "recordLimit" falls back to general-data_preview_limit. A non-numeric value
		// throws NumberFormatException.
		return new DatasetPreviewer().previewDataset(body, false, previewLimit(body), owner, (String) body.get("columns"), null, dc, vdc, logsCategory);
	}

	/** As previewDataset, as {"format":"json","metaData","data"}. */
	public Map<String, Object> previewDatasetInJson(Map<String, Object> body, String owner, String dc, String vdc, String logsCategory,
			String token, String userName) {
		List<Map<String, Object>> data = previewDataset(body, owner, dc, vdc, logsCategory);
		if (data == null) {
			return null;
		}
		Map<String, Object> result = new java.util.LinkedHashMap<>();
		result.put("format", "json");
		result.put("metaData", body.get("metaData"));
		result.put("data", data);
		return result;
	}

	/** The columns (key, alias, type) of the dataset definition in body. */
	public List<Map<String, Object>> getMetadata(Map<String, Object> body, String owner, String dc, String vdc, String logsCategory,
			String token, String userName) {
		return new DatasetPreviewer().previewDataset(body, true, -1, owner, (String) body.get("columns"), null, dc, vdc, logsCategory);
	}

	/** The columns of the saved dataset body "id". */
	public List<Map<String, Object>> getMetadataFromDs(Map<String, Object> body, String owner, String dc, String vdc, String logsCategory,
			String token, String userName) {
		// owner is passed, so getDataSet's link check applies. A missing body id throws
		// NullPointerException.
		Map<String, Object> dataset = getDataSet(Integer.valueOf(body.get("id").toString()), owner, null, dc, vdc);
		if (dataset == null) {
			return null;
		}
		dataset.put("calledFrom", "fromDs");
		return new DatasetPreviewer().previewDataset(dataset, true, -1, owner, (String) body.get("columns"), null, dc, vdc, logsCategory);
	}

	/** The sheet names of the Excel file body "existingFileId". */
	public List<String> getSheetsDetails(Map<String, Object> body, String owner, String dc, String vdc) {
		// A file with no repository path gives null here. new File(null) then throws
		// NullPointerException, and the catch turns it into a null result.
		String path = datasetPath(Integer.valueOf(body.get("existingFileId").toString()), dc, vdc);
		// try-with-resources closes the workbook and its file on success and on failure.
		try (org.apache.poi.ss.usermodel.Workbook workbook = org.apache.poi.ss.usermodel.WorkbookFactory.create(new java.io.File(path))) {
			List<String> sheets = new java.util.ArrayList<>();
			workbook.forEach(sheet -> sheets.add(sheet.getSheetName()));
			return sheets;
		} catch (Exception e) {
			AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, ArtifactService.class, e.getMessage(), e);
			return null;
		}
	}

	/**
	 * The tables and views of the JDBC datasource body "dataSourceName", as the query designer
	 * names them ("orders_TABLE"), each with its columns (key, alias, type).
	 */
	public Map<String, Object> datasourceDetails(Map<String, Object> body, String owner, String dc, String vdc) {
		javax.sql.DataSource dataSource = dataSource(body.get("dataSourceName"), owner, dc, vdc);
		if (dataSource == null) {
			return null;
		}
		// TreeMap keeps the table keys sorted by name.
		Map<String, Object> tables = new java.util.TreeMap<>();
		try (java.sql.Connection connection = dataSource.getConnection()) {
			java.sql.DatabaseMetaData metaData = connection.getMetaData();
			// One row per column, over every table and schema of the current catalog.
			try (java.sql.ResultSet rs = metaData.getColumns(connection.getCatalog(), null, "%", "%")) {
				while (rs.next()) {
					String table = rs.getString("TABLE_NAME");
					String kind = null;
					// One getTables lookup per column row, so a table of 20 columns is looked up
					// 20 times.
					try (java.sql.ResultSet t = metaData.getTables(connection.getCatalog(), null, table, null)) {
						// A table that getTables does not find, or of any type other than VIEW, is
						// keyed _TABLE. Example: the view v_sales gives the key v_sales_VIEW.
						kind = t.next() && "VIEW".equals(t.getString("TABLE_TYPE")) ? "_VIEW" : "_TABLE";
					}
					Map<String, Object> column = new java.util.LinkedHashMap<>();
					column.put("key", rs.getString("COLUMN_NAME"));
					column.put("alias", rs.getString("COLUMN_NAME"));
					column.put("type", rs.getString("TYPE_NAME"));
					((List<Object>) tables.computeIfAbsent(table + kind, k -> new java.util.ArrayList<>())).add(column);
				}
			}
			return tables;
		} catch (java.sql.SQLException e) {
			AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, ArtifactService.class, e.getMessage(), e);
			return null;
		}
	}

	/** The column aliases of the saved dataset id. */
	public List<String> getDatasetColumns(Integer id, String dc, String vdc) {
		Map<String, Object> dataset = getDataSet(id, null, null, dc, vdc);
		List<Map<String, Object>> columns = dataset == null ? null : new DatasetPreviewer().previewDataset(dataset, true, -1, null, null, null, dc, vdc, "DATASETS");
		// A null alias becomes the text "null" through String.valueOf.
		return columns == null ? null : columns.stream().map(c -> String.valueOf(c.get("alias"))).collect(java.util.stream.Collectors.toList());
	}

	/**
	 * For each entry of body (a parameter: "name", its dataset "id", the dataset's "column" and the
	 * "paramValues" to run it with) the distinct values of that column, as {"name","values"}.
	 */
	public List<Map<String, Object>> getDatasetParameterValues(List<Map<String, Object>> body, String owner, String dc, String vdc,
			String logsCategory, String token, String userName) {
		List<Map<String, Object>> result = new java.util.ArrayList<>();
		for (Map<String, Object> parameter : body) {
			// The whole parameter map is used as the run parameters, so its own keys, such as
			// "column", reach the previewer too.
			Map<String, Object> rows = spreviewDatasetNew(parameter, parameter.get("id"), owner, null, dc, vdc, logsCategory, token, userName);
			Map<String, Object> values = new java.util.LinkedHashMap<>();
			// "name" falls back to "column" when absent.
			values.put("name", parameter.get("name") != null ? parameter.get("name") : parameter.get("column"));
			// distinct keeps the first occurrence of each value, in row order. A failed run (null
			// result) gives values null.
			values.put("values", rows == null ? null : ((List<Map<String, Object>>) rows.get("data")).stream()
					.map(row -> row.get(parameter.get("column"))).distinct().collect(java.util.stream.Collectors.toList()));
			result.add(values);
		}
		return result;
	}

	/** The datasets of owner, each with the "datasetType" and "dataSourceType" of its definition. */
	public List<Map<String, Object>> getAllDataSetsWithType(String owner, String roles, String dc, String vdc) {
		List<Map<String, Object>> files = getAllDataSets(owner, roles, dc, vdc);
		// A null listing is iterated as empty and returned as null.
		for (Map<String, Object> file : files == null ? java.util.Collections.<Map<String, Object>>emptyList() : files) {
			// Folders and entries without an id get neither type key.
			if (!"folder".equals(file.get("type")) && file.get("id") != null) {
				Map<String, Object> dataset = getDataSet(Integer.valueOf(file.get("id").toString()), owner, null, dc, vdc);
				if (dataset != null) {
					file.put("datasetType", dataset.get("type"));
					file.put("dataSourceType", dataset.get("dataSourceType"));
				}
			}
		}
		return files;
	}

	/** The parameters ({{name}} in the query) of the saved dataset id, each with the values of its definition. */
	public List<Map<String, Object>> getDataSetParametersWithValues(Integer id, String owner, String pt, String dc, String vdc,
			String logsCategory, String token, String userName) {
		return parametersOf(getDataSet(id, owner, pt, dc, vdc));
	}

	/** The parameters of the dataset a group dataset runs for each group, with the group's links. */
	public List<Map<String, Object>> getGroupDataSetParametersWithValues(Integer id, String owner, String pt, String dc, String vdc,
			String logsCategory, String token, String userName) {
		Map<String, Object> group = getDataSet(id, owner, pt, dc, vdc);
		if (group == null || !(group.get("subDs") instanceof Map)) {
			return null;
		}
		Map<String, Object> subDs = (Map<String, Object>) group.get("subDs");
		// The sub-dataset is read with its own sourceOwner, so the link check runs for that owner,
		// not for the caller.
		List<Map<String, Object>> parameters = parametersOf(getDataSet(Integer.valueOf(subDs.get("sourceId").toString()),
				String.valueOf(subDs.get("sourceOwner")), pt, dc, vdc));
		// A parameter without a link gets link null.
		Map<String, Object> links = group.get("paramsLink") instanceof Map ? (Map<String, Object>) group.get("paramsLink") : java.util.Collections.emptyMap();
		for (Map<String, Object> parameter : parameters == null ? java.util.Collections.<Map<String, Object>>emptyList() : parameters) {
			parameter.put("link", links.get(parameter.get("name")));
		}
		return parameters;
	}

	/** The grouping of a group dataset: "groupKeys", "paramsLink" and "subDs". */
	public Map<String, Object> getDataSetGroupParam(Integer id, String owner, String pt, String dc, String vdc) {
		Map<String, Object> group = getDataSet(id, owner, pt, dc, vdc);
		if (group == null) {
			return null;
		}
		Map<String, Object> result = new java.util.LinkedHashMap<>();
		for (String key : java.util.Arrays.asList("groupKeys", "paramsLink", "subDs")) {
			result.put(key, group.get(key));
		}
		return result;
	}

	/** The rows of the table of the DML dataset id. */
	public List<Map<String, Object>> getdatasetdml(Integer id, String owner, String pt, String dc, String vdc, String logsCategory,
			String token, String userName) {
		Map<String, Object> dml = getDataSet(id, owner, pt, dc, vdc);
		javax.sql.DataSource dataSource = dml == null ? null : dataSource(dml.get("dataSourceName"), owner, dc, vdc);
		if (dataSource == null) {
			return null;
		}
		// All writable columns are selected because wanted is null. Table and column names come
		// from the DML definition and are concatenated into the SQL.
		return new org.springframework.jdbc.core.JdbcTemplate(dataSource).queryForList(
				"select " + String.join(",", dmlColumns(dml, null)) + " from " + dml.get("tableName"));
	}

	/**
	 * Runs the cached group dataset id (a folder of result files named in its .metadata) for the
	 * groups body "params"."groupsParam" selects; body "gdFileName" names the .metadata file.
	 */
	public Object previewGroupCds(Map<String, Object> body, Integer id, String owner, String pt, String dc, String vdc, String logsCategory,
			String token, String userName) {
		String folder = datasetPath(id, dc, vdc);
		// Null when the file id has no repository path.
		return folder == null ? null : ConditionUtils.readMetadataFile(body, folder, false, null, previewLimit(body), (String) body.get("columns"),
				owner, dc, vdc);
	}

	/** The languages a dataset's query may be written in. */
	public List<String> getSupportedLanguages() {
		return java.util.Arrays.asList("sql", "python");
	}

	/** The definition of the DML dataset id. */
	public Map<String, Object> getDmlDetails(Integer id, String owner, String pt, String dc, String vdc) {
		return getDataSet(id, owner, pt, dc, vdc);
	}

	/** Deletes the dataset id of owner; answers as FileFolderService.deleteFiles. */
	public Map<String, Object> deleteDataSet(Integer id, String owner, String dc, String vdc) {
		Map<String, Object> ids = new java.util.HashMap<>();
		// Wrapped in an ArrayList so the list is mutable, unlike the fixed-size view from
		// Arrays.asList.
		ids.put("ids", new java.util.ArrayList<>(java.util.Arrays.asList(id)));
		return ((FileFolderService) SpringContextHolder.getBean("f")).deleteFiles(ids, owner, dc, vdc);
	}

	/** The datasets and their folders that owner may see. */
	public List<Map<String, Object>> getAllDataSets(String owner, String roles, String dc, String vdc) {
		return ((FileFolderService) SpringContextHolder.getBean("f")).getFilesAndFolders("DATASETS", owner, null, null, dc, vdc);
	}

	/**
	 * Writes the rows body "rows" of a dashboard table into the table of the DML dataset body
	 * "id": each row's "action" (insert, update or delete) with its "values"; update and delete
	 * match the dataset's "keys". Returns the number of rows changed.
	 */
	public int submitDashTable(Map<String, Object> body, String owner, String dc, String vdc, String userName) {
		Map<String, Object> dml = getDataSet(Integer.valueOf(body.get("id").toString()), owner, null, dc, vdc);
		javax.sql.DataSource dataSource = dml == null ? null : dataSource(dml.get("dataSourceName"), owner, dc, vdc);
		if (dataSource == null) {
			// -1 when the dataset or its datasource is missing. Otherwise the result can be 0.
			return -1;
		}
		org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate jdbc = new org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate(dataSource);
		List<String> keys = (List<String>) dml.get("keys");
		int changed = 0;
		for (Map<String, Object> row : (List<Map<String, Object>>) body.get("rows")) {
			Map<String, Object> values = (Map<String, Object>) row.get("values");
			// retainAll keeps the definition's order, so the SQL column order does not depend on
			// the map's key order.
			List<String> columns = dmlColumns(dml, values.keySet());
			// Key columns are bound from values too, so each row's values must hold every key.
			// With keys [id] the clause is id=:id.
			String where = keys.stream().map(k -> k + "=:" + k).collect(java.util.stream.Collectors.joining(" and "));
			String sql;
			// Any action other than delete or update, including none, inserts.
			if ("delete".equals(row.get("action"))) {
				sql = "delete from " + dml.get("tableName") + " where " + where;
			} else if ("update".equals(row.get("action"))) {
				sql = "update " + dml.get("tableName") + " set "
						+ columns.stream().map(c -> c + "=:" + c).collect(java.util.stream.Collectors.joining(",")) + " where " + where;
			} else {
				sql = insertSql(dml, columns);
			}
			// An exception on one row ends the loop and propagates. The count covers only the rows
			// before it.
			changed += jdbc.update(sql, values);
		}
		return changed;
	}

	/** Inserts the form's body "values" into the table of the DML dataset body "id". */
	public int submitFormBuilder(Map<String, Object> body, String owner, String dc, String vdc) {
		Map<String, Object> dml = getDataSet(Integer.valueOf(body.get("id").toString()), owner, null, dc, vdc);
		javax.sql.DataSource dataSource = dml == null ? null : dataSource(dml.get("dataSourceName"), owner, dc, vdc);
		if (dataSource == null) {
			return -1;
		}
		Map<String, Object> values = (Map<String, Object>) body.get("values");
		return new org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate(dataSource)
				.update(insertSql(dml, dmlColumns(dml, values.keySet())), values);
	}

	/** The repository path of the file id, null when there is none. */
	private static String datasetPath(Integer id, String dc, String vdc) {
		String path = DaoFactory.getFileFolderDao(AppConfig.DATABASE, dc, vdc).getAbsoluteFilePath(id);
		// vdc sits between the root and the stored path. Example: root /r, vdc T1 and stored path
		// /Data/DataSets/a.json give /r/T1/Data/DataSets/a.json. A blank stored path gives null.
		return org.apache.commons.lang.StringUtils.isBlank(path) ? null : AppConfig.REPOSITORYLOCATION_PATH + "/" + vdc + path;
	}

	/** Adds the file (body without "id") and writes body "data" into it. Negative on failure. */
	private static int saveDataset(Map<String, Object> body, String type, String owner, String dc, String vdc) {
		try {
			int id;
			// With an id, the existing file is overwritten after the link check. Without one, a
			// new file is added.
			if (body.get("id") != null) {
				id = Integer.parseInt(body.get("id").toString());
				if (!ConditionUtils.isArtifactLinked(id, id, owner, dc, vdc)) {
					// -4 means owner is not linked to the file.
					return -4;
				}
			} else {
				java.util.Date now = java.util.Calendar.getInstance().getTime();
				// New datasets are PVT and go to "/" when no path is given.
				FileBean bean = new FileBean(body.get("name").toString(), (String) body.get("description"),
						body.get("path") != null ? body.get("path").toString() : "/", type, "DATASETS", owner, "PVT", owner, now, now, owner);
				id = ((FileFolderService) SpringContextHolder.getBean("f")).addFileNewVersion(bean, owner, dc, vdc);
			}
			// A non-positive id from addFileNewVersion skips the lookup and gives -2.
			String path = id > 0 ? datasetPath(id, dc, vdc) : null;
			if (path == null) {
				AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, ArtifactService.class, "Dataset not added or not found: " + body.get("name"), null);
				return -2;
			}
			// Creates missing folders so that the first dataset of a folder can be written.
			java.nio.file.Files.createDirectories(java.nio.file.Paths.get(path).getParent());
			// body "data" is written as JSON and replaces any earlier content.
			new com.fasterxml.jackson.databind.ObjectMapper().writeValue(new java.io.File(path), body.get("data"));
			AppLogger.logUserAction(owner, "Saved dataset " + body.get("name"), dc, vdc, "DATASETS", null);
			return id;
		} catch (Exception e) {
			AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, ArtifactService.class, e.getMessage(), e);
			// -1 for any exception, including a new dataset with no "name".
			return -1;
		}
	}

	private static int previewLimit(Map<String, Object> body) {
		// recordLimit may be a number or a numeric string. toString then parseInt accepts both, so
		// 50 and "50" both give 50.
		return Integer.parseInt((body.get("recordLimit") != null ? body.get("recordLimit")
				: AppConfig.allConfiguration.get("general-data_preview_limit")).toString());
	}

	/** The datasource bean behind the name, as the user may use it (external database mapping). */
	private static javax.sql.DataSource dataSource(Object name, String owner, String dc, String vdc) {
		// The name is resolved for owner through the role dao's alias lookup. The result is the
		// Spring bean name of the datasource.
		String key = name == null ? null : DaoFactory.getRoleDao(AppConfig.DATABASE, dc, vdc).lookupRoleAlias(name.toString(), owner);
		if (key == null) {
			AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, ArtifactService.class, "No datasource " + name + " for " + owner, null);
			return null;
		}
		return (javax.sql.DataSource) SpringContextHolder.getBean(key);
	}

	/** The writable columns of the DML dataset among wanted (all of them when wanted is null). */
	private static List<String> dmlColumns(Map<String, Object> dml, java.util.Collection<String> wanted) {
		// Copied so that retainAll does not change the definition's own list.
		List<String> columns = new java.util.ArrayList<>((List<String>) dml.get("columns"));
		if (wanted != null) {
			columns.retainAll(wanted);
		}
		return columns;
	}

	private static String insertSql(Map<String, Object> dml, List<String> columns) {
		// Example: table t and columns [a, b] give insert into t (a,b) values (:a,:b).
		return "insert into " + dml.get("tableName") + " (" + String.join(",", columns) + ") values ("
				+ columns.stream().map(c -> ":" + c).collect(java.util.stream.Collectors.joining(",")) + ")";
	}

	/** The {{name}} parameters of the dataset's query with the values its definition holds. */
	private static List<Map<String, Object>> parametersOf(Map<String, Object> dataset) {
		if (dataset == null) {
			return null;
		}
		Map<String, Object> values = dataset.get("paramValues") instanceof Map ? (Map<String, Object>) dataset.get("paramValues") : java.util.Collections.emptyMap();
		List<Map<String, Object>> parameters = new java.util.ArrayList<>();
		// The match is non-greedy, so "{{a}} and {{b}}" yields a and b, not one name spanning
		// both. A missing query is matched as the text "null" and finds nothing.
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\{\\{(.*?)}}").matcher(String.valueOf(dataset.get("query")));
		java.util.Set<String> seen = new java.util.HashSet<>();
		while (m.find()) {
			// Each name is kept once, in first-occurrence order.
			if (seen.add(m.group(1))) {
				Map<String, Object> parameter = new java.util.LinkedHashMap<>();
				parameter.put("name", m.group(1));
				parameter.put("values", values.get(m.group(1)));
				parameters.add(parameter);
			}
		}
		return parameters;
	}

	/**
	 * The description of the annotation id, or else the descriptions of the annotations of
	 * groupName in the period, joined with <br>.
	 */
	public String getDataDescription(String id, String groupName, String startDate, String endDate, String owner,
			String timezone, String dc, String vdc) {
		AnnotationDaoImpl dao = DaoFactory.getAnnotationDao(AppConfig.DATABASE, dc, vdc);
		// Only a digits-only id selects a single annotation; otherwise group and period are used.
		// isNumeric rejects "-1" and "1.5".
		if (StringUtils.isNotEmpty(id) && StringUtils.isNumeric(id)) {
			AnnotationBean annotation = dao.findAnnotation(Integer.parseInt(id), timezone);
			// A missing annotation gives "", where getDiscription gives null.
			return annotation == null ? "" : annotation.getDescription();
		}
		// No matches give "".
		return String.join("<br>", dao.findDescriptions(groupName, startDate, endDate, owner));
	}

	// ---- Datasources, external database access, lists of values, parameters, mappings and
	// annotations. Every route passes the tenant as (dc, vdc); owner is the calling user.

	/**
	 * The datasources stored for the tenant vdc.
	 */
	public List<DatasourceBean> getDatasource(String owner, String dc, String vdc) {
		return DaoFactory.getDatasource(AppConfig.DATABASE, dc, vdc).findAllDatasources();
	}

	/**
	 * True when no stored datasource has the body's "name".
	 */
	public boolean checkDataSourceName(Map<String, Object> body, String owner, String dc, String vdc) {
		List<DatasourceBean> found = DaoFactory.getDatasource(AppConfig.DATABASE, dc, vdc)
				.findDatasourcesByName(String.valueOf(body.get("name")));
		// A null result and an empty result both mean the name is free.
		return found == null || found.isEmpty();
	}

	public List<DatasourceTypeBean> getDatasourceType(String owner, String dc, String vdc) {
		return DaoFactory.getDatasource(AppConfig.DATABASE, dc, vdc).findAllDatasourceTypes();
	}

	/**
	 * The key a client encrypts a datasource password with before it sends it.
	 */
	public String publicKeyString() {
		return new AsymmetricCryptography().publicKeyString();
	}

	/**
	 * Tries the connection the body describes and returns the message of DatasourceDao2.resolveUrl.
	 */
	public String testConnection(Map<String, Object> body, String owner, String dc, String vdc) {
		// Logged before the attempt, so failed tests are logged too.
		AppLogger.logUserAction(owner, "Tested datasource connection " + body.get("name"), dc, vdc, "DATASOURCES", null);
		return DaoFactory.getDatasource(AppConfig.DATABASE, dc, vdc).resolveUrl(body, vdc);
	}

	/**
	 * Stores the datasource and registers it by name; returns its id, or -1 when the name is
	 * taken.
	 */
	public int saveConnection(DatasourceBean datasource, String owner, String dc, String vdc) {
		// -1 for a taken name is returned before anything is stored.
		if (!checkDataSourceName(Collections.singletonMap("name", datasource.getName()), owner, dc, vdc)) {
			AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, ArtifactService.class, "Datasource name already exists: " + datasource.getName(), null);
			return -1;
		}
		// A blank department defaults to the tenant vdc.
		if (StringUtils.isBlank(datasource.getDepartment()))
			datasource.setDepartment(vdc);
		int id = DaoFactory.getDatasource(AppConfig.DATABASE, dc, vdc).insertDatasource(datasource);
		AppLogger.audit(String.valueOf(id), "DATASOURCE", AppLogger.AuditAction.CREATE, owner, "Datasource created", null, null, dc, vdc);
		return id;
	}

	/**
	 * Updates the datasource with the body's "id"; "oldName" is the name it was registered under.
	 */
	public int editDatasource(Map<String, Object> body, String owner, String dc, String vdc) {
		int count = DaoFactory.getDatasource(AppConfig.DATABASE, dc, vdc).createFromMap(body);
		AppLogger.audit(String.valueOf(body.get("id")), "DATASOURCE", AppLogger.AuditAction.UPDATE, owner, "Datasource updated", null, null, dc, vdc);
		return count;
	}

	/**
	 * Deletes the datasources whose ids the body's "ids" holds and removes their registrations.
	 */
	@SuppressWarnings("unchecked")
	public int deleteDatasource(Map<String, Object> body, String owner, String dc, String vdc) {
		List<Integer> ids = (List<Integer>) body.get("ids");
		DatasourceDao2 dao = DaoFactory.getDatasource(AppConfig.DATABASE, dc, vdc);
		// contains compares with equals, so the ids must be of the same boxed type as getId.
		// Registrations are removed before the rows are deleted.
		for (DatasourceBean datasource : dao.findAllDatasources()) {
			if (ids.contains(datasource.getId())) {
				AppConfig.EXT_DATASOURCES.removeIf(ds -> datasource.getName().equals(ds.get("name")));
				AppConfig.OLAP_DATASOURCES.removeIf(ds -> datasource.getName().equals(ds.get("name")));
				AppConfig.EXT_DS_KEYS.remove(datasource.getName());
				try {
					// An unregistered name throws NoSuchBeanDefinitionException. It is ignored so
					// that the loop and the delete go on.
					SpringContextHolder.removeBeanFromContext(datasource.getName());
				} catch (NoSuchBeanDefinitionException e) {
					// not registered under this name
				}
			}
		}
		// The audit entry is written before the delete runs.
		AppLogger.audit(ids.toString(), "DATASOURCE", AppLogger.AuditAction.DELETE, owner, "Datasources deleted", null, null, dc, vdc);
		return dao.deleteByIds(ids);
	}

	/**
	 * The registered datasources of the tenant that owner may use: an external database listed
	 * in the dataMap is hidden from users it grants no access.
	 */
	public List<Map<String, String>> getAllDataSources(String owner, String dc, String vdc) {
		Set<String> denied = new HashSet<>();
		// Only an explicit "N" hides a datasource. A missing or different accessp leaves it
		// visible.
		for (Map<String, Object> access : getAllExtDbs(owner, dc, vdc))
			if ("N".equals(access.get("accessp")))
				denied.add(String.valueOf(access.get("dbKey")));
		List<Map<String, String>> result = new ArrayList<>();
		// A null deptCode shows the datasource to every tenant.
		for (Map<String, String> ds : AppConfig.EXT_DATASOURCES)
			if (!denied.contains(ds.get("name")) && (ds.get("deptCode") == null || ds.get("deptCode").equals(vdc)))
				result.add(ds);
		return result;
	}

	/**
	 * Rows of a CSV file of the repository; the body names it (category, path, name, owner).
	 */
	public Map<String, Object> getCsvData(Map<String, Object> body, String dc, String vdc) {
		return new LovFileManager(',').loadCsvData(body, dc, vdc);
	}

	/**
	 * Replaces the external database "dbKey" ("dbName") and its privileges: the comma lists
	 * "users" and "roles". Returns the number of privileges, or -1.
	 */
	public int addUpdateExtDb(Map<String, Object> body, String userName, String dc, String vdc) {
		String dbKey = String.valueOf(body.get("dbKey"));
		RoleDaoImpl roleDao = DaoFactory.getRoleDao(AppConfig.DATABASE, dc, vdc);
		// Deleted first, so the database and its privileges are replaced, not merged. If the add
		// below fails, the old entry is already gone.
		deleteExtDb(dbKey, userName, dc, vdc);
		// Anything other than exactly one inserted row gives -1, before any privilege is written.
		if (roleDao.addExternalDb(dbKey, (String) body.get("dbName")) != 1)
			return -1;
		AppLogger.logUserAction(userName, "Granted external database " + dbKey, dc, vdc, "DATASOURCES", null);
		return roleDao.addDbPrivileges(dbKey, (String) body.get("users"), (String) body.get("roles"));
	}

	public int deleteExtDb(String dbKey, String userName, String dc, String vdc) {
		RoleDaoImpl roleDao = DaoFactory.getRoleDao(AppConfig.DATABASE, dc, vdc);
		// Privileges are removed first. The return value counts only the database rows deleted.
		roleDao.deleteExtDbPrivileges(dbKey);
		return roleDao.deleteExternalDb(dbKey);
	}

	/**
	 * For each registered external datasource listed in the dataMap: dbKey, dbName and accessp
	 * ('Y' when userName or one of its roles holds a privilege on it).
	 */
	public List<Map<String, Object>> getAllExtDbs(String userName, String dc, String vdc) {
		if (AppConfig.EXT_DS_KEYS.isEmpty())
			return new ArrayList<>();
		List<Map<String, Object>> access = DaoFactory.getRoleDao(AppConfig.DATABASE, dc, vdc).getExtDbAccess(AppConfig.EXT_DS_KEYS, userName);
		return access == null ? new ArrayList<>() : access;
	}

	/**
	 * A list of values with its rows in the body ("data", "metadata"); returns the file id.
	 */
	public int createLovManually(Map<String, Object> body, String owner, String dc, String vdc) throws Exception {
		int id = saveArtifactFile(body, "lov", "DATASETS", owner, dc, vdc);
		// Contents are written only when a positive file id came back.
		if (id > 0)
			new LovFileManager(',').saveStaticData(body, repositoryPath(id, dc, vdc), body.get("name").toString());
		return id;
	}

	/**
	 * A list of values whose rows come from a dataset when it is read.
	 */
	public int createNormalDSLov(Map<String, Object> body, String owner, String dc, String vdc, String logsCategory) throws Exception {
		// Both dynamic kinds store only the definition, through createDynamicLOV.
		return createDynamicLOV(body, owner, dc, vdc);
	}

	/**
	 * A list of values whose rows come from a dataset run with "paramValues".
	 */
	public int createParameterDSLov(Map<String, Object> body, String owner, String dc, String vdc, String logsCategory) throws Exception {
		return createDynamicLOV(body, owner, dc, vdc);
	}

	/**
	 * A list of values that keeps only its source ("DATASET" or "CSV") and reads its rows on use.
	 */
	public int createDynamicLOV(Map<String, Object> body, String owner, String dc, String vdc) throws Exception {
		int id = saveArtifactFile(body, "lov", "DATASETS", owner, dc, vdc);
		if (id > 0)
			new LovFileManager(',').saveDynamicDefinition(body, repositoryPath(id, dc, vdc));
		return id;
	}

	/**
	 * The list of values with this file id; null when owner may not read it.
	 */
	public Map<String, Object> getLovContents(int id, String owner, String pt, String dc, String vdc, String logsCategory) throws Exception {
		// Null when owner is not linked to the file.
		if (!ConditionUtils.isArtifactLinked(id, id, owner, dc, vdc))
			return null;
		return new LovFileManager(',').loadListOfValues(repositoryPath(id, dc, vdc), owner,
				(int) AppConfig.allConfiguration.get("general-data_preview_limit"), dc, vdc);
	}

	public Set<String> getLOVHeaders(int id, String owner, String dc, String vdc) throws Exception {
		if (!ConditionUtils.isArtifactLinked(id, id, owner, dc, vdc))
			return null;
		return new LovFileManager(',').getColumnNames(repositoryPath(id, dc, vdc), owner,
				(int) AppConfig.allConfiguration.get("general-data_preview_limit"), dc, vdc);
	}

	public int addParameter(ParameterBean parameter, String owner, String dc, String vdc) {
		// The caller always replaces any userName the client sent.
		parameter.setUserName(owner);
		int id = DaoFactory.getParameterDao(AppConfig.DATABASE, dc, vdc).insertParameter(parameter);
		AppLogger.audit(String.valueOf(id), "PARAMETER", AppLogger.AuditAction.CREATE, owner, "Parameter created", null, null, dc, vdc);
		return id;
	}

	public int updateParameter(ParameterBean parameter, String owner, String dc, String vdc) {
		parameter.setUserName(owner);
		// Audited before the update, so a failed update still leaves an entry.
		AppLogger.audit(String.valueOf(parameter.getId()), "PARAMETER", AppLogger.AuditAction.UPDATE, owner, "Parameter updated", null, null, dc, vdc);
		return DaoFactory.getParameterDao(AppConfig.DATABASE, dc, vdc).updateParameter(parameter);
	}

	/**
	 * Deletes owner's parameters whose ids the body's "ids" holds.
	 */
	@SuppressWarnings("unchecked")
	public int deleteParameter(Map<String, Object> body, String owner, String dc, String vdc) {
		List<Integer> ids = (List<Integer>) body.get("ids");
		AppLogger.audit(ids.toString(), "PARAMETER", AppLogger.AuditAction.DELETE, owner, "Parameters deleted", null, null, dc, vdc);
		return DaoFactory.getParameterDao(AppConfig.DATABASE, dc, vdc).deleteParameters(ids, owner);
	}

	/**
	 * owner's parameters linked to the parameter called name.
	 */
	public List<ParameterBean> getLinkedParameters(String name, String owner, String dc, String vdc) {
		return DaoFactory.getParameterDao(AppConfig.DATABASE, dc, vdc).findParameters(owner, name);
	}

	public ParameterBean getParameter(int id, String owner, String dc, String vdc) {
		return DaoFactory.getParameterDao(AppConfig.DATABASE, dc, vdc).findParameter(id, owner);
	}

	public List<ParameterBean> getAllParameters(String owner, String dc, String vdc) {
		return DaoFactory.getParameterDao(AppConfig.DATABASE, dc, vdc).findParameters(owner, null);
	}

	/**
	 * Copies owner's artifact id under the new name: a parameter (type "parameter") or a file of
	 * the repository. Returns the copy's id; -1 when the artifact is not found.
	 */
	public int cloneArtifact(int id, String name, String type, String owner, String dc, String vdc) throws Exception {
		if ("parameter".equalsIgnoreCase(type)) {
			ParameterBean parameter = getParameter(id, owner, dc, vdc);
			if (parameter == null)
				return -1;
			// The fetched bean is reused with the new name. addParameter then sets the owner and
			// inserts it.
			parameter.setName(name);
			return addParameter(parameter, owner, dc, vdc);
		}
		FileBean file = DaoFactory.getFileFolderDao(AppConfig.DATABASE, dc, vdc).getFileById(id, owner);
		// getFileById for owner and the link check must both pass.
		if (file == null || !ConditionUtils.isArtifactLinked(id, id, owner, dc, vdc))
			return -1;
		Date now = Calendar.getInstance().getTime();
		// The copy keeps description, path, type, category and visibility. The remaining fields
		// take owner and the current time.
		FileBean copy = new FileBean(name, file.getDescription(), file.getPath(), file.getType(), file.getCategory(),
				owner, file.getVisibilityType(), owner, now, now, owner);
		int copyId = ((FileFolderService) SpringContextHolder.getBean("f")).addFileNewVersion(copy, owner, dc, vdc);
		if (copyId > 0)
			Files.copy(Paths.get(repositoryPath(id, dc, vdc)), Paths.get(repositoryPath(copyId, dc, vdc)), StandardCopyOption.REPLACE_EXISTING);
		return copyId;
	}

	/**
	 * A mapping file (category MAPPING) holding the body's "data"; returns its id.
	 */
	@SuppressWarnings("unchecked")
	public int createMapping(Map<String, Object> body, String owner, String dc, String vdc) throws IOException {
		int id = saveArtifactFile(body, "map", "MAPPING", owner, dc, vdc);
		if (id > 0)
			ConditionUtils.writeJsonFile((Map<String, Object>) body.get("data"), repositoryPath(id, dc, vdc));
		return id;
	}

	public Map<String, Object> getMapping(int id, String owner, String dc, String vdc) {
		return ((FileFolderService) SpringContextHolder.getBean("f")).getFileData(id, owner, dc, vdc);
	}

	/**
	 * Adds the annotation; returns its id.
	 */
	public int addAnnotation(Map<String, Object> body, String owner, String timezone, String dc, String vdc) {
		// The caller always sets owner, overriding the body, and the body map is changed in place.
		body.put("owner", owner);
		int id = DaoFactory.getAnnotationDao(AppConfig.DATABASE, dc, vdc).insertAnnotation(body);
		AppLogger.audit(String.valueOf(id), "ANNOTATION", AppLogger.AuditAction.CREATE, owner, "Annotation created", null, null, dc, vdc);
		return id;
	}

	public int renameGroup(String newName, String oldName, String owner, String dc, String vdc) {
		return DaoFactory.getAnnotationDao(AppConfig.DATABASE, dc, vdc).renameGroup(newName, oldName, owner);
	}

	public int renameKey(String newKey, String oldKey, String groupName, String owner, String dc, String vdc) {
		return DaoFactory.getAnnotationDao(AppConfig.DATABASE, dc, vdc).renameKey(newKey, oldKey, groupName, owner);
	}

	/**
	 * The description of the annotation id; null when there is none.
	 */
	public String getDiscription(String owner, int id, String dc, String vdc) {
		// The timezone is fixed to SYSTEM. Only the description is used, and it holds no date.
		AnnotationBean annotation = DaoFactory.getAnnotationDao(AppConfig.DATABASE, dc, vdc).findAnnotation(id, "SYSTEM");
		return annotation == null ? null : annotation.getDescription();
	}

	public int updateAnnoation(Map<String, Object> body, String owner, String timezone, String dc, String vdc) {
		// owner goes into the where clause of updateAnnotation, so a row of another owner is not
		// changed and the count is 0.
		body.put("owner", owner);
		AppLogger.audit(String.valueOf(body.get("id")), "ANNOTATION", AppLogger.AuditAction.UPDATE, owner, "Annotation updated", null, null, dc, vdc);
		return DaoFactory.getAnnotationDao(AppConfig.DATABASE, dc, vdc).updateAnnotation(body);
	}

	/**
	 * Deletes owner's annotations: one id, or the body's "ids".
	 */
	@SuppressWarnings("unchecked")
	public int deleteAnnotation(Object idOrBody, String owner, String dc, String vdc) {
		// Either a map with "ids" or a single id whose text parses: 7 and "7" both give [7].
		List<Integer> ids = idOrBody instanceof Map ? (List<Integer>) ((Map<String, Object>) idOrBody).get("ids")
				: Collections.singletonList(Integer.valueOf(idOrBody.toString()));
		AppLogger.audit(ids.toString(), "ANNOTATION", AppLogger.AuditAction.DELETE, owner, "Annotations deleted", null, null, dc, vdc);
		// Only owner's rows are deleted.
		return DaoFactory.getAnnotationDao(AppConfig.DATABASE, dc, vdc).deleteAnnotations(ids, owner);
	}

	public AnnotationBean getAnnotation(int id, String timezone, String owner, String dc, String vdc) {
		return DaoFactory.getAnnotationDao(AppConfig.DATABASE, dc, vdc).findAnnotation(id, timezone);
	}

	public List<AnnotationBean> getAllAnnotations(String owner, String userType, String timezone, String dc, String vdc) {
		return DaoFactory.getAnnotationDao(AppConfig.DATABASE, dc, vdc).findAnnotations(owner, userType, timezone);
	}

	/**
	 * The file of the body's "name" in the folder "filePath" of category, made like a merge file
	 * is (FileFolderService.createMerge): a new file, or with "updateFlag" 1 the file "id".
	 * Returns its id, -4 without the modify privilege, -2 when it has no path.
	 */
	private int saveArtifactFile(Map<String, Object> data, String type, String category, String owner, String dc, String vdc) throws IOException {
		// The modify privilege must be exactly 1.
		if (DaoFactory.getFileFolderDao(AppConfig.DATABASE, dc, vdc).isActionUserPrivileged(owner, AppConfig.ACTION_MODIFY, category) != 1)
			return -4;
		int id;
		// updateFlag may be a number or a string; only 1 means update.
		if (data.get("updateFlag") != null && Integer.parseInt(data.get("updateFlag").toString()) == 1) {
			id = Integer.parseInt(data.get("id").toString());
			if (!ConditionUtils.isArtifactLinked(id, id, owner, dc, vdc))
				return -4;
		} else {
			Date now = Calendar.getInstance().getTime();
			FileBean file = new FileBean(data.get("name").toString(), (String) data.get("description"),
					data.get("filePath") == null ? "/" : data.get("filePath").toString(), type, category, owner, "PVT", owner, now, now, owner);
			id = ((FileFolderService) SpringContextHolder.getBean("f")).addFileNewVersion(file, owner, dc, vdc);
		}
		// -2 when the stored file has no path.
		if (id > 0 && StringUtils.isBlank(DaoFactory.getFileFolderDao(AppConfig.DATABASE, dc, vdc).getAbsoluteFilePath(id)))
			return -2;
		if (id > 0) {
			// the owner's category folder exists only once a file was written there
			Files.createDirectories(Paths.get(repositoryPath(id, dc, vdc)).getParent());
			AppLogger.audit(String.valueOf(id), "FILE", AppLogger.AuditAction.CREATE, owner, category + " saved", null, null, dc, vdc);
		}
		return id;
	}

	private static String repositoryPath(int fileId, String dc, String vdc) {
		// Same root/vdc/path layout as datasetPath, without the blank-path check.
		return AppConfig.REPOSITORYLOCATION_PATH + "/" + vdc + DaoFactory.getFileFolderDao(AppConfig.DATABASE, dc, vdc).getAbsoluteFilePath(fileId);
	}

	// ---- OLAP pivot (routes /olap): PivotHelper does the work over the OLAP datasources that
	// AppBootstrap registers in AppConfig.OLAP_DATASOURCES. The body names the datasource
	// ("datasourceName"), the cube ("cubeName") and the current query ("mdx"); the client keeps
	// the MDX that each answer returns and sends it with the next call.

	private static String olapValue(Map<String, Object> body, String key) {
		// Any value becomes its string: 3 gives "3", and a missing key gives null.
		return body.get(key) == null ? null : body.get(key).toString();
	}

	/**
	 * Names of the OLAP datasources this department may use: those from the settings (no
	 * department) and those stored for it.
	 */
	public java.util.List<Map<String, String>> getOlapDataSources(String dc, String vdc) {
		java.util.List<Map<String, String>> list = new java.util.ArrayList<Map<String, String>>();
		for (Map<String, String> ds : AppConfig.OLAP_DATASOURCES) {
			// Datasources from the settings carry no deptCode and are visible to every department.
			if (ds.get("deptCode") == null || ds.get("deptCode").equals(vdc))
				list.add(java.util.Collections.singletonMap("name", ds.get("name")));
		}
		return list;
	}

	/** Visible cubes of the datasource as label/value pairs; null for an unknown datasource. */
	public java.util.List<Map<String, String>> listCubes(Map<String, Object> body, String dc, String vdc) {
		return PivotHelper.listCubes(olapValue(body, "datasourceName"));
	}

	/** The dimension/hierarchy/level tree of the cube. */
	public java.util.List<Object> getCubeConfig(Map<String, Object> body, String owner, String dc, String vdc) {
		return PivotHelper.cubeTree(PivotHelper.findCube(olapValue(body, "datasourceName"), olapValue(body, "cubeName"))).toList();
	}

	/**
	 * Applies one "operation" (drop, move, dropMember, remove, select, sort, clearSlicer) to the
	 * pivot given by its MDX, and returns the new MDX, the axes and the table.
	 */
	public Map<String, Object> updatePivot(Map<String, Object> body, String owner, String dc, String vdc) {
		try {
			org.pivot4j.PivotModel model = PivotHelper.createPivotModel(olapValue(body, "datasourceName"),
					olapValue(body, "cubeName"), true, olapValue(body, "mdx"));
			if (model == null)
				return null;
			// String.valueOf turns a missing operation into "null", which falls to default and
			// returns the pivot unchanged.
			switch (String.valueOf(body.get("operation"))) {
			case "drop":
				PivotHelper.dropOnAxis(body, model);
				break;
			case "move":
				PivotHelper.moveOnAxis(body, model);
				break;
			case "dropMember":
				PivotHelper.dropMemberOnAxis(body, model);
				break;
			case "remove":
				PivotHelper.removeSourceItem(body, model);
				break;
			case "select":
				PivotHelper.applyNavigatorSelection(body, model);
				break;
			case "sort":
				// axis and position must be numbers or numeric strings, otherwise
				// NumberFormatException is caught below and null returned.
				PivotHelper.sortAxis(model, Integer.parseInt(olapValue(body, "axis")),
						Integer.parseInt(olapValue(body, "position")), olapValue(body, "member"));
				break;
			case "clearSlicer":
				PivotHelper.clearSlicer(olapValue(body, "hierarchy"), model);
				break;
			default:
				break;
			}
			Map<String, Object> result = new java.util.HashMap<String, Object>();
			// No pivot state is kept here. The client must send this MDX back with its next call.
			result.put("mdx", model.getCurrentMdx());
			result.put("axes", PivotHelper.axesTree(model).toList());
			result.put("table", PivotHelper.renderTable(model, true));
			return result;
		} catch (Exception e) {
			AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, ArtifactService.class, e.getMessage(), e);
			return null;
		}
	}

	/** The HTML table of the MDX, over the cube's pivot model when a cube is named. */
	public String previewOlap(Map<String, Object> body, String owner, String dc, String vdc) {
		// Without a cube, the MDX runs directly against the datasource.
		if (body.get("cubeName") == null)
			return PivotHelper.renderMdxTable(olapValue(body, "mdx"), olapValue(body, "datasourceName"));
		return PivotHelper.renderTable(PivotHelper.createPivotModel(olapValue(body, "datasourceName"),
				olapValue(body, "cubeName"), true, olapValue(body, "mdx")), true);
	}

	/**
	 * Rows behind the cell "ordinal", at most "maxItems" (0: no limit), with the "columns" given as
	 * {level, hierarchy} pairs, or the cube's default drill-through columns.
	 */
	@SuppressWarnings("unchecked")
	public java.util.List<Map<String, Object>> getDrilledData(Map<String, Object> body, String owner, String dc, String vdc) {
		try {
			org.pivot4j.PivotModel model = PivotHelper.createPivotModel(olapValue(body, "datasourceName"),
					olapValue(body, "cubeName"), true, olapValue(body, "mdx"));
			if (model == null)
				return null;
			java.util.List<org.olap4j.metadata.MetadataElement> columns = new java.util.ArrayList<org.olap4j.metadata.MetadataElement>();
			if (body.get("columns") != null) {
				for (Map<String, Object> c : (java.util.List<Map<String, Object>>) body.get("columns"))
					columns.add(PivotHelper.findLevel(olapValue(c, "level"), olapValue(c, "hierarchy"), model.getCube()));
			}
			// 0 when maxItems is missing, which means no limit.
			int maxItems = body.get("maxItems") == null ? 0 : Integer.parseInt(olapValue(body, "maxItems"));
			return PivotHelper.drillThrough(model, Integer.parseInt(olapValue(body, "ordinal")), maxItems, columns);
		} catch (Exception e) {
			AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, ArtifactService.class, e.getMessage(), e);
			return null;
		}
	}

	/**
	 * Saves the pivot (the body with its MDX; without one, the cube's starting MDX) as a new
	 * version of the owner's file "name" of type olap in the ANALYTIC category. Returns the file
	 * id, -2 when there is no MDX to save (e.g. an unknown datasource), or -1 on failure.
	 */
	public int savePivot(Map<String, Object> body, String owner, String dc, String vdc) {
		try {
			String mdx = olapValue(body, "mdx");
			// An empty or missing MDX is replaced by the cube's starting query.
			if (org.apache.commons.lang.StringUtils.isEmpty(mdx)) {
				mdx = PivotHelper.buildMdx(PivotHelper.createPivotModel(olapValue(body, "datasourceName"),
						olapValue(body, "cubeName"), false, null), olapValue(body, "cubeName"));
			}
			if (mdx == null)
				return -2;
			// A copy, so the caller's body keeps its own mdx.
			java.util.HashMap<String, Object> pivot = new java.util.HashMap<String, Object>(body);
			pivot.put("mdx", mdx);
			java.util.Date now = java.util.Calendar.getInstance().getTime();
			FileBean file = new FileBean(olapValue(body, "name"), olapValue(body, "description"),
					body.get("path") == null ? "/" : olapValue(body, "path"), "olap", "ANALYTIC", owner, "PVT", owner, now, now, owner);
			int id = ((FileFolderService) SpringContextHolder.getBean("f")).addFileNewVersion(file, owner, dc, vdc);
			if (id <= 0)
				return -1;
			java.nio.file.Path path = java.nio.file.Paths.get(AppConfig.REPOSITORYLOCATION_PATH + "/" + vdc
					+ DaoFactory.getFileFolderDao(AppConfig.DATABASE, dc, vdc).getAbsoluteFilePath(id));
			java.nio.file.Files.createDirectories(path.getParent());
			// Java serialization: every value in the body must be Serializable, or writeObject
			// throws and -1 is returned.
			try (java.io.ObjectOutputStream out = new java.io.ObjectOutputStream(java.nio.file.Files.newOutputStream(path))) {
				out.writeObject(pivot);
			}
			return id;
		} catch (Exception e) {
			AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, ArtifactService.class, e.getMessage(), e);
			return -1;
		}
	}

	/** Members of the "level" of the "hierarchy", or the hierarchy's member tree, for a filter. */
	public java.util.List<Object> getFilterChildrens(Map<String, Object> body, String owner, String dc, String vdc) {
		try {
			org.olap4j.metadata.Cube cube = PivotHelper.findCube(olapValue(body, "datasourceName"), olapValue(body, "cubeName"));
			if (cube == null)
				return null;
			// With a level, that level's members are listed. Otherwise the hierarchy's root
			// members are listed, and memberNode gets true.
			boolean level = body.get("level") != null;
			java.util.List<org.olap4j.metadata.Member> members = level
					? PivotHelper.findLevel(olapValue(body, "level"), olapValue(body, "hierarchy"), cube).getMembers()
					: PivotHelper.findHierarchy(olapValue(body, "hierarchy"), cube).getRootMembers();
			java.util.List<Object> nodes = new java.util.ArrayList<Object>();
			for (org.olap4j.metadata.Member m : members)
				nodes.add(PivotHelper.memberNode(m, !level, null).toMap());
			return nodes;
		} catch (Exception e) {
			AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, ArtifactService.class, e.getMessage(), e);
			return null;
		}
	}

	/** The saved pivot with the given file id, when the owner may see it. */
	public Map<String, Object> getPivot(int id, String owner, String dc, String vdc) {
		if (!ConditionUtils.isArtifactLinked(id, id, owner, dc, vdc))
			return null;
		String path = DaoFactory.getFileFolderDao(AppConfig.DATABASE, dc, vdc).getAbsoluteFilePath(id);
		// Null when the file has no stored path.
		return path == null ? null : PivotHelper.readMapFile(AppConfig.REPOSITORYLOCATION_PATH + "/" + vdc + path);
	}
}
