package com.quasania;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONObject;

/**
 * Camel bean "u": users, backup users, personal settings and properties, departments, e-mail
 * users, quick links and the external user/role sync. Each call builds its DAOs through
 * DaoFactory from AppConfig.DATABASE, dc and vdc. Changes to users, departments, e-mail users and
 * properties need isActionUserPrivileged(..., ACTION_MODIFY, "ADMIN") to be 1 and return -1
 * otherwise, as in RoleService.
 */
public class UserService {

	/**
	 * volatile so that a mode set on one request thread is seen by the others; static, so every
	 * UserService instance shares it.
	 */
	private static volatile boolean archiveMode;

	/**
	 * Only a result of exactly 1 counts as administrator.
	 */
	private static boolean isAdmin(String userName, String dc, String vdc) {
		return DaoFactory.getFileFolderDao(AppConfig.DATABASE, dc, vdc).isActionUserPrivileged(userName,
				AppConfig.ACTION_MODIFY, "ADMIN") == 1;
	}

	/**
	 * Log-in: the body carries userName, password and dc (the tenant, "Default" when absent).
	 * Returns the session token, or null when the credentials are wrong.
	 */
	public String getUserToken(Map<String, Object> credentials, String userAgent) {
		// The tenant serves as both dc and vdc here.
		String tenant = credentials.get("dc") == null ? "Default" : credentials.get("dc").toString();
		// A missing userName becomes the text "null", and the password is read the same way.
		String userName = String.valueOf(credentials.get("userName"));
		String token = DaoFactory.getUserDao(AppConfig.DATABASE, tenant, tenant).getUserToken(userName,
				String.valueOf(credentials.get("password")), tenant, userAgent);
		// users that no /user/add made (the seeded administrator, directory users) get their
		// folders at their first log-in, as an identity provider's users do
		if (token != null)
			ConditionUtils.createUserFolders(userName, userName, true, tenant, tenant);
		return token;
	}

	/**
	 * Reloads users and roles from the external security class; does nothing while security is
	 * off or not set to load.
	 */
	public int callExternalUserRolesHere(String refreshTime) throws Exception {
		((AppBootstrap) SpringContextHolder.getBean("appBootstrap")).loadSecurityUsersAndRoles();
		// refreshTime is not used. The result is always 1, and an exception from the reload
		// reaches the caller.
		return 1;
	}

	/** GET /user/getExtInsertUsers: the same reload, asked for by a user. */
	public int refreshExternalUserRoles() throws Exception {
		return callExternalUserRolesHere("0");
	}

	/**
	 * One user (type "USER") or role ("ROLE") that the external directory reports changed: added,
	 * or its columns that the directory owns updated, as the reload does. 0 while security is off.
	 */
	@SuppressWarnings("unchecked")
	public int updateUserOrRole(String type, String userRoleName, Map<String, Object> body) throws Exception {
		// A missing security-enabled setting throws NullPointerException here. Any value other
		// than "true", in any case, returns 0.
		if (!Boolean.valueOf(AppConfig.allConfiguration.get("security-enabled").toString()))
			return 0;
		// The name from the path replaces any name in the body; the body is changed in place and
		// passed on.
		body.put("USER".equalsIgnoreCase(type) ? "userName" : "name", userRoleName);
		// a role's record holds its description and e-mail, null when the directory has none
		if ("ROLE".equalsIgnoreCase(type)) {
			// Sets the keys so that the role statement finds :description and :email to bind.
			body.putIfAbsent("description", null);
			body.putIfAbsent("email", null);
		}
		((AppBootstrap) SpringContextHolder.getBean("appBootstrap")).addLdapUserRoleDefaults(type, userRoleName, (Map) body,
				(com.activeintelligence.external.auth.ExternalSchema) Class
						.forName(AppConfig.allConfiguration.get("security-class_name").toString()).newInstance());
		return 1;
	}

	// ---- users

	/**
	 * Adds the user to department vdc with the configured defaults for what the body leaves out,
	 * and creates the user's folders. Returns the new id, 0 when the name is taken in any
	 * department, -1 when the caller is no administrator.
	 */
	@SuppressWarnings("unchecked")
	public int addUser(UserBean user, String userName, String dc, String vdc) {
		// Logged before the privilege check, so refused requests are logged too.
		AppLogger.logUserAction(userName, "Requested to add user " + user.getUserName(), dc, vdc, "USER", null);
		if (!isAdmin(userName, dc, vdc))
			return -1;
		UserLicenseDaoImpl userDao = DaoFactory.getUserDao(AppConfig.DATABASE, dc, vdc);
		// Names are unique across departments: a name taken in any department gives 0.
		if (userDao.userExists(user.getUserName()) == 1)
			return 0;
		// Any department in the body is replaced by vdc before the defaults are applied.
		user.setDepartment(vdc);
		// Ignoring unknown properties drops map keys that have no UserBean property, instead of
		// failing the conversion back.
		ObjectMapper mapper = new ObjectMapper().configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		// Bean to map, defaults filled in, then back to a bean; only keys that UserBean has
		// survive.
		user = mapper.convertValue(ConditionUtils.applyUserDefaults(mapper.convertValue(user, Map.class)), UserBean.class);
		int id = userDao.addUser2(user);
		// Folders are made only after addUser2 returns, so an exception from it leaves no folders.
		ConditionUtils.createUserFolders(user.getUserName(), userName, false, dc, vdc);
		AppLogger.audit(user.getUserName(), "USER", AppLogger.AuditAction.CREATE, userName,
				"User added with name:" + user.getUserName(), null, null, dc, vdc);
		return id;
	}

	/**
	 * The password changes only when pwdFlag is "true". With security enabled only the access
	 * columns that security-user_access allows are written. Returns the row count, -1 when the
	 * caller is no administrator.
	 */
	@SuppressWarnings("unchecked")
	public int updateUser(UserBean user, String userName, String pwdFlag, String dc, String vdc) {
		AppLogger.logUserAction(userName, "Requested to update user " + user.getUserName(), dc, vdc, "USER", null);
		if (!isAdmin(userName, dc, vdc))
			return -1;
		UserLicenseDaoImpl userDao = DaoFactory.getUserDao(AppConfig.DATABASE, dc, vdc);
		// Audited before the write, whatever the write then returns.
		AppLogger.audit(user.getUserName(), "USER", AppLogger.AuditAction.UPDATE, userName, "Update user", null, null, dc, vdc);
		// With security enabled pwdFlag has no effect, and the department goes in under the key
		// deptcode.
		if (Boolean.valueOf(AppConfig.allConfiguration.get("security-enabled").toString())) {
			Map<String, Object> access = new ObjectMapper().convertValue(user, Map.class);
			access.put("deptcode", vdc);
			return userDao.updateUserAccess(access);
		}
		// Only "true", in any case, changes the password; null or any other text leaves it.
		return userDao.updateUser2(user, Boolean.valueOf(pwdFlag));
	}

	/** The caller's own display name and picture (showname, showimage). */
	public int updateUserProfile(Map<String, Object> profile, String userName, String dc, String vdc) {
		// Overwriting userName keeps the change to the caller's own record.
		profile.put("userName", userName);
		return DaoFactory.getUserDao(AppConfig.DATABASE, dc, vdc).updateUserDisplay(profile);
	}

	/** 1 when the body's userName exists in any department, else 0. */
	public int userExist(Map<String, Object> body, String dc, String vdc) {
		// A missing userName is looked up as the text "null".
		return DaoFactory.getUserDao(AppConfig.DATABASE, dc, vdc).userExists(String.valueOf(body.get("userName")));
	}

	public UserBean getUser(String name, String userName, String dc, String vdc) {
		return getUser(name, dc, vdc);
	}

	/** The user without the password; null when there is no such user in department vdc. */
	public UserBean getUser(String name, String dc, String vdc) {
		UserBean user = DaoFactory.getUserDao(AppConfig.DATABASE, dc, vdc).findUserByName(name);
		// Only the returned bean loses the password; the stored row keeps it.
		if (user != null)
			user.setPassword(null);
		return user;
	}

	/** The users of department vdc, without passwords. */
	public List<UserBean> getAllUsers(String userName, String dc, String vdc) {
		List<UserBean> users = DaoFactory.getUserDao(AppConfig.DATABASE, dc, vdc).findAllUsers(vdc);
		for (UserBean user : users)
			user.setPassword(null);
		return users;
	}

	/** User name to user type, for the users of department vdc. */
	public Map<String, Object> getUserTypeMap(String dc, String vdc) {
		Map<String, Object> types = new LinkedHashMap<String, Object>();
		for (Map<String, Object> row : DaoFactory.getUserDao(AppConfig.DATABASE, dc, vdc).listAllUserMaps())
			types.put(row.get("userName").toString(), row.get("userType"));
		return types;
	}

	public List<String> getAvailableTimeZones(String dc, String vdc) {
		// The JVM's zone ids; dc and vdc are not used.
		return Arrays.asList(TimeZone.getAvailableIDs());
	}

	/**
	 * The licence as LicenseManager loaded it (without its token), the limits AppConfig holds and
	 * the number of active users.
	 */
	public Map<String, Object> getLicenseInfo(String dc, String vdc, String userName) {
		// A copy, so removing the token leaves AppConfig.confidential untouched.
		Map<String, Object> info = new HashMap<String, Object>(AppConfig.confidential);
		info.remove("token");
		info.put("userLimit", AppConfig.getUserLimit());
		info.put("cpuOrUserLimit", AppConfig.getCpuOrUserLimit());
		info.put("activeUsers", DaoFactory.getUserDao(AppConfig.DATABASE, dc, vdc).countUsers());
		info.put("message", AppConfig.LicenseMesage);
		return info;
	}

	/**
	 * The body holds oldPassword and newPassword. Returns 1 when changed, 0 when the old password
	 * is wrong.
	 */
	public int changeUserPassword(Map<String, Object> body, String userName, String dc, String vdc) {
		UserLicenseDaoImpl userDao = DaoFactory.getUserDao(AppConfig.DATABASE, dc, vdc);
		// Anything other than "1" from getTokenBasic counts as a wrong old password.
		if (!"1".equals(userDao.getTokenBasic(userName, String.valueOf(body.get("oldPassword")), dc)))
			return 0;
		UserBean user = userDao.findUserByName(userName);
		user.setPassword(String.valueOf(body.get("newPassword")));
		AppLogger.audit(userName, "USER", AppLogger.AuditAction.UPDATE, userName, "Password changed", null, null, dc, vdc);
		// The whole stored record is written back with the new password, with the flag set to
		// true.
		return userDao.updateUser2(user, true);
	}

	/** The number of active users, the figure the licence counts. */
	public int getUsersCount(String userName, String dc, String vdc) {
		return DaoFactory.getUserDao(AppConfig.DATABASE, dc, vdc).countUsers();
	}

	public boolean changeArchiveMode(String mode) {
		// Boolean.valueOf gives true only for "true" in any case; null or any other text turns the
		// mode off.
		archiveMode = Boolean.valueOf(mode);
		return archiveMode;
	}

	/**
	 * Deletes the user of department vdc and what the DAOs hold for it: roles, database
	 * privileges, backup, session, quick links and runs, files, annotations, parameters, requests,
	 * recurring requests and events, then the user's repository folder. Returns 1, 0 when there
	 * is no such user, -1 when the caller is no administrator.
	 */
	public int deleteUser(String name, String userName, String dc, String vdc) {
		AppLogger.logUserAction(userName, "Requested to delete user " + name, dc, vdc, "USER", null);
		if (!isAdmin(userName, dc, vdc))
			return -1;
		UserLicenseDaoImpl userDao = DaoFactory.getUserDao(AppConfig.DATABASE, dc, vdc);
		// The user row goes first; when it removes nothing, nothing else is touched. An exception
		// at any later step ends the method, and the remaining steps stay undone.
		if (userDao.deleteUser2(name) == 0)
			return 0;
		AppLogger.audit(name, "USER", AppLogger.AuditAction.DELETE, userName, "User deleted with name:" + name, null, null, dc, vdc);
		userDao.deleteBackupUser(name);
		RoleDaoImpl roleDao = DaoFactory.getRoleDao(AppConfig.DATABASE, dc, vdc);
		roleDao.deleteUserRoles(name);
		roleDao.deleteDbPrivilegesForUser(name);
		DaoFactory.getSessionDao(AppConfig.DATABASE, dc, vdc).deleteSession(name);
		DaoFactory.getQuickLinkDao(AppConfig.DATABASE, dc, vdc).deleteQuickLinksByUser(name);
		DaoFactory.getQuickRunDao(AppConfig.DATABASE, dc, vdc).deleteByUser(name);
		DaoFactory.getFileFolderDao(AppConfig.DATABASE, dc, vdc).deleteByFileOwner(name);
		DaoFactory.getAnnotationDao(AppConfig.DATABASE, dc, vdc).deleteAnnotationsByOwner(name);
		DaoFactory.getParameterDao(AppConfig.DATABASE, dc, vdc).deleteParametersByOwner(name);
		AiRequestDao requestDao = DaoFactory.getRequestDao(AppConfig.DATABASE, dc, vdc);
		requestDao.deleteRequestsByUser(name);
		requestDao.deleteRequestTasksByUser(name);
		requestDao.deleteEventsByUser(name);
		// Both paths are normalized, and the folder must sit directly in the department folder. A
		// name "../Other" resolves beside the department folder and "." resolves to the department
		// folder itself; neither is deleted.
		Path department = Paths.get(AppConfig.REPOSITORYLOCATION_PATH, vdc).normalize();
		Path folder = department.resolve(name).normalize();
		if (folder.getParent().equals(department) && Files.isDirectory(folder))
			ConditionUtils.deleteDirectory(folder.toString());
		return 1;
	}

	// ---- backup (delegate) user

	/** The enabled backup of user name: userName and backupUserId; null when none. */
	public Map<String, Object> getBackupUserInfo(String name, String dc, String vdc) {
		return DaoFactory.getUserDao(AppConfig.DATABASE, dc, vdc).findBackupUser(name, vdc);
	}

	public Map<String, Object> getBackupDetails(String userName, String timezone, String dc, String vdc) {
		// timezone is not used.
		return getBackupUserInfo(userName, dc, vdc);
	}

	/**
	 * Makes the body's backupUserId the caller's backup user and enables it. Returns 1, 0 when
	 * that user does not exist in department vdc.
	 */
	public int enableBackupUser(Map<String, Object> body, String userName, String timezone, String dc, String vdc) {
		UserLicenseDaoImpl userDao = DaoFactory.getUserDao(AppConfig.DATABASE, dc, vdc);
		String backup = String.valueOf(body.get("backupUserId"));
		UserBean user = userDao.findUserByName(userName);
		// Also 0 when the caller has no record or names itself. A missing backupUserId is looked
		// up as "null".
		if (user == null || backup.equals(userName) || userDao.findUserByName(backup) == null)
			return 0;
		user.setBackupUserId(backup);
		userDao.updateUser2(user, false);
		// Any earlier backup row of the caller is removed before the new one goes in.
		userDao.deleteBackupUser(userName);
		Map<String, Object> row = new HashMap<String, Object>();
		row.put("userName", userName);
		userDao.insertUser(row);
		AppLogger.logUserAction(userName, "Enabled backup user " + backup, dc, vdc, "USER", null);
		return 1;
	}

	public int disableBackupUser(String userName, String dc, String vdc) {
		AppLogger.logUserAction(userName, "Disabled backup user", dc, vdc, "USER", null);
		// Logged even when there is nothing to delete; returns the number of rows removed.
		return DaoFactory.getUserDao(AppConfig.DATABASE, dc, vdc).deleteBackupUser(userName);
	}

	// ---- personal settings and properties

	/**
	 * The body holds any of default_dashboard, landing_page, locale, timezone and notification;
	 * the caller's other personal settings stay. Returns the row count, 0 for no such user.
	 */
	public int updateUserPersonalInfo(Map<String, Object> body, String userName, String dc, String vdc) {
		AppLogger.logUserAction(userName, "requested update user personalize information", dc, vdc, "USER", null);
		return savePersonalSettings(userName, body, dc, vdc);
	}

	/**
	 * Reads the five stored settings, overlays the changes and writes all five back, so keys the
	 * changes leave out keep their values. With stored locale "en" and changes {timezone=UTC},
	 * locale stays "en". A key present with a null value clears that setting. Keys outside the
	 * five pass through to updateUserPreferences.
	 */
	private static int savePersonalSettings(String userName, Map<String, Object> changes, String dc, String vdc) {
		UserLicenseDaoImpl userDao = DaoFactory.getUserDao(AppConfig.DATABASE, dc, vdc);
		UserBean user = userDao.findUserByName(userName);
		if (user == null)
			return 0;
		Map<String, Object> settings = new HashMap<String, Object>();
		settings.put("default_dashboard", user.getDefault_dashboard());
		settings.put("landing_page", user.getLanding_page());
		settings.put("locale", user.getLocale());
		settings.put("timezone", user.getTimezone());
		settings.put("notification", user.getNotification());
		settings.putAll(changes);
		// Put last so that a userName in the changes cannot point the write at another user.
		settings.put("userName", userName);
		return userDao.updateUserPreferences(settings);
	}

	/** Sets the configured default personal settings for the body's userName, else the caller. */
	public int addUserPersonalInfo(Map<String, Object> body, String owner, String dc, String vdc) {
		// A null body, or one without userName, applies the defaults to the caller.
		new ConditionUtils().updateUserPersonalization(
				body != null && body.get("userName") != null ? body.get("userName").toString() : owner, dc, vdc);
		return 1;
	}

	/** Makes file id the owner's default dashboard, keeping the other personal settings. */
	public int setDefaultDashboard(String owner, String id, String dc, String vdc) {
		Map<String, Object> change = new HashMap<String, Object>();
		change.put("default_dashboard", id);
		return savePersonalSettings(owner, change, dc, vdc);
	}

	/** Every setting in force, sorted by key ("section-name"); null when the caller is no administrator. */
	public Map<String, Object> getProperties(String userName, String dc, String vdc) {
		if (!isAdmin(userName, dc, vdc))
			return null;
		// The copy is taken while holding the map's monitor, so it is consistent with writers that
		// lock the same map. The TreeMap sorts the keys and the LinkedHashMap keeps that order.
		synchronized (AppConfig.allConfiguration) {
			return new LinkedHashMap<String, Object>(new TreeMap<String, Object>(AppConfig.allConfiguration));
		}
	}

	/**
	 * Loads the body's config.json sections into the settings in force, without saving them.
	 * Returns 1, -1 when the caller is no administrator.
	 */
	public int refreshProperties(Map<String, Object> sections, String userName, String dc, String vdc) throws Exception {
		if (!isAdmin(userName, dc, vdc))
			return -1;
		((AppBootstrap) SpringContextHolder.getBean("appBootstrap")).loadConfigJson(new JSONObject(sections));
		return 1;
	}

	/** As refreshProperties, and saves the sections as Config/config.json for the next start. */
	public int updateProps(Map<String, Object> sections, String userName, String dc, String vdc) throws Exception {
		// Loading comes first, so sections that loadConfigJson rejects with an exception are never
		// written.
		if (refreshProperties(sections, userName, dc, vdc) != 1)
			return -1;
		// Files.write replaces the whole file. The Config folder must already exist, or
		// NoSuchFileException is thrown.
		Files.write(Paths.get(AppConfig.REPOSITORYLOCATION_PATH, "Config", "config.json"),
				new ObjectMapper().writeValueAsBytes(sections));
		AppLogger.audit("config.json", "PROPERTIES", AppLogger.AuditAction.UPDATE, userName, "Properties updated", null, null, dc, vdc);
		return 1;
	}

	// ---- departments

	public List<DepartmentBean> getAllDept(String dc, String vdc) {
		return DaoFactory.getDepartmentDao(AppConfig.DATABASE, dc, vdc).findAll();
	}

	/** Each department with its administrators. */
	public List<Map<String, Object>> getAllDeptAdmin(String dc, String vdc) {
		return DaoFactory.getDepartmentDao(AppConfig.DATABASE, dc, vdc).findAllAsMaps();
	}

	/**
	 * The body holds deptName and deptCode. Returns the new id, 0 when the code exists, -1 when
	 * the caller is no administrator.
	 */
	public int addDepartment(Map<String, Object> dept, String userName, String dc, String vdc) {
		if (!isAdmin(userName, dc, vdc))
			return -1;
		DepartmentDaoImpl deptDao = DaoFactory.getDepartmentDao(AppConfig.DATABASE, dc, vdc);
		// Codes are compared ignoring case, so "FIN" and "fin" collide. A missing deptCode is
		// compared as "null".
		for (DepartmentBean existing : deptDao.findAll())
			if (existing.getDeptCode().equalsIgnoreCase(String.valueOf(dept.get("deptCode"))))
				return 0;
		int id = deptDao.insert(dept);
		AppLogger.audit(String.valueOf(id), "DEPARTMENT", AppLogger.AuditAction.CREATE, userName,
				"Department added with code:" + dept.get("deptCode"), null, null, dc, vdc);
		return id;
	}

	/** The body's deptId holds the id or ids to delete. Returns the rows deleted, -1 when not administrator. */
	public int deleteDept(String owner, Map<String, Object> body, String dc, String vdc) {
		if (!isAdmin(owner, dc, vdc))
			return -1;
		// Audited before the delete. deptId goes in as text, e.g. "[3, 4]" when it holds a list.
		AppLogger.audit(String.valueOf(body.get("deptId")), "DEPARTMENT", AppLogger.AuditAction.DELETE, owner,
				"Department deleted", null, null, dc, vdc);
		return DaoFactory.getDepartmentDao(AppConfig.DATABASE, dc, vdc).update("DELETE", body);
	}

	// ---- e-mail users (recipients outside the user list), kept per department vdc

	/** Adds the recipients whose address is new in department vdc; returns how many were added. */
	public int addEmailUsers(List<Map<String, Object>> emailUsers, String owner, String dc, String vdc) {
		return saveEmailUsers(emailUsers, false, owner, dc, vdc);
	}

	/** As addEmailUsers, and recipients already there take the uploaded name and status. */
	public int uploadEmailUser(List<Map<String, Object>> emailUsers, String owner, String dc, String vdc) {
		return saveEmailUsers(emailUsers, true, owner, dc, vdc);
	}

	/**
	 * Each map gets department vdc in place, so the caller's maps change too. An entry is added
	 * when its address has no stored row, so two entries with one new address are both added.
	 * Existing entries are updated one by one, and only when update is true. The count covers
	 * additions only.
	 */
	private int saveEmailUsers(List<Map<String, Object>> emailUsers, boolean update, String owner, String dc, String vdc) {
		if (!isAdmin(owner, dc, vdc))
			return -1;
		EmailUsersDaoImpl emailDao = DaoFactory.getEmailUsersDao(AppConfig.DATABASE, dc, vdc);
		List<Map<String, Object>> added = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> emailUser : emailUsers) {
			emailUser.put("department", vdc);
			if (emailDao.findEmailUser(String.valueOf(emailUser.get("email"))) == null)
				added.add(emailUser);
			else if (update)
				emailDao.updateEmailUser(emailUser);
		}
		// An empty list makes no insert call and returns 0.
		if (!added.isEmpty())
			emailDao.insertEmailUsers(added);
		return added.size();
	}

	public int updateEmailUser(Map<String, Object> emailUser, String owner, String dc, String vdc) {
		if (!isAdmin(owner, dc, vdc))
			return -1;
		// The department is always vdc, whatever the body says.
		emailUser.put("department", vdc);
		return DaoFactory.getEmailUsersDao(AppConfig.DATABASE, dc, vdc).updateEmailUser(emailUser);
	}

	public int deleteEmailUser(List<String> emails, String owner, String dc, String vdc) {
		if (!isAdmin(owner, dc, vdc))
			return -1;
		return DaoFactory.getEmailUsersDao(AppConfig.DATABASE, dc, vdc).deleteEmailUsers(emails);
	}

	public List<EmailUsersBean> getAllEmailUser(String owner, String dc, String vdc) {
		return DaoFactory.getEmailUsersDao(AppConfig.DATABASE, dc, vdc).findEmailUsersByDept(vdc);
	}

	// ---- quick links, each owned by one user

	/**
	 * Without an id the link is added and its id returned, or 0 when the owner already uses its
	 * shortcut key; with an id the owner's link is updated and the row count returned.
	 */
	@SuppressWarnings("unchecked")
	public int addQuickLink(QuickLinkBean link, String owner, String dc, String vdc) {
		QuickLinkDaoImpl linkDao = DaoFactory.getQuickLinkDao(AppConfig.DATABASE, dc, vdc);
		// The owner is always the caller, on both paths.
		link.setOwner(owner);
		// An id above 0 updates, and the shortcut key is not checked on this path.
		if (link.getId() > 0)
			return linkDao.upsertQuickLink(new ObjectMapper().convertValue(link, Map.class));
		// A null shortcut key skips the check.
		if (link.getShortcutKey() != null && linkDao.findQuickLink(owner, link.getShortcutKey()) != null)
			return 0;
		return linkDao.insertQuickLink(link);
	}

	public QuickLinkBean getQuickLinkById(String owner, int id, String dc, String vdc) {
		return DaoFactory.getQuickLinkDao(AppConfig.DATABASE, dc, vdc).getQuickLink(owner, id);
	}

	/** Deletes the owner's link; 0 when the owner has no link with that id. */
	public int deleteQuickLinkById(String owner, int id, String dc, String vdc) {
		QuickLinkDaoImpl linkDao = DaoFactory.getQuickLinkDao(AppConfig.DATABASE, dc, vdc);
		// deleteQuickLink takes only the id, so ownership is checked first.
		return linkDao.getQuickLink(owner, id) == null ? 0 : linkDao.deleteQuickLink(id);
	}

	public List<QuickLinkBean> getAllQuickLinks(String owner, String dc, String vdc) {
		return DaoFactory.getQuickLinkDao(AppConfig.DATABASE, dc, vdc).getQuickLinksByUser(owner);
	}
}
