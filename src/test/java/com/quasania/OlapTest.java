/*
 * Checks the OLAP routes: the datasource list filtered by department, saving an MDX pivot and
 * reading it back, and an unknown datasource. olapSource builds a map in the shape of a registered
 * datasource. The first test adds two such maps to the static AppConfig.OLAP_DATASOURCES list and
 * removes them in finally, so later tests see the list unchanged.
 */
package com.quasania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

public class OlapTest {

	@BeforeClass
	public static void start() throws Exception {
		ServerTest.start();
	}

	/** As a settings line "olap,name,driver,connString,catalog,false,jdbcDriver,jdbcUrl" registers it. */
	static Map<String, String> olapSource(String name, String deptCode) {
		Map<String, String> ds = new HashMap<String, String>();
		ds.put("name", name);
		ds.put("olapDriver", "mondrian.olap4j.MondrianOlap4jDriver");
		ds.put("Conn_String", "jdbc:mondrian:");
		ds.put("Catalog", "work/sales.xml");
		ds.put("isJndi", "false");
		ds.put("JdbcDrivers", "com.mysql.jdbc.Driver");
		ds.put("Jdbc", "jdbc:mysql://localhost:3306/sales");
		// deptCode is set only when given; the entry without one ("SalesCube") is listed for
		// admin, and the "HR" one is not.
		if (deptCode != null)
			ds.put("deptCode", deptCode);
		return ds;
	}

	@Test
	public void listsTheOlapDatasourcesOfTheDepartment() throws Exception {
		Map<String, String> sales = olapSource("SalesCube", null), hr = olapSource("HrCube", "HR");
		AppConfig.OLAP_DATASOURCES.add(sales);
		AppConfig.OLAP_DATASOURCES.add(hr);
		try {
			String[] r = ServerTest.call("GET", "/olap/datasources?" + ServerTest.asAdmin(), null);
			assertEquals("200", r[0]);
			assertTrue(r[1], r[1].contains("\"SalesCube\""));
			// Besides filtering out the other department, the answer must not carry the JDBC
			// driver or URL of any entry.
			assertTrue(r[1], !r[1].contains("HrCube") && !r[1].contains("jdbc"));
		} finally {
			AppConfig.OLAP_DATASOURCES.remove(sales);
			AppConfig.OLAP_DATASOURCES.remove(hr);
		}
	}

	@Test
	public void savedPivotIsReadBack() throws Exception {
		String q = ServerTest.asAdmin();
		String mdx = "select {[Measures].[Sales]} on columns from [Sales]";
		// The pivot names SalesCube, which the first test removes again, so this save relies on
		// the name alone.
		String[] saved = ServerTest.call("POST", "/olap/save?" + q,
				"{\"name\":\"quarterly\",\"datasourceName\":\"SalesCube\",\"cubeName\":\"Sales\",\"mdx\":\"" + mdx + "\"}");
		assertEquals("200", saved[0]);
		// save answers the new file id as the plain body.
		int id = Integer.parseInt(saved[1].trim());
		assertTrue(saved[1], id > 0);
		// Reading the saved id must return the stored MDX and cube name.
		String[] read = ServerTest.call("GET", "/olap?action=single&id=" + id + "&" + q, null);
		assertTrue(read[1], read[1].contains(mdx) && read[1].contains("\"cubeName\" : \"Sales\""));
		// a file that is not there gives nothing
		assertEquals("", ServerTest.call("GET", "/olap?action=single&id=" + (id + 1000) + "&" + q, null)[1].trim());
	}

	@Test
	public void unknownDatasourceGivesNoCubesAndSavesNothing() throws Exception {
		String q = ServerTest.asAdmin();
		String[] cubes = ServerTest.call("POST", "/olap/cubes?" + q, "{\"datasourceName\":\"NoSuchSource\"}");
		assertEquals("200", cubes[0]);
		assertEquals("", cubes[1].trim());
		// Saving against an unknown datasource answers "-2", and the cubes call answers an empty
		// body with status 200.
		assertEquals("-2", ServerTest.call("POST", "/olap/save?" + q,
				"{\"name\":\"empty\",\"datasourceName\":\"NoSuchSource\",\"cubeName\":\"Sales\"}")[1].trim());
	}
}
