package com.activeintelligence.external.auth;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import com.quasania.AppConfig;

/**
 * Stand-in for an external user directory (such as LDAP), which the deployer supplies and this
 * build does not ship. It reads users, their passwords and roles from the JSON file that the
 * setting "security-directory_file" names (config.json, section "security", property
 * "directory_file"), again on every call:
 * {"users":[{"userName":"alice","password":"...","department":"Default","firstName":"Alice",
 * "lastName":"...","email":"...","roles":["sales"]}],"roles":[{"name":"sales","description":"..."}]}
 */
public class FileDirectory implements ExternalSchema {

	private static JSONObject read() {
		try {
			return new JSONObject(new String(Files.readAllBytes(Paths.get(AppConfig.allConfiguration
					.get("security-directory_file").toString())), StandardCharsets.UTF_8));
		} catch (Exception e) {
			throw new IllegalStateException("Cannot read the directory file named by security-directory_file", e);
		}
	}

	private static JSONObject findUser(String userName) {
		JSONArray users = read().optJSONArray("users");
		for (int i = 0; users != null && i < users.length(); i++)
			if (users.getJSONObject(i).optString("userName").equals(userName))
				return users.getJSONObject(i);
		return null;
	}

	@Override
	public boolean authenticate(String userName, String secret, Object context, boolean flag, String option, String tenant) {
		JSONObject user = findUser(userName);
		return user != null && secret != null && secret.equals(user.optString("password", null));
	}

	/**
	 * Every listed user is active, in department Default unless the file names one; the password
	 * and roles stay in the directory.
	 */
	@Override
	public List<Map<String, String>> getAllUsers() {
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		JSONArray users = read().optJSONArray("users");
		for (int i = 0; users != null && i < users.length(); i++) {
			Map<String, String> user = new HashMap<String, String>();
			user.put("status", "Active");
			user.put("department", "Default");
			for (String key : users.getJSONObject(i).keySet())
				if (!key.equals("password") && !key.equals("roles"))
					user.put(key, users.getJSONObject(i).get(key).toString());
			list.add(user);
		}
		return list;
	}

	/** Each role with its name, description and e-mail (null when the file has none). */
	@Override
	public List<Map<String, String>> getAllRoles() {
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		JSONArray roles = read().optJSONArray("roles");
		for (int i = 0; roles != null && i < roles.length(); i++) {
			Map<String, String> role = new HashMap<String, String>();
			for (String key : new String[] { "name", "description", "email" })
				role.put(key, roles.getJSONObject(i).optString(key, null));
			list.add(role);
		}
		return list;
	}

	@Override
	public String[] selectRolesOfUser(String userName, String department) {
		JSONObject user = findUser(userName);
		JSONArray roles = user == null ? null : user.optJSONArray("roles");
		String[] names = new String[roles == null ? 0 : roles.length()];
		for (int i = 0; i < names.length; i++)
			names[i] = roles.getString(i);
		return names;
	}

	/** The directory owns these columns: a later load overwrites them. */
	@Override
	public String usersUpdatableOptions() {
		return "status,firstName,lastName,email";
	}

	@Override
	public String rolesUpdatableOptions() {
		return "description,email";
	}
}
