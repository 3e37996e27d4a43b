/*
 * Reads and writes user rows in ai_user, backup-user rows in ai_backupuser, LDAP role rows and
 * license rows in ai_license through Spring JDBC. init must run first: it keeps the DataSource,
 * builds the named template and the two inserters, and derives ePrefix from eKey. Most user
 * queries turn ePrefix into the department they filter on, while the role queries use ePrefix as a
 * table-name prefix. Many methods clear and refill the shared params map and record their SQL in
 * lastSql, so those fields hold the state of the most recent call.
 */
package com.quasania;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.BeanPropertySqlParameterSource;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.simple.SimpleJdbcInsert;

public class UserLicenseDaoImpl implements UserLicenseDao{
	DataSource dataSource;
	NamedParameterJdbcTemplate namedJdbc;
	SimpleJdbcInsert userInsert;
	SimpleJdbcInsert backupUserInsert;
	SimpleJdbcInsert auxInsert;
	SimpleJdbcInsert licenseInsert;
	Map<String, Object> params = new HashMap<String, Object>();
	String lastSql;
	String dPrefix = null;
	String ePrefix = null;

	public void init(DataSource dataSource, String dKey, String eKey){
		// "Default" in any letter case maps to an empty prefix; any other key gets a trailing
		// underscore, so "Finance" becomes "Finance_".
		dPrefix = dKey.equalsIgnoreCase("Default") ? "" : dKey.toString() + "_";
		ePrefix = eKey.toString().equalsIgnoreCase("Default") ? "" : eKey.toString() + "_";
		this.dataSource = dataSource;
		this.namedJdbc = new NamedParameterJdbcTemplate(this.dataSource);
		// Both inserters declare id as the generated key column, so executeAndReturnKey on them
		// yields the new row's id.
		this.userInsert = new SimpleJdbcInsert(this.dataSource).withTableName("ai_user").usingGeneratedKeyColumns("id");
		this.backupUserInsert = new SimpleJdbcInsert(this.dataSource).withTableName("ai_backupuser").usingGeneratedKeyColumns("id");
	}

	@Override
	public List<UserBean> findUsersByDepartment(String departmentCode) {
		try{
		lastSql = "Select * from ai_user u where u.department=:deptcode";
		// The department comes from the caller rather than from ePrefix. When no user matches, the
		// result is an empty list.
		return namedJdbc.query(lastSql, new MapSqlParameterSource("deptcode", departmentCode), new BeanPropertyRowMapper<UserBean>(UserBean.class));
	}catch(EmptyResultDataAccessException e){
		AppLogger.log(AppLogger.DATABASE, AppLogger.ERROR_LEVEL, UserLicenseDaoImpl.class, null, e);
	}
	return null;
	}

	@Override
	public UserBean findUserByName(String userNameIN) {
		params.clear();
		params.put("userName",userNameIN);
		// The department is ePrefix with its trailing underscore removed, so "Finance_" gives
		// "Finance", while an empty prefix gives "Default".
		params.put("deptcode", (ePrefix.equals("") || ePrefix==null) ? "Default" : ePrefix.substring(0, ePrefix.length()-1));
		try{
		AppLogger.log(AppLogger.DATABASE, AppLogger.INFO_LEVEL, UserLicenseDaoImpl.class, "getUserByName() userNameIN:" + userNameIN, null);

		lastSql="select u.* from ai_user u where u.userName=:userName and u.department=:deptcode";

		// A missing user raises EmptyResultDataAccessException, which is logged and turned into
		// null. Two rows with the same name and department would raise an exception that is not
		// caught here.
		return namedJdbc.queryForObject(lastSql,params, new BeanPropertyRowMapper<UserBean>(UserBean.class));

		}catch(EmptyResultDataAccessException e){
			AppLogger.log(AppLogger.DATABASE, AppLogger.ERROR_LEVEL, UserLicenseDaoImpl.class, "User doesnt exist with name:"+userNameIN, e);
			return null;
		}


	}

	@Override
	public List<UserBean> findAllUsers(String departmentCode) {
		AppLogger.log(AppLogger.DATABASE, AppLogger.INFO_LEVEL, UserLicenseDaoImpl.class, "getAllUsers()", null);
		// Users are ordered by name, and the department is the caller's argument rather than this
		// DAO's prefix.
		lastSql = "select u.* from ai_user u where u.department=:deptcode order by u.userName";
		return namedJdbc.query(lastSql, new MapSqlParameterSource("deptcode", departmentCode), new BeanPropertyRowMapper<UserBean>(UserBean.class));
	}

	public int countUsers() {
		AppLogger.log(AppLogger.DATABASE, AppLogger.INFO_LEVEL, UserLicenseDaoImpl.class, "getUsersCount()", null);
		params.clear();
		// Counts active users in every department, since the query has no department filter. The
		// map is cleared because the query binds no parameters.
		lastSql = "SELECT count(*) FROM ai_user where status = 'Active'";
		return namedJdbc.queryForObject(lastSql, params, Integer.class);
	}

	@Override
	public int addUser2(UserBean userBean) {
		AppLogger.log(AppLogger.DATABASE, AppLogger.INFO_LEVEL, UserLicenseDaoImpl.class, "addUser()", null);
		final BeanPropertySqlParameterSource beanParameterSource = new BeanPropertySqlParameterSource(userBean);
		// Column values come from UserBean getters whose names match ai_user columns. The result
		// is the generated id.
		return userInsert.executeAndReturnKey(beanParameterSource).intValue();
	}

	@Override
	public int deleteUser2(String userName) {
		try{
		AppLogger.log(AppLogger.DATABASE, AppLogger.INFO_LEVEL, UserLicenseDaoImpl.class, "deleteUser() userName:"+userName, null);
		lastSql = "Delete from ai_user where userName=:userName and department=:deptcode";
		// Removes only the named user in this DAO's department and returns the number of deleted
		// rows.
		return namedJdbc.update(lastSql, new MapSqlParameterSource("userName", userName).addValue("deptcode", (ePrefix.equals("") || ePrefix==null) ? "Default" : ePrefix.substring(0, ePrefix.length()-1)));

		}catch(EmptyResultDataAccessException e){
			AppLogger.log(AppLogger.DATABASE, AppLogger.ERROR_LEVEL, UserLicenseDaoImpl.class, "deleteUser() userName:"+userName, e);
			return 0;
		}
	}

	@Override
	public int updateUser2(UserBean userBeanFinal, boolean pwdChngFlag) {
		params.clear();
		// Jackson turns the bean's properties into map entries named after them, for example
		// getFirstName becomes firstName. The new map replaces the shared params field, so the
		// earlier clear only empties the old map.
		params = new ObjectMapper().convertValue(userBeanFinal, Map.class);
		// The flag is stored as the text "true" or "false" because the SQL compares it with the
		// literal 'true'. When it is false, the password column keeps its stored value.
		params.put("pwdChngFlag", String.valueOf(pwdChngFlag));
		params.put("deptcode", (ePrefix.equals("") || ePrefix==null) ? "Default" : ePrefix.substring(0, ePrefix.length()-1));
		try{
			AppLogger.log(AppLogger.DATABASE, AppLogger.INFO_LEVEL, UserLicenseDaoImpl.class, "updateUser() userName:"+userBeanFinal.getUserName(), null);
			// the password is left out of the logged details
			Map<String, Object> loggedDetails = new HashMap<String, Object>(params);
			// Only the copy loses the password, so params still binds :password for the update
			// below.
			loggedDetails.remove("password");
			AppLogger.log(AppLogger.DATABASE, AppLogger.DEBUG_LEVEL, UserLicenseDaoImpl.class, "updateUser() userDetails:" + loggedDetails, null);

			// Every placeholder below must have a key in params; a bean property missing from the
			// Jackson map makes the update fail at binding time.
			lastSql="update ai_user set "
			+"firstName=:firstName,"
			+"lastName=:lastName,"
			+"status=:status,"
			+"email=:email,"
			+"backupUserId=:backupUserId,"
			+"managerUserId=:managerUserId, "
			+"dashboardOption=:dashboardOption,"
			+"alertsOption=:alertsOption,"
			+"reportOption=:reportOption,"
			+"mergeReportOption=:mergeReportOption,"
			+"adhocOption=:adhocOption,"
			+"resourceOption=:resourceOption,"
			+"quickRunOption=:quickRunOption,"
			+"mappingOption=:mappingOption,"
			+"messageOption=:messageOption,"
			+"datasetOption=:datasetOption,"
			+"parameterOption=:parameterOption,"
			+"annotationOption=:annotationOption,"
			+"notificationOption=:notificationOption,"
			+"requestOption=:requestOption,"
			+"adminOption=:adminOption,"
			+"scheduleOption=:scheduleOption,"
			+"userType=:userType,"
			+"landing_page=:landing_page,"
			+"password=(case when 'true'=:pwdChngFlag then :password else password end)"
			+" where userName=:userName and department=:deptcode";

			// Returns the number of updated rows, which is 0 when no user has that name in this
			// department.
			return namedJdbc.update(lastSql, params);

			}catch(EmptyResultDataAccessException e){
				AppLogger.log(AppLogger.DATABASE, AppLogger.ERROR_LEVEL, UserLicenseDaoImpl.class, "updateUser() userName:" + userBeanFinal.getUserName(), e);
				return 0;
			}


	}

	@Override
	public int updateUserDisplay(Map<String, Object> map) {
		// The caller's map is changed in place. It must already hold showname, showimage and
		// userName.
		map.put("deptcode", (ePrefix.equals("") || ePrefix==null) ? "Default" : ePrefix.substring(0, ePrefix.length()-1));
		try{
			AppLogger.log(AppLogger.DATABASE, AppLogger.INFO_LEVEL, UserLicenseDaoImpl.class, "updateUser() userName:"+map.get("userName"), null);
			lastSql="update ai_user set showname=:showname,showimage=:showimage where userName=:userName and department=:deptcode";
			return namedJdbc.update(lastSql, map);

			}catch(EmptyResultDataAccessException e){
				AppLogger.log(AppLogger.DATABASE, AppLogger.ERROR_LEVEL, UserLicenseDaoImpl.class, "updateUser() userName:" + map.get("userName") , e);
				return 0;
			}


	}

	@Override
	public String getTokenBasic(String accountId, String key, String value) {
		// "0" when no user of this department has that name and password
		params.clear();
		params.put("userName", accountId);
		params.put("password", key);
		params.put("deptcode", (ePrefix.equals("") || ePrefix==null) ? "Default" : ePrefix.substring(0, ePrefix.length()-1));
		lastSql="select count(*) from ai_user where userName=:userName and password=:password and department=:deptcode";
		// The password argument is compared directly with the stored column value.
		return String.valueOf(namedJdbc.queryForObject(lastSql, params, Integer.class));
	}

	@Override
	public String getUserToken(String accountId, String key, String value,String rand)  {
		try {

			AppLogger.log(AppLogger.SYSTEM, AppLogger.DEBUG_LEVEL, this, "UserDAO getUserToken /t userName"+accountId, null);
			List<String> organizations=new ArrayList<String>();
			// The rand argument is sent to login as the only organization.
			organizations.add(rand);
			List<HashMap<String, Object>> tokens=new ArrayList<HashMap<String,Object>>();
			// The login response is parsed as a JSON array of objects.
			tokens = new ObjectMapper().readValue(new AuthServiceImpl().login(accountId, key,value,organizations),  new TypeReference<List<HashMap<String, Object>>>(){});
			// The token is read from the first element. An empty array or a missing token key
			// throws an exception here, and the catch below turns it into null.
			String token = tokens.get(0).get("token").toString();
			AppLogger.log(AppLogger.SYSTEM, AppLogger.DEBUG_LEVEL, this, "UserDAO getUserToken got token", null);
			return token;
		}catch (Exception e) {
		}
		// Any failure in login, parsing or token lookup is swallowed, so null is the only failure
		// signal.
		return null;
	}


	@Override
	public int updateUserField(Map<String, Object> userValues,String filter) {
		// Inserts the user; when its name already exists in its department, only the columns of
		// filter are updated (MySQL form "status=VALUES(status),...", built by AppBootstrap).
		MapSqlParameterSource source = new MapSqlParameterSource(userValues);
		// Adds a null value for each listed column the caller left out, so every placeholder
		// binds. A map holding only userName and department therefore inserts nulls into the other
		// columns.
		for (String column : USER_FIELDS)
			if (!source.hasValue(column))
				source.addValue(column, null);
		// With USER_FIELDS starting "userName","department", this yields
		// "(userName,department,...) values (:userName,:department,...)". The filter text is
		// appended as given.
		lastSql = "insert into ai_user (" + String.join(",", USER_FIELDS) + ") values (:" + String.join(",:", USER_FIELDS)
				+ ") on duplicate key update " + filter;
		return namedJdbc.update(lastSql, source);
	}

	/**
	 * The array order sets the column order of the insert in updateUserField. Each entry must name
	 * an ai_user column and also serves as the parameter name.
	 */
	static final String[] USER_FIELDS = { "userName", "department", "firstName", "lastName", "email", "status",
			"userType", "dashboardOption", "alertsOption", "reportOption", "mergeReportOption", "adhocOption",
			"resourceOption", "quickRunOption", "mappingOption", "messageOption", "datasetOption", "parameterOption",
			"annotationOption", "notificationOption", "requestOption", "adminOption", "scheduleOption", "landing_page",
			"default_dashboard", "locale", "timezone", "notification", "homeFolder" };

	@Override
	public Map<String, Object> findUserRole(String user_role,String user_roleName) {
		params.clear();
		params.put("user_role", user_role);
		params.put("user_roleName", user_roleName);
		try{
			// The table name carries ePrefix, so the department "Finance" reads
			// Finance_ai_ldap_user_role and the default reads ai_ldap_user_role. queryForMap
			// expects one row: none gives null, while several raise an exception that is not
			// caught.
			lastSql="Select * from "+ePrefix+"ai_ldap_user_role where user_role=:user_role And user_roleName=:user_roleName";
			return namedJdbc.queryForMap(lastSql,params);
		}catch(EmptyResultDataAccessException e){
		}
	return null;
	}

	@Override
	public UserBean findUserByDeptAndName(String string, String department) {
		// the department is this DAO's; callers pass the user's role list second
		return findUserByName(string);
	}
	
	@Override
	public int deleteUserRole(String user_role, String user_roleName) {
		params.clear();
		params.put("user_role", user_role);
		params.put("user_roleName", user_roleName);
		try{
			// Uses the same prefixed table as findUserRole and returns the number of deleted rows.
			lastSql="delete from "+ePrefix+"ai_ldap_user_role where user_role=:user_role And user_roleName=:user_roleName";
			return namedJdbc.update(lastSql, params);
		}catch(EmptyResultDataAccessException e){
		}
	return 0;
	}
	
	@Override
	public List<Map<String,Object>> findActiveUsers(String users) {
		params.clear();
		// The comma-separated names become a list, which NamedParameterJdbcTemplate expands into
		// one placeholder per element, so "ann,bob" becomes in (?, ?). Spaces are kept, so "ann,
		// bob" looks for " bob".
		params.put("users", Arrays.asList(users.split(",")));
		params.put("deptcode", (ePrefix.equals("") || ePrefix==null) ? "Default" : ePrefix.substring(0, ePrefix.length()-1));
		try{
			lastSql="Select userName as name,email from ai_user where userName in (:users) and department=:deptcode  and status='Active'";
			return namedJdbc.queryForList(lastSql,params);
		}catch(EmptyResultDataAccessException e){
		}
	return null;
	}

	@Override
	public Map<String,Object> findAdmins() {
		params.put("deptcode", (ePrefix.equals("") || ePrefix==null) ? "Default" : ePrefix.substring(0, ePrefix.length()-1));
		try{
			lastSql="select userName as admins,'USER' as type from ai_user where adminOption=2 and department=:deptcode union select name as admins,'ROLE' as type from ai_role  where adminOption=2 and department=:deptcode";
			// queryForMap needs the union to produce exactly one row: no admin gives null, and two
			// or more admins or roles raise an exception that is not caught here.
			return namedJdbc.queryForMap(lastSql,params);
		}catch(EmptyResultDataAccessException e){
		}
	return null;
	}

	@Override
	public List<Map<String, Object>> listUsers() {
		return null;
	}

	/**
	 * Map keys are matched against ai_backupuser column names. execute returns the count of
	 * inserted rows, not the generated id.
	 */
	@Override
	public int insertUser(Map<String, Object> map) {
		// a row of ai_backupuser: the user whose backup user is enabled
		return backupUserInsert.execute(map);
	}

	@Override
	public int updateUserPreferences(Map<String, Object> map) {
		// The key is deptCode with a capital C, matching :deptCode in the SQL below. The caller's
		// map is changed in place.
		map.put("deptCode", (ePrefix.equals("") || ePrefix==null) ? "Default" : ePrefix.substring(0, ePrefix.length()-1));
		lastSql="update ai_user set default_dashboard=:default_dashboard,landing_page=:landing_page,locale=:locale,timezone=:timezone,notification=:notification where username=:userName and department=:deptCode";
		return namedJdbc.update(lastSql,map);
	}

	@Override
	public List<Map<String, Object>> listAllUserMaps() {
		lastSql = "select userName, userType from ai_user where department=:deptcode order by userName";
		// Returns name and type pairs for this DAO's department only, ordered by name.
		return namedJdbc.queryForList(lastSql, new MapSqlParameterSource("deptcode", (ePrefix.equals("") || ePrefix==null) ? "Default" : ePrefix.substring(0, ePrefix.length()-1)));
	}
	
	@Override
	public int deleteBackupUser(String userName) {
		params.clear();
		params.put("userNameIN", userName);
		try{
			// Deletes by user name alone, so matching rows of every department are removed.
			lastSql="delete from ai_backupuser where userName=:userNameIN";
			return namedJdbc.update(lastSql, params);
			}catch(EmptyResultDataAccessException e){
				AppLogger.log(AppLogger.DATABASE, AppLogger.ERROR_LEVEL, UserLicenseDaoImpl.class, e.getMessage(), e);
				return 0;
			}
	}

	@Override
	public Map<String, Object> findBackupUser(String string, String department) {
		// The user's enabled backup: the user name and the backup user's name; null when not enabled.
		lastSql = "select b.userName, u.backupUserId from ai_backupuser b join ai_user u on u.userName=b.userName"
				+ " where b.userName=:userName and u.department=:deptcode";
		// The department here is the caller's argument, not the one derived from ePrefix.
		List<Map<String, Object>> rows = namedJdbc.queryForList(lastSql,
				new MapSqlParameterSource("userName", string).addValue("deptcode", department));
		// When several rows match, only the first is returned; when none match, the result is
		// null.
		return rows.isEmpty() ? null : rows.get(0);
	}
	
	@Override
	public int addLicense(LicenseBean license) {
		// The inserter is rebuilt on each call, and execute returns the count of inserted rows
		// rather than the id.
		licenseInsert = new SimpleJdbcInsert(dataSource).withTableName("ai_license").usingGeneratedKeyColumns("id");
		AppLogger.log(AppLogger.DATABASE, AppLogger.INFO_LEVEL, UserLicenseDaoImpl.class, "Machine Added", null);
		return licenseInsert.execute(new BeanPropertySqlParameterSource(license));
	}

	@Override
	public LicenseBean findLicenseByMachine(String machineName) {
		params.clear();
		params.put("machine_name",machineName);
		try{

			lastSql = "select * from ai_license where machine_name=:machine_name";
			// Expects at most one license per machine name. A missing one becomes null after
			// logging.
			return namedJdbc.queryForObject(lastSql,params, new BeanPropertyRowMapper<LicenseBean>(LicenseBean.class));

		}catch(EmptyResultDataAccessException e){
			AppLogger.log(AppLogger.DATABASE, AppLogger.ERROR_LEVEL, UserLicenseDaoImpl.class,e.getMessage(), e);
			return null;
		}
	}

	@Override
	public int updateLicense(Map<String, Object> map) {
		// The map must carry machine_id, last_used, status, token and machine_name.
		lastSql="update ai_license set machine_id=:machine_id,last_used=:last_used,status=:status,token=:token where machine_name=:machine_name";
		return namedJdbc.update(lastSql,map);
	}

	@Override
	public LicenseBean findPrimaryLicense() {
		try{
			lastSql="select * from ai_license where is_primary=1";
			// A plain JdbcTemplate is enough because the query binds nothing. More than one
			// primary row raises an exception that is not caught here.
			return new JdbcTemplate(dataSource).queryForObject(lastSql, new BeanPropertyRowMapper<LicenseBean>(LicenseBean.class));
		}catch(EmptyResultDataAccessException e){
			AppLogger.log(AppLogger.DATABASE, AppLogger.ERROR_LEVEL, UserLicenseDaoImpl.class, e.getMessage(), e);
			return null;
		}
	}
	
	@Override
	public int updateLicenseStatus(String machineName, String status) {
		params.clear();
		params.put("machine_name", machineName);
		params.put("status", status);
		// last_used is stamped with the current time of the call.
		params.put("last_used", Calendar.getInstance().getTime());
		lastSql="update ai_license set last_used=:last_used,status=:status where machine_name=:machine_name";
		return namedJdbc.update(lastSql,params);
	}

	@Override
	public int updateLicenseFile(Map<String, Object> map) {
		// There is no where clause, so every ai_license row receives these values.
		lastSql="update ai_license set license_filename=:license_filename,created_on=:created_on,cpuoruser=:cpuoruser,token=:token,ulimit=:ulimit,expiry_date=:expiry_date";
		return namedJdbc.update(lastSql,map);
	}

	@Override
	public int updateLicenseToken(String token) {
		params.clear();
		params.put("token", token);
		// Sets the same token on every license row.
		lastSql="update ai_license set token=:token";
		return namedJdbc.update(lastSql, params);
	}

	@Override
	public List<LicenseBean> findActiveLicenses() {
		// The status literal here is upper case ACTIVE, unlike the 'Active' used for users.
		lastSql="select * from ai_license where status='ACTIVE'";
		return namedJdbc.query(lastSql, new BeanPropertyRowMapper<LicenseBean>(LicenseBean.class));
	}

	@Override
	public int deactivateUsersExcept(String users) {
		params.clear();
		// Every user not in the list, in any department, is set to InActive. An empty string
		// yields the list [""], so every user with a non-empty name is deactivated.
		params.put("users",Arrays.asList(users.split(",")));
		lastSql="update ai_user set status='InActive' where userName not in (:users)";
		return namedJdbc.update(lastSql,params);
	}
	
	@Override
	public int userExists(String username) {
		 params.clear();
		 params.put("username", username);
		 lastSql ="select * from ai_user where userName=:username";
		 // Any matching row in any department counts, giving 1; no match gives 0.
		 if(namedJdbc.queryForList(lastSql,params).size()==0) return 0;
		 return 1;
	}

	@Override
	public int updateUserAccess(Map<String, Object> map) {
		// Editable lets the update set every option column, while Secure sets only the backup,
		// manager, user type and landing page. Unlike the other user updates, the caller's map
		// must already hold deptcode. A missing setting throws NullPointerException on toString.
		if(AppConfig.allConfiguration.get("security-user_access").toString().equals("Editable"))
		lastSql ="update ai_user set backupUserId=:backupUserId,managerUserId=:managerUserId, dashboardOption=:dashboardOption,alertsOption=:alertsOption,reportOption=:reportOption,mergeReportOption=:mergeReportOption,adhocOption=:adhocOption,resourceOption=:resourceOption,quickRunOption=:quickRunOption,mappingOption=:mappingOption,messageOption=:messageOption,datasetOption=:datasetOption,parameterOption=:parameterOption,annotationOption=:annotationOption,notificationOption=:notificationOption,requestOption=:requestOption,adminOption=:adminOption,scheduleOption=:scheduleOption,userType=:userType,landing_page=:landing_page where userName=:userName and department=:deptcode";
		else if(AppConfig.allConfiguration.get("security-user_access").toString().equals("Secure"))
			 lastSql ="update ai_user set backupUserId=:backupUserId,managerUserId=:managerUserId, userType=:userType,landing_page=:landing_page where userName=:userName and department=:deptcode";
		else
			return -1;
		// Returns the number of rows updated by whichever statement was chosen.
		return namedJdbc.update(lastSql, map);
	}

	
}
