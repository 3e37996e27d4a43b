package com.quasania;

import java.util.Map;

/**
 * Dataset service, registered as the Camel bean "d" and also created with new by the jobs.
 * Only the members that Java code calls are declared; their behaviour belongs to the Datasets
 * work and is not built yet.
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
	 * Returns the description text of an annotation group for the given period.
	 */
	public String getDataDescription(String id, String groupName, String startDate, String endDate, String owner,
			String timezone, String dc, String vdc) {
		throw new UnsupportedOperationException(NOT_BUILT);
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
