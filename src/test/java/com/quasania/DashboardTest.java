/*
 * Drives the dashboard, notebook and widget-privilege routes as admin and checks each answer.
 * Dashboards and apps are added under a fileType, read back, updated by id or by path and name,
 * and one is made the default. A scratch pad is saved and reread, and a notebook's tagged
 * parameter cell is parsed into parameters. Widget privileges are saved and then replaced per
 * dashboard and widget pair.
 */
package com.quasania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

public class DashboardTest {

	static String q;

	@BeforeClass
	public static void start() throws Exception {
		ServerTest.start();
		q = ServerTest.asAdmin();
	}

	/**
	 * Appends the admin query string with ? or &, asserts HTTP 200, and returns the trimmed body.
	 */
	static String call(String method, String path, String body) throws Exception {
		String[] r = ServerTest.call(method, path + (path.contains("?") ? "&" : "?") + q, body);
		assertEquals("200", r[0]);
		return r[1].trim();
	}

	/**
	 * Posts to /dashboard/<route> with the file type as a query parameter and parses the body as
	 * the new or updated id.
	 */
	static int add(String route, String type, String body) throws Exception {
		return Integer.parseInt(call("POST", "/dashboard/" + route + "?fileType=" + type, body));
	}

	@Test
	public void dashboardsAreAddedReadUpdatedAndMadeDefault() throws Exception {
		int sales = add("addDashboard", "dash", "{\"name\":\"DSales\",\"path\":\"/\",\"data\":{\"widgetList\":[{\"id\":\"w1\"}]}}");
		int ops = add("addApp", "app", "{\"name\":\"DOps\",\"path\":\"/\",\"data\":{\"title\":\"ops\"}}");
		// Ids grow with each add, so the app added second has the larger id.
		assertTrue(sales > 0 && ops > sales);
		assertEquals("w1", new JSONObject(call("GET", "/dashboard?action=single&id=" + sales, null)).getJSONArray("widgetList")
				.getJSONObject(0).get("id"));
		assertEquals("ops", new JSONObject(call("GET", "/dashboard?action=single&id=" + ops, null)).get("title"));

		// An update by id answers the same id; the app below is found by path and name instead.
		assertEquals(sales, add("addDashboard", "dash", "{\"updateFlag\":1,\"id\":" + sales + ",\"data\":{\"widgetList\":[]}}"));
		assertEquals(ops, add("addApp", "app", "{\"updateFlag\":1,\"path\":\"/\",\"name\":\"DOps\",\"data\":{\"title\":\"ops2\"}}"));
		// The widget route answers the stored data as a JSON string, not as a nested object, so it
		// compares equal to the raw text.
		assertEquals("{\"title\":\"ops2\"}", new JSONObject(call("GET", "/dashboard/widget?id=" + ops, null)).get("data"));
		// Answers -5 when no app has that name at that path.
		assertEquals(-5, add("addApp", "app", "{\"updateFlag\":1,\"path\":\"/\",\"name\":\"NoSuch\"}"));

		call("GET", "/dashboard/setDefaultDashboard?id=" + ops, null);
		JSONObject def = new JSONObject(call("GET", "/dashboard/defaultDashboard", null));
		// The default's name carries the file type as an extension: DOps plus app gives DOps.app.
		assertEquals("DOps.app", def.get("name"));
	}

	@Test
	public void scratchPadKeepsWhatIsSaved() throws Exception {
		// This first read comes before any save, and only its 200 status is checked.
		call("GET", "/dashboard/getScratchPad", null);
		// Saving answers 1, and the reread pad then holds the one widget saved.
		assertEquals("1", call("POST", "/dashboard/addScratchDashboard", "{\"data\":{\"widgetList\":[{\"id\":\"s1\"}]}}"));
		assertEquals(1, new JSONObject(call("GET", "/dashboard/getScratchPad", null)).getJSONArray("widgetList").length());
	}

	@Test
	public void notebookParametersComeFromTheCellsTaggedParameters() throws Exception {
		// Only the first cell is tagged parameters. Its two assignments become two parameters, and
		// the quotes around 'EU' are dropped from the value.
		int nb = add("addApp", "ipynb", "{\"name\":\"DNb\",\"path\":\"/\",\"data\":{\"cells\":["
				+ "{\"metadata\":{\"tags\":[\"parameters\"]},\"source\":[\"region = 'EU'\",\"year=2024\"]},"
				+ "{\"metadata\":{},\"source\":[\"x=1\"]}]}}");
		JSONObject params = new JSONObject(call("GET", "/dashboard/readNbParams?id=" + nb, null));
		assertEquals(2, params.length());
		assertEquals("EU", params.get("region"));
		// readIB answers the whole notebook, so both cells come back, tagged or not.
		assertEquals(2, new JSONObject(call("GET", "/dashboard/readIB?id=" + nb, null)).getJSONArray("cells").length());
	}

	/**
	 * Builds one user-type (U) VIEW privilege, owned by admin, for the named user on a widget of a
	 * dashboard.
	 */
	static String privilege(String dashboard, String widget, String user) {
		return "{\"dashboard_id\":\"" + dashboard + "\",\"widget_id\":\"" + widget + "\",\"user_role_name\":\"" + user
				+ "\",\"privilege_type\":\"U\",\"owner\":\"admin\",\"privilege_value\":\"VIEW\"}";
	}

	static JSONArray privileges(String dashboard, String widget) throws Exception {
		return new JSONArray(call("GET", "/widget/getPrivilegebyId?dashboardId=" + dashboard + "&widgetId=" + widget, null));
	}

	@Test
	public void widgetPrivilegesAreSavedAndReplacedPerDashboardWidget() throws Exception {
		// Saving answers the number of privileges stored: two for d1, then one for d2.
		assertEquals("2", call("POST", "/widget/savePrivileges", "[" + privilege("d1", "w", "ann") + "," + privilege("d1", "w", "bob") + "]"));
		assertEquals("1", call("POST", "/widget/savePrivileges", "[" + privilege("d2", "w", "ann") + "]"));
		assertEquals(2, privileges("d1", "w").length());
		// updating replaces the privileges of widget w on d1 only, not those of w on d2
		call("POST", "/widget/updatePrivileges", "[" + privilege("d1", "w", "cy") + "]");
		assertEquals("cy", privileges("d1", "w").getJSONObject(0).get("user_role_name"));
		assertEquals(1, privileges("d1", "w").length());
		assertEquals(1, privileges("d2", "w").length());
		// Updating with an empty list answers an empty body.
		assertEquals("", call("POST", "/widget/updatePrivileges", "[]"));
	}
}
