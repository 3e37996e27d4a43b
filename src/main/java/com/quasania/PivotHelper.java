/*
 * Connects named OLAP data-source configurations to pivot4j pivot models and to the JSON and HTML
 * that a client tree and table display. A data-source name is resolved to a configuration map,
 * then turned into a SimpleOlapDataSource and wrapped in a PivotModel. The model's MDX is either
 * supplied or built as an empty query over one cube. Cube metadata and the current axis layout are
 * exported as JSON tree nodes. Request maps that name a source item and a target axis are
 * translated into pivot4j transforms applied to the same model. Rendering, sorting and
 * drill-through then read that model's current cell set, so transforms must be applied before
 * those calls.
 */
package com.quasania;

import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.io.StringWriter;
import java.nio.file.Paths;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.dbutils.DbUtils;
import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.olap4j.Axis;
import org.olap4j.Cell;
import org.olap4j.CellSet;
import org.olap4j.CellSetAxis;
import org.olap4j.OlapConnection;
import org.olap4j.OlapException;
import org.olap4j.Position;
import org.olap4j.mdx.IdentifierNode;
import org.olap4j.metadata.Cube;
import org.olap4j.metadata.Dimension;
import org.olap4j.metadata.Hierarchy;
import org.olap4j.metadata.Level;
import org.olap4j.metadata.Member;
import org.olap4j.metadata.MetadataElement;
import org.pivot4j.PivotModel;
import org.pivot4j.datasource.SimpleOlapDataSource;
import org.pivot4j.impl.PivotModelImpl;
import org.pivot4j.transform.ChangeSlicer;
import org.pivot4j.transform.DrillThrough;
import org.pivot4j.transform.PlaceHierarchiesOnAxes;
import org.pivot4j.transform.PlaceLevelsOnAxes;
import org.pivot4j.transform.PlaceMembersOnAxes;
import org.pivot4j.transform.SwapAxes;
import org.pivot4j.ui.html.HtmlRenderCallback;
import org.pivot4j.ui.table.TableRenderer;
import org.pivot4j.util.OlapUtils;

/**
 * Unchecked casts are needed where a deserialized object is cast to a Map and where a request
 * value is cast to a List of strings.
 */
@SuppressWarnings("unchecked")
public class PivotHelper {

	/**
	 * Returns null when the name matches no configured source or when any step throws, after
	 * logging. A non-empty mdx always wins over cubeName. With initModel false the model comes
	 * back uninitialized, and with true it is initialized only if it is not already.
	 */
	public static PivotModel createPivotModel(String dataSourceName, String cubeName, boolean initModel, String mdx) {
		PivotModel model = null;
		try {
			Map<String, String> selectedDs = findDataSource(dataSourceName);
			if (selectedDs == null)
			{
				return null;
			}
			SimpleOlapDataSource olapDataSource = createDataSource(selectedDs);

			model = new PivotModelImpl(olapDataSource);
			// Without explicit MDX, buildMdx builds an empty query over cubeName, and it yields
			// null when cubeName is empty.
			if (StringUtils.isNotEmpty(mdx))
				model.setMdx(mdx);
			else 
				model.setMdx(buildMdx(model, cubeName));

			if (initModel && !model.isInitialized()) 
				model.initialize();
		} catch (Exception e) {
			AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, PivotHelper.class, e.getMessage(), e);
			model = null;
		}
		return model;
	}


	/**
	 * Linear, case-sensitive search on each entry's "name" value. The first match wins, and null
	 * means no entry matched.
	 */
	public static Map<String, String> findDataSource(String dsName) {

		for(Map<String, String> m: AppConfig.OLAP_DATASOURCES) {
			if (m.get("name").equals(dsName))
				return m;
		}
		return null;
	}

	/**
	 * Each call builds a new data source. Any failure is logged and gives null, for example a
	 * driver class that cannot be loaded, or a missing olapDriver key that passes null to
	 * Class.forName.
	 */
	public static SimpleOlapDataSource createDataSource(Map<String, String> selectedDs) {

		try {
			// Loading the driver class lets it register itself before a connection is requested.
			Class.forName(selectedDs.get("olapDriver"));

			SimpleOlapDataSource olapDataSource = new SimpleOlapDataSource();

			Properties properties = new Properties();
			if (selectedDs.containsKey("Catalog"))
				properties.put("Catalog", selectedDs.get("Catalog"));
			if (selectedDs.containsKey("JdbcDrivers"))
				properties.put("JdbcDrivers", selectedDs.get("JdbcDrivers"));
			// A non-empty jndiName is passed as the DataSource property, and then Jdbc, JdbcUser
			// and JdbcPassword are ignored. If jndiName is absent or empty, those three are copied
			// when present.
			if (selectedDs.containsKey("jndiName") && StringUtils.isNotEmpty(selectedDs.get("jndiName")))
				properties.put("DataSource", selectedDs.get("jndiName"));
			else {
				if (selectedDs.containsKey("Jdbc"))
					properties.put("Jdbc", selectedDs.get("Jdbc"));
				if (selectedDs.containsKey("JdbcUser"))
					properties.put("JdbcUser", selectedDs.get("JdbcUser"));
				if (selectedDs.containsKey("JdbcPassword"))
					properties.put("JdbcPassword", selectedDs.get("JdbcPassword"));
			}
			olapDataSource.setConnectionProperties(properties);
			// Conn_String, when present, is set as the connection string, separately from the
			// property set.
			if (selectedDs.containsKey("Conn_String"))
				olapDataSource.setConnectionString(selectedDs.get("Conn_String"));
			return olapDataSource;
		} catch (Exception e) {
			AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, PivotHelper.class, e.getMessage(), e);
			return null;
		}
	}

	/**
	 * Opens a fresh connection from a newly built data source on each call and looks the cube up
	 * by name in that connection's schema. Returns null for an unknown source or when the
	 * connection or schema lookup throws.
	 */
	public static org.olap4j.metadata.Cube findCube(String dataSource, String cube){
		Map<String, String> selectedDs = findDataSource(dataSource);
		if (selectedDs != null) {
			SimpleOlapDataSource olapDataSource = createDataSource(selectedDs);
			try {
				return olapDataSource.getConnection().getOlapSchema().getCubes().get(cube);
			} catch (OlapException e) {
				AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, PivotHelper.class, e.getMessage(), e);
				return null;
			} catch (SQLException e) {
				AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, PivotHelper.class, e.getMessage(), e);
				return null;
			}
		} else
			return null;
	}
	
	/**
	 * Lists visible cubes as label/value pairs, using caption as the label and name as the value.
	 * The list is created lazily, so the result is null, not empty, when the source is unknown, no
	 * cube is visible, or an error occurs.
	 */
	public static List<Map<String, String>> listCubes(String ds) {
		List<Map<String, String>> ret = null;
		try {
			Map<String, String> selectedDs = findDataSource(ds);
			if (selectedDs != null) {

				SimpleOlapDataSource olapDataSource = createDataSource(selectedDs);
				OlapConnection conn = olapDataSource.getConnection();

				for (org.olap4j.metadata.Cube c : conn.getOlapSchema().getCubes()) {
					if (!c.isVisible())
						continue;
					if (ret == null)
						ret = new ArrayList<Map<String, String>>();
					Map<String, String> m = new HashMap<String, String>();
					m.put("label", c.getCaption());
					m.put("value", c.getName());
					ret.add(m);
				}
			}
		} catch (Exception e) {
			AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, PivotHelper.class, e.getMessage(), e);
		}
		return ret;
	}

	/**
	 * Builds the top level of the cube tree. A dimension with exactly one hierarchy that is
	 * visible collapses to that hierarchy's node. Any other dimension becomes a dimension node, so
	 * a dimension whose single hierarchy is hidden yields a dimension node with an empty children
	 * array. Returns an empty array for a null cube.
	 */
	public static JSONArray cubeTree(Cube cube) {
		JSONArray nodes = new JSONArray();
		try {
			if (cube != null) {
				for (Dimension d : cube.getDimensions()) {
					if (!d.isVisible())
						continue;
					if (d.getHierarchies().size() == 1 && d.getDefaultHierarchy().isVisible()) {
						Hierarchy h = d.getDefaultHierarchy();
						nodes.put(hierarchyNode(h, true));
					} else {
						JSONObject node = dimensionNode(d, true);
						nodes.put(node);
					}
				}
			}
		} catch (Exception e) {
			AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, PivotHelper.class, e.getMessage(), e);
		}
		return nodes;
	}

	/**
	 * The li_attr object is parsed from a lenient org.json literal with the unique name inserted
	 * in quotes. A parse failure is logged and leaves the node holding only the keys already set.
	 */
	private static JSONObject dimensionNode(Dimension d, boolean includeChildren) {
		JSONObject node = new JSONObject();
		try {
			node.putOpt("text", d.getName());
			node.putOpt("uniqueName", d.getUniqueName());
			node.putOpt("caption", d.getCaption());
			node.putOpt("nodeType", "dimension");
			node.putOpt("icon", "images/pivot/dimension.gif");
			node.putOpt("li_attr", new JSONObject("{class:dimension,data-nodetype:dimension,data-uniquename:\"" + d.getUniqueName() + "\"}"));
			if (includeChildren) {
				JSONArray children = new JSONArray();
				for (Hierarchy h : d.getHierarchies()) {
					if (!h.isVisible())
						continue;
					JSONObject child = hierarchyNode(h, true);
					children.put(child);
				}
				node.putOpt("children", children);
			}
		} catch (JSONException e) {
			AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, PivotHelper.class, e.getMessage(), e);
		}
		return node;
	}

	/**
	 * For a measures dimension the children are the visible root members as leaf nodes. For any
	 * other dimension they are the visible levels. With includeChildren false only the header
	 * fields are set, which axesTree relies on before adding its own children.
	 */
	private static JSONObject hierarchyNode(Hierarchy h, boolean includeChildren) {
		JSONObject node = new JSONObject();
		try {
			node.putOpt("text", h.getName());
			node.putOpt("uniqueName", h.getUniqueName());
			node.putOpt("caption", h.getCaption());
			node.putOpt("nodeType", "hierarchy");
			node.putOpt("icon", "icon-sitemap");
			node.putOpt("li_attr", new JSONObject("{class:hierarchy,data-nodetype:hierarchy,data-uniquename:\"" + h.getUniqueName() + "\"}"));
			if (includeChildren) {
				JSONArray children = new JSONArray();

				if (h.getDimension().getDimensionType() == Dimension.Type.MEASURE) {
					for (Member m : h.getRootMembers()) {
						if (!m.isVisible())
							continue;
						JSONObject child = memberNode(m, false,null);
						children.put(child);
					}
				} else {
					for (Level l : h.getLevels()) {
						if (!l.isVisible())
							continue;
						JSONObject child = levelNode(l);
						children.put(child);
					}
				}
				node.putOpt("children", children);
			}
		} catch (OlapException e) {
			AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, PivotHelper.class, e.getMessage(), e);
		} catch (JSONException e) {
			AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, PivotHelper.class, e.getMessage(), e);
		}
		return node;
	}

	/**
	 * Every node is typed "measure" whatever member it gets. Members contained in measureList,
	 * compared by equals, are marked opened and checked. When includeChildren is set, recursion
	 * also passes true, so the whole subtree below a member with children is emitted.
	 */
	public static JSONObject memberNode(Member m, boolean includeChildren, List<Member> measureList) {
		JSONObject node = new JSONObject();
		try {
			node.putOpt("text", m.getName());
			node.putOpt("uniqueName", m.getUniqueName());
			node.putOpt("caption", m.getCaption());
			node.putOpt("nodeType", "measure");
			node.putOpt("icon", "icon-ruler");
			node.putOpt("li_attr", new JSONObject("{class:measure,data-nodetype:measure,data-uniquename:\"" + m.getUniqueName() + "\"}"));
			if (measureList != null && measureList.contains(m))
				node.put("state", new JSONObject("{opened:true,checked:true}"));
			// Checking the child count first avoids fetching the child list for leaf members.
			if (includeChildren && m.getChildMemberCount() > 0) {

				JSONArray children = new JSONArray();
				for (Member child : m.getChildMembers()) {
					children.put(memberNode(child, true, measureList));
				}
				node.putOpt("children", children);
			}
		} catch (Exception e) {
			AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, PivotHelper.class, e.getMessage(), e);
		}
		return node;
	}

	/**
	 * The icon path embeds the level depth, so a level at depth 2 gets "images/pivot/level_2.gif".
	 */
	private static JSONObject levelNode(Level l) {
		JSONObject node = new JSONObject();
		try {
			node.putOpt("text", l.getName());
			node.putOpt("uniqueName", l.getUniqueName());
			node.putOpt("caption", l.getCaption());
			node.putOpt("nodeType", "level");
			node.putOpt("depth", l.getDepth());
			node.putOpt("icon", "images/pivot/level_" + l.getDepth() + ".gif");
			node.putOpt("depth", l.getDepth());
			node.putOpt("li_attr", new JSONObject("{class:level,data-nodetype:level,data-uniquename:\"" + l.getUniqueName() + "\"}"));
		} catch (JSONException e) {
			AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, PivotHelper.class, e.getMessage(), e);
		}
		return node;
	}
	
	/**
	 * Builds and initializes a model from the MDX and renders it as an HTML table that shows
	 * dimension titles and parent members. Returns null if the model cannot be created or
	 * rendering throws.
	 */
	public static String renderMdxTable(String mdx, String dataSource) {
		String retval = null;
		try {
			PivotModel model = createPivotModel(dataSource, null, true, mdx);
			if (model != null) {
				model.setMdx(mdx);
				model.initialize();
				StringWriter out = new StringWriter();
				TableRenderer tableRenderer = new TableRenderer();
				tableRenderer.setShowDimensionTitle(true);
				tableRenderer.setShowParentMembers(true);
				HtmlRenderCallback callback = new HtmlRenderCallback(out);
				tableRenderer.render(model, callback);
				retval = out.toString();
			}
		} catch (Exception e) {
			AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, PivotHelper.class, e.getMessage(), e);
		}
		return retval;
	}

	/**
	 * Items flagged as coming from the navigator are ignored. Otherwise src_axis, src_type and
	 * src_name must be present, because their values are dereferenced. Level and measure lookups
	 * also need src_parent_name as the hierarchy name. An unrecognized src_type changes nothing.
	 */
	public static void removeSourceItem(Map<String, Object> m, PivotModel model) {
		
		if (m.containsKey("fromNavigator") && (Boolean.valueOf(m.get("fromNavigator").toString())))
			return;
		Axis targetAxis = parseAxis(m.get("src_axis").toString());

		if ("hierarchy".equals(m.get("src_type").toString())) {

			Hierarchy addedHir = model.getCube().getHierarchies().get(m.get("src_name").toString());
			removeHierarchyFromAxis(targetAxis, addedHir, model);
		} else if ("level".equals(m.get("src_type").toString())) {

			Level lev = findLevel(m.get("src_name").toString(), m.get("src_parent_name").toString(), model.getCube());
			removeLevelFromAxis(targetAxis, lev, model);

		} else if ("measure".equals(m.get("src_type").toString())) {

			Member mes = findMeasure(m.get("src_name").toString(), m.get("src_parent_name").toString(), model.getCube());
			// Member removal goes through PlaceMembersOnAxes without an axis, so targetAxis plays
			// no part for measures.
			removeMemberFromAxis(mes, model);
		}

	}
	
	/**
	 * Returns the same model after changing it in place. Both fromNavigator and target_axis must
	 * be present. Boolean.valueOf is true only for the text "true", ignoring case. Navigator drops
	 * add a hierarchy, level or measure at position, which defaults to 0. Items already on an axis
	 * are handled only when they are hierarchies.
	 */
	public static PivotModel dropOnAxis(Map<String, Object> m, PivotModel model) {
		if (model != null) {
			Axis targetAxis = parseAxis(m.get("target_axis").toString());
			if (Boolean.valueOf(m.get("fromNavigator").toString())) {
				if ("hierarchy".equals(m.get("src_type").toString())) {

					Hierarchy addedHir = findHierarchy(m.get("src_name").toString(), model.getCube());
					int pos = m.containsKey("position") ? Integer.valueOf(m.get("position").toString()) : 0;
					addHierarchyToAxis(targetAxis, addedHir, pos, model);

				} else if ("level".equals(m.get("src_type").toString())) {

					Level lev = findLevel(m.get("src_name").toString(), m.get("src_parent_name").toString(), model.getCube());
					int pos = m.containsKey("position") ? Integer.valueOf(m.get("position").toString()) : 0;
					addLevelToAxis(targetAxis, lev, pos, model);

				} else if ("measure".equals(m.get("src_type").toString())) {

					Member mes = findMeasure(m.get("src_name").toString(), m.get("src_parent_name").toString(), model.getCube());
					int pos = m.containsKey("position") ? Integer.valueOf(m.get("position").toString()) : 0;
					addMemberToAxis(targetAxis, mes, pos, model);

				}

			} else { //moving on/to axis

				if ("hierarchy".equals(m.get("src_type").toString())) {

					// This compares raw strings, so "rows" against "ROWS" counts as a different
					// axis even though parseAxis maps both to ROWS.
					if (m.get("src_parent_name").toString().equals(m.get("target_axis").toString())) {
						//moving on axis
						Hierarchy lev = findHierarchy(m.get("src_name").toString(), model.getCube());
						int pos = m.containsKey("position") ? Integer.valueOf(m.get("position").toString()) : 0;
						moveHierarchyOnAxis(targetAxis, lev, pos, model);
					} else {
						Axis srcAxis = parseAxis(m.get("src_parent_name").toString());
						Hierarchy srcHir = findHierarchy(m.get("src_name").toString(), model.getCube());
						// Removal must come first, because addHierarchyToAxis refuses a hierarchy
						// that is still visible on any axis, the source axis included.
						removeHierarchyFromAxis(srcAxis, srcHir, model);
						addHierarchyToAxis(targetAxis, srcHir, m.containsKey("position") ? Integer.valueOf(m.get("position").toString()) : 0, model);
					}
				} 
			}
		}
		return model;
	}

	/**
	 * Like dropOnAxis, except that a navigator hierarchy needs an explicit position, and measures
	 * already on an axis can be reordered.
	 */
	public static PivotModel moveOnAxis(Map<String, Object> m, PivotModel model) {
		
		if (model != null) {
			Axis targetAxis = parseAxis(m.get("target_axis").toString());
			if (Boolean.valueOf(m.get("fromNavigator").toString())) {
				if ("hierarchy".equals(m.get("src_type").toString())) {

					Hierarchy addedHir = findHierarchy(m.get("src_name").toString(), model.getCube());
					// No default applies here, so a missing "position" key makes toString on null
					// throw.
					int pos = Integer.valueOf(m.get("position").toString());
					addHierarchyToAxis(targetAxis, addedHir, pos, model);

				} else if ("level".equals(m.get("src_type").toString())) {

					Level lev = findLevel(m.get("src_name").toString(), m.get("src_parent_name").toString(), model.getCube());
					int pos = m.containsKey("position") ? Integer.valueOf(m.get("position").toString()) : 0;
					addLevelToAxis(targetAxis, lev, pos, model);

				} else if ("measure".equals(m.get("src_type").toString())) {

					Member mes = findMeasure(m.get("src_name").toString(), m.get("src_parent_name").toString(), model.getCube());
					int pos = m.containsKey("position") ? Integer.valueOf(m.get("position").toString()) : 0;
					addMemberToAxis(targetAxis, mes, pos, model);

				}

			} else { //moving on/to axis

				if ("hierarchy".equals(m.get("src_type").toString())) {

					Hierarchy lev = findHierarchy(m.get("src_name").toString(), model.getCube());

					if (m.get("src_parent_name").toString().equals(m.get("target_axis").toString())) {
						//moving on axis						
						int pos = m.containsKey("position") ? Integer.valueOf(m.get("position").toString()) : 0;
						moveHierarchyOnAxis(targetAxis, lev, pos, model);
					} else {
						Axis srcAxis = parseAxis(m.get("src_parent_name").toString());
						removeHierarchyFromAxis(srcAxis, lev, model);
						addHierarchyToAxis(targetAxis, lev, m.containsKey("position") ? Integer.valueOf(m.get("position").toString()) : 0, model);
					}
				} else if ("measure".equals(m.get("src_type").toString())) {

					// A measure is reordered only when src_parent_name equals target_name. The
					// member is then looked up among the root members of the hierarchy named by
					// src_parent_name. Any other case leaves the model unchanged.
					if (m.get("src_parent_name").toString().equals(m.get("target_name").toString())) {
						//moving on axis
						Member lev = findMember(m.get("src_name").toString(), m.get("src_parent_name").toString(), model.getCube());
						int pos = m.containsKey("position") ? Integer.valueOf(m.get("position").toString()) : 0;
						moveMemberOnAxis(lev, pos, model);
					}
				}
			}
			
		}
		return model;
	}

	/**
	 * Handles only navigator items of type measure. Anything else returns the model untouched.
	 */
	public static PivotModel dropMemberOnAxis(Map<String, Object> m, PivotModel model) {

		if (model != null) {
			if (Boolean.valueOf(m.get("fromNavigator").toString())) {
				if (!"measure".equals(m.get("src_type").toString()))
					return model;

				Member mes = findMeasure(m.get("src_name").toString(), m.get("src_parent_name").toString(), model.getCube());
				Axis targetAxis = parseAxis(m.get("target_axis").toString());
				int pos = m.containsKey("position") ? Integer.valueOf(m.get("position").toString()) : 0;
				addMemberToAxis(targetAxis, mes, pos, model);
			}
		}
		return model;
	}

	/**
	 * Returns -1 without changing anything when the hierarchy is already visible on columns, rows
	 * or the slicer, including the target axis itself. Otherwise it inserts the hierarchy at pos
	 * without expanding it and returns 1.
	 */
	private static int addHierarchyToAxis(Axis axis, Hierarchy hierarchy, int pos, PivotModel model) {
		for(Axis a: new Axis[] {Axis.COLUMNS, Axis.ROWS, Axis.FILTER}) {
			if (visibleHierarchies(a, model).contains(hierarchy)) {
				return -1;
			}
		}
		PlaceHierarchiesOnAxes transform = model.getTransform(PlaceHierarchiesOnAxes.class);
		transform.addHierarchy(axis, hierarchy, false, pos);
		return 1;
	}
	
	private static int moveHierarchyOnAxis(Axis axis, Hierarchy hierarchy, int pos, PivotModel model) {
		PlaceHierarchiesOnAxes transform = model.getTransform(PlaceHierarchiesOnAxes.class);
		transform.moveHierarchy(axis, hierarchy, pos);
		return 1;
	}

	private static int removeHierarchyFromAxis(Axis axis, Hierarchy hierarchy, PivotModel model) {

		PlaceHierarchiesOnAxes transform = model.getTransform(PlaceHierarchiesOnAxes.class);
		transform.removeHierarchy(axis, hierarchy);
		return 1;
	}

	private static int removeLevelFromAxis(Axis axis, Level level, PivotModel model) {

		PlaceLevelsOnAxes transform = model.getTransform(PlaceLevelsOnAxes.class);
		transform.removeLevel(axis, level);
		return 1;
	}
	
	private static int removeMemberFromAxis(Member member, PivotModel model) {
		PlaceMembersOnAxes transform = model.getTransform(PlaceMembersOnAxes.class);
		transform.removeMember(member);
		return 1;
	}

	/**
	 * The target axis is skipped in the check, so a level can join a hierarchy already on that
	 * axis but not one on another axis. With Time on ROWS, a Time level goes to ROWS, but COLUMNS
	 * returns -1.
	 */
	private static int addLevelToAxis(Axis axis, Level level, int pos, PivotModel model) {

		Hierarchy h = level.getHierarchy();
		for(Axis a: new Axis[] {Axis.COLUMNS, Axis.ROWS, Axis.FILTER}) {
			if (a.equals(axis))
				continue;
			if (visibleHierarchies(a, model).contains(h)) {
				return -1;
			}
		}
		PlaceLevelsOnAxes transform = model.getTransform(PlaceLevelsOnAxes.class);
		transform.addLevel(axis, level, pos);
		return 1;
	}
	
	
	/**
	 * Uses the same rule as addLevelToAxis, applied to the member's hierarchy: refused with -1
	 * only when that hierarchy sits on a different axis.
	 */
	private static int addMemberToAxis(Axis axis, Member member, int pos, PivotModel model) {

		Hierarchy h = member.getHierarchy();
		for(Axis a: new Axis[] {Axis.COLUMNS, Axis.ROWS, Axis.FILTER}) {
			if (a.equals(axis))
				continue;
			if (visibleHierarchies(a, model).contains(h)) {
				return -1;
			}
		}
		PlaceMembersOnAxes transform = model.getTransform(PlaceMembersOnAxes.class);
		transform.addMember(axis, member, pos);
		return 1;
	}
	
	private static int moveMemberOnAxis(Member member, int pos, PivotModel model) {
		
		PlaceMembersOnAxes transform = model.getTransform(PlaceMembersOnAxes.class);
		transform.moveMember(member, pos);
		return 1;
	}

	/**
	 * The FILTER axis is read from the slicer transform, and COLUMNS or ROWS from the hierarchy
	 * placement transform.
	 */
	private static List<Hierarchy> visibleHierarchies(Axis a, PivotModel model) {
		if (a.equals(Axis.FILTER)) {
			ChangeSlicer txForm = model.getTransform(ChangeSlicer.class);
			return txForm.getHierarchies();
		}
		PlaceHierarchiesOnAxes txForm = model.getTransform(PlaceHierarchiesOnAxes.class);
		return txForm.findVisibleHierarchies(a);
	}

	/**
	 * Matching ignores case, and any other text, such as "columns" or "cols", falls through to
	 * COLUMNS.
	 */
	private static Axis parseAxis(String s) {
		if (s.equalsIgnoreCase("ROWS"))
			return Axis.ROWS;
		if (s.equalsIgnoreCase("FILTER"))
			return Axis.FILTER;
		return Axis.COLUMNS;
	}

	static Hierarchy findHierarchy(String hName, Cube cube) {
		return cube.getHierarchies().get(hName);
	}
	
	/**
	 * Looks the level up in the named hierarchy's level list. When no hierarchy has the name
	 * hName, dereferencing the result throws NullPointerException.
	 */
	static Level findLevel(String levelUniqueName, String hName, Cube cube) {
		return cube.getHierarchies().get(hName).getLevels().get(levelUniqueName);
	}

	/**
	 * Returns null unless the hierarchy exists and belongs to a measures dimension. Only root
	 * members are searched, and a lookup failure is logged.
	 */
	private static Member findMeasure(String m_name, String hierarchyName, Cube cube) {
		try {
			Hierarchy h = findHierarchy(hierarchyName, cube);
			if (h != null && h.getDimension().getDimensionType() == Dimension.Type.MEASURE) {
				return h.getRootMembers().get(m_name);
			}
		} catch (OlapException e) {
			AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, PivotHelper.class, e.getMessage(), e);
		}
		return null;
	}
	
	/**
	 * Same root-member lookup as findMeasure, but without the measures-dimension check.
	 */
	private static Member findMember(String m_name, String hierarchyName, Cube cube) {
		Hierarchy h = findHierarchy(hierarchyName, cube);
		try {
			return (h != null) ? h.getRootMembers().get(m_name) : null;
		} catch (OlapException e) {
			AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, PivotHelper.class, e.getMessage(), e);
		}
		return null;
	}

	/**
	 * Returns null for a null model or empty cube name. With empty-set support and non-empty
	 * default on, cube "Sales" gives "select non empty {} on columns, non empty {} on rows from
	 * [Sales]". Without the default the non empty keywords are dropped. Without empty-set support
	 * the query has no axes.
	 */
	public static String buildMdx(PivotModel model, String cubeName) {
		String mdx = null;
		if (model != null && StringUtils.isNotEmpty(cubeName)) {
			if (OlapUtils.isEmptySetSupported(model.getMetadata())) {
				// Query with empty axes when the empty set is supported
				if (model.getDefaultNonEmpty())
					mdx = String.format("select non empty {} on columns, non empty {} on rows from [%s]",cubeName);
				else
					mdx = String.format("select {} on columns, {} on rows from [%s]",cubeName);
			} else {
				// Otherwise select without any axes
				mdx = String.format("select from [%s]", cubeName);
			}
		}
		return mdx;
	}

	/**
	 * Returns null for a null model but an empty string when rendering throws, so callers can tell
	 * the two apart. Parent members are hidden, spans are kept, and drill-down by position,
	 * drill-through, sorting and inline slicer members are enabled.
	 */
	public static String renderTable(PivotModel model, boolean renderSlicer) {

		try {
			if (model == null)
				return null;
			
			StringWriter out = new StringWriter();
			TableRenderer tableRenderer = new TableRenderer();
			
			tableRenderer.setRenderSlicer(renderSlicer);
			tableRenderer.setShowDimensionTitle(true);
			tableRenderer.setShowParentMembers(false);
			tableRenderer.setHideSpans(false);
			
			tableRenderer.setDrillDownMode("position");
			tableRenderer.setEnableDrillThrough(true);
			tableRenderer.setEnableSort(true);
			tableRenderer.setShowSlicerMembersInline(true);

			HtmlRenderCallback cb = new HtmlRenderCallback(out);
			tableRenderer.render(model, cb);
			
			
			// The text is taken before closing, and closing a StringWriter has no effect on the
			// text already read.
			String res = out.toString();
			out.flush();
			out.close();
			return res;

		} catch (Exception e) {
			AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, PivotHelper.class, e.getMessage(), e);
		}

		return "";
	}
	
	/**
	 * Reads one Java-serialized object and casts it to a map. Returns null when the file does not
	 * exist or reading or casting throws, after logging.
	 */
	public static Map<String, Object> readMapFile(String fileName) {
		Map<String, Object> result = null;
		try {
			if (Paths.get(fileName).toFile().exists()) {
				ObjectInputStream ois = new ObjectInputStream(new FileInputStream(fileName));
				result = (Map<String, Object>) ois.readObject();
				ois.close();
			}
		} catch (Exception e) {
			AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, PivotHelper.class, e.getMessage(), e);
		}
		return result;
	}

	/**
	 * Drills through one cell of the current cell set, given by ordinal. With a non-empty column
	 * list, only those columns are returned, capped at maxItems. Otherwise the default
	 * drill-through runs and maxItems is not applied. Returns null when there is no cell or on any
	 * error.
	 */
	public static List<Map<String, Object>> drillThrough(PivotModel model, int cellOrdinal, int maxItems, List<MetadataElement> map) {
		try {
			CellSet cellSet = model.getCellSet();
			Cell cell = cellSet.getCell(cellOrdinal);
			ResultSet rs = null;

			if (cell == null) {
				AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, PivotHelper.class, "Drill downed cell ordinal doesn't exist", null);
				return null;
			}

			DrillThrough txForm = model.getTransform(DrillThrough.class);
			if (map != null && !map.isEmpty()) {
				rs = txForm.drillThrough(cell, map, maxItems);
			} else {
				rs = txForm.drillThrough(cell);
			}
			// Each row becomes a HashMap keyed by column label. Column order is lost, and a
			// repeated label keeps only the later column's value.
			ResultSetMetaData meta = rs.getMetaData();
			List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
			while (rs.next()) {
				Map<String, Object> row = new HashMap<String, Object>();
				for (int i = 1; i <= meta.getColumnCount(); i++) {
					row.put(meta.getColumnLabel(i), rs.getObject(i));
				}
				data.add(row);
			}
			DbUtils.closeQuietly(rs);
			return data;
		} catch (Exception e) {
			AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, PivotHelper.class, e.getMessage(), e);
		}
		return null;
	}

	/**
	 * Returns two nodes, Columns then Rows, each listing its visible hierarchies. Measures
	 * hierarchies list their visible members and the others list their visible levels. An axis
	 * with no hierarchies gets no children key, and the slicer is not included. Any failure inside
	 * the try returns null.
	 */
	public static JSONArray axesTree(PivotModel model) {
		PlaceHierarchiesOnAxes txForm = model.getTransform(PlaceHierarchiesOnAxes.class);
		PlaceLevelsOnAxes levelTxForm = model.getTransform(PlaceLevelsOnAxes.class);
		PlaceMembersOnAxes memberTxForm = model.getTransform(PlaceMembersOnAxes.class);
		JSONArray nodes = new JSONArray();
		JSONObject axis = new JSONObject();
		try {
			axis.put("id", "olap_cols");
			axis.put("text", "Columns");
			axis.put("icon", "icon-columns");
			axis.putOpt("li_attr", new JSONObject("{class:axis,data-nodetype:cols}"));

			JSONArray children = null;
			for (Hierarchy h : txForm.findVisibleHierarchies(Axis.COLUMNS)) {
				if (children == null)
					children = new JSONArray();
				children.put(hierarchyNode(h, false));
				// The node just appended is fetched back by index so its children array can be
				// filled in place.
				children.getJSONObject(children.length() - 1).put("children", new JSONArray());
				if (h.getDimension().getDimensionType() == Dimension.Type.MEASURE) {
					for (Member m : memberTxForm.findVisibleMembers(h)) {
						children.getJSONObject(children.length() - 1).getJSONArray("children").put(memberNode(m, false,null));
					}
				} else {
					for (Level l : levelTxForm.findVisibleLevels(h)) {
						children.getJSONObject(children.length() - 1).getJSONArray("children").put(levelNode(l));
					}
				}
			}
			if (children != null) {
				axis.put("children", children);
				// Resetting the array makes the rows loop start a new list instead of appending to
				// the columns children.
				children = null;
			}

			nodes.put(axis);

			axis = new JSONObject();
			axis.put("id", "olap_rows");
			axis.put("text", "Rows");
			axis.put("icon", "icon-tasks");
			axis.putOpt("li_attr", new JSONObject("{class:axis,data-nodetype:rows}"));

			for (Hierarchy h : txForm.findVisibleHierarchies(Axis.ROWS)) {
				if (children == null)
					children = new JSONArray();

				children.put(hierarchyNode(h, false));
				children.getJSONObject(children.length() - 1).put("children", new JSONArray());
				if (h.getDimension().getDimensionType() == Dimension.Type.MEASURE) {
					for (Member m : memberTxForm.findVisibleMembers(h)) {
						children.getJSONObject(children.length() - 1).getJSONArray("children").put(memberNode(m, false,null));
					}
				} else {
					for (Level l : levelTxForm.findVisibleLevels(h)) {
						children.getJSONObject(children.length() - 1).getJSONArray("children").put(levelNode(l));
					}
				}
			}
			if (children != null) {
				axis.put("children", children);
			}
			nodes.put(axis);
			return nodes;

		} catch (Exception e) {
			AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, PivotHelper.class, e.getMessage(), e);
			return null;
		}
	}

	/**
	 * The other axis index is abs(axisIndex - 1), so 0 pairs with 1 and 1 with 0. The position is
	 * always taken from the axis at axisIndex before any swap. When axes are swapped, the
	 * references are exchanged so the sort receives the other CellSetAxis. The memberName argument
	 * plays no part in the sort.
	 */
	public static void sortAxis(PivotModel model, int axisIndex, int posIndex, String memberName) {

		CellSet cellSet = model.getCellSet();
		CellSetAxis axis = cellSet.getAxes().get(axisIndex);
		CellSetAxis parentAxis = cellSet.getAxes().get(Math.abs(axisIndex - 1));
		Position pos = axis.getPositions().get(posIndex);
		SwapAxes txForm = model.getTransform(SwapAxes.class);
		if (txForm.isSwapAxes()) {
			CellSetAxis ax = axis;
			axis = parentAxis;
			parentAxis = ax;
		}
		model.sort(parentAxis, pos);

	}
	
	/**
	 * Acts only for navigator items that carry a members list. The hierarchy key names the
	 * hierarchy, and each entry is parsed as an MDX identifier and looked up in the cube. Action
	 * "filter" sets the slicer and "placeMembers" places the members, ignoring case. Other actions
	 * or an empty list change nothing, and any exception is logged.
	 */
	public static void applyNavigatorSelection(Map<String, Object> m, PivotModel model) {
		
		if (m.containsKey("fromNavigator") && (Boolean.valueOf(m.get("fromNavigator").toString()))) {
			Hierarchy h = null;
			List<Member> members = null;
			if (m.containsKey("members")) {
				h = model.getCube().getHierarchies().get(m.get("hierarchy").toString());
				members = new ArrayList<Member>();
				Cube cube = model.getCube();
				try {
					for(String member: (List<String>) m.get("members")) {
						members.add(cube.lookupMember(IdentifierNode.parseIdentifier(member).getSegmentList()));
					}
					if (!members.isEmpty()) {
						if ("filter".equalsIgnoreCase(m.get("action").toString())) {
							ChangeSlicer txForm = model.getTransform(ChangeSlicer.class);
							txForm.setSlicer(h, members);
						} else if ("placeMembers".equalsIgnoreCase(m.get("action").toString())) {
							PlaceMembersOnAxes txForm = model.getTransform(PlaceMembersOnAxes.class);
							txForm.placeMembers(h, members);
						}
					}
				} catch (Exception e) {
					AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, PivotHelper.class, e.getMessage(), e);
				}
			}
		}
	}
	
	/**
	 * Passing null members resets the slicer for the named hierarchy. The method always returns 1.
	 */
	public static int clearSlicer(String hiearchyName, PivotModel model) {
		Hierarchy selectedHier = model.getCube().getHierarchies().get(hiearchyName);
		ChangeSlicer txForm = model.getTransform(ChangeSlicer.class);
		txForm.setSlicer(selectedHier, null);
		return 1;

	}
	
}
