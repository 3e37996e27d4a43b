/*
 * Declares the data access for roles, their links to users, and privileges on external databases.
 * The role operations read, add, update and delete role records and user-role links, and the
 * replace methods swap a user's or a role's whole set of links. A second group registers external
 * databases and their privileges for users or roles, reports which of a set of databases a user
 * can reach, and renames or removes a user's privileges. transferUserRoles and copyRoles move or
 * duplicate one user's role links to another user.
 */
package com.quasania;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface RoleDao {

	  public List<RoleBean> getAllRoles2();

	 
	  /**
	   * In RoleDaoImpl the argument is matched against role names in any department, giving 1 when
	   * a row exists and 0 otherwise.
	   */
	  public int roleExists(String userName);

	 
	  public RoleBean getRoleByName2(String userName);

	 
	  public int addRole2(RoleBean user);

	 
	  public int deleteRole2(String userName);

	 
	  public int updateRole2(RoleBean user);

	 
	  public void addRolesForUser2(Map<String, Object> map);

	 
	  public void addUsersForRole(Map<String, Object> map);

	 
	  public int deleteUserRoles(String userName);

	 
	  public int deleteRoleAssignments(String roleName);

	 
	  public List<RoleBean> getRolesForUser(String userName);

	 
	  public List<UserBean> getUsersForRole(String roleName);

	 
	  public void replaceRolesForUser(Map<String, Object> map);

	 
	  public void replaceUsersForRole(Map<String, Object> map);
	  
	  
	  
	  public String buildRoleKey(String parent,String entity, String role);

	  public String lookupRoleValue(String role);
	  public List<Map<String, Object>> getRoleSummaries(String roleNames);
	  public String lookupRoleAlias(String roleLabel, String userName);
	  public int checkRolePrivilege(String featureCode, String privCode);
	  
	  public int deleteExternalDb(String dbKey);
	  public int deleteExtDbPrivileges(String dbKey);
	  public int deleteExtDbPrivilegesByName(String dbName);
	  /**
	   * userNames and roleNames are comma-separated lists; RoleDaoImpl returns the number of
	   * privilege rows it sent, or -1 on failure.
	   */
	  public int addDbPrivileges(String dbKey, String userNames,String roleNames);
	  public List<Map<String, Object>> getExtDbAccess(Set<String> dbKeys, String userName);
	  public int renameDbPrivilegeUser(String oldUser, String newUser);
	  public int deleteDbPrivilegesForUser(String userName);
	  /**
	   * Moves every ai_user_role row of oldUser to newUser.
	   */
	  public int transferUserRoles(String oldUser, String newUser);
	  /**
	   * Gives toUser every role fromUser has; fromUser keeps its rows.
	   */
	  public int copyRoles(String fromUser, String toUser);

	  public List<Map<String, Object>> listRoleSummaries();
	  public int countRoleRecords(Map<String, Object> params, String whereSql);
	  public int saveRoleOptions(Map<String,Object> params);
	  public int updateRoleOptions(Map<String,Object> params);
	 
}
