/*
 * Reads and writes roles, user-to-role links and external-database privileges through Spring JDBC
 * against the DataSource given to initialize, which must run first because the templates and
 * insert helpers are built there. The ai_role and ai_user_role tables keep fixed names, and
 * ai_role and ai_user queries are scoped by a department value derived from deptPrefix; the
 * external-database tables carry deptPrefix in their table names instead. The instance fields
 * params, sqlText and batchParams are scratch space that each method using them overwrites. The
 * replace methods chain a delete with the matching add, and several methods turn data-access
 * failures into 0, -1 or null after logging.
 */
package com.quasania;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.sql.DataSource;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.map.ObjectMapper;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.BeanPropertySqlParameterSource;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;
import org.springframework.jdbc.core.simple.SimpleJdbcInsert;

public class RoleDaoImpl implements RoleDao 
{
	 /**
	  * Named-parameter template behind most queries and updates; it stays null until initialize
	  * runs.
	  */
	 NamedParameterJdbcTemplate namedJdbc;
	 /**
	  * Plain template; addDbPrivileges reads its DataSource to build an insert helper for the
	  * prefixed privilege table.
	  */
	 JdbcTemplate jdbc;
	 /**
	  * Insert into ai_role that asks for the generated id column, so addRole2 can return the new
	  * key.
	  */
	 SimpleJdbcInsert roleInsert;
	 /**
	  * Batch insert into ai_user_role shared by addRolesForUser2 and addUsersForRole; each batch
	  * entry supplies userName and roleName.
	  */
	 SimpleJdbcInsert userRoleInsert;
	 /**
	  * Scratch map of named parameters; methods clear it before filling it, and updateRole2 points
	  * it at a freshly converted map.
	  */
	 Map<String, Object> params = new HashMap<String, Object>();
	 /**
	  * Holds the statement of the latest call; each method sets it just before executing.
	  */
	 String sqlText;
	 /**
	  * Rebuilt by each batch method with one entry per row to insert.
	  */
	 SqlParameterSource[] batchParams;
	 String userPrefix = null;
	 /**
	  * Prefix for the external-database table names; with its trailing underscore removed it is
	  * also the department value used in ai_role and ai_user queries.
	  */
	 String deptPrefix = null;
	 
	 /**
	  * Both codes must be non-null, because equalsIgnoreCase is called on them. A code of
	  * "Default" in any case gives an empty prefix, and any other code X gives "X_"; for example
	  * ("Default", "HR") gives userPrefix "" and deptPrefix "HR_".
	  */
	 public void initialize(DataSource ds, String userPrefix, String deptPrefix) 
	 {
		 this.userPrefix = userPrefix.equalsIgnoreCase("Default") ? "" : userPrefix.toString() + "_";
		 this.deptPrefix = deptPrefix.toString().equalsIgnoreCase("Default") ? "" : deptPrefix.toString() + "_";  
		 namedJdbc = new NamedParameterJdbcTemplate(ds);
		 jdbc = new JdbcTemplate(ds);
		 // usingGeneratedKeyColumns lets executeAndReturnKey return the id the database assigns;
		 // SimpleJdbcInsert reads the column list from table metadata on first use.
		 roleInsert = new SimpleJdbcInsert(ds).withTableName("ai_role").usingGeneratedKeyColumns("id");
		 userRoleInsert = new SimpleJdbcInsert(ds).withTableName("ai_user_role").usingGeneratedKeyColumns("id");
	 }
	 
	 @Override
	 public List<RoleBean> getAllRoles2() 
	 {
		 AppLogger.log(AppLogger.DATABASE, AppLogger.INFO_LEVEL, RoleDaoImpl.class, "getAllRoles() ", null);
		 sqlText="select * from ai_role where department=:deptcode";
		 // The department value is deptPrefix without its trailing underscore, or "Default" when
		 // the prefix is empty, so "HR_" queries department "HR". BeanPropertyRowMapper fills
		 // RoleBean properties from columns with matching names.
		 List<RoleBean> tasks = (List<RoleBean>) namedJdbc.query(sqlText,new MapSqlParameterSource("deptcode",(!(deptPrefix.equals("")) && (deptPrefix!=null)) ? deptPrefix.substring(0,deptPrefix.length()-1) : "Default"),
		 new BeanPropertyRowMapper(RoleBean.class));
		 	return tasks;
	 }

	 @Override
	 public int roleExists(String userName) 
	 {
			params.clear();
			params.put("username", userName);
			// The argument is compared with the role name and there is no department filter, so a
			// role of that name in any department yields 1.
			sqlText="select * from ai_role where name=:username";
			List roleAsList= namedJdbc.queryForList(sqlText, params);
			if(roleAsList.size() == 0)
			{
				return 0;
			}
			return 1;
	 }

	 @Override
	 public RoleBean getRoleByName2(String roleName) 
	 {
			params.clear();
			params.put("name", roleName);
			params.put("deptcode", (!(deptPrefix.equals("")) && (deptPrefix!=null)) ? deptPrefix.substring(0,deptPrefix.length()-1) : "Default");
			try 
			{
				AppLogger.log(AppLogger.DATABASE, AppLogger.INFO_LEVEL, RoleDaoImpl.class, "getRoleByName() roleNameIN:"+ roleName,null);
				sqlText="select * from ai_role where name=:name and department=:deptcode";
				// queryForObject throws EmptyResultDataAccessException when no role matches, which
				// becomes null below; more than one match raises
				// IncorrectResultSizeDataAccessException, which propagates to the caller.
				RoleBean role = (RoleBean) namedJdbc.queryForObject(sqlText, params,new BeanPropertyRowMapper(RoleBean.class));
				return role;
			} catch (EmptyResultDataAccessException e) 
			{
				AppLogger.log(AppLogger.DATABASE, AppLogger.ERROR_LEVEL, RoleDaoImpl.class, "role doesnt exist:" + roleName,e);
				return null;
			}
	 }

	 @Override
	 public int addRole2(RoleBean user) 
	 {
		  AppLogger.log(AppLogger.DATABASE, AppLogger.INFO_LEVEL, RoleDaoImpl.class,"addRole() roleNameIN:" + user.getName(), null);
	      // Inserts the RoleBean properties that match ai_role columns and returns the generated
	      // id as an int; deptPrefix plays no part here.
	      return roleInsert.executeAndReturnKey(new BeanPropertySqlParameterSource(user)).intValue();
	 }

	 @Override
	 public int deleteRole2(String roleName) 
	 {
		   try 
		   {
		      AppLogger.log(AppLogger.DATABASE, AppLogger.INFO_LEVEL, RoleDaoImpl.class, "deleteRole() roleNameIN:" + roleName, null);
		      sqlText="Delete from ai_role where name=:name and department=:deptcode";  
		      // Deletes only within the current department and returns the number of rows removed,
		      // 0 when none matched; ai_user_role links to the role stay until
		      // deleteRoleAssignments runs.
		      return namedJdbc.update(sqlText, new MapSqlParameterSource("name",roleName).addValue("deptcode",(!(deptPrefix.equals("")) && (deptPrefix!=null)) ? deptPrefix.substring(0,deptPrefix.length()-1) : "Default"));
		    } catch (EmptyResultDataAccessException e) 
		    {
		      AppLogger.log(AppLogger.DATABASE, AppLogger.ERROR_LEVEL, RoleDaoImpl.class, "deleteRole() roleNameIN:" + roleName, e);
		      return 0;
		    }
	 }
	
	 @Override
	 public int updateRole2(RoleBean user) 
	 {
		     params.clear();
			 // Jackson turns the bean into a map keyed by property names, so every named parameter
			 // in the statement below must exist as a RoleBean property; deptcode is the one value
			 // added by hand.
			 params=new ObjectMapper().convertValue(user,Map.class);
			 params.put("deptcode",(!(deptPrefix.equals("")) && (deptPrefix!=null)) ? deptPrefix.substring(0,deptPrefix.length()-1) : "Default");
			 try 
			 {
			    AppLogger.log(AppLogger.DATABASE, AppLogger.INFO_LEVEL, RoleDaoImpl.class, "updateRole() roleNameIN:" + user.getName(), null);
			    // Only description, email and the option columns change; name and department
			    // select the row and are never rewritten. Returns the rows changed, 0 when the
			    // department has no role of that name.
			    sqlText="update ai_role set description=:description,email=:email,dashboardOption=:dashboardOption,alertsOption=:alertsOption,reportOption=:reportOption,mergeReportOption=:mergeReportOption,adhocOption=:adhocOption,resourceOption=:resourceOption,quickRunOption=:quickRunOption,mappingOption=:mappingOption,messageOption=:messageOption,datasetOption=:datasetOption,parameterOption=:parameterOption,annotationOption=:annotationOption,notificationOption=:notificationOption,requestOption=:requestOption,adminOption=:adminOption,scheduleOption=:scheduleOption where name=:name and department=:deptcode";
			    return namedJdbc.update(sqlText,params); 
			    } catch (EmptyResultDataAccessException e) 
			      {
			        AppLogger.log(AppLogger.DATABASE, AppLogger.ERROR_LEVEL, RoleDaoImpl.class, "role doesnt exists roleNameIN:" + user.getName(), e);
			        return 0;
			      }
	 }

	 @Override
	 public void addRolesForUser2(Map<String, Object> map) 
	 {
			 String[] roles={};
			 // roles is a comma-separated string: "" gives no rows, and "admin,viewer" gives two
			 // batch rows for the same user. Names are not trimmed, and a missing roles or
			 // userName key throws NullPointerException.
			 roles=(map.get("roles").toString()).length()>0? (map.get("roles").toString()).split(","):new String[0];
			 if (roles.length> 0)
			 {
			    batchParams = new SqlParameterSource[roles.length];
			    AppLogger.log(AppLogger.DATABASE, AppLogger.INFO_LEVEL, RoleDaoImpl.class, "addRolesForUser() user:" + map.get("userName").toString(),null);
			    for(int i=0;i<roles.length;i++)
			    {
			      batchParams[i] = new MapSqlParameterSource("userName",map.get("userName")).addValue("roleName",roles[i]);
			    }
			    // Every role row for the user goes out in a single JDBC batch.
			    userRoleInsert.executeBatch(batchParams);
			 }
	 }

	 @Override
	 public void addUsersForRole(Map<String, Object> map) 
	 { 
			 String[] users={};
			 // Mirror of addRolesForUser2 with the role fixed: users "u1,u2" and roleName r insert
			 // (u1, r) and (u2, r), while an empty users string inserts nothing.
			 users=(map.get("users").toString()).length()>0? (map.get("users").toString()).split(","):new String[0];
			 if (users.length> 0)
			 {
			    batchParams = new SqlParameterSource[users.length];
			    for(int i=0;i<users.length;i++)
			    {
			      batchParams[i] = new MapSqlParameterSource("userName",users[i]).addValue("roleName",map.get("roleName"));
			    }
			    userRoleInsert.executeBatch(batchParams);
			 }
	 }

	 @Override
	 public int deleteUserRoles(String userName) 
	 {
		     try 
		     {
			      sqlText="Delete from ai_user_role where userName=:userName";  
			      // Removes all of the user's ai_user_role rows, with no department filter, and
			      // returns the count deleted.
			      return namedJdbc.update(sqlText, new MapSqlParameterSource("userName",userName));
		      } catch (EmptyResultDataAccessException e) 
		        {
		          return 0;
		        }
	 }

	 @Override
	 public int deleteRoleAssignments(String roleName) 
	 {
		     try 
		     {
			      sqlText="Delete from ai_user_role where roleName=:roleName";  
			      // Removes every ai_user_role row that names the role, with no department filter,
			      // and returns the count deleted.
			      return namedJdbc.update(sqlText, new MapSqlParameterSource("roleName",roleName));
			  } catch (EmptyResultDataAccessException e) 
			     {
			       return 0;
			     }
	 }

	 @Override
	 public List<RoleBean> getRolesForUser(String userName) 
	 {
		 params.clear();
		 params.put("userName", userName);
		 params.put("deptcode",(!(deptPrefix.equals("")) && (deptPrefix!=null)) ? deptPrefix.substring(0,deptPrefix.length()-1) : "Default");
		 try 
		     {
			      // Returns the roles named in the user's ai_user_role rows that also belong to
			      // the current department; a user with no such roles gets an empty list.
			      sqlText="select * from ai_role where name in (select roleName from ai_user_role where userName=:userName) and department=:deptcode";
			      return namedJdbc.query(sqlText,params,new BeanPropertyRowMapper(RoleBean.class));
		 } catch (EmptyResultDataAccessException e) 
		   {
			    return null;
		   }
	 }

	 @Override
	 public List<UserBean> getUsersForRole(String roleName) 
	 {
		 params.clear();
		 params.put("roleName", roleName);
		 params.put("deptcode",(!(deptPrefix.equals("")) && (deptPrefix!=null)) ? deptPrefix.substring(0,deptPrefix.length()-1) : "Default");
		 try 
		     {
			      // Only users whose status is 'Active' and whose department matches are returned,
			      // so linked users who are inactive or in another department drop out.
			      sqlText="select * from ai_user where userName in (select userName from ai_user_role where roleName=:roleName) and department=:deptcode and status='Active'";
			      return namedJdbc.query(sqlText,params,new BeanPropertyRowMapper(UserBean.class));
		     } catch (EmptyResultDataAccessException e) 
		       {
			    return null;
		       }
	 }

	 @Override
	 public void replaceRolesForUser(Map<String, Object> map) 
	 {
		 // The delete runs before the add, so the user ends up with only the roles listed in the
		 // map; an empty roles string leaves the user with none.
		 deleteUserRoles(map.get("userName").toString());
		 addRolesForUser2(map);
	 }

	 @Override
	 public void replaceUsersForRole(Map<String, Object> map) 
	 {
		 // Same delete-then-add order for a role: its previous users are dropped, and the users
		 // string becomes its whole membership.
		 deleteRoleAssignments(map.get("roleName").toString());
		 addUsersForRole(map);
	 }
	 
	 @Override
	 public String buildRoleKey(String parentRole, String featureCode, String oldKey) 
	 {
		 // the user's role names, comma separated in assignment order ("" when none)
		 sqlText="select roleName from ai_user_role where userName=:userName order by id";
		 // The first argument is the user name matched in ai_user_role. Example: rows (id 3, r1)
		 // and (id 7, r2) give "r1,r2".
		 return String.join(",", namedJdbc.queryForList(sqlText, new MapSqlParameterSource("userName", parentRole), String.class));
	 }

	 @Override
	 public String lookupRoleValue(String roleName) 
	 {
		 // the role's user names, comma separated in assignment order ("" when none)
		 sqlText="select userName from ai_user_role where roleName=:roleName order by id";
		 // Example: u2 at id 4 and u1 at id 9 give "u2,u1", ordered by id and not by name.
		 return String.join(",", namedJdbc.queryForList(sqlText, new MapSqlParameterSource("roleName", roleName), String.class));
	 }

    @Override
	 public List<Map<String, Object>> getRoleSummaries(String rolesListText) 
	 {
			params.clear();
			// Spring expands a List bound to :roles into one placeholder per element, so "r1,r2"
			// becomes name in (?, ?); names are not trimmed, so "r1, r2" looks for " r2".
			params.put("roles", Arrays.asList(rolesListText.split(",")));
			params.put("deptcode",(!(deptPrefix.equals("")) && (deptPrefix!=null)) ? deptPrefix.substring(0,deptPrefix.length()-1) : "Default");
			try 
			{
				sqlText="Select name,email from ai_role where name in (:roles) and department=:deptcode";
				// Each map holds the name and email of a matching role in the current department.
				return namedJdbc.queryForList(sqlText,params);
            }catch (EmptyResultDataAccessException e) 
			{
				return null;
			}
	 }

	 @Override
	public String lookupRoleAlias(String roleName, String rolePrefix) 
	{
		return null;
	}

	 @Override
	 public int checkRolePrivilege(String featureCode, String privCode) 
	 {
		return 0;
	 } 
 
	 @Override
	 public int deleteExternalDb(String dbKey) 
	 {		 
			try
			{
		      // The table name carries deptPrefix, e.g. "HR_ai_external_db" for prefix "HR_"; any
		      // exception is logged and reported as -1, and otherwise the count of rows deleted is
		      // returned.
		      sqlText="Delete from "+deptPrefix+"ai_external_db where dbKey=:dbKey";  
		      return namedJdbc.update(sqlText, new MapSqlParameterSource("dbKey",dbKey));
			} catch (Exception e) 
				  {
				     AppLogger.log(AppLogger.DATABASE, AppLogger.ERROR_LEVEL, RoleDaoImpl.class, e.getMessage(), e);
			         return -1;
			  	  }
	 }
     
	 @Override
	 public int deleteExtDbPrivileges(String dbKey) 
	 {
			try
			{
		      // Removes every privilege row for this key, of user or role type, using the same -1
		      // convention on failure.
		      sqlText="Delete from "+deptPrefix+"ai_extdb_priv where dbKey=:dbKey";  
		      return namedJdbc.update(sqlText, new MapSqlParameterSource("dbKey",dbKey)); 
			} catch (Exception e) 
				  {
				     AppLogger.log(AppLogger.DATABASE, AppLogger.ERROR_LEVEL, RoleDaoImpl.class, e.getMessage(), e);
			         return -1;
			  	  }
		}
	 
	 @Override
	 public int deleteExtDbPrivilegesByName(String dbKey) 
	 {
			try
			{
		      // The argument is matched against dbName, so privilege rows go for every key that
		      // ai_external_db registers under that name.
		      sqlText="Delete from "+deptPrefix+"ai_extdb_priv where dbKey in (Select dbKey from "+deptPrefix+"ai_external_db where dbName=:dbName)";  
		      return namedJdbc.update(sqlText, new MapSqlParameterSource("dbName",dbKey)); 
			} catch (Exception e) 
				  {
				     AppLogger.log(AppLogger.DATABASE, AppLogger.ERROR_LEVEL, RoleDaoImpl.class, e.getMessage(), e);
			         return -1;
			  	  }
		}
	 
	 @Override
	 public List<Map<String, Object>> getExtDbAccess(Set<String> dbKeys, String user) 
	 {		 
			try
			{
				// accessp is 'Y' when a privilege row for the database names the user directly
				// (privilegeType USER) or names one of the user's roles from ai_user_role
				// (privilegeType ROLE), and 'N' otherwise; the quoted aliases fix the letter case
				// of the returned map keys.
				sqlText="SELECT d.dbKey AS \"dbKey\",d.dbName AS \"dbName\","
						+ "(CASE WHEN d.dbKey IN ("
						+ "SELECT p.dbKey FROM "+deptPrefix+"ai_extdb_priv p WHERE (p.privilegeType='USER' AND p.user_roleName=:userName) OR "
						+ "(p.privilegeType='ROLE' AND p.user_roleName IN (SELECT roleName FROM ai_user_role WHERE userName=:userName))"
						+ " ) THEN 'Y' ELSE 'N' END) AS \"accessp\" "
						+ "FROM "+deptPrefix+"ai_external_db d WHERE d.dbKey IN (:keys)";
				// dbKeys is expanded into the IN list the same way a List is; each key present in
				// ai_external_db yields one row, and keys absent there yield none. Any failure
				// returns null after logging.
				return namedJdbc.queryForList(sqlText, new MapSqlParameterSource("userName",user).addValue("keys",dbKeys).addValue("deptcode",(!(deptPrefix.equals("")) && (deptPrefix!=null)) ? deptPrefix.substring(0,deptPrefix.length()-1) : "Default")); 
			} catch (Exception e) 
				  {
				     AppLogger.log(AppLogger.DATABASE, AppLogger.ERROR_LEVEL, RoleDaoImpl.class, e.getMessage(), e);
			         return null;
			  	  }
	 }
	 
	 @Override
	 public int addDbPrivileges(String dbKey,String userNames,String roleNames) 
	 {	 
		 try
		 {
			 // StringUtils.isNotEmpty is false for both null and "", so either one counts as no
			 // names.
			 String[] users = StringUtils.isNotEmpty(userNames)?userNames.split(","):null;
			 String[] roles = StringUtils.isNotEmpty(roleNames)?roleNames.split(","):null;	
			 // The array is sized for all user and role entries; count starts at -1 and is
			 // pre-incremented, so entries fill slots 0, 1, 2 and so on in order.
			 batchParams=new SqlParameterSource[(users!=null?users.length:0)+(roles!=null?roles.length:0)];
			 int count = -1;
			 if (users!=null) 
			 {
				 for(int i=0;i<users.length;i++)
				 {
					batchParams[++count]=new MapSqlParameterSource("dbKey",dbKey).addValue("privilegeType", "USER").addValue("user_roleName",users[i]);
				 } 
			 }
			 if (roles!=null) 
			 {
				 for(int i=0;i<roles.length;i++)
				 {
					// Example: users "u1,u2" and roles "r1" give USER u1 in slot 0, USER u2 in
					// slot 1 and ROLE r1 in slot 2.
					batchParams[++count]=new MapSqlParameterSource("dbKey",dbKey).addValue("privilegeType", "ROLE").addValue("user_roleName",roles[i]);
				 } 
			 }
			 // A fresh insert helper is built on each call for the prefixed table; executeBatch
			 // returns one count per entry, so the result is the number of entries, 3 in the
			 // example above.
			 return new SimpleJdbcInsert(jdbc.getDataSource()).withTableName(deptPrefix+"ai_extdb_priv").usingGeneratedKeyColumns("id").executeBatch(batchParams).length;
		    } catch (Exception e) 
				{
				     AppLogger.log(AppLogger.DATABASE, AppLogger.ERROR_LEVEL, RoleDaoImpl.class, e.getMessage(), e);
			         return -1;
				}
	 }
	 
	 /**
	  * Adds the external database dbKey under the name dbName; returns -1 on failure.
	  */
	 public int addExternalDb(String dbKey, String dbName)
	 {
			try
			{
		      // Uses the same prefixed table as the other external-database statements; on success
		      // it returns the rows inserted, 1 for this single-row insert.
		      sqlText="Insert into "+deptPrefix+"ai_external_db (dbKey,dbName) values (:dbKey,:dbName)";
		      return namedJdbc.update(sqlText, new MapSqlParameterSource("dbKey",dbKey).addValue("dbName",dbName));
			} catch (Exception e)
				  {
				     AppLogger.log(AppLogger.DATABASE, AppLogger.ERROR_LEVEL, RoleDaoImpl.class, e.getMessage(), e);
			         return -1;
			  	  }
	 }

	 @Override
	 public int renameDbPrivilegeUser(String oldUser,String newUser) 
	 {
			int count = 0;
			MapSqlParameterSource paramMap = new MapSqlParameterSource().addValue("oldUser", oldUser).addValue("newUser", newUser);		
			try 
			{
				// Renames matches in user_roleName for USER and ROLE rows alike, since
				// privilegeType is not checked, and returns the count updated; ai_user_role itself
				// is changed by transferUserRoles.
				sqlText="update "+deptPrefix+"ai_extdb_priv set user_roleName=:newUser where user_roleName=:oldUser";
				count=namedJdbc.update(sqlText, paramMap);
				return count;
			} catch (EmptyResultDataAccessException e) 
			{
				return 0;
			}
	 }
	 
	 @Override
	 public int deleteDbPrivilegesForUser(String oldUser) 
	 {
			int count = 0;
			try 
			{
				// Deletes USER and ROLE rows alike whose user_roleName equals the argument, and
				// returns the number removed.
				sqlText="delete from "+deptPrefix+"ai_extdb_priv where user_roleName=:oldUser";
				count=namedJdbc.update(sqlText, new MapSqlParameterSource("oldUser", oldUser));
				return count;
			} catch (EmptyResultDataAccessException e) 
			{
				return 0;
			}
	 }

	 @Override
	 public int transferUserRoles(String oldUser,String newUser) 
	 {
			try 
			{
				// ai_user_role carries no prefix, like the other user-role statements here.
				sqlText="update ai_user_role set userName=:newUser where userName=:oldUser";
				// Returns the number of rows moved, 0 when oldUser had none.
				return namedJdbc.update(sqlText, new MapSqlParameterSource("oldUser", oldUser).addValue("newUser", newUser));
			} catch (EmptyResultDataAccessException e) 
			{
				return 0;
			}
	 }

	 @Override
	 public int copyRoles(String fromUser,String toUser) 
	 {
			try 
			{
				// A role toUser already has is skipped, so no (userName, roleName) pair is doubled.
				sqlText="insert into ai_user_role (userName, roleName) select :toUser, ur.roleName from ai_user_role ur where ur.userName=:fromUser"
						+ " and not exists (select 1 from ai_user_role x where x.userName=:toUser and x.roleName=ur.roleName)";
				// Example: with fromUser holding r1 and r2 and toUser already holding r2, only
				// (toUser, r1) is inserted and 1 is returned.
				return namedJdbc.update(sqlText, new MapSqlParameterSource("fromUser", fromUser).addValue("toUser", toUser));
			} catch (EmptyResultDataAccessException e) 
			{
				return 0;
			}
	 }

		@Override
		public List<Map<String, Object>> listRoleSummaries() {
			return null;
		}

		@Override
		public int countRoleRecords(Map<String, Object> params, String whereSql) {
			return 0;
		}

		@Override
		public int saveRoleOptions(Map<String, Object> params) {
			return 0;
		}

		@Override
		public int updateRoleOptions(Map<String, Object> params) {
			// Only "Editable" sets the update statement. "Secure" returns -1 without touching the
			// database. params must carry name and every option column; deptcode is added here.
			params.put("deptcode",(!(deptPrefix.equals("")) && (deptPrefix!=null)) ? deptPrefix.substring(0,deptPrefix.length()-1) : "Default");
			// The setting is looked up afresh on each call.
			if(AppConfig.allConfiguration.get("security-user_access").toString().equals("Editable")) {
				sqlText="update ai_role set dashboardOption=:dashboardOption,alertsOption=:alertsOption,reportOption=:reportOption,mergeReportOption=:mergeReportOption,adhocOption=:adhocOption,resourceOption=:resourceOption,quickRunOption=:quickRunOption,mappingOption=:mappingOption,messageOption=:messageOption,datasetOption=:datasetOption,parameterOption=:parameterOption,annotationOption=:annotationOption,notificationOption=:notificationOption,requestOption=:requestOption,adminOption=:adminOption,scheduleOption=:scheduleOption where name=:name and department=:deptcode";
				
			}
			else {
				return -1;
			}
			// Returns the rows updated, 0 when the current department has no role of that name.
			return namedJdbc.update(sqlText,params);
		}
}
