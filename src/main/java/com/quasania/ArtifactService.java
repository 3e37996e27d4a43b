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
 * The dataset members throw until the Datasets work builds them.
 */
public class ArtifactService {

	private static final String NOT_BUILT = "Datasets: not built yet";

	/**
	 * Runs the dataset with the given id for owner and returns a map with "format" ("json": a
	 * list of row maps, or "sjson": a header list followed by value lists) and "data". When
	 * parameters carries a non-null "outputPath", the result is written to that file.
	 * The id is an Integer in most jobs and a String in DatasetCacheJob and on the REST route,
	 * so it is declared as Object.
	 */
	public Map<String, Object> spreviewDatasetNew(Map<String, Object> parameters, Object id, String owner,
			String pt, String dc, String vdc, String logsCategory, String token, String userName) {
		throw new UnsupportedOperationException(NOT_BUILT);
	}

	/**
	 * Returns the definition of the dataset with the given id and owner.
	 */
	public Map<String, Object> getDataSet(Integer id, String owner, String pt, String dc, String vdc) {
		throw new UnsupportedOperationException(NOT_BUILT);
	}

	/**
	 * The description of the annotation id, or else the descriptions of the annotations of
	 * groupName in the period, joined with <br>.
	 */
	public String getDataDescription(String id, String groupName, String startDate, String endDate, String owner,
			String timezone, String dc, String vdc) {
		AnnotationDaoImpl dao = DaoFactory.getAnnotationDao(AppConfig.DATABASE, dc, vdc);
		if (StringUtils.isNotEmpty(id) && StringUtils.isNumeric(id)) {
			AnnotationBean annotation = dao.findAnnotation(Integer.parseInt(id), timezone);
			return annotation == null ? "" : annotation.getDescription();
		}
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
		AppLogger.logUserAction(owner, "Tested datasource connection " + body.get("name"), dc, vdc, "DATASOURCES", null);
		return DaoFactory.getDatasource(AppConfig.DATABASE, dc, vdc).resolveUrl(body, vdc);
	}

	/**
	 * Stores the datasource and registers it by name; returns its id, or -1 when the name is
	 * taken.
	 */
	public int saveConnection(DatasourceBean datasource, String owner, String dc, String vdc) {
		if (!checkDataSourceName(Collections.singletonMap("name", datasource.getName()), owner, dc, vdc)) {
			AppLogger.log(0, 2, ArtifactService.class, "Datasource name already exists: " + datasource.getName(), null);
			return -1;
		}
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
		for (DatasourceBean datasource : dao.findAllDatasources()) {
			if (ids.contains(datasource.getId())) {
				AppConfig.EXT_DATASOURCES.removeIf(ds -> datasource.getName().equals(ds.get("name")));
				AppConfig.OLAP_DATASOURCES.removeIf(ds -> datasource.getName().equals(ds.get("name")));
				AppConfig.EXT_DS_KEYS.remove(datasource.getName());
				try {
					SpringContextHolder.removeBeanFromContext(datasource.getName());
				} catch (NoSuchBeanDefinitionException e) {
					// not registered under this name
				}
			}
		}
		AppLogger.audit(ids.toString(), "DATASOURCE", AppLogger.AuditAction.DELETE, owner, "Datasources deleted", null, null, dc, vdc);
		return dao.deleteByIds(ids);
	}

	/**
	 * The registered datasources of the tenant that owner may use: an external database listed
	 * in the dataMap is hidden from users it grants no access.
	 */
	public List<Map<String, String>> getAllDataSources(String owner, String dc, String vdc) {
		Set<String> denied = new HashSet<>();
		for (Map<String, Object> access : getAllExtDbs(owner, dc, vdc))
			if ("N".equals(access.get("accessp")))
				denied.add(String.valueOf(access.get("dbKey")));
		List<Map<String, String>> result = new ArrayList<>();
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
		deleteExtDb(dbKey, userName, dc, vdc);
		if (roleDao.addExternalDb(dbKey, (String) body.get("dbName")) != 1)
			return -1;
		AppLogger.logUserAction(userName, "Granted external database " + dbKey, dc, vdc, "DATASOURCES", null);
		return roleDao.addDbPrivileges(dbKey, (String) body.get("users"), (String) body.get("roles"));
	}

	public int deleteExtDb(String dbKey, String userName, String dc, String vdc) {
		RoleDaoImpl roleDao = DaoFactory.getRoleDao(AppConfig.DATABASE, dc, vdc);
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
		if (id > 0)
			new LovFileManager(',').saveStaticData(body, repositoryPath(id, dc, vdc), body.get("name").toString());
		return id;
	}

	/**
	 * A list of values whose rows come from a dataset when it is read.
	 */
	public int createNormalDSLov(Map<String, Object> body, String owner, String dc, String vdc, String logsCategory) throws Exception {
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
		parameter.setUserName(owner);
		int id = DaoFactory.getParameterDao(AppConfig.DATABASE, dc, vdc).insertParameter(parameter);
		AppLogger.audit(String.valueOf(id), "PARAMETER", AppLogger.AuditAction.CREATE, owner, "Parameter created", null, null, dc, vdc);
		return id;
	}

	public int updateParameter(ParameterBean parameter, String owner, String dc, String vdc) {
		parameter.setUserName(owner);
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
			parameter.setName(name);
			return addParameter(parameter, owner, dc, vdc);
		}
		FileBean file = DaoFactory.getFileFolderDao(AppConfig.DATABASE, dc, vdc).getFileById(id, owner);
		if (file == null || !ConditionUtils.isArtifactLinked(id, id, owner, dc, vdc))
			return -1;
		Date now = Calendar.getInstance().getTime();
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
		AnnotationBean annotation = DaoFactory.getAnnotationDao(AppConfig.DATABASE, dc, vdc).findAnnotation(id, "SYSTEM");
		return annotation == null ? null : annotation.getDescription();
	}

	public int updateAnnoation(Map<String, Object> body, String owner, String timezone, String dc, String vdc) {
		body.put("owner", owner);
		AppLogger.audit(String.valueOf(body.get("id")), "ANNOTATION", AppLogger.AuditAction.UPDATE, owner, "Annotation updated", null, null, dc, vdc);
		return DaoFactory.getAnnotationDao(AppConfig.DATABASE, dc, vdc).updateAnnotation(body);
	}

	/**
	 * Deletes owner's annotations: one id, or the body's "ids".
	 */
	@SuppressWarnings("unchecked")
	public int deleteAnnotation(Object idOrBody, String owner, String dc, String vdc) {
		List<Integer> ids = idOrBody instanceof Map ? (List<Integer>) ((Map<String, Object>) idOrBody).get("ids")
				: Collections.singletonList(Integer.valueOf(idOrBody.toString()));
		AppLogger.audit(ids.toString(), "ANNOTATION", AppLogger.AuditAction.DELETE, owner, "Annotations deleted", null, null, dc, vdc);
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
		if (DaoFactory.getFileFolderDao(AppConfig.DATABASE, dc, vdc).isActionUserPrivileged(owner, AppConfig.ACTION_MODIFY, category) != 1)
			return -4;
		int id;
		if (data.get("updateFlag") != null && Integer.parseInt(data.get("updateFlag").toString()) == 1) {
			id = Integer.parseInt(data.get("id").toString());
		} else {
			Date now = Calendar.getInstance().getTime();
			FileBean file = new FileBean(data.get("name").toString(), (String) data.get("description"),
					data.get("filePath") == null ? "/" : data.get("filePath").toString(), type, category, owner, "PVT", owner, now, now, owner);
			id = ((FileFolderService) SpringContextHolder.getBean("f")).addFileNewVersion(file, owner, dc, vdc);
		}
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
		return AppConfig.REPOSITORYLOCATION_PATH + "/" + vdc + DaoFactory.getFileFolderDao(AppConfig.DATABASE, dc, vdc).getAbsoluteFilePath(fileId);
	}

	// ---- OLAP pivot (routes /olap): PivotHelper does the work over the OLAP datasources that
	// AppBootstrap registers in AppConfig.OLAP_DATASOURCES. The body names the datasource
	// ("datasourceName"), the cube ("cubeName") and the current query ("mdx"); the client keeps
	// the MDX that each answer returns and sends it with the next call.

	private static String olapValue(Map<String, Object> body, String key) {
		return body.get(key) == null ? null : body.get(key).toString();
	}

	/**
	 * Names of the OLAP datasources this department may use: those from the settings (no
	 * department) and those stored for it.
	 */
	public java.util.List<Map<String, String>> getOlapDataSources(String dc, String vdc) {
		java.util.List<Map<String, String>> list = new java.util.ArrayList<Map<String, String>>();
		for (Map<String, String> ds : AppConfig.OLAP_DATASOURCES) {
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
			result.put("mdx", model.getCurrentMdx());
			result.put("axes", PivotHelper.axesTree(model).toList());
			result.put("table", PivotHelper.renderTable(model, true));
			return result;
		} catch (Exception e) {
			AppLogger.log(0, 2, ArtifactService.class, e.getMessage(), e);
			return null;
		}
	}

	/** The HTML table of the MDX, over the cube's pivot model when a cube is named. */
	public String previewOlap(Map<String, Object> body, String owner, String dc, String vdc) {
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
			int maxItems = body.get("maxItems") == null ? 0 : Integer.parseInt(olapValue(body, "maxItems"));
			return PivotHelper.drillThrough(model, Integer.parseInt(olapValue(body, "ordinal")), maxItems, columns);
		} catch (Exception e) {
			AppLogger.log(0, 2, ArtifactService.class, e.getMessage(), e);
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
			if (org.apache.commons.lang.StringUtils.isEmpty(mdx)) {
				mdx = PivotHelper.buildMdx(PivotHelper.createPivotModel(olapValue(body, "datasourceName"),
						olapValue(body, "cubeName"), false, null), olapValue(body, "cubeName"));
			}
			if (mdx == null)
				return -2;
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
			try (java.io.ObjectOutputStream out = new java.io.ObjectOutputStream(java.nio.file.Files.newOutputStream(path))) {
				out.writeObject(pivot);
			}
			return id;
		} catch (Exception e) {
			AppLogger.log(0, 2, ArtifactService.class, e.getMessage(), e);
			return -1;
		}
	}

	/** Members of the "level" of the "hierarchy", or the hierarchy's member tree, for a filter. */
	public java.util.List<Object> getFilterChildrens(Map<String, Object> body, String owner, String dc, String vdc) {
		try {
			org.olap4j.metadata.Cube cube = PivotHelper.findCube(olapValue(body, "datasourceName"), olapValue(body, "cubeName"));
			if (cube == null)
				return null;
			boolean level = body.get("level") != null;
			java.util.List<org.olap4j.metadata.Member> members = level
					? PivotHelper.findLevel(olapValue(body, "level"), olapValue(body, "hierarchy"), cube).getMembers()
					: PivotHelper.findHierarchy(olapValue(body, "hierarchy"), cube).getRootMembers();
			java.util.List<Object> nodes = new java.util.ArrayList<Object>();
			for (org.olap4j.metadata.Member m : members)
				nodes.add(PivotHelper.memberNode(m, !level, null).toMap());
			return nodes;
		} catch (Exception e) {
			AppLogger.log(0, 2, ArtifactService.class, e.getMessage(), e);
			return null;
		}
	}

	/** The saved pivot with the given file id, when the owner may see it. */
	public Map<String, Object> getPivot(int id, String owner, String dc, String vdc) {
		if (!ConditionUtils.isArtifactLinked(id, id, owner, dc, vdc))
			return null;
		String path = DaoFactory.getFileFolderDao(AppConfig.DATABASE, dc, vdc).getAbsoluteFilePath(id);
		return path == null ? null : PivotHelper.readMapFile(AppConfig.REPOSITORYLOCATION_PATH + "/" + vdc + path);
	}
}
