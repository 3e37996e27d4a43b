/*
 * Exercises the notification routes and the NotificationService bean on the shared server.
 * Notifications are added for a user and for a role, then listed, counted, marked read, commented
 * on and deleted. Message comments are checked for their two counters, and every response is
 * checked for its notificationCount header. Two smaller checks cover the version route and the
 * encrypted embed pass.
 */
package com.quasania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Map;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

public class NotificationTest {

	static String q;

	@BeforeClass
	public static void start() throws Exception {
		ServerTest.start();
		// owner_roles=ops lets the notification sent to role "ops" reach this caller's list and
		// count, as the first test checks.
		q = ServerTest.asAdmin() + "&owner_roles=ops";
	}

	/**
	 * Sends one notification and answers its new id, which the route returns as the plain body.
	 */
	static int add(String to, String notifiedTo, String type) throws Exception {
		String[] r = ServerTest.call("POST", "/notification/add?" + q, "{\"user_roleName\":\"" + to + "\",\"notifiedTo\":\""
				+ notifiedTo + "\",\"message\":\"m\",\"notification_type\":\"" + type + "\"}");
		assertEquals("200", r[0]);
		return Integer.parseInt(r[1].trim());
	}

	/**
	 * The count route answers a bare number: the caller's notifications that are not yet read, as
	 * the markRead step below shows.
	 */
	static int count() throws Exception {
		return Integer.parseInt(ServerTest.call("GET", "/notification/count?" + q, null)[1].trim());
	}

	@Test
	public void notificationsForUserAndRoleAreListedCountedReadCommentedAndDeleted() throws Exception {
		// Counts are checked relative to this starting value, since other tests may leave
		// notifications behind.
		int before = count();
		int toUser = add("admin", "USER", "INFORMATIVE"), toRole = add("ops", "ROLE", "INFORMATIVE");
		String list = ServerTest.call("GET", "/notification?action=all&" + q, null)[1];
		assertTrue(list.contains("\"id\" : " + toUser) && list.contains("\"id\" : " + toRole));
		assertEquals(before + 2, count());
		// markRead answers how many it marked; marking the role notification lowers the count from
		// before+2 to before+1.
		assertEquals("1", ServerTest.call("POST", "/notification/markRead?" + q, "[" + toRole + "]")[1].trim());
		assertEquals(before + 1, count());

		ServerTest.call("POST", "/notification/comments?" + q, "{\"id\":" + toUser + ",\"comments\":\"seen\"}");
		assertEquals("\"seen\"", ServerTest.call("GET", "/notification/getComments?id=" + toUser + "&" + q, null)[1].trim());
		// An id with no notification answers the JSON string "Error" rather than a status code.
		assertEquals("\"Error\"", ServerTest.call("GET", "/notification/getComments?id=999999&" + q, null)[1].trim());

		// delete answers the number of rows removed, here 2.
		assertEquals("2", ServerTest.call("POST", "/notification/delete?" + q, "[" + toUser + "," + toRole + "]")[1].trim());
		assertFalse(ServerTest.call("GET", "/notification?action=all&" + q, null)[1].contains("\"id\" : " + toUser));
	}

	@Test
	public void messageCommentsCountForTheOtherSideUntilItReads() throws Exception {
		NotificationService n = (NotificationService) SpringContextHolder.getBean("n");
		int id = add("bob", "USER", "MESSAGE");
		// toMap gives a mutable map, so the same map is reused below and its notification_id can
		// be changed.
		Map<String, Object> comment = new JSONObject().put("notification_id", id).put("comments", "hi;").put("commentCount", 1).toMap();
		// Adding the same comment twice appends it, giving "hi;hi;", and raises bob's unread
		// counter to 2.
		n.addMessageComments("admin", comment, "Default", "Default");
		n.addMessageComments("admin", comment, "Default", "Default");
		MessageComments read = n.getMessageComments(id, "bob", "Default", "Default");
		assertEquals("hi;hi;", read.getComments());
		assertEquals(2, read.getUser_count());
		assertEquals(0, read.getOwner_count());
		// Reading as bob resets his counter, so a second read sees 0.
		assertEquals(0, n.getMessageComments(id, "bob", "Default", "Default").getUser_count());
		comment.put("notification_id", 999999);
		// An unknown notification adds nothing (0), and reading it answers null.
		assertEquals(0, n.addMessageComments("admin", comment, "Default", "Default"));
		assertNull(n.getMessageComments(999999, "admin", "Default", "Default"));
	}

	@Test
	public void everyAnswerCarriesTheNotificationCount() throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(ServerTest.base + "/role?" + q).openConnection();
		assertEquals(200, c.getResponseCode());
		// The header carries four counts separated by semicolons; a user with no notifications
		// gets "0;0;0;0".
		assertTrue(c.getHeaderField("notificationCount").matches("\\d+;\\d+;\\d+;\\d+"));
		NotificationService n = (NotificationService) SpringContextHolder.getBean("n");
		assertEquals("0;0;0;0", n.getNotificationAllCount("nobody", null, "Default", "Default"));
	}

	@Test
	public void versionIsTheBuildsAndTheEmbedPassDecrypts() throws Exception {
		// The version is a quoted JSON string that starts with a digit.
		assertTrue(ServerTest.call("GET", "/aivverion", null)[1].trim().matches("\"\\d[^$]*\""));
		String pass = ServerTest.call("GET", "/encDec/encryptpass?" + q, null)[1].trim().replace("\"", "");
		// The pass decrypts with AppConfig.EmbedKey to a JSON object naming the owner and vdc of
		// the caller.
		JSONObject plain = new JSONObject(new AesCipher().decrypt(pass, AppConfig.EmbedKey));
		assertEquals(Arrays.asList("admin", "Default"), Arrays.asList(plain.get("owner"), plain.get("vdc")));
	}
}
