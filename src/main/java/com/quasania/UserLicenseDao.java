/*
 * Declares the data operations for users, LDAP user roles, backup users and machine licenses,
 * which UserLicenseDaoImpl carries out over JDBC. Most int results are counts of affected rows.
 */
package com.quasania;

import java.util.List;
import java.util.Map;

public interface UserLicenseDao {
	public UserBean findUserByName(String userNameIN);
	public List<UserBean> findAllUsers(String string);
	public List<UserBean> findUsersByDepartment(String string);
	public int addUser2(UserBean userBean);
	public int deleteUser2(String string);
	/**
	 * In UserLicenseDaoImpl the password column is overwritten only when the flag is true.
	 */
	public int updateUser2(UserBean userBeanFinal,boolean pwdChnFlag);
	public int updateUserField(Map<String, Object> userValues,String filter) ;
	/**
	 * In UserLicenseDaoImpl the result is the number of matching users written as a String, so "1"
	 * means the name and password matched.
	 */
	public String getTokenBasic(String accountId, String key, String value);
	public String getUserToken(String accountId, String key, String value,String token);
	/**
	 * In UserLicenseDaoImpl this returns -1, without any update, when the security-user_access
	 * setting is neither Editable nor Secure.
	 */
	public int updateUserAccess(Map<String, Object> map);
	public Map<String, Object> findUserRole(String user_role, String user_roleName);
	public UserBean findUserByDeptAndName(String department, String userName);
	public int deleteUserRole(String user_role,String user_roleName);
	public List<Map<String, Object>> findActiveUsers(String users);
	public Map<String, Object> findAdmins();
	public List<Map<String, Object>> listUsers();
	public int insertUser(Map<String, Object> map);
	public int deleteBackupUser(String name);
	public Map<String, Object> findBackupUser(String string, String department);
	public int updateUserPreferences(Map<String, Object> map);
	public List<Map<String, Object>> listAllUserMaps();
	public int deactivateUsersExcept(String users);
	public int updateUserDisplay(Map<String, Object> map);
	public int addLicense(LicenseBean license);
	public LicenseBean findLicenseByMachine(String machine_name);
	public int updateLicense(Map<String, Object> map);
	public LicenseBean findPrimaryLicense();
	public int updateLicenseStatus(String machineName, String status);
	public int updateLicenseFile(Map<String, Object> map);
	public int updateLicenseToken(String token);
	public List<LicenseBean> findActiveLicenses();
	/**
	 * Returns 1 when at least one user has the name and 0 otherwise.
	 */
	public int userExists(String string);
	
}
