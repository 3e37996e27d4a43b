/*
 * Exercises the alert routes as admin: alerts are added, read back, and updated either by id or by
 * name. Their run history is inserted straight through the alert DAO and then listed per owner and
 * per alert with a limit and offset.
 */
package com.quasania;

import static org.junit.Assert.assertEquals;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

public class AlertTest {

	static String q;

	@BeforeClass
	public static void start() throws Exception {
		ServerTest.start();
		q = ServerTest.asAdmin();
	}

	/**
	 * Appends the admin query string with ? or &, depending on whether the path already has a
	 * query, asserts HTTP 200, and returns the trimmed body.
	 */
	static String call(String method, String path, String body) throws Exception {
		String[] r = ServerTest.call(method, path + (path.contains("?") ? "&" : "?") + q, body);
		assertEquals("200", r[0]);
		return r[1].trim();
	}

	/**
	 * Condition JSON on column total of dataset 1. These tests only store and read it; they never
	 * run it.
	 */
	static String condition(String name, String val1) {
		return "{\"type\":\"userDefined\",\"isDataset\":\"true\",\"dataset\":{\"id\":\"1\"},\"colName\":\"total\","
				+ "\"conditionName\":\"" + name + "\",\"dataType\":\"Float\",\"val1\":\"" + val1 + "\"}";
	}

	/**
	 * Writes one history row directly, with no alert run behind it. The condition is always gt and
	 * the date is now.
	 */
	static void history(int alertId, String owner, String status) {
		AlertSuccessBean row = new AlertSuccessBean();
		row.setAlertId(alertId);
		row.setOwner(owner);
		row.setStatus(status);
		row.setConditionName("gt");
		row.setDateExecuted(new Date());
		DaoFactory.getAlertDao(AppConfig.DATABASE, "Default", "Default").insertAlert(row);
	}

	@Test
	public void alertsAreAddedReadUpdatedAndTheirRunsListed() throws Exception {
		int high = Integer.parseInt(call("POST", "/alert/add", "{\"name\":\"AHigh\",\"data\":" + condition("gt", "100") + "}"));
		int low = Integer.parseInt(call("POST", "/alert/add", "{\"name\":\"ALow\",\"data\":" + condition("lt", "5") + "}"));
		assertEquals("gt", new JSONObject(call("GET", "/alert/file?id=" + high, null)).get("conditionName"));
		assertEquals("lt", new JSONObject(call("GET", "/alert/file?id=" + low, null)).get("conditionName"));
		// An update by id answers that id; the next line updates by name alone, with no id.
		assertEquals(String.valueOf(high), call("POST", "/alert/add", "{\"updateFlag\":1,\"id\":" + high + ",\"data\":" + condition("gt", "150") + "}"));
		assertEquals(String.valueOf(low), call("POST", "/alert/add", "{\"updateFlag\":1,\"name\":\"ALow\",\"data\":" + condition("lt", "7") + "}"));
		assertEquals("150", new JSONObject(call("GET", "/alert/file?id=" + high, null)).get("val1"));
		assertEquals("7", new JSONObject(call("GET", "/alert/file?id=" + low, null)).get("val1"));
		// Updating by a name that matches no alert answers -5.
		assertEquals("-5", call("POST", "/alert/add", "{\"updateFlag\":1,\"name\":\"NoSuchAlert\"}"));

		history(high, "admin", "SATISFIED");
		history(high, "admin", "NOTSATISFIED");
		history(low, "admin", "NOTSATISFIED");
		history(low, "bob", "SATISFIED");
		// Four history rows were written above, one of them under a second owner, so the admin
		// listing holds three rows for these two alert names.
		JSONArray all = new JSONArray(call("GET", "/alert/allSuccess", null));
		// the owner's runs of these two alerts, not bob's
		assertEquals(3, all.toList().stream().filter(r -> ((java.util.Map<?, ?>) r).get("alertName").toString().matches("AHigh|ALow")).count());
		// With limit 1 and offset 0, only the newest run of the high alert comes back, and the
		// last row written for it was NOTSATISFIED.
		JSONArray latest = new JSONArray(call("POST", "/alert/alRcLmt", "{\"alertid\":" + high + ",\"limit\":1,\"offset\":0}"));
		assertEquals(1, latest.length());
		assertEquals("AHigh", latest.getJSONObject(0).get("alertName"));
		assertEquals("NOTSATISFIED", latest.getJSONObject(0).get("status"));
	}
}
