/*
 * Carries out role management for one schema and department. Each method logs the request and, for
 * changes, checks that the acting user holds the ADMIN modify privilege through a file-folder
 * object from DaoFactory. The read or write itself is then delegated to a role object from
 * DaoFactory. Every call builds fresh objects with AppConfig.DATABASE as the dialect, so the
 * service keeps no state between calls. When the "security-enabled" configuration value reads
 * true, writes take other routes: adding is refused, deleting goes through the user store, and
 * updating sends a flattened option map. Assignment updates work by deleting the existing links
 * and then re-adding them.
 */
package com.quasania;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.map.ObjectMapper;

public class RoleService {
	/**
	 * Logs the request and returns the list the role store gives back, without any privilege
	 * check.
	 */
	public List<RoleBean> getAllRoles(String id, String schemaName,
			String department) {
		RoleDaoImpl pDao = null;
		AppLogger.log(AppLogger.SYSTEM, AppLogger.INFO_LEVEL, RoleService.class,
				"requested available roles:", null);
		pDao = DaoFactory.getRoleDao(AppConfig.DATABASE, schemaName, department);
		return pDao.getAllRoles2();
	}

	/**
	 * Returns the count the store reports for the value under "roleName". A missing key or any
	 * other failure is logged at error level and yields 0, so 0 covers both "not found" and
	 * "failed".
	 */
	public int roleValidate(Map<String, Object> resourceGroup, String id,
			String schemaName, String department) {
		int count = 0;
		RoleDaoImpl pDao = null;
		try {
			pDao = DaoFactory.getRoleDao(AppConfig.DATABASE, schemaName,
					department);
			count = pDao.roleExists(resourceGroup.get("roleName").toString());
		} catch (Exception e) {
			AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, RoleService.class,
					e.getMessage(), e);
		}
		return count;
	}

	/**
	 * Records both a user action and a system log entry before reading. The role returned comes
	 * straight from the store, with no privilege check.
	 */
	public RoleBean getRoleByName(String roleName, String userId,
			String schemaName, String department) {
		RoleDaoImpl pDao = null;
		AppLogger.logUserAction(userId,
				"Requested role by name" + roleName, schemaName, department,
				"ROLES", null);
		AppLogger.log(AppLogger.SYSTEM, AppLogger.INFO_LEVEL, RoleService.class,
				"requested role with name:" + roleName, null);
		pDao = DaoFactory.getRoleDao(AppConfig.DATABASE, schemaName, department);
		return pDao.getRoleByName2(roleName);
	}

	/**
	 * Returns -1 when the user lacks the ADMIN modify privilege or when security is enabled;
	 * otherwise it returns the status from the store. Blank options are set to "0" and the
	 * department is copied onto the bean before writing, so the caller's bean is changed in place.
	 */
	public int addRole(RoleBean roleB, String id, String schemaName,
			String department) {
		RoleDaoImpl pDao = null;
		AppLogger.logUserAction(id,
				"Requested for add role " + roleB.getName(), schemaName, department,
				"ROLES", String.valueOf(roleB.getId()));
		FileFolderDaoImpl fsDao = DaoFactory.getFileFolderDao(AppConfig.DATABASE, schemaName, department);
		// The check passes only when the result is exactly 1; any other value refuses the request.
		if (fsDao.isActionUserPrivileged(id,
						AppConfig.ACTION_MODIFY, "ADMIN") == 1) {
			AppLogger.log(AppLogger.SYSTEM, AppLogger.INFO_LEVEL, RoleService.class,
					"addRole /t roleName:" + roleB.getName(), null);
			// AppConfig.allConfiguration must contain "security-enabled", or toString on null
			// throws. Any text other than "true", ignoring case, reads as false.
			if(Boolean.valueOf(AppConfig.allConfiguration.get("security-enabled").toString())){
				return -1;
			}
			// Each of the sixteen option fields that is null, empty or whitespace-only becomes
			// "0". For example, an adhoc option of "  " is stored as "0", while "1" is kept.
			if (StringUtils.isBlank(roleB.getAdminOption())) {
				roleB.setAdminOption("0");
			}
			if (StringUtils.isBlank(roleB.getAlertsOption())) {
				roleB.setAlertsOption("0");
			}
			if (StringUtils.isBlank(roleB.getAnnotationOption())) {
				roleB.setAnnotationOption("0");
			}
			if (StringUtils.isBlank(roleB.getDashboardOption())) {
				roleB.setDashboardOption("0");
			}
			if (StringUtils.isBlank(roleB.getDatasetOption())) {
				roleB.setDatasetOption("0");
			}
			if (StringUtils.isBlank(roleB.getAdhocOption())) {
				roleB.setAdhocOption("0");
			}
			if (StringUtils.isBlank(roleB.getMappingOption())) {
				roleB.setMappingOption("0");
			}
			if (StringUtils.isBlank(roleB.getMergeReportOption())) {
				roleB.setMergeReportOption("0");
			}
			if (StringUtils.isBlank(roleB.getMessageOption())) {
				roleB.setMessageOption("0");
			}
			if (StringUtils.isBlank(roleB.getNotificationOption())) {
				roleB.setNotificationOption("0");
			}
			if (StringUtils.isBlank(roleB.getParameterOption())) {
				roleB.setParameterOption("0");
			}
			if (StringUtils.isBlank(roleB.getQuickRunOption())) {
				roleB.setQuickRunOption("0");
			}
			if (StringUtils.isBlank(roleB.getReportOption())) {
				roleB.setReportOption("0");
			}
			if (StringUtils.isBlank(roleB.getRequestOption())) {
				roleB.setRequestOption("0");
			}
			if (StringUtils.isBlank(roleB.getResourceOption())) {
				roleB.setResourceOption("0");
			}
			if (StringUtils.isBlank(roleB.getScheduleOption())) {
				roleB.setScheduleOption("0");
			}
			// The department always comes from the argument and replaces any value the caller set
			// on the bean.
			roleB.setDepartment(department);
			
			pDao = DaoFactory.getRoleDao(AppConfig.DATABASE, schemaName, department);
			int status= pDao.addRole2(roleB);
			// The audit entry is written after the store call, whatever status that call returned.
			AppLogger.audit(roleB.getName(),
					"ROLE",
					AppLogger.AuditAction.CREATE, id,
					"Role added with name:" + roleB.getName(), null, null, schemaName, department);
			return status;
		} else {
			return -1;
		}
	}

	/**
	 * Returns -1 without the privilege. Otherwise the audit entry is written before the delete is
	 * tried, and the delete's result is returned.
	 */
	public int deleteRole(String rolename, String userId, String schemaName,
			String department) {
		RoleDaoImpl pDao = null;
		AppLogger.logUserAction(userId, "Requested Annotation Details"
				+ rolename, schemaName, department, "ROLES", null);
		FileFolderDaoImpl fsDao = DaoFactory.getFileFolderDao(AppConfig.DATABASE, schemaName, department);
		if (fsDao.isActionUserPrivileged(userId,
						AppConfig.ACTION_MODIFY, "ADMIN") == 1) {
			  AppLogger.audit(rolename,"ROLE",
					  AppLogger.AuditAction.DELETE, userId,
					 "Role deleted with name:" + rolename, null, null, schemaName, department);
			
			AppLogger.log(AppLogger.SYSTEM, AppLogger.INFO_LEVEL, RoleService.class,
					"deleteRole /t roleName:" + rolename, null);
			// With security enabled, the role is removed through the user store as a "ROLE" entry
			// and the role store is left untouched.
			if(Boolean.valueOf(AppConfig.allConfiguration.get("security-enabled").toString())){
				UserLicenseDaoImpl userDao = DaoFactory.getUserDao(AppConfig.DATABASE, schemaName, department);
				return userDao.deleteUserRole("ROLE", rolename);
			}
			pDao = DaoFactory.getRoleDao(AppConfig.DATABASE, schemaName, department);
			return pDao.deleteRole2(rolename);
		} else {
			return -1;
		}
	}

	/**
	 * Any exception, including one from the privilege check, is logged at debug level and turned
	 * into -1.
	 */
	public int updateRole(RoleBean roleB, String id, String schemaName,
			String department) {
		RoleDaoImpl pDao = null;
		try {
			AppLogger.logUserAction(id,
					"Requested for update role " + roleB.getName(), schemaName,
					department, "ROLES", null);
			FileFolderDaoImpl fsDao = DaoFactory.getFileFolderDao(AppConfig.DATABASE, schemaName, department);
			if (fsDao.isActionUserPrivileged(id,
							AppConfig.ACTION_MODIFY, "ADMIN") == 1) {
				 AppLogger.audit(roleB.getName(),"ROLE",
						  AppLogger.AuditAction.UPDATE, id,
						 "Update role", null, null, schemaName, department);
				AppLogger.log(AppLogger.SYSTEM, AppLogger.INFO_LEVEL,
						RoleService.class, "updateRole /t name:"
								+ roleB.getName(), null);
				// With security enabled, Jackson converts the bean into a field map, which is
				// tagged with user_role "ROLE" and user_roleName. The entries from
				// ConditionUtils.applyRoleDefaults are merged in, overwriting matching keys, and
				// the map is sent to updateRoleOptions. The blank-to-"0" defaults below are
				// skipped on this path.
				if(Boolean.valueOf(AppConfig.allConfiguration.get("security-enabled").toString())){
					ObjectMapper mapper = new ObjectMapper();
					@SuppressWarnings("unchecked")
					Map<String, Object> mapper1 = mapper.convertValue(roleB,Map.class);
					mapper1.put("user_role", "ROLE");
					mapper1.put("user_roleName", roleB.getName());
					
					Map<String, Object> newMapper = ConditionUtils.applyRoleDefaults(mapper1);
					mapper1.putAll(newMapper);
					
					pDao = DaoFactory.getRoleDao(AppConfig.DATABASE, schemaName, department);
					return  pDao.updateRoleOptions(mapper1);
				}
				// Uses the same sixteen defaults as addRole, but here the department on the bean
				// is left as the caller gave it.
				if (StringUtils.isBlank(roleB.getAdminOption())) {
					roleB.setAdminOption("0");
				}
				if (StringUtils.isBlank(roleB.getAlertsOption())) {
					roleB.setAlertsOption("0");
				}
				if (StringUtils.isBlank(roleB.getAnnotationOption())) {
					roleB.setAnnotationOption("0");
				}
				if (StringUtils.isBlank(roleB.getDashboardOption())) {
					roleB.setDashboardOption("0");
				}
				if (StringUtils.isBlank(roleB.getDatasetOption())) {
					roleB.setDatasetOption("0");
				}
				if (StringUtils.isBlank(roleB.getAdhocOption())) {
					roleB.setAdhocOption("0");
				}
				if (StringUtils.isBlank(roleB.getMappingOption())) {
					roleB.setMappingOption("0");
				}
				if (StringUtils.isBlank(roleB.getMergeReportOption())) {
					roleB.setMergeReportOption("0");
				}
				if (StringUtils.isBlank(roleB.getMessageOption())) {
					roleB.setMessageOption("0");
				}
				if (StringUtils.isBlank(roleB.getNotificationOption())) {
					roleB.setNotificationOption("0");
				}
				if (StringUtils.isBlank(roleB.getParameterOption())) {
					roleB.setParameterOption("0");
				}
				if (StringUtils.isBlank(roleB.getQuickRunOption())) {
					roleB.setQuickRunOption("0");
				}
				if (StringUtils.isBlank(roleB.getReportOption())) {
					roleB.setReportOption("0");
				}
				if (StringUtils.isBlank(roleB.getRequestOption())) {
					roleB.setRequestOption("0");
				}
				if (StringUtils.isBlank(roleB.getResourceOption())) {
					roleB.setResourceOption("0");
				}
				if (StringUtils.isBlank(roleB.getScheduleOption())) {
					roleB.setScheduleOption("0");
				}
				pDao = DaoFactory.getRoleDao(AppConfig.DATABASE, schemaName, department);
				return pDao.updateRole2(roleB);
			} else {
				return -1;
			}
		} catch (Exception e) {
			AppLogger.log(AppLogger.SYSTEM, AppLogger.DEBUG_LEVEL, RoleService.class,
					e.getMessage(), e);
			return -1;
		}
	}

	/**
	 * Writes the user's role links straight to the store, with no logging or privilege check;
	 * updateRolesForUser performs the check before calling it.
	 */
	public void addRolesForUser(Map<String, Object> userB, String schemaName,
			String department) {
		RoleDaoImpl pDao = null;
		pDao = DaoFactory.getRoleDao(AppConfig.DATABASE, schemaName, department);
		pDao.addRolesForUser2(userB);
	}

	public void addUsersForRole(Map<String, Object> roleB, String schemaName,
			String department) {
		RoleDaoImpl pDao = null;
		pDao = DaoFactory.getRoleDao(AppConfig.DATABASE, schemaName, department);
		pDao.addUsersForRole(roleB);
	}

	/**
	 * Returns -1 without the privilege; otherwise it returns the store's result for removing every
	 * role of the named user.
	 */
	public int deleteRolesForUser(String userName, String id,
			String schemaName, String department) {
		RoleDaoImpl pDao = null;
		AppLogger.logUserAction(id,
				"Requested to delete roles for user " + userName, schemaName,
				department, "ROLES", null);
		FileFolderDaoImpl fsDao = DaoFactory.getFileFolderDao(AppConfig.DATABASE, schemaName, department);
		if (fsDao.isActionUserPrivileged(id,
						AppConfig.ACTION_MODIFY, "ADMIN") == 1) {
			pDao = DaoFactory.getRoleDao(AppConfig.DATABASE, schemaName, department);
			return pDao.deleteUserRoles(userName);
		} else
			return -1;
	}

	/**
	 * Removes all links for the role, with no logging or privilege check of its own.
	 */
	public int deleteUsersForRole(String roleName, String schemaName,
			String department) {
		RoleDaoImpl pDao = null;
		pDao = DaoFactory.getRoleDao(AppConfig.DATABASE, schemaName, department);
		return pDao.deleteRoleAssignments(roleName);
	}

	/**
	 * After its own privilege check, removes every role of the user under "userName" and then adds
	 * the roles in the map. The delete repeats the privilege check and its result is ignored, and
	 * 1 is returned whatever the store did. A missing "userName" key throws NullPointerException
	 * after the audit but before any deletion.
	 */
	public int updateRolesForUser(Map<String, Object> newRoleB, String userId,
			String schemaName, String department) {
		AppLogger.logUserAction(userId,
				"Requested for update roles for user", schemaName, department,
				"ROLES", null);
		FileFolderDaoImpl fsDao = DaoFactory.getFileFolderDao(AppConfig.DATABASE, schemaName, department);
		if (fsDao.isActionUserPrivileged(userId,
						AppConfig.ACTION_MODIFY, "ADMIN") == 1) {
			AppLogger.audit(
					null,"ROLE",
					 AppLogger.AuditAction.UPDATE, userId,
					 "Update roles for user", null, null, schemaName, department);
			AppLogger.log(
					AppLogger.SYSTEM,
					AppLogger.INFO_LEVEL,
					RoleService.class,
					"updateRolesForUser() /t userName:"
							+ newRoleB.get("userName").toString(), null);
			deleteRolesForUser(newRoleB.get("userName").toString(), userId,
					schemaName, department);
			addRolesForUser(newRoleB, schemaName, department);
			return 1;
		} else
			return -1;
	}

	/**
	 * Replaces the users of the role under "roleName" the same way: it deletes all links, adds
	 * those in the map and returns 1. Unlike updateRolesForUser, the delete step makes no further
	 * check.
	 */
	public int updateUsersForRole(Map<String, Object> newUserB, String userId,
			String schemaName, String department) {
		AppLogger.logUserAction(userId,
				"Requested for update users for role", schemaName, department,
				"ROLES", null);
		FileFolderDaoImpl fsDao = DaoFactory.getFileFolderDao(AppConfig.DATABASE, schemaName, department);
		if (fsDao.isActionUserPrivileged(userId,
						AppConfig.ACTION_MODIFY, "ADMIN") == 1) {
			AppLogger.audit(
					null,"ROLE",
					 AppLogger.AuditAction.UPDATE, userId,
					 "Update Users for role", null, null, schemaName, department);
			AppLogger.log(AppLogger.SYSTEM, AppLogger.INFO_LEVEL,
					RoleService.class, "updateUsersForRole() /t role Name :"
							+ newUserB.get("roleName").toString(), null);
			deleteUsersForRole(newUserB.get("roleName").toString(), schemaName,
					department);
			addUsersForRole(newUserB, schemaName, department);
			return 1;
		} else
			return -1;
	}

	public List<RoleBean> getRolesByUserName(String userName,
			String schemaName, String department) {
		RoleDaoImpl pDao = null;
		AppLogger.log(AppLogger.SYSTEM, AppLogger.INFO_LEVEL, RoleService.class,
				"getRolesByUserName() /t userName:" + userName, null);
		pDao = DaoFactory.getRoleDao(AppConfig.DATABASE, schemaName, department);
		return pDao.getRolesForUser(userName);
	}

	/**
	 * Any exception is printed to standard error, and the method returns null instead of a list.
	 */
	public List<UserBean> getUserbyRole(String roleName, String schemaName,
			String department) {
		RoleDaoImpl pDao = null;
		AppLogger.log(AppLogger.SYSTEM, AppLogger.INFO_LEVEL, RoleService.class,
				"getUserbyRolename() /t Role name :" + roleName, null);
		try {
			pDao = DaoFactory.getRoleDao(AppConfig.DATABASE, schemaName, department);
			return pDao.getUsersForRole(roleName);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Maps each role name to the value the store looks up for it. A null list gives null, an empty
	 * list gives an empty map, and a repeated name keeps its last lookup. A new role object is
	 * built for every name.
	 */
	public Map<String, Object> getUsersByRoleName(List<String> roleName,
			String schemaName, String department) {
		Map<String, Object> users = null;
		RoleDaoImpl pDao = null;
		if (null != roleName) {
			users = new HashMap<String, Object>();
			for (String name : roleName) {
				pDao = DaoFactory.getRoleDao(AppConfig.DATABASE, schemaName, department);
				users.put(name, pDao.lookupRoleValue(name));
			}
		}
		return users;
	}

}
